/*
 * Chooses the collaborators for this printer family from the protocol version given to the
 * constructor. The print task comes from getInstance of one of two task classes. The info getter
 * and the settings object are new instances, built with that same version on each call.
 * DriverType260 inherits all of this unchanged.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型256（256~258，0x01xx 版本低于2的默认）
 */
public class DriverType256 extends PrinterAccessor {

    public DriverType256(int version) {
        protocolVersion = version;
    }

    /**
     * 协议版本2及以上走协议3的打印循环，需要协议3的打印任务
     */
    @Override
    public PrintTask getPrintTask() {
        // Version 2 or higher yields MarginPrintTask; anything lower, including 0 or negative
        // values, yields B3PrintTask.
        if (protocolVersion >= 2) {
            return MarginPrintTask.getInstance();
        } else {
            return B3PrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl2(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new SimplePrintTask(protocolVersion);
    }
}
