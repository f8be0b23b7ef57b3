/*
 * Picks the info getter by connection mode: 1 gets WifiPrinterInfoGetter, and any other value gets
 * PrinterInfoGetterImpl built with that mode.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

/**
 * 按连接方式（0 蓝牙，1 WiFi）取打印机信息获取类
 */
public class PrinterInfoGetterFactory {

    public static PrinterInfoGetter create(int mode) {
        if (mode == 1) {
            return new WifiPrinterInfoGetter();
        }
        return new PrinterInfoGetterImpl(mode);
    }
}
