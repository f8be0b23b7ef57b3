/*
 * Picks the print task, info getter and info setter implementations for an integer printer type
 * fixed at construction. The getter and setter are created anew on each call and receive the type,
 * while the print task comes from a getInstance call on the chosen class.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactory extends PrinterAccessorBase {
    public int printerType;

    public PrinterFactory(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public PrintTask getPrintTask() {
        // Type 1 selects PrintTaskSingleton, 2 or higher NewPrintTask, and 0 or any negative value
        // ProtocolV3PrinterTask2.
        if(printerType == 1){
            return PrintTaskSingleton.getInstance();
        }else if(printerType >= 2){
            return NewPrintTask.getInstance();
        }else {
            return ProtocolV3PrinterTask2.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new FirmwareUpdater(printerType);
    }
}
