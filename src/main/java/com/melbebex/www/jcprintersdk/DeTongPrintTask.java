/*
 * Prints pages as Bitmaps through IDzPrinter, one print call per copy, and posts progress to the
 * callback on the handler after each copy. state coordinates the steps: startJob sets it to 1, and
 * commitData loops only while it stays 1. A refused print sets it to 3 and reports error 5888.
 * endJob and cancelJob reset it to 0, and cancelJob also drops the current page so the loop stops.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 德通打印任务：生成的位图交给德通打印库逐份打印
 */
public class DeTongPrintTask extends BaseBitmapPrintTask {

    public final IDzPrinter printer;

    public PagePrintTask currentPage;

    public int labelType = 1;

    public DeTongPrintTask(IDzPrinter printer) {
        this.printer = printer;
    }

    /**
     * 打印头密度（每毫米点数）
     */
    public float getHeadDensity() {
        return getPrintMultiple();
    }

    public int setLabelType(int labelType) {
        this.labelType = labelType;
        return 0;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // The streams are ignored; printing goes through the IDzPrinter.
        startJob(callback);
        state = 1;
    }

    @Override
    public void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
        currentPage = pagePrintTask;
        // The page must be a Bitmap, or this cast throws.
        Bitmap bitmap = (Bitmap) pagePrintTask.page;
        while (currentPage != null && !currentPage.isFinished() && state == 1) {
            if (!printer.print(bitmap)) {
                // 打印库拒收（未连接）按断开处理
                state = 3;
                reportError(5888);
                return;
            }
            currentPage.advance();
            // The indices are copied before posting, because the loop may advance the page again
            // before the handler runs.
            final int pageIndex = pagePrintTask.getPageIndex();
            final int copyIndex = pagePrintTask.getCopyIndex();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(pageIndex, copyIndex, new HashMap<String, Object>());
                }
            });
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        state = 0;
        return true;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        state = 0;
        cancel();
        currentPage = null;
        return true;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds at 8 dots per mm: 1.5 mm gives 12 dots, and 0.1 mm gives 0.8, which rounds to 1.
        return (int) Math.round(mm * getPrintMultiple());
    }

    @Override
    public int[] getMarginPixels(int orientation, int width, int height, int density) {
        // No margins, whatever the orientation, size or density.
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public int getMaxWidth() {
        // 576 dots is 72 mm at 8 dots per mm.
        return 576;
    }

    @Override
    public int getPrintMultiple() {
        return 8;
    }
}
