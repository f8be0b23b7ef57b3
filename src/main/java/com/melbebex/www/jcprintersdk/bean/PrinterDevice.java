/*
 * Stores the name, IP and connection address exactly as passed to the constructor. The fields are
 * public and can be reassigned, so the getters return whatever was last set.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 搜索到的打印机
 */
public class PrinterDevice {
    /**
     * 打印机名称
     */
    public String deviceName;
    /**
     * 打印机 IP
     */
    public String deviceIp;
    /**
     * 连接用的地址（WiFi 打印机为 IP）
     */
    public String deviceAddress;

    public PrinterDevice(String deviceName, String deviceIp, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceIp = deviceIp;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
