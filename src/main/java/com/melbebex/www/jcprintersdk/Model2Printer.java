/*
 * Picks the print task, info getter and info setter by printerType. The print task comes from
 * static accessors, and types 1 and unknown types both end at PrintTaskSingleton. The info getter
 * and setter are constructed anew on every call.
 */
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
        // Type 2 uses TrimmingPrinterConfig, and every other type falls back to the legacy PrintTaskSingleton.
        if (printerType == 1) {
            return PrintTaskSingleton.getInstance();
        } else if (printerType == 2) {
            return TrimmingPrinterConfig.sharedInstance();
        } else {
            return PrintTaskSingleton.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new LegacyPrinterInfoGetter(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingsSender(printerType);
    }

}
