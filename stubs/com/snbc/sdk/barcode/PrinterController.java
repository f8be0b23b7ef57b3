// Stand-in for the SNBC barcode library's printer controller: keeps the settings, labels and controls it is given.
package com.snbc.sdk.barcode;

import android.graphics.Bitmap;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterController {

    /** Every label printed through any instance, in order. */
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());
    /** Every call received through any instance, e.g. "density 5", "print 1 1", "cancel". */
    public static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    public final PrinterTransport transport;
    private Bitmap image;

    public PrinterController(PrinterTransport transport) {
        this.transport = transport;
    }

    public Config config() {
        return new Config();
    }

    public Control control() {
        return new Control();
    }

    public Edit edit() {
        return new Edit();
    }

    private void check(String command) throws IOException {
        if (transport == null || !transport.isOpen()) {
            throw new IOException("not open");
        }
        commands.add(command);
    }

    public class Config {
        public void setDensity(int density) throws IOException {
            check("density " + density);
        }

        public void setPaperMode(PaperMode mode) throws IOException {
            check("paperMode " + mode);
        }

        public void setDirection(PrinterDirection direction) throws IOException {
            check("direction " + direction);
        }
    }

    public class Control {
        public void reset() throws IOException {
            check("reset");
            image = null;
        }

        public void cancel() throws IOException {
            check("cancel");
        }

        /** Prints the label drawn so far; the printer then reports the page as taken. */
        public void print(int pages, int copies) throws IOException {
            check("print " + pages + " " + copies);
            if (image != null) {
                printed.add(image);
            }
            transport.reply(PrinterTransport.PAGE_STATUS);
        }
    }

    public class Edit {
        public void setLabelSize(int width, int height) throws IOException {
            check("labelSize " + width + "x" + height);
        }

        public void drawImage(int x, int y, Bitmap bitmap) throws IOException {
            check("image " + x + "," + y);
            image = bitmap;
        }
    }
}
