/*
 * Chooses the print task, info getter and settings sender for this printer family from the
 * protocol version given to the constructor. The print task comes from getInstance of one of two
 * task classes. The getter and setter are new objects, built with that same version on every call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型2049（2049~2052，0x08xx 默认），2050/2052 支持写RFID
 */
public class DriverType2049 extends PrinterAccessor {

    public DriverType2049(int version) {
        protocolVersion = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        // Version 2 or higher picks B32V3PrintTask; 0, 1 or any negative value falls back to
        // JcPrintJob.
        if (protocolVersion >= 2) {
            return B32V3PrintTask.getInstance();
        } else {
            return JcPrintJob.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoQuery(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingsSender(protocolVersion);
    }
}
