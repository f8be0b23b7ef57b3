/*
 * Wraps the SNBC barcode library's PrinterTransport as a PrinterAccessor. connect stores a port
 * only once it has opened and drops any cached print task. getPrintTask then lazily builds one
 * SnbcPrintTask on that port and hands back the same object until the next connect. The info
 * getter and setter always return null.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.snbc.sdk.barcode.PrinterController;
import com.snbc.sdk.barcode.PrinterTransport;

import java.io.IOException;

/**
 * 新北洋打印机驱动：经新北洋打印库连接和打印；没有信息获取与设置
 */
public class NorthPrinterDriver extends PrinterAccessor {

    public Application application;

    public Callback callback;

    /**
     * 与打印机的连接，connect 成功后才有
     */
    public PrinterTransport port;

    public SnbcPrintTask printTask;

    public NorthPrinterDriver(Application application, Callback callback) {
        this.application = application;
        this.callback = callback;
    }

    public boolean connect(String address) {
        PrinterTransport transport = new PrinterTransport();
        // On a failed open, the previous port and print task are left as they were, so an earlier
        // connection stays usable.
        if (!transport.open(address)) {
            return false;
        }
        port = transport;
        // The next getPrintTask call builds a task bound to the new port instead of reusing one
        // tied to the old transport.
        printTask = null;
        return true;
    }

    public void disconnect() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The port is dropped even when close throws, so isOpen checks afterwards see no
            // connection.
            port = null;
        }
    }

    /**
     * 打印库不另设打印模式，连接正常即可打印
     */
    public boolean setPrintMode(int printMode) {
        // The printMode argument is ignored. The result only reflects whether a port exists and is
        // open.
        return port != null && port.isOpen();
    }

    @Override
    public PrintTask getPrintTask() {
        // 任务构造时建 Handler，须在有 Looper 的线程（JS 线程、主线程）上建；蓝牙连接线程没有 Looper
        if (printTask == null && port != null) {
            printTask = new SnbcPrintTask(new PrinterController(port), port);
        }
        return printTask;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return null;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return null;
    }
}
