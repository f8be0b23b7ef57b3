/*
 * Every mode, WiFi included, gets a FirmwareUpdater built with that same mode.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 按连接方式（0 蓝牙，1 WiFi）取打印机设置类
 */
public class PrinterInfoSetterFactory {

    public static PrinterInfoSetter create(int mode) {
        return new FirmwareUpdater(mode);
    }
}
