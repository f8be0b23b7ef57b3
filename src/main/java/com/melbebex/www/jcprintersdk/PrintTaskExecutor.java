/*
 * Sends each raster page's size to the printer as the page-parameter step of
 * ProtocolV4PrinterTask. getInstance builds one shared executor on first use, double-checking
 * under a class lock.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * 打印机任务执行者类
 */
public class PrintTaskExecutor extends ProtocolV4PrinterTask{
    public static PrintTaskExecutor instance;

    public static PrintTaskExecutor getInstance() {
        if (instance == null) {
            synchronized (PrintTaskExecutor.class) {
                if (instance == null) {
                    instance = new PrintTaskExecutor();
                }
            }
        }
        return instance;
    }


    // 页高达到上限时固定使用打印类型 1
    @Override
    public void sendPageParams(PagePrintTask job) {
         RasterPage rasterPage = (RasterPage) job.page;
        int printType;
        // Example: with maxPacket 400, a page 400 rows high sends type 1 whatever the quantity,
        // while a page 300 high sends job.quantity.
        if (rasterPage.height >= maxPacket) {
            printType = 1;
        } else {
            printType = job.quantity;
        }
        synchronized (DataSend.sendDataLock) {
            // Holding sendDataLock keeps other code locked on it off the streams during this
            // exchange; any non-zero reply aborts with PrinterException 5642.
            int result = DataSend.sendPageSize(rasterPage.height, rasterPage.width, printType, 0, rasterPage.sliceable, outputStream, inputStream, callback);
            if (result != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }
}
