/*
 * Relies wholly on PrinterModelHolder, passing the connection mode to it.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型774：按连接方式（0 蓝牙，1 WiFi）取打印任务、信息获取与设置
 */
public class DriverType774 extends PrinterModelHolder {

    public DriverType774(int mode) {
        super(mode);
    }
}
