/*
 * Printer accessor that picks the print-task singleton by protocol version and builds a new info
 * reader and setter on each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印适配器
 */

public class PrinterAdapter extends PrinterAccessor {
    public PrinterAdapter(int version){
        super();
        // Stored once and read by getPrintTask on every call; e.g. 3 selects NewPrintTask and 2
        // the legacy singleton.
        protocolVersion = version;
    }

    @Override
    public PrintTask getPrintTask() {
        // Protocol versions above 2 use the new print task; 2 and below use the legacy one.
        if (protocolVersion > 2 ) {
            return NewPrintTask.getInstance();
        }else{
            return PrintTaskSingleton.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // A new reader is created per call, as is the setter below.
        return new PrinterInfoReader();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSetter();
    }
}
