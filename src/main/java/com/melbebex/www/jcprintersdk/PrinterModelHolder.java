/*
 * Holds a mode value and passes it to three factories to obtain a print task, an info getter and
 * an info setter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelHolder extends AbstractPrinterDevice {

    /**
     * Public and mutable; a change affects the next getter call.
     */
    public int mode;

    public PrinterModelHolder(int mode) {
        this.mode = mode;
    }

    /**
     * Each getter builds a new object from mode through its factory.
     */
    @Override
    public PrintTask getPrintTask() {
        return PrintTaskFactory.create(mode);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return PrinterInfoGetterFactory.create(mode);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return PrinterInfoSetterFactory.create(mode);
    }

}
