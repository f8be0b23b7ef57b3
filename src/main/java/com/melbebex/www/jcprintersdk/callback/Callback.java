package com.melbebex.www.jcprintersdk.callback;

/**
 * 打印机连接与状态回调
 */
public interface Callback {
    /**
     * 连接成功
     * @param address 打印机地址（蓝牙 mac 或 IP）
     * @param type    连接方式：0 蓝牙，1 WiFi
     */
    void onConnectSuccess(String address, int type);

    /**
     * 连接断开
     */
    void onDisConnect();

    /**
     * 纸张状态
     */
    void onPaperStatus(int paperStatus);

    /**
     * 电量变化
     */
    void onElectricityChange(int powerLevel);

    /**
     * 盒盖状态
     */
    void onCoverStatus(int coverStatus);

    /**
     * 标签 RFID 读取状态
     */
    void onRfidReadStatus(int rfidReadStatus);

    /**
     * 碳带 RFID 读取状态
     */
    void onRibbonRfidReadStatus(int ribbonRfidReadStatus);

    /**
     * 碳带状态
     */
    void onRibbonStatus(int ribbonStatus);

    /**
     * WiFi 信号强度
     */
    void wifiRssi(int rssi);

    /**
     * 固件异常
     */
    void onFirmErrors();

    /**
     * 打印头温度
     */
    void onTemp(int temp);
}
