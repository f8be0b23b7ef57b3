package com.ixlebex.jcsdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;

import standin.printer.LabelPrinter;

/**
 * Puts a stand-in printer at the other end of a Bluetooth socket the SDK opened (Robolectric's socket streams).
 */
public class BluetoothLink {

    public static void serve(LabelPrinter printer, BluetoothSocket socket) throws Exception {
        printer.serve(shadowOf(socket).getOutputStreamSink(),
                toReader(shadowOf(socket).getInputStreamFeeder(), (PipedInputStream) socket.getInputStream()));
    }

    /**
     * The socket's streams are java.io pipes, which refuse a write once the thread that last read has ended;
     * the SDK reads on short-lived threads, so each write first forgets that thread.
     */
    private static OutputStream toReader(PipedOutputStream feeder, PipedInputStream reader) throws Exception {
        Field readSide = PipedInputStream.class.getDeclaredField("readSide");
        readSide.setAccessible(true);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    readSide.set(reader, null);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
                feeder.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                feeder.flush();
            }
        };
    }
}
