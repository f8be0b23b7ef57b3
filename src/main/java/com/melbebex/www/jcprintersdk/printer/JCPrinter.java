package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.DriverType1025;
import com.melbebex.www.jcprintersdk.NorthPrinterDriver;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.BluetoothPrinterDriver;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.melbebex.www.jcprintersdk.PrinterAccessor;
import com.melbebex.www.jcprintersdk.SnbcPrintTask;
import com.melbebex.www.jcprintersdk.WifiSocketConnection;
import com.melbebex.www.jcprintersdk.PrinterFactory;
import com.melbebex.www.jcprintersdk.BitmapPrintTask;
import com.melbebex.www.jcprintersdk.Model1Printer;
import com.melbebex.www.jcprintersdk.PrinterModelHolder;
import com.melbebex.www.jcprintersdk.Model2Printer;
import com.melbebex.www.jcprintersdk.DriverType775;
import com.melbebex.www.jcprintersdk.DeTongPrintTask;
import com.melbebex.www.jcprintersdk.DriverType4096;
import com.melbebex.www.jcprintersdk.DriverType774;
import com.melbebex.www.jcprintersdk.DriverType2816;
import com.melbebex.www.jcprintersdk.DriverType768;
import com.melbebex.www.jcprintersdk.DriverType4608;
import com.melbebex.www.jcprintersdk.DriverType770;
import com.melbebex.www.jcprintersdk.DriverType2049;
import com.melbebex.www.jcprintersdk.SwitchState;
import com.melbebex.www.jcprintersdk.DriverType256;
import com.melbebex.www.jcprintersdk.PrintJobRunner;
import com.melbebex.www.jcprintersdk.DriverType260;
import com.melbebex.www.jcprintersdk.DriverType272;
import com.melbebex.www.jcprintersdk.DriverType5120;
import com.melbebex.www.jcprintersdk.Logger;
import com.melbebex.www.jcprintersdk.PrinterSeries;
import com.melbebex.www.jcprintersdk.DriverType2560;
import com.melbebex.www.jcprintersdk.DriverType2304;
import com.melbebex.www.jcprintersdk.AbstractPrintTask;
import com.melbebex.www.jcprintersdk.DriverType512;
import com.melbebex.www.jcprintersdk.DeTongDriver;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.DriverType513;
import com.melbebex.www.jcprintersdk.DriverType3840;
import com.melbebex.www.jcprintersdk.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.DriverType4352;
import com.melbebex.www.jcprintersdk.BasePrinterModel;
import com.melbebex.www.jcprintersdk.PrinterAdapter;
import com.melbebex.www.jcprintersdk.ProtocolV4PrinterTask;
import com.melbebex.www.jcprintersdk.DriverType4865;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JCPrinter {


    /**
     * Static, so it is shared by every JCPrinter instance. -1 means no printer: resetState and
     * failed handshakes set it. openByAddress sets 99 for a DeTongDriver, 52993 for a
     * BluetoothPrinterDriver and 53249 for a NorthPrinterDriver; socket printers get the value
     * read by queryPrinterType, which the default branch of createPrinterDriver may rewrite to a
     * family value. Many methods branch on it first.
     */
    public volatile static int printerType = -1;
    /**
     * Static and reset to 4 by every connectAndInit call; createPrinterDriver sets 0 for the 1024
     * family, and a version 4 config overwrites it with config.electric[0] when that array is
     * present.
     */
    public static int electricLevel = 4;
    // low-level printer
    public volatile PrinterAccessor printer;
    /**
     * Set only by the socket paths: a BluetoothConnection in openByAddress or a
     * WifiSocketConnection in openWifiPrinter. The 99, 52993 and 53249 drivers hold their own
     * links, so the open methods do not assign it for them. closeConnection nulls it, while
     * closePrinter only closes it.
     */
    public volatile PrinterConnection connection;

    /**
     * Set through setApplication. When present, isConnectedReady asks the connection to open
     * against it, openWifiPrinter refuses to run without it, and openByAddress uses it to register
     * the Bluetooth receiver.
     */
    public Application application;
    /**
     * Callback of the current job, replaced by each startJob; innerCallback reads this field at
     * call time, so driver events go to the callback of the job that is running.
     */
    public PrintCallback printCallback;
    /**
     * Static, so one status thread is tracked across instances. startStatusThread replaces it;
     * closePrinter and closeConnection stop it and clear it. isConnectedReady uses isRunning as
     * its test when no Application is set, and openByAddress checks it before reusing a recent
     * link.
     */
    public static PrintJobRunner heartbeatTask;


    public String address = "";  // 当前打印机ip地址信息或蓝牙地址信息
    public volatile String printerName = ""; // 当前打印机名称信息
    /**
     * Static cache of the connected printer's versions and capability flags. The version getters
     * treat "-1" and "-2" as not yet known and query again; connectAndInit and onHeartbeatLost
     * clear it through refreshData.
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    /**
     * Indexed by the color depth passed to startJob; a 1 means that depth is supported. Index 0
     * always starts as 1, index 1 is set when the status block reports color, and a version 4
     * config may mark more through resloveConfigColor. resetState and openByAddress replace the
     * array with the mono default.
     */
    public volatile int[] colorModes = {1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Only assigned for version 4 printers built as PrinterSeries; null otherwise and after
     * resetState. getPaperInfo needs its cutHeight and isRfidSupported its support strings.
     */
    public ConfigBean config;

    // 0:空闲 1:打印中 2:暂停 3:结束 4:异常
    public volatile int printState = 0;
    /**
     * Last label type requested through setLabelType or startJob; commitDataBatch passes it to
     * generatePageData via getPaperType.
     */
    public int paperType;
    public static int connectMode = 0;// 0:蓝牙 1:wifi

    /**
     * Connection-level callback for connect, disconnect and firmware events; it is also handed to
     * the device queries.
     */
    public Callback callback;
    /**
     * Posts error reports to the main thread. It is built in the constructor on the main looper,
     * so the instance can be created from a worker thread.
     */
    public final Handler uiHandler;
    /**
     * Main-thread handler used only to run the work of removeLifecycleCallbacks one second later.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Time in milliseconds of the last Bluetooth handshake that returned 0; openByAddress
     * considers reusing a link to the same address only within 3000 ms of it.
     */
    public long lastConnectTime = 0L;

    /**
     * Runs the page loop of the current job: the polling loop or, for protocol v3, the need()
     * sends and printPages. Each new job shuts the old pool down and creates a freshly named
     * single-thread pool; endPrint and cancelPrint clear it.
     */
    public ExecutorService printExecutor = null;
    /**
     * Used only by the protocol v3 loop to run needAppData, which asks the app for more pages;
     * created by startPrintLoopNew and shut down by endPrint.
     */
    public ExecutorService appDataExecutor = null;

    /**
     * Final and created with the instance, so it exists even before any printer is opened.
     */
    public final PrintQueue printQueue = new PrintQueue();


    /**
     * 构造函数
     *
     * @param callback 打印机功能回调
     */
    public JCPrinter(Callback callback) {
        this.callback = callback;
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 重置打印状态为空闲
     */
    public void resetPrintState() {
        // Sets idle without touching the executors or the device; both page loops test printState
        // and leave when they see 0.
        printState = 0;
    }

    /**
     * 按当前打印机类型断开连接
     */
    public final void disconnectByType() {
        // Cleared before dispatch so no branch sees the old address. The three driver-specific
        // types close through their own drivers; every other value, including -1, goes to
        // closeConnection, which also stops the heartbeat. None of the branches call onDisConnect.
        address = "";
        if (printerType == 99) {
            closeDeTongPrinter(true);
        } else if (printerType == 52993) {
            disconnectWifiPrinter();
        } else if (printerType == 53249) {
            disconnectNorthPrinter();
        } else {
            closeConnection();
        }
    }

    public final boolean isConnectedState() {
        try {
            // Only a BluetoothPrinterDriver can answer; any other driver, or null, raises an
            // exception in the cast or the call and yields false. Only a state of exactly 3 counts
            // as connected.
            BluetoothPrinterDriver driver = (BluetoothPrinterDriver) printer;
            int state = driver.getPrinterState();
            return state == 3;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 结束打印,可暂停时调用
     *
     * @return True : 确认终止打印任务。
     */
    public boolean endPrint() {
        // printState goes back to 0 in the finally block even when the queue's endPrint throws, so
        // a later startJob is not refused for a wrong state.
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.endPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 获取当前连接的打印机型号
     *
     * @return 打印机型号
     */
    public String getPrinterName() {
        return printerName;
    }

    public final InputStream getConnectionInputStream() {
        // Null when no socket connection has been set up.
        if (connection == null) {
            return null;
        }
        return connection.getInputStream();
    }

    /**
     * 获取打印头密度
     *
     * @return 打印头密度（每毫米点数），默认8
     */
    public float getPrintHeadDensity() {
        // Three outcomes: a DeTongDriver reports its task's head density, the 52993 and 53249
        // types return 8 without asking, and socket printers ask their AbstractPrintTask. Any case
        // that finds no matching driver or task also falls through to 8.
        if (printerType == 99) {
            if (printer instanceof DeTongDriver) {
                return ((DeTongPrintTask) printer.getPrintTask()).getHeadDensity();
            }
        } else if (printerType != 53249 && printerType != 52993) {
            if (printer != null && printer.getPrintTask() instanceof AbstractPrintTask) {
                return ((AbstractPrintTask) printer.getPrintTask()).getDotsPerMm();
            }
        }
        return 8;
    }

    public final OutputStream getConnectionOutputStream() {
        if (connection == null) {
            return null;
        }
        return connection.getOutputStream();
    }

    /**
     * 获取来纸高度
     *
     * @return 来纸高度
     */
    public PaperInfo getPaperInfo() {
        // A fresh PaperInfo is the default answer for the three driver-specific types; state -1
        // marks a missing or dropped connection.
        PaperInfo paperInfo = new PaperInfo();
        if (isSpecialPrinter()) {
            return paperInfo;
        }

        if (printer == null || !isConnectedReady()) {
            paperInfo.state = -1;
            return paperInfo;
        }
        // The gap query is only sent when a config with a nonzero cutHeight exists, which means a
        // version 4 printer; other socket printers get the default PaperInfo unchanged.
        // SwitchState is disabled for the exchange and enabled after, the same bracket the other
        // device queries use.
        if (this.config != null && this.config.cutHeight != 0) {
            SwitchState.getInstance().setEnabled(false);
            paperInfo = DataSend.getPrinterChinkHeight(getConnectionOutputStream(), getConnectionInputStream());
            SwitchState.getInstance().setEnabled(true);
        }
        return paperInfo;
    }

    /**
     * 获取打印机硬件版本号
     *
     * @return 硬件版本号，获取失败返回"-1"，不支持返回"-3"
     */
    public String getHardwareVersion() {
        // The 52993 type answers "-3" without any query.
        if (printerType == 52993) {
            return "-3";
        }
        // A cached version other than "-1" or "-2" is returned as is, so a successful answer is
        // not requested again until refreshData clears the cache.
        if (!printerInfo.getPrinterHardwareVersion().equals("-1") && !printerInfo.getPrinterHardwareVersion().equals("-2")) {
            return printerInfo.getPrinterHardwareVersion();
        }

        // 硬件版本号为-1或-2时重新获取
        if (printerType == 99) {
            // The IDzPrinter library is only read while the printer is online; offline stores "-1"
            // so the next call tries again.
            if (checkConnection() != 0) {
                printerInfo.setPrinterHardwareVersion("-1");
                return printerInfo.getPrinterHardwareVersion();
            }

            if (printer == null) {
                return "-1";
            }
            // Read from the library's printer info; an empty value is stored as "-1".
            String dothantechPrinterVersion = ((DeTongDriver) printer).getDzPrinter().getPrinterInfo().deviceVersion;
            if (TextUtils.isEmpty(dothantechPrinterVersion)) {
                printerInfo.setPrinterHardwareVersion("-1");
                return printerInfo.getPrinterHardwareVersion();
            } else {
                printerInfo.setPrinterHardwareVersion(dothantechPrinterVersion);
            }
        } else {
            if (printer == null || !isConnectedReady()) {
                printerInfo.setPrinterHardwareVersion("-1");
            } else {
                SwitchState.getInstance().setEnabled(false);
                // queryPrinterInfo fetches the full info block in one exchange. A flag of -3 means
                // the printer has no such block, so only the hardware version is requested;
                // otherwise setData copies the answer into the static cache.
                PrinterInfo info = queryPrinterInfo();
                if (info.getIsSupportGetPrinterInfo() == -3) {
                    // 不支持获取打印机信息，单独获取硬件版本号
                    printerInfo.setPrinterHardwareVersion(printer.getInfoGetter()
                            .getPrinterHardWareVersion(connection.getOutputStream(), connection.getInputStream(), callback));
                } else {
                    // 支持获取打印机信息
                    printerInfo.setData(info);
                }
                SwitchState.getInstance().setEnabled(true);
            }
        }

        return printerInfo.getPrinterHardwareVersion();
    }

    public final PrinterInfo queryPrinterInfo() {
        // No null checks of its own: a null printer or connection throws NullPointerException.
        return printer.getInfoGetter().getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
    }


    /**
     * 获取RFID参数统一接口
     *
     * @return RFID参数信息
     */
    public HashMap getRfidParameters() {
        // Three answers: the default RFID parameters with flag false for the driver-specific
        // types, with flag true when no usable socket link exists, or the device's own parameters.
        SwitchState.getInstance().setEnabled(false);
        HashMap hashMap = new HashMap<String, Object>(7);
        if (isSpecialPrinter()) {
            hashMap.putAll(RfidDataUtil.getDefaultRfidParam(false));
        } else {
            SwitchState.getInstance().setEnabled(false);
            // Read once into a local so the driver used below stays the same even if another
            // thread clears the field.
            PrinterAccessor currentPrinter = printer;
            if (currentPrinter == null || !isConnectedReady()) {
                hashMap.putAll(RfidDataUtil.getDefaultRfidParam(true));
            } else {
                // Refreshes the cached hardware version first because the RFID query takes it as
                // an argument.
                getHardwareVersion();

                // Holding DataSend.sendDataLock keeps other senders that take the same lock, such
                // as setLabelType, from interleaving bytes with this exchange.
                synchronized (DataSend.sendDataLock) {
                    hashMap = currentPrinter.getInfoGetter().getPrinterRfidParameter(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                SwitchState.getInstance().setEnabled(true);
                return hashMap;
            }
        }

        SwitchState.getInstance().setEnabled(true);
        return hashMap;
    }

    public String getSoftwareVersion() {
        if (printerType == 52993) {
            return "-3";
        }
        // Same cache rules as getHardwareVersion, with one more trigger: a cached value without a
        // dot is fetched again unless the hardware version is "-3". For example "12" with hardware
        // "1.0" is queried again, while "2.1" is returned at once.
        if (printerInfo.getPrinterSoftwareVersion().equals("-1")
                || printerInfo.getPrinterSoftwareVersion().equals("-2")
                || (!printerInfo.getPrinterSoftwareVersion().contains(".")
                && !printerInfo.getPrinterHardwareVersion().equals("-3"))) {
            if (printerType == 99) {
                if (checkConnection() != 0) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                    return printerInfo.getPrinterSoftwareVersion();
                }
                String dothantechPrinterVersion = ((DeTongDriver) printer).getDzPrinter().getPrinterInfo().softwareVersion;
                printerInfo.setPrinterSoftwareVersion(TextUtils.isEmpty(dothantechPrinterVersion) ? "-1" : dothantechPrinterVersion);
            } else {
                if (printer == null || !isConnectedReady()) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                } else {
                    SwitchState.getInstance().setEnabled(false);
                    PrinterInfo info = queryPrinterInfo();
                    if (info.getIsSupportGetPrinterInfo() == -3) {
                        // On printers without the info block the software version is requested
                        // alone; if that gives "-3" while the hardware version holds a dot, the
                        // same request is sent once more and its answer kept, whatever it is.
                        String rePrinterVersion = printer.getInfoGetter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                        if (printerInfo.getPrinterHardwareVersion().contains(".") && rePrinterVersion.equals("-3")) {
                            rePrinterVersion = printer.getInfoGetter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                        }
                        printerInfo.setPrinterSoftwareVersion(rePrinterVersion);
                    } else {
                        printerInfo.setData(info);
                    }
                    SwitchState.getInstance().setEnabled(true);
                }
            }

        }
        return printerInfo.getPrinterSoftwareVersion();
    }

    public final boolean isSeriesThree() {
        // Integer division groups types by their high byte: any value from 768 to 1023 gives 3, so
        // 775 counts and 1024 does not; -1 gives 0.
        return printerType / 256 == 3;
    }

    /**
     * 获得当前设备连接状态。
     *
     * @return 连接状态 0：设备连接成功 -1：设备连接失败
     */
    public int checkConnection() {
        // The 99 and 52993 types answer 0 or -1 from their drivers; 53249 has no branch of its own
        // and goes through the socket test below.
        if (printerType == 99) {
            if (isPrinterOnline()) {
                return 0;
            } else {
                return -1;
            }
        } else if (printerType == 52993) {
            if (isConnectedState()) {
                return 0;
            } else {
                return -1;
            }
        } else {
            // 连接可用时发送连接指令进行测试
            if (isConnectedReady()) {
                // Returns the result of the connect instruction unchanged, so codes other than 0
                // and -1 can reach the caller.
                return DataSend.printerConnectInstructionSend(connection.getOutputStream(), connection.getInputStream(),
                        callback, false);
            }
        }
        return -1;
    }

    /**
     * Checks run in order: missing connection, then unavailable link or missing streams, then a
     * deeper test chosen by what is available. With an Application the connection's open call
     * decides; without one, a running heartbeat; with neither, only whether the Bluetooth adapter
     * is on, which does not look at the link itself.
     */
    public final boolean isConnectedReady() {
        if (connection == null) {
            return false;
        }

        if (!connection.isAvailable()
                || connection.getOutputStream() == null
                || connection.getInputStream() == null) {
            Logger.info("JCPrinter", "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        }
        if (this.application != null) {
            return connection.open(this.application);
        } else if (heartbeatTask != null) {
            return heartbeatTask.isRunning();
        } else {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
    }

    /**
     * 是否支持写入RFID标识
     *
     * @return True : 支持。
     */
    public boolean isWriteRfidSupported() {
        // Any exception from the driver counts as not supported.
        try {
            if (printer == null || !isConnectedReady()) {
                return false;
            } else {
                return printer.getInfoGetter().isPrinterSupportrWriteRfid();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否支持打印机RFID功能
     *
     * @return true: 支持。
     */
    public boolean isRfidSupported() {
        // Answered four ways by model. A version 4 PrinterSeries uses its config: no config or an
        // empty rfidSupport string means no, otherwise a '1' in either of the first two
        // styleSupport characters means yes.
        if (printer != null && printer instanceof PrinterSeries) {
            if (this.config == null || TextUtils.isEmpty(this.config.rfidSupport)) {
                return false;
            }
            return this.config.styleSupport.charAt(0) == '1' || this.config.styleSupport.charAt(1) == '1';
        }

        // This family needs a hardware version number of at least 3, so the version is refreshed
        // first.
        if (printerType == 512 || printerType == 514 || printerType == 513) {
            getHardwareVersion();
            return printerInfo.getPrinterHardwareVersionNumber() >= 3;
        }

        // Series three and these three types trust the cached flag only when the info block was
        // read (flag 0); any other flag value answers true.
        if (isSeriesThree() || printerType == 2816 || printerType == 4608 || printerType == 4096) {
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            }
            return true;
        }
        // 首先判断打印机支持获取打印机信息参数
        if (printerType == 1024 || printerType == 1792 || printerType == 3840 || printerType == 4352
                || printerType == 3584 || printerType == 5120 || printerType == 1025 || printerType == 2049
                || printerType == 2050 || printerType == 2051 || printerType == 2052 || printerType == 2304 || printerType == 2560 || printerType == 4864 || printerType == 4865
                || printerType == 272
                || printerType == 273
                || printerType == 274
        ) {
            // The types listed above query the info block when it has not been read yet and then
            // answer from it; when the printer still reports no info block the cache is marked as
            // supporting RFID and true is returned.
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                if (printer != null && !isConnectedReady()) {
                    return false;
                }
                PrinterInfo info = queryPrinterInfo();
                printerInfo.setData(info);
            }

            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            } else {
                printerInfo.setSupportRfid(true);
                return printerInfo.isSupportRfid();
            }
        }

        // Any other type, including -1 and the driver-specific types, has no RFID support here.
        return false;
    }

    public final boolean isSpecialPrinter() {
        // True for the three types driven through their own driver objects instead of the socket
        // connection; several queries return a default or -3 for them.
        return printerType == 99 || printerType == 52993
                || printerType == 53249;
    }

    public final boolean removeLifecycleCallbacks() {
        // Posted to the main thread with a one-second delay, so the caller gets true before the
        // removal runs, and the outcome is only logged.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reflection reaches the current Application through ActivityThread and reads
                    // its private list of activity lifecycle callbacks; each entry whose canonical
                    // class name equals the given string is unregistered. Any reflective failure
                    // lands in the catch and is logged.
                    Object currentActivityThreadObject = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[]) null);
                    Field mActivityLifecycleCallbacksfield = Class.forName("android.app.Application").getDeclaredField("mActivityLifecycleCallbacks");
                    mActivityLifecycleCallbacksfield.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> callbacks = (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacksfield.get(currentActivityThreadObject);

                    for (Application.ActivityLifecycleCallbacks callback : callbacks) {
                        if (callback.getClass().getCanonicalName() != null && callback.getClass().getCanonicalName().equals("com.dothantech.common.c")) {
                            Logger.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                            ((Application) currentActivityThreadObject).unregisterActivityLifecycleCallbacks(callback);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
                }
            }
        }, 1000);
        return true;
    }

    public final void resetState() {
        // Clears identity and capability state only; the printer and connection fields are left
        // for the caller to close or null, and the static printerInfo is cleared in place.
        printerName = "";
        address = "";
        printerInfo.refreshData();
        printerType = -1;
        colorModes = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
        config = null;
    }

    /**
     * 断开打印机连接
     */
    public void closePrinter() {
        Logger.info("JCPrinter", "close", "外部调用");

        address = "";
        // The heartbeat is stopped and dropped first, for every printer type.
        if (heartbeatTask != null) {
            heartbeatTask.setRunning(false);
            heartbeatTask = null;
        }

        // The driver-specific branches return early and all three leave the printer field set. 99
        // and 53249 do not call onDisConnect, while 52993 and the socket path do.
        if (printerType == 99) {
            if (printer == null) {
                resetState();
                return;
            }
            Logger.info("JCPrinter", "close", "关闭德通打印机");
            try {
                if (((DeTongDriver) printer).getDzPrinter().isPrinterOpened()) {
                    ((DeTongDriver) printer).getDzPrinter().closePrinter();
                }
            } catch (Throwable th) {
            }
            resetState();
            return;
        } else if (printerType == 52993) {
            try {
                ((BluetoothPrinterDriver) printer).closePrinter();
            } catch (Exception ignored) {
            }
            resetState();
            callback.onDisConnect();
            return;
        } else if (printerType == 53249) {
            if (printer == null) {
                resetState();
                return;
            }

            Logger.info("JCPrinter", "close", "关闭新北洋打印机");
            if (((NorthPrinterDriver) printer).port != null) {
                try {
                    ((NorthPrinterDriver) printer).port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resetState();
            return;
        }

        // The socket path closes an available connection, drops the driver and reports
        // onDisConnect; unlike closeConnection it keeps the connection object.
        if (connection == null) {
            resetState();
            callback.onDisConnect();
            return;
        }

        if (connection.isAvailable()) {
            connection.close();
        }

        if (printer != null) {
            printer = null;
        }

        resetState();
        callback.onDisConnect();
    }

    /**
     * 关闭WiFi蓝牙打印机连接
     */
    public final void closeConnection() {
        // 停止心跳任务
        if (heartbeatTask != null) {
            // Used by disconnectByType before a new connection: it stops the heartbeat, closes and
            // nulls both the connection and the driver, and resets state without calling
            // onDisConnect.
            heartbeatTask.setRunning(false);
            heartbeatTask = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }

        if (printer != null) {
            printer = null;
        }

        resetState();
    }

    /**
     * 断开新北洋打印机
     */
    public final void disconnectNorthPrinter() {
        // Any Throwable, including a ClassCastException when the current driver is another kind,
        // is swallowed; state is reset either way.
        try {
            NorthPrinterDriver manager = (NorthPrinterDriver) printer;
            manager.disconnect();
        } catch (Throwable th) {
        }
        resetState();
    }

    /**
     * 断开wifi打印机
     */
    public final void disconnectWifiPrinter() {
        // Same pattern for the BluetoothPrinterDriver: failures are ignored and resetState always
        // runs.
        try {
            BluetoothPrinterDriver connectPrint = (BluetoothPrinterDriver) printer;
            connectPrint.closePrinter();
        } catch (Throwable th) {
        }
        resetState();
    }

    public final void onHeartbeatLost() {
        // Acts only while the connection still reports available, so calls after the first one do
        // nothing. Cached printer info is cleared, but printerType and the driver stay until a
        // later close.
        if (!connection.isAvailable()) {
            return;
        }
        connection.close();
        printerInfo.refreshData();
        callback.onDisConnect();
    }

    /**
     * 判断德通打印机当前是否处于在线状态
     *
     * @return true:在线 | false:不在线
     */
    public final boolean isPrinterOnline() {
        // Any library state other than Disconnected or Connecting counts as online; a missing
        // driver, a null state or any Throwable counts as offline.
        if (printer == null) {
            return false;
        }

        try {
            IDzPrinter.PrinterState printerState = ((DeTongDriver) printer).getDzPrinter().getPrinterState();
            if (printerState == null) {
                return false;
            }

            return !printerState.equals(IDzPrinter.PrinterState.Disconnected)
                    && !printerState.equals(IDzPrinter.PrinterState.Connecting);
        } catch (Throwable e) {
        }

        return false;
    }

    public static int getMode() {
        return connectMode;
    }

    /**
     * 发送指令查询打印机类型
     */
    public final int queryPrinterType(final int mode) {
        // Sends the type command and looks for its reply header in the response; a reply without
        // the header gives -1, which connectAndInit treats as a failed handshake.
        byte[] data = DataSend.printerTypeGetterInstructionSend(connection.getOutputStream(), connection.getInputStream(), PrinterConstants.printerTypeCmd, 8, callback, false);
        byte[] result = DataCheck.parseContainHeadData(data, PrinterConstants.printerTypeCmd);
        if (result == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(result);
    }


    /**
     * 配置蓝牙网络信息
     *
     * @param ssid     wifi名称
     * @param password wifi密码
     * @return 响应状态
     */
    public synchronized int configureBluetoothNetwork(String ssid, String password) {
        // Synchronized on this instance, like openByAddress. Over Wi-Fi (connectMode 1) it returns
        // -3 without sending; any exception, including a null driver or connection, gives -1. The
        // finally block re-enables SwitchState on every path.
        try {
            if (connectMode == 1) {
                return -3;
            }
            SwitchState.getInstance().setEnabled(false);
            return printer.getInfoSetter().setBluetoothDistributionNetwork(ssid, password, connection.getOutputStream(), connection.getInputStream(), null);
        } catch (Exception e) {
            return -1;
        } finally {
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * 设置标签类型
     *
     * @param label 标签类型
     * @return 设置结果，-1表示打印机连接已断开
     */
    public final int setLabelType(int label) {
        // paperType is stored before any check, so it changes even when the call fails. The 99 and
        // 52993 drivers map the label through their tasks without a link check.
        paperType = label;
        if (printerType == 99) {
            return ((DeTongPrintTask) printer.getPrintTask()).setLabelType(label);
        } else if (printerType == 52993) {
            return ((BitmapPrintTask) printer.getPrintTask()).mapLabelType(label);
        } else {
            if (printer == null || !isConnectedReady()) {
                // SwitchState is enabled here as well, so this failure path also leaves it on.
                SwitchState.getInstance().setEnabled(true);
                return -1;
            } else {
                SwitchState.getInstance().setEnabled(false);
                // Both versions are refreshed first; the label command takes the software version
                // as an argument.
                getHardwareVersion();
                getSoftwareVersion();
                int result;
                synchronized (DataSend.sendDataLock) {
                    result = printer.getInfoSetter().setLabelType(label, printerInfo.getPrinterSoftwareVersion(), connection.getOutputStream(), connection.getInputStream(), callback);
                }
                SwitchState.getInstance().setEnabled(true);
                return result;
            }
        }
    }

    /**
     * 取消打印任务
     *
     * @return True：确认终止该任务。
     */
    public boolean cancelPrint() {
        // printState becomes 0 after the queue's cancel whatever it returns or throws.
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.cancelPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 设置传入的总打印份数
     *
     * @param totalQuantity :打印总份数
     */
    public void setTotalQuantity(int totalQuantity) {
        // Silently ignored when no driver exists.
        if (printer != null) {
            printer.getPrintTask().setTotalQuantityOfPrints(totalQuantity);
        }
    }

    /**
     * 根据蓝牙地址打开指定打印机
     *
     * @param address String类型的address,非null
     * @return 0：连接成功。 -1：连接失败。 -3：打印机忙碌。
     */
    public synchronized int openByAddress(String address) {

        // Synchronized so two opens on one instance run one after another. The device name decides
        // the path: names starting T2 or BTP use the North driver, five name patterns use the
        // DeTong driver, one pattern the 52993 driver, an RF-BHS prefix is refused, and all other
        // names go through the socket handshake.
        Logger.info("JCPrinter", "openPrinterByAddress", "外部调用");
        connectMode = 0;
        // 连接之前 取消搜索蓝牙
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address; discovery is
        // cancelled before connecting.
        final BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        mBluetoothDevice.getBondState();
        String printName = mBluetoothDevice.getName();
        // A device without a name cannot be classified, so the attempt ends with onDisConnect and
        // -1.
        if (TextUtils.isEmpty(printName)) {
            callback.onDisConnect();
            return -1;
        }
        // Each pattern requires a fixed prefix, a hyphen and 8 to 12 digits, matched without
        // regard to case.
        boolean isDTPrinter = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(printName).matches()
                || Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(printName).matches()
                || Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(printName).matches()
                || Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(printName).matches()
                || Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(printName).matches();

        // Matches a fixed prefix, an underscore and 4 to 6 digits.
        boolean isWifiPrinter = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(printName).matches();

        // find() with the anchor matches names that start with this text, suffix or not.
        boolean isSnbcPrinter = Pattern.compile("^RF-BHS", Pattern.CASE_INSENSITIVE).matcher(printName).find();

        // Checked before the pattern results, so a name that starts with T2 goes to the North
        // driver even if it also matches a pattern; "T2-12345678" matches the [ST] pattern but
        // still takes this branch.
        if (printName.startsWith("T2") || printName.startsWith("BTP") || printName.startsWith("T2S")) {
            this.address = address;
            int lastPrinterType = printerType;
            disconnectByType();
            // When the previous printer was also a North printer, the code waits one second after
            // disconnecting before opening a new driver.
            if (lastPrinterType == 53249) {
                SystemClock.sleep(1000);
            }
            printer = new NorthPrinterDriver(application, callback);
            this.address = address;
            boolean open = ((NorthPrinterDriver) printer).connect(this.address);
            // On failure disconnectByType runs again; printerType still holds the reset value -1,
            // so that call goes to closeConnection, not the North disconnect.
            if (!open) {
                disconnectByType();
                return -1;
            } else {
                printerType = 53249;
                this.address = address;
                printerName = printName;
                return 0;
            }
        }

        if (isDTPrinter) {
            boolean open = false;

            disconnectByType();

            try {
                printer = new DeTongDriver(callback);
                this.address = address;
                open = ((DeTongDriver) printer).getDzPrinter().openPrinterByAddress(new IDzPrinter.PrinterAddress(this.address, IDzPrinter.AddressType.SPP));
            } catch (Throwable th) {
            }
            // The lifecycle removal is scheduled whether or not the open succeeded.
            removeLifecycleCallbacks();
            // printerType is set to 99 before the result is checked so that the failure path's
            // disconnectByType closes through closeDeTongPrinter; with printer already null that
            // close throws inside its try and only resets state.
            printerType = 99;
            if (!open) {
                printer = null;
                disconnectByType();
                return -1;
            } else {
                printerType = 99;
                this.address = address;
                printerName = printName;
                return 0;
            }
        } else if (isWifiPrinter) {
            // If checkConnection reports a working link for the current type, that link is
            // disconnected before the new driver opens; otherwise the driver opens directly.
            if (checkConnection() == 0) {
                disconnectByType();
                printer = new BluetoothPrinterDriver(application);
                if (((BluetoothPrinterDriver) printer).openPrinter(address)) {
                    this.address = address;
                    printerType = 52993;
                    printerName = printName;
                    callback.onConnectSuccess(this.address, connectMode);
                    return 0;
                }
                printer = null;
                disconnectByType();
                return -1;
            }
            printer = new BluetoothPrinterDriver(application);
            boolean connect = ((BluetoothPrinterDriver) printer).openPrinter(address);
            // Set before the check, so the failure path's disconnectByType goes to
            // disconnectWifiPrinter, which with a null driver only resets state.
            printerType = 52993;
            if (connect) {
                this.address = address;
                printerType = 52993;
                printerName = printName;
                callback.onConnectSuccess(this.address, connectMode);
                return 0;
            }
            printer = null;
            disconnectByType();
            return -1;
        } else if (isSnbcPrinter) {
            // Names with this prefix are refused without any connection attempt.
            return -1;
        }

        // True when the last successful Bluetooth connect was under 3 seconds ago.
        boolean connectedRecently = System.currentTimeMillis() - lastConnectTime < 3000;

        // 当前为连接状态-连接结束 直接返回.无需再次连接
        if (this.address != null && this.address.equals(address) && connection != null && connection.isAvailable() && connectedRecently) {
            // Reuse needs the same address, an available connection, a recent connect and a
            // heartbeat. After a 2-second sleep, 0 is returned only if the heartbeat still runs
            // and SwitchState is enabled; otherwise, or on interruption, the code falls through to
            // a full reconnect.
            if (heartbeatTask != null) {
                try {
                    Thread.sleep(2000L);
                    if (heartbeatTask.isRunning() && SwitchState.getInstance().getEnabled()) {
                        Logger.info("JCPrinter", "openPrinterByAddress", "return 0");
                        return 0;
                    }
                } catch (Exception e) {
                }
            }
        }


        this.colorModes = new int[]{1, 0, 0, 0, 0, 0, 0, 0};

        // 如果已经处于连接状态,先断开连接
        disconnectByType();

        // The connection is built for the address, and printerType is set provisionally to 256
        // with the device name; connectAndInit replaces the type with the one the printer reports,
        // or with -1.
        this.address = address;
        connection = new BluetoothConnection(address);
        printerType = 256;
        printerName = printName;

        // If the Bluetooth link did not open, state is reset and -1 returned before any handshake
        // or receiver registration.
        if (!connection.isOpened()) {
            resetState();
            callback.onDisConnect();
            return -1;
        }

        // A fixed one-second pause precedes the handshake on this path only; openWifiPrinter
        // starts the handshake at once.
        SystemClock.sleep(1000);
        int result = connectAndInit(0);
        // Only a full success records the time used by the reuse check above.
        if (result == 0) {
            lastConnectTime = System.currentTimeMillis();
        }
        // Registers the receiver on the first successful or failed connect attempt that reaches
        // here; the receiver unregisters itself only when Bluetooth is turned off.
        if (application != null) {
            registerBluetoothReceiver(application);
        }
        return result;
    }

    public final void registerBluetoothReceiver(Application application) {
        // The flag keeps the receiver from being registered twice; the receiver clears it when it
        // unregisters itself on Bluetooth off.
        if (bluetoothReceiverRegistered) {
            return;
        }
        /* 注册各种蓝牙设备操作的监听 */
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // 设置广播信息过滤
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 注册广播接收器，接收消息
        application.registerReceiver(bluetoothReceiver, filter);
        bluetoothReceiverRegistered = true;
    }

    /**
     * 设置打印模式
     *
     * @param mode 打印模式
     * @return 当前结果：
     * -1 : 打印机连接已断开。
     * -3 ：不支持的打印机类型。
     */
    public int setPrintMode(int mode) {
        // -3 for the driver-specific types, -1 without a usable link, else the driver's answer.
        // startJob handles 53249 itself and never calls this for 99 or 52993.
        if (isSpecialPrinter()) {
            return -3;
        }

        if (printer == null || !isConnectedReady()) {
            return -1;
        } else {
            SwitchState.getInstance().setEnabled(false);
            int res = printer.getInfoSetter().setPrintMode(mode, connection.getOutputStream(), connection.getInputStream(), callback);
            SwitchState.getInstance().setEnabled(true);
            return res;
        }
    }

    /**
     * WIFI 打开指定打印机
     *
     * @param ip   ip地址
     * @param port 端口号
     * @return 0：连接成功。 -1：打开失败。 -3：打印机忙碌。
     */
    public int openWifiPrinter(String ip, int port) {
        // The old printer is disconnected first and connectMode set to 1 before any check, so
        // every failure leaves the mode at Wi-Fi and the old printer closed. Failures report
        // onDisConnect and return -1; other results come from connectAndInit.
        disconnectByType();
        connectMode = 1;

        this.address = ip;
        if (TextUtils.isEmpty(ip) || application == null) {
            callback.onDisConnect();
            return -1;
        }
        connection = new WifiSocketConnection(ip, port);

        // Wi-Fi must be on; the socket object is already stored in connection at this point.
        if (!WifiSupport.isOpenWifi(application)) {
            callback.onDisConnect();
            return -1;
        }

        WifiSocketConnection con = (WifiSocketConnection) connection;
        // A socket that is already connected is closed first; isOpened then decides whether a link
        // exists, and a false answer ends with -1.
        if (con.getSocket() != null && con.getSocket().isConnected()) {
            connection.close();
        }

        if (!con.isOpened()) {
            callback.onDisConnect();
            return -1;
        }

        return connectAndInit(1);
    }

    /**
     * 关闭德通打印机
     */
    public final void closeDeTongPrinter(boolean clearCallback) {
        // disconnectByType always passes true, so the driver's callback is detached before the
        // close. A null or non-DeTong driver throws inside the try and is ignored; resetState runs
        // in every case.
        try {
            if (((DeTongDriver) printer).getDzPrinter().isPrinterOpened()) {
                if (clearCallback) {
                    ((DeTongDriver) printer).setCallback(null);
                }
                ((DeTongDriver) printer).getDzPrinter().closePrinter();
            }
        } catch (Throwable th) {
        }
        resetState();
    }

    /**
     * Runs the handshake shared by Bluetooth (mode 0) and Wi-Fi (mode 1) sockets and returns 0, -1
     * or -3. It reads a protocol signature, queries the type, reads the status block for version 2
     * and up, builds the driver, applies packet and config settings, then reports success and
     * starts the heartbeat. Example: signature B gives version 1, createPrinterDriver builds a
     * driver for the reported type, and startStatusMonitor starts a status-command heartbeat with
     * protocol 0.
     */
    public final int connectAndInit(int mode) {

        int version = 0;
        int res = -1;
        int start = -1;
        byte[] serversInfo = new byte[80];
        try {
            if (!isConnectedReady()) {
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }

            byte[] info = DataSend.getConnectProtocol(connection.getOutputStream(), connection.getInputStream());
            // Signatures map to protocol versions 0, 1 and 2 with res 0. A firmware error
            // signature still proceeds with version 0 but res -4, a busy reply gives -3, and an
            // unrecognised reply leaves res at -1.
            if (DataCheck.isContainData(info, PrinterConstants.connectSigA)) {
                version = 0;
                res = 0;
            } else if (DataCheck.isContainData(info, PrinterConstants.connectSigB)) {
                version = 1;
                res = 0;
            } else if (DataCheck.isContainData(info, PrinterConstants.connectSigC)) {
                version = 2;
                res = 0;
            } else if (DataCheck.isContainData(info, PrinterConstants.firmwareErrorSig)) {
                version = 0;
                res = -4;
            } else if (DataCheck.isContainDataHead(info, PrinterConstants.busySig, 8)) {
                version = 0;
                res = -3;
            }
            // Reset to 4 on each handshake before the type mapping or the config can lower or
            // replace it.
            electricLevel = 4;
            // Only 0 and -4 continue. For the other two the connection is dropped and -1 or -3
            // (busy) returned.
            if (res != 0 && res != -4) {
                if (-1 == res) {
                    onHeartbeatLost();
                    return -1;
                } else {
                    Logger.info("JCPrinter", "checkPrinterConnect", "打印机忙碌-退出连接");
                    onHeartbeatLost();
                    return -3;
                }
            }
            // The type read from the device replaces the provisional 256 in the static field; -1
            // aborts.
            printerType = queryPrinterType(mode);
            if (printerType == -1) {
                onHeartbeatLost();
                return -1;
            }

            if (version >= 2) {
                // Version 2 and up read the status block. When its header is found and the byte
                // three past it is at least 13, color support and protocol version are parsed; a
                // nonzero protocol version replaces the signature's version, and this is the only
                // place a version above 2 can come from.
                serversInfo = DataSend.getPrinterStatusData(getConnectionOutputStream(), getConnectionInputStream());
                start = DataResloveUtil.getByteIndexOf(serversInfo, PrinterConstants.PRINTER_STATUS_RESPONSE);
                if (start != -1 && serversInfo[start + 3] >= 13) {
                    int colorModesCode = ByteResolveUtil.resloveSupportColor(serversInfo, start);
                    if (colorModesCode > 0) {
                        colorModes[1] = 1;
                    }
                    int infoVersion = ByteResolveUtil.resloveProtocolVersion(serversInfo, start);
                    if (infoVersion > 0) {
                        version = infoVersion;
                    }
                }
            }

            //创建打印任务
            if (version >= 4) {
                // Version 4 and up use PrinterSeries regardless of type; lower versions pick a
                // driver by type.
                printer = new PrinterSeries(version);
            } else {
                this.printer = createPrinterDriver(mode, version, callback);
            }

            // Null means createPrinterDriver had no driver for the type.
            if (printer == null) {
                disconnectByType();
                callback.onDisConnect();
                return -1;
            }
        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }

        if (version >= 2) {
            try {
                // A 775 driver is given the software version before use, so it is read from the
                // device here.
                if (printerType == 775 && printer instanceof DriverType775) {
                    //初始化该版本的依赖的数据。
                    String softwareVersion = getSoftwareVersion();
                    ((DriverType775) printer).setSoftwareVersion(softwareVersion);
                }

                // A driver whose task is not a ProtocolV3PrinterTask fails this cast; the catch
                // below logs it and the connection still completes without packet settings.
                ProtocolV3PrinterTask task = (ProtocolV3PrinterTask) printer.getPrintTask();
                // start can still be -1 when the header is missing, so end is 2 and len reads a
                // byte near the front of the buffer; every use of the parsed offsets below is
                // guarded by start != -1.
                int end = start + 3;
                int len = serversInfo[end];
                if (start != -1) {
                    // Cache and packet sizes always come from the block; send-chunk settings need
                    // the length byte to be at least 10, and the double-color cache size is passed
                    // only when index 1 of colorModes was set above.
                    task.setPacketSize(
                            ByteResolveUtil.resloveSingleColorMaxCacheSize(serversInfo, start),
                            ByteResolveUtil.reslovePacketSize(serversInfo, start));
                    if (serversInfo[end] >= 10) {
                        task.setSendChunk(ByteResolveUtil.resloveSendPacketLength(serversInfo, start),
                                ByteResolveUtil.reslovePacketInterval(serversInfo, start));
                    }
                    if (colorModes[1] > 0) {
                        int doubleColorCacheSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(serversInfo, start);
                        if (printer.getPrintTask() instanceof BasePrinterModel) {
                            ((BasePrinterModel) printer.getPrintTask()).setDoubleColorCacheSize(doubleColorCacheSize);
                        }
                    }
                }

                // Wi-Fi connections with a length above 15 override the send chunk from a later
                // part of the block, past two length-prefixed fields. Example with start 0: if
                // byte 20 is 3, the second length is at byte 24; if that is 2, end2 is 19 + 3 + 1
                // + 2 = 25, the chunk length is bytes 27 and 28 taken high then low, and the
                // interval is byte 29.
                if (mode == 1 && start != -1 && len > 15) {
                    // 跳过两段变长字段后读取发包参数
                    int firstLength = ByteUtil.byte2int(serversInfo[start + 20]);
                    int end2 = (start + 19) + firstLength + 1 + ByteUtil.byte2int(serversInfo[start + 20 + firstLength + 1]);
                    task.setSendChunk((ByteUtil.byte2int(serversInfo[end2 + 2]) << 8) + ByteUtil.byte2int(serversInfo[end2 + 3]), ByteUtil.byte2int(serversInfo[end2 + 4]));
                }

                if (version >= 4) {
                    // Version 4 printers must answer the config request; a missing header or an
                    // unparsable config drops the connection and returns -1 from inside the try.
                    byte[] configData = DataSend.getPrinterConfigData(getConnectionOutputStream(), getConnectionInputStream());
                    int match = DataResloveUtil.getByteIndexOf(configData, PrinterConstants.configHeader);
                    if (match == -1) {
                        disconnectByType();
                        callback.onDisConnect();
                        return -1;
                    }

                    if (printer instanceof PrinterSeries) {
                        this.config = ByteResolveUtil.reslovePrinterConfig(configData, match);
                        if (config == null) {
                            disconnectByType();
                            callback.onDisConnect();
                            return -1;
                        } else {
                            int[] electric = config.electric;
                            if (electric != null) {
                                // The first entry of the config's electric array becomes the
                                // static level, and resloveConfigColor marks the config's colors
                                // in colorModes.
                                electricLevel = electric[0];
                            }

                            ((PrinterSeries) printer).setConfig(this.config);
                            ByteResolveUtil.resloveConfigColor(this.config, colorModes);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures here are logged only; the connection is still reported as successful.
                Logger.info("JCPrinter", "checkPrinterConnect", "set packet param error");
            }
        }

        try {
            // Cached versions are cleared so the getters query this printer and not a previous
            // one.
            printerInfo.refreshData();

            // Success is reported before the heartbeat starts. Version 3 and up use the heartbeat
            // command with their version; older ones go through startStatusMonitor.
            callback.onConnectSuccess(address, connectMode);

            if (version >= 3) {
                startStatusThread(connection, callback, PrinterConstants.heartbeatCmd, printerType, mode, version);
            } else {
                startStatusMonitor(mode, callback);
            }

            // 固件错误的回调在连接完成之后
            if (res == -4) {
                // The firmware error is reported only after the connection completed, and the
                // method still returns 0.
                callback.onFirmErrors();
            }

            return 0;
        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * Maps the queried type to a driver. Listed types get a fixed driver; 770, 772 and 774 take
     * the connection mode instead of the protocol version. Unlisted types fall to the default
     * branch, which rewrites the static printerType to a family value; a family with no match
     * returns null.
     */
    public final PrinterAccessor createPrinterDriver(int mode, int version, Callback callback) {
        PrinterAccessor printer = null;

        switch (printerType) {
            case 256:
            case 257:
            case 258:
                printer = new DriverType256(version);
                break;
            case 260:
            case 262:
                printer = new DriverType260(version);
                break;
            case 272:
            case 273:
            case 274:
                printer = new DriverType272(version);
                break;
            case 512:
            case 514:
            case 1536:
                printer = new DriverType512(version);
                break;
            case 513:
                printer = new DriverType513(version);
                break;
            case 768:
            case 769:
                printer = new DriverType768(version);
                break;
            case 770:
                printer = new DriverType770(mode);
                break;
            case 771:
            case 776:
                printer = new PrinterFactory(version);
                break;
            case 772:
                printer = new PrinterModelHolder(mode);
                break;
            case 774:
                printer = new DriverType774(mode);
                break;
            case 775:
                printer = new DriverType775(version);
                break;
            case 1025:
                printer = new DriverType1025(version);
                break;
            case 1792:
                printer = new Model1Printer(version);
                break;
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                printer = new DriverType2049(version);
                break;
            case 2304:
                printer = new DriverType2304(version);
                break;
            case 2560:
                printer = new DriverType2560(version);
                break;
            case 2816:
                printer = new DriverType2816(version);
                break;
            case 3584:
                printer = new Model2Printer(version);
                break;
            case 3840:
                printer = new DriverType3840(version);
                break;
            case 4096:
                printer = new DriverType4096(version);
                break;
            case 4352:
                printer = new DriverType4352(version);
                break;
            case 4608:
                printer = new DriverType4608(version);
                break;
            case 4864:
                printer = new PrinterAdapter(version);
                break;
            case 4865:
                printer = new DriverType4865(version);
                break;
            case 5120:
                printer = new DriverType5120(version);
                break;
            default:
                Logger.debug(PrintQueue.class.getSimpleName(), "conn", "走默认配置");
                // Shifting right and then left by 8 clears the low byte. Example: type 779 gives
                // 768; with version 2 or more the type becomes 775 and a DriverType775 is built,
                // otherwise 771 with a PrinterFactory.
                int controlCode = printerType >> 8 << 8;
                if (controlCode == 768) {
                    if (version >= 2) {
                        printerType = 775;
                        printer = new DriverType775(version);
                    } else {
                        printerType = 771;
                        printer = new PrinterFactory(version);
                    }

                } else if (controlCode == 256) {
                    if (version >= 2) {
                        printerType = 260;
                        printer = new DriverType260(version);
                    } else {
                        printerType = 256;
                        printer = new DriverType256(version);
                    }

                } else if (controlCode == 512 || controlCode == 1536) {
                    printerType = 512;
                    printer = new DriverType512(version);
                } else if (controlCode == 1024) {
                    electricLevel = 0;
                    printerType = 1025;
                    printer = new DriverType1025(version);
                } else if (controlCode == 1792) {
                    printerType = 1792;
                    printer = new Model1Printer(version);
                } else if (controlCode == 2048) {
                    printerType = 2049;
                    printer = new DriverType2049(version);
                } else if (controlCode == 2304) {
                    printerType = 2304;
                    printer = new DriverType2304(version);
                } else if (controlCode == 2560) {
                    printerType = 2560;
                    printer = new DriverType2560(version);
                } else if (controlCode == 4096) {
                    // The 4096 family gets a DriverType775 here, whereas an exact 4096 in the
                    // listed cases gets a DriverType4096.
                    printerType = 4096;
                    printer = new DriverType775(version);
                } else if (controlCode == 2816) {
                    printerType = 2816;
                    printer = new DriverType2816(version);
                } else if (controlCode == 4608) {
                    printerType = 4608;
                    printer = new DriverType4608(version);
                } else if (controlCode == 3584) {
                    printerType = 3584;
                    printer = new Model2Printer(version);
                } else if (controlCode == 5120) {
                    printerType = 5120;
                    printer = new DriverType5120(version);
                } else if (controlCode == 3840) {
                    printerType = 3840;
                    printer = new DriverType3840(version);
                } else if (controlCode == 4352) {
                    printerType = 4352;
                    printer = new DriverType4352(version);
                } else if (controlCode == 4864) {
                    printerType = 4864;
                    // The 4864 family picks its driver by the static connectMode, DriverType4865
                    // over Wi-Fi and PrinterAdapter otherwise, while printerType stays 4864 in
                    // both.
                    if (connectMode == 1) {
                        printer = new DriverType4865(version);
                    } else {
                        printer = new PrinterAdapter(version);
                    }

                }
                break;
        }
        return printer;
    }

    public final void startStatusMonitor(int mode, Callback callback) {
        // Starts the status-command heartbeat with protocol 0 only for the listed types; any other
        // type, such as 4864 or 4865, gets no status thread from here.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 272:
            case 273:
            case 274:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 774:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                startStatusThread(connection, callback, PrinterConstants.statusCmd, printerType, mode, 0);
                break;
        }
    }

    public final void startStatusThread(PrinterConnection conn, Callback cb, byte[] heartBeatType, int modelId, int conn_mode, int p_version) {
        // 丢弃旧的心跳任务引用
        if (heartbeatTask != null) {
            heartbeatTask = null;
        }

        // A fresh HeartStatus replaces the shared one in PrinterConstants before the new task
        // starts; SwitchState is set enabled and the task runs on the single-thread pool from
        // ThreadUtil.
        PrinterConstants.heartStatus = new HeartStatus();
        heartbeatTask = new PrintJobRunner(conn, cb, heartBeatType, modelId, conn_mode, p_version);
        heartbeatTask.setRunning(true);
        SwitchState.getInstance().setEnabled(true);
        ThreadUtil.getSingleThreadPool().execute(heartbeatTask);
    }

    /**
     * Prepares the printer and starts a job in a fixed order: claim the job state, set the label
     * type, set the print mode, optionally set density, choose the color, then start a loop by
     * protocol version. Each abort goes through handleErrorCode, which reports errorCode >> 8 with
     * status 3 and sets printState back to 0.
     */
    public void startJob(final int density, final int paperType, final int printMode, final boolean setDensity, int colorDepth, final int darkness, final PrintCallback callback) {
        if (printer == null) {
            // 5888 is reported as 23, since 5888 >> 8 is 23.
            handleErrorCode(5888, callback);
            return;
        }
        Logger.info("JCPrinter", "startJob", "SDK测试-进入方法:  density:" + density + "  paperType:" + paperType + "  color:" + colorDepth + "  quality:" + darkness);
        SwitchState.getInstance().setEnabled(false);
        Logger.info("JCPrinter", "startJob", "SDK测试-判断打印状态:" + printState);

        // Any state but idle refuses the job; 2304 is reported as 9.
        if (printState != 0) {
            Logger.info("JCPrinter", "startJob", "failed to start job cause of wrong state:" + printState);
            handleErrorCode(2304, callback);
            return;
        }

        // The job state is claimed before any device call, so a startJob that checks the state
        // after this line is refused.
        printState = 1;

        this.printCallback = callback;

        int labelResult;
        // The driver-specific types set the label through their tasks; 53249 does not store
        // paperType here.
        if (printerType == 99) {
            this.paperType = paperType;
            labelResult = ((DeTongPrintTask) printer.getPrintTask()).setLabelType(paperType);
        } else if (printerType == 52993) {
            this.paperType = paperType;
            labelResult = ((BitmapPrintTask) printer.getPrintTask()).mapLabelType(paperType);
        } else if (printerType == 53249) {
            labelResult = ((SnbcPrintTask) printer.getPrintTask()).setPaperMode(paperType);
        } else {
            try {
                labelResult = setLabelType(paperType);
                // On the socket path a -1 from setLabelType sends the cancel command and rechecks
                // the link. A failed write or a dead link reports 23; a live link still leaves
                // labelResult at -1, which the switch below reports as 9.
                if (labelResult == -1) {
                    try {
                        getConnectionOutputStream().write(PrinterConstants.cancelCmd);
                    } catch (Exception ignored) {
                        handleErrorCode(5888, callback);
                        return;
                    }

                    if (!isConnectedReady()) {
                        handleErrorCode(5888, callback);
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.info("JCPrinter", "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                handleErrorCode(5888, callback);
                return;
            }
        }

        // -4 becomes 17, -3 becomes 16, -2 and -1 become 9; any other result continues.
        switch (labelResult) {
            case -4:
                handleErrorCode(4352, callback);
                return;
            case -3:
                handleErrorCode(4096, callback);
                return;
            case -2:
            case -1:
                handleErrorCode(2304, callback);
                return;
            default:
                break;
        }

        int modeResult;
        // 53249 maps its boolean to 0 or -1, and socket printers use setPrintMode. Below, -3 is
        // reported as 31, -2 as 9 and -1 as 18.
        if (printerType == 99 || printerType == 52993) {
            // No action and return success.
            modeResult = 0;
        } else if (printerType == 53249) {
            boolean r = ((NorthPrinterDriver) printer).setPrintMode(printMode);
            if (!r) {
                modeResult = -1;
            } else {
                modeResult = 0;
            }
        } else {
            modeResult = setPrintMode(printMode);
        }

        switch (modeResult) {
            case -3:
                handleErrorCode(7936, callback);
                return;
            case -2:
                handleErrorCode(2304, callback);
                return;
            case -1:
                handleErrorCode(4608, callback);
                return;
            default:
                break;
        }

        // SwitchState is disabled again; this method does not enable it afterwards.
        SwitchState session = SwitchState.getInstance();
        session.setEnabled(false);

        // densityResult stays 0 when density is not set and for the 99 and 52993 drivers, whose
        // setters return nothing used here.
        int densityResult = 0;
        if (setDensity) {
            // 设置打印浓度。
            if (printerType == 99) {
                ((DeTongPrintTask) printer.getPrintTask()).setDensity(density);
            } else if (printerType == 52993) {
                ((BluetoothPrinterDriver) printer).setDensity(density);
            } else if (printerType == 53249) {
                densityResult = ((SnbcPrintTask) printer.getPrintTask()).setDensity(density);
            } else {
                densityResult = printer.getInfoSetter().setPrinterDensity(printerInfo.getPrinterSoftwareVersion(), density, connection.getOutputStream(), connection.getInputStream(), this.callback);
            }
        }

        // -4 and -3 report 19 and 30 with the current state but the job continues; -2 and -1 abort
        // with 9.
        switch (densityResult) {
            case -4:
                callback.onError(19, printState);
                break;
            case -3:
                callback.onError(30, printState);
                break;
            case -2:
            case -1:
                handleErrorCode(2304, callback);
                return;
            default:
                break;
        }

        // 获取实现类
        int protocolVersion = printer.getProtocolVersion();
        // A depth outside colorModes or not marked 1 falls back to 0. Example: depth 1 on a
        // printer whose status block reported no color has colorModes[1] == 0, so the job prints
        // in mono.
        if (printer.getPrintTask() instanceof BasePrinterModel) {
            if (colorDepth >= colorModes.length || colorModes[colorDepth] != 1) {
                Logger.info("JCPrinter", "startJob", "不支持的颜色打印设置为单色打印" + "color:" + colorDepth);
                colorDepth = 0;
            }
            // 设置色彩
            ((BasePrinterModel) printer.getPrintTask()).setColor(colorDepth);
        }
        // For v4 tasks the gap height is read and, when the read succeeded (state 0), passed as
        // the RFID offset; darkness becomes the task's print mode.
        if (printer.getPrintTask() instanceof ProtocolV4PrinterTask) {
            // 连续纸 需要回传gap高度。
            PaperInfo paperInfo = DataSend.getPrinterChinkHeight(getConnectionOutputStream(), getConnectionInputStream());
            if (paperInfo.state == 0) {
                ((ProtocolV4PrinterTask) printer.getPrintTask()).setRfidOffset(paperInfo.gapHeightPixel);
            }
            ((ProtocolV4PrinterTask) printer.getPrintTask()).setPrintMode(darkness);
        }
        // Protocol versions 0, 1 and negative use the polling loop; 2 and above use the
        // demand-driven loop of protocol v3.
        if (protocolVersion == 0 || protocolVersion == 1) {
            printQueue.startPrintLoopWithWait();
            printQueue.startPrintLoop();
        } else {
            if (protocolVersion >= 2) {
                printQueue.startPrintLoopNew();
            } else {
                printQueue.startPrintLoopWithWait();
                printQueue.startPrintLoop();
            }
        }
    }

    /**
     * Resets printState to 0 right away and posts the report to the main thread; the code is
     * shifted right by 8, so 2304 arrives as 9, and the end status is always 3. A null callback
     * means nothing is reported.
     */
    public final void handleErrorCode(final int errorCode, final PrintCallback printCallback) {

        Logger.debug("JCPrinter", "handleErrorCode", errorCode);
        printState = 0;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printCallback != null) {
                    printCallback.onError(errorCode >> 8, 3);
                }
            }
        });
    }

    /**
     * Accepted only while printing (state 1) or paused (state 2); other states drop the data
     * silently. Empty page or config lists are ignored too.
     */
    public void commitData(List<String> printData, List<String> printConfig, List<String> epcData) {
        Logger.debug("JCPrinter", "commitData", "print size " + printData.size());
        if (printState == 2) {
            Logger.debug("JCPrinter", "commitData", "点击了pause正在提交数据");
        } else if (printState != 1) {
            return;
        }
        if (!(printData.isEmpty() || printConfig.isEmpty())) {
            int error = 0;
            // Pages and configs must pair up one to one, and a non-empty EPC list must match too;
            // a mismatch reports 6 with status 0 and queues nothing. error serves only as a flag
            // here.
            if (printData.size() != printConfig.size()) {
                if (printCallback != null) {
                    printCallback.onError(6, 0);
                }
                error = 1541;
            }
            if (!epcData.isEmpty() && printData.size() != epcData.size()) {
                if (printCallback != null) {
                    printCallback.onError(6, 0);
                }
                error = 1541;
            }
            if (error == 0) {
                printQueue.commitDataBatch(printData.toArray(new String[0]), printConfig.toArray(new String[0]), epcData.toArray(new String[0]));
            }
        }
    }

    /**
     * Accepted while printing or paused and only with a bitmap; the arguments go to the queue's
     * commitBitmapData in the same order.
     */
    public void commitBitmapData(int graphicType,Bitmap graphicData,float boxWidth,float height,int orientation,int materialType,int painter,int destType,int destPoint,String epcData) {
        Logger.debug("JCPrinter", "commitData", "");
        if ((printState == 2 || printState == 1) && graphicData != null ) {
            printQueue.commitBitmapData(graphicType,graphicData, boxWidth,height,orientation, materialType,painter,destType,destPoint,epcData);
        }
    }

    /**
     * Owns the page deque, the task id counter and the lock shared by both loop styles. The
     * polling loop takes pages and hands them to the driver; the v3 loop waits for the driver to
     * ask for a page or for app data. endPrint, pausePrint and cancelPrint change printState,
     * which both loops read to stop or wait.
     */
    public class PrintQueue {

        // 页内容队列
        public final LinkedBlockingDeque<PagePrintTask> pageTaskQueue = new LinkedBlockingDeque<>();

        // 页内容计数
        public final AtomicInteger taskIdCounter = new AtomicInteger();

        // 资源锁
        public final Object lock = new Object();

        /**
         * Forwards driver events to the job's printCallback. The two-argument onError is ignored;
         * the one-argument onError decides whether a device error pauses or ends the job.
         */
        public final PrintCallback innerCallback = new PrintCallback() {
            @Override
            public void onProgress(int pageNo, int totalQuantity, HashMap<String, Object> state) {
                printCallback.onProgress(pageNo, totalQuantity, state);
            }

            @Override
            public void onRibbonUsed(double ribbonUsed) {
                printCallback.onRibbonUsed(ribbonUsed);
            }

            @Override
            public void onConcelJob(boolean result) {
                printCallback.onConcelJob(result);
            }

            @Override
            public void onResume(boolean result) {
                printCallback.onResume(result);
            }

            @Override
            public void onPause(boolean result) {
                printCallback.onPause(result);
            }

            @Override
            public void onBufferFree(int taskId, int size) {
                printCallback.onBufferFree(taskId, size);
            }

            @Override
            public void onError(int error, int printEndStatus) {

            }

            @Override
            public void onError(int error) {
                // printState becomes 4 first, a state pausePrint accepts, so a pause error can
                // pause the job. Pause errors report the shifted code with status 2; other errors
                // cancel unless marked keep-job, return to idle, stop the print executor and
                // report status 3. Example: 0x1700 arrives as 23.
                Logger.warn(PrintQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(error));
                JCPrinter.this.printState = 4;
                if (PrinterConstants.errorCodes.isPauseError(error)) {
                    pausePrint();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            printCallback.onError(error >> 8, 2);
                        }
                    });
                } else {
                    if (!PrinterConstants.errorCodes.isKeepJobError(error)) {
                        cancelPrint();
                    }
                    JCPrinter.this.printState = 0;
                    if (printExecutor != null) {
                        printExecutor.shutdownNow();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            printCallback.onError(error >> 8, 3);
                        }
                    });
                }
            }
        };


        public void startPrintLoop() {
            // Starts the driver's job on the current streams with innerCallback. Without a driver
            // it reports 23 with status 2 and does nothing else.
            if (JCPrinter.this.printer == null) {
                // 如果打印机为空，说明连接的地方不对。
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return;
            }

            JCPrinter.this.printer.getPrintTask().startJob(innerCallback, getConnectionInputStream(), getConnectionOutputStream());
        }

        /**
         * Set by the v3 app-data loop after it asks the app for pages and cleared when pages are
         * committed or a new v3 loop starts; while it is true that loop waits instead of asking
         * again.
         */
        public boolean bufferWaiting = false;

        public void startPrintLoopWithWait() {
            // Resets ids to 1 and empties the deque, then stops any previous loop: notifyAll wakes
            // one paused in lock.wait and shutdownNow interrupts it. A new uniquely named
            // single-thread pool then runs the polling loop.
            Logger.debug(PrintQueue.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            taskIdCounter.set(1);
            pageTaskQueue.clear();
            ExecutorService oldExecutor = printExecutor;
            if (oldExecutor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                oldExecutor.shutdownNow();
                while (!oldExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }

            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            // A paused loop blocks on lock until cancelPrint or a new loop wakes
                            // it; it then rereads the state and exits on idle (0) or ended (3).
                            if (printState == 2) {
                                // 暂停时等待被唤醒。
                                synchronized (lock) {
                                    lock.wait();
                                }
                            }
                            Logger.info("JCPrinter", "startJob", "判断printState：" + printState);
                            if (printState == 0) {
                                break;
                            }

                            if (printState == 3) {
                                break;
                            }

                            // With four or fewer pages queued, the app is asked for more through
                            // onBufferFree with the next task id and 4. The check repeats on each
                            // pass, including passes where the 2-second poll returned nothing.
                            synchronized (lock) {
                                // 只控制短缓存内任务的数量。
                                if (pageTaskQueue.size() <= 4) {
                                    if (printState != 3) {
                                        printCallback.onBufferFree(taskIdCounter.get(), 4);
                                    }
                                }
                            }

                            PagePrintTask pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                            if (pagePrintTask == null) {
                                continue;
                            }

                            // Pages already finished are skipped. A null from the poll goes back
                            // to the top of the loop.
                            while (pagePrintTask != null && pagePrintTask.isFinish()) {
                                pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                            }
                            if (pagePrintTask == null) {
                                continue;
                            }

                            // The driver sends the page and marks it finished; an unfinished page
                            // goes back to the head so page order holds on the retry. Each pass
                            // asks for both versions, which only query the device when the cached
                            // value is not valid.
                            printer.getPrintTask().commitData(pagePrintTask, getSoftwareVersion(), getHardwareVersion());
                            Logger.debug(PrintQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + pagePrintTask.isFinish() + "taskSize:" + pageTaskQueue.size());
                            if (!pagePrintTask.isFinish()) {
                                // 未发送成功的，重新放回头部。
                                pageTaskQueue.addFirst(pagePrintTask);
                            }
                        }
                    } catch (Exception e) {
                        // An InterruptedException from poll or wait, raised by shutdownNow, ends
                        // the loop here and clears printExecutor.
                        e.printStackTrace();
                        printExecutor = null;
                    }
                    Logger.debug(PrintQueue.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
                }
            });
        }

        public void startPrintLoopNew() {

            // Protocol v3 loop. After stopping the old executors it creates fresh print and
            // app-data pools, installs a NeedDataCallBack on the task, starts the driver's job and
            // runs printPages on the print pool. From then on the driver leads: need() sends one
            // page, needAppData() asks the app for pages, and onError() collects pages to resend.
            Logger.debug(PrintQueue.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            taskIdCounter.set(1);
            pageTaskQueue.clear();
            bufferWaiting = false;

            try {
                if (printExecutor != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    // appDataExecutor is null on the first v3 job after a polling-loop job; the
                    // print executor is shut down either way.
                    if (appDataExecutor != null) {
                        appDataExecutor.shutdownNow();
                    }
                    printExecutor.shutdownNow();
                    while (!printExecutor.isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
            } catch (Exception e) {
            }

            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            appDataExecutor = ThreadUtil.getSingleThreadPool("AppData-" + UUID.randomUUID());

            ProtocolV3PrinterTask v3Task = null;
            try {
                // A task that is not a ProtocolV3PrinterTask ends the method after the new pools
                // were created; no job is started.
                v3Task = (ProtocolV3PrinterTask) printer.getPrintTask();
            } catch (Exception ae) {
                return;
            }
            final ProtocolV3PrinterTask protocolTask = v3Task;

            protocolTask.setCallBack(new NeedDataCallBack() {
                // Pages the driver reported as failed, kept sorted by task id; need() sends these
                // before new pages.
                public ArrayList<PagePrintTask> alreadyCommit = new ArrayList<>();

                @Override
                public void need() {
                    printExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug(PrintQueue.class.getSimpleName(), "need()", "pageTaskQueue.size:" + pageTaskQueue.size() + "     alreadyCommit.size:" + alreadyCommit.size());
                                PagePrintTask pagePrintTask;

                                // Resends take priority, lowest pending task id first. Otherwise
                                // up to four 2-second polls wait for a page, at most 8 seconds,
                                // stopping early when the job is idle or ended; if all four come
                                // back empty, sendPageData receives null.
                                if (alreadyCommit.size() > 0) {
                                    pagePrintTask = alreadyCommit.get(0);
                                    alreadyCommit.remove(0);
                                    protocolTask.sendPageData(pagePrintTask);
                                } else {
                                    pagePrintTask = null;
                                    for (int index = 0; index < 4; index = index + 1) {
                                        if (printState == 0 || printState == 3) {
                                            return;
                                        }

                                        pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                                        if (pagePrintTask != null) {
                                            break;
                                        }
                                    }

                                    protocolTask.sendPageData(pagePrintTask);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.debug(PrintQueue.class.getSimpleName(), "need()", "error:" + e.getMessage());
                            }
                        }
                    });

                }

                @Override
                public void needAppData() {
                    appDataExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs until interrupted or until the job goes idle (0) or ends
                                // (3). While bufferWaiting is set it sleeps 1 ms per pass;
                                // otherwise, with four or fewer pages queued, it sets
                                // bufferWaiting and calls onBufferFree, so a new request is made
                                // only after a commit clears the flag.
                                while (!Thread.currentThread().isInterrupted()) {
                                    if (bufferWaiting) {
                                        if (outerPrinter().printState != 0 && printState != 3) {
                                            // 等待拿到数据
                                            Thread.sleep(1);
                                            continue;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (outerPrinter().printState == 0 || printState == 3) {
                                        break;
                                    }

                                    synchronized (lock) {
                                        // 只控制短缓存内任务的数量。
                                        if (pageTaskQueue.size() <= 4) {
                                            if (printState != 3) {
                                                bufferWaiting = true;
                                                Logger.info("JCPrinter", "needAppData", "" + pageTaskQueue.size());
                                                printCallback.onBufferFree(taskIdCounter.get(), 4);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception, including the interrupt from shutdownNow during
                                // the sleep, clears appDataExecutor.
                                appDataExecutor = null;
                            }
                        }
                    });
                }

                @Override
                public synchronized void onError(ArrayList<PagePrintTask> pagePrintTaskList) {
                    if (pagePrintTaskList != null && pagePrintTaskList.size() > 0) {
                        for (PagePrintTask pagePrintTask : pagePrintTaskList) {
                            if (!alreadyCommit.contains(pagePrintTask)) {
                                alreadyCommit.add(pagePrintTask);
                                Logger.debug(PrintQueue.class.getSimpleName(), "need()  onError", "pagePrintTask:" + pagePrintTask.toString());
                            }
                        }

                        Collections.sort(alreadyCommit, new Comparator<PagePrintTask>() {
                            @Override
                            public int compare(PagePrintTask o1, PagePrintTask o2) {
                                return o1.getTaskId() < o2.getTaskId() ? -1 : 1;
                            }
                        });
                    }

                }
            });
            // The callback is installed before startPrintLoop starts the driver's job; printPages
            // then runs on the print pool.
            startPrintLoop();
            Logger.info("JCPrinter", "waitDataCommitNew", "outputStrem:" + protocolTask.inputStream + "    outputStrem2:" + ((AbstractPrintTask) printer.getPrintTask()).inputStream);

            printExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        protocolTask.printPages();
                    } catch (Exception e) {
                        e.printStackTrace();
                        printExecutor = null;
                        Logger.debug(PrintQueue.class.getSimpleName(), "waitDataCommitNew#run", "Exception:" + e.getMessage());
                    }
                    Logger.debug(PrintQueue.class.getSimpleName(), "waitDataCommitNew#run", "exit print loop");

                }
            });

        }


        public void commitDataBatch(String[] printData, String[] printConfig, String[] epcsDatas) {
            // Turns each page string and config pair into a PagePrintTask with the next id and the
            // config's printQuantity and appends it. The loop stops early if the job has ended
            // (3), failed (4) or the driver is gone; bufferWaiting is cleared at the end, except
            // on the error returns.
            Logger.debug("JCPrinter", "commitData", "进入commitData " + printData);
            if (printData.length != printConfig.length) {
                return;
            }
            for (int index = 0; index < printData.length; index++) {
                String rfid = "";
                // Action for stop printTask.
                if (printState == 3) {
                    break;
                }
                if (printState == 4) {
                    // Task is error.
                    break;
                }
                if (printer == null) {
                    // Printer is null.
                    break;
                }
                Object dataObject = printer.getPrintTask().generatePageData(printData[index], printConfig[index], getPaperType(JCPrinter.this));
                PagePrintTask task = new PagePrintTask(taskIdCounter.getAndAdd(1), dataObject, getPrintQuantity(printConfig[index]));
                // 读取页高度参数
                try {
                    // Both width and height must be present in printerImageProcessingInfo; width
                    // is read only so that a missing one throws. Any parse failure raises 1540
                    // through innerCallback.onError and ends the batch; 1540 >> 8 is 6.
                    JSONObject root = new JSONObject(printConfig[index]);
                    JSONObject config = root.getJSONObject("printerImageProcessingInfo");

                    config.getInt("width");
                    task.pageHeight = config.getInt("height");
                } catch (JSONException | NullPointerException e) {
                    innerCallback.onError(1540);
                    return;
                }

                //判断当前打印机型号是否支持RFID写入
                if (isWriteRfidSupported()) {
                    //判断当前打印数据是否包含RFID写入数据
                    if (epcsDatas.length != 0) {
                        //epc为数组下标匹配
                        rfid = epcsDatas[index];
                        // Index i of the EPC list belongs to page i; commitData made the counts
                        // match when the list is not empty. The string is converted to bytes
                        // below, and a NumberFormatException raises 1543 and ends the batch.
                        String temp = "epc: " + rfid;
                        Logger.debug("JCPrinter", "commitData", temp);
                        //将rfid解析成对应的字节数组用于传输
                        try {
                            task.epcData = ByteUtil.convertRFIDStringToBytes(rfid);
                        } catch (NumberFormatException rfidParseException) {
                            innerCallback.onError(1543);
                            return;
                        }
                    }
                }

                // 添加到队列
                try {
                    Logger.debug("JCPrinter", "commitData", "printTask is " + task.toString());
                    // The deque was created without a capacity, so add does not fail for space;
                    // any failure is only logged.
                    pageTaskQueue.add(task);
                } catch (Exception e) {
                    Logger.debug(PrintQueue.class.getSimpleName(), "commitData", e);
                }
            }

            bufferWaiting = false;
        }


        public boolean endPrint() {
            // Without a driver it reports 23 with status 2 and onConcelJob(false). Otherwise the
            // driver ends the job, printState becomes 3 so both loops stop, the executors are shut
            // down and cleared, and onConcelJob(true) is sent whatever endJob returned; endJob's
            // result is what the method returns.
            Logger.debug(PrintQueue.class.getSimpleName(), "endPrint", "begin");
            if (JCPrinter.this.printer == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                innerCallback.onConcelJob(false);
                return false;
            }

            boolean result = JCPrinter.this.printer.getPrintTask().endJob(getConnectionOutputStream(), getConnectionInputStream(), innerCallback);

            JCPrinter.this.printState = 3;

            ExecutorService service = printExecutor;
            if (service != null) {

                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            if (appDataExecutor != null) {
                appDataExecutor.shutdownNow();
            }
            appDataExecutor = null;
            printExecutor = null;
            Logger.debug(PrintQueue.class.getSimpleName(), "endPrint", "end");
            innerCallback.onConcelJob(true);
            return result;
        }

        public boolean pausePrint() {
            Logger.debug(PrintQueue.class.getSimpleName(), "pausePrint", "begin");
            // Pausing is allowed from printing (1) and from error (4), the state innerCallback
            // sets before calling here; other states report onPause(false).
            if (JCPrinter.this.printState != 1 && JCPrinter.this.printState != 4) {
                if (printCallback != null) {
                    printCallback.onPause(false);
                }
                Logger.debug(PrintQueue.class.getSimpleName(), "pausePrint", "end1");
                return false;
            }

            if (JCPrinter.this.printer == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return false;
            }

            // State 2 is set before the device pause so the polling loop blocks on lock at its
            // next pass; a PrinterException from the driver is logged and true is still returned.
            JCPrinter.this.printState = 2;

            try {
                JCPrinter.this.printer.getPrintTask().pause(getConnectionInputStream(), getConnectionOutputStream());
            } catch (PrinterException e) {
                Logger.debug("JCPrinter", "pausePrint", e);
            }

            Logger.debug(PrintQueue.class.getSimpleName(), "pausePrint", "end2");

            return true;
        }

        public void commitBitmapData(int graphicType,Bitmap bitmap,float offsetX, float height, int pageInterval, int gapPaperType, int strobe, int paperHeight,int numberOfCopies,String myEpcs) {
            // No state check here; the outer commitBitmapData does it. The driver builds the page
            // from the bitmap, the task gets pageInterval where commitDataBatch passes
            // printQuantity, and its height is height. EPC handling and the final bufferWaiting
            // reset follow commitDataBatch.
            if (bitmap == null) {
                return;
            }

                Object dataObject = printer.getPrintTask().generatePageData(graphicType,bitmap,offsetX,height,pageInterval, gapPaperType,strobe, paperHeight,numberOfCopies);

                final PagePrintTask task = new PagePrintTask(taskIdCounter.getAndAdd(1), dataObject, pageInterval);
                task.pageHeight = height;

                //判断当前打印机型号是否支持RFID写入
                if (isWriteRfidSupported()) {
                    //判断当前打印数据是否包含RFID写入数据
                    if (myEpcs != null && myEpcs.length() != 0) {
                        String rfid = myEpcs;
                        String temp = "epc: " + rfid;
                        Logger.debug("JCPrinter", "commitData", temp);
                        //将rfid解析成对应的字节数组用于传输
                        try {
                            task.epcData = ByteUtil.convertRFIDStringToBytes(rfid);
                        } catch (NumberFormatException rfidParseException) {
                            innerCallback.onError(1543);
                            return;
                        }
                    }
                }

                // 添加到队列
                try {
                    Logger.debug("JCPrinter", "commitData", "printTask is " + task.toString());
                    pageTaskQueue.add(task);
                } catch (Exception e) {
                    Logger.debug(PrintQueue.class.getSimpleName(), "commitData", e);
                }


            bufferWaiting = false;
        }

        public final int getPrintQuantity(String printConfig) {
            // A missing block or key, or invalid JSON, gives 0.
            try {
                JSONObject root = new JSONObject(printConfig);
                JSONObject config = root.getJSONObject("printerImageProcessingInfo");
                return config.getInt("printQuantity");
            } catch (JSONException e) {
                return 0;
            }
        }

        public boolean cancelPrint() {
            // Returns true at once when the job is already ended (3). Otherwise the state is set
            // to 3 so the loops stop, the driver cancels, and the state returns to 0 before
            // onConcelJob reports the result. A PrinterException is logged and counts as false;
            // any other Throwable resets state, reports false and is rethrown.
            Logger.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "begin");

            if (JCPrinter.this.printState == 3) {
                Logger.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }

            if (JCPrinter.this.printer == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                innerCallback.onConcelJob(false);
                return false;
            }

            JCPrinter.this.printState = 3;

            boolean result = false;
            try {
                result = JCPrinter.this.printer.getPrintTask().cancelJob(getConnectionOutputStream(), getConnectionInputStream(), innerCallback);
            } catch (PrinterException e) {
                Logger.debug("JCPrinter", "cancelPrint", e);
            } catch (Throwable t) {
                JCPrinter.this.printState = 0;
                innerCallback.onConcelJob(false);
                throw t;
            }
            JCPrinter.this.printState = 0;

            innerCallback.onConcelJob(result);

            // notify wakes one polling loop paused on lock so it can see state 0 and exit.
            synchronized (lock) {
                lock.notify();
            }

            // The interrupted loop sets printExecutor to null itself, so a local copy is waited on,
            // as endPrint does.
            ExecutorService service = printExecutor;
            if (service != null) {

                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }

            printExecutor = null;
            Logger.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");

            return result;
        }

        final JCPrinter outerPrinter() {
            // Lets the anonymous callbacks name the enclosing JCPrinter.
            return JCPrinter.this;
        }

    }

    /**
     * Set by registerBluetoothReceiver and cleared by the receiver when it unregisters itself.
     */
    private volatile boolean bluetoothReceiverRegistered;

    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACL disconnects are received but ignored. When the adapter turns off, the receiver
            // unregisters itself, clears the flag so the next Bluetooth connect registers it
            // again, and closes the connection only in Bluetooth mode (getMode() == 0).
            // Exceptions, such as one from a null action, are ignored.
            String action = intent.getAction();
            try {
                // 当连接被其他服务断开
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {   //系统设置关闭蓝牙
                    int stateExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (stateExtra == BluetoothAdapter.STATE_OFF) {
                        context.unregisterReceiver(bluetoothReceiver);
                        bluetoothReceiverRegistered = false;
                        if (getConnection(JCPrinter.this) != null && getMode() == 0) {
                            getConnection(JCPrinter.this).close();
                        }
                        Logger.warn("JCPrinter", "onReceive", "收到关闭蓝牙广播");

                    }
                }
            } catch (Exception ignored) {
            }
        }
    };


    /**
     * Unchecked exception carrying a numeric code; connectAndInit catches it to report
     * onDisConnect, and pausePrint and cancelPrint log it.
     */
    public static class PrinterException extends RuntimeException {

        public int errorCode;

        public PrinterException(int errorCode) {

            this.errorCode = errorCode;
        }
    }


    /**
     * Static accessors that read fields of the given instance; they add no checks, so a missing
     * connection yields null from the stream getters.
     */
    public static InputStream getInputStream(JCPrinter printer) {
        return printer.getConnectionInputStream();
    }

    public static OutputStream getOutputStream(JCPrinter printer) {
        return printer.getConnectionOutputStream();
    }

    public static PrinterConnection getConnection(JCPrinter printer) {
        return printer.connection;
    }

    public static int getPaperType(JCPrinter printer) {
        return printer.paperType;
    }

    public static Handler getUiHandler(JCPrinter printer) {
        return printer.uiHandler;
    }

    public static PrintCallback getPrintCallback(JCPrinter printer) {
        return printer.printCallback;
    }

    public static ExecutorService getPrintExecutor(JCPrinter printer) {
        return printer.printExecutor;
    }

    /**
     * The setters store the executor and return the stored value.
     */
    public static ExecutorService setPrintExecutor(JCPrinter printer, ExecutorService service) {
        printer.printExecutor = service;
        return printer.printExecutor;
    }

    public static ExecutorService getAppDataExecutor(JCPrinter printer) {
        return printer.appDataExecutor;
    }

    public static ExecutorService setAppDataExecutor(JCPrinter printer, ExecutorService service) {
        printer.appDataExecutor = service;
        return printer.appDataExecutor;
    }

    public static BroadcastReceiver getBluetoothReceiver(JCPrinter printer) {
        return printer.bluetoothReceiver;
    }


    public boolean setApplication(Application application) {
        // A null Application is rejected and the previous one kept. Without one, openWifiPrinter
        // fails with -1, the Bluetooth receiver is never registered and isConnectedReady falls
        // back to the heartbeat or adapter test.
        if (application == null) {
            return false;
        }
        this.application = application;
        return true;
    }
}
