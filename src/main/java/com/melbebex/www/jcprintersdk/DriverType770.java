/*
 * Relies wholly on PrinterModelHolder, passing the connection mode to it.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型770：按连接方式（0 蓝牙，1 WiFi）取打印任务、信息获取与设置
 */
public class DriverType770 extends PrinterModelHolder {

    public DriverType770(int mode) {
        super(mode);
    }
}
