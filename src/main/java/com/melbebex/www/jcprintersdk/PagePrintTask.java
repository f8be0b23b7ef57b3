package com.melbebex.www.jcprintersdk;

/**
 * 单页打印任务：一页数据及其打印份数。
 * The page (a RasterPage, or a Bitmap for the bitmap tasks) with its copy count; the print tasks
 * count the copies the printer reports, and the page is finished when none remain.
 */
public class PagePrintTask {

    //任务id，也是页在本次打印中的序号（从1开始）
    public int taskId;

    //页数据
    public Object page;

    //打印份数
    public int quantity;

    //剩余份数
    public int remaining;

    //页序号
    public int pageIndex;

    //已打印份数
    public int copyIndex;

    //RFID写入数据
    public byte[] epcData;

    //页高度（毫米）
    public float pageHeight;

    public PagePrintTask(int taskId, Object page, int quantity) {
        this.taskId = taskId;
        this.page = page;
        this.quantity = quantity;
        this.remaining = quantity;
        this.pageIndex = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public boolean isFinished() {
        return remaining <= 0;
    }

    //打印完成一份
    public void advance() {
        copyIndex++;
        remaining--;
    }

    //按打印机回传的已打印份数更新
    public void updateProgress(int printed) {
        copyIndex = printed;
        remaining = quantity - printed;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getCopyIndex() {
        return copyIndex;
    }

    // Other names the print tasks call the same members by.
    public boolean isFinish() {
        return isFinished();
    }

    public boolean isDone() {
        return isFinished();
    }

    public void nextPage() {
        advance();
    }

    public void markPrinted() {
        advance();
    }

    public void complete() {
        advance();
    }

    public void printOnePage() {
        advance();
    }

    public void increase() {
        advance();
    }

    public int getCurrentIndex() {
        return pageIndex;
    }

    public int getCurrentPage() {
        return pageIndex;
    }

    public int getTotalCount() {
        return copyIndex;
    }

    public int getCurrentCopy() {
        return copyIndex;
    }

    public int getQuantityIndex() {
        return copyIndex;
    }

    public int getPageTotal() {
        return copyIndex;
    }
}
