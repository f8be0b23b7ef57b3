/*
 * Sends page geometry and computes bitmap trim and RFID offsets for one printer protocol, through
 * a lazily created shared instance. Page width is capped before sending, and a failed send raises
 * error 5642.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class ProtocolV3PrinterTask2 extends BasePrintJob {
    public static volatile ProtocolV3PrinterTask2 instance = null;
    /**
     * Double-checked lazy singleton: the volatile field lets the unlocked first check see a fully
     * built instance, and the locked second check stops two threads from each creating one.
     */
    public static BasePrintJob getInstance(){
        if (instance != null){
            return instance;
        }else {
            synchronized (ProtocolV3PrinterTask2.class) {
                if (instance == null){
                    instance = new ProtocolV3PrinterTask2();
                }
            }
        }
        return instance;
    }



    @Override
    public void sendPageHeight(RasterPage bitmap) {
        // Page width is capped at the 384-dot head. For example, a 500-dot wide page is sent as 384.
        int pageWidth384 = Math.min(384, bitmap.width);
        if (DataSend.sendPageSize(bitmap.height, pageWidth384, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Returns the four offsets produced by getTrimming with both-sides cutting, e.g. a trim of 6
     * dots gives {0, 6, rfidPixels, 6}; the RFID millimetre offset is converted to dots whatever
     * the trim.
     */
    @Override
    public int[] computeOffsets(int rfidType, int rotateDegree, double bitmapWidth, double bitmapHeight) {
        int trimmingDotSize = BitmapFileUtils.getTrimming(rotateDegree, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimmingDotSize > 0) {
                return new int[]{0,trimmingDotSize, mm2Pix(getRfidOffsetMm(rfidType)), trimmingDotSize};
        } else {
            return new int[]{0,0, mm2Pix(getRfidOffsetMm(rfidType)), 0};
        }
    }
}
