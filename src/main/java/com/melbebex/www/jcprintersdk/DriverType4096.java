/*
 * Chooses the print task, info getter and settings sender from the protocol version stored at
 * construction. The getter and setter are new objects built with that version on each call.
 * DriverType2816 and DriverType4608 inherit all of this without changes.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型4096
 */
public class DriverType4096 extends PrinterAccessor {

    public DriverType4096(int version) {
        protocolVersion = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        // Version 2 or higher returns TrimPrintTask; lower values, including negatives, return
        // ClearPrintJob.
        if (protocolVersion >= 2) {
            return TrimPrintTask.getInstance();
        } else {
            return ClearPrintJob.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new SettingsSenderImpl(protocolVersion);
    }
}
