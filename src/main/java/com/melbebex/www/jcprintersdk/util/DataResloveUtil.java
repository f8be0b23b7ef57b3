/*
 * Finds where one byte sequence first occurs inside another, by trying each start position in
 * turn. It returns -1 for null input, an empty target or no match.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * 字节数据查找
 */
public class DataResloveUtil {

    /**
     * target 在 data 中第一次出现的位置，没有为 -1
     */
    public static int getByteIndexOf(byte[] data, byte[] target) {
        if (data == null || target == null || target.length == 0) {
            return -1;
        }
        // The bound keeps the whole target inside data: with data of length 5 and a target of
        // length 3, i runs 0..2. A target longer than data skips the loop.
        for (int i = 0; i <= data.length - target.length; i++) {
            int j = 0;
            // Compares bytes until the first mismatch; reaching j == target.length means every
            // byte matched.
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }
}
