/*
 * Supplies the page geometry and page-handling steps for one printer model on top of
 * AbstractPrintTask: a 576-dot print width at 8 dots per mm, a top margin chosen by label type,
 * and a page-start command. Each page is drawn onto a Canvas between startPage and endPage, and
 * endPage keeps only the latest finished bitmap in pageBitmaps. commitJob and
 * setTotalQuantityOfPrints do nothing in this class.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * B3-only print task logic
 */

public class B3PrintTask extends AbstractPrintTask {
    public Bitmap pageBitmap;
    public int pageWidth = 0;
    public int pageHeight = 0;
    public List<Bitmap> pageBitmaps = new ArrayList<>();


    public static B3PrintTask instance;

    /**
     * Checks once without the lock and again inside it, so two threads making the first call
     * together still create only one instance.
     */
    public static B3PrintTask getInstance() {
        if (instance == null) {
            synchronized (B3PrintTask.class) {
                if (instance == null) {
                    instance = new B3PrintTask();
                }
            }
        }
        return instance;
    }


    @Override
    public void commitJob(boolean pageSetup, int labelWidth, int labelHeight, String serialNumber, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {

    }

    @Override
    public int[] computeOffsets(int lableType, int orientation, double labelWidth, double labelHeight) {
        int starty = 0;
        int startx = 0;
        int endy = 0;

        // endy is the trimming BitmapFileUtils computes for a cut on the right side against the
        // 576-dot print width.
        endy = BitmapFileUtils.getTrimming(orientation, (int) (labelWidth), (int) (labelHeight), BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        double heightTopMargin = getTopMargin(lableType);

        // For 90 and 270 degrees the margin is checked against labelWidth, otherwise against
        // labelHeight; for example, label type 2 (6 mm margin) with labelHeight 5 at orientation 0
        // throws error 6145.
        if (orientation == 90 || orientation == 270) {
            if (labelWidth < heightTopMargin) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (labelHeight < heightTopMargin) {
                throw new JCPrinter.PrinterException(6145);
            }
        }

        starty = mm2Pix(heightTopMargin);


        // Order is {starty, startx, 0, endy}; startx and the third entry are always 0 here.
        return new int[]{starty, startx, 0, endy};
    }

    /**
     * 顶部边距（毫米），仅标签类型 2 有 6mm 边距
     */
    public double getTopMargin(int lableType) {
        if (lableType == 2) {
            return 6.0;
        }
        return 0.0;
    }

    @Override
    public void setTotalQuantityOfPrints(int totalPrintQuantityOfPages) {

    }

    @Override
    public void sendPageStart() {
        // A non-zero status from the page-start exchange puts printState at 4 before throwing, so
        // later steps see the failed state.
        int status = DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback);
        if (status != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        } else {
            Logger.info("B3SPrintTask", "sendPageStart", "页开始成功");
        }
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageIndex);
    }


    @Override
    public void endPage(int pageIndex) {
        pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageIndex);

        // The list is cleared first, so it holds only the most recent page and never grows across
        // pages.
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    @Override
    public int getPrintWidth() {
        // 576 dots at 8 dots per mm gives a 72 mm printable width.
        return 576;
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }

    @Override
    public boolean isAutoFeedEnabled() {
        return true;
    }
}
