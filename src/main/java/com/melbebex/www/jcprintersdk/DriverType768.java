/*
 * Chooses the print task from the stored protocol version and builds new info and settings objects
 * with that version on each call. DriverType775 inherits these choices unchanged.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型768（768、769）：与 PrinterFactory 同系列，672点 11.81点/毫米
 */
public class DriverType768 extends PrinterAccessor {

    public DriverType768(int version) {
        protocolVersion = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        if (protocolVersion >= 2) {
            // Version 2 or higher returns SendPageController; lower values return NewPrintTask.
            return SendPageController.getInstance();
        } else {
            return NewPrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // Settings go through a new FirmwareUpdater built with the stored protocol version.
        return new FirmwareUpdater(protocolVersion);
    }
}
