/*
 * Converts HMS scan results into the JSON shape returned to the JavaScript side: a readable type
 * name, the raw text, corner points and a per-form dictionary of parsed fields. scanTypeToString
 * maps the same thirteen types as KJHmsScanModule.StringToint, in the opposite direction, and
 * HmsScanToJSONObject builds each result object.
 */
package com.kj.kjhmsscan;

import android.graphics.Point;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

public class Tool {

    /**
     * 条形码类型转换字符串
     * @param scanType 条形码类型
     * @return String
     */
    public static String scanTypeToString(int scanType){
        // Starts as null, so a type outside the thirteen listed constants is returned as null and
        // stored that way under "scanType".
        String scanTypeName = null;
        if (scanType == HmsScan.QRCODE_SCAN_TYPE){
            scanTypeName = "QR_CODE";
        }
        else if (scanType == HmsScan.AZTEC_SCAN_TYPE){
            scanTypeName = "AZTEC";
        }
        else if (scanType == HmsScan.DATAMATRIX_SCAN_TYPE){
            scanTypeName = "DATA_MATRIX";
        }
        else if (scanType == HmsScan.PDF417_SCAN_TYPE){
            scanTypeName = "PDF_417";
        }
        else if (scanType == HmsScan.CODE39_SCAN_TYPE){
            scanTypeName = "CODE_39";
        }
        else if (scanType == HmsScan.CODE93_SCAN_TYPE){
            scanTypeName = "CODE_93";
        }
        else if (scanType == HmsScan.CODE128_SCAN_TYPE){
            scanTypeName = "CODE_128";
        }
        else if (scanType == HmsScan.EAN13_SCAN_TYPE){
            scanTypeName = "EAN_13";
        }
        else if (scanType == HmsScan.EAN8_SCAN_TYPE){
            scanTypeName = "EAN_8";
        }
        else if (scanType == HmsScan.ITF14_SCAN_TYPE){
            scanTypeName = "ITF";
        }
        else if (scanType == HmsScan.UPCCODE_A_SCAN_TYPE){
            scanTypeName = "UPC_A";
        }
        else if (scanType == HmsScan.UPCCODE_E_SCAN_TYPE){
            scanTypeName = "UPC_E";
        }
        else if (scanType == HmsScan.CODABAR_SCAN_TYPE){
            scanTypeName = "CODABAR";
        }
        return scanTypeName;
    }

    /**
     * 转换扫码结果
     * @param obj 扫码结果对象
     * @return json
     */
    public static JSONObject HmsScanToJSONObject(HmsScan obj){
        // Builds {scanResult, scanType, other: {cornerPoints, showResult, scanTypeForm,
        // parserDic}}. scanResult holds getOriginalValue, while other.showResult holds
        // getShowResult.
        JSONObject result = new JSONObject();

        //扫码结果
        result.put("scanResult", obj.getOriginalValue());
        
        //条形码类型
        result.put("scanType", scanTypeToString(obj.getScanType()));

        JSONObject o = new JSONObject();

        //扫码坐标
        Point[] p = obj.getCornerPoints();
        // Each corner becomes {x, y}, in the order getCornerPoints returns them; an empty point
        // array gives an empty list.
        JSONArray r = new JSONArray();
        for (int i=0; i < p.length; i++){
            Point point = p[i];
            JSONObject json = new JSONObject();
            json.put("x", point.x);
            json.put("y", point.y);
            r.add(json);
        }
        o.put("cornerPoints", r);

        //条形码结果信息
        o.put("showResult", obj.getShowResult());

        //条形码信息类型
        o.put("scanTypeForm", obj.getScanTypeForm());

        // The form value decides which parsed-detail object is copied; each branch calls only the
        // getter for its own form.
        int type = obj.getScanTypeForm();
        String typeName = null;
        JSONObject parserDic = new JSONObject();
        // Article-number and plain-text forms, like any form not listed here, leave typeName null
        // and parserDic holding only sceneType.
        if (type == HmsScan.ARTICLE_NUMBER_FORM){
            //无附加信息
        }
        else if (type == HmsScan.PURE_TEXT_FORM){
            //无附加信息
        }
        else if (type == HmsScan.EVENT_INFO_FORM){
            typeName = "EVENT_INFO";
            HmsScan.EventInfo eventInfo = obj.getEventInfo();
            parserDic.put("abstractInfo", eventInfo.getAbstractInfo());
            parserDic.put("theme", eventInfo.getTheme());
            parserDic.put("placeInfo", eventInfo.getPlaceInfo());
            parserDic.put("condition", eventInfo.getCondition());
            parserDic.put("sponsor", eventInfo.getSponsor());
        }
        else if (type == HmsScan.CONTACT_DETAIL_FORM){
            typeName = "CONTACT_DETAIL";
            HmsScan.ContactDetail contactDetail = obj.getContactDetail();
            parserDic.put("contactLinks", contactDetail.getContactLinks());
            parserDic.put("company", contactDetail.getCompany());
            parserDic.put("note", contactDetail.getNote());
            parserDic.put("title", contactDetail.getTitle());
        }
        else if (type == HmsScan.DRIVER_INFO_FORM){
            typeName = "DRIVER_INFO";
            HmsScan.DriverInfo driverInfo = obj.getDriverInfo();
            parserDic.put("avenue", driverInfo.getAvenue());
            parserDic.put("certificateNumber", driverInfo.getCertificateNumber());
            parserDic.put("certificateType", driverInfo.getCertificateType());
            parserDic.put("city", driverInfo.getCity());
            parserDic.put("countryOfIssue", driverInfo.getCountryOfIssue());
        }
        else if (type == HmsScan.EMAIL_CONTENT_FORM){
            typeName = "EMAIL_CONTENT";
            HmsScan.EmailContent emailContent = obj.getEmailContent();
            parserDic.put("addressInfo", emailContent.getAddressInfo());
            parserDic.put("addressType", emailContent.getAddressType());
            parserDic.put("bodyInfo", emailContent.getBodyInfo());
            parserDic.put("subjectInfo", emailContent.getSubjectInfo());
        }
        else if (type == HmsScan.LOCATION_COORDINATE_FORM){
            typeName = "LOCATION_COORDINATE";
            HmsScan.LocationCoordinate locationCoordinate = obj.getLocationCoordinate();
            // Latitude and longitude are copied as the getters return them, with no formatting.
            parserDic.put("latitude", locationCoordinate.getLatitude());
            parserDic.put("longitude", locationCoordinate.getLongitude());
        }
        else if (type == HmsScan.TEL_PHONE_NUMBER_FORM){
            typeName = "TEL_PHONE_NUMBER";
            HmsScan.TelPhoneNumber telPhoneNumber = obj.getTelPhoneNumber();
            parserDic.put("telPhoneNumber", telPhoneNumber.getTelPhoneNumber());
            parserDic.put("useType", telPhoneNumber.getUseType());
        }
        else if (type == HmsScan.SMS_FORM){
            typeName = "SMS";
            HmsScan.SmsContent smsContent = obj.getSmsContent();
            parserDic.put("msgContent", smsContent.getMsgContent());
            parserDic.put("destPhoneNumber", smsContent.getDestPhoneNumber());
        }
        else if (type == HmsScan.URL_FORM){
            typeName = "URL";
            HmsScan.LinkUrl linkUrl = obj.getLinkUrl();
            parserDic.put("linkValue", linkUrl.getLinkValue());
            parserDic.put("theme", linkUrl.getTheme());
        }
        else if (type == HmsScan.WIFI_CONNECT_INFO_FORM){
            typeName = "WIFI_CONNECT_INFO";
            HmsScan.WiFiConnectionInfo wiFiConnectionInfo = obj.getWiFiConnectionInfo();
            parserDic.put("password", wiFiConnectionInfo.getPassword());
            parserDic.put("ssidNumber", wiFiConnectionInfo.getSsidNumber());
            parserDic.put("cipherMode", wiFiConnectionInfo.getCipherMode());
        }
        
        // sceneType is added after the branches for every form, so parserDic always has this key,
        // holding null for forms with no named branch.
        parserDic.put("sceneType", typeName);
        o.put("parserDic", parserDic);

        result.put("other", o);
        return result;
    }
}
