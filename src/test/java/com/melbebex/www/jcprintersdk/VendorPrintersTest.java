/*
 * Checks that JCPrinter.openByAddress picks a vendor driver from the device's Bluetooth name and
 * that printing then goes through that vendor library. setUp grants the Bluetooth permissions,
 * gives JCPrinter the application and resets the static printerType, and open names the shadow
 * device before connecting. The print test renders one label with NBCanvasImageApiSzwy and counts
 * the bitmaps that reach each library's static printed list. The last test drives BitmapPrintTask
 * directly with a zpBluetoothPrinter whose drawBitmap cancels the job.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dothantech.printer.IDzPrinter;
import com.ixlebex.canvas.image.NBCanvasImageApiSzwy;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.snbc.sdk.barcode.PrinterController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * openByAddress 按蓝牙名称把打印机交给其他厂商的库（德通、zpSDK、新北洋），并经各自的驱动打印。
 */
@RunWith(RobolectricTestRunner.class)
public class VendorPrintersTest {

    /**
     * A fixed device address; each call to open gives its shadow a new name.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    JCPrinter jc;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions needed to connect and to read device names.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        jc = new JCPrinter(new Callback() {
            public void onConnectSuccess(String address, int type) { events.add("connected"); }
            public void onDisConnect() { events.add("disconnected"); }
            public void onPaperStatus(int paperStatus) { }
            public void onElectricityChange(int powerLevel) { }
            public void onCoverStatus(int coverStatus) { }
            public void onRfidReadStatus(int rfidReadStatus) { }
            public void onRibbonRfidReadStatus(int ribbonRfidReadStatus) { }
            public void onRibbonStatus(int ribbonStatus) { }
            public void wifiRssi(int rssi) { }
            public void onFirmErrors() { }
            public void onTemp(int temp) { }
        });
        jc.application = app;
        // printerType is static, so it is reset to -1 before each test.
        JCPrinter.printerType = -1;
    }

    private int open(String name) {
        // The name set on the shadow device is what openByAddress reads to choose a driver.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName(name);
        return jc.openByAddress(ADDRESS);
    }

    @Test
    public void bluetoothNamesRouteToTheirVendorDriver() {
        // Each row holds a Bluetooth name, the driver class openByAddress must install, and the
        // printerType it must set.
        Object[][] rows = {
                {"B11-12345678", DeTongDriver.class, 99},
                {"JC-M90-123456789", DeTongDriver.class, 99},
                {"B3_1234", BluetoothPrinterDriver.class, 52993},
                {"T2S-0001", NorthPrinterDriver.class, 53249},
                {"BTP-L42", NorthPrinterDriver.class, 53249},
        };
        for (Object[] row : rows) {
            assertEquals((String) row[0], 0, open((String) row[0]));
            assertEquals((String) row[0], row[1], jc.printer.getClass());
            assertEquals((String) row[0], row[2], JCPrinter.printerType);
            // Disconnects so the next name opens from scratch.
            jc.disconnectByType();
        }
        // A name with no matching driver fails with -1.
        assertEquals(-1, open("RF-BHS"));
        events.clear();
        // A device without a name also fails, and only onDisConnect is reported.
        assertEquals(-1, open(null));
        assertEquals("[disconnected]", events.toString());
    }

    /**
     * 每条厂商路径：开始任务、提交一页两份，厂商库收到两张位图，进度报到第2份。
     */
    @Test
    public void oneLabelPrintsThroughEachVendorLibrary() throws Exception {
        // A 40 by 20 mm board with one line, printed twice as the config asks.
        NBCanvasImageApiSzwy.InitDrawingBoard(40, 20, 0, new String[0]);
        NBCanvasImageApiSzwy.DrawLableLine(2, 8, 36, 1, 0, 1, new float[0]);
        String label = new String(NBCanvasImageApiSzwy.GenerateLableJson(), StandardCharsets.UTF_8);
        String config = "{\"printerImageProcessingInfo\":{\"printQuantity\":2,\"width\":40,\"height\":20,\"orientation\":0}}";
        // Each row holds a Bluetooth name and the static list in which that vendor library
        // collects printed bitmaps.
        Object[][] rows = {
                {"U12-12345678", IDzPrinter.printed},
                {"B3_1234", zpBluetoothPrinter.printed},
                {"T2-0001", PrinterController.printed},
        };
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked")
            List<Bitmap> printed = (List<Bitmap>) row[1];
            // The lists are static, so each row starts them empty.
            printed.clear();
            events.clear();
            assertEquals((String) row[0], 0, open((String) row[0]));
            jc.startJob(3, 1, 1, true, 0, 1, recorder());
            jc.commitData(Collections.singletonList(label), Collections.singletonList(config), new ArrayList<String>());
            long end = System.currentTimeMillis() + 15000;
            while (!events.contains("progress 1/2")) {
                assertTrue(row[0] + " " + events, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            jc.endPrint();
            // Two copies reach the vendor library as two bitmaps.
            assertEquals((String) row[0], 2, printed.size());
            jc.disconnectByType();
        }
    }

    /**
     * zpSDK 的打印循环：一份打印中任务被取消（当前页被清掉），循环在这一份后停下，不抛异常。
     */
    @Test
    public void zpsdkLoopStopsAfterTheCopyACancelInterrupts() {
        final BitmapPrintTask[] task = new BitmapPrintTask[1];
        // Cancels the job from inside the drawing of the first copy.
        zpBluetoothPrinter printer = new zpBluetoothPrinter(null) {
            @Override
            public synchronized boolean drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotate, int paperType) {
                task[0].cancelJob(null, null, null);
                return true;
            }
        };
        task[0] = new BitmapPrintTask(printer, null);
        task[0].startJob(recorder(), null, null);
        PagePrintTask page = new PagePrintTask(1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 3);
        task[0].commitData(page, "", "");
        // The loop stopped after copy 1 of 3.
        assertEquals(1, page.getCopyIndex());
    }

    /**
     * Records progress and errors into events and ignores all other callbacks.
     */
    private PrintCallback recorder() {
        return new PrintCallback() {
            public void onProgress(int page, int copy, HashMap<String, Object> data) { events.add("progress " + page + "/" + copy); }
            public void onError(int code, int status) { events.add("error " + code + "," + status); }
            public void onError(int code) { events.add("error " + code); }
            public void onConcelJob(boolean ok) { }
            public void onBufferFree(int page, int size) { }
            public void onRibbonUsed(double mm) { }
            public void onResume(boolean ok) { }
            public void onPause(boolean ok) { }
        };
    }
}
