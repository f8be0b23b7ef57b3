/*
 * Keeps DriverType512's version-based print task and printerType field, but returns an RFID info
 * getter and an UpdatableBasePrinter setter. Both are built fresh with the protocol version on
 * each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 驱动类型513：D11 系列带 RFID 的机型（RFID 与 512 同按硬件版本判断）
 */
public class DriverType513 extends DriverType512 {

    public DriverType513(int version) {
        super(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new RfidPrinterInfoGetter(protocolVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new UpdatableBasePrinter(protocolVersion);
    }
}
