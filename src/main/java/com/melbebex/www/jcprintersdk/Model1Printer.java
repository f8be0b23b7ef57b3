/*
 * Picks the print task, info getter and info setter for one driver family by printerType. The
 * print task comes from a static getInstance, while each getter or setter call constructs a new
 * object with the same printerType.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型1：B16 B21
 */
public class Model1Printer extends DriverType512 {

    public Model1Printer(int printerType) {
        super(printerType);
    }


    @Override
    public PrintTask getPrintTask() {
        // Type 1 uses B16NewPrintTask, type 2 the B21 task Dot384Printer, and every other type falls back
        // to B16PrintTask.
        if (printerType == 1) {
            return B16NewPrintTask.getInstance();
        } else if (printerType == 2) {
            return Dot384Printer.getInstance();
        } else {
            return B16PrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new RfidPrinterInfoGetter(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new UpdatableBasePrinter(printerType);
    }

}
