/*
 * Declares the calls a page can make to the printing plugin: SDK setup and reset, Bluetooth
 * discovery and device lists, Wi-Fi configuration, opening and closing a printer, running a print
 * job, building a label through drawing calls, previewing it, and debug logging. Most methods
 * report through a JSCallback. isConnected, generateLabelJson and generatePrintPreviewImage return
 * a JSONObject directly.
 */
package com.ixlebex.jcsdk;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

/**
 * 打印插件对 uni-app 页面提供的方法
 */
public interface IModule {
    void initSDK();

    void resetSDK();

    void startBluetoothDevicesDiscovery();

    void stopBluetoothDevicesDiscovery();

    void onBluetoothDeviceFound(JSCallback callback);

    void configWifi(JSONObject options, JSCallback callback);

    void getWifiDevices(JSCallback callback);

    void getBluetoothDevices(JSCallback callback);

    void getBluetoothDevicesWithName(JSONObject option, JSCallback callback);

    void didReadPrintCountInfo(JSCallback callback);

    void didReadPrintErrorInfo(JSCallback callback);

    void openPrinterByDevice(JSONObject options, JSCallback jsCallback);

    void close();

    JSONObject isConnected();

    void startJob(JSONObject options, JSCallback startJobCallback);

    void printData(JSONObject options, JSONObject config, JSCallback commitDataCallback);

    void cancelJob(JSCallback callback);

    void initDrawingBoard(JSONObject params);

    void drawLabelText(JSONObject params);

    void drawLabelBarCode(JSONObject params);

    void drawLabelQrCode(JSONObject params);

    void drawLabelLine(JSONObject params);

    void drawLabelGraph(JSONObject params);

    void drawLabelImage(JSONObject params);

    JSONObject generateLabelJson();

    JSONObject generatePrintPreviewImage(JSONObject params);

    void enableDebugLog();
}
