/*
 * Print task for a 384-dot head at 8 dots per mm. printPages runs the AbstractPrintTask send loop
 * through printPage, so a subclass that overrides printPage replaces that whole loop.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印宽度384点、每毫米8点的打印任务基类。
 * printPage 默认按 AbstractPrintTask 的逐份流程发送；子类可改写 printPage。
 */
public class BasePrintJob extends AbstractPrintTask {

    @Override
    public void printPages() {
        printPage();
    }

    public void printPage() {
        super.printPages();
    }

    /**
     * 纸张类型2（RFID标签）底部多留1毫米
     */
    public double getRfidOffsetMm(int rfidType) {
        return rfidType == 2 ? 1 : 0;
    }

    @Override
    public int[] computeOffsets(int rfidType, int orientation, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            // Trimming is applied equally at indices 1 and 3, and only when positive. Index 2
            // carries mm2Pix(1) for paper type 2, and 0 for any other type.
            return new int[]{0, trimming, mm2Pix(getRfidOffsetMm(rfidType)), trimming};
        }
        return new int[]{0, 0, mm2Pix(getRfidOffsetMm(rfidType)), 0};
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
