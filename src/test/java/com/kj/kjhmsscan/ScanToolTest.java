/*
 * Checks the shared conversions: the type-name mapping in the module, the component and Tool, and
 * Tool's parsing of code contents into the parserDic object. Both tests build HmsScan values
 * directly, so no camera or image is involved.
 */
package com.kj.kjhmsscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanToolTest {
    /**
     * Thirteen names whose types are checked in both directions below.
     */
    private static final String[] NAMES = {"QR_CODE", "AZTEC", "DATA_MATRIX", "PDF_417", "CODE_39", "CODE_93", "CODE_128",
            "EAN_13", "EAN_8", "ITF", "UPC_A", "UPC_E", "CODABAR"};

    @Test
    public void typeNamesMapBothWays() {
        KJHmsScanModule module = new KJHmsScanModule();
        // Null arguments are enough here because only StringToint is called on the view.
        KJHmsScanComponent view = new KJHmsScanComponent(null, null, null);
        int all = 0;
        for (String name : NAMES) {
            int type = module.StringToint(name);
            // Each name must survive name→int→name and map to the same int in the module and the
            // component.
            assertEquals(name, Tool.scanTypeToString(type));
            assertEquals(type, view.StringToint(name));
            all |= type;
        }
        // 8191 has all 13 low bits set, so the 13 types together cover exactly those bits.
        assertEquals(8191, all);
        // A name not in the list maps to 0, and 0 maps back to null.
        assertEquals(0, module.StringToint("QR"));
        assertNull(Tool.scanTypeToString(0));
    }

    /**
     * Wraps text and a type in an HmsScan with one corner point and returns the parsed form found
     * under other.parserDic.
     */
    private static JSONObject parsed(String text, int type) {
        return Tool.HmsScanToJSONObject(new HmsScan(text, type, new Point[]{new Point(1, 2)}))
                .getJSONObject("other").getJSONObject("parserDic");
    }

    @Test
    public void contentIsParsedIntoItsForm() {
        assertEquals("https://example.com", parsed("https://example.com", HmsScan.QRCODE_SCAN_TYPE).getString("linkValue"));
        JSONObject wifi = parsed("WIFI:S:office;T:WPA;P:secret;;", HmsScan.QRCODE_SCAN_TYPE);
        // Several fields are joined with "/" so one assertion checks them together; cipherMode
        // comes back as the int 2 for T:WPA.
        assertEquals("office/secret/2", wifi.getString("ssidNumber") + "/" + wifi.getString("password") + "/" + wifi.getIntValue("cipherMode"));
        JSONObject sms = parsed("SMSTO:10086:hello", HmsScan.QRCODE_SCAN_TYPE);
        assertEquals("10086/hello", sms.getString("destPhoneNumber") + "/" + sms.getString("msgContent"));
        assertEquals("+8613800000000", parsed("tel:+8613800000000", HmsScan.QRCODE_SCAN_TYPE).getString("telPhoneNumber"));
        JSONObject mail = parsed("mailto:info@example.com?subject=Hi&body=There", HmsScan.QRCODE_SCAN_TYPE);
        assertEquals("info@example.com/Hi/There", mail.getString("addressInfo") + "/" + mail.getString("subjectInfo") + "/" + mail.getString("bodyInfo"));
        assertEquals("KJ Ltd", parsed("MECARD:N:Li,Lei;ORG:KJ Ltd;URL:https://kj.example;;", HmsScan.QRCODE_SCAN_TYPE).getString("company"));
        assertEquals(31.5, parsed("geo:31.5,121.25", HmsScan.QRCODE_SCAN_TYPE).getDoubleValue("latitude"), 0);
        assertEquals("Stock take", parsed("BEGIN:VEVENT\nSUMMARY:Stock take\nDTSTART:20240601T090000Z\nEND:VEVENT", HmsScan.QRCODE_SCAN_TYPE).getString("theme"));
        // A PDF_417 text made of field lines is parsed into certificate number, street, city and
        // country of issue.
        JSONObject licence = parsed("@\n\u001e\rANSI 636000090002DL00410278ZV03190008DLDAQT64235789\nDAGMAIN ST\nDAIRICHMOND\nDCGUSA\n", HmsScan.PDF417_SCAN_TYPE);
        assertEquals("T64235789/MAIN ST/RICHMOND/USA", licence.getString("certificateNumber") + "/" + licence.getString("avenue")
                + "/" + licence.getString("city") + "/" + licence.getString("countryOfIssue"));
        // The form depends on the type as well as the text: an EAN13 code is an article number,
        // while plain text in CODE128 is pure text.
        assertEquals(HmsScan.ARTICLE_NUMBER_FORM, new HmsScan("6901234567892", HmsScan.EAN13_SCAN_TYPE, new Point[0]).getScanTypeForm());
        assertEquals(HmsScan.PURE_TEXT_FORM, new HmsScan("just text", HmsScan.CODE128_SCAN_TYPE, new Point[0]).getScanTypeForm());
        // Pure text carries no sceneType in parserDic.
        assertNull(parsed("just text", HmsScan.CODE128_SCAN_TYPE).getString("sceneType"));
    }
}
