/*
 * Sends the WiFi print-start request and the density and label-type queries, leaving retries,
 * timeouts and reply matching to DataSend. Both info getters go through one private helper. That
 * helper builds a 55 55 40 query with a type byte and runs it while holding DataSend.sendDataLock.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 描述：WiFi 打印机与 DataSend 不同的发送
 */
public class DataSendWiFi {

    /**
     * 打印开始
     *
     * @return 0 成功，-1 等待，-2 忙碌，-3 失败，-4 无应答
     */
    public static int printStartInstructionSend(final OutputStream os, final InputStream is, PrintCallback callback) {
        try {
            // Result codes pass straight through from DataSend, and an IOException is mapped to
            // -1.
            return DataSend.printRepeatRequestAndTimeoutWithRefuseProcessing(os, is, new byte[30], PrinterConstants.PRINT_START, PrinterConstants.PRINT_START_SUCCESS, PrinterConstants.PRINT_START_WAIT, null, false);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 获取打印机浓度，返回应答数据
     */
    public static byte[] printerDensityGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        // Type byte 1 is used here for density, while the label getter below uses 3.
        return printerInfoGetterInstructionSend(1, os, inputStream, correctData, responseInstructionLength, callback, isHalfDisconnect);
    }

    /**
     * 获取标签类型，返回应答数据
     */
    public static byte[] printerLabelGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        return printerInfoGetterInstructionSend(3, os, inputStream, correctData, responseInstructionLength, callback, isHalfDisconnect);
    }

    private static byte[] printerInfoGetterInstructionSend(int type, final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        // If the exchange throws, this 20-byte buffer is returned as it stands and may still hold
        // zeros.
        byte[] data = new byte[20];
        try {
            // Holding this lock keeps the request and its reply from interleaving with other code
            // that sends under the same lock.
            synchronized (DataSend.sendDataLock) {
                return DataSend.repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(type), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            // The exception is only printed; the caller cannot tell a failed exchange from a reply
            // except by the buffer contents.
            e.printStackTrace();
        }
        return data;
    }
}
