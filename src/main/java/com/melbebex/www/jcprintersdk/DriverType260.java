/*
 * Behaves exactly like DriverType256, forwarding the protocol version to its constructor.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型260（260、262，0x01xx 版本2及以上的默认）
 */
public class DriverType260 extends DriverType256 {

    public DriverType260(int version) {
        super(version);
    }
}
