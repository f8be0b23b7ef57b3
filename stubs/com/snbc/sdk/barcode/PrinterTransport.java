// Stand-in for the SNBC barcode library's link to the printer: opens and closes by address, keeps what is written and answers as the printer does.
package com.snbc.sdk.barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterTransport {

    /** Every command written through any instance, in order. */
    public static final List<String> written = Collections.synchronizedList(new ArrayList<String>());

    /** Host status (~HS): three lines, all flags clear. */
    static final String HOST_STATUS = "\u0002030,0,0,0245,000,0,0,0,000,0,0,0\u0003\r\n"
            + "\u0002001,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n"
            + "\u00021234,0\u0003\r\n";
    /** Page status after a print: total, current page 0 (taken), two status bytes. */
    static final String PAGE_STATUS = "\u000200001 00000 00 00\u0003\r\n";

    public String address;
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();

    /** Opens any address that is given. */
    public synchronized boolean open(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        this.address = address;
        return true;
    }

    public synchronized boolean isOpen() {
        return address != null;
    }

    public synchronized void close() throws IOException {
        address = null;
        replies.reset();
    }

    public synchronized void write(String command) throws IOException {
        if (address == null) {
            throw new IOException("not open");
        }
        written.add(command);
        if (command.startsWith("~HS")) {
            reply(HOST_STATUS);
        }
    }

    /** Copies the printer's pending reply into buf; returns the byte count, 0 when none. */
    public synchronized int read(byte[] buf) throws IOException {
        if (address == null) {
            throw new IOException("not open");
        }
        byte[] pending = replies.toByteArray();
        int n = Math.min(buf.length, pending.length);
        System.arraycopy(pending, 0, buf, 0, n);
        replies.reset();
        replies.write(pending, n, pending.length - n);
        return n;
    }

    public synchronized void clear() {
        replies.reset();
    }

    synchronized void reply(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        replies.write(bytes, 0, bytes.length);
    }
}
