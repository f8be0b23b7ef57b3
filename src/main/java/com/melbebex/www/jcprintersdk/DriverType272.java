/*
 * Reuses DriverType1025's behaviour unchanged, forwarding the protocol version to it.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型272：与 DriverType1025 同为可获取打印机信息的机型
 */
public class DriverType272 extends DriverType1025 {

    public DriverType272(int version) {
        super(version);
    }
}
