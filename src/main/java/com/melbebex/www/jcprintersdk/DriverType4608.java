package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型4608：与 DriverType4096 同组（RFID 按打印机信息判断）
 */
public class DriverType4608 extends DriverType4096 {

    public DriverType4608(int version) {
        super(version);
    }
}
