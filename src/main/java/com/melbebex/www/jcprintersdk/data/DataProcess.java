/*
 * Reads incoming printer bytes for two signals: an error report and a battery level. Errors are
 * found by scanning for the error header. The scan skips codes that are zero or that appear in the
 * shared ignore list set by setIgnoredErrors.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

/**
 * 描述：接收数据的处理
 */
public class DataProcess {

    /**
     * 当前任务忽略的异常码
     */
    private static volatile byte[] sIgnoredErrors = new byte[0];

    public static void setIgnoredErrors(byte[] errors) {
        // Null is stored as an empty array, so isIgnored always has an array to loop over.
        sIgnoredErrors = errors == null ? new byte[0] : errors;
    }

    /**
     * 解析异常上报（55 55 DB 01 异常码）
     *
     * @return 0 无异常，否则为 异常码 << 8
     */
    public static int parseException(byte[] data) {
        if (data == null) {
            return 0;
        }
        byte[] head = PrinterConstants.ERROR_HEADER;
        // This bound keeps data[i + 4], the code byte, inside the array.
        for (int i = 0; i + 4 < data.length; i++) {
            // Only the first three header bytes are compared; the byte at i + 3 is not checked.
            if (data[i] != head[0] || data[i + 1] != head[1] || data[i + 2] != head[2]) {
                continue;
            }
            byte code = data[i + 4];
            // A skipped code lets the scan continue, so a later report in the same buffer can
            // still be returned.
            if (code == 0 || isIgnored(code)) {
                continue;
            }
            // For example, code 0x05 returns 0x500, which is 1280.
            return ByteUtil.byte2int(code) << 8;
        }
        return 0;
    }

    private static boolean isIgnored(byte code) {
        for (byte ignored : sIgnoredErrors) {
            if (ignored == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应答中带有电量时通知电量变化
     */
    public static void electricityChangeProcess(byte[] data, Callback callback) {
        if (callback == null) {
            return;
        }
        byte[] value = DataCheck.parseContainHeadData(data, PrinterConstants.ELECTRICITY_INSTRUCTION);
        // Only the first byte after the electricity header is reported, read as 0 to 255.
        if (value != null && value.length > 0) {
            callback.onElectricityChange(ByteUtil.byte2int(value[0]));
        }
    }
}
