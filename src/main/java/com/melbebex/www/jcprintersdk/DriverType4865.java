/*
 * Chooses the print task from the stored protocol version and returns new info and settings
 * objects on each call. Only the settings object receives the version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型4865：0x13xx 的 WiFi 机型
 */
public class DriverType4865 extends PrinterAccessor {

    public DriverType4865(int version) {
        protocolVersion = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        if (protocolVersion >= 2) {
            // Version 2 or higher returns Printer48mm; lower values return WiFiPrintTask.
            return Printer48mm.getInstance();
        } else {
            return WiFiPrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Built without the protocol version, so this getter behaves the same whatever version the
        // accessor holds.
        return new WifiPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new SimplePrintTask(protocolVersion);
    }
}
