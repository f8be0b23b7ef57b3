/*
 * Exercises the scan view component inside a Robolectric activity. Each test builds a fresh
 * component, creates its host view and attaches it full-screen, then drives init, the light calls
 * and the lifecycle callbacks while Camera.show feeds it bitmaps drawn by ScanFixtures. Replies
 * are split over two ScanFixtures.Answers lists, one for scan results and one for the replies of
 * init and the light calls. The tests read those lists by index, so the order of calls fixes where
 * each reply lands. tearDown ends every test with onActivityDestroy.
 */
package com.kj.kjhmsscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.Camera;

@RunWith(RobolectricTestRunner.class)
public class KJHmsScanComponentTest {
    /**
     * The component under test, rebuilt for every test in setUp.
     */
    private KJHmsScanComponent view;
    /**
     * Collects what the onScanForResult callback receives, so its size counts the codes read.
     */
    private final ScanFixtures.Answers found = new ScanFixtures.Answers();
    /**
     * Collects the replies of init, switchLight and getLightStatus in call order; the indexes the
     * tests use count every earlier reply, init's included.
     */
    private final ScanFixtures.Answers answers = new ScanFixtures.Answers();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new KJHmsScanComponent(new WXSDKInstance(activity), null, new BasicComponentData("1", "scan-view"));
        // createView must run before getHostView can hand out the view, which is then added at
        // full size (-1 is MATCH_PARENT).
        view.createView();
        activity.addContentView(view.getHostView(), new ViewGroup.LayoutParams(-1, -1));
    }

    @After
    public void tearDown() {
        view.onActivityDestroy();
    }

    private void init(String json) {
        // Parses the JSON options and passes answers along, so each init adds one reply to
        // answers.
        view.init(JSONObject.parseObject(json), answers);
    }

    @Test
    public void initScansInTheChosenFormatsContinuouslyOrOnce() throws Exception {
        // The result callback is registered before init so that frames shown right after init
        // already reach found.
        view.onScanForResult(found);
        init("{\"scanTypes\":[\"QR_CODE\",\"PDF_417\"]}");
        // init's first reply must be a JSONObject whose result is true.
        assertEquals(Boolean.TRUE, answers.got.get(0) instanceof JSONObject && ((JSONObject) answers.got.get(0)).getBoolean("result"));
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "geo:31.2304,121.4737"));
        // CODE_128 is not among scanTypes, so this frame is skipped; continuous scanning reads
        // both QR frames around it, giving 2.
        Camera.show(ScanFixtures.frame(Color.WHITE, "CODE_128", "other type"));
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "again"));
        assertEquals(2, found.size());
        // The geo: content of the first code comes back parsed, with sceneType LOCATION_COORDINATE
        // under result.other.parserDic.
        assertEquals("LOCATION_COORDINATE", found.await(0).getJSONObject("result").getJSONObject("other")
                .getJSONObject("parserDic").getString("sceneType"));
        // With isContinuouslyScan false only the first matching frame is read, so "twice" is
        // dropped and the count goes from 2 to 3, not 4.
        init("{\"scanTypes\":[\"QR_CODE\"],\"isContinuouslyScan\":false}");
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "once"));
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "twice"));
        assertEquals(3, found.size());
        assertEquals("once", found.await(2).getJSONObject("result").getString("scanResult"));
        // a code outside the bounding box is not read
        init("{\"boundingBox\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100}}");
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "outside"));
        // Nothing new arrives, so found still holds the three earlier results.
        assertEquals(3, found.size());
    }

    @Test
    public void initAgainFreesTheCameraOfTheFormerView() throws Exception {
        // Two inits in a row put replies at indexes 0 and 1, so switchLight's reply is index 2.
        init("{}");
        init("{}");
        view.switchLight(answers);
        view.onActivityPause();
        view.getLightStatus(answers);
        // The torch came on even though the view had been initialised twice.
        assertTrue(answers.await(2).getBooleanValue("result"));
        // the torch goes out once no view holds the camera
        assertFalse(answers.await(3).getBooleanValue("result"));
    }

    @Test
    public void lightAnswersAnErrorBeforeInitThenSwitchesTheTorch() throws Exception {
        // Before any init, both light calls reply with an error object instead of a result.
        view.switchLight(answers);
        view.getLightStatus(answers);
        assertEquals("没有init", answers.await(0).getString("error"));
        assertEquals("没有init", answers.await(1).getString("error"));
        ScanFixtures.Answers visible = new ScanFixtures.Answers();
        // onLightVisible gets its own Answers, so its replies are counted apart from answers.
        view.onLightVisible(visible);
        init("{}");
        // A near-black frame (rgb 16,16,16) gives a true visibility reply and the white frame
        // after it gives false, exactly two replies.
        Camera.show(ScanFixtures.frame(Color.rgb(16, 16, 16)));
        Camera.show(ScanFixtures.frame(Color.WHITE));
        assertEquals(2, visible.size());
        assertTrue(visible.await(0).getBooleanValue("result"));
        assertFalse(visible.await(1).getBooleanValue("result"));
        // Indexes 0–1 are the errors and 2 is init's reply, so these three calls land at 3, 4 and
        // 5: switch on (true), status (true), switch off (false).
        view.switchLight(answers);
        view.getLightStatus(answers);
        view.switchLight(answers);
        assertTrue(answers.await(3).getBooleanValue("result"));
        assertTrue(answers.await(4).getBooleanValue("result"));
        assertFalse(answers.await(5).getBooleanValue("result"));
    }

    @Test
    public void pausedScanAndPausedActivityReadNoCodes() throws Exception {
        view.onScanForResult(found);
        init("{}");
        // A frame follows each step; only frames shown while neither the scan nor the activity is
        // paused reach found, so "paused", "activity paused" and "destroyed" are dropped.
        view.pauseContinuouslyScan();
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "paused"));
        view.resumeContinuouslyScan();
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "resumed"));
        view.onActivityPause();
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "activity paused"));
        view.onActivityResume();
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "activity resumed"));
        view.onActivityStop();
        view.onActivityDestroy();
        Camera.show(ScanFixtures.frame(Color.WHITE, "QR_CODE", "destroyed"));
        // Two results, in the order their frames were shown.
        assertEquals(2, found.size());
        assertEquals("resumed", found.await(0).getJSONObject("result").getString("scanResult"));
        assertEquals("activity resumed", found.await(1).getJSONObject("result").getString("scanResult"));
    }
}
