/*
 * Width and offset rules for a 384-dot, 8 dots/mm printer, kept as one lazily created shared
 * instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 描述：48mm宽的打印机
 */
public class Printer48mm extends BasePrinterModel {

    public static Printer48mm instance;
    
    public static Printer48mm getInstance() {
        if (instance == null) {
            synchronized (Printer48mm.class) {
                if (instance == null) {
                    instance = new Printer48mm();
                }
            }
        }
        return instance;
    }

    /**
     * Returns {0, trimming, offset, trimming}. A trimming that is not positive becomes 0. The
     * offset is mm2Pix of 1 mm when printQuantity is 2 and of 0 mm otherwise.
     */
    @Override
    public int[] computeOffsets(int printQuantity, int doubleLabel, double labelWidth, double labelHeight) {
        int trimming = BitmapFileUtils.getTrimming(doubleLabel, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getOffsetMm(printQuantity)), trimming};
        } else {
            return new int[]{0, 0, mm2Pix(getOffsetMm(printQuantity)), 0};
        }
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }

    public double getOffsetMm(int printQuantity) {
        return printQuantity == 2 ? 1 : 0;
    }
}
