/*
 * Parses bytes read from the printer, whose frames have the form 55 55 cmd len payload xor AA AA.
 * Private helpers find a response head in the buffer, confirm that a whole frame follows, and cut
 * out the payload after the head. The check methods decode that payload into numbers, strings,
 * PrinterInfo or maps, returning sentinels such as -1 or "-1" when the response is missing or
 * short. The wait methods read the stream byte by byte until a check-data response arrives,
 * turning printer error frames and IO failures into PrinterException.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 描述：接收数据的校验与解析
 */
public class DataCheck {

    /**
     * target 在 data 中从 from 起第一次出现的位置，没有为 -1
     */
    private static int indexOf(byte[] data, byte[] target, int from) {
        // A negative from is clamped to 0, and the match found in the copied tail is shifted back
        // by start so it indexes the full array.
        int start = Math.max(from, 0);
        if (data == null || start > data.length) {
            return -1;
        }
        int index = DataResloveUtil.getByteIndexOf(Arrays.copyOfRange(data, start, data.length), target);
        return index == -1 ? -1 : start + index;
    }

    /**
     * 从 index 开始是否是一条完整的指令（55 55 cmd len ... xor AA AA）
     */
    private static boolean isCompleteFrame(byte[] data, int index) {
        // The length byte at index + 3 must exist before the frame size can be known.
        if (index + 3 >= data.length) {
            return false;
        }
        int len = ByteUtil.byte2int(data[index + 3]);
        // A frame spans len + 7 bytes with its AA AA tail at index + len + 5 and + 6; example: len
        // 3 at index 0 is a 10-byte frame with the tail at 8 and 9.
        return index + len + 6 < data.length && data[index + len + 5] == (byte) 0xAA && data[index + len + 6] == (byte) 0xAA;
    }

    /**
     * 数据中是否包含指定数据
     */
    public static boolean isContainData(byte[] data, byte[] target) {
        return indexOf(data, target, 0) != -1;
    }

    /**
     * 数据中是否包含指定数据，且从该处起至少有 length 个字节（一条完整的应答）
     */
    public static boolean isContainData(byte[] data, byte[] target, int length) {
        // The length counts from the match position, so the target bytes themselves count toward
        // it.
        for (int i = indexOf(data, target, 0); i != -1; i = indexOf(data, target, i + 1)) {
            if (data.length - i >= length) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据中是否包含以指定数据开头的完整变长指令
     */
    public static boolean isContainVariableData(byte[] data, byte[] target) {
        // Each occurrence is tried in turn, so the head pattern appearing inside another frame's
        // payload does not hide a later complete frame.
        for (int i = indexOf(data, target, 0); i != -1; i = indexOf(data, target, i + 1)) {
            if (isCompleteFrame(data, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据中是否包含指令头的前 length 个字节
     */
    public static boolean isContainDataHead(byte[] data, byte[] head, int length) {
        if (head == null) {
            return false;
        }
        // A length larger than the head just uses the whole head.
        return isContainData(data, Arrays.copyOf(head, Math.min(length, head.length)));
    }

    /**
     * 取出以指令头开头的完整指令中，指令头之后的数据部分
     *
     * @return 数据部分，没有完整指令时为 null
     */
    public static byte[] parseContainHeadData(byte[] data, byte[] head) {
        for (int i = indexOf(data, head, 0); i != -1; i = indexOf(data, head, i + 1)) {
            if (isCompleteFrame(data, i)) {
                // The payload starts after the head but never before byte 4, so a head shorter
                // than 4 bytes still skips 55 55 cmd len. It ends at i + 4 + len, just before the
                // xor. Example: a 5-byte head with len 3 yields bytes i + 5 and i + 6.
                int start = i + Math.max(head.length, 4);
                int end = i + 4 + ByteUtil.byte2int(data[i + 3]);
                // A head longer than the frame body makes start pass end; that occurrence is
                // skipped and the search moves on.
                if (start <= end) {
                    return Arrays.copyOfRange(data, start, end);
                }
            }
        }
        return null;
    }

    /**
     * 打印机型号：两个字节，高位在前
     */
    public static int checkPrinterType(byte[] data) {
        if (data == null || data.length < 2) {
            return -1;
        }
        // Example: bytes 0x01 0x02 give 258.
        return (ByteUtil.byte2int(data[0]) << 8) + ByteUtil.byte2int(data[1]);
    }

    /**
     * 信息查询（类型 index + 1）应答的取值
     *
     * @return 取值；-3 不支持，-2 失败，-1 无应答
     */
    public static int checkPrinterInfo(int index, byte[] data) {
        // The response head is built from 0x41 + index, so index 0 reads head(0x41); only the
        // first payload byte is returned.
        byte[] value = parseContainHeadData(data, PrinterConstants.head(0x41 + index));
        if (value != null && value.length > 0) {
            return ByteUtil.byte2int(value[0]);
        }
        // A parsed value wins over error frames in the same buffer, and FAILURE_RESPONSE is
        // checked before ERROR_RESPONSE, so a buffer holding both yields -3.
        if (isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
            return -3;
        }
        if (isContainData(data, PrinterConstants.ERROR_RESPONSE)) {
            return -2;
        }
        return -1;
    }

    /**
     * 版本号：主版本、次版本两个字节
     *
     * @param isOld true 时次版本按一位数显示（1.5），否则两位（1.05）
     */
    private static String checkVersion(byte[] data, boolean isOld) {
        if (data == null || data.length < 2) {
            return "-1";
        }
        int major = ByteUtil.byte2int(data[0]);
        int minor = ByteUtil.byte2int(data[1]);
        // Example: bytes 1 and 5 give "1.5" when isOld and "1.05" otherwise; a minor of 12 gives
        // "1.12" either way.
        return isOld ? major + "." + minor : String.format("%d.%02d", major, minor);
    }

    public static String checkPrinterHardWareVersion(byte[] data, boolean isOld) {
        return checkVersion(data, isOld);
    }

    public static String checkPrinterSoftWareVersion(byte[] data, boolean isOld) {
        return checkVersion(data, isOld);
    }

    /**
     * 序列号
     *
     * @param isOld true 时按十六进制显示（旧固件），否则按 ASCII
     */
    public static String checkPrinterSn(byte[] data, boolean isOld) {
        if (data == null || data.length == 0) {
            return "-1";
        }
        if (isOld) {
            return ByteUtil.toHex(data).toUpperCase();
        }
        return checkPrinterSnStr(data);
    }

    public static String checkPrinterSnStr(byte[] data) {
        if (data == null || data.length == 0) {
            return "-1";
        }
        // Bytes are decoded as US-ASCII and trimmed, so spaces and control characters at either
        // end are dropped.
        return new String(data, StandardCharsets.US_ASCII).trim();
    }

    /**
     * 蓝牙地址：6 个字节
     */
    public static String checkPrinterMacAddress(byte[] data) {
        // Only the first 6 bytes are used; each becomes two uppercase hex digits, so 0x0A prints
        // as 0A, joined by colons.
        if (data == null || data.length < 6) {
            return "-1";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", ByteUtil.byte2int(data[i])));
        }
        return builder.toString();
    }

    /**
     * 区域码：两个字节，高位在前
     */
    public static int checkAreaCode(byte[] data) {
        if (data == null || data.length < 2) {
            return -1;
        }
        return (ByteUtil.byte2int(data[0]) << 8) + ByteUtil.byte2int(data[1]);
    }

    /**
     * Only the first byte is read; null or empty input gives -1.
     */
    public static int checkVoice(byte[] data) {
        if (data == null || data.length == 0) {
            return -1;
        }
        return ByteUtil.byte2int(data[0]);
    }

    /**
     * 打印机信息：硬件版本（2）、软件版本（2）、是否支持 RFID（1）
     */
    public static PrinterInfo checkPrinterInformation(byte[] data, boolean isOld) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] value = parseContainHeadData(data, PrinterConstants.PRINTER_INFORMATION_RESPONSE);
        // Fewer than 5 payload bytes return the default PrinterInfo, with versions "-1" and result
        // -1.
        if (value == null || value.length < 5) {
            return printerInfo;
        }
        printerInfo.setPrinterHardwareVersion(checkVersion(Arrays.copyOfRange(value, 0, 2), isOld));
        printerInfo.setPrinterSoftwareVersion(checkVersion(Arrays.copyOfRange(value, 2, 4), isOld));
        // Only a byte equal to 1 means RFID support; supportWriteRfid stays false here.
        printerInfo.setSupportRfid(value[4] == 1);
        // 0 marks a successful fetch in isSupportGetPrinterInfo.
        printerInfo.setIsSupportGetPrinterInfo(0);
        return printerInfo;
    }

    /**
     * RFID 信息：UUID（8）、条码长度+条码、批次号长度+批次号、总长度（2）、已用长度（2）、耗材类型（1）
     */
    private static HashMap<String, Object> checkRfid(byte[] data, byte[] head) {
        // A failure frame anywhere in the buffer returns the default map built with false before
        // any parsing.
        if (isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
            return RfidDataUtil.getDefaultRfidParam(false);
        }
        byte[] value = parseContainHeadData(data, head);
        // value may be null or shorter than the layout needs; the resulting exception is caught
        // and mapped to the default map built with true.
        try {
            HashMap<String, Object> hashMap = new HashMap<>(7);
            hashMap.put("RfidUuid", ByteUtil.toHex(Arrays.copyOfRange(value, 0, 8)).toUpperCase());
            int index = 8;
            // Each length is one byte and index walks past it and its string; example: a barcode
            // length of 4 puts the barcode at 9 to 12 and the batch length byte at 13.
            int length = ByteUtil.byte2int(value[index++]);
            hashMap.put("RfidBarCode", new String(value, index, length, StandardCharsets.US_ASCII));
            index += length;
            length = ByteUtil.byte2int(value[index++]);
            hashMap.put("RfidBatchSerialNumber", new String(value, index, length, StandardCharsets.US_ASCII));
            index += length;
            // The total and used lengths are two bytes each, high byte first, followed by the
            // consumable type byte.
            hashMap.put("RfidAllPaperMetres", (ByteUtil.byte2int(value[index]) << 8) + ByteUtil.byte2int(value[index + 1]));
            hashMap.put("RfidUsedPaperMetres", (ByteUtil.byte2int(value[index + 2]) << 8) + ByteUtil.byte2int(value[index + 3]));
            hashMap.put("RfidConsumablesType", ByteUtil.byte2int(value[index + 4]));
            hashMap.put("RfidDefaultState", 0);
            return hashMap;
        } catch (Exception e) {
            return RfidDataUtil.getDefaultRfidParam(true);
        }
    }

    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] data) {
        return checkRfid(data, PrinterConstants.RFID_INFO_RESPONSE);
    }

    /**
     * Same layout as checkPrinterRfidParameter, read under the second RFID response head.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] data) {
        return checkRfid(data, PrinterConstants.RFID2_INFO_RESPONSE);
    }

    /**
     * RFID 读取次数：总次数（2）、成功次数（2）
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] data) {
        HashMap<String, Object> hashMap = new HashMap<>(3);
        byte[] value = parseContainHeadData(data, PrinterConstants.RFID_SUCCESS_TIMES_RESPONSE);
        if (value == null || value.length < 4) {
            // A short or missing reply gives -3 if a failure frame was seen and -1 otherwise, with
            // both counts set to -1.
            hashMap.put("RfidDefaultState", isContainData(data, PrinterConstants.FAILURE_RESPONSE) ? -3 : -1);
            hashMap.put("RfidReadTotalNumber", -1);
            hashMap.put("RfidReadSuccessNumber", -1);
            return hashMap;
        }
        hashMap.put("RfidDefaultState", 0);
        hashMap.put("RfidReadTotalNumber", (ByteUtil.byte2int(value[0]) << 8) + ByteUtil.byte2int(value[1]));
        hashMap.put("RfidReadSuccessNumber", (ByteUtil.byte2int(value[2]) << 8) + ByteUtil.byte2int(value[3]));
        return hashMap;
    }

    /**
     * 打印历史：每页一条
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] data, Callback callback, boolean isOld) {
        ArrayList<PrintingHistoryData> list = new ArrayList<>();
        byte[] head = PrinterConstants.HISTORY_PAGE_RESPONSE;
        // Counts complete history frames only; their payload is not read, so each entry is an
        // empty PrintingHistoryData.
        for (int i = indexOf(data, head, 0); i != -1; i = indexOf(data, head, i + 1)) {
            if (isCompleteFrame(data, i)) {
                list.add(new PrintingHistoryData());
            }
        }
        return list;
    }

    /**
     * 等待打印机对一段数据的接收应答（55 55 D3 03 段号 状态），只读到该应答为止
     *
     * @return 状态，超时为 -1
     */
    private static int waitCheckDataResponse(InputStream inputStream) {
        // The buffer doubles when full, so unrelated bytes can pile up during the wait without
        // overflow.
        byte[] buffer = new byte[64];
        int length = 0;
        long start = System.currentTimeMillis();
        try {
            // The deadline is 3000 ms from entry; polling available() with 10 ms sleeps keeps
            // read() from blocking past it.
            while (System.currentTimeMillis() - start < 3000) {
                if (inputStream.available() <= 0) {
                    SystemClock.sleep(10);
                    continue;
                }
                int b = inputStream.read();
                // End of stream ends the wait with -1.
                if (b < 0) {
                    return -1;
                }
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
                buffer[length++] = (byte) b;
                // Parsing runs only after an 0xAA byte, the tail marker, so each check sees the
                // buffer up to a possible frame end.
                if (b != 0xAA) {
                    continue;
                }
                byte[] data = Arrays.copyOf(buffer, length);
                // Error frames are checked first, and any nonzero code from
                // DataProcess.parseException aborts the wait with PrinterException.
                int errorCode = DataProcess.parseException(data);
                if (errorCode != 0) {
                    throw new JCPrinter.PrinterException(errorCode);
                }
                byte[] value = parseContainHeadData(data, PrinterConstants.CHECK_DATA_RESPONSE);
                if (value != null && value.length >= 3) {
                    // value[2] is a signed byte, so a status above 0x7F comes back negative.
                    return value[2];
                }
            }
        } catch (IOException e) {
            // IO failures surface as PrinterException with COMMUNICATION_EXCEPTION rather than as
            // a return code.
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
        return -1;
    }

    /**
     * 每发送 200 行数据后等待打印机的接收应答
     *
     * @param index  段号
     * @param isIdle 任务不在打印中时不再等待
     */
    public static boolean printCheckData200(OutputStream outputStream, InputStream inputStream, int index, boolean isIdle) {
        // When idle, nothing is read and success is reported; index and outputStream are not used.
        if (isIdle) {
            return true;
        }
        // Only status 1 counts as accepted; a timeout (-1) or any other status gives false.
        return waitCheckDataResponse(inputStream) == 1;
    }

    /**
     * 等待接收应答
     *
     * @return 1 已收到，3 需重发，其他为超时
     */
    public static int printCheckDataDataResend(OutputStream outputStream, InputStream inputStream, int height, boolean isIdle) {
        // When idle, 1 is returned so callers treat the data as received; otherwise the raw status
        // or -1 is passed back.
        if (isIdle) {
            return 1;
        }
        return waitCheckDataResponse(inputStream);
    }
}
