/*
 * Decodes the printer's configuration records into one mutable bean. printConfig takes a record id
 * and its payload and writes only the field tied to that id, so repeated calls fill the same
 * instance piece by piece, and an unmatched id such as 25 changes nothing. Flag bytes become bit
 * strings indexed by bit number, two-byte sizes are combined high byte first, and paired limits
 * are stored as two-element arrays. toString then renders every field, null-checking the arrays
 * that exist only after their id arrived, and reports failure while the pause-time record is still
 * missing.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.Logger;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.TreeMap;

/**
 * 打印机配置信息
 */
public class ConfigBean {
    /**
     * 打印机语言
     */
    public String language;
    /**
     * 打印机模式
     */
    public String printerModel;
    /**
     * 超高频RFID
     */
    public String superRfid;
    /**
     * 打印头DPI
     */
    public int printerDpi;
    /**
     * 支持的RFID
     */
    public String rfidSupport;
    /**
     * 最大电量/最小电量
     */
    public int[] electric;
    /**
     * 最大浓度/最小浓度
     */
    public int[] density;
    /**
     * 最大速度/最小速度
     */
    public int[] speed;
    /**
     * 纸张类型
     */
    public String lableType;
    /**
     * 打印头宽度
     */
    public int printerWidth;
    /**
     * 最大打印高度
     */
    public int printerHeight;
    /**
     * 支持标签高度与缝隙
     */
    public int cutHeight;
    /**
     * 打印头位置
     */
    public int printerPosition;
    /**
     *打印机音量
     */
    public String voiceSupport;
    /**
     *打印机版本
     */
    public String styleSupport;
    /**
     * 打印协议
     */
    public String supportProtocol;
    /**
     * 支持打印机自动关机时间
     *{最大关机时间，最小关机时间}
     */
    public int[] supportAutoClose;
    /**
     * 切刀功能
     */
    public String slicer;
    /**
     *切刀深度
     * {最大切刀深度，最小切刀深度}
     */
    public int[] slicerHigh;
    /**
     *打印控制
     */
    public String printerControl;
    /**
     * 暂停时间
     */
    public String supportGetPauseTime;
    /**
     *打印机测纸支持
     */
    public int testPageMaxTime;
    /**
     *实时时间功能
     */
    public String currentTime;
    /**
     * 按键功能
     */
    public TreeMap<Integer,String> keyBeans;
    /**
     * 打印机是否支持彩色
     */
    public String supportColor;
    /**
     * 打印机速度和质量模式
     */
    public String speedQuality;
    /**
     * 打印机走管长度校准
     */
    public String pipeCalibration;
    /**
     * 是否支持部分重传
     */
    public String partSupport = "00000000";
    /**
     * 最大压缩行
     */
    public int maxCompress = 0;

    /**
     * 字节转8位二进制字符串（高位在前）
     */
    public static String getBinaryString(byte b) {
        // Masking with 0xFF first keeps negative bytes in 0..255. Adding 0x100 then forces a
        // nine-bit value so leading zeros survive toBinaryString, and substring(1) drops that
        // extra top bit. For example, 5 becomes 0x105, then "100000101", then "00000101"; -1
        // becomes 0x1FF, then "11111111".
        return Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
    }

    /**
     * 读配置信息
     */
    public static void printConfig(ConfigBean configBean, int id, byte[] data) {

        // Each branch reads fixed positions of data, so a payload shorter than its id needs, such
        // as fewer than two bytes for id 4, throws ArrayIndexOutOfBoundsException. Extra bytes are
        // ignored except by id 24.
        if (id == 1) {
            // Reversing the MSB-first string makes index i hold bit i. A byte 0x05 gives
            // "00000101", which is stored as "10100000", so charAt(0) and charAt(2) are '1'. The
            // other single-byte flag fields use the same layout.
            configBean.language = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印机语言   " + configBean.language);
        } else if (id == 2) {
            configBean.printerModel = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印模式   " + configBean.printerModel);
        } else if (id == 3) {
            configBean.superRfid = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "超高频rfid：" + configBean.superRfid);
        } else if (id == 4) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            // Two bytes form one 16-bit value with data[0] as the high byte: bytes 1 and 44 give 1
            // * 256 + 44 = 300.
            configBean.printerDpi = echo1 * 256 + echo2;
            Logger.log("ConfigBean", "printConfig", "打印头DPI：" + configBean.printerDpi);
        } else if (id == 5) {
            configBean.rfidSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "支持的rfid：" + configBean.rfidSupport);
        } else if (id == 6) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            // The two bytes stay separate. The log treats index 0 as the maximum and index 1 as
            // the minimum, as ids 7, 8 and 17 also do.
            configBean.electric = new int[]{echo1, echo2};
            Logger.log("ConfigBean", "printConfig", "最大电量：" + configBean.electric[0] + "最小电量：" + configBean.electric[1]);
        } else if (id == 7) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            configBean.density = new int[]{echo1, echo2};
            Logger.log("ConfigBean", "printConfig", "最大浓度：" + configBean.density[0] + "最小浓度：" + configBean.density[1]);
        } else if (id == 8) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            configBean.speed = new int[]{echo1, echo2};
            Logger.log("ConfigBean", "printConfig", "最大速度：" + configBean.speed[0] + "最小速度：" + configBean.speed[1]);
        } else if (id == 9) {
            // Concatenating data[0] to data[3] and reversing the whole string indexes it by bit
            // number of a 32-bit value read high byte first: index 0 is bit 0 of data[3], and
            // index 31 is bit 7 of data[0].
            configBean.lableType = new StringBuffer(getBinaryString(data[0]) + getBinaryString(data[1]) + getBinaryString(data[2]) + getBinaryString(data[3])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "支持的纸张类型：" + configBean.lableType);
        } else if (id == 10) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            configBean.printerWidth = echo1 * 256 + echo2;
            Logger.log("ConfigBean", "printConfig", "打印头宽度：" + configBean.printerWidth);
        } else if (id == 11) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            configBean.printerHeight = echo1 * 256 + echo2;
            Logger.log("ConfigBean", "printConfig", "最大打印高度：" + configBean.printerHeight);
        } else if (id == 12) {
            // Kept as a plain number rather than a bit string, as are ids 13 and 22.
            configBean.cutHeight = ByteUtil.byte2int(data[0]);
            Logger.log("ConfigBean", "printConfig", "标签高度与缝隙：" + configBean.cutHeight);
        } else if (id == 13) {
            configBean.printerPosition = ByteUtil.byte2int(data[0]);
            Logger.log("ConfigBean", "printConfig", "打印头位置：" + configBean.printerPosition);
        } else if (id == 14) {
            configBean.voiceSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印机音量：" + configBean.voiceSupport);
        } else if (id == 15) {
            configBean.styleSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印主机：" + configBean.styleSupport);
        } else if (id == 16) {
            configBean.supportProtocol = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印协议：" + configBean.supportProtocol);
        } else if (id == 17) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            configBean.supportAutoClose = new int[]{echo1, echo2};
            Logger.log("ConfigBean", "printConfig", "最大关机时间：" + configBean.supportAutoClose[0] + "最小关机时间：" + configBean.supportAutoClose[1]);
        } else if (id == 18) {
            configBean.slicer = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "切刀功能：" + configBean.slicer);
        } else if (id == 19) {
            // Unlike the other pairs, these bytes are widened directly without byte2int, so each
            // element is Java's signed byte value in -128..127.
            configBean.slicerHigh = new int[]{data[0], data[1]};
            Logger.log("ConfigBean", "printConfig", "最大切刀深度：" + configBean.slicerHigh[0] + "最小切刀深度：" + configBean.slicerHigh[1]);
        } else if (id == 20) {
            configBean.printerControl = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印控制：" + configBean.printerControl);
        } else if (id == 21) {
            configBean.supportGetPauseTime = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "暂停时间：" + configBean.supportGetPauseTime);
        } else if (id == 22) {
            configBean.testPageMaxTime = ByteUtil.byte2int(data[0]);
            Logger.log("ConfigBean", "printConfig", "测纸功能：" + configBean.testPageMaxTime);
        } else if (id == 23) {
            configBean.currentTime = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "实时时间功能：" + configBean.currentTime);
        } else if (id == 24) {
            // A new map replaces any earlier one, so only the last id 24 payload is kept.
            configBean.keyBeans = new TreeMap<>();
            StringBuilder keyDetail = new StringBuilder();
            // One five-byte record per pass: data[j] is the key and data[j+1..j+4] its value.
            // Trailing bytes past a multiple of five are ignored.
            for (int j = 0; j + 4 < data.length; j += 5) {
                // The log text takes the form key,bits& for each record.
                keyDetail.append(data[j] + ",");
                // The four value bytes are joined from data[j+4] down to data[j+1] before
                // reversing, so the string is indexed by bit number of a little-endian 32-bit
                // value, with index 0 being bit 0 of data[j+1]. This is the opposite byte order to
                // id 9.
                String value = new StringBuffer(getBinaryString(data[j + 4]) + getBinaryString(data[j + 3]) + getBinaryString(data[j + 2]) + getBinaryString(data[j + 1])).reverse().toString();
                keyDetail.append(value + "&");
                // The key is the signed byte widened to int. The TreeMap keeps keys in ascending
                // order, and a repeated key overwrites the earlier value.
                configBean.keyBeans.put((int) data[j],value);
            }
            Logger.log("ConfigBean", "printConfig", "按键功能：" + keyDetail.toString());
        } else if (id == 26) {
            configBean.supportColor = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "打印颜色：" + configBean.supportColor);
        } else if (id == 27) {
            configBean.speedQuality = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "速度/质量模式：" + configBean.speedQuality);

        } else if (id == 28) {
            configBean.pipeCalibration = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "走管长度校准：" + configBean.pipeCalibration);
        } else if (id == 29) {
            // Until id 29 is decoded, partSupport keeps its default of eight '0' characters,
            // reading as no bit set.
            configBean.partSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
            Logger.log("ConfigBean", "printConfig", "是否支持部分重传：" + configBean.partSupport);
        } else if (id == 30) {
            int echo1 = ByteUtil.byte2int(data[0]);
            int echo2 = ByteUtil.byte2int(data[1]);
            // Combined high byte first like id 4; maxCompress stays 0 if id 30 never arrives.
            configBean.maxCompress = echo1 * 256 + echo2;
            Logger.log("ConfigBean", "printConfig", "最大压缩行：" + configBean.maxCompress);
        }

    }

    @Override
    public String toString() {
        // Id 21 always stores an eight-character string, so a null or empty value means that
        // record was never decoded; this is treated as a failed read and skips the dump.
        if (TextUtils.isEmpty(supportGetPauseTime)) {
            return "获取失败";
        }
        StringBuffer value = new StringBuffer();
        value.append("打印机语言   " + language + "\n");
        value.append("打印模式   " + printerModel + "\n");
        value.append("超高频rfid：" + superRfid + "\n");
        value.append("打印头DPI：" + printerDpi + "\n");
        value.append("支持的rfid：" + rfidSupport + "\n");
        // The array fields are created only by their own ids, so they are null-checked and their
        // line is omitted when absent. Unset String fields print as null and unset ints as 0.
        if (electric != null) {
            value.append("最大电量：" + electric[0] + "最小电量：" + electric[1] + "\n");
        }
        if (density != null) {
            value.append("最大浓度：" + density[0] + "最小浓度：" + density[1] + "\n");
        }
        if (speed != null) {
            value.append("最大速度：" + speed[0] + "最小速度：" + speed[1] + "\n");
        }

        value.append("纸张类型：" + lableType + "\n");
        value.append("打印头宽度：" + printerWidth + "\n");
        value.append("最大打印高度：" + printerHeight + "\n");
        value.append("标签高度与缝隙：" + cutHeight + "\n");
        value.append("打印头位置：" + printerPosition + "\n");
        value.append("打印机音量：" + voiceSupport + "\n");
        value.append("打印主机：" + styleSupport + "\n");
        value.append("打印协议：" + supportProtocol + "\n");
        if (supportAutoClose != null) {
            value.append("最大关机时间：" + supportAutoClose[0] + "最小关机时间：" + supportAutoClose[1] + "\n");
        }
        value.append("切刀功能：" + slicer + "\n");
        if (slicerHigh != null) {
            value.append("最大切刀深度：" + slicerHigh[0] + "最小切刀深度：" + slicerHigh[1] + "\n");
        }

        value.append("打印控制：" + printerControl + "\n");
        value.append("暂停时间：" + supportGetPauseTime + "\n");
        value.append("测纸功能：" + testPageMaxTime + "\n");
        value.append("实时时间功能：" + currentTime + "\n");
        // The map prints through TreeMap.toString as {key=bits, ...} in ascending key order, or as
        // null if id 24 was never decoded.
        value.append("按键功能：" + keyBeans + "\n");
        value.append("打印颜色：" + supportColor + "\n");
        value.append("速度/质量模式：" + speedQuality + "\n");
        value.append("走管长度校准：" + pipeCalibration + "\n");
        value.append("是否支持部分重传：" + partSupport + "\n");
        value.append("最大压缩行：" + maxCompress + "\n");
        return value.toString();
    }
}
