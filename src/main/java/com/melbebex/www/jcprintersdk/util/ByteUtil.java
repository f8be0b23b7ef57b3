/*
 * Converts between bytes and text. byte2int reads a byte as unsigned, the two hex writers print
 * two upper-case digits per byte, and the RFID pair turns hex text back into bytes and bytes into
 * hex. Both hex writers return the text null for a null array and an empty string for an empty
 * one.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * 字节工具
 */
public class ByteUtil {

    /**
     * 无符号字节值 0..255
     */
    public static int byte2int(byte b) {
        // Masking drops the sign extension of the byte, so (byte) 0xAA gives 170 instead of -86.
        return b & 0xFF;
    }

    /**
     * 十六进制串，无分隔，如 "5555AA"
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        // Two characters per byte, so the builder never grows: 3 bytes give a 6-character string.
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 日志用的十六进制串，字节间以空格分隔，如 "55 55 AA"
     */
    public static String toHexLog(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // A space goes in only before the second and later bytes, so there is no trailing
            // space: {0x55, 0xAA} gives "55 AA".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * RFID（EPC）十六进制串转字节；不是十六进制时抛 NumberFormatException
     */
    public static byte[] convertRFIDStringToBytes(String rfid) {
        // Pairs of digits can only cover an even length, so "ABC" is refused here before any
        // parsing starts.
        if (rfid.length() % 2 != 0) {
            throw new NumberFormatException("odd length: " + rfid);
        }
        byte[] bytes = new byte[rfid.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, so "FF" gives 255 and is
            // stored as -1; a pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(rfid.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * RFID 字节转十六进制串
     */
    public static String convertRFIDBytesToString(byte[] rfid) {
        // Same output as toHex, so a null array gives the text null.
        return toHex(rfid);
    }
}
