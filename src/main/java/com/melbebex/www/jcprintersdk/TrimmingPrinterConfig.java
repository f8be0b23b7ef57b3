/*
 * Configures a protocol-V3 print task for label trimming on both sides. It fixes a print width of
 * 128 at 11.81 per millimetre, rewrites one error code before the inherited handling, and turns
 * the trim computed by BitmapFileUtils into symmetric offsets. Callers share one instance obtained
 * through sharedInstance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 两侧裁切的打印机配置
 */
public class TrimmingPrinterConfig extends ProtocolV3PrinterTask {

    public static volatile TrimmingPrinterConfig instance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built object, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static TrimmingPrinterConfig sharedInstance() {
        if (instance == null) {
            synchronized (TrimmingPrinterConfig.class) {
                if (instance == null) {
                    instance = new TrimmingPrinterConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 准备打印任务，并开启裁切
     *
     * @param pj 打印任务
     */
    @Override
    public void sendPageInfo(PagePrintTask pj) {
        // The flag is set before delegating, so it is already true while the inherited page
        // sending runs.
        printingStarted = true;
        super.sendPageInfo(pj);

    }

    @Override
    public int getPrintWidth() {
        return 128;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    // Error code mapping
    @Override
    public void handlePrinterError(JCPrinter.PrinterException pe) {
        // Only error code 0x1100 is rewritten, to 3840; every other code reaches the superclass
        // unchanged.
        if (pe.errorCode == 0x1100) pe.errorCode = 3840;
        super.handlePrinterError(pe);
    }

    @Override
    public int[] computeOffsets(int paperType, int orientation, double labelWidth, double labelHeight) {
        int trimming = BitmapFileUtils.getTrimming(orientation, (int) labelWidth, (int) labelHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // A positive trim goes into the second and fourth offsets alike, while zero or a negative
        // trim gives all zeros. For example, a trim of 5 yields {0, 5, 0, 5}.
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

}
