/*
 * Reads fields from the status block at fixed offsets and walks the config block as id, length,
 * value items. Every offset is relative to start, so callers must pass the position of the block's
 * 55 55 head. resloveConfigColor then turns the config's support string into flags in an array the
 * caller owns.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import java.util.Arrays;

/**
 * 解析打印机的状态块（55 55 B5 len ...）与配置块（配置头 len 后接 [id][n][n 字节] 项）。
 * start 为块头 55 55 所在位置，start+3 为长度，内容从 start+4 开始。
 * 状态块内容：
 * [0-1] 单色最大缓存行数，[2-3] 分包大小，[4-5] 双色最大缓存行数，[6] 保留，
 * [7-8] 发送包长度，[9] 发包间隔(ms)，[10] 保留，[11] 支持的颜色，[12] 协议版本，
 * [13-15] 保留，[16] 起为 WiFi 的变长字段。
 */
public class ByteResolveUtil {

    public static int resloveSingleColorMaxCacheSize(byte[] data, int start) {
        // start + 4 is content byte 0, and the other readers add the documented index the same
        // way, such as the send length at 4 + 7 = 11.
        return readShort(data, start + 4);
    }

    public static int reslovePacketSize(byte[] data, int start) {
        return readShort(data, start + 6);
    }

    public static int resloveDoubleColorMaxCacheSize(byte[] data, int start) {
        return readShort(data, start + 8);
    }

    public static int resloveSendPacketLength(byte[] data, int start) {
        return readShort(data, start + 11);
    }

    public static int reslovePacketInterval(byte[] data, int start) {
        return ByteUtil.byte2int(data[start + 13]);
    }

    public static int resloveSupportColor(byte[] data, int start) {
        return ByteUtil.byte2int(data[start + 15]);
    }

    public static int resloveProtocolVersion(byte[] data, int start) {
        return ByteUtil.byte2int(data[start + 16]);
    }

    /**
     * 解析配置块，每项交给 ConfigBean.printConfig；块不完整时返回 null
     */
    public static ConfigBean reslovePrinterConfig(byte[] data, int start) {
        try {
            // end is exclusive, so length byte 6 at start 0 covers content bytes 4 to 9.
            int end = start + 4 + ByteUtil.byte2int(data[start + 3]);
            if (end > data.length) {
                return null;
            }
            ConfigBean configBean = new ConfigBean();
            int index = start + 4;
            // An item needs both its id and its length byte inside the block, so a single trailing
            // byte is ignored.
            while (index + 1 < end) {
                int id = ByteUtil.byte2int(data[index]);
                int length = ByteUtil.byte2int(data[index + 1]);
                // If any item's value overruns the block, the whole result is null.
                if (index + 2 + length > end) {
                    return null;
                }
                ConfigBean.printConfig(configBean, id, Arrays.copyOfRange(data, index + 2, index + 2 + length));
                index += 2 + length;
            }
            return configBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按配置里的颜色位（supportColor 第 i 位为 1）打开 colorModes[i]
     */
    public static void resloveConfigColor(ConfigBean configBean, int[] colorModes) {
        if (configBean.supportColor == null) {
            return;
        }
        for (int i = 0; i < colorModes.length && i < configBean.supportColor.length(); i++) {
            // Flags are only set, never cleared: "101" turns on indexes 0 and 2 and leaves index 1
            // as it was.
            if (configBean.supportColor.charAt(i) == '1') {
                colorModes[i] = 1;
            }
        }
    }

    private static int readShort(byte[] data, int index) {
        // The value is big-endian, so 0x01 0x90 gives 400.
        return (ByteUtil.byte2int(data[index]) << 8) + ByteUtil.byte2int(data[index + 1]);
    }
}
