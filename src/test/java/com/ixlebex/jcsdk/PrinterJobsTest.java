/*
 * Robolectric tests that drive JCApiModule end to end against a LabelPrinter, reached over the
 * Bluetooth socket the SDK opens or over TCP on the loopback address. They check connection,
 * discovery, Wi-Fi setup, print jobs, errors and the drawn preview. Callbacks made by cb(name)
 * keep raw answers per name in a concurrent map; await polls until the n-th answer arrives,
 * running the main looper and attaching the first printer to any new Bluetooth socket while it
 * waits. DeviceClock makes the SDK's sleeps real, so it actually waits for replies that come back
 * in real time. tearDown closes the module and then stops every printer.
 */
package com.ixlebex.jcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.WifiSocketConnection;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.printer.LabelPrinter;

/**
 * The printer module's jobs as the host runs them: JCApiModule over an activity, the stand-in printer at the
 * other end of the Bluetooth socket or of TCP 9100 on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceClock.class)
public class PrinterJobsTest {

    /**
     * Bluetooth address of the printer; printer() gives this device its name.
     */
    static final String ADDRESS = "11:22:33:44:55:90";

    Activity activity;
    JCApiModule module;
    final List<LabelPrinter> printers = new ArrayList<>();
    final Map<String, List<Object>> answers = new ConcurrentHashMap<>();
    BluetoothSocket served;

    @Before
    public void setUp() throws Exception {
        // Points the SDK's Wi-Fi scan at the loopback address, where printers started with wifi
        // listen.
        System.setProperty(JCPrintApi.SCAN_ADDRESS_PROPERTY, "127.0.0.1");
        // one SDK per host page: each test's module creates its own
        Field instance = JCPrintApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static singleton, so this test's initSDK builds a new SDK instead of keeping
        // one from an earlier test.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test gets Bluetooth permissions and an enabled adapter; the permission test
        // revokes scanning again on its own.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module = new JCApiModule();
        module.mUniSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void tearDown() {
        // The module is closed before the printers stop, so closing does not run into a link that
        // has already dropped.
        module.close();
        for (LabelPrinter p : printers) {
            p.stop();
        }
    }

    JSCallback cb(String name) {
        // A fresh list replaces any earlier one under the same name, so awaiting "commit" at 1
        // again waits for the new request's answer.
        answers.put(name, new CopyOnWriteArrayList<>());
        return new JSCallback() {
            public void invoke(Object data) {
                // Answers arrive on SDK threads while the test thread reads them, hence the
                // copy-on-write list inside a concurrent map.
                answers.get(name).add(data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** The n-th answer of callback name, running the main looper and the Bluetooth link meanwhile. */
    JSONObject await(String name, int n) throws Exception {
        // Each wait gives up after 20 seconds; the assertion message then shows every answer
        // collected so far.
        long end = System.currentTimeMillis() + 20000;
        while (answers.get(name).size() < n) {
            assertTrue(name + " " + answers, System.currentTimeMillis() < end);
            // Delivers callbacks the SDK posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            BluetoothSocket socket = BluetoothConnection.socket;
            // The static socket changes each time the SDK connects over Bluetooth; served
            // remembers the last one, so each socket is attached to the first printer only once.
            if (socket != null && socket != served) {
                served = socket;
                BluetoothLink.serve(printers.get(0), socket);
            }
            Thread.sleep(10);
        }
        // JSON.toJSON turns the stored answer into a JSONObject; n counts from 1.
        return (JSONObject) JSON.toJSON(answers.get(name).get(n - 1));
    }

    LabelPrinter printer(int version, boolean wifi) throws Exception {
        LabelPrinter p = new LabelPrinter();
        // Model 256 unless a test changes it; the device name matches the Bluetooth device named
        // below.
        p.modelId = 256;
        p.protocolVersion = version;
        p.deviceName = "B21-C2B20090";
        if (wifi) {
            // Only Wi-Fi printers listen for TCP; Bluetooth-only ones are reached through
            // BluetoothLink.serve in await.
            p.start();
        }
        // Naming the remote device lets the SDK see this printer's name at ADDRESS.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName(p.deviceName);
        printers.add(p);
        return p;
    }

    JSONObject open(int deviceType, String address) throws Exception {
        module.openPrinterByDevice(JSON.parseObject("{\"deviceType\":" + deviceType + ",\"address\":\"" + address + "\"}"), cb("open"));
        JSONObject answer = await("open", 1);
        // the heartbeat's first beat goes out as the link opens; a request sent alongside may lose its reply to it
        Thread.sleep(300);
        return answer;
    }

    String label() {
        // A 40 x 30 mm label with a QR code and a thin line across its bottom, returned as the
        // printData JSON text.
        module.initDrawingBoard(JSON.parseObject("{\"width\":40,\"height\":30}"));
        module.drawLabelQrCode(JSON.parseObject("{\"x\":10,\"y\":5,\"width\":20,\"height\":20,\"value\":\"LOT-4471\",\"codeType\":31}"));
        module.drawLabelLine(JSON.parseObject("{\"x\":2,\"y\":27,\"width\":36,\"height\":0.5}"));
        return module.generateLabelJson().getString("printData");
    }

    void printData(String label, int quantity, String callback) {
        // The print config carries the label size plus the quantity; each call replaces the
        // callback list for its name.
        module.printData(JSON.parseObject("{}").fluentPut("printData", label),
                JSON.parseObject("{\"width\":40,\"height\":30}").fluentPut("printQuantity", quantity), cb(callback));
    }

    @Test
    public void disconnectReachesTheErrorCallbackSetAfterReset() throws Exception {
        // Protocol 3 printer reached over Bluetooth only.
        LabelPrinter p = printer(3, false);
        module.initSDK();
        module.didReadPrintErrorInfo(cb("cleared"));
        // resetSDK drops the callback set before it, so only the one set afterwards should hear
        // about the disconnect.
        module.resetSDK();
        module.didReadPrintErrorInfo(cb("error"));
        assertEquals(0, open(0, ADDRESS).getIntValue("code"));
        // Stopping the printer drops the link; the SDK then reports code 23 to the error callback.
        p.stop();
        assertEquals(23, await("error", 1).getIntValue("code"));
        assertEquals(0, answers.get("cleared").size());
    }

    @Test
    public void bluetoothDiscoveryListsTheDevicesTheFilterAccepts() throws Exception {
        module.initSDK();
        module.onBluetoothDeviceFound(cb("found"));
        // An array filter holds several prefixes; "k3w" still matches "K3W..." despite the case.
        module.getBluetoothDevicesWithName(JSON.parseObject("{\"name\":[\"B21\",\"k3w\"]}"), cb("devices"));
        String[] names = {"B21-C2B20091", "K3W-C2B20092", "Headset 7"};
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:9" + i);
            shadowOf(d).setName(names[i]);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        // Only the two named printers pass; "Headset 7" matches neither prefix.
        JSONArray devices = (JSONArray) JSON.toJSON(answersAfter("devices"));
        assertEquals(2, devices.size());
        // Devices keep arrival order, so K3W comes second.
        assertEquals("K3W-C2B20092", devices.getJSONObject(1).getString("name"));
        // The found callback fires for every device, filtered or not.
        assertEquals(3, answers.get("found").size());
    }

    Object answersAfter(String name) throws Exception {
        // Waits up to 10 seconds for the first answer, running the main looper meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (answers.get(name).isEmpty()) {
            assertTrue(name, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.get(name).get(0);
    }

    @Test
    public void withoutPermissionDiscoveryAnswersAnEmptyList() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        module.initSDK();
        module.getBluetoothDevicesWithName(JSON.parseObject("{\"name\":\"B21\"}"), cb("devices"));
        // The empty list is read at once, without waiting, so without permission the answer comes
        // synchronously.
        assertEquals(0, ((List<?>) answers.get("devices").get(0)).size());
    }

    @Test
    public void wifiDiscoveryFindsThePrinter() throws Exception {
        printer(3, true);
        module.initSDK();
        module.getWifiDevices(cb("wifi"));
        JSONArray found = (JSONArray) JSON.toJSON(answersAfter("wifi"));
        // MapSortField sorts keys so the text comparison does not depend on map order; a Wi-Fi
        // device reports rssi 0.
        assertEquals("[{\"address\":\"127.0.0.1\",\"deviceType\":1,\"name\":\"B21-C2B20090\",\"rssi\":0}]",
                JSON.toJSONString(found, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
    }

    @Test
    public void openOverBluetoothAndWifiThenClose() throws Exception {
        // A protocol-1 printer reachable both over Bluetooth and over TCP.
        printer(1, true);
        module.initSDK();
        // isConnected answers value 1 while a link is open and 0 otherwise.
        assertEquals(0, module.isConnected().getIntValue("value"));
        assertEquals("ok", open(0, ADDRESS).getString("msg"));
        assertEquals(1, module.isConnected().getIntValue("value"));
        module.close();
        assertEquals(0, module.isConnected().getIntValue("value"));
        assertEquals("ok", open(1, "127.0.0.1").getString("msg"));
        assertEquals(1, module.isConnected().getIntValue("value"));
        module.close();
        // No printer answers at this address, so the open fails with "connect fail".
        assertEquals("connect fail", open(1, "127.0.0.9").getString("msg"));
    }

    @Test
    public void bluetoothReconnectAfterResetFailsWhenBluetoothIsOff() {
        module.initSDK();
        // Built directly after initSDK; isOpened connects to the device at ADDRESS.
        BluetoothConnection connection = new BluetoothConnection(ADDRESS);
        assertTrue(connection.isOpened());
        // After reset, isOpened has to connect again, which fails once the adapter is off.
        connection.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(connection.isOpened());
    }

    @Test
    public void wifiReconnectAfterResetFailsWhenThePrinterRefuses() throws Exception {
        module.initSDK();
        // Port 0 picks any free loopback port; the listener accepts the first connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        WifiSocketConnection connection = new WifiSocketConnection("127.0.0.1", server.getLocalPort());
        assertTrue(connection.isOpened());
        connection.reset();
        // Once the server is closed, the reconnect after reset is refused.
        server.close();
        assertFalse(connection.isOpened());
    }

    @Test
    public void configWifiSendsNameAndPasswordOverBluetoothOnly() throws Exception {
        LabelPrinter p = printer(4, true);
        module.initSDK();
        open(0, ADDRESS);
        // An empty password is refused before anything is sent.
        module.configWifi(JSON.parseObject("{\"wifiName\":\"Warehouse-2G\",\"wifiPwd\":\"\"}"), cb("empty"));
        assertEquals("parameter invalid", await("empty", 1).getString("msg"));
        module.configWifi(JSON.parseObject("{\"wifiName\":\"Warehouse-2G\",\"wifiPwd\":\"s3cret-77\"}"), cb("config"));
        assertEquals(0, await("config", 1).getIntValue("code"));
        // The printer received both the name and the password over Bluetooth.
        assertEquals("Warehouse-2G/s3cret-77", p.received.wifiName + "/" + p.received.wifiPassword);
        module.close();
        open(1, "127.0.0.1");
        // Over TCP the same request answers "not support".
        module.configWifi(JSON.parseObject("{\"wifiName\":\"Office\",\"wifiPwd\":\"pw\"}"), cb("wifi"));
        assertEquals("not support", await("wifi", 1).getString("msg"));
    }

    /**
     * Each print-loop family (polling 0/1, protocol 3, protocol 4 with the config block): two labels, progress to 2,
     * then the job has ended (a new job starts).
     */
    @Test
    public void twoLabelsPrintAndTheJobEndsOnEachLoopFamily() throws Exception {
        // Starts at protocol 1; the loop switches the version before each round.
        LabelPrinter p = printer(1, true);
        module.initSDK();
        module.didReadPrintCountInfo(cb("count"));
        String label = label();
        // Versions 1, 3 and 4 stand for the three print-loop families.
        for (int version : new int[]{1, 3, 4}) {
            p.protocolVersion = version;
            // The count restarts each round, so progress is awaited at 1 and 2 again.
            answers.get("count").clear();
            // Each round reopens the link, since the round ends with close.
            assertEquals("ok", open(1, "127.0.0.1").getString("msg"));
            module.startJob(JSON.parseObject("{\"totalCount\":2,\"density\":3,\"labelType\":1}"), cb("start"));
            assertEquals(0, await("start", 1).getIntValue("code"));
            printData(label, 1, "commit");
            await("commit", 1);
            printData(label, 1, "commit");
            await("commit", 1);
            // Two committed labels of one copy each bring the progress count to 2, which equals
            // totalCount and ends the job.
            assertEquals(2, await("count", 2).getIntValue("count"));
            module.startJob(JSON.parseObject("{\"totalCount\":1,\"labelType\":1}"), cb("start"));
            // A new job is accepted only because the previous one has ended; the message names the
            // failing version.
            assertEquals("v" + version, 0, await("start", 1).getIntValue("code"));
            // Cancels the new job before closing, so the next round starts clean.
            module.cancelJob(cb("cancel"));
            module.close();
        }
        // Three rounds of two labels give 6 pages; at 8 dots per mm a 30 mm label is 240 lines per
        // page.
        assertEquals(6, p.received.pages);
        assertEquals(6 * 240, p.received.lines);
        // The sixth page has more than 1000 black dots, so the last label printed with its
        // content.
        assertTrue(p.received.blackDots.get(5) > 1000);
    }

    /** A 771 printer at protocol 3 gets the page's copies in the print-quantity frame and prints both. */
    @Test
    public void model771AtVersion3PrintsEveryCopyOfAPage() throws Exception {
        // Model 771 at protocol 3, printMode 2.
        printsBothCopiesOfALabel(771, 3, 2);
    }

    /** A 2049 printer below protocol 2 reports each printed copy unasked in its own E0 frame. */
    @Test
    public void model2049AtVersion1PrintsEveryCopyOfAPage() throws Exception {
        // Model 2049 at protocol 1, printMode 1.
        printsBothCopiesOfALabel(2049, 1, 1);
    }

    /** Prints one label with printQuantity 2 over Bluetooth: the count reaches 2 and the printer prints 2 copies. */
    void printsBothCopiesOfALabel(int modelId, int version, int printMode) throws Exception {
        LabelPrinter p = printer(version, false);
        // The model is set after printer() so that Bluetooth-only printer answers with this ID.
        p.modelId = modelId;
        module.initSDK();
        module.didReadPrintCountInfo(cb("count"));
        open(0, ADDRESS);
        module.startJob(JSON.parseObject("{\"totalCount\":2,\"density\":3,\"labelType\":1,\"printMode\":" + printMode + "}"), cb("start"));
        assertEquals(0, await("start", 1).getIntValue("code"));
        printData(label(), 2, "commit");
        // One label with quantity 2 brings the progress count to 2, and the printer prints 2
        // copies.
        assertEquals(2, await("count", 2).getIntValue("count"));
        assertEquals(2, p.received.copies);
    }

    /** The job ends once the progress count reaches totalCount; below it the job stays open (a new one is refused, 9). */
    @Test
    public void jobBelowItsTotalCountStaysOpen() throws Exception {
        printer(3, true);
        module.initSDK();
        module.didReadPrintCountInfo(cb("count"));
        module.didReadPrintErrorInfo(cb("error"));
        open(1, "127.0.0.1");
        // totalCount 3 while only two labels are sent, so the job never reaches its total.
        module.startJob(JSON.parseObject("{\"totalCount\":3,\"labelType\":1}"), cb("start"));
        await("start", 1);
        String label = label();
        printData(label, 1, "commit");
        await("commit", 1);
        printData(label, 1, "commit");
        assertEquals(2, await("count", 2).getIntValue("count"));
        module.startJob(JSON.parseObject("{\"totalCount\":1,\"labelType\":1}"), cb("start"));
        // The refused startJob is reported through the error callback with code 9.
        assertEquals(9, await("error", 1).getIntValue("code"));
        // Cancelling ends the open job.
        module.cancelJob(cb("cancel"));
    }

    @Test
    public void printerErrorReachesTheErrorCallbackAndCancelAnswers() throws Exception {
        LabelPrinter p = printer(3, false);
        // The printer reports error 1 once printing starts.
        p.error = 1;
        module.initSDK();
        module.didReadPrintErrorInfo(cb("error"));
        open(0, ADDRESS);
        module.startJob(JSON.parseObject("{\"totalCount\":2,\"labelType\":1}"), cb("start"));
        printData(label(), 1, "commit");
        assertEquals(1, await("error", 1).getIntValue("code"));
        // The error is cleared first so the cancel gets code 0.
        p.error = 0;
        module.cancelJob(cb("cancel"));
        assertEquals(0, await("cancel", 1).getIntValue("code"));
    }

    @Test
    public void drawnLabelPreviewsAsAJpegShowingItsElements() throws Exception {
        module.initSDK();
        // At 8 pixels per mm a 50 x 30 mm board becomes the 400 x 240 image checked below.
        module.initDrawingBoard(JSON.parseObject("{\"width\":50,\"height\":30}"));
        module.drawLabelText(JSON.parseObject("{\"x\":2,\"y\":1,\"width\":46,\"height\":6,\"value\":\"SHELF 12-B\",\"fontSize\":5}"));
        // codeType 24 is EAN-13, given 13 digits.
        module.drawLabelBarCode(JSON.parseObject("{\"x\":2,\"y\":8,\"width\":28,\"height\":12,\"value\":\"6901234567892\",\"codeType\":24}"));
        // The QR code spans 264..384 px across and 64..184 px down, inside the 150 x 150 window
        // read from (250, 50).
        module.drawLabelQrCode(JSON.parseObject("{\"x\":33,\"y\":8,\"width\":15,\"height\":15,\"value\":\"SHELF-12B\"}"));
        module.drawLabelLine(JSON.parseObject("{\"x\":2,\"y\":24,\"width\":28,\"height\":0.5}"));
        // A 0.4 mm border drawn 0.5 mm inside the edges.
        module.drawLabelGraph(JSON.parseObject("{\"x\":0.5,\"y\":0.5,\"width\":49,\"height\":29,\"graphType\":3,\"lineWidth\":0.4}"));
        module.drawLabelImage(JSON.parseObject("{\"x\":24,\"y\":24,\"width\":5,\"height\":5,\"imageData\":\"" + PNG + "\"}"));
        JSONObject label = JSON.parseObject(module.generateLabelJson().getString("printData"));
        // Six draw calls give six elements.
        assertEquals(6, label.getJSONArray("elements").size());

        byte[] jpeg = Base64.decode(module.generatePrintPreviewImage(JSON.parseObject("{}").fluentPut("printData",
                label.toJSONString())).getString("base64"), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(400, b.getWidth());
        assertEquals(240, b.getHeight());
        int[] px = new int[150 * 150];
        // Copies the window with stride 150, the layout RGBLuminanceSource expects.
        b.getPixels(px, 0, 150, 250, 50, 150, 150);
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(150, 150, px)))).getText();
        assertEquals("SHELF-12B", qr);
        // x 100..300 and y 10..50 cover the text, drawn 1..7 mm from the top (8..56 px).
        assertTrue(dark(b, 100, 10, 200, 40) > 100);
        // x 250..310 and y 200..230 (about 31..39 mm across, 25..29 mm down) lie clear of the QR
        // code, line, image and border, so nothing there is dark.
        assertEquals(0, dark(b, 250, 200, 60, 30));
    }

    /**
     * Counts pixels whose low byte, the blue channel, is below 128; for black-and-white output
     * this marks dark pixels.
     */
    static int dark(Bitmap b, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                n += (b.getPixel(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    /** A 24 x 24 black diamond. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAAAAADFHGIkAAAATElEQVR4nKXRSwrAIAwA0bn/pSvYqok6BdHlPPATeWRxBbAHiELqQch9CFPvwtybsPRPWPsrbHqVX9Ct/HC/rj/QR+JD9LH7R+V1DgVdWoqEA0z8KgAAAABJRU5ErkJggg==";
}
