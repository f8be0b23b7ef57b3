/*
 * Models one framed printer command and converts between objects and raw bytes. toBytes writes the
 * frame with an XOR check over the command, length and data. parse scans a buffer for frames by
 * their head and predicted tail. readFromInputStream polls a stream until the collected bytes end
 * in AA AA or the round limit runs out, then parses them.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 一条打印机指令（55 55 指令 长度 数据 校验 AA AA）
 */
public class IxlebexSppPacket {

    public final byte command;

    public final byte[] data;

    public IxlebexSppPacket(byte command, byte[] data) {
        this.command = command;
        // The array is stored as passed, so later changes made by the caller show up here.
        this.data = data;
    }

    public byte getCommandWord() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[data.length + 7];
        bytes[0] = 0x55;
        bytes[1] = 0x55;
        bytes[2] = command;
        bytes[3] = (byte) data.length;
        // For example, command 0x40 with data {0x01} gives 0x40 ^ 0x01 ^ 0x01 = 0x40.
        byte xor = (byte) (command ^ data.length);
        for (int i = 0; i < data.length; i++) {
            bytes[4 + i] = data[i];
            xor ^= data[i];
        }
        bytes[4 + data.length] = xor;
        bytes[5 + data.length] = (byte) 0xAA;
        bytes[6 + data.length] = (byte) 0xAA;
        return bytes;
    }

    /**
     * 从缓冲中取出所有完整的指令，跳过其间的其他字节
     */
    public static IxlebexSppPacket[] parse(byte[] buffer) {
        ArrayList<IxlebexSppPacket> packets = new ArrayList<>();
        int i = 0;
        // Seven bytes is the shortest possible frame, one with no data.
        while (buffer != null && i + 6 < buffer.length) {
            if (buffer[i] == 0x55 && buffer[i + 1] == 0x55) {
                int len = ByteUtil.byte2int(buffer[i + 3]);
                // end is the index of the last tail byte, because a frame with len data bytes
                // spans len + 7 bytes.
                int end = i + len + 6;
                // Only the head and the two AA bytes at the predicted place are checked. On a
                // mismatch the scan moves forward one byte.
                if (end < buffer.length && buffer[end - 1] == (byte) 0xAA && buffer[end] == (byte) 0xAA) {
                    packets.add(new IxlebexSppPacket(buffer[i + 2], Arrays.copyOfRange(buffer, i + 4, i + 4 + len)));
                    i = end + 1;
                    continue;
                }
            }
            i++;
        }
        return packets.toArray(new IxlebexSppPacket[0]);
    }

    /**
     * 读取流中已有的数据并解析；最后一条指令不完整时再等待约 500ms
     */
    public static IxlebexSppPacket[] readFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // There are at most 50 rounds. Only rounds that read nothing and find no complete frame
        // sleep 10 ms, so idle waiting tops out near 500 ms.
        for (int i = 0; i < 50; i++) {
            int available = inputStream.available();
            if (available > 0) {
                byte[] bytes = new byte[available];
                int len = inputStream.read(bytes);
                bos.write(bytes, 0, Math.max(len, 0));
                if (endsWithCompleteFrame(bos.toByteArray())) {
                    break;
                }
            } else if (bos.size() > 0 && endsWithCompleteFrame(bos.toByteArray())) {
                break;
            } else {
                SystemClock.sleep(10);
            }
        }
        return parse(bos.toByteArray());
    }

    private static boolean endsWithCompleteFrame(byte[] bytes) {
        int n = bytes.length;
        // The seven-byte minimum matches the shortest frame that parse accepts.
        return n >= 7 && bytes[n - 1] == (byte) 0xAA && bytes[n - 2] == (byte) 0xAA;
    }
}
