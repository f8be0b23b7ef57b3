package com.melbebex.www.jcprintersdk.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * In-memory printer link for tests: every frame written queues the next scripted reply, whose
 * chunks become readable one at a time (a chunk per read, as a socket delivers a split frame).
 */
public class FakeLink {

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final Deque<byte[][]> replies = new ArrayDeque<>();
    private final Deque<byte[]> chunks = new ArrayDeque<>();
    private int pos;

    /**
     * Queues the reply to the next request, split into the given chunks.
     */
    public FakeLink reply(byte[]... chunks) {
        replies.add(chunks);
        return this;
    }

    public final InputStream in = new InputStream() {
        @Override
        public int available() {
            return chunks.isEmpty() ? 0 : chunks.peek().length - pos;
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (chunks.isEmpty()) {
                return 0;
            }
            byte[] chunk = chunks.peek();
            int n = Math.min(len, chunk.length - pos);
            System.arraycopy(chunk, pos, b, off, n);
            pos += n;
            if (pos == chunk.length) {
                chunks.poll();
                pos = 0;
            }
            return n;
        }
    };

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            written.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            written.write(b, off, len);
            byte[][] reply = replies.poll();
            if (reply != null) {
                chunks.addAll(Arrays.asList(reply));
            }
        }
    };

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bos.write(part, 0, part.length);
        }
        return bos.toByteArray();
    }
}
