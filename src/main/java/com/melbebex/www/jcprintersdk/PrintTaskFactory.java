/*
 * Chooses the print task for a connection mode: 1 gets the WiFi task's shared instance, every
 * other value gets NewPrintTask's.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * 按连接方式（0 蓝牙，1 WiFi）取打印任务
 */
public class PrintTaskFactory {

    public static PrintTask create(int mode) {
        if (mode == 1) {
            return WiFiPrintTask.getInstance();
        }
        return NewPrintTask.getInstance();
    }
}
