package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;

/**
 * WiFi 打印机搜索回调
 */
public interface ScanCallback {
    /**
     * 搜索到打印机
     */
    void onScan(PrinterDevice device);

    /**
     * 搜索结束
     */
    void onFinish();
}
