/*
 * Builds the byte frames the SDK sends to the printer: short queries and settings through
 * PrinterConstants.frame, CRC32-protected frames, and firmware upgrade packets. Firmware packets
 * are cut from the file at an offset the printer requests, in 200-byte steps. Each packet is
 * closed by either one XOR byte or a four-byte CRC32, followed by AA AA.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * 描述：生成发送的指令
 */
public class DataGenerator {

    /**
     * 固件每包数据的字节数
     */
    private static final int UPDATE_PACKET_SIZE = 200;

    /**
     * 查询打印机信息：55 55 40 01 类型 校验 AA AA
     */
    public static byte[] generateGetPrinterInfoType(int type) {
        return PrinterConstants.frame(0x40, type);
    }

    /**
     * 打印份数：55 55 15 02 份数高位 份数低位 校验 AA AA
     */
    public static byte[] generateSendPrintQuantity(int quantity) {
        // The quantity is split into two base-256 digits, so 300 becomes 1 and 44.
        return PrinterConstants.frame(0x15, quantity / 256, quantity % 256);
    }

    /**
     * 异常上报：55 55 DB 01 异常码 校验 AA AA
     */
    public static byte[] generateAbnormalResponse(int code) {
        return PrinterConstants.frame(0xDB, code);
    }

    /**
     * 4 字节 CRC32，高位在前
     */
    public static byte[] generateCyclicRedundancyCheckInstruction(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long value = crc32.getValue();
        // A CRC32 value fits in 32 bits, and each cast keeps the low byte of its shift, so
        // 0x12345678 gives 12 34 56 78.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 固件文件的 CRC32，8 位十六进制
     */
    public static String generateCyclicRedundancyCheckValue(byte[] data) {
        return ByteUtil.toHex(generateCyclicRedundancyCheckInstruction(data));
    }

    /**
     * 55 55 指令体 CRC32(4) AA AA
     */
    public static byte[] generateCyclicRedundancyCheck(byte[] body) {
        byte[] crc = generateCyclicRedundancyCheckInstruction(body);
        // The eight extra bytes are two head bytes, four CRC bytes and two tail bytes; the CRC
        // covers the body only.
        byte[] frame = new byte[body.length + 8];
        frame[0] = 0x55;
        frame[1] = 0x55;
        System.arraycopy(body, 0, frame, 2, body.length);
        System.arraycopy(crc, 0, frame, 2 + body.length, 4);
        frame[body.length + 6] = (byte) 0xAA;
        frame[body.length + 7] = (byte) 0xAA;
        return frame;
    }

    /**
     * 发送固件校验值（十六进制串）
     */
    public static byte[] generateCyclicRedundancyCheckSendInstruction(String crc) {
        byte[] value = ByteUtil.convertRFIDStringToBytes(crc);
        byte[] body = new byte[value.length + 2];
        body[0] = (byte) 0xFC;
        // The length byte counts the bytes returned by the converter, not the characters of the
        // string.
        body[1] = (byte) value.length;
        System.arraycopy(value, 0, body, 2, value.length);
        return generateCyclicRedundancyCheck(body);
    }

    /**
     * 升级指令：主控板 55 55 F5，其他 55 55 F7，数据为硬件名称
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean isMainControlPanel, String hardwareName) {
        if (hardwareName == null || hardwareName.isEmpty()) {
            // A null or empty name gives null rather than a frame, so callers must check the
            // result before sending.
            return null;
        }
        byte[] name = hardwareName.getBytes();
        int[] payload = new int[name.length];
        for (int i = 0; i < name.length; i++) {
            payload[i] = name[i];
        }
        return PrinterConstants.frame(isMainControlPanel ? 0xF5 : 0xF7, payload);
    }

    /**
     * 升级指令的应答：0 可以升级，1 拒绝
     */
    public static byte[] generateUpdateFirmwareInstructionCheck(int result, boolean isMainControlPanel) {
        // The mapping is inverted: result 0 sends 0x01, and any other result sends 0x00.
        return PrinterConstants.frame(isMainControlPanel ? 0xF6 : 0xF8, result == 0 ? 0x01 : 0x00);
    }

    /**
     * 按打印机请求的偏移（55 55 9A X Y，偏移 = (X*256+Y)*200）生成固件数据包，异或校验
     *
     * @param type 0 数据包，1 结束包
     */
    public static List<Byte> generateSendInstructionWithBbc(byte[] request, int type, byte[] data, int length) {
        List<Byte> list = generateUpdateBody(request, type, data, length);
        byte xor = 0;
        // Starting at index 2 leaves out the 55 55 head, so the XOR covers 9B, the length, X, Y
        // and the data.
        for (int i = 2; i < list.size(); i++) {
            xor ^= list.get(i);
        }
        list.add(xor);
        list.add((byte) 0xAA);
        list.add((byte) 0xAA);
        return list;
    }

    /**
     * 同上，CRC32 校验
     */
    public static List<Byte> generateSendInstructionWithCrc(byte[] request, int type, byte[] data, int length) {
        List<Byte> list = generateUpdateBody(request, type, data, length);
        // The two head bytes are dropped so the CRC covers the same span that the XOR variant
        // covers.
        byte[] body = new byte[list.size() - 2];
        for (int i = 0; i < body.length; i++) {
            body[i] = list.get(i + 2);
        }
        for (byte b : generateCyclicRedundancyCheckInstruction(body)) {
            list.add(b);
        }
        list.add((byte) 0xAA);
        list.add((byte) 0xAA);
        return list;
    }

    /**
     * 55 55 9B 长度 X Y 数据
     */
    private static List<Byte> generateUpdateBody(byte[] request, int type, byte[] data, int length) {
        int x = ByteUtil.byte2int(request[3]);
        int y = ByteUtil.byte2int(request[4]);
        // For example, X=1 and Y=2 give (256+2)*200 = 51600.
        int offset = (x * 256 + y) * UPDATE_PACKET_SIZE;
        // With length 51700 and that offset, size is min(200, 100) = 100. An offset past the end
        // gives 0, and an end packet (type 1) always carries no data.
        int size = type == 0 ? Math.max(0, Math.min(UPDATE_PACKET_SIZE, length - offset)) : 0;
        List<Byte> list = new ArrayList<>();
        list.add((byte) 0x55);
        list.add((byte) 0x55);
        list.add((byte) 0x9B);
        // The length byte also counts X and Y, so a full packet reports 202.
        list.add((byte) (size + 2));
        list.add((byte) x);
        list.add((byte) y);
        for (int i = 0; i < size; i++) {
            list.add(data[offset + i]);
        }
        return list;
    }
}
