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

    void commitData(PagePrintTask pagePrintTask, String pagePath, String taskName);

    Object generatePageData(String imgPath, String docId, int fromPage);

    Object generatePageData(int labelType, Bitmap bitmap, float imageWidthMm, float imageHeightMm, int top, int label, int bottom, int springType, int border);

    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    void pause(InputStream inputStream, OutputStream outputStream);

    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);
}
