package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class Model2Printer extends DriverType512 {


    public Model2Printer(int printerType) {
        super(printerType);
    }


    @Override
    public PrintTask getPrintTask() {
        // Type 2 uses Model2PrintTask, and every other type falls back to LegacyPrintTask.
        if (printerType == 1) {
            return LegacyPrintTask.getInstance();
        } else if (printerType == 2) {
            return Model2PrintTask.getInstance();
        } else {
            return LegacyPrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        return new LegacyPrinterInfoGetter(printerType);
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return new Model2InfoSetter(printerType);
    }

}
