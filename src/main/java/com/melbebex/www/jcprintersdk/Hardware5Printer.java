/*
 * Printer info query that returns the Bluetooth address only for hardware version 5.0 or later,
 * and always answers -3 for the network state.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class Hardware5Printer extends PrinterInfoQuery {

    public Hardware5Printer(int printerType) {
        super(printerType);
    }

    /**
     * Below 5.0 the string "-3" is returned without contacting the printer; otherwise the
     * superclass query runs.
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //仅限兼容硬件版本 >=5.0的设备
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 5.0) {
            return "-3";
        } else {
            return super.getPrinterBluetoothAddress(outputStream, inputStream, callback);
        }
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

}
