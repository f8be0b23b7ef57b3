// Stand-in for the Dothantech printer library's printer: opens and closes by address, reports state and info, keeps the bitmaps it is sent.
package com.dothantech.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IDzPrinter {

    /** Every bitmap printed through any instance, in order. */
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());

    public enum AddressType {
        SPP
    }

    public enum PrinterState {
        Disconnected, Connecting, Connected
    }

    public static class PrinterAddress {
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    public static class PrinterInfo {
        public String deviceVersion = "1.0";
        public String softwareVersion = "1.0";
    }

    public final PrinterInfo printerInfo = new PrinterInfo();
    public PrinterAddress address;
    private PrinterState state = PrinterState.Disconnected;

    /** Opens any address that is given; the printer is then connected. */
    public synchronized boolean openPrinterByAddress(PrinterAddress printerAddress) {
        if (printerAddress == null || printerAddress.macAddress == null || printerAddress.macAddress.isEmpty()) {
            return false;
        }
        address = printerAddress;
        state = PrinterState.Connected;
        return true;
    }

    public synchronized void closePrinter() {
        address = null;
        state = PrinterState.Disconnected;
    }

    public synchronized boolean isPrinterOpened() {
        return state == PrinterState.Connected;
    }

    public synchronized PrinterState getPrinterState() {
        return state;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    /** Takes one label as a bitmap; refused when the printer is not open. */
    public synchronized boolean print(Bitmap bitmap) {
        if (state != PrinterState.Connected || bitmap == null) {
            return false;
        }
        printed.add(bitmap);
        return true;
    }
}
