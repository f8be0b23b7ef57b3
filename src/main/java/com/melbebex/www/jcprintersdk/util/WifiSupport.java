/*
 * Tells whether Wi-Fi is switched on through the application context's WifiManager; if no manager
 * is returned, the answer is false.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFi 状态
 */
public class WifiSupport {

    /**
     * WiFi 是否打开
     */
    public static boolean isOpenWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
