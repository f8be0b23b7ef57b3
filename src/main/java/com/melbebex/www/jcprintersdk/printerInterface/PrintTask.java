/*
 * Declares the print job steps a driver's task provides: setting the total, starting a job with a
 * callback and streams, and building page data from label JSON or a bitmap. It also covers
 * committing that data and ending, pausing or cancelling the job. startJob and pause take the
 * input stream first, while endJob and cancelJob take the output stream first.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印任务：JCPrinter 通过驱动取得的打印任务所调用的方法。
 */
public interface PrintTask {

    void setTotalQuantityOfPrints(int totalQuantityOfPrints);

    void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream);

    void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion);

    Object generatePageData(String labelJson, String configJson, int paperType);

    Object generatePageData(int orientation, Bitmap bitmap, float imageWidthMm, float imageHeightMm, int top, int marginTop, int marginLeft, int marginBottom, int marginRight);

    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    void pause(InputStream inputStream, OutputStream outputStream);

    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);
}
