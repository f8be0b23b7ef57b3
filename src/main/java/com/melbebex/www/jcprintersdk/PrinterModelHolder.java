package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelHolder extends AbstractPrinterDevice {

    public int model;

    public PrinterModelHolder(int model) {
        this.model = model;
    }

    /**
     * Each getter builds a new object from model through its factory.
     */
    @Override
    public PrintTask getPrintTask() {
        return PrintTaskFactory.create(model);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return PrinterInfoGetterFactory.create(model);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return PrinterInfoSetterFactory.create(model);
    }

}
