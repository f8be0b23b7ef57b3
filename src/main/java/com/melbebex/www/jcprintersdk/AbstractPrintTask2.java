/*
 * Adds page-by-page state to AbstractPrintTask: printPages delegates to the subclass's printPage.
 * sendPageInfo sends, through sendPrintTimes, the copies still remaining in the current
 * pagePrintTask.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 按页打印的任务基类：每页由 printPage 发送一次，打印份数随页下发，再由 waitProgress 轮询打印机回传的页码。
 */
public abstract class AbstractPrintTask2 extends AbstractPrintTask {

    //打印机最后回传的页码
    public int lastPage = 0;

    //连续收到空回复的次数
    public int emptyCount = 0;

    //结束任务的方式
    public int endJobMode = 0;

    @Override
    public void printPages() {
        printPage();
    }

    /**
     * 发送当前页并等待打印完成
     */
    public abstract void printPage();

    /**
     * 轮询一次打印进度，页码有变化时返回true，暂停或取消时返回false
     */
    public abstract boolean waitProgress();

    /**
     * 发送当前页剩余的打印份数
     */
    public void sendPageInfo(RasterPage page) {
        // The count comes from pagePrintTask; the page argument is not read here.
        sendPrintTimes(pagePrintTask.remaining);
    }
}
