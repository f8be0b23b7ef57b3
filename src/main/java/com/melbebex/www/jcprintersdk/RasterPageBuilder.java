/*
 * Turns a page of one-byte pixels into the printer's line frames and groups them into PageRow
 * bands for sending. build packs each line into bits with packLine. frames then merges runs of
 * consecutive identical lines, and lineFrame encodes each run, choosing the blank-line frame when
 * no dot is black. diffRows packs the same way against a previous page, keeps only the lines whose
 * packed bits differ, and joins each band's frames into one packet. The list-based build parses
 * frames made elsewhere back into a page, and countPackets walks a byte stream frame by frame
 * using each length byte.
 */
package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 把每点一个字节的页面像素打包成打印机行数据指令，按段分组。
 * Line frames (55 55 cmd len payload xor AA AA), payload starting with the 2-byte line number:
 * BLANK_LINE_COMMAND: line number, count of blank lines (count at byte 6);
 * LINE_COMMAND: line number, 3-byte black dot count, count of equal lines (count at byte 9), then
 * the line's dots, one bit each, first dot in the high bit, 1 = black.
 */
public class RasterPageBuilder {

    public static final byte BLANK_LINE_COMMAND = (byte) 0x84;

    public static final byte LINE_COMMAND = (byte) 0x85;

    /**
     * @param data          每点一个字节
     * @param segmentHeight 每段行数
     * @param printWidth    打印头宽度（点），行宽超出部分不打印
     * @param crop          去掉顶部和底部的空白行
     * @param normal        像素0x00为黑点、0xFF为白点（各调用方的页面都是如此，不另作处理）
     */
    public static RasterPage build(byte[] data, int width, int height, int segmentHeight, int printWidth,
                                   boolean crop, boolean normal) {
        // Without crop, every line is kept. With crop, top counts the blank lines from the top.
        int top = 0;
        int lines = height;
        if (crop) {
            top = blankRows(data, width, height, true);
            // If the whole page is blank, lines becomes 0 rather than also subtracting the bottom
            // count, which would count the same lines twice; example: height 100, 10 blank at the
            // top and 5 at the bottom give 85 lines.
            lines = top == height ? 0 : height - top - blankRows(data, width, height, false);
        }
        RasterPage page = new RasterPage();
        page.width = width;
        page.height = lines;
        // When cropping, the pixels are copied so page.data starts at the first non-blank line and
        // line numbers restart at 0; without crop, the caller's array object itself is stored.
        page.data = crop ? Arrays.copyOfRange(data, top * width, (top + lines) * width) : data;
        byte[][] packed = new byte[lines][];
        int[] lineNumbers = new int[lines];
        for (int y = 0; y < lines; y++) {
            packed[y] = packLine(page.data, width, y, printWidth);
            // lineNumbers is the identity mapping, so frames can merge any adjacent equal lines of
            // the page.
            lineNumbers[y] = y;
        }
        // Ceiling division: 85 lines with segmentHeight 40 give 3 bands of 40, 40 and 5 lines; a
        // segmentHeight of 0 throws ArithmeticException.
        page.rows = new RasterPage.PageRow[(lines + segmentHeight - 1) / segmentHeight];
        for (int i = 0; i < page.rows.length; i++) {
            int from = i * segmentHeight;
            int to = Math.min(lines, from + segmentHeight);
            RasterPage.PageRow row = new RasterPage.PageRow();
            // Runs are merged only within one band, so a repeat frame never crosses a band
            // boundary.
            row.packets = frames(packed, lineNumbers, from, to).toArray(new RasterPage.PacketData[0]);
            row.size = to - from;
            page.rows[i] = row;
        }
        return page;
    }

    /**
     * 由已生成的行指令（段-行-字节）组成一页
     */
    public static RasterPage build(List<List<List<Byte>>> bands) {
        // The resulting page has no width or pixel data; only rows and height are filled.
        RasterPage page = new RasterPage();
        page.rows = new RasterPage.PageRow[bands.size()];
        for (int i = 0; i < bands.size(); i++) {
            List<List<Byte>> band = bands.get(i);
            RasterPage.PageRow row = new RasterPage.PageRow();
            row.packets = new RasterPage.PacketData[band.size()];
            for (int j = 0; j < band.size(); j++) {
                byte[] frame = new byte[band.get(j).size()];
                for (int k = 0; k < frame.length; k++) {
                    frame[k] = band.get(j).get(k);
                }
                RasterPage.PacketData packet = new RasterPage.PacketData();
                packet.bytes = frame;
                // The line number is read from bytes 4 and 5, high byte first, matching what
                // lineFrame and createLine write.
                packet.lineNumber = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
                row.packets[j] = packet;
                // A band's size adds each frame's repeat count: byte 6 for a blank-line frame and
                // byte 9 for any other command, so a blank frame with count 3 adds 3 lines.
                row.size += frame[2] == BLANK_LINE_COMMAND ? frame[6] & 0xFF : frame[9] & 0xFF;
            }
            // The page height is the sum of all band sizes.
            page.height += row.size;
            page.rows[i] = row;
        }
        return page;
    }

    /**
     * 空白行指令：从行号(lineHigh, lineLow)起count行空白
     */
    public static List<Byte> createLine(int count, byte lineHigh, byte lineLow) {
        // The payload length is 3 (two line-number bytes and the count); count is cast to a byte,
        // so only its low 8 bits are sent.
        byte[] frame = {0x55, 0x55, BLANK_LINE_COMMAND, 0x03, lineHigh, lineLow, (byte) count, 0, (byte) 0xAA, (byte) 0xAA};
        // The checksum XORs bytes 2 to 6 (command, length and payload) and leaves out the 55 55
        // head and AA AA tail.
        frame[7] = (byte) (frame[2] ^ frame[3] ^ frame[4] ^ frame[5] ^ frame[6]);
        List<Byte> line = new ArrayList<>();
        for (byte b : frame) {
            line.add(b);
        }
        return line;
    }

    /**
     * 一行（及其后相同的count-1行）的指令；全白的行用空白行指令
     */
    public static byte[] lineFrame(int lineNumber, byte[] dots, int count) {
        // Black dots are counted as set bits, and an all-zero line goes out as the shorter
        // blank-line frame.
        int black = 0;
        for (byte b : dots) {
            black += Integer.bitCount(b & 0xFF);
        }
        if (black == 0) {
            List<Byte> line = createLine(count, (byte) (lineNumber >> 8), (byte) lineNumber);
            byte[] frame = new byte[line.size()];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = line.get(i);
            }
            return frame;
        }
        // 13 = 2 head + command + length + 6 payload-head bytes (line number 2, black count 3,
        // repeat 1) + xor + 2 tail; example: 48 dot bytes give a 61-byte frame with length 54.
        byte[] frame = new byte[dots.length + 13];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = LINE_COMMAND;
        frame[3] = (byte) (dots.length + 6);
        frame[4] = (byte) (lineNumber >> 8);
        frame[5] = (byte) lineNumber;
        // The black-dot count is stored as 24 bits, high byte first.
        frame[6] = (byte) (black >> 16);
        frame[7] = (byte) (black >> 8);
        frame[8] = (byte) black;
        frame[9] = (byte) count;
        System.arraycopy(dots, 0, frame, 10, dots.length);
        byte xor = 0;
        // The XOR runs from the command byte through the last dot byte, stopping just before the
        // checksum slot.
        for (int i = 2; i < frame.length - 3; i++) {
            xor ^= frame[i];
        }
        frame[frame.length - 3] = xor;
        frame[frame.length - 2] = (byte) 0xAA;
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }

    /**
     * 顶部空白行数（没有0x00黑点的行）
     */
    public static int getBlankTop(byte[] data, int width) {
        // Height is data.length / width, so a trailing partial line is ignored.
        return blankRows(data, width, data.length / width, true);
    }

    /**
     * 底部空白行数
     */
    public static int getBlankEnd(byte[] data, int width) {
        return blankRows(data, width, data.length / width, false);
    }

    /**
     * 数据中的指令个数
     */
    public static int countPackets(byte[] bytes) {
        int count = 0;
        // Each frame takes len + 7 bytes (2 head, command, length, xor, 2 tail), so stepping by
        // that lands on the next frame. A blank-line frame with len 3 takes 10 bytes. A trailing
        // fragment is counted only if its length byte is present.
        for (int i = 0; i + 3 < bytes.length; i += (bytes[i + 3] & 0xFF) + 7) {
            count++;
        }
        return count;
    }

    /**
     * 与上一页比较，只保留变化的行，按packetSize行分段，每段的指令合为一包；
     * cur.diffStart记第一条变化行（没有变化时为页高）。
     * 两页宽高相同、页高小于maxPacket由调用方判断；行按cur.width比较，widthDots不另使用。
     */
    public static RasterPage.PageRow[] diffRows(RasterPage cur, RasterPage prev, int widthDots, int printWidth,
                                                int maxPacket, int packetSize) {
        // changed collects, in ascending order, the line numbers whose packed bits differ, and n
        // is how many there are; line y must exist in prev.data at prev.width.
        byte[][] packed = new byte[cur.height][];
        int[] changed = new int[cur.height];
        int n = 0;
        for (int y = 0; y < cur.height; y++) {
            packed[y] = packLine(cur.data, cur.width, y, printWidth);
            if (!Arrays.equals(packed[y], packLine(prev.data, prev.width, y, printWidth))) {
                changed[n++] = y;
            }
        }
        cur.diffStart = n == 0 ? cur.height : changed[0];
        // Bands are counted in changed lines, not page lines: 7 changed lines with packetSize 3
        // give bands of 3, 3 and 1, and no change gives an empty array.
        RasterPage.PageRow[] rows = new RasterPage.PageRow[(n + packetSize - 1) / packetSize];
        for (int i = 0; i < rows.length; i++) {
            int from = i * packetSize;
            int to = Math.min(n, from + packetSize);
            RasterPage.PacketData packet = new RasterPage.PacketData();
            // The packet's line number is the first changed line in the band.
            packet.lineNumber = changed[from];
            int length = 0;
            List<RasterPage.PacketData> frames = frames(packed, changed, from, to);
            for (RasterPage.PacketData frame : frames) {
                length += frame.bytes.length;
            }
            // The frames are concatenated into one buffer so the band goes out as a single packet;
            // size counts changed lines, not the page span.
            packet.bytes = new byte[length];
            length = 0;
            for (RasterPage.PacketData frame : frames) {
                System.arraycopy(frame.bytes, 0, packet.bytes, length, frame.bytes.length);
                length += frame.bytes.length;
            }
            rows[i] = new RasterPage.PageRow();
            rows[i].packets = new RasterPage.PacketData[]{packet};
            rows[i].size = to - from;
        }
        return rows;
    }

    /**
     * lineNumbers[from..to)的行指令，行号相连且内容相同的行合为一条（最多255行）
     */
    private static List<RasterPage.PacketData> frames(byte[][] packed, int[] lineNumbers, int from, int to) {
        List<RasterPage.PacketData> packets = new ArrayList<>();
        int i = from;
        while (i < to) {
            int y = lineNumbers[i];
            int count = 1;
            // A run stops at the range end, at 255 lines (the count is sent as one byte), at a gap
            // in line numbers, or at a line whose packed bits differ.
            while (i + count < to && count < 255 && lineNumbers[i + count] == y + count
                    && Arrays.equals(packed[lineNumbers[i + count]], packed[y])) {
                count++;
            }
            RasterPage.PacketData packet = new RasterPage.PacketData();
            packet.lineNumber = y;
            // The frame carries the first line's bits and the run length, and lineFrame picks the
            // blank or dot form.
            packet.bytes = lineFrame(y, packed[y], count);
            packets.add(packet);
            i += count;
        }
        return packets;
    }

    private static byte[] packLine(byte[] data, int width, int y, int printWidth) {
        // Dots beyond printWidth are dropped, but the source row still advances by the full width.
        int dots = Math.min(width, printWidth);
        byte[] line = new byte[(dots + 7) / 8];
        for (int x = 0; x < dots; x++) {
            if (data[y * width + x] == 0) {
                // Only an exact 0x00 is black; any other value is white. Dot x = 0 is bit 0x80 of
                // byte 0, and x = 9 is bit 0x40 of byte 1.
                line[x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return line;
    }

    private static int blankRows(byte[] data, int width, int height, boolean fromTop) {
        int rows = 0;
        while (rows < height) {
            // Scans from the top or the bottom across the full width, not printWidth, and stops at
            // the first line holding a 0x00 pixel; it returns height if there is none.
            int y = fromTop ? rows : height - 1 - rows;
            for (int x = 0; x < width; x++) {
                if (data[y * width + x] == 0) {
                    return rows;
                }
            }
            rows++;
        }
        return rows;
    }
}
