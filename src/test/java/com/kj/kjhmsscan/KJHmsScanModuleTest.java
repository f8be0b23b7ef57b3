/*
 * Drives the scanning module's JS-facing calls against a Robolectric activity. start launches a
 * scan screen for a result. The test builds that screen from the started intent, feeds it frames
 * through Camera.show, and hands the screen's result back to onActivityResult the way the host
 * would. The image calls decode PNG files written by ScanFixtures.file, and generateCode's output
 * is read back with HmsScanAnalyzer. Every reply goes to one Answers list, read by index in call
 * order.
 */
package com.kj.kjhmsscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;

import standin.camera.Camera;

@RunWith(RobolectricTestRunner.class)
public class KJHmsScanModuleTest {
    private Activity activity;
    private KJHmsScanModule module;
    private final ScanFixtures.Answers answers = new ScanFixtures.Answers();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new KJHmsScanModule();
        // The module gets its instance only through this field, which must point at a live
        // activity for start to launch the screen.
        module.mUniSDKInstance = new WXSDKInstance(activity);
    }

    /**
     * Builds an options object from alternating key and value arguments; keys must be Strings and
     * the count even, or the cast or kv[i + 1] fails.
     */
    private static JSONObject args(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    public void startOpensTheScanScreenAndReturnsItsCode() throws Exception {
        module.start(args("scanTypes", JSONArray.parseArray("[\"CODE_128\"]")), answers);
        // Robolectric records the intent instead of starting it, so the test builds the screen
        // itself from the intent's class name.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
        // QR_CODE is not the requested CODE_128 type, so this frame leaves the screen open; the
        // next frame finishes it.
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "not this type"));
        Camera.show(ScanFixtures.frame(Color.WHITE, "CODE_128", "KJ-0042"));
        assertTrue(screen.get().isFinishing());
        ShadowActivity s = shadowOf(screen.get());
        // Passes the screen's result code and intent to the module, as the activity framework
        // would.
        module.onActivityResult(started.requestCode, s.getResultCode(), s.getResultIntent());
        JSONObject result = answers.await(0).getJSONObject("result");
        assertEquals("KJ-0042", result.getString("scanResult"));
        assertEquals("CODE_128", result.getString("scanType"));
        // a cancelled screen answers nothing
        module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, new Intent());
        assertEquals(1, answers.size());
    }

    @Test
    public void decodeForImageAnswersTheFirstCodeAnEmptyResultOrAnError() throws Exception {
        // One frame holding a QR code and a CODE_128 code side by side.
        String two = ScanFixtures.file(ScanFixtures.frame(Color.WHITE, "QR_CODE", "https://example.com", "CODE_128", "SN-1"));
        // With scanTypes limited to CODE_128, the QR code is passed over and SN-1 is the answer.
        module.decodeForImage(args("filePath", two, "scanTypes", JSONArray.parseArray("[\"CODE_128\"]")), answers);
        assertEquals("SN-1", answers.await(0).getJSONObject("result").getString("scanResult"));
        module.decodeForImage(args("filePath", ScanFixtures.file(ScanFixtures.frame(Color.WHITE))), answers);
        // A frame with no code answers an empty result object rather than an error.
        assertEquals(new JSONObject(), answers.await(1).getJSONObject("result"));
        // No filePath at all answers with an error key.
        module.decodeForImage(args(), answers);
        assertTrue(answers.await(2).containsKey("error"));
    }

    @Test
    public void multiDecodeForImageAnswersEveryCode() throws Exception {
        String two = ScanFixtures.file(ScanFixtures.frame(Color.WHITE, "QR_CODE", "SMSTO:10086:hello", "CODE_128", "SN-1"));
        // Without scanTypes, both codes in the frame are returned.
        module.multiDecodeForImage(args("filePath", two), answers);
        JSONArray result = answers.await(0).getJSONArray("result");
        assertEquals(2, result.size());
        module.multiDecodeForImage(args("filePath", ScanFixtures.file(ScanFixtures.frame(Color.WHITE))), answers);
        assertEquals(0, answers.await(1).getJSONArray("result").size());
    }

    @Test
    public void generateCodeSavesAReadableCodeImage() throws Exception {
        String dir = Files.createTempDirectory("codes").toString();
        // Asks for a 400×120 CODE_128 png in colour #003366 with margin 4, saved under the temp
        // directory.
        module.generateCode(args("content", "KJ-2024-001", "scanType", "CODE_128", "width", 400, "height", 120,
                "savePath", dir, "format", "png", "color", "#003366", "margin", 4), answers);
        String path = answers.await(0).getString("filePath");
        // The saved file lies directly in savePath and carries the requested extension.
        assertTrue(path.startsWith(dir + "/") && path.endsWith(".png"));
        // Reads the image back with the scan kit to show the encoded text survived.
        HmsScan[] scans = HmsScanAnalyzer.decode(BitmapFactory.decodeFile(path), 0, null, false);
        assertEquals("KJ-2024-001", scans[0].getOriginalValue());
        // an unknown type name and a missing savePath answer errors
        module.generateCode(args("content", "x", "scanType", "BARCODE", "savePath", dir, "format", "png"), answers);
        assertNotNull(answers.await(1).get("error"));
        module.generateCode(args("content", "x", "scanType", "QR_CODE", "format", "png"), answers);
        assertTrue(answers.await(2).containsKey("error"));
    }
}
