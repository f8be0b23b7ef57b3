/*
 * Behaves like DriverType768 and adds a software version string. The string stays null until
 * setSoftwareVersion is called.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 驱动类型775：0x03xx 版本2及以上的默认
 */
public class DriverType775 extends DriverType768 {

    /**
     * 连接时取得的固件软件版本
     */
    public String softwareVersion;

    public DriverType775(int version) {
        super(version);
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
