/*
 * Print task with a fixed print width of 96 dots at 8 dots per mm, whose offsets trim both sides
 * equally.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * TrimPrintTask：计算两侧切边的打印任务。
 */
public class TrimPrintTask extends ProtocolV3PrinterTask {
    public static TrimPrintTask instance;

    public static TrimPrintTask getInstance() {
        if (instance == null) {
            synchronized (TrimPrintTask.class) {
                if (instance == null) {
                    instance = new TrimPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * type is not used. Width and height are cut to int, and the trim from getTrimming goes to
     * indexes 1 and 3, with 0 at both when the trim is 0 or less.
     */
    @Override
    public int[] computeOffsets(int type, int orientation, double width, double height) {
        int margin = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height,
        BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (margin > 0) {
            return new int[]{0, margin, 0, margin};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getPrintWidth() {
        return 96;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
