/*
 * Computes print offsets that add an extra paper margin, chosen by paper type, at index 0,
 * together with an equal trim on both sides at indexes 1 and 3.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * MarginPrintTask：按纸张类型在顶部增加额外边距，并计算两侧切边。
 */
public class MarginPrintTask extends Dot384Printer {

    public static MarginPrintTask instance;

    public static MarginPrintTask getInstance() {
        if (instance == null) {
            synchronized (MarginPrintTask.class) {
                if (instance == null) {
                    instance = new MarginPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * getMarginMm gives millimetres, which mm2Pix converts to pixels. The trim comes from
     * getTrimming against getPrintWidth, with width and height cut to int. A trim of 0 or less
     * leaves both sides 0 but keeps the margin.
     */
    @Override
    public int[] computeOffsets(int type, int orientation, double width, double height) {
        //多打印纸距离
        double bottomMargin = getMarginMm(type);

        int cutMargin = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth());
        if (cutMargin > 0) {
            return new int[]{mm2Pix(bottomMargin), cutMargin, 0, cutMargin};
        } else {
            return new int[]{mm2Pix(bottomMargin), 0, 0, 0};
        }
    }

}
