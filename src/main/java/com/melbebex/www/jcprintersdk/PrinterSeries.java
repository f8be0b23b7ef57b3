/*
 * Selects a print task by protocol version and lazily builds one info reader and one info setter
 * per series. setConfig fetches all three through their getters, so it also creates any missing
 * ones before handing each the same ConfigBean.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机系列基类
 */
public class PrinterSeries extends PrinterAccessor {

    public PrinterSetter printerSetter;

    public PrinterInfoReader printerGetter;

    /**
     * The version is kept in protocolVersion; 4 selects the label print task, any other value the
     * standard one.
     */
    public PrinterSeries(int version) {
        this.protocolVersion = version;
    }

    @Override
    public PrintTask getPrintTask() {
        // Version 4 returns the shared ProtocolV4PrinterTask instance; any other value, e.g. 6 or
        // 0, returns the ProtocolV6PrinterTask instance.
        if (protocolVersion == 4) {
            return ProtocolV4PrinterTask.getInstance();
        } else {
            return ProtocolV6PrinterTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        if (printerGetter == null) {
            printerGetter = new PrinterInfoReader();
        }
        return printerGetter;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        if (printerSetter == null) {
            printerSetter = new PrinterSetter();
        }
        return printerSetter;
    }

    public void setConfig(ConfigBean config) {
        // The task is cast to ProtocolV4PrinterTask, so setConfig relies on getPrintTask returning
        // that type for this series' version.
        ProtocolV4PrinterTask protocolV4PrinterTask = (ProtocolV4PrinterTask) getPrintTask();
        protocolV4PrinterTask.applyConfig(config);

        PrinterInfoReader printerInfoReader = (PrinterInfoReader) getInfoGetter();
        printerInfoReader.setConfig(config);

        PrinterSetter printerSetter = (PrinterSetter) getInfoSetter();
        printerSetter.setConfig(config);
    }
}
