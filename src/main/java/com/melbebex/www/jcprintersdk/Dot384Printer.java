package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印宽度384点、每毫米8点的打印机配置
 */
public class Dot384Printer extends ProtocolV3PrinterTask {
    public static volatile Dot384Printer instance;

    /**
     * Double-checked lazy creation; the field is volatile, so the unlocked check never sees a
     * partly built printer.
     */
    public static Dot384Printer getInstance() {
        if (Dot384Printer.instance == null) {
            synchronized (Dot384Printer.class) {
                if (Dot384Printer.instance == null) {
                    Dot384Printer.instance = new Dot384Printer();
                }
            }
        }
        return Dot384Printer.instance;
    }

    @Override
    public int[] computeOffsets(int paperType, int orientation, double labelWidth, double labelHeight) {
        // Trimming is requested for both sides within the 384-dot width; a positive value goes
        // into both the second and fourth slots.
        int temp = BitmapFileUtils.getTrimming(orientation, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, this.getPrintWidth());
        if (temp > 0) {
            return new int[]{
                    0,
                    temp,
                    mm2Pix(this.getMarginMm(paperType)),
                    temp};
        }

        return new int[]{
                0,
                0,
                mm2Pix(this.getMarginMm(paperType)),
                0};
    }

    /**
     * Paper type 2 gets a 1 mm margin, which is 8 dots at 8 dots per mm; every other type gets
     * none.
     */
    public double getMarginMm(int paperType) {
        if (paperType == 2) {
            return 1;
        }

        return 0;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }

    @Override
    public int getPrintWidth() {
        // 384 dots at 8 dots per mm is a 48 mm print width.
        return 384;
    }
}
