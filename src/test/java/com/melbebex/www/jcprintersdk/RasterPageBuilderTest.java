/*
 * Checks RasterPageBuilder against a decoder that plays the printer. build packs a page of one
 * byte per dot into bands of line frames and can crop blank lines at the top and bottom. diffRows
 * keeps only the lines that differ from a previous page. Each test decodes the frames back into
 * dots with print and compares the result with the page it started from.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/**
 * 页面像素打包成行指令：打印机按指令还原出的点必须与页面一致；裁掉空白行；与上一页比较只发变化行。
 */
public class RasterPageBuilderTest {

    /**
     * Dot values as in page data: 0x00 is black and 0xFF is white.
     */
    private static final byte B = 0x00;
    private static final byte W = (byte) 0xFF;

    // 10 x 5: blank, two equal lines (dots 0 and 9), one line (dot 4), blank
    private static final byte[] PAGE = {
            W, W, W, W, W, W, W, W, W, W,
            B, W, W, W, W, W, W, W, W, B,
            B, W, W, W, W, W, W, W, W, B,
            W, W, W, W, B, W, W, W, W, W,
            W, W, W, W, W, W, W, W, W, W};

    /**
     * What a printer makes of the frames: checks header, checksum and tail, and sets dots
     * (0x00 = black, as in the page) for each line the frame covers.
     */
    private static byte[] print(byte[] frames, int width, int height) {
        // Starts all white and blackens dots only from line frames, so blank-line frames leave
        // their lines white.
        byte[] dots = new byte[width * height];
        java.util.Arrays.fill(dots, W);
        int i = 0;
        while (i < frames.length) {
            // Payload length is at byte 3, and the frame spans len + 7 bytes.
            int len = frames[i + 3] & 0xFF;
            assertEquals(0x55, frames[i] & 0xFF);
            assertEquals(0x55, frames[i + 1] & 0xFF);
            byte xor = 0;
            // The checksum XORs the bytes from the command through the last payload byte.
            for (int k = i + 2; k < i + 4 + len; k++) {
                xor ^= frames[k];
            }
            assertEquals(xor, frames[i + 4 + len]);
            assertEquals(0xAA, frames[i + 5 + len] & 0xFF);
            assertEquals(0xAA, frames[i + 6 + len] & 0xFF);
            // The big-endian first line number sits at bytes 4 and 5.
            int line = ((frames[i + 4] & 0xFF) << 8) | (frames[i + 5] & 0xFF);
            if (frames[i + 2] == RasterPageBuilder.LINE_COMMAND) {
                // Byte 9 repeats the same dot pattern for that many consecutive lines. The bits
                // start at byte 10, most significant bit first, and a set bit means black.
                for (int n = 0; n < (frames[i + 9] & 0xFF); n++) {
                    for (int x = 0; x < width; x++) {
                        if ((frames[i + 10 + x / 8] & (0x80 >> (x % 8))) != 0) {
                            dots[(line + n) * width + x] = B;
                        }
                    }
                }
            } else {
                assertEquals(RasterPageBuilder.BLANK_LINE_COMMAND, frames[i + 2]);
            }
            i += len + 7;
        }
        return dots;
    }

    private static byte[] join(RasterPage.PageRow[] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (RasterPage.PageRow row : rows) {
            for (RasterPage.PacketData packet : row.packets) {
                out.write(packet.bytes, 0, packet.bytes.length);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void pagePacksIntoBandsOfLineFramesThatPrintBackTheSameDots() {
        // A band height of 3 splits the 5 lines into bands of 3 and 2, with crop off.
        RasterPage page = RasterPageBuilder.build(PAGE, 10, 5, 3, 384, false, true);
        assertEquals(5, page.height);
        assertEquals(2, page.rows.length);
        assertEquals(3, page.rows[0].size);
        assertEquals(2, page.rows[1].size);
        // the two equal lines go in one frame with count 2
        assertEquals(2, page.rows[0].packets.length);
        assertEquals(1, page.rows[0].packets[1].lineNumber);
        assertEquals(2, page.rows[0].packets[1].bytes[9]);
        byte[] frames = join(page.rows);
        assertEquals(4, RasterPageBuilder.countPackets(frames));
        assertArrayEquals(PAGE, print(frames, 10, 5));
    }

    @Test
    public void cropDropsBlankTopAndBottomLines() {
        assertEquals(1, RasterPageBuilder.getBlankTop(PAGE, 10));
        assertEquals(1, RasterPageBuilder.getBlankEnd(PAGE, 10));
        RasterPage page = RasterPageBuilder.build(PAGE, 10, 5, 200, 384, true, true);
        assertEquals(3, page.height);
        assertEquals(0, page.rows[0].packets[0].lineNumber);
        byte[] content = java.util.Arrays.copyOfRange(PAGE, 10, 40);
        assertArrayEquals(content, page.data);
        assertArrayEquals(content, print(join(page.rows), 10, 3));

        byte[] blank = new byte[30];
        java.util.Arrays.fill(blank, W);
        // On an all-white page the blank count from the end covers every line, so cropping leaves
        // height 0.
        assertEquals(3, RasterPageBuilder.getBlankEnd(blank, 10));
        assertEquals(0, RasterPageBuilder.build(blank, 10, 3, 200, 384, true, true).height);
    }

    @Test
    public void diffSendsOnlyChangedLinesOverThePreviousPage() {
        RasterPage previous = RasterPageBuilder.build(PAGE, 10, 5, 200, 384, false, true);
        byte[] next = PAGE.clone();
        next[3 * 10 + 4] = W;
        next[4 * 10 + 7] = B;
        RasterPage page = RasterPageBuilder.build(next, 10, 5, 200, 384, false, true);

        RasterPage.PageRow[] rows = RasterPageBuilder.diffRows(page, previous, 10, 384, 400, 200);
        assertEquals(3, page.diffStart);
        assertEquals(1, rows.length);
        assertEquals(2, rows[0].size);
        assertEquals(2, RasterPageBuilder.countPackets(rows[0].packets[0].bytes));
        // the printer keeps the previous page and applies the changed lines over it
        byte[] kept = print(join(previous.rows), 10, 5);
        byte[] changed = print(rows[0].packets[0].bytes, 10, 5);
        for (int y = 3; y < 5; y++) {
            System.arraycopy(changed, y * 10, kept, y * 10, 10);
        }
        assertArrayEquals(next, kept);
    }
}
