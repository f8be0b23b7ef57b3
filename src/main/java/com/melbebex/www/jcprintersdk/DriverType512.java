/*
 * Chooses the print task, info getter and settings sender from the protocol version stored at
 * construction. The version is also copied into the public printerType field. DriverType513 keeps
 * the print task choice and the printerType field, and replaces only the getter and setter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型512：D11（512、514、1536，0x02xx/0x06xx 默认）
 */
public class DriverType512 extends PrinterAccessor {

    /**
     * 协议版本，Model1Printer/Model2Printer 按它选打印任务
     */
    public int printerType;

    public DriverType512(int version) {
        protocolVersion = version;
        // printerType starts equal to protocolVersion because both come from the same constructor
        // argument.
        printerType = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        if (protocolVersion >= 2) {
            // Version 2 or higher returns TrimPrintTask, the same task DriverType4096 uses; lower
            // values return D110PrintTask.
            return TrimPrintTask.getInstance();
        } else {
            return D110PrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl4(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new D11PrinterInfoSetter(protocolVersion);
    }
}
