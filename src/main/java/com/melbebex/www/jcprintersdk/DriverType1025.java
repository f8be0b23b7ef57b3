/*
 * Picks the print task by the protocol version passed to the constructor: version 2 and up uses
 * the Printer48mm instance, and lower versions use the ProtocolV3PrinterTask2 instance. The info
 * getter and setter are new objects on every call, built with the same version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型1025：可获取打印机信息的机型（0x04xx 默认）
 */
public class DriverType1025 extends PrinterAccessor {

    public DriverType1025(int version) {
        protocolVersion = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        // For example, version 1 gets ProtocolV3PrinterTask2, while versions 2 and 5 both get
        // Printer48mm.
        if (protocolVersion >= 2) {
            return Printer48mm.getInstance();
        } else {
            return ProtocolV3PrinterTask2.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterGetters(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingsSender(protocolVersion);
    }
}
