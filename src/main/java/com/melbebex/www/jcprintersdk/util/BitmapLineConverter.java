/*
 * Splits a packed one-bit-per-dot image into per-row frames from RasterPageBuilder.lineFrame,
 * grouped into packets of up to 200 rows each.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.RasterPageBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 把每点一位的行数据转成行指令，每200行一包
 */
public class BitmapLineConverter {

    public static List<List<List<Byte>>> toLines(byte[] data, int bytesPerLine, int lines) {
        List<List<List<Byte>>> packets = new ArrayList<>();
        for (int y = 0; y < lines; y++) {
            // For example, 450 rows give packets of 200, 200 and 50.
            if (y % 200 == 0) {
                packets.add(new ArrayList<List<Byte>>());
            }
            byte[] dots = new byte[bytesPerLine];
            // data must hold at least lines * bytesPerLine bytes.
            System.arraycopy(data, y * bytesPerLine, dots, 0, bytesPerLine);
            List<Byte> line = new ArrayList<>();
            for (byte b : RasterPageBuilder.lineFrame(y, dots, 1)) {
                line.add(b);
            }
            packets.get(packets.size() - 1).add(line);
        }
        return packets;
    }
}
