/*
 * Builds printer command frames and exchanges them over a raw OutputStream/InputStream pair,
 * turning replies into status codes, parsed beans or raw reply buffers. Each frame starts with
 * 0x55 0x55, then a command byte, a payload length, the payload, one XOR checksum over command,
 * length and payload, and 0xAA 0xAA; the public senders build such a frame and hand it to one of
 * the shared retry helpers. Those helpers drain stale input, write, poll the stream in 10 ms steps
 * for about 500 ms, read, and test the reply for expected, refusal, failure or busy patterns from
 * PrinterConstants, giving up after sRepeatRequestCounts tries unless a caller passes its own
 * count. Results come back as small ints (0 for success, negatives or numeric codes otherwise), as
 * reply buffers, or as a thrown JCPrinter.PrinterException. Multi-step exchanges hold sendDataLock
 * so another thread cannot take a reply meant for them, while writeData and readData also
 * synchronize on the class monitor.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.Logger;
import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * 描述：发送数据的处理类
 */
public class DataSend {

    /**
     * Log tag for every Logger call in this class. Of the statics below, TIME_OUT is the number of
     * 10 ms listening polls of one wait for a reply, and sRepeatRequestCounts is
     * public and mutable and is re-read by each retry loop's condition on every pass, so changing
     * it also affects loops already running. sendDataLock is the monitor that callers hold across
     * a request and its reply.
     */
    private static final String TAG = "DataSend";

    /**
     * 超时时间
     */
    private static final int TIME_OUT = 50;

    /**
     * 重发命令的次数
     */
    public static int sRepeatRequestCounts = 10;

    /**
     * 是否取消打印
     */
    public static volatile boolean sCancelJob = false;

    /**
     * 发送锁
     */
    public static Object sendDataLock = new Object();

    /**
     * 获取按键对应的功能
     *
     * @param os
     * @param inputStream
     */
    public static KeyFunctionBean getKeyFunction(final OutputStream os, final InputStream inputStream) {
        // Fixed query frame: command 0x09, length 2, payload 0x02 0x01, and checksum 0x09 ^ 0x02 ^
        // 0x02 ^ 0x01 = 0x08.
        byte[] requestData = {0x55, 0x55, 0x09, 0x02, 0x02, 0x01, 0x08, (byte) 0xAA, (byte) 0xAA};
        // Forty bytes must hold the whole reply, because the reader used below keeps appending
        // into this one buffer until it sees a complete frame.
        byte[] bytes = new byte[40];
        KeyFunctionBean bean = new KeyFunctionBean();
        // Held for the whole exchange and parse so no other thread's request can consume this
        // reply.
        synchronized (sendDataLock) {
            try {
                byte[] correctData = PrinterConstants.KEY_FUNCTION_RESPONSE;
                // The frame-assembling overload returns this same buffer, holding a matched reply,
                // a failure or busy reply, or whatever was left after the last try.
                byte[] data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, bytes, requestData, correctData, null, false);
                // Position of the expected reply header; every field offset below counts from it,
                // so stray bytes in front of the frame do not shift the parse.
                int correctDataIndex = DataResloveUtil.getByteIndexOf(data, correctData);
                if (correctDataIndex != -1) {
                    //拿到数据长度
                    byte dataLength = data[correctDataIndex + 3];
                    //获取按钮功能，返回Map
                    TreeMap<Integer, Integer> buttonFunction = new TreeMap<>();
                    // Byte +3 is the payload length; the payload starts at +4 with one leading
                    // byte, then key and function pairs from +5. With length 5 the array gets 4
                    // slots and the loop reads two pairs, bytes +5,+6 and +7,+8.
                    int buttonFunctionArr[] = new int[dataLength - 1];
                    for (int i = 0; i < (dataLength - 1) / 2; i++) {
                        //对应按钮
                        buttonFunctionArr[2 * i] = ByteUtil.byte2int(data[i * 2 + 1 + correctDataIndex + 4]);
                        //按钮对应功能
                        buttonFunctionArr[2 * i + 1] = ByteUtil.byte2int(data[i * 2 + 2 + correctDataIndex + 4]);
                        // The TreeMap keeps keys sorted; a key that appears twice in the reply
                        // keeps its last function.
                        buttonFunction.put(buttonFunctionArr[2 * i], buttonFunctionArr[2 * i + 1]);
                    }
                    // State 0 is set only after the full pair loop has run.
                    bean.state = 0;
                    bean.keyFunction = buttonFunction;
                } else {
                    // When neither the expected reply nor a failure reply is present, state keeps
                    // the KeyFunctionBean default, and the return below passes that back
                    // unchanged.
                    if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                        bean.state = -3;
                    }
                }
                return bean;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when an exception escapes the exchange or the parse, for example an offset
        // past the end of a short reply.
        bean.state = -1;
        return bean;
    }

    /**
     * 设置按键功能
     *
     * @param keyFunction   按键功能
     * @param os            OutputStream
     * @param inputStream   InputStream
     * @return
     */
    public static int setKeyFunction(int[] keyFunction, final OutputStream os, final InputStream inputStream) {
        //获取长度
        int keyFunctionLength = keyFunction.length + 1;

        //校验位
        int xor = keyFunctionLength ^ 0x08;

        // The payload is a leading 1 followed by one byte per entry, which is why the length byte
        // is keyFunction.length + 1 and the checksum seed is that length XOR 0x08 (command 0x09
        // XOR the leading 0x01). For {1, 2}: length 3, checksum 3 ^ 0x08 ^ 1 ^ 2 = 0x08.
        ArrayList<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x55);
        dataList.add((byte) 0x55);
        dataList.add((byte) 0x09);
        dataList.add((byte) (keyFunction.length + 1));
        dataList.add((byte) 1);
        for (int i = 0; i < keyFunction.length; i++) {
            // Each entry is cut to its low byte both in the frame and in the checksum, so values
            // above 255 wrap.
            dataList.add((byte) keyFunction[i]);
            xor = xor ^ (byte) keyFunction[i];
        }
        dataList.add((byte) xor);
        dataList.add((byte) 0xaa);
        dataList.add((byte) 0xaa);

        // Copies the boxed list into the plain array that writeData needs.
        byte[] validData = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            validData[i] = dataList.get(i);
        }
        // Scratch space only; the helper reads each reply into its own array sized to the bytes
        // available.
        byte[] dataResult = new byte[20];
        try {
            // Runs without sendDataLock. Returns 0 accepted, -1 refused, -3 failure reply, -2
            // busy, -4 when no try gave a recognised reply; -1 also when an exception is caught.
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, dataResult, validData, PrinterConstants.KEY_FUNCTION_SET_SUCCESS, PrinterConstants.KEY_FUNCTION_SET_REFUSE, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 查询打印密度
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static int getPrintQuality(final OutputStream os, final InputStream inputStream) {
        // Checksum 0x0F = 0x0D ^ 0x02 ^ 0x01 ^ 0x01 over command, length and the two payload
        // bytes.
        byte[] requestData = {0x55, 0x55, 0x0d, 0x02, 0x01, 0x01, 0x0f, (byte) 0xAA, (byte) 0xAA};
        byte[] bytes = new byte[20];
        synchronized (sendDataLock) {
            try {
                byte[] correctData = PrinterConstants.PRINT_QUALITY_RESPONSE;
                // Uses the frame-assembling reader, so the 20-byte buffer fills across several
                // stream reads until one complete frame is present.
                byte[] data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, bytes, requestData, correctData, null, false);
                int correctDataIndex = DataResloveUtil.getByteIndexOf(data, correctData);
                if (correctDataIndex != -1) {
                    //拿到打印密度
                    return data[correctDataIndex + 5];
                } else {
                    // An explicit failure reply gives -3 and no matching reply gives -1; a caught
                    // exception also ends in -1.
                    if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                        return -3;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    /**
     * 查询打印机时间
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static PrinterTimeBean getPrinterTime(final OutputStream os, final InputStream inputStream) {
        // Checksum 0x06 = 0x07 ^ 0x02 ^ 0x02 ^ 0x01. This query runs without sendDataLock, unlike
        // the key and density queries.
        byte[] requestData = {0x55, 0x55, 0x07, 0x02, 0x02, 0x01, 0x06, (byte) 0xAA, (byte) 0xAA};
        byte[] bytes = new byte[40];
        PrinterTimeBean printerTimeBean = new PrinterTimeBean();
        try {
            byte[] correctData = PrinterConstants.PRINTER_TIME_RESPONSE;
            // Frame-assembling reader; on success the returned array is the 40-byte buffer above.
            byte[] data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, bytes, requestData, correctData, null, false);
            int correctDataIndex = DataResloveUtil.getByteIndexOf(data, correctData);
            if (correctDataIndex != -1) {
                //拿到时间
                int year =  ByteUtil.byte2int(data[correctDataIndex + 5]) * 256 + ByteUtil.byte2int(data[correctDataIndex + 6]);
                int month =  ByteUtil.byte2int(data[correctDataIndex + 7]);
                int day =  ByteUtil.byte2int(data[correctDataIndex + 8]);
                int hour =  ByteUtil.byte2int(data[correctDataIndex + 9]);
                int minute =  ByteUtil.byte2int(data[correctDataIndex + 10]);
                int seconds =  ByteUtil.byte2int(data[correctDataIndex + 11]);
                printerTimeBean.year = year;
                printerTimeBean.month = month;
                printerTimeBean.day = day;
                printerTimeBean.hour = hour;
                printerTimeBean.minute = minute;
                printerTimeBean.second = seconds;
                // State 0 only for a parsed reply.
                printerTimeBean.state = 0;
                return printerTimeBean;
            } else {
                // A failure reply sets -3; any other reply keeps the PrinterTimeBean default
                // state.
                if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    printerTimeBean.state = -3;
                }
                return printerTimeBean;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only reached after an exception, such as a reply too short for the +11 offset.
        printerTimeBean.state = -1;
        return printerTimeBean;
    }

    /**
     * 设置打印机时间
     * @param value int[] 时间对象
     * @param os
     * @param inputStream
     */
    public static int setPrinterTime(int[] value, final OutputStream os, final InputStream inputStream) {
        // value must hold at least six entries in the order year, month, day, hour, minute,
        // second; this indexing runs before the try, so a shorter array throws out of the method.
        int year = value[0];
        // The year is sent high byte first: 258 becomes 0x01 and 0x02.
        int yearA = (byte) (year / 256);
        int yearB = (byte) (year % 256);
        int month = value[1];
        int day = value[2];
        int hour = value[3];
        int minute = value[4];
        int seconds = value[5];
        // Command 0x07 with an 8-byte payload (0x01, then seven time bytes); the 0x0E folded into
        // the checksum is 0x07 ^ 0x08 ^ 0x01.
        byte[] requestData = {0x55, 0x55, 0x07, 0x08, 0x01, (byte) yearA, (byte) yearB,
                (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) seconds,
                (byte) (0x0E ^ yearA ^ yearB ^ month ^ day ^ hour ^ minute ^ seconds), (byte) 0xAA, (byte) 0xAA};
        byte[] bytes = new byte[20];
        synchronized (sendDataLock) {
            try {
                byte[] correctData = PrinterConstants.PRINTER_TIME_SET_SUCCESS;
                // Returns 0, -1 refused, -3 failure, -2 busy or -4 after all tries; a caught
                // exception gives -1.
                return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, bytes, requestData, correctData, PrinterConstants.PRINTER_TIME_SET_REFUSE, null, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * 设置标签纸张
     *
     * @param isInfraredPaper 纸张参数
     * @param os              OutputStream
     * @param inputStream     InputStream
     * @return
     */
    public static int setLabelMaterial(final int isInfraredPaper, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        byte[] data = new byte[20];
        // 0x2C is command 0x2D XOR length 0x01, so the checksum reduces to 0x2C ^ value.
        byte[] requestData = new byte[]{0x55, 0x55, 0x2d, 0x01, (byte) isInfraredPaper, (byte) (0x2c ^ isInfraredPaper), (byte) 0xAA, (byte) 0xAA};
        try {
            // With isHalfDisconnect true each reply is also handed to
            // DataProcess.electricityChangeProcess together with callback.
            //返回指令
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.LABEL_MATERIAL_SET_SUCCESS, PrinterConstants.LABEL_MATERIAL_SET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            // callback must be non-null here because an IOException calls it directly; other
            // exceptions are not caught and leave the method.
            callback.onDisConnect();
        }
        return -1;
    }

    /**
     * 设置打印模式
     *
     * @param printMode   打印模式 1 或 2
     * @param os          OutputStream
     * @param inputStream InputStream
     */
    public static int setPrintMode(final int printMode, final OutputStream os, final InputStream inputStream, Callback callback) {
        byte[] data = new byte[20];
        byte[] requestData;
        // Only modes 1 and 2 map to prebuilt frames; any other value returns -3 without touching
        // the streams, the same code the helper gives for a failure reply.
        if (printMode == 1) {
            requestData = PrinterConstants.PRINT_MODE_ONE;
        } else if (printMode == 2) {
            requestData = PrinterConstants.PRINT_MODE_TWO;
        } else {
            return -3;
        }
        try {
            // This helper returns -1 both for refusal and for running out of tries, and -2 for
            // busy; power-change processing is switched off here.
            //返回指令
            return repeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.PRINT_MODE_SET_SUCCESS, PrinterConstants.PRINT_MODE_SET_REFUSE, callback, false);
        } catch (IOException e) {
            // callback must be non-null for this disconnect notice.
            callback.onDisConnect();
        }
        return -1;
    }

    /**
     * 连接打印机
     *
     * @param os       OutputStream
     * @param is       InputStream
     * @param callback 回调接口
     */
    public static int printerConnectInstructionSend(final OutputStream os, final InputStream is, Callback callback, boolean isHalfDisconnect) {
        byte[] data = new byte[20];
        try {
            // The connect helper accepts several success patterns and reports busy before refusal.
            // An IOException gives -1, the same value as a refusal or no reply.
            //返回指令
            return repeatRequestAndTimeoutWithRefuseProcessingForConnect(os, is, data, PrinterConstants.CONNECT, PrinterConstants.CONNECT_SUCCESS, PrinterConstants.CONNECT_REFUSE, PrinterConstants.BUSY_RESPONSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取连接协议
     *
     * @param os
     * @param is
     */
    public static byte[] getConnectProtocol(final OutputStream os, final InputStream is) {
        byte[] data = new byte[20];
        try {
            // Keeps resending until a reply contains the protocol pattern and returns the buffer;
            // after all tries it is all zeros. A stream failure becomes PrinterException 5632
            // instead of a return value.
            return repeatRequestAndCheckAlways(os, is, data, PrinterConstants.CONNECT, PrinterConstants.CONNECT_PROTOCOL_RESPONSE);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * 获取打印机配置数据
     *
     * @param os
     * @param is
     */
    public static byte[] getPrinterConfigData(final OutputStream os, final InputStream is) {
        byte[] data = new byte[120];
        try {
            // The reply is read into this 120-byte buffer in a single read, so anything longer
            // stays in the stream for the next exchange.
            return repeatRequestAndCheckAlways(os, is, data, PrinterConstants.GET_PRINTER_CONFIG, PrinterConstants.PRINTER_CONFIG_RESPONSE);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * 获取打印机状态数据
     *
     * @param os
     * @param is
     */
    public static byte[] getPrinterStatusData(final OutputStream os, final InputStream is) {
        byte[] data = new byte[80];
        try {
            return repeatRequestAndCheckAlways(os, is, data, PrinterConstants.GET_PRINTER_STATUS, PrinterConstants.PRINTER_STATUS_RESPONSE);
        } catch (IOException e) {
            // On a stream error the buffer is returned in whatever state the helper left it
            // instead of throwing like the two methods above.
            return data;
        }
    }

    /**
     * 获取打印机信息
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     */
    public static byte[] getPrinterInformation(final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        byte[] data = new byte[80];
        synchronized (sendDataLock) {
            try {
                // Held under sendDataLock; an IOException returns the buffer, which the
                // frame-assembling reader may have partly filled.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, PrinterConstants.GET_PRINTER_INFORMATION, PrinterConstants.PRINTER_INFORMATION_RESPONSE, callback, isHalfDisconnect);
            } catch (IOException e) {
                e.printStackTrace();
                return data;
            }
        }
    }

    /**
     * 获取音量等级
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     */
    public static byte[] getVolumeLevel(final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        byte[] data = new byte[20];
        try {
            // Runs without sendDataLock, unlike getPrinterInformation; the same 20-byte buffer is
            // returned in every path.
            return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, PrinterConstants.GET_VOLUME_LEVEL, PrinterConstants.VOLUME_LEVEL_RESPONSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * 打印
     *
     * @param times       次数
     * @param os          OutputStream
     * @param inputStream InputStream
     */
    public static int printTimesInstructionSend(int times, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        // The frame comes from DataGenerator.generateSendPrintQuantity.
        byte[] data = new byte[30];

        try {
            //发送打印份数 返回的指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, DataGenerator.generateSendPrintQuantity(times), PrinterConstants.PRINT_QUANTITY_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 允许打印清除指令
     *
     * @param os
     * @param is
     * @return
     */
    public static int allowPrintClearInstructionSend(final OutputStream os, final InputStream is, PrintCallback callback) {
        byte[] data = new byte[20];
        try {
            // Same result codes as the quantity sender: 0, -3, 5632 or a thrown PrinterException,
            // with -1 for a stream error.
            return repeatRequestAndTimeoutProcessing(os, is, callback, data, PrinterConstants.ALLOW_PRINT_CLEAR, PrinterConstants.ALLOW_PRINT_CLEAR_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 打印开始
     *
     * @param os
     * @param is
     * @return
     */
    public static int printStartInstructionSend(final OutputStream os, final InputStream is) {
        byte[] data = new byte[30];
        try {
            // sendPrintStart never returns non-zero: every failure is thrown, and a stream error
            // is rethrown here as PrinterException 5888.
            return sendPrintStart(os, is, data, PrinterConstants.PRINT_START, PrinterConstants.PRINT_START_SUCCESS, PrinterConstants.PRINT_START_WAIT);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5888);
        }
    }

    /**
     * 打印开始版本3
     * @param os
     * @param is
     * @param horizontalOffset 水平偏移量-发送16进制
     * @return
     */
    public static int printStartInstructionSendV3(final OutputStream os, final InputStream is, int horizontalOffset) {
        // The lock covers frame building and the whole start exchange.
        synchronized (sendDataLock) {
            byte[] data = new byte[30];
            try {
                // The offset is split high then low with integer division: 300 gives 0x01 and
                // 0x2C, and the checksum is 0x01 ^ 0x02 ^ 0x01 ^ 0x2C = 0x2E. Negative offsets
                // truncate toward zero, so -1 gives 0x00 and 0xFF.
                byte bA = (byte) (horizontalOffset / 256);
                byte bB = (byte) (horizontalOffset % 256);
                byte check = (byte) (0x01 ^ 0x02 ^ bA ^ bB);
                byte[] dataSend = new byte[]{0x55, 0x55, 0x01, 0x02, bA, bB, check, (byte) 0xAA, (byte) 0xAA};
                return sendPrintStart(os, is, data, dataSend, PrinterConstants.PRINT_START_SUCCESS, PrinterConstants.PRINT_START_WAIT);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * 打印开始版本4
     * @param os
     * @param is
     * @param horizontalOffset 水平偏移量-发送16进制
     * @param verticalOffset 垂直偏移量-发送16进制
     * @return
     */
    public static int printStartInstructionSendV4(final OutputStream os, final InputStream is, int horizontalOffset, int verticalOffset) {
        synchronized (sendDataLock) {
            byte[] data = new byte[30];
            try {
                byte bA = (byte) (horizontalOffset / 256);
                byte bB = (byte) (horizontalOffset % 256);
                byte dA = (byte) verticalOffset;
                // Four zero bytes sit between the horizontal and vertical offsets; they drop out
                // of the XOR, so the checksum only needs command 0x01, length 0x07 and the three
                // non-zero fields. Only the low 8 bits of verticalOffset are sent.
                byte check = (byte) (0x01 ^ 0x07 ^ bA ^ bB ^ dA);
                byte[] dataSend = new byte[]{0x55, 0x55, 0x01, 0x07, bA, bB, 0x00, 0x00, 0x00, 0x00, dA, check, (byte) 0xAA, (byte) 0xAA};
                return sendPrintStart(os, is, data, dataSend, PrinterConstants.PRINT_START_SUCCESS, PrinterConstants.PRINT_START_WAIT);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * 打印开始版本5
     * @param os
     * @param is
     * @param horizontalOffset 水平偏移量-发送16进制
     * @param verticalOffset   垂直偏移量-发送16进制
     * @param printDirection   打印方向-发送16进制
     * @return
     */
    public static int printStartInstructionSendV5(final OutputStream os, final InputStream is, int horizontalOffset, int verticalOffset, int printDirection) {
        synchronized (sendDataLock) {
            byte[] data = new byte[30];
            try {
                byte bA = (byte) (horizontalOffset / 256);
                byte bB = (byte) (horizontalOffset % 256);
                byte dA = (byte) (verticalOffset);
                byte dir = (byte) printDirection;
                // Same layout as version 4 with one more direction byte, so the length becomes 8
                // and the frame 15 bytes.
                byte check = (byte) (0x01 ^ 0x08 ^ bA ^ bB ^ dA ^ dir);
                byte[] dataSend = new byte[]{0x55, 0x55, 0x01, 0x08, bA, bB, 0x00, 0x00, 0x00, 0x00, dA, dir, check, (byte) 0xAA, (byte) 0xAA};
                return sendPrintStart(os, is, data, dataSend, PrinterConstants.PRINT_START_SUCCESS, PrinterConstants.PRINT_START_WAIT);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }


    /**
     * Sends the start frame up to sRepeatRequestCounts times and returns 0 only when a reply
     * contains correctData; every other outcome is an exception. Each try drains stale input,
     * writes, waits about 500 ms and reads into data from offset 0.
     */
    private static int sendPrintStart(final OutputStream outputStream, final InputStream inputStream, byte[] data, byte[] requestData, byte[] correctData, byte[] errorData) throws IOException {
        int count = 0;
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, requestData);

            if (waitResponse(inputStream)) {
                // count keeps the largest single read across tries, which separates a printer that
                // never sent a byte from one that answered with something else.
                count = Math.max(count, readData(inputStream, data));

                // 解析异常并抛出
                int errorCode = DataProcess.parseException(data);
                if (errorCode != 0) {
                    throw new JCPrinter.PrinterException(errorCode);
                }

                if (DataCheck.isContainData(data, correctData)) {
                    return 0;
                }

                // A busy reply stops at once with 2306 instead of trying again.
                if (DataCheck.isContainData(data, PrinterConstants.BUSY_RESPONSE)) {
                    throw new JCPrinter.PrinterException(2306);
                }
            }
        }

        // No bytes on any try throws 5635; bytes that never matched fall through to the 2306 below
        // after the last buffer is logged.
        if (count == 0) {
            throw new JCPrinter.PrinterException(5635);
        }

        Logger.log(TAG, "sendPrintStart", "发送总开始读取到数据-进入忙碌-读取到的数据：" + ByteUtil.toHexLog(data));

        throw new JCPrinter.PrinterException(2306);
    }

    /**
     * 查询是否空闲
     *
     * @return
     */
    public static boolean getPrinterQueryIsFree(final OutputStream os, final InputStream inputStream) {
        int count = 30;
        byte[] data = new byte[count];

        try {
            // The four-argument helper stops at the first reply of any content, so this checks one
            // answer against the free pattern; with no reply the buffer is zero or stale and the
            // result is false unless it already held the pattern.
            repeatRequestAndTimeoutProcessing(os, inputStream, data, PrinterConstants.QUERY_PRINTER_FREE);
        } catch (IOException e) {
            return false;
        }

        return DataCheck.isContainData(data, PrinterConstants.PRINTER_FREE_RESPONSE);
    }

    /**
     * 页开始指令，区分错误码
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static int printPageStartInstructionSendDivideError(final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];
        try {
            // Only PrinterException 2048 passes through as its own code; any other device error
            // and any stream error become 5632. Codes the helper returns without throwing, such as
            // -3 or its mapped exhausted code, pass through unchanged.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, os, inputStream, callback, data, PrinterConstants.PAGE_START, PrinterConstants.PAGE_START_SUCCESS, PrinterConstants.PAGE_START_WAIT);
        } catch (JCPrinter.PrinterException e) {
            if (e.errorCode == 2048) {
                return e.errorCode;
            }
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    //region 纸张压缩
    /**
     * 发送纸张压缩
     *
     * @param compressMode 模式
     * @param gapMax       间隙最大值
     * @param direction    方向
     * @param os
     * @param inputStream
     */
    public static int sendCompressMode(final int compressMode, String gapMax, final int direction, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[11];
        try {
            // gapMax is parsed as a decimal string; a malformed string throws
            // NumberFormatException, which the IOException catch below does not handle.
            double length = Double.parseDouble(gapMax);
            //缝隙最大值
            int gapMaxValue = (int) (length * 100);
            //转换出16进制
            byte[] trueGapMax = new byte[]{(byte) (gapMaxValue / 100), (byte) (gapMaxValue % 100)};
            // The gap is scaled by 100 and split by quotient and remainder of 100: "2.5" becomes
            // 250, sent as 2 and 50. The checksum seed 0x03 is command 0x07 XOR length 0x04;
            // success is judged against PAGE_SIZE_RESPONSE.
            byte[] requestData = new byte[]{0x55, 0x55, 0x07, 0x04, (byte) compressMode, trueGapMax[0], trueGapMax[1], (byte) direction, (byte) (0x03 ^ compressMode ^ trueGapMax[0] ^ trueGapMax[1] ^ direction), (byte) 0xAA, (byte) 0xAA};
            //返回指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, requestData, PrinterConstants.PAGE_SIZE_RESPONSE);
        } catch (IOException e) {
            // A stream failure is reported as 5632, the same code the helper returns after all
            // tries.
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    /**
     * Wraps n compressed bytes in a variable-length frame of n + 10 bytes: header, command 0x87, a
     * two-byte length, a two-byte endIndex, the n bytes, checksum and 0xAA 0xAA. The length field
     * counts endIndex plus payload, so n = 3 gives 5, sent as 0x00 0x05.
     */
    public static byte[] getCompressCommand(byte[] bytes, int endIndex) {
        byte[] compressCommand = new byte[bytes.length + 10];
        // 压缩指令是变长指令，开头为5555,指令类型,2个字节的长度
        compressCommand[0] = 0x55;
        compressCommand[1] = 0x55;
        compressCommand[2] = (byte) 0x87;
        int compressLength = bytes.length + 2;
        compressCommand[3] = (byte) (compressLength / 256);
        compressCommand[4] = (byte) (compressLength % 256);
        // 2个字节表示压缩结束的数据index
        compressCommand[5] = (byte) (endIndex / 256);
        compressCommand[6] = (byte) (endIndex % 256);

        // The checksum starts from the command, length and endIndex bytes and the copy loop then
        // folds in each payload byte.
        byte checksum = (byte) (compressCommand[2] ^ compressCommand[3] ^ compressCommand[4] ^ compressCommand[5] ^ compressCommand[6]);

        for (int i = 0; i < bytes.length; i++) {
            compressCommand[i + 7] = bytes[i];
            checksum = (byte) (checksum ^ bytes[i]);
        }
        // 结束标识
        compressCommand[9 + bytes.length] = (byte) 0xAA;
        compressCommand[8 + bytes.length] = (byte) 0xAA;

        // The checksum lands at 7 + n, right before the two terminators, so the order of these
        // last three stores does not matter.
        compressCommand[7 + bytes.length] = checksum;
        return compressCommand;
    }

    /**
     * Sends the connect frame once as a keep-alive and returns the raw reply, or a zeroed buffer
     * when nothing came back.
     */
    public static byte[] getHeartConnect(OutputStream os, InputStream inputStream) {
        byte[] heartData = new byte[20];
        try {
            synchronized (DataSend.sendDataLock) {
                // A short pause before writing; sendDataLock keeps another exchange from taking
                // this reply.
                SystemClock.sleep(10);
                DataSend.writeData(os, PrinterConstants.CONNECT);
                boolean isResponse = DataSend.waitResponse(inputStream);
                if (isResponse) {
                    // Zeroed first so a short reply leaves no bytes from an earlier use of the
                    // buffer.
                    DataSend.resetBytes(heartData);
                    int len = DataSend.readData(inputStream, heartData);

                    if (len > 0) {
                        return heartData;
                    }
                }
            }
        } catch (IOException e) {
            // A stream failure is escalated as PrinterException 5632, while any other exception
            // falls through to the zeroed buffer.
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        } catch (Exception e) {
            // do nothing
        }

        DataSend.resetBytes(heartData);
        return heartData;
    }


    /**
     * 发送打印暂停或恢复
     *
     * @param isPause      是否暂停
     * @param os
     * @param inputStream
     */
    public static int sendPauseOrResume(boolean isPause, final OutputStream os, final InputStream inputStream, PrintCallback callback) throws IOException {
        byte[] data = new byte[30];
        // Payload 0x01 pauses and 0x02 resumes; 0xA7 is command 0xA6 XOR length 0x01.
        int action = isPause ? 0x01 : 0x02;
        byte[] requestData = new byte[]{0x55, 0x55, (byte) 0xa6, 0x01, (byte) action, (byte) (0xa7 ^ action), (byte) 0xAA, (byte) 0xAA};
        // IOException and PrinterException are not caught and reach the caller, unlike most
        // senders here.
        synchronized (sendDataLock) {
            //返回指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, requestData, PrinterConstants.PAUSE_RESUME_RESPONSE);
        }
    }

    /**
     * 总结束指令
     *
     * @param os
     * @param inputStream
     */
    public static int printEndInstructionSend(int repeatCount, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];

        try {
            synchronized (sendDataLock) {
                // Up to 100 pending bytes are drained first so an earlier reply still in the
                // stream is not taken as the answer to the end frame.
                byte[] buffer = new byte[100];
                clearStream(inputStream, buffer);
                // repeatCount is the number of send attempts. Returns 0 or -3, or
                // 5640 after all attempts, that being 5632 mapped by appendErrorState for
                // PRINT_END; device errors throw PrinterException.
                return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(repeatCount, os, inputStream, callback, data, PrinterConstants.PRINT_END, PrinterConstants.PRINT_END_SUCCESS, PrinterConstants.PRINT_END_WAIT);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(TAG, "printEndInstructionSend", "IOException:" + e.getMessage() + "返回通讯异常");
        }
        // A stream error returns the plain 5632, not the mapped code.
        return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
    }

    /**
     * 总结束指令等待页码
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static byte[] printEndInstructionSendWaitPageNumber(final OutputStream os, final InputStream inputStream) {
        byte[] pageNumber = new byte[30];
        try {
            // Returns the reply holding the page-number pattern, a failure, busy or code-check
            // reply, or zeros when nothing matched; null only on IOException, so callers must test
            // for both null and all zeros.
            pageNumber = DataSend.repeatRequestAndCheck(os, inputStream, pageNumber, PrinterConstants.PRINT_END, PrinterConstants.PRINT_END_PAGE_NUMBER_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(TAG, "printEndInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            return null;
        }
        return pageNumber;
    }

    /**
     * 打印取消
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static int cancelPrintInstructionSendAndExceptionProcessing(final OutputStream os, final InputStream inputStream) {
        byte[] data = new byte[30];

        try {
            // No callback is passed, and PrinterException is not caught so it reaches the caller.
            // Running out of tries returns 5641, the cancel mapping of 5632; IOException gives -1.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, os, inputStream, null, data, PrinterConstants.CANCEL_PRINT, PrinterConstants.CANCEL_PRINT_SUCCESS, PrinterConstants.CANCEL_PRINT_WAIT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * 打印取消
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static int cancelPrintInstructionSend(final OutputStream os, final InputStream inputStream) {
        byte[] data = new byte[30];
        try {
            // Same exchange and result codes as cancelPrintInstructionSendAndExceptionProcessing.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, os, inputStream, null, data, PrinterConstants.CANCEL_PRINT, PrinterConstants.CANCEL_PRINT_SUCCESS, PrinterConstants.CANCEL_PRINT_WAIT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 页开始指令
     *
     * @param os
     * @param inputStream
     * @param printStatusCallback 打印进度
     * @return
     */
    public static int printPageStartInstructionSend(final OutputStream os, final InputStream inputStream, PrintCallback printStatusCallback) {
        byte[] data = new byte[30];
        try {
            // Running out of tries returns 5637, the page-start mapping; IOException returns plain
            // 5632; PrinterException propagates.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, os, inputStream, printStatusCallback, data, PrinterConstants.PAGE_START, PrinterConstants.PAGE_START_SUCCESS, PrinterConstants.PAGE_START_WAIT);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    /**
     * 页开始指令
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static int printPageStartInstructionSend(final OutputStream os, final InputStream inputStream, int repeatCount, PrintCallback printStatusCallback) {
        byte[] data = new byte[30];
        try {
            // Same as the overload above but tries repeatCount times instead of sRepeatRequestCounts.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(repeatCount, os, inputStream, printStatusCallback, data, PrinterConstants.PAGE_START, PrinterConstants.PAGE_START_SUCCESS, PrinterConstants.PAGE_START_WAIT);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    /**
     * 发送纸张尺寸
     *
     * @param height      纸张高度
     * @param gap         纸张间隙
     * @param os          OutputStream
     * @param inputStream InputStream
     * @param callback
     */
    public static int sendPageSize(int height, int gap, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];
        try {

            //高度宽度
            byte[] heightHex = new byte[]{(byte) (height / 256), (byte) (height % 256)};
            // Both values go high byte first: 240 and 16 give 0x00 0xF0 and 0x00 0x10. Values
            // above 65535 lose their upper bits.
            byte[] gapHex = new byte[]{(byte) (gap / 256), (byte) (gap % 256)};
            // 0x17 is command 0x13 XOR length 0x04.
            byte[] requestData = new byte[]{0x55, 0x55, 0x13, 0x04, heightHex[0], heightHex[1], gapHex[0], gapHex[1], (byte) (heightHex[0] ^ 0x17 ^ heightHex[1] ^ gapHex[0] ^ gapHex[1]), (byte) 0xAA, (byte) 0xAA};

            //返回指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, requestData, PrinterConstants.PAGE_SIZE_RESPONSE);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }


    /**
     * 发送纸张尺寸
     *
     * @param height      纸张高度
     * @param gap         纸张间隙
     * @param hasWater    第三个参数
     * @param os          OutputStream
     * @param inputStream InputStream
     * @param callback
     */
    public static int sendPageSize(int height, int gap, int hasWater, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];
        try {
            //高度宽度
            byte[] heightHex = new byte[]{(byte) (height / 256), (byte) (height % 256)};
            byte[] gapHex = new byte[]{(byte) (gap / 256), (byte) (gap % 256)};
            // hasWater is sent as a two-byte field like height and gap.
            byte[] hasWaterHex = new byte[]{(byte) (hasWater / 256), (byte) (hasWater % 256)};
            // 0x15 is command 0x13 XOR length 0x06.
            byte[] requestData = new byte[]{0x55, 0x55, 0x13, 0x06, heightHex[0], heightHex[1], gapHex[0], gapHex[1], hasWaterHex[0], hasWaterHex[1], (byte) (heightHex[0] ^ 0x15 ^ heightHex[1] ^ gapHex[0] ^ gapHex[1] ^ hasWaterHex[0] ^ hasWaterHex[1]), (byte) 0xAA, (byte) 0xAA};

            //返回指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, requestData, PrinterConstants.PAGE_SIZE_V2_RESPONSE);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    /**
     * 发送纸张尺寸
     *
     * @param height      纸张高度
     * @param width       纸张宽度
     * @param quantity    份数
     * @param cutHeight   切纸高度
     * @param flag        标志位
     * @param os          OutputStream
     * @param inputStream InputStream
     * @param callback
     */
    public static int sendPageSize(int height, int width, int quantity, int cutHeight, boolean flag, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];
        try {
            byte[] heightHex = new byte[]{(byte) (height / 256), (byte) (height % 256)};
            byte[] widthHex = new byte[]{(byte) (width / 256), (byte) (width % 256)};
            byte[] quantityHex = new byte[]{(byte) (quantity / 256), (byte) (quantity % 256)};
            byte[] cutHeightHex = new byte[]{(byte) (cutHeight / 256), (byte) (cutHeight % 256)};
            // The flag travels as 1 or 0 and is folded into the checksum like the other bytes.
            int flagValue = flag ? 1 : 0;
            // Four 16-bit fields plus the flag make the 9-byte payload; 0x1A is 0x13 XOR 0x09.
            byte[] requestData = new byte[]{0x55, 0x55, 0x13, 0x09, heightHex[0], heightHex[1], widthHex[0], widthHex[1], quantityHex[0], quantityHex[1], cutHeightHex[0], cutHeightHex[1], (byte) flagValue, (byte) (heightHex[0] ^ 0x1A ^ heightHex[1] ^ widthHex[0] ^ widthHex[1] ^ quantityHex[0] ^ quantityHex[1] ^ cutHeightHex[0] ^ cutHeightHex[1] ^ flagValue), (byte) 0xAA, (byte) 0xAA};

            //返回指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, requestData, PrinterConstants.PAGE_SIZE_V2_RESPONSE);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    /**
     * 发送纸张尺寸
     *
     * @param labelSendPageSizeBean
     * @param os
     * @param inputStream
     * @param callback
     * @return
     */
    public static int sendPageSize(SendPageSizeBean labelSendPageSizeBean, final OutputStream os, final InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];
        try {
            //高度宽度
            byte[] heightHex = new byte[]{(byte) (labelSendPageSizeBean.height / 256), (byte) (labelSendPageSizeBean.height % 256)};
            byte[] widthHex = new byte[]{(byte) (labelSendPageSizeBean.width / 256), (byte) (labelSendPageSizeBean.width % 256)};
            byte[] quantityHex = new byte[]{(byte) (labelSendPageSizeBean.quantity / 256), (byte) (labelSendPageSizeBean.quantity % 256)};
            byte[] cutHightHex = new byte[]{(byte) (labelSendPageSizeBean.cutHight / 256), (byte) (labelSendPageSizeBean.cutHight % 256)};
            byte isDivid = (byte) (labelSendPageSizeBean.isDivid ? 1 : 0);
            byte afterCut = (byte) (labelSendPageSizeBean.afterCut ? 1 : 0);
            // sendAll is encoded as 1 or 2, not 1 or 0 like the other two flags.
            byte sendAll = (byte) (labelSendPageSizeBean.sendAll ? 1 : 2);
            byte[] partHeightHex = new byte[]{(byte) (labelSendPageSizeBean.partHeight / 256), (byte) (labelSendPageSizeBean.partHeight % 256)};
            // A 13-byte payload: height, width, quantity and cut height (two bytes each), three
            // flag bytes, then part height; 0x1E is 0x13 XOR 0x0D.
            byte[] dataSend = new byte[]{0x55, 0x55, 0x13, 0x0D, heightHex[0], heightHex[1], widthHex[0], widthHex[1], quantityHex[0], quantityHex[1], cutHightHex[0], cutHightHex[1], isDivid, afterCut, sendAll, partHeightHex[0], partHeightHex[1], (byte) (heightHex[0] ^ 0x1E ^ heightHex[1] ^ widthHex[0] ^ widthHex[1] ^ quantityHex[0] ^ quantityHex[1] ^ cutHightHex[0] ^ cutHightHex[1] ^ isDivid ^ afterCut ^ sendAll ^ partHeightHex[0] ^ partHeightHex[1]), (byte) 0xAA, (byte) 0xAA};
            //返回指令
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, dataSend, PrinterConstants.PAGE_SIZE_V2_RESPONSE);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }

    //endregion

    /**
     * 多页打印--开始页指令
     *
     * @param os
     */
    public static int printPageNumberInstructionSend(int index, int page, final OutputStream os, final
    InputStream inputStream, PrintCallback callback) {
        byte[] data = new byte[30];
        try {

            byte[] pageIndex = new byte[]{(byte) (index / 256), (byte) (index % 256)};
            // index and page each go high byte first; the seed 0x01 is command 0x05 XOR length
            // 0x04. For index 1 and page 2 the checksum is 0x01 ^ 0x01 ^ 0x02 = 0x02.
            byte[] requestData = new byte[]{0x55, 0x55, 0x05, 0x04, pageIndex[0], pageIndex[1], (byte) (page / 256), (byte) (page % 256), (byte) (0x01 ^ pageIndex[0] ^ pageIndex[1] ^ (byte) (page / 256) ^ (byte) (page % 256)), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(os, inputStream, callback, data, requestData, PrinterConstants.PAGE_NUMBER_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            // Returns -1 on a stream error, where the page-size senders return 5632.
            return -1;
        }

    }


    /**
     * 多页打印--结束页指令
     *
     * @param os
     */
    public static int printPageEndInstructionSend(
            int repeatCount,
            final OutputStream os,
            final InputStream is,
            PrintCallback callback
    ) {
        byte[] data = new byte[30];

        try {
            // Tries repeatCount times; running out returns 5638, the page-end mapping.
            // PrinterException propagates and IOException gives -1.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    repeatCount,
                    os,
                    is,
                    callback,
                    data,
                    PrinterConstants.PAGE_END,
                    PrinterConstants.PAGE_END_SUCCESS,
                    PrinterConstants.PAGE_END_WAIT
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * 发送页高度
     *
     * @param height 高度
     * @param os     OutputStream
     * @param is     InputStream
     * @param back   回调接口
     */
    public static int printPageHeightInstructionSend(int height, final OutputStream os, final InputStream is, PrintCallback back) {
        byte[] data = new byte[30];
        try {
            byte[] heightHex = new byte[]{(byte) (height / 256), (byte) (height % 256)};
            // Same command 0x13 as sendPageSize but carrying only the height; 0x11 is 0x13 XOR
            // length 0x02.
            byte[] requestData = {0x55, 0x55, 0x13, 0x02, heightHex[0], heightHex[1], (byte) (heightHex[0] ^ 0x11 ^ heightHex[1]), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(os, is, back, data, requestData, PrinterConstants.PAGE_SIZE_RESPONSE);
        } catch (IOException e) {
            return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        }
    }



    /**
     * 发送上边距
     *
     * @param os
     * @param is
     */
    public static int printMarginTopInstructionSend(int cutDistance, final OutputStream os, final InputStream is, PrintCallback callback) {
        byte[] data = new byte[30];
        try {
            byte[] distanceA = new byte[]{(byte) (cutDistance / 256), (byte) (cutDistance % 256)};
            // 0x1C is command 0x1E XOR length 0x02; the distance goes high byte first.
            byte check = (byte) (0x1C ^ distanceA[0] ^ distanceA[1]);
            byte[] requestData = {0x55, 0x55, 0x1E, 0x02, distanceA[0], distanceA[1], check, (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(os, is, callback, data, requestData, PrinterConstants.MARGIN_TOP_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置浓度
     *
     * @param printQuality 打印密度
     * @param os
     * @param inputStream
     */
    public static int printerDensitySetterInstructionSend(int printQuality, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        // Adding 256 to a negative value does not change its low byte, so -1 and 255 both send
        // 0xFF.
        byte value = (byte) (printQuality < 0 ? printQuality + 256 : printQuality);
        // 0x20 is command 0x21 XOR length 0x01.
        byte check = (byte) (value ^ 0x20);
        byte[] requestData = {0x55, 0x55, 0x21, 0x01, value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            synchronized (sendDataLock) {
                // Returns 0, -1 refused, -3 failure, -2 busy or -4 after all tries; a stream error
                // gives -1.
                return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.DENSITY_SET_SUCCESS, PrinterConstants.DENSITY_SET_REFUSE, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 一直获取到指定的数据后停止
     *
     * @param requestData
     * @param os
     */
    public static byte[] repeatRequestAndCheckAlways(OutputStream os, InputStream is, byte[] data, byte[] requestData, byte[] correctData) throws IOException {
        // Keeps resending until a reply matches by isContainVariableData or the tries run out,
        // then returns the caller's buffer zeroed. It does not drain the stream before writing,
        // and failure or busy replies do not stop it.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // A 10 ms gap between writes.
            SystemClock.sleep(10);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(is)) {
                // Zeroed before each read so bytes from a longer earlier reply cannot remain after
                // a shorter one.
                resetBytes(data);
                int len = readData(is, data);

                if (len > 0) {
                    if (DataCheck.isContainVariableData(data, correctData)) {
                        return data;
                    }
                }
            }
        }
        resetBytes(data);
        return data;
    }

    /**
     * 若是有返回数据则发送消息
     *
     * @param requestData
     * @param correctData
     * @param os
     * @param is
     */

    public static int printRepeatRequestAndTimeoutWithRefuseProcessing(OutputStream os, InputStream is, byte[] data, byte[] requestData, byte[] correctData, byte[] refuseData, Callback callback, boolean isHalfDisconnect) throws IOException {
        // Checks run in the order success, refusal, failure, busy, so a reply holding both a
        // success and a busy pattern counts as success. Returns -4 when no try gave a recognised
        // reply.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(is, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(is)) {
                // Each reply goes into a new array sized to the bytes available right then, so the
                // caller's buffer serves only as drain space and never receives the reply. Bytes
                // that arrive after this snapshot remain for the next try's drain.
                data = new byte[is.available()];
                readData(is, data);
                // Power-change handling runs before the result checks, so it sees every reply,
                // including ones that lead to a retry.
                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }
                boolean isSuccess = DataCheck.isContainData(data, correctData);
                //接收到正确的指令
                if (isSuccess) {
                    return 0;
                }
                //接收到拒绝指令
                if (DataCheck.isContainData(data, refuseData)) {
                    return -1;
                }
                if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return -3;
                }
                //返回忙碌数据处理
                if (DataCheck.isContainData(data, PrinterConstants.BUSY_RESPONSE)) {
                    return -2;
                }
                resetBytes(data);
            }
        }
        return -4;
    }

    /**
     * 若是有返回数据则发送消息---连接指令进行二次校验
     *
     * @param requestData
     * @param correctData
     * @param refuseData
     * @param busyData
     * @param os
     * @param is
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessingForConnect(OutputStream os, InputStream is, byte[] data, byte[] requestData, byte[] correctData, byte[] refuseData, byte[] busyData, Callback callback, boolean isHalfDisconnect) throws IOException {
        // Accepts three success patterns plus CONNECT_OTHER_SUCCESS, and checks busy before
        // refusal, so a reply carrying both reports -2. Running out of tries returns -1, the same
        // as a refusal.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(is, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(is)) {
                data = new byte[is.available()];
                readData(is, data);

                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }

                boolean isSuccess = DataCheck.isContainData(data, correctData);

                if (!isSuccess) {
                    isSuccess = DataCheck.isContainData(data, PrinterConstants.CONNECT_SUCCESS_SECOND);
                }

                if (!isSuccess) {
                    isSuccess = DataCheck.isContainData(data, PrinterConstants.CONNECT_SUCCESS_THIRD);
                }

                if (isSuccess) {
                    return 0;
                }

                if (DataCheck.isContainData(data, busyData)) {
                    //返回忙碌数据处理
                    return -2;
                }

                //接收到拒绝指令
                if (DataCheck.isContainData(data, refuseData)) {
                    return -1;
                }
                // Tested last, so a reply that also carries the busy or refusal pattern is
                // reported by those first.
                if (DataCheck.isContainData(data, PrinterConstants.CONNECT_OTHER_SUCCESS)) {
                    return 0;
                }
                resetBytes(data);
            }
        }
        return -1;
    }

    /**
     * 若是有返回数据则发送消息---WiFi信息
     *
     * @param requestData
     * @param correctData
     * @param os
     * @param is
     */
    public static byte[] repeatRequestAndTimeoutWithRefuseProcessingToWifi(OutputStream os,
                                                                           InputStream is,
                                                                           boolean queryNow,
                                                                           byte[] data,
                                                                           byte[] requestData,
                                                                           byte[] correctData,
                                                                           Callback callback,
                                                                           boolean isHalfDisconnect) throws
            IOException {
        // queryNow raises the number of tries to 30 regardless of sRepeatRequestCounts.
        int nowRepeatRequestCounts = sRepeatRequestCounts;
        if (queryNow) {
            nowRepeatRequestCounts = 30;
        }
        for (int i = 0; i < nowRepeatRequestCounts; i++) {
            clearStream(is, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(is)) {
                data = new byte[is.available()];
                readData(is, data);

                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }
                if (DataCheck.isContainVariableData(data, correctData)) {
                    // The head data is returned only when its first four bytes are all non-zero; a
                    // match whose header bytes include a zero is treated as not ready and the
                    // request is sent again.
                    byte[] headData = DataCheck.parseContainHeadData(data, correctData);
                    if (headData != null) {
                        if (headData[0] != 0x00 && headData[1] != 0x00 && headData[2] != 0x00 && headData[3] != 0x00) {
                            return headData;
                        }
                    }
                }
                resetBytes(data);
            }
        }
        // After all tries this returns whatever array data last referred to, usually a zeroed
        // reply array or the caller's drained buffer.
        return data;
    }

    /**
     * 若是有返回数据则发送消息
     *
     * @param requestData
     * @param correctData
     * @param os
     * @param is
     */
    public static byte[] requestPagerNumber(OutputStream os, InputStream is, byte[] data, byte[]
            requestData, byte[] correctData) throws IOException {
        // A single attempt with no retry and no drain. The caller's buffer comes back in every
        // path: the failure and busy branches take no action, so the caller must inspect the bytes
        // itself.
        writeData(os, requestData);
        //等待收数据
        if (waitResponse(is)) {
            resetBytes(data);
            int len = readData(is, data);

            if (len > 0) {
                if (DataCheck.isContainVariableData(data, correctData)) {
                    return data;
                } else if (DataCheck.isContainVariableData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    // 失败数据不做处理
                } else if (DataCheck.isContainVariableData(data, PrinterConstants.BUSY_RESPONSE)) {
                    //忙碌处理
                }
            }
        }
        return data;
    }

    /**
     * 超时或者不是正确指令重发（重发15次跳出）
     *
     * @param os
     * @param inputStream
     * @param responseInstructionLength
     * @param data        获取到的数据
     * @param requestData 要发送的数据
     * @param correctData 比对的数据
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) throws IOException {
        // Fixed at 15 tries, independent of sRepeatRequestCounts.
        for (int i = 0; i < 15; i++) {
            clearStream(inputStream, data);
            writeData(os, requestData);

            //等待收数据
            if (waitResponse(inputStream)) {
                // A fresh array per reply; the caller's buffer is only used for draining.
                data = new byte[inputStream.available()];
                readData(inputStream, data);

                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }

                //接收到正确的指令
                if (DataCheck.isContainData(data, correctData, responseInstructionLength)) {
                    // A match, a failure reply and a busy reply all return the reply array, so the
                    // caller must tell them apart.
                    return data;
                }

                if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return data;
                }
                //返回忙碌数据处理
                if (DataCheck.isContainData(data, PrinterConstants.BUSY_RESPONSE)) {
                    return data;
                }
                resetBytes(data);
            }
        }
        // After all tries, the last reply array (zeroed) or the caller's drained buffer is
        // returned.
        return data;
    }

    /**
     * 超时或者不是正确指令重发，读到完整的指令后再比对
     *
     * @param requestData 要发送的数据
     * @param correctData 比对的数据
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData, byte[] correctData, Callback callback, boolean isHalfDisconnect) throws IOException {
        // Unlike the other readers, this one keeps appending into the caller's buffer until it
        // holds one complete frame, so a reply split across several stream reads is still judged
        // as a whole.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Zeroed at the start of every try so the frame search never sees bytes from an
            // earlier try.
            resetBytes(data);
            writeData(os, requestData);
            //超时处理
            int dataIndex = 0;
            boolean isComplete = false;
            //每次等待10ms，约500ms后跳出
            int time = TIME_OUT;
            //数据长度
            int dataLen = 0;
            // Up to 50 polls, sleeping 10 ms only when nothing is waiting, about 500 ms per try.
            for (int j = 0; j < time; j++) {
                // A null stream returns the zeroed buffer at once instead of throwing.
                if (inputStream == null) {
                    return data;
                }
                if (inputStream.available() > 0) {
                    // Each read appends after dataIndex and is limited to the free space; once the
                    // buffer is full the count is 0 and nothing more is taken.
                    dataIndex += readData(inputStream, data, dataIndex, data.length - dataIndex);
                    //校验是否有5555开头
                    for (int k = 0; k < data.length; k++) {
                        // Stops before the length byte at k + 3 would fall outside the buffer.
                        if (k + 4 > data.length) {
                            break;
                        }
                        // A 0x55 0x55 pair at k sets dataLen from the length byte at k + 3.
                        if (data[k] == 0x55 && data[k + 1] == 0x55) {
                            dataLen = ByteUtil.byte2int(data[k + 3]);
                        }
                        //判断是否找到结束符
                        if ((7 + dataLen + k) > data.length) {
                            break;
                        }
                        // The terminators sit at k + dataLen + 5 and + 6: for 55 55 cmd 02 p1 p2
                        // cs AA AA at k = 0, dataLen is 2 and the 0xAA pair is at 7 and 8.
                        if (data[k + dataLen + 4 + 1] == (byte) 0xAA && data[k + dataLen + 4 + 2] == (byte) 0xAA) {
                            isComplete = true;
                            break;
                        }
                    }
                    if (isComplete) {
                        break;
                    }
                } else {
                    try {
                        // The sleep only happens when nothing is waiting, so a reply that is still
                        // streaming in is read without delay.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only an assembled frame is checked; a try that ends without one simply sends again.
            if (isComplete) {


                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }

                //接收到正确的指令
                if (DataCheck.isContainVariableData(data, correctData)) {
                    // The expected reply is matched with isContainVariableData, while failure and
                    // busy use isContainData.
                    return data;
                }
                if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return data;
                }
                //返回忙碌数据处理
                if (DataCheck.isContainData(data, PrinterConstants.BUSY_RESPONSE)) {
                    return data;
                }
                resetBytes(data);
            }
        }
        // If the last try never assembled a frame, its partial bytes remain in the returned
        // buffer.
        return data;
    }

    /**
     * 心跳请求，只发送一次
     *
     * @param requestData 要发送的数据
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData) throws IOException {
        // One attempt only, under sendDataLock: any reply is read into the caller's buffer from
        // offset 0, and no reply zeroes it.
        synchronized (sendDataLock) {
            clearStream(inputStream, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                readData(inputStream, data);
            } else {
                resetBytes(data);
            }
            return data;
        }
    }

    /**
     * 逐页读取打印历史，连续两次空数据则结束
     *
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequestAndTimeoutProcessingHistory(OutputStream os, InputStream inputStream, Callback callback, boolean isHalfDisconnect) throws IOException {


        // Reads the history page by page: request page n, keep replies matching
        // HISTORY_PAGE_RESPONSE and move on, and on HISTORY_END_RESPONSE join everything kept into
        // one array. Two consecutive replies matching the zero-filled correctData end the loop
        // with an empty array.
        byte[] completeData = new byte[0];
        int totalLength = 0;
        byte[] correctData = new byte[10];
        ArrayList<byte[]> list = new ArrayList<>();

        int emptyTimes = 0;
        int page = 0x01;
        while (emptyTimes < 2) {
            byte[] requestData = new byte[]{0x55, 0x55, 0x52, 0x01, (byte) page, (byte) page, (byte) 0xAA, (byte) 0xAA};
            // The checksum overwrites the placeholder in slot 5; for page 1 it is 0x52 ^ 0x01 ^
            // 0x01 = 0x52.
            requestData[5] = (byte) (requestData[2] ^ requestData[3] ^ requestData[4]);

            byte[] singlePageData = repeatRequestAndTimeoutSingleStripProcessingHistory(os, inputStream, requestData, callback, isHalfDisconnect);

            // A failure or busy reply at any page aborts and returns only that reply, dropping
            // pages already collected.
            if (DataCheck.isContainData(singlePageData, PrinterConstants.FAILURE_RESPONSE)) {
                return singlePageData;
            }

            if (DataCheck.isContainData(singlePageData, PrinterConstants.BUSY_RESPONSE)) {
                return singlePageData;
            }

            totalLength += singlePageData.length;

            if (DataCheck.isContainVariableData(singlePageData, PrinterConstants.HISTORY_PAGE_RESPONSE)) {
                list.add(singlePageData);
                page++;
                // A real page resets the empty counter, so only back-to-back empty replies stop
                // the loop.
                emptyTimes = 0;
                continue;
            }

            if (DataCheck.isContainData(singlePageData, PrinterConstants.HISTORY_END_RESPONSE)) {
                list.add(singlePageData);
                // Kept replies are copied in request order, end reply last.
                byte[] allData = new byte[totalLength];
                int index = 0;
                for (int i = 0; i < list.size(); i++) {
                    int length = list.get(i).length;
                    System.arraycopy(list.get(i), 0, allData, index, length);
                    index += length;
                }
                return allData;
            }

            if (DataCheck.isContainData(singlePageData, correctData)) {
                totalLength -= singlePageData.length;
                emptyTimes++;
                continue;
            }
            // Any other reply is kept but the page number is not advanced, so the same page is
            // requested again.
            list.add(singlePageData);
        }
        return completeData;
    }

    /**
     * Fetches one history reply of unknown length: after the first byte arrives it waits until the
     * available count has stayed the same for six 10 ms polls, about 60 ms of quiet, then reads
     * that many bytes.
     */
    private static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(OutputStream os, InputStream inputStream, byte[] requestData, Callback callback, boolean isHalfDisconnect) throws IOException {
        byte[] data = new byte[20];

        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // No drain before writing, so stale bytes still in the stream become part of this
            // reply.
            writeData(os, requestData);


            if (waitResponse(inputStream)) {
                int len = 0;
                int times = 0;
                do {
                    if (len == inputStream.available()) {
                        times++;
                    } else {
                        len = inputStream.available();
                        times = 0;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (times <= 5);

                data = new byte[len];
                // Reads through the stream directly rather than readData; a single
                // InputStream.read may return fewer than len bytes.
                inputStream.read(data);
                Logger.debug(TAG, "repeatRequestAndTimeoutSingleStripProcessingHistory", "read:" + ByteUtil.toHexLog(data));

                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }

                // Retrying stops after the first response; with no response on any try the 20-byte
                // zeroed buffer is returned.
                break;
            }
        }
        return data;
    }

    //region 通讯帮助
    public static synchronized void writeData(OutputStream os, byte[] data) throws IOException {
        // Synchronized on the DataSend class, so two frames never interleave on the stream even
        // when callers do not hold sendDataLock. An IOException, or a null stream, is rethrown as
        // a new IOException without the original message after the frame is logged.
        try {
            os.write(data);
        } catch (IOException e) {
            Logger.log(TAG, "writeData", String.format("SDK测试-send data %s", ByteUtil.toHexLog(data)) + "    Exception:" + e.getMessage());
            throw new IOException();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IOException();
        }
        Logger.log(TAG, "writeData", String.format("SDK测试数据-send data %s", ByteUtil.toHexLog(data)));
    }

    public static int readData(InputStream inputStream, byte[] bytes) throws IOException {
        // Fills from offset 0 over the whole array; a short read leaves older bytes in the tail,
        // which is why callers zero the buffer first.
        return readData(inputStream, bytes, 0, bytes.length);
    }

    public synchronized static int readData(InputStream inputStream, byte[] bytes, int offset, int count) throws IOException {
        try {
            // Returns 0 without blocking when nothing is waiting, so callers can poll; otherwise
            // one read call of up to count bytes.
            if (inputStream.available() <= 0) {
                return 0;
            }
            int len = inputStream.read(bytes, offset, count);
            Logger.log(TAG, "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(bytes)));
            return len;
        } catch (NullPointerException e) {
            // A null stream surfaces to callers as IOException.
            throw new IOException();
        }
    }

    /**
     * Reads one reply into bytes from offset 0. Over a slow link a reply can arrive in pieces, so
     * reading goes on until what came ends in AA AA and holds at least minLength bytes (the
     * shortest reply expected), polling up to 100 times 50 ms apart for the rest. Call it only when
     * bytes are waiting.
     */
    public static void readWholeReply(InputStream inputStream, byte[] bytes, int minLength) throws IOException {
        int len = inputStream.read(bytes);
        for (int i = 0; i < 100 && (len < minLength || bytes[len - 2] != (byte) 0xAA || bytes[len - 1] != (byte) 0xAA); i++) {
            if (inputStream.available() > 0) {
                len += inputStream.read(bytes, len, bytes.length - len);
            } else {
                SystemClock.sleep(50);
            }
        }
    }

    private static void resetBytes(byte[] bytes) {
        // Zero-fills in place; many helpers treat an all-zero buffer as no reply.
        for (int i = 0, size = bytes.length; i < size; i++) {
            bytes[i] = 0;
        }
    }

    public static boolean waitResponse(InputStream is) throws IOException {
        // 每隔10ms检测一次，共50次，超时则跳出
        for (int i = 0; i < TIME_OUT; i++) {
            // Polls available() 50 times with 10 ms sleeps, about 500 ms in all, and returns true
            // as soon as any byte is waiting. It consumes nothing, so the reply may still be
            // arriving when the caller reads.
            if (is.available() > 0) { // 只要查询到流中有数据，就立刻跳出循环
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }

    /**
     * 每隔10ms检测一次，共times次，超时则跳出
     *
     * @param is
     * @param times
     * @return
     * @throws IOException
     */
    public static boolean waitResponse(InputStream is, int times) throws IOException {
        // Same check repeated times times, giving about times × 10 ms.
        for (int i = 0; i < times; i++) {
            if (is.available() > 0) { // 只要查询到流中有数据，就立刻跳出循环
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }

    /**
     * 每隔interval毫秒检查流，如果查询到数据，立刻跳出循环
     *
     * @param inputStream
     * @param timeout
     * @param interval
     * @return
     */
    private static boolean waitInputStreamAvailable(InputStream inputStream, long timeout, long interval) {
        // A wall-clock variant: polls every interval ms until timeout ms have passed, then checks
        // once more; an IOException gives false rather than an exception.
        long t0 = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - t0 < timeout) {
                if (inputStream.available() > 0) {
                    break;
                }
                SystemClock.sleep(interval);
            }
            if (inputStream.available() > 0) {
                return true;
            }
        } catch (IOException e) {
            // do nothing
        }
        return false;
    }

    public static void clearStream(InputStream inputStream, byte[] data) throws IOException {
        // A null stream returns without touching data.
        if (inputStream == null) {
            return;
        }
        if (inputStream.available() > 0) {
            // Drains at most data.length waiting bytes; anything beyond stays in the stream.
            readData(inputStream, data);
            // 如果读取到的数据不是完整的指令，就清空数据
            if (!DataCheck.isContainData(data, new byte[]{0x55, 0x55}) || !DataCheck.isContainData(data, new byte[]{(byte) 0xaa, (byte) 0xaa})) {
                // A read holding both 0x55 0x55 and 0xAA 0xAA is left in data, so callers can find
                // a stale frame in their buffer after this call; anything else is zeroed.
                resetBytes(data);
            }
        } else {
            resetBytes(data);
        }
    }

    /**
     * Callers pass the request frame as the second argument; debug output is written only for the
     * page-end, print-end and page-start requests.
     */
    private static void logReceiveData(byte[] data, byte[] correctData) {
        if (DataCheck.isContainData(correctData, PrinterConstants.PAGE_END)) {
            Logger.debug(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页结束收到指令:" + ByteUtil.toHexLog(data));
        }
        if (DataCheck.isContainData(correctData, PrinterConstants.PRINT_END)) {
            Logger.debug(TAG, "logReceiveData", "SDK-功能测试--清除缓存-总结束收到指令:" + ByteUtil.toHexLog(data));
        }
        if (DataCheck.isContainData(correctData, PrinterConstants.PAGE_START)) {
            Logger.debug(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页开始收到指令:" + ByteUtil.toHexLog(data));
        }
    }

    /**
     * 发送请求并读取数据包
     *
     * @param repeatCount 重发次数
     * @param os
     * @param inputStream
     * @param requestData 要发送的数据
     * @return
     * @throws IOException
     */
    public static IxlebexSppPacket[] sendRequest(int repeatCount, OutputStream os, InputStream inputStream, byte[] requestData) throws IOException {
        // Bytes already waiting are parsed as packets without sending anything, so a late reply to
        // an earlier request is returned first.
        if (inputStream.available() > 0) {
            return IxlebexSppPacket.readFromInputStream(inputStream);
        }
        for (int i = 0; i < repeatCount; i++) {
            // A throwaway 128-byte buffer drains stale input before each write.
            clearStream(inputStream, new byte[128]);
            writeData(os, requestData);
            if (waitResponse(inputStream) && inputStream.available() > 0) {
                return IxlebexSppPacket.readFromInputStream(inputStream);
            }
        }
        // No response in repeatCount tries gives an empty array, never null.
        return new IxlebexSppPacket[0];
    }
    //endregion

    /**
     * 设置打印机参数（0x2F指令）
     *
     * @param value 参数
     * @param os
     * @param inputStream
     */
    public static int printerAntiSetterSend(int value, final OutputStream os, final InputStream inputStream, Callback callback) {
        // 0x2E is command 0x2F XOR length 0x01.
        byte check = (byte) (value ^ 0x2E);
        byte[] requestData = {0x55, 0x55, 0x2F, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            // Returns 0, -1, -3, -2 or -4 from the helper, and -1 on a stream error.
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.ANTI_SET_SUCCESS, PrinterConstants.ANTI_SET_REFUSE, callback, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置打印机音量
     *
     * @param os
     * @param inputStream
     */
    public static int printerVolumeSetterSend(int value, final OutputStream os, final InputStream inputStream, Callback callback) {
        // 0x2F is command 0x2E XOR length 0x01; result codes as for printerAntiSetterSend.
        byte check = (byte) (value ^ 0x2F);
        byte[] requestData = {0x55, 0x55, 0x2E, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.VOLUME_SET_SUCCESS, PrinterConstants.VOLUME_SET_REFUSE, callback, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 语音开关
     *
     * @param value       开关值
     * @param os
     * @param inputStream
     * @return
     */
    public static int setDeviceVoiceSend(int value, final OutputStream os, final InputStream inputStream) {
        // A three-byte payload 0x01, 0x02, value under command 0x58, and the checksum folds in
        // command, length and all three bytes. The getter below sends 0x02, 0x02, 0x01 under the
        // same command.
        byte check = (byte) (0x58 ^ 0x03 ^ 0x01 ^ 0x02 ^ value);
        byte[] requestData = {0x55, 0x55, 0x58, 0x03, 0x01, 0x02, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.DEVICE_VOICE_SET_SUCCESS, PrinterConstants.DEVICE_VOICE_SET_REFUSE, null, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取语音开关状态
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static byte[] getDeviceVoiceSend(final OutputStream os, final InputStream inputStream) {
        synchronized (sendDataLock) {
            // Precomputed checksum 0x5A = 0x58 ^ 0x03 ^ 0x02 ^ 0x02 ^ 0x01. The 20-byte buffer is
            // returned in every path.
            byte[] requestData = {0x55, 0x55, 0x58, 0x03, 0x02, 0x02, 0x01, 0x5A, (byte) 0xAA, (byte) 0xAA};
            byte[] data = new byte[20];
            try {
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, requestData, PrinterConstants.VOICE_STATE_RESPONSE, null, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    /**
     * 设置蓝牙语音开关
     *
     * @param value       开关值
     * @param os
     * @param inputStream
     * @return
     */
    public static int setBluetoothVoiceSend(int value, final OutputStream os, final InputStream inputStream) {
        // Same command as the device voice setter, with second payload byte 0x01 instead of 0x02.
        byte check = (byte) (0x58 ^ 0x03 ^ 0x01 ^ 0x01 ^ value);
        byte[] requestData = {0x55, 0x55, 0x58, 0x03, 0x01, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.BLUETOOTH_VOICE_SET_SUCCESS, PrinterConstants.BLUETOOTH_VOICE_SET_REFUSE, null, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取蓝牙语音开关状态
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static byte[] getBluetoothVoiceSend(final OutputStream os, final InputStream inputStream) {
        synchronized (sendDataLock) {
            // Precomputed checksum 0x59 = 0x58 ^ 0x03 ^ 0x02 ^ 0x01 ^ 0x01.
            byte[] requestData = {0x55, 0x55, 0x58, 0x03, 0x02, 0x01, 0x01, 0x59, (byte) 0xAA, (byte) 0xAA};
            byte[] data = new byte[20];
            try {
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, requestData, PrinterConstants.VOICE_STATE_RESPONSE, null, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    /**
     * 升级打印机固件
     *
     * @param requestData 要发送的数据
     * @param os
     * @param inputStream
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] requestData, final OutputStream os, final InputStream inputStream) {
        byte[] dataResult = new byte[20];
        try {
            // Returns the first reply of any content without checking it, or a zero or stale
            // buffer if none came.
            return repeatRequestAndTimeoutProcessing(os, inputStream, dataResult, requestData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataResult;
    }

    /**
     * 升级打印机固件
     *
     * @param requestData 要发送的数据
     * @param os
     * @param inputStream
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSendNew(byte[] requestData, final OutputStream os, final InputStream inputStream) {
        byte[] dataResult = new byte[20];
        try {
            // The expected reply prefix is 0x55 0x55 plus a command chosen from the request's
            // third byte: 0xF5 expects 0xF6, 0xF7 expects 0xF8, and anything else keeps 0xF6.
            // requestData must have at least three bytes.
            byte[] correctData = new byte[3];
            correctData[0] = 0x55;
            correctData[1] = 0x55;
            correctData[2] = (byte) 0xF6;
            byte calByte = requestData[2];
            if (calByte == (byte) 0xF5) {
                correctData[2] = (byte) 0xF6;
            } else if (calByte == (byte) 0xF7) {
                correctData[2] = (byte) 0xF8;
            }
            // Keeps resending until a reply matches; zeros after all tries.
            return repeatRequestAndCheckAlways(os, inputStream, dataResult, requestData, correctData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataResult;
    }


    /**
     * 查询打印机是否忙碌
     */
    public static int queryPrinterIsBusyInstructionSend(OutputStream os, InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            // A free reply gives 0, and a busy reply gives -1 from the helper, which becomes -2;
            // running out of tries also yields -1 and so also becomes -2. A failure reply stays
            // -3.
            int result = repeatRequestAndTimeoutProcessing(os, inputStream, data, PrinterConstants.QUERY_PRINTER_FREE, PrinterConstants.PRINTER_FREE_RESPONSE, PrinterConstants.BUSY_RESPONSE, callback, isHalfDisconnect);
            if (-1 == result) {
                result = -2;
            }
            return result;
        } catch (IOException e) {
        }

        // A stream error gives 5632.
        return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
    }

    /**
     * 超时重发，收到数据即跳出（重发sRepeatRequestCounts次）
     *
     * @param os
     * @param inputStream
     * @param data
     * @param requestData
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequestAndTimeoutProcessing(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData) throws IOException {
        // Stops at the first try that gets any reply and returns the caller's buffer holding it,
        // without checking its content.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                resetBytes(data);
                readData(inputStream, data);
                break;
            }
        }
        return data;
    }


    /**
     * Like the refusal helper but with no busy check: 0 for correctData, -1 for errorData, -3 for
     * a failure reply, and -1 again after all tries.
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData, byte[] correctData, byte[] errorData, Callback callback, boolean isHalfDisconnect) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                data = new byte[inputStream.available()];
                readData(inputStream, data);

                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }

                //接收到正确的指令
                if (DataCheck.isContainData(data, correctData)) {
                    return 0;
                }
                //接收到错误的指令
                if (DataCheck.isContainData(data, errorData)) {
                    return -1;
                }
                if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return -3;
                }

                resetBytes(data);
            }
        }
        return -1;
    }

    /**
     * 超时或者不是正确指令重发（重发sRepeatRequestCounts次跳出）
     *
     * @param os
     * @param inputStream
     * @param data
     * @param requestData
     * @param correctData
     * @return
     * @throws IOException
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream os, InputStream inputStream, PrintCallback callback, byte[] data, byte[] requestData, byte[] correctData) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            //有数据，就先读取并检查异常
            if (inputStream.available() > 0) {
                readData(inputStream, data);
                int errorCode = DataProcess.parseException(data);
                if (errorCode != 0) {
                    // A non-zero device error code from DataProcess.parseException is thrown, not
                    // returned.
                    throw new JCPrinter.PrinterException(errorCode);
                } else {
                    if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                        return -3;
                    }
                    if (DataCheck.isContainData(data, correctData)) {
                        return 0;
                    }
                }
            }

            clearStream(inputStream, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                readData(inputStream, data);
                // After a send, the device error and failure checks run only when callback is
                // non-null; without one only the success pattern is tested.
                if (callback != null) {
                    int errorCode = DataProcess.parseException(data);
                    if (errorCode != 0) {
                        throw new JCPrinter.PrinterException(errorCode);
                    } else {
                        if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                            return -3;
                        }
                    }
                }
                //接收到正确的指令
                if (DataCheck.isContainData(data, correctData)) {
                    return 0;
                }

                resetBytes(data);
            }
        }
        // Running out of tries returns 5632 rather than throwing.
        return Constant.ErrorCode.COMMUNICATION_EXCEPTION;
    }

    /**
     * 查询返回数据不做判断
     *
     * @param os
     * @param inputStream
     * @param data
     * @param requestData
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequest(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData) throws IOException {
        // Returns the first non-empty reply whatever its content; zeros if none came.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                resetBytes(data);
                int len = readData(inputStream, data);

                if (len > 0) {
                    return data;
                }
            }
        }
        resetBytes(data);
        return data;
    }


    /**
     * 请求并比对返回数据，收到的数据不符合时返回全0的数据
     *
     * @param os
     * @param inputStream
     * @param data
     * @param requestData
     * @return
     * @throws IOException
     */
    public static byte[] repeatRequestAndCheck(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData, byte[] correctData) throws IOException {
        // Ends at the first non-empty reply: the expected, failure, busy or code-check reply is
        // returned as is.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                resetBytes(data);
                int len = readData(inputStream, data);
                if (len > 0) {
                    //接收到正确的指令
                    if (DataCheck.isContainVariableData(data, correctData)) {
                        return data;
                    } else if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                        return data;
                        //返回的是正在打印
                    } else if (DataCheck.isContainData(data, PrinterConstants.BUSY_RESPONSE)) {
                        return data;
                    } else if (DataCheck.isContainVariableData(data, PrinterConstants.CODE_CHECK_RESPONSE)) {
                        return data;
                    }
                    // Any other non-empty reply stops retrying at once and the method returns
                    // zeros, so only a silent printer causes a resend.
                    break;
                }
            }
        }
        resetBytes(data);
        return data;
    }


    /**
     * 超时或者不是正确指令重发（重发sRepeatRequestCounts次跳出，返回报错指令）
     *
     * @param os
     * @param inputStream
     * @param data
     * @param requestData
     * @param correctData
     * @param errorData
     * @return
     * @throws IOException
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessing(OutputStream os, InputStream inputStream, byte[] data, byte[] requestData, byte[] correctData, byte[] errorData, Callback callback, boolean isHalfDisconnect) throws IOException {
        // Same checks and order as printRepeatRequestAndTimeoutWithRefuseProcessing, but running
        // out of tries returns -1, the same as a refusal, instead of -4.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                data = new byte[inputStream.available()];
                readData(inputStream, data);
                if (isHalfDisconnect) {
                    DataProcess.electricityChangeProcess(data, callback);
                }
                //接收到正确的指令
                if (DataCheck.isContainData(data, correctData)) {
                    return 0;
                }
                //接收到错误的指令
                if (DataCheck.isContainData(data, errorData)) {
                    return -1;
                }
                if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return -3;
                }
                //返回忙碌数据处理
                if (DataCheck.isContainData(data, PrinterConstants.BUSY_RESPONSE)) {
                    return -2;
                }
                resetBytes(data);
            }
        }
        return -1;
    }

    /**
     * 超时或者不是正确指令重发（重发repeatCount次跳出），收到异常时抛出
     *
     * @param os
     * @param inputStream
     * @param data
     * @param requestData
     * @param received
     * @param normalReceived
     * @return
     * @throws IOException
     */
    private static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int repeatCount, OutputStream os, InputStream inputStream, PrintCallback callback, byte[] data, byte[] requestData, byte[] received, byte[] normalReceived) throws IOException {
        // repeatCount bounds the send attempts. Each attempt first checks bytes already waiting, then
        // drains, sends and checks the reply, always in the order device error (thrown after
        // appendErrorState), failure (-3), success (0).
        for (int i = 0; i < repeatCount; i++) {
            if (inputStream.available() > 0) {
                readData(inputStream, data);
                // The request frame goes in as the comparison argument; it chooses which debug
                // line is written.
                logReceiveData(data, requestData);

                int errorCode = DataProcess.parseException(data);
                if (errorCode != 0) {
                    errorCode = appendErrorState(errorCode, requestData);
                    throw new JCPrinter.PrinterException(errorCode);
                }

                if (DataCheck.isContainVariableData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return -3;
                } else if (DataCheck.isContainData(data, received)) {
                    //接收到正确的指令
                    return 0;
                }
            }
            // Drained only after the waiting bytes were checked, so a late answer is not thrown
            // away.
            clearStream(inputStream, data);

            writeData(os, requestData);
            //等待收数据
            if (waitResponse(inputStream)) {
                readData(inputStream, data);
                logReceiveData(data, requestData);

                int errorCode = DataProcess.parseException(data);
                if (errorCode != 0) {
                    errorCode = appendErrorState(errorCode, requestData);
                    throw new JCPrinter.PrinterException(errorCode);
                }

                if (DataCheck.isContainVariableData(data, PrinterConstants.FAILURE_RESPONSE)) {
                    return -3;
                }
                boolean isContains = DataCheck.isContainData(data, received);
                Logger.debug(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(data) + "\n比对数据：" + ByteUtil.toHexLog(received) + "\n是否通过：" + isContains);

                //接收到正确的指令
                if (isContains) {
                    return 0;
                }

                // normalReceived marks a wait reply: pause 500 ms and let the next attempt resend
                // the frame.
                if (DataCheck.isContainData(data, normalReceived)) {
                    resetBytes(data);
                    SystemClock.sleep(500);
                } else {
                    resetBytes(data);
                    // Any other reply is discarded and the method keeps listening for up to
                    // TIME_OUT polls of 10 ms, about 500 ms, before resending, so one attempt can
                    // last around a second.
                    for (int j = 0; j < TIME_OUT; j++) {
                        //有数据就读取并检查
                        if (inputStream.available() > 0) {
                            readData(inputStream, data);
                            logReceiveData(data, requestData);
                            errorCode = DataProcess.parseException(data);
                            if (errorCode != 0) {
                                errorCode = appendErrorState(errorCode, requestData);
                                throw new JCPrinter.PrinterException(errorCode);
                            }
                            if (DataCheck.isContainVariableData(data, PrinterConstants.FAILURE_RESPONSE)) {
                                return -3;
                            }

                            boolean isContainsResult = DataCheck.isContainData(data, received);
                            Logger.debug(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(data) + "\n比对数据：" + ByteUtil.toHexLog(received) + "\n是否通过：" + isContainsResult);
                            //接收到正确的指令
                            if (isContainsResult) {
                                return 0;
                            }
                        } else {
                            SystemClock.sleep(10);
                        }
                    }
                }
            }
        }
        // After all attempts the generic 5632 becomes the request-specific code, for example 5638
        // for PAGE_END, and is returned, not thrown.
        int errorCode = Constant.ErrorCode.COMMUNICATION_EXCEPTION;
        errorCode = appendErrorState(errorCode, requestData);
        return errorCode;
    }


    /**
     * Refines two generic codes by the exact request frame, compared by content with
     * Arrays.equals: 1536 becomes 1542 to 1545 and 5632 becomes 5641, 5637, 5638 or 5640, for
     * cancel, page start, page end and print end in that order. Any other code or frame passes
     * through unchanged.
     */
    private static int appendErrorState(int errorCode, byte[] requestData) {
        if (errorCode == 1536) {
            if (Arrays.equals(requestData, PrinterConstants.CANCEL_PRINT)) {
                return 1542;
            } else if (Arrays.equals(requestData, PrinterConstants.PAGE_START)) {
                return 1543;
            } else if (Arrays.equals(requestData, PrinterConstants.PAGE_END)) {
                return 1544;
            } else if (Arrays.equals(requestData, PrinterConstants.PRINT_END)) {
                return 1545;
            }
        } else if (errorCode == Constant.ErrorCode.COMMUNICATION_EXCEPTION) {
            if (Arrays.equals(requestData, PrinterConstants.CANCEL_PRINT)) {
                return 5641;
            } else if (Arrays.equals(requestData, PrinterConstants.PAGE_START)) {
                return 5637;
            } else if (Arrays.equals(requestData, PrinterConstants.PAGE_END)) {
                return 5638;
            } else if (Arrays.equals(requestData, PrinterConstants.PRINT_END)) {
                return 5640;
            }
        }
        return errorCode;
    }

    /**
     * 取消打印等待页码
     *
     * @param os
     * @param inputStream
     * @return
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(final OutputStream os, final InputStream inputStream) {
        int count = 30;
        byte[] dataResult = new byte[count];
        try {
            // null only on IOException; a reply that matched nothing comes back as zeros.
            dataResult = DataSend.repeatRequestAndCheck(os, inputStream, dataResult, PrinterConstants.CANCEL_PRINT, PrinterConstants.CANCEL_PAGE_NUMBER_RESPONSE);
        } catch (IOException e) {
            Logger.log(TAG, "printCancelInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return dataResult;
    }


    /**
     * 通知打印机压缩进行中
     *
     * @param os
     * @param inputStream
     */
    public static byte[] printCompressWaitPageNumber(final OutputStream os, final InputStream inputStream, int compressIndex) {
        int count = 100;
        byte[] dataResult = new byte[count];
        byte indexA = (byte) (compressIndex / 256);
        byte indexB = (byte) (compressIndex % 256);
        // The index goes high byte first and 0x8B is command 0x89 XOR length 0x02: index 300 gives
        // 0x01, 0x2C and checksum 0x8B ^ 0x01 ^ 0x2C = 0xA6.
        byte[] requestData = new byte[]{0x55, 0x55, (byte) 0x89, 0x02, indexA, indexB, (byte) (0x8B ^ indexA ^ indexB), (byte) 0xAA, (byte) 0xAA};
        try {
            synchronized (sendDataLock) {
                // A single attempt via requestPagerNumber; the buffer comes back whether or not it
                // matched.
                dataResult = DataSend.requestPagerNumber(os, inputStream, dataResult, requestData, PrinterConstants.COMPRESS_PAGE_NUMBER_RESPONSE);
                return dataResult;
            }
        } catch (IOException e) {
            Logger.log(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return dataResult;
    }

    /**
     * 进入打印模式等待页码
     *
     * @param os
     * @param inputStream
     */
    public static byte[] printWaitPageNumber(final OutputStream os, final InputStream inputStream) {
        int count = 100;
        byte[] dataResult = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Same single attempt with a fixed request frame and a 100-byte buffer.
                dataResult = DataSend.requestPagerNumber(os, inputStream, dataResult, PrinterConstants.WAIT_PAGE_NUMBER, PrinterConstants.WAIT_PAGE_NUMBER_RESPONSE);
                return dataResult;
            }
        } catch (IOException e) {
            Logger.log(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return dataResult;
    }

    /**
     * 发送rfid测试写入数据
     *
     * @param data        byte[]
     * @param os          OutputStream
     * @param inputStream InputStream
     */
    public static int sendWriteRFID(byte[] data, final OutputStream os, final InputStream inputStream, PrintCallback callback) throws IOException {
        int count = 30;
        byte[] dataResult = new byte[count];

        //数据封装
        byte msgType = 0x70;

        // Wraps data as the payload of a command 0x70 frame.
        byte[] requestData = generateVariableInstructionData(msgType, data);

        // Running out of tries returns 5632 unchanged, since appendErrorState maps only four
        // frames. PrinterException and IOException reach the caller.
        return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, os, inputStream, callback, dataResult, requestData, PrinterConstants.WRITE_RFID_SUCCESS, PrinterConstants.WRITE_RFID_WAIT);
    }

    /***
     * 生成变长指令
     * @param msgType 操作类型
     * @param data
     * @return
     */
    private static byte[] generateVariableInstructionData(byte msgType, byte[] data) {
        // The length field is one byte and ByteArrayOutputStream.write(int) keeps only the low 8
        // bits, so a payload over 255 bytes wraps. For data {0x01, 0x02} the frame is 55 55 70 02
        // 01 02 71 AA AA.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int length = data.length;
        bos.write(0x55);
        bos.write(0x55);
        bos.write(msgType);
        // The checksum starts from the message type and length and then takes in each data byte.
        byte checksum = (byte) (msgType ^ length);

        bos.write(length);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            checksum = (byte) (checksum ^ b);
            bos.write(b);
        }
        bos.write(checksum);
        bos.write(0xAA);
        bos.write(0xAA);
        return bos.toByteArray();
    }

    /***
     * 生成带WiFi名称和密码的变长指令
     * @param header   指令头
     * @param name     WiFi名称
     * @param password WiFi密码
     * @return
     */
    private static byte[] generateVariableInstructionData(byte[] header, String name, String password) {
        // getBytes() uses the platform default charset. After the header come the total length,
        // the name length, the name, then password length and password only for a non-empty
        // password, then checksum and 0xAA 0xAA. For name "ab" without password: 0x03, 0x02, 'a',
        // 'b', checksum, 0xAA, 0xAA.
        byte[] nameBytes = name.getBytes();
        boolean hasPassword = password != null && !password.isEmpty();
        byte[] passwordBytes = new byte[0];
        int headerLength = header.length;
        int nameLength = nameBytes.length;
        int passwordLength;
        byte[] result;
        if (hasPassword) {
            passwordBytes = password.getBytes();
            passwordLength = passwordBytes.length;
            result = new byte[headerLength + 2 + nameLength + 1 + passwordLength + 3];
        } else {
            result = new byte[headerLength + 2 + nameLength + 3];
            passwordLength = 0;
        }
        System.arraycopy(header, 0, result, 0, headerLength);
        // 数据长度
        if (hasPassword) {
            // The total length counts the name length byte and the name, plus the password length
            // byte and the password when present.
            result[headerLength] = (byte) (nameLength + 2 + passwordLength);
        } else {
            result[headerLength] = (byte) (nameLength + 1);
        }
        // The checksum starts from header[2], so the header must be at least three bytes long.
        int checksum = header[2] ^ result[headerLength];
        int index = headerLength + 1;
        result[index] = (byte) nameLength;
        checksum ^= result[index];
        index++;
        for (int i = 0; i < nameBytes.length; i++) {
            result[index] = nameBytes[i];
            checksum ^= nameBytes[i];
            index++;
        }
        if (hasPassword) {
            result[index] = (byte) passwordLength;
            checksum ^= result[index];
            index++;
            for (int i = 0; i < passwordBytes.length; i++) {
                result[index] = passwordBytes[i];
                checksum ^= passwordBytes[i];
                index++;
            }
        }
        result[index] = (byte) checksum;
        result[index + 1] = (byte) 0xAA;
        result[index + 2] = (byte) 0xAA;
        return result;
    }

    /**
     * 获取打印机速度
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static int printerSpeedGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Requests info type 2 and lets DataCheck.checkPrinterInfo with selector 1 turn
                // the reply into the result; -1 only on IOException.
                return DataCheck.checkPrinterInfo(1, repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(2), correctData, responseInstructionLength, callback, isHalfDisconnect));
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return -1;
    }

    /**
     * 获取打印机浓度
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static int printerDensityGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 1, converted by DataCheck.checkPrinterInfo with selector 0.
                return DataCheck.checkPrinterInfo(0, repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(1), correctData, responseInstructionLength, callback, isHalfDisconnect));
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return -1;
    }

    /**
     * 获取标签类型
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static int printerLabelGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 3, converted by DataCheck.checkPrinterInfo with selector 2.
                return DataCheck.checkPrinterInfo(2, repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(3), correctData, responseInstructionLength, callback, isHalfDisconnect));
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return -1;
    }

    /**
     * 设置打印机速度
     *
     * @param value 参数
     * @param os
     * @param inputStream
     */
    public static int printerSpeedSetterInstructionSend(int value, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        // 0x23 is command 0x22 XOR length 0x01; running out of tries gives -1, the same as a
        // refusal.
        byte check = (byte) (value ^ 0x23);
        byte[] requestData = {0x55, 0x55, 0x22, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.SPEED_SET_SUCCESS, PrinterConstants.SPEED_SET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 标签定位校准
     *
     * @param value 参数
     * @param os
     * @param inputStream
     */
    public static int printerLabelPositioningCalibrationSetterInstructionSend(int value, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        // 0x8F is command 0x8E XOR length 0x01; the reply buffer is 30 bytes here.
        byte check = (byte) (value ^ 0x8F);
        byte[] requestData = {0x55, 0x55, (byte) 0x8E, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.CALIBRATION_SET_SUCCESS, PrinterConstants.CALIBRATION_SET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取打印机信息：自动关机时间
     * 指令：0x55 0x55 0x40 0x01 参数 （参数07:自动关机）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 7, returned as the raw reply buffer.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(7), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 设置打印机自动关机时长
     *
     * @param value 参数
     * @param os
     * @param inputStream
     */
    public static int printerAutoShutDownTimeSetterInstructionSend(int value, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        // 0x26 is command 0x27 XOR length 0x01.
        byte check = (byte) (value ^ 0x26);
        byte[] requestData = {0x55, 0x55, 0x27, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.AUTO_SHUTDOWN_SET_SUCCESS, PrinterConstants.AUTO_SHUTDOWN_SET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取打印机信息：语言设置
     * 指令：0x55 0x55 0x40 0x01 参数 （参数06:语言设置）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerLanguageGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 6, returned as the raw reply buffer.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(6), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 设置打印机语言
     *
     * @param value 参数
     * @param os
     * @param inputStream
     */
    public static int printerLanguageSetterInstructionSend(int value, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        // 0x27 is command 0x26 XOR length 0x01. This helper has no busy check, so a busy reply is
        // retried and ends as -1 after all tries.
        byte check = (byte) (value ^ 0x27);
        byte[] requestData = {0x55, 0x55, 0x26, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(os, inputStream, data, requestData, PrinterConstants.LANGUAGE_SET_SUCCESS, PrinterConstants.LANGUAGE_SET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {

        }
        return -1;
    }

    /**
     * 设置标签类型
     *
     * @param value 参数
     * @param os
     * @param inputStream
     */
    public static int printerLabelSetterInstructionSend(int value, final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        // 0x22 is command 0x23 XOR length 0x01; running out of tries gives -4.
        byte check = (byte) (value ^ 0x22);
        byte[] requestData = {0x55, 0x55, 0x23, 0x01, (byte) value, check, (byte) 0xAA, (byte) 0xAA};
        byte[] data = new byte[20];
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data, requestData, PrinterConstants.LABEL_SET_SUCCESS, PrinterConstants.LABEL_SET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取打印机SN码
     * 指令：0x55 0x55 0x40 0x01 参数 （参数0B:SN码）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerSnGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 11 through the frame-assembling reader, under sendDataLock.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(11), correctData, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取打印机SN码
     * 指令：0x55 0x55 0x40 0x01 参数 （参数0B:SN码）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerSnGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            // Same info type 11, but through the 15-try reader with a response length and without
            // sendDataLock.
            return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(11), correctData, responseInstructionLength, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取打印机蓝牙地址
     * 指令：0x55 0x55 0x40 0x01 参数 （参数0D:蓝牙地址）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] getPrinterBluetoothAddress(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 13, returned as the raw reply buffer.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(13), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取打印机型号
     * 指令：0x55 0x55 0x40 0x01 参数 （参数08:打印机型号）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerTypeGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            // Info type 8 through the frame-assembling reader, which takes no length argument;
            // runs without sendDataLock.
            return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(8), correctData, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取打印机供电类型
     * 指令：0x55 0x55 0x40 0x01 参数 （参数0A:供电类型）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerElectricityGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 10, returned as the raw reply buffer.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(10), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取打印机硬件版本号
     * 指令：0x55 0x55 0x40 0x01 参数 （参数0C:硬件版本号）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(final OutputStream os, final
    InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback
                                                                             callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 12, returned as the raw reply buffer.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(12), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取打印机软件版本号
     * 指令：0x55 0x55 0x40 0x01 参数 （参数09:打印机软件版本号）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerSoftWareVersionGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                // Info type 9, returned as the raw reply buffer.
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(9), correctData, responseInstructionLength, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取打印机区域信息（参数0F）
     *
     * @param correctData
     * @param os
     * @param inputStream
     * @param callback
     * @return
     */
    public static byte[] printerAreaGetterInstructionSend(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        synchronized (sendDataLock) {
            // Info type 15 with one try and no pattern check: returns an array sized to the bytes
            // waiting at read time, or the 20-byte buffer left by clearStream if nothing arrived
            // within about 500 ms.
            byte[] requestData = DataGenerator.generateGetPrinterInfoType(15);
            try {
                clearStream(inputStream, data);
                writeData(os, requestData);
                if (waitResponse(inputStream)) {
                    data = new byte[inputStream.available()];
                    readData(inputStream, data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    /**
     * 获取RFID信息
     *
     * @param os
     * @param inputStream
     * @param callback
     * @return
     */
    public static byte[] printerRFIDInfoGetterInstructionSend(final OutputStream os, final InputStream inputStream,
                                                              Callback callback, boolean isHalfDisconnect) {
        int count = 80;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data,
                        PrinterConstants.GET_RFID_INFO,
                        PrinterConstants.RFID_INFO_RESPONSE,
                        callback, isHalfDisconnect);

                long currentTime = System.currentTimeMillis();
                // While the reply carries the pending pattern, the request is repeated every 200
                // ms for up to 3000 ms, all under sendDataLock; a reply still pending at the
                // deadline is returned as is.
                while (DataResloveUtil.getByteIndexOf(data, PrinterConstants.RFID_INFO_PENDING) != -1) {
                    if ((System.currentTimeMillis() - currentTime) > 3000) {
                        break;
                    }

                    SystemClock.sleep(200);

                    data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data,
                            PrinterConstants.GET_RFID_INFO,
                            PrinterConstants.RFID_INFO_RESPONSE,
                            callback, isHalfDisconnect);
                }

                return data;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取第二组RFID信息
     *
     * @param os
     * @param inputStream
     * @param callback
     * @return
     */
    public static byte[] printerRFID2InfoGetterInstructionSend(final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        int count = 80;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data,
                        PrinterConstants.GET_RFID2_INFO,
                        PrinterConstants.RFID2_INFO_RESPONSE,
                        callback, isHalfDisconnect);

                long currentTime = System.currentTimeMillis();
                // Same polling as the first RFID query but with a 2000 ms limit.
                while (DataResloveUtil.getByteIndexOf(data, PrinterConstants.RFID2_INFO_PENDING) != -1) {
                    if ((System.currentTimeMillis() - currentTime) > 2000) {
                        break;
                    }

                    SystemClock.sleep(200);

                    data = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data,
                            PrinterConstants.GET_RFID2_INFO,
                            PrinterConstants.RFID2_INFO_RESPONSE,
                            callback, isHalfDisconnect);
                }

                return data;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取防伪信息，逐条请求并拼接
     *
     * @param os
     * @param inputStream
     * @return 拼接的字符串，"-1" 失败，"-3" 打印机返回失败数据
     */
    public static String printerGetAntiFake(final OutputStream os, final InputStream inputStream) {
        byte[] data = new byte[40];
        synchronized (sendDataLock) {
            try {
                clearStream(inputStream, data);
                StringBuffer buffer = new StringBuffer();
                long startTime = System.currentTimeMillis();
                // Mirrors the start of an expected reply: 0x55 0x55 0x0C, a length byte that is
                // not compared, and the current segment index in slot 4.
                byte[] header = new byte[]{0x55, 0x55, 0x0C, 0x01, 0x01};
                int index = 1;
                // Segments are requested by index from 1 until an end reply; the 5000 ms limit
                // counts from the start of the whole read, not per segment.
                while (true) {
                    int available;
                    byte[] receiveData;
                    while (true) {
                        // index ^ 0x0A is the full checksum, since 0x0A is command 0x0B XOR length
                        // 0x01.
                        byte[] requestData = {0x55, 0x55, 0x0B, 0x01, (byte) index, (byte) (index ^ 0x0A), (byte) 0xAA, (byte) 0xAA};
                        if (System.currentTimeMillis() - startTime > 5000) {
                            return "-1";
                        }
                        writeData(os, requestData);
                        // With no reply the inner loop sends the same index again.
                        if (waitResponse(inputStream)) {
                            available = inputStream.available();
                            receiveData = new byte[available];
                            readData(inputStream, receiveData);
                            break;
                        }
                    }

                    boolean isEnd;
                    boolean isFailure;
                    try {
                        isEnd = DataCheck.isContainData(receiveData, PrinterConstants.ANTI_FAKE_END);
                        // The end pattern is tested first, and a failure counts only when no end
                        // pattern is present.
                        isFailure = !isEnd && DataCheck.isContainData(receiveData, PrinterConstants.FAILURE_RESPONSE);
                    } catch (Exception e) {
                        continue;
                    }
                    if (isEnd) {
                        return buffer.toString();
                    }
                    if (isFailure) {
                        return "-3";
                    }

                    try {
                        for (int i = 0; i < available; i++) {
                            // 查找与当前序号匹配的数据头
                            if (receiveData[i] != header[0] || receiveData[i + 1] != header[1] || receiveData[i + 2] != header[2] || receiveData[i + 4] != header[4]) {
                                continue;
                            }
                            byte length = receiveData[i + 3];
                            int start = i + 5;
                            // The length byte counts the index byte plus the text, so the text is
                            // length - 1 bytes from i + 5: for 55 55 0C 04 01 'a' 'b' 'c' the part
                            // is "abc".
                            byte[] part = Arrays.copyOfRange(receiveData, start, length + start - 1);
                            for (int j = 0; j < part.length; j++) {
                                int value = ByteUtil.byte2int(part[j]);
                                // Any byte outside printable ASCII 32 to 126 aborts the whole read
                                // with an empty string.
                                if (value > 126 || value < 32) {
                                    return "";
                                }
                            }
                            String text = new String(part);
                            buffer.append(text);
                            Logger.debug(TAG, "printerGetAntiFake", text + "-----length:" + text.length());
                            // Moving index and header[4] together lets the same reply yield the
                            // next segment too when two arrive back to back.
                            index++;
                            header[4] = (byte) index;
                        }
                    } catch (Exception e) {
                        // 数据不完整，继续请求
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception outside the inner catches ends the read with "-1".
                return "-1";
            }
        }
    }

    /**
     * 获取打印机数据日志
     *
     * @param os
     * @param inputStream
     */
    public static LogBean getPrinterLog(final OutputStream os, final InputStream inputStream) {
        LogBean logBean = new LogBean();
        // Starts at -1 so a silent printer yields state -1 with an empty log.
        logBean.state = -1;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            synchronized (sendDataLock) {
                long checkTime = System.currentTimeMillis();
                // The request is written once; the loop only listens, for up to 3000 ms in total.
                writeData(os, PrinterConstants.GET_PRINTER_LOG);
                L_CHECK_RECEIVE:
                while (System.currentTimeMillis() - checkTime < 3000) {
                    boolean respond = waitResponse(inputStream);
                    if (!respond) {
                        continue;
                    }

                    byte[] buffer = new byte[inputStream.available()];
                    readData(inputStream, buffer);

                    // Each chunk carrying the log response is appended whole, headers included,
                    // and the end pattern stops listening.
                    if (DataCheck.isContainData(buffer, PrinterConstants.PRINTER_LOG_RESPONSE)) {
                        bos.write(buffer);

                        logBean.state = 0;
                        if (DataCheck.isContainData(buffer, PrinterConstants.PRINTER_LOG_END)) {
                            break L_CHECK_RECEIVE;
                        }
                    } else if (DataCheck.isContainData(buffer, PrinterConstants.FAILURE_RESPONSE)) {
                        // A failure reply returns a fresh LogBean with its defaults, dropping
                        // anything collected.
                        return new LogBean();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String logString = ByteUtil.toHex(bos.toByteArray());
        if (logString == null) {
            logString = "";
        }
        // The log is the uppercase hex form of all collected chunks.
        logBean.logs = logString.toUpperCase();
        return logBean;
    }

    /**
     * 获取打印模式（参数0E）
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] getPrinterPrintMode(final OutputStream os, final InputStream inputStream, byte[] correctData, int responseInstructionLength, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, DataGenerator.generateGetPrinterInfoType(14), correctData, responseInstructionLength, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 从打印机获取电子标签编码的成功次数
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] getPrinterRfidSuccessTimes(final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        int count = 20;
        byte[] data = new byte[count];
        try {
            synchronized (sendDataLock) {
                return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, PrinterConstants.GET_RFID_SUCCESS_TIMES, PrinterConstants.RFID_SUCCESS_TIMES_RESPONSE, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取WiFi配置
     *
     * @param os
     * @param inputStream
     */
    public static byte[] getConfigurationWifi(final OutputStream os, final InputStream
            inputStream) {
        byte[] data = new byte[30];
        try {
            // Runs without sendDataLock; the 30-byte buffer is returned in every path.
            return repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, data, PrinterConstants.GET_WIFI_CONFIG, PrinterConstants.WIFI_CONFIG_RESPONSE, null, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 设置Wifi名称和密码
     *
     * @param os
     * @param inputStream
     */
    public static boolean printerSetterWifiNameAndWifiPasswordSend(final OutputStream os, final
    InputStream inputStream, String wifiName, String wifiPassword) {
        byte[] data = new byte[20];
        // A null or empty name fails before any I/O; a null or empty password builds the frame
        // without a password field.
        if (wifiName == null || wifiName.isEmpty()) {
            return false;
        }
        try {
            byte[] socketData = generateVariableInstructionData(PrinterConstants.SET_WIFI_HEADER, wifiName, wifiPassword);
            // The frame is written once and never resent.
            writeData(os, socketData);
            // Listens up to 2500 polls of 10 ms, about 25 seconds; each chunk is read into the
            // start of the 20-byte buffer, overwriting the previous one.
            for (int i = 0; i < 50 * 50; i++) {
                if (inputStream.available() > 0) {
                    readData(inputStream, data);
                    if (DataCheck.isContainData(data, PrinterConstants.SET_WIFI_SUCCESS)) {
                        return true;
                    } else if (DataCheck.isContainData(data, PrinterConstants.SET_WIFI_FAILURE)) {
                        return false;
                    }
                }
                SystemClock.sleep(10);
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取当前标签的信息
     *
     * @param os
     * @param inputStream
     * @return PaperInfo对象
     */
    public static PaperInfo getPrinterChinkHeight(final OutputStream os, final InputStream inputStream) {
        byte[] socketData = new byte[40];
        PaperInfo paperInfo = new PaperInfo();
        try {
            byte[] requestData = PrinterConstants.GET_PAPER_INFO;
            byte[] correctData = PrinterConstants.PAPER_INFO_RESPONSE;
            // The reader returns socketData itself, so the checks on socketData in the else branch
            // see the same bytes as receiveData.
            byte[] receiveData = repeatRequestAndTimeoutOrOtherProcessing(os, inputStream, socketData, requestData, correctData, null, false);
            int dataIndex = DataResloveUtil.getByteIndexOf(receiveData, correctData);
            if (dataIndex != -1) {
                // Offsets from the reply start: +3 length, +4/+5 gap pixels, +6/+7 total pixels,
                // each two-byte value high first.
                int length = ByteUtil.byte2int(receiveData[dataIndex + 3]);
                paperInfo.gapHeightPixel = (ByteUtil.byte2int(receiveData[dataIndex + 4]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 5]));
                paperInfo.totalHeightPixel = (ByteUtil.byte2int(receiveData[dataIndex + 6]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 7]));
                paperInfo.state = 0;
                // Extended fields are read only when the payload length is at least 9; the tenths
                // values divide by 10, so raw 0x00 0x1E gives 30 and is stored as 3.0.
                if (length >= 9) {
                    paperInfo.paperType = ByteUtil.byte2int(receiveData[dataIndex + 8]);
                    paperInfo.gapHeight = (float) ((ByteUtil.byte2int(receiveData[dataIndex + 9]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 10]))) / 10;
                    paperInfo.totalHeight = ((float) (ByteUtil.byte2int(receiveData[dataIndex + 11]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 12]))) / 10;
                    paperInfo.paperWidthPixel = (ByteUtil.byte2int(receiveData[dataIndex + 13]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 14]));
                    paperInfo.paperWidth = (float) ((ByteUtil.byte2int(receiveData[dataIndex + 15]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 16]))) / 10;
                    paperInfo.direction = (ByteUtil.byte2int(receiveData[dataIndex + 17]));
                    paperInfo.tailLengthPixel = (ByteUtil.byte2int(receiveData[dataIndex + 18]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 19]));
                    paperInfo.tailLength = ((float) (ByteUtil.byte2int(receiveData[dataIndex + 20]) * 256) + (ByteUtil.byte2int(receiveData[dataIndex + 21]))) / 10;
                }
            } else {
                // A failure reply returns with state left at the PaperInfo default; busy gives -2
                // and anything else -1.
                if (DataCheck.isContainData(socketData, PrinterConstants.FAILURE_RESPONSE)) {
                    return paperInfo;
                } else if (DataCheck.isContainData(socketData, PrinterConstants.BUSY_RESPONSE)) {
                    paperInfo.state = -2;
                    return paperInfo;
                } else {
                    paperInfo.state = -1;
                    return paperInfo;
                }
            }
        } catch (Exception e) {
            // Covers exceptions such as an offset past the end of a short reply.
            paperInfo.state = -1;
        }
        return paperInfo;
    }

    /**
     * 打印测试页
     *
     * @param os
     * @param inputStream
     */
    public static int getTestPage(final OutputStream os, final InputStream inputStream) {
        byte[] socketData = new byte[40];
        try {
            byte[] requestData = PrinterConstants.GET_TEST_PAGE;
            byte[] correctData = PrinterConstants.TEST_PAGE_RESPONSE;
            // repeatRequestAndCheck returns zeros for unexpected replies, which then miss the
            // index search and give -1.
            byte[] receiveData = repeatRequestAndCheck(os, inputStream, socketData, requestData, correctData);
            if (DataCheck.isContainData(receiveData, PrinterConstants.FAILURE_RESPONSE)) {
                return -3;
            } else if (DataCheck.isContainData(receiveData, PrinterConstants.BUSY_RESPONSE)) {
                //打印机忙碌
                return 0;
            } else {
                int dataIndex = DataResloveUtil.getByteIndexOf(receiveData, correctData);
                if (dataIndex != -1) {
                    // Returns the byte at +4 of the matched reply, widened to int with its sign.
                    return receiveData[dataIndex + 4];
                } else {
                    return -1;
                }
            }
        } catch (Exception e) {
            //数据异常
            return 0;
        }
    }

    /**
     * 查询打印历史数据
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return
     */
    public static byte[] printerPrintingHistorySend(final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        byte[] data = new byte[0];
        try {
            synchronized (sendDataLock) {
                // sendDataLock is held for every page of the history read; an IOException returns
                // the empty array.
                return repeatRequestAndTimeoutProcessingHistory(os, inputStream, callback, isHalfDisconnect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 恢复出厂设置
     *
     * @param os
     * @param inputStream
     * @param callback
     * @param isHalfDisconnect 是否发送半断开指令
     * @return int
     */
    public static int printerResetSetterInstructionSend(final OutputStream os, final InputStream inputStream, Callback callback, boolean isHalfDisconnect) {
        byte[] data = new byte[20];
        try {
            // Returns 0 accepted, -1 refused or no answer, -3 failure, -2 busy; a stream error
            // also gives -1.
            return repeatRequestAndTimeoutWithRefuseProcessing(os, inputStream, data,
                    PrinterConstants.RESET_PRINTER, PrinterConstants.RESET_SUCCESS, PrinterConstants.RESET_REFUSE, callback, isHalfDisconnect);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
