package com.kj.kjhmsscan;

import android.graphics.Point;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

/**
 * Converts library scan results into the JSON shapes returned to the JS side.
 */
public class Tool {

    /**
     * 条形码类型转换字符串
     * @param scanType 条形码类型
     * @return String
     */
    public static String scanTypeToString(int scanType){
        // Types not listed below stay null, so the JSON holds a null "scanType".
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
        // Uses the same names as StringToint in the module, so a name the JS side sends in comes
        // back unchanged.
        return scanTypeName;
    }

    /**
     * 转换扫码结果
     * @param obj 扫码结果对象
     * @return json
     */
    public static JSONObject HmsScanToJSONObject(HmsScan obj){
        // Output shape: {scanResult, scanType, other: {cornerPoints, showResult, scanTypeForm,
        // parserDic}}.
        JSONObject result = new JSONObject();

        //扫码结果
        result.put("scanResult", obj.getOriginalValue());
        
        //条形码类型
        result.put("scanType", scanTypeToString(obj.getScanType()));

        JSONObject o = new JSONObject();

        //扫码坐标
        Point[] p = obj.getCornerPoints();
        JSONArray r = new JSONArray();
        // Each corner becomes {"x", "y"} in the order the library returns them; a null array
        // throws here.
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

        // The raw form number is exported as "scanTypeForm", and a readable name goes in
        // parserDic.sceneType.
        int type = obj.getScanTypeForm();
        String typeName = null;
        JSONObject parserDic = new JSONObject();
        // Article-number and plain-text forms carry no extra fields, so sceneType stays null for
        // them, the same as for any unlisted form.
        if (type == HmsScan.ARTICLE_NUMBER_FORM){
            //无附加信息
        }
        else if (type == HmsScan.PURE_TEXT_FORM){
            //无附加信息
        }
        else if (type == HmsScan.EVENT_INFO_FORM){
            typeName = "EVENT_INFO";
            // The sub-object getter matching the form is assumed non-null; a null here throws
            // NullPointerException and the whole conversion fails.
            HmsScan.EventInfo amb = obj.getEventInfo();
            parserDic.put("abstractInfo", amb.getAbstractInfo());
            parserDic.put("theme", amb.getTheme());
            parserDic.put("placeInfo", amb.getPlaceInfo());
            parserDic.put("condition", amb.getCondition());
            parserDic.put("sponsor", amb.getSponsor());
        }
        else if (type == HmsScan.CONTACT_DETAIL_FORM){
            typeName = "CONTACT_DETAIL";
            HmsScan.ContactDetail amb = obj.getContactDetail();
            parserDic.put("contactLinks", amb.getContactLinks());
            parserDic.put("company", amb.getCompany());
            parserDic.put("note", amb.getNote());
            parserDic.put("title", amb.getTitle());
        }
        else if (type == HmsScan.DRIVER_INFO_FORM){
            typeName = "DRIVER_INFO";
            HmsScan.DriverInfo amb = obj.getDriverInfo();
            parserDic.put("avenue", amb.getAvenue());
            parserDic.put("certificateNumber", amb.getCertificateNumber());
            parserDic.put("certificateType", amb.getCertificateType());
            parserDic.put("city", amb.getCity());
            parserDic.put("countryOfIssue", amb.getCountryOfIssue());
        }
        else if (type == HmsScan.EMAIL_CONTENT_FORM){
            typeName = "EMAIL_CONTENT";
            HmsScan.EmailContent amb = obj.getEmailContent();
            parserDic.put("addressInfo", amb.getAddressInfo());
            parserDic.put("addressType", amb.getAddressType());
            parserDic.put("bodyInfo", amb.getBodyInfo());
            parserDic.put("subjectInfo", amb.getSubjectInfo());
        }
        else if (type == HmsScan.LOCATION_COORDINATE_FORM){
            typeName = "LOCATION_COORDINATE";
            HmsScan.LocationCoordinate amb = obj.getLocationCoordinate();
            parserDic.put("latitude", amb.getLatitude());
            parserDic.put("longitude", amb.getLongitude());
        }
        else if (type == HmsScan.TEL_PHONE_NUMBER_FORM){
            typeName = "TEL_PHONE_NUMBER";
            HmsScan.TelPhoneNumber amb = obj.getTelPhoneNumber();
            parserDic.put("telPhoneNumber", amb.getTelPhoneNumber());
            parserDic.put("useType", amb.getUseType());
        }
        else if (type == HmsScan.SMS_FORM){
            typeName = "SMS";
            HmsScan.SmsContent amb = obj.getSmsContent();
            String msgContent = amb.getMsgContent();
            String destPhoneNumber = amb.getDestPhoneNumber();
            parserDic.put("msgContent", msgContent);
            parserDic.put("destPhoneNumber", destPhoneNumber);
        }
        else if (type == HmsScan.URL_FORM){
            typeName = "URL";
            HmsScan.LinkUrl amb = obj.getLinkUrl();
            String linkValue = amb.getLinkValue();
            String theme = amb.getTheme();
            parserDic.put("linkValue", linkValue);
            parserDic.put("theme", theme);
        }
        else if (type == HmsScan.WIFI_CONNECT_INFO_FORM){
            typeName = "WIFI_CONNECT_INFO";
            HmsScan.WiFiConnectionInfo amb = obj.getWiFiConnectionInfo();
            String password = amb.getPassword();
            String ssidNumber = amb.getSsidNumber();
            int cipherMode = amb.getCipherMode();
            // The Wi-Fi password from the code is copied into the result as-is.
            parserDic.put("password", password);
            parserDic.put("ssidNumber", ssidNumber);
            parserDic.put("cipherMode", cipherMode);
        }
        
        // Always present, even when null, so the JS side can tell "no extra info" from a missing
        // key.
        parserDic.put("sceneType", typeName);
        o.put("parserDic", parserDic);

        result.put("other", o);
        return result;
    }
}
