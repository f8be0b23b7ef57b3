/*
 * Base for printer tasks of protocol 4 and later, built on ProtocolV3PrinterTask. It holds the
 * color byte and the double-color cache size set by its setters. diffPageData does nothing here,
 * and subclasses may fill it in.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 协议4及以上机型的打印任务基类：开始任务时带上色彩设置。
 */
public abstract class BasePrinterModel extends ProtocolV3PrinterTask {

    //色彩（开始打印指令中的色彩字节）
    public int color = 0;

    //双色打印时打印机的最大缓存包数
    public int doubleColorCacheSize = 0;

    public void setColor(int color) {
        this.color = color;
    }

    public void setDoubleColorCacheSize(int doubleColorCacheSize) {
        this.doubleColorCacheSize = doubleColorCacheSize;
    }

    /**
     * 生成页数据后与上一页比较，子类按需实现
     */
    public void diffPageData(RasterPage page) {
    }
}
