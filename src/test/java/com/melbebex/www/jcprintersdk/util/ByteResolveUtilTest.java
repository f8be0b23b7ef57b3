/*
 * Feeds reslovePrinterConfig a config reply and the index where its frame begins, then checks the
 * items it places in ConfigBean. resloveConfigColor then merges the colour item into an array of
 * colour modes the caller already holds. A block cut short must give null, and a key-function item
 * with two records must give one entry per key.
 */
package com.melbebex.www.jcprintersdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 协议 4 连接时读取的配置块：解析成功才能连接，不完整则连接失败。
 */
@RunWith(RobolectricTestRunner.class)
public class ByteResolveUtilTest {

    // stray bytes, 55 55 cmd len, items [id][n][data]: 6 电量 {4,1}, 26 颜色 0x03, 30 最大压缩行 0x0100, then cs AA AA
    private static final byte[] CONFIG = {0x01, 0x02, 0x55, 0x55, (byte) 0xA1, 11,
            6, 2, 4, 1, 26, 1, 0x03, 30, 2, 0x01, 0x00, 0x00, (byte) 0xAA, (byte) 0xAA};

    @Test
    public void configBlockFillsBeanAndColourModes() {
        // Offset 2 skips the stray 01 02, so parsing starts at the 55 55 header.
        ConfigBean config = ByteResolveUtil.reslovePrinterConfig(CONFIG, 2);
        assertArrayEquals(new int[]{4, 1}, config.electric);
        // Item 30's bytes 01 00 are read high byte first: 1 * 256 + 0 = 256.
        assertEquals(256, config.maxCompress);
        int[] colorModes = {1, 0, 0, 0, 0, 0, 0, 0};
        ByteResolveUtil.resloveConfigColor(config, colorModes);
        // Entry 0 was already 1 before the call and entry 1 is now set; the two match the two low
        // bits of 0x03.
        assertArrayEquals(new int[]{1, 1, 0, 0, 0, 0, 0, 0}, colorModes);
    }

    @Test
    public void truncatedConfigBlockIsRejected() {
        // The first 14 bytes end at item 30's id. Its length, both data bytes, the checksum and
        // the tail are all missing, although the length byte still announces 11 bytes of items.
        byte[] cut = java.util.Arrays.copyOf(CONFIG, 14);
        assertNull(ByteResolveUtil.reslovePrinterConfig(cut, 2));
    }

    @Test
    public void keyFunctionItemHoldsOneFiveByteRecordPerKey() {
        // 24 按键功能，两条记录 [键][4 字节功能]：键 1 功能 01 00 00 00，键 2 功能 00 00 00 80
        byte[] block = {0x55, 0x55, (byte) 0xA1, 12, 24, 10, 1, 1, 0, 0, 0, 2, 0, 0, 0, (byte) 0x80, 0x00, (byte) 0xAA, (byte) 0xAA};
        // Offset 0, since the block has no stray bytes. Length 12 covers the id 24, the count 10
        // and two 5-byte records.
        ConfigBean config = ByteResolveUtil.reslovePrinterConfig(block, 0);
        // One entry per key number, in the order 1, 2.
        assertEquals("[1, 2]", config.keyBeans.keySet().toString());
        assertEquals(0, config.keyBeans.get(1).indexOf('1'));
        // Key 2's 00 00 00 80 puts its only set bit at 3 * 8 + 7 = 31, and key 1's 01 puts it at
        // 0. The string therefore runs byte by byte, lowest bit first.
        assertEquals(31, config.keyBeans.get(2).indexOf('1'));
    }
}
