// Stand-in for the scan kit's decoded code (no registry serves it): the text, type and corners ZXing found, and the content parsed into its form with ZXing's result parsers.
package com.huawei.hms.ml.scan;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

public class HmsScan implements Parcelable {
    // scan types: one bit each, in the order of FORMATS; 8191 is all of them
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int AZTEC_SCAN_TYPE = 1 << 1;
    public static final int DATAMATRIX_SCAN_TYPE = 1 << 2;
    public static final int PDF417_SCAN_TYPE = 1 << 3;
    public static final int CODE39_SCAN_TYPE = 1 << 4;
    public static final int CODE93_SCAN_TYPE = 1 << 5;
    public static final int CODE128_SCAN_TYPE = 1 << 6;
    public static final int EAN13_SCAN_TYPE = 1 << 7;
    public static final int EAN8_SCAN_TYPE = 1 << 8;
    public static final int ITF14_SCAN_TYPE = 1 << 9;
    public static final int UPCCODE_A_SCAN_TYPE = 1 << 10;
    public static final int UPCCODE_E_SCAN_TYPE = 1 << 11;
    public static final int CODABAR_SCAN_TYPE = 1 << 12;
    public static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    // content forms
    public static final int PURE_TEXT_FORM = 0;
    public static final int ARTICLE_NUMBER_FORM = 1;
    public static final int EVENT_INFO_FORM = 2;
    public static final int CONTACT_DETAIL_FORM = 3;
    public static final int DRIVER_INFO_FORM = 4;
    public static final int EMAIL_CONTENT_FORM = 5;
    public static final int LOCATION_COORDINATE_FORM = 6;
    public static final int TEL_PHONE_NUMBER_FORM = 7;
    public static final int SMS_FORM = 8;
    public static final int URL_FORM = 9;
    public static final int WIFI_CONNECT_INFO_FORM = 10;

    private final String originalValue;
    private final int scanType;
    private final Point[] cornerPoints;
    private String showResult;
    private int scanTypeForm = PURE_TEXT_FORM;
    private EventInfo eventInfo;
    private ContactDetail contactDetail;
    private DriverInfo driverInfo;
    private EmailContent emailContent;
    private LocationCoordinate locationCoordinate;
    private TelPhoneNumber telPhoneNumber;
    private SmsContent smsContent;
    private LinkUrl linkUrl;
    private WiFiConnectionInfo wiFiConnectionInfo;

    public HmsScan(String originalValue, int scanType, Point[] cornerPoints) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.cornerPoints = cornerPoints;
        BarcodeFormat format = formatOf(scanType);
        ParsedResult p = ResultParser.parseResult(new Result(originalValue, null, null, format));
        showResult = p.getDisplayResult();
        switch (p.getType()) {
            case URI:
                scanTypeForm = URL_FORM;
                linkUrl = new LinkUrl(((URIParsedResult) p).getTitle(), ((URIParsedResult) p).getURI());
                break;
            case WIFI:
                WifiParsedResult w = (WifiParsedResult) p;
                scanTypeForm = WIFI_CONNECT_INFO_FORM;
                // cipher mode: 0 open, 1 WEP, 2 WPA
                String enc = w.getNetworkEncryption() == null ? "" : w.getNetworkEncryption().toUpperCase();
                wiFiConnectionInfo = new WiFiConnectionInfo(w.getSsid(), w.getPassword(),
                        enc.startsWith("WEP") ? 1 : enc.startsWith("WPA") || enc.startsWith("SAE") ? 2 : 0);
                break;
            case SMS:
                SMSParsedResult s = (SMSParsedResult) p;
                scanTypeForm = SMS_FORM;
                smsContent = new SmsContent(s.getNumbers()[0], s.getBody());
                break;
            case TEL:
                scanTypeForm = TEL_PHONE_NUMBER_FORM;
                telPhoneNumber = new TelPhoneNumber(((TelParsedResult) p).getNumber());
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult e = (EmailAddressParsedResult) p;
                scanTypeForm = EMAIL_CONTENT_FORM;
                emailContent = new EmailContent(e.getTos() == null ? null : e.getTos()[0], e.getBody(), e.getSubject());
                break;
            case ADDRESSBOOK:
                AddressBookParsedResult a = (AddressBookParsedResult) p;
                scanTypeForm = CONTACT_DETAIL_FORM;
                contactDetail = new ContactDetail(a.getURLs(), a.getOrg(), a.getNote(), a.getTitle());
                break;
            case GEO:
                scanTypeForm = LOCATION_COORDINATE_FORM;
                locationCoordinate = new LocationCoordinate(((GeoParsedResult) p).getLatitude(), ((GeoParsedResult) p).getLongitude());
                break;
            case CALENDAR:
                CalendarParsedResult c = (CalendarParsedResult) p;
                scanTypeForm = EVENT_INFO_FORM;
                eventInfo = new EventInfo(c.getDescription(), c.getSummary(), c.getLocation(), c.getOrganizer());
                break;
            case PRODUCT:
            case ISBN:
                scanTypeForm = ARTICLE_NUMBER_FORM;
                break;
            default:
                // ZXing has no parser for driver licences: an AAMVA text ("@", then "ANSI ") is read here
                if (originalValue.startsWith("@") && originalValue.contains("ANSI ")) {
                    scanTypeForm = DRIVER_INFO_FORM;
                    driverInfo = new DriverInfo(originalValue);
                }
        }
    }

    /** The ZXing format of a scan type with one bit set, or null. */
    public static BarcodeFormat formatOf(int scanType) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (scanType == 1 << i) {
                return FORMATS[i];
            }
        }
        return null;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }

    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    public String getShowResult() {
        return showResult;
    }

    public int getScanTypeForm() {
        return scanTypeForm;
    }

    public EventInfo getEventInfo() {
        return eventInfo;
    }

    public ContactDetail getContactDetail() {
        return contactDetail;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public EmailContent getEmailContent() {
        return emailContent;
    }

    public LocationCoordinate getLocationCoordinate() {
        return locationCoordinate;
    }

    public TelPhoneNumber getTelPhoneNumber() {
        return telPhoneNumber;
    }

    public SmsContent getSmsContent() {
        return smsContent;
    }

    public LinkUrl getLinkUrl() {
        return linkUrl;
    }

    public WiFiConnectionInfo getWiFiConnectionInfo() {
        return wiFiConnectionInfo;
    }

    // Parcelled as text, type and corners; the form is parsed again on the way in.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
        dest.writeInt(scanType);
        dest.writeTypedArray(cornerPoints, flags);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString(), in.readInt(), in.createTypedArray(Point.CREATOR));
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };

    public static class EventInfo {
        private final String abstractInfo, theme, placeInfo, sponsor;

        EventInfo(String abstractInfo, String theme, String placeInfo, String sponsor) {
            this.abstractInfo = abstractInfo;
            this.theme = theme;
            this.placeInfo = placeInfo;
            this.sponsor = sponsor;
        }

        public String getAbstractInfo() {
            return abstractInfo;
        }

        public String getTheme() {
            return theme;
        }

        public String getPlaceInfo() {
            return placeInfo;
        }

        /** An iCalendar event from ZXing carries no status. */
        public String getCondition() {
            return null;
        }

        public String getSponsor() {
            return sponsor;
        }
    }

    public static class ContactDetail {
        private final String[] contactLinks;
        private final String company, note, title;

        ContactDetail(String[] contactLinks, String company, String note, String title) {
            this.contactLinks = contactLinks;
            this.company = company;
            this.note = note;
            this.title = title;
        }

        public String[] getContactLinks() {
            return contactLinks;
        }

        public String getCompany() {
            return company;
        }

        public String getNote() {
            return note;
        }

        public String getTitle() {
            return title;
        }
    }

    /** AAMVA elements: DAG street, DAQ licence number, DCA class, DAI city, DCG country. */
    public static class DriverInfo {
        private String avenue, certificateNumber, certificateType, city, countryOfIssue;

        DriverInfo(String text) {
            for (String line : text.split("[\\n\\r]+")) {
                int i = line.indexOf("DLDA");
                if (i >= 0) {
                    line = line.substring(i + 2);
                }
                if (line.length() <= 3) {
                    continue;
                }
                String v = line.substring(3).trim();
                switch (line.substring(0, 3)) {
                    case "DAG": avenue = v; break;
                    case "DAQ": certificateNumber = v; break;
                    case "DCA": certificateType = v; break;
                    case "DAI": city = v; break;
                    case "DCG": countryOfIssue = v; break;
                    default:
                }
            }
        }

        public String getAvenue() {
            return avenue;
        }

        public String getCertificateNumber() {
            return certificateNumber;
        }

        public String getCertificateType() {
            return certificateType;
        }

        public String getCity() {
            return city;
        }

        public String getCountryOfIssue() {
            return countryOfIssue;
        }
    }

    public static class EmailContent {
        private final String addressInfo, bodyInfo, subjectInfo;

        EmailContent(String addressInfo, String bodyInfo, String subjectInfo) {
            this.addressInfo = addressInfo;
            this.bodyInfo = bodyInfo;
            this.subjectInfo = subjectInfo;
        }

        public String getAddressInfo() {
            return addressInfo;
        }

        /** A mailto: or MATMSG text does not say whose address it is: 0, other. */
        public int getAddressType() {
            return 0;
        }

        public String getBodyInfo() {
            return bodyInfo;
        }

        public String getSubjectInfo() {
            return subjectInfo;
        }
    }

    public static class LocationCoordinate {
        private final double latitude, longitude;

        LocationCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public static class TelPhoneNumber {
        private final String telPhoneNumber;

        TelPhoneNumber(String telPhoneNumber) {
            this.telPhoneNumber = telPhoneNumber;
        }

        public String getTelPhoneNumber() {
            return telPhoneNumber;
        }

        /** A tel: URI does not say what the number is for: 0, other. */
        public int getUseType() {
            return 0;
        }
    }

    public static class SmsContent {
        private final String destPhoneNumber, msgContent;

        SmsContent(String destPhoneNumber, String msgContent) {
            this.destPhoneNumber = destPhoneNumber;
            this.msgContent = msgContent;
        }

        public String getDestPhoneNumber() {
            return destPhoneNumber;
        }

        public String getMsgContent() {
            return msgContent;
        }
    }

    public static class LinkUrl {
        private final String theme, linkValue;

        LinkUrl(String theme, String linkValue) {
            this.theme = theme;
            this.linkValue = linkValue;
        }

        public String getTheme() {
            return theme;
        }

        public String getLinkValue() {
            return linkValue;
        }
    }

    public static class WiFiConnectionInfo {
        private final String ssidNumber, password;
        private final int cipherMode;

        WiFiConnectionInfo(String ssidNumber, String password, int cipherMode) {
            this.ssidNumber = ssidNumber;
            this.password = password;
            this.cipherMode = cipherMode;
        }

        public String getSsidNumber() {
            return ssidNumber;
        }

        public String getPassword() {
            return password;
        }

        public int getCipherMode() {
            return cipherMode;
        }
    }
}
