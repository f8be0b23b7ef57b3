/*
 * Exposes the SDK's public calls through one process-wide instance. Connection, job control and
 * data commit are forwarded to a single JCPrinter built from the first callback, so their
 * call-order rules live in JCPrinter. Label drawing goes to static methods of the canvas image
 * library, which holds the drawing board between calls. WiFi discovery runs its own UDP exchange
 * on a new thread and reports through the callback passed to it.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.ixlebex.canvas.image.NBCanvasImageApi;
import com.ixlebex.canvas.image.NBCanvasImageApiSzwy;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SDK 对外接口：打印机连接、打印任务与标签绘制，交给 JCPrinter 与画板库完成。
 */
public class JCPrintApi {
    /**
     * Log tag for errors raised during a WiFi scan.
     */
    private static final String TAG = "JCPrintApi";
    /** WiFi 搜索的目标地址（默认广播地址），可由系统属性 jcprinter.scan.address 指定 */
    public static final String SCAN_ADDRESS_PROPERTY = "jcprinter.scan.address";
    /**
     * Upper bound on how long a scan keeps listening for replies after sending its search frame.
     */
    private static final int SCAN_TIME_MS = 3000;
    private static JCPrintApi instance;
    /**
     * Created once in the constructor and never replaced, so every caller talks to the same
     * printer connection.
     */
    private final JCPrinter printer;

    private JCPrintApi(Callback callback) {
        printer = new JCPrinter(callback);
    }

    /**
     * 第一次调用时以 callback 创建唯一实例；之后（包括传入 null）返回同一实例，不改动其回调。
     */
    public static synchronized JCPrintApi getInstance(Callback callback) {
        // The method-level lock stops two first calls on different threads from each building
        // their own JCPrinter.
        if (instance == null) {
            instance = new JCPrintApi(callback);
        }
        return instance;
    }

    public boolean init(Application application) {
        // Returns JCPrinter.setApplication's result unchanged.
        return printer.setApplication(application);
    }

    public void initImageProcessingDefault(String fontFolder, String defaultFamily) {
        NBCanvasImageApi.setDefaultFont(fontFolder, defaultFamily);
    }

    public int configurationWifi(String ssid, String password) {
        // Sends the network name and password through JCPrinter.configureBluetoothNetwork and
        // returns its result code unchanged.
        return printer.configureBluetoothNetwork(ssid, password);
    }

    /**
     * 在局域网内搜索 WiFi 打印机：发送搜索帧到 UDP 3289，收集几秒内的回复，每台打印机回调一次 onScan，最后 onFinish。
     */
    public void scanWifiPrinter(final ScanCallback callback) {
        // Each call starts its own thread, so the caller returns at once and the callback runs on
        // that thread. Overlapping scans use separate sockets and separate found lists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Remembers reply addresses, so a printer that answers more than once is reported
                // only once per scan.
                List<String> found = new ArrayList<>();
                // try-with-resources closes the socket on every exit, including the timeout break
                // and any exception.
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    WifiIpSetter setter = new WifiIpSetter(socket, InetAddress.getByName(System.getProperty(SCAN_ADDRESS_PROPERTY, "255.255.255.255")));
                    setter.setSending(true);
                    socket.send(setter.getIpPacket());
                    // The deadline is fixed once, before the loop, so later replies do not extend
                    // the scan.
                    long end = System.currentTimeMillis() + SCAN_TIME_MS;
                    while (setter.isListening() && System.currentTimeMillis() < end) {
                        // Each receive waits only for the time left, and at least 1 ms because a
                        // timeout of 0 would block forever. For example, if 2,600 ms have passed,
                        // the next receive waits at most 400 ms.
                        socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                        try {
                            socket.receive(setter.getReceivePacket());
                        } catch (SocketTimeoutException e) {
                            // A receive timeout means no reply came before the deadline, so the
                            // scan ends normally rather than as an error.
                            break;
                        }
                        String ip = setter.getReceivePacket().getAddress().getHostAddress();
                        // 回复帧 55 55 7B len 名称
                        byte[] name = DataCheck.parseContainHeadData(Arrays.copyOf(setter.getReceivePacket().getData(), setter.getReceivePacket().getLength()), PrinterConstants.IP_DATA_RESPONSE);
                        // A reply without the expected response header gives null and is ignored.
                        if (name != null && !found.contains(ip)) {
                            found.add(ip);
                            // The name bytes are decoded as UTF-8, and the sender's IP fills both
                            // address arguments of PrinterDevice.
                            callback.onScan(new PrinterDevice(new String(name, "UTF-8"), ip, ip));
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including an exception thrown by onScan, is only logged;
                    // printers already reported stay reported.
                    Logger.error(TAG, "scanWifiPrinter", e.getMessage());
                }
                // onFinish runs after a timeout, the deadline or a caught exception alike, so a
                // caller can rely on it to end a scan.
                callback.onFinish();
            }
        }).start();
    }

    public int connectWifiPrinter(String ip, int port) {
        return printer.openWifiPrinter(ip, port);
    }

    public int openPrinterByAddress(String address) {
        return printer.openByAddress(address);
    }

    public void close() {
        printer.closePrinter();
    }

    public int isConnection() {
        return printer.checkConnection();
    }

    public float getMultiple() {
        // Returns JCPrinter's print head density unchanged.
        return printer.getPrintHeadDensity();
    }

    public void setTotalQuantityOfPrints(int totalQuantity) {
        printer.setTotalQuantity(totalQuantity);
    }

    public void startPrintJob(int density, int labelType, int printMode, PrintCallback callback) {
        // Fills JCPrinter.startJob's extra parameters with true, 0 and a second copy of printMode,
        // so callers cannot set them through this method.
        printer.startJob(density, labelType, printMode, true, 0, printMode, callback);
    }

    public boolean endJob() {
        return printer.endPrint();
    }

    public void commitData(List<String> printData, List<String> printConfig) {
        // Passes a new empty list as the third argument, so this entry point never supplies that
        // data.
        printer.commitData(printData, printConfig, new ArrayList<String>());
    }

    public boolean cancelJob() {
        return printer.cancelPrint();
    }

    public void drawEmptyLabel(float width, float height, int rotate, List<String> fonts) {
        // The font list is turned into an array first, so a null list throws NullPointerException
        // before the board is set up.
        NBCanvasImageApiSzwy.InitDrawingBoard(width, height, rotate, fonts.toArray(new String[0]));
    }

    public void drawLabelText(float x, float y, float width, float height, String value, String fontFamily, float fontSize, int rotate,
                              int textAlignHorizontal, int textAlignVertical, int lineMode, float letterSpace, float lineSpace, boolean[] fontStyle) {
        NBCanvasImageApiSzwy.DrawLableText(x, y, width, height, value, fontFamily, fontSize, rotate, textAlignHorizontal, textAlignVertical, lineMode, letterSpace, lineSpace, fontStyle);
    }

    public void drawLabelBarCode(float x, float y, float width, float height, int codeType, String value, float fontSize, int rotate, int textHeight, int textPosition) {
        NBCanvasImageApiSzwy.DrawLableBarCode(x, y, width, height, codeType, value, fontSize, rotate, textHeight, textPosition);
    }

    public void drawLabelQrCode(float x, float y, float width, float height, String value, int codeType, int rotate) {
        NBCanvasImageApiSzwy.DrawLableQrCode(x, y, width, height, value, codeType, rotate);
    }

    public void drawLabelLine(float x, float y, float width, float height, int rotate, int lineType, float[] dashWidth) {
        NBCanvasImageApiSzwy.DrawLableLine(x, y, width, height, rotate, lineType, dashWidth);
    }

    public void drawLabelGraph(float x, float y, float width, float height, int graphType, int rotate, float cornerRadius, float lineWidth, int lineType, float[] dashWidth) {
        NBCanvasImageApiSzwy.DrawLableGraph(x, y, width, height, graphType, rotate, cornerRadius, lineWidth, lineType, dashWidth);
    }

    public void drawLabelImage(String imageData, float x, float y, float width, float height, int rotate, int imageProcessingType, float imageProcessingValue) {
        NBCanvasImageApiSzwy.DrawLableImage(imageData, x, y, width, height, rotate, imageProcessingType, imageProcessingValue);
    }

    public byte[] generateLabelJson() {
        // Returns whatever the canvas library produces for its current drawing board; this class
        // keeps no copy.
        return NBCanvasImageApiSzwy.GenerateLableJson();
    }
}
