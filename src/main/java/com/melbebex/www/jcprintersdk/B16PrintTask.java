/*
 * Sends raster packets one at a time and pauses after each for a delay read from the packet's own
 * bytes. The print-permission check is passed straight to DataSend, and the shared task comes from
 * getInstance.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * B16旧系列打印任务类。
 * 逐行发送打印数据，每行发送后按数据中的长度值延迟。
 */
public class B16PrintTask extends BasePrintTask {
    public static B16PrintTask instance;

    public static B16PrintTask getInstance() {
        if (instance == null) {
            synchronized (B16PrintTask.class) {
                if (instance == null) {
                    instance = new B16PrintTask();
                }
            }
        }
        return instance;
    }


    @Override
    public int allowPrintClear(String hardwareVersion, OutputStream os, InputStream is, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(os, is, callback);
    }

    /**
     * 计算行数据发送后的延迟：
     * 第2字节为0x84时长度值取索引6，否则取索引9；
     * 长度值不为1时延迟为长度/2+1
     */
    public final long getLineDelay(RasterPage.PacketData data) {
        byte[] byteArray = data.bytes;
        long delay = byteArray[2] == (byte) 0x84 ? ByteUtil.byte2int(byteArray[6]) : ByteUtil.byte2int(byteArray[9]);
        // Example: a length byte of 10 gives 10/2+1 = 6 ms of sleep, a byte of 1 stays 1 ms, and 0
        // also gives 1 ms.
        return delay == 1 ? delay : delay / 2 + 1;
    }

    @Override
    public void writePacket(RasterPage.PacketData data) {
        try {
            // An IOException from the write skips the delay, is logged and is rethrown as a
            // communication exception.
            DataSend.writeData(outputStream, data.bytes);
            SystemClock.sleep(getLineDelay(data));
        } catch (IOException e) {
            LogFileUtils.w("B16PrintTask", "exception in LineData " + e.getMessage());
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

}
