/*
 * Answers protocol-4 setting requests from the ConfigBean passed to setConfig instead of querying
 * the printer. The one exception is WiFi provisioning, which still sends the network name and
 * password through DataSend. Until setConfig is called, only print mode 1 is accepted and
 * provisioning returns -1.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 协议4打印机的设置：按打印机配置（ConfigBean）判断是否支持，与 PrinterInfoReader 相同
 */
public class PrinterSetter extends FirmwareUpdater {

    public ConfigBean config;

    public PrinterSetter() {
        // The protocol is fixed at 4 and passed to FirmwareUpdater.
        super(4);
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    /**
     * printerModel 第1位为模式1、第2位为模式2；没有配置时按模式1
     */
    @Override
    public int setPrintMode(int printMode, OutputStream os, InputStream is, Callback callback) {
        if (config == null || TextUtils.isEmpty(config.printerModel)) {
            return printMode == 1 ? 0 : -3;
        }
        // Example: with printerModel "01", printMode 2 checks charAt(1), finds '1' and returns 0,
        // while printMode 1 checks charAt(0), finds '0' and falls through to -3.
        if ((printMode == 1 || printMode == 2) && config.printerModel.charAt(printMode - 1) == '1') {
            return 0;
        }
        return -3;
    }

    /**
     * 配网：styleSupport 第3位为WiFi支持标志
     *
     * @return 0：成功，-1：失败或无配置，-3：不支持
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream os, InputStream is, Callback callback) {
        if (config == null || TextUtils.isEmpty(config.styleSupport)) {
            return -1;
        }
        // Only '0' at index 2 means unsupported; any other character lets the send go ahead.
        if (config.styleSupport.charAt(2) == '0') {
            return -3;
        }
        // The streams go straight to DataSend, and a false result from it maps to -1.
        return DataSend.printerSetterWifiNameAndWifiPasswordSend(os, is, wifiName, wifiPassword) ? 0 : -1;
    }
}
