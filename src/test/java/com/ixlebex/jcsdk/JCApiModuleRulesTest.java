/*
 * Robolectric tests of the checks JCApiModule makes before it talks to a printer. startJob and
 * printData answer code -1 with a message before initSDK or when their options are bad, and
 * Bluetooth discovery keeps only the devices whose name starts with the filter. Each test builds
 * an activity, gives the module a WXSDKInstance on it, and records every callback answer as JSON
 * text in one list, so the assertions compare the whole sequence of answers in call order.
 */
package com.ixlebex.jcsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer module's own checks: what startJob and printData refuse, and the discovery name filter.
 */
@RunWith(RobolectricTestRunner.class)
public class JCApiModuleRulesTest {

    Activity activity;
    JCApiModule module;
    /**
     * All callbacks from cb() append here. JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through creation to resumed, so it can act as the host
        // context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new JCApiModule();
        // The module reaches its host, and so the activity, through this instance.
        module.mUniSDKInstance = new WXSDKInstance(activity);
    }

    JSCallback cb() {
        return new JSCallback() {
            public void invoke(Object data) {
                // Answers are stored as JSON text so whole sequences can be compared as one
                // string.
                answers.add(JSON.toJSONString(data));
            }

            public void invokeAndKeepAlive(Object data) {
                // Keep-alive answers are recorded the same way as ordinary ones.
                invoke(data);
            }
        };
    }

    void startJob(String options) {
        module.startJob(JSON.parseObject(options), cb());
    }

    void printData(String label, String config) {
        // The label JSON goes under the printData key, as the host sends it; config is a separate
        // object.
        module.printData(JSON.parseObject("{}").fluentPut("printData", label), JSON.parseObject(config), cb());
    }

    @Test
    public void startJobRefusesWithoutSdkAndWithInvalidOptions() {
        // Sent before initSDK, so the answer is "init SDK first!".
        startJob("{\"totalCount\":2,\"labelType\":1}");
        module.initSDK();
        // labelType is missing, so the options are refused even though totalCount is valid.
        startJob("{\"totalCount\":2}");
        // A negative totalCount is refused.
        startJob("{\"totalCount\":-1,\"labelType\":1}");
        // printMode 3 is refused while the other options are valid.
        startJob("{\"totalCount\":2,\"labelType\":1,\"printMode\":3}");
        // One answer per call, in the order the calls were made.
        assertEquals("[{\"msg\":\"init SDK first!\",\"code\":-1}, {\"msg\":\"labelType invalid\",\"code\":-1}, "
                + "{\"msg\":\"totalCount invalid\",\"code\":-1}, {\"msg\":\"printMode invalid\",\"code\":-1}]", answers.toString());
    }

    @Test
    public void closeBeforeInitSdkHasNothingToClose() {
        // With no SDK created yet, close has nothing to shut down; the test passes if no exception
        // is thrown.
        module.close();
    }

    @Test
    public void printDataRefusesWithoutSdkQuantityOrSizeAndWhileOneIsPending() {
        String label = "{\"width\":40,\"height\":30,\"elements\":[]}";
        // Refused because initSDK has not run yet.
        printData(label, "{\"printQuantity\":1}");
        module.initSDK();
        // A print quantity of 0 is refused.
        printData(label, "{\"printQuantity\":0}");
        // A label with no width is refused.
        printData("{\"height\":30}", "{\"printQuantity\":1}");
        // The first valid request stays pending with no printer connected, so it adds no answer to
        // the list.
        printData(label, "{\"printQuantity\":1}");
        // Refused while the previous request is still pending; this accounts for the fourth
        // answer.
        printData(label, "{\"printQuantity\":1}");
        assertEquals("[{\"msg\":\"init SDK first!\",\"code\":-1}, {\"msg\":\"parameter invalid\",\"code\":-1}, "
                + "{\"msg\":\"parameter invalid\",\"code\":-1}, {\"msg\":\"parameter invalid\",\"code\":-1}]", answers.toString());
    }

    /**
     * A string filter is one name prefix, matched ignoring case; a new request answers the pending one with what
     * it found so far.
     */
    @Test
    public void discoveryKeepsDevicesWhoseNameStartsWithTheFilter() {
        // Scan and connect permissions plus an enabled adapter let discovery start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module.initSDK();
        module.getBluetoothDevicesWithName(JSON.parseObject("{\"name\":\"b21\"}"), cb());
        // Expected matches: the first name (prefix in a different case) and the fourth (lower
        // case). The K3W name and the empty name are filtered out.
        String[] names = {"B21-C2B20091", "K3W-C2B20092", "", "b21-C2B20094"};
        for (int i = 0; i < names.length; i++) {
            // The last digit of each address is the device's index, 90 to 93.
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:9" + i);
            shadowOf(d).setName(names[i]);
            // ACTION_FOUND is broadcast with the RSSI as a short, the type the platform uses for
            // this extra.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        // Running the main looper delivers the queued broadcasts to the module's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The new request answers the pending one with the two matches found so far; its own
        // answer has not come yet.
        module.getBluetoothDevicesWithName(JSON.parseObject("{\"name\":\"K3\"}"), cb());
        assertEquals("[[{\"rssi\":-50,\"address\":\"11:22:33:44:55:90\",\"name\":\"B21-C2B20091\"},"
                + "{\"rssi\":-50,\"address\":\"11:22:33:44:55:93\",\"name\":\"b21-C2B20094\"}]]", answers.toString());
        // Stops discovery so it does not keep running after the test.
        module.stopBluetoothDevicesDiscovery();
    }

    /** The timer of a request answered early by a second request does not answer the second one. */
    @Test
    public void secondDiscoveryRequestWaitsItsOwnFiveSeconds() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module.initSDK();
        module.getBluetoothDevicesWithName(JSON.parseObject("{\"name\":\"b21\"}"), cb());
        // At 3 s the first request is still waiting for its 5-second timer.
        Thread.sleep(3000);
        // This call answers the first request early, with an empty list.
        module.getBluetoothDevicesWithName(JSON.parseObject("{\"name\":\"b21\"}"), cb());
        // At 5.6 s the first request's timer has run out but the second request's has not (2.6 s),
        // so exactly one answer must exist.
        Thread.sleep(2600);
        assertEquals("[[]]", answers.toString());
        module.stopBluetoothDevicesDiscovery();
    }
}
