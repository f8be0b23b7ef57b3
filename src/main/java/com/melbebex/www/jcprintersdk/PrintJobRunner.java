/*
 * Polls the printer on a background thread while the volatile running flag is set, so
 * setRunning(true) must come before run or the loop exits at once. Each round sends heartBeatType
 * through DataSend and extracts the payload after the reply head. Status fields that changed since
 * the previous reply go to the callback. Three all-zero replies in a row, or any exception from
 * the exchange, end the loop through lost(), which closes the connection and notifies
 * onDisConnect.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.Arrays;

/**
 * 心跳任务：定时发送心跳（或状态）指令，把应答中的打印机状态交给回调，
 * 连续无应答或通讯异常时通知断开。开关关闭（打印、设置等交互进行中）时暂停。
 */
public class PrintJobRunner implements Runnable {

    private static final String TAG = "PrintJobRunner";

    /**
     * 心跳间隔
     */
    private static final long INTERVAL = 2000;

    /**
     * 连续无应答次数达到后判定断开
     */
    private static final int MAX_LOST_TIMES = 3;

    private final PrinterConnection connection;
    private final Callback callback;
    private final byte[] heartBeatType;
    private final int modelId;
    private final int connMode;
    private final int protocolVersion;

    private volatile boolean running;

    /**
     * 上一次上报的状态，按应答中的顺序：纸张、电量、盒盖、RFID、碳带 RFID、碳带、WiFi 信号、温度
     */
    private int[] lastStatus = new int[0];

    public PrintJobRunner(PrinterConnection connection, Callback callback, byte[] heartBeatType, int modelId, int connMode, int protocolVersion) {
        this.connection = connection;
        this.callback = callback;
        this.heartBeatType = heartBeatType;
        this.modelId = modelId;
        this.connMode = connMode;
        this.protocolVersion = protocolVersion;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        Logger.info(TAG, "run", "start, model:" + modelId + " mode:" + connMode + " version:" + protocolVersion);
        // 应答为请求指令 + 1
        byte[] responseHead = PrinterConstants.head(heartBeatType[2] + 1);
        int lostTimes = 0;
        while (running) {
            // While the switch is off, no request is sent and lostTimes keeps its count. The
            // thread checks again every 200 ms.
            if (!SwitchState.getInstance().getEnabled()) {
                SystemClock.sleep(200);
                continue;
            }
            byte[] data;
            try {
                data = DataSend.repeatRequestAndTimeoutProcessingForHeart(connection.getOutputStream(), connection.getInputStream(), new byte[64], heartBeatType);
            } catch (Exception e) {
                Logger.info(TAG, "run", "heartbeat error:" + e.getMessage());
                lost();
                break;
            }
            // setRunning(false) may arrive while the request blocks; checking here avoids
            // reporting a reply after a stop.
            if (!running) {
                break;
            }
            byte[] status = DataCheck.parseContainHeadData(data, responseHead);
            if (status != null) {
                lostTimes = 0;
                report(status);
            } else if (Arrays.equals(data, new byte[data.length])) {
                lostTimes++;
                if (lostTimes >= MAX_LOST_TIMES) {
                    Logger.info(TAG, "run", "no heartbeat response");
                    lost();
                    break;
                }
            } else {
                // Any other non-empty reply without the expected head, such as a generic busy
                // frame, still proves the link is alive, so the count restarts.
                lostTimes = 0;
            }
            SystemClock.sleep(INTERVAL);
        }
        Logger.info(TAG, "run", "end");
    }

    /**
     * 只上报变化了的状态
     */
    private void report(byte[] status) {
        // On the first call lastStatus is empty, so every field present is reported. Indexes
        // beyond 7 are stored but never reported.
        if (callback == null) {
            return;
        }
        int[] values = new int[status.length];
        for (int i = 0; i < status.length; i++) {
            values[i] = ByteUtil.byte2int(status[i]);
            if (i < lastStatus.length && lastStatus[i] == values[i]) {
                continue;
            }
            switch (i) {
                case 0:
                    callback.onPaperStatus(values[i]);
                    break;
                case 1:
                    callback.onElectricityChange(values[i]);
                    break;
                case 2:
                    callback.onCoverStatus(values[i]);
                    break;
                case 3:
                    callback.onRfidReadStatus(values[i]);
                    break;
                case 4:
                    callback.onRibbonRfidReadStatus(values[i]);
                    break;
                case 5:
                    callback.onRibbonStatus(values[i]);
                    break;
                case 6:
                    // The RSSI is passed as the raw signed byte, not the unsigned value in values.
                    callback.wifiRssi(status[i]);
                    break;
                case 7:
                    callback.onTemp(values[i]);
                    break;
                default:
                    break;
            }
        }
        // The whole array is replaced, so a shorter reply makes its missing fields count as
        // changed when a longer reply follows.
        lastStatus = values;
    }

    private void lost() {
        running = false;
        // Close and onDisConnect happen only while the connection is still available, so a
        // connection already closed elsewhere is not reported again.
        if (connection == null || !connection.isAvailable()) {
            return;
        }
        connection.close();
        if (callback != null) {
            callback.onDisConnect();
        }
    }
}
