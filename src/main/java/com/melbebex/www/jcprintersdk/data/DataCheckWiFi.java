/*
 * Wraps DataCheck and DataSend calls for the WiFi path so that each one returns a boolean or fills
 * a map instead of throwing. Both checks return false at once when isCancel is set, before any
 * bytes are sent or read. Both also turn failures into false. Printer exceptions reach the
 * callback only while the shared sAllowReportException flag is on.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 描述：WiFi 打印机与 DataCheck 不同的校验
 */
public class DataCheckWiFi {

    /**
     * 是否向回调上报打印机异常
     */
    public static volatile boolean sAllowReportException = false;

    /**
     * 每段数据的接收应答；已取消时不再等待
     */
    public static boolean printCheckData200(OutputStream os, InputStream is, PrintCallback callback, int index, boolean isCancel) {
        if (isCancel) {
            return false;
        }
        try {
            return DataCheck.printCheckData200(os, is, index, false);
        } catch (JCPrinter.PrinterException e) {
            if (sAllowReportException && callback != null) {
                // The error code is shifted right by 8 bits before it is reported.
                callback.onError(e.errorCode >> 8);
            }
            return false;
        }
    }

    /**
     * 发送作业状态指令（55 55 cmd 01 type），等待应答 55 55 cmd+1 01 type
     */
    public static boolean checkResponseData(int cmd, int type, OutputStream os, InputStream is, PrintCallback callback, boolean isCancel) {
        if (isCancel) {
            return false;
        }
        try {
            // Only a result of 0 counts as acknowledged. For example, cmd 0x10 expects a reply
            // frame built from 0x11 and the same type byte; any other result, or an IOException,
            // gives false.
            return DataSend.repeatRequestAndTimeoutWithRefuseProcessing(os, is, new byte[30], PrinterConstants.frame(cmd, type), PrinterConstants.frame(cmd + 1, type), PrinterConstants.FAILURE_RESPONSE, null, false) == 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取失败时的 RFID 参数
     */
    public static void setFailData(HashMap<String, Object> map) {
        map.putAll(RfidDataUtil.getDefaultRfidParam(true));
    }
}
