package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型2816：与 DriverType4096 同组（RFID 按打印机信息判断）
 */
public class DriverType2816 extends DriverType4096 {

    public DriverType2816(int version) {
        super(version);
    }
}
