/*
 * Wraps a zpBluetoothPrinter as a PrinterAccessor. Construction builds the printer and a
 * BitmapPrintTask bound to it and to the context. Callers then open the printer by address, print
 * through the task, adjust density and close it. This driver supplies no info getter or setter.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import zpSDK.zpSDK.PrinterInterface;
import zpSDK.zpSDK.zpBluetoothPrinter;

public class BluetoothPrinterDriver extends PrinterAccessor {
    public zpBluetoothPrinter printer;
    public PrintTask printTask;
    public Context context;

    public BluetoothPrinterDriver(Context context) {
        if (context == null) {
            // A null context is only logged. Construction goes on and passes it to
            // BitmapPrintTask.
            Logger.log("BluetoothPrinterDriver", "constructor", "context is null!");
        }

        this.context = context;
        initPrinter();
    }

    @Override
    public PrintTask getPrintTask() {
        return this.printTask;
    }

    public void closePrinter() {
        // The printer is closed only when its reported state equals 3; any other state leaves it
        // as is.
        if (getPrinterState() == 3) {
            printer.close();
        }
    }

    public PrinterInterface getPrinter() {
        return this.printer;
    }

    public int getPrinterState() {
        return printer.getPrintersState();
    }

    /**
     * Being final, the constructor's call here cannot be overridden by a subclass. The task must
     * be made after the printer because it holds that instance.
     */
    public final void initPrinter() {
        printer = new zpBluetoothPrinter(null);
        printTask = new BitmapPrintTask(printer, context);
    }

    public boolean openPrinter(String printerAddress) {
        return printer.openPrinterSync(printerAddress);
    }

    /**
     * 设置打印浓度，限制在 1 到 5 之间
     */
    public void setDensity(int density) {
        // Out-of-range values are clamped before sending: 7 becomes 5, 0 becomes 1, and 3 passes
        // unchanged.
        if (density > 5) {
            density = 5;
        }
        if (density < 1) {
            density = 1;
        }
        getPrinter().settingblackness(density);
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
