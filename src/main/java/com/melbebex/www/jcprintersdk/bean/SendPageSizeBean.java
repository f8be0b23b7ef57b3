/*
 * Carries the arguments of a page-size command as public fields, all set once by the constructor.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 页面尺寸指令参数
 */
public class SendPageSizeBean {
    //页高（点）
    public int height;
    //页宽（点）
    public int width;
    //打印份数
    public int quantity;
    //切纸高度
    public int cutHight;
    //是否分切
    public boolean isDivid;
    //打印后切纸
    public boolean afterCut;
    //是否发送整页
    public boolean sendAll;
    //局部数据起始行
    public int partHeight;

    /**
     * Height comes before width, and both are ints, so swapping them compiles without warning; the
     * eight values are stored exactly as given.
     */
    public SendPageSizeBean(int height, int width, int quantity, int cutHight, boolean isDivid, boolean afterCut, boolean sendAll, int partHeight) {
        this.height = height;
        this.width = width;
        this.quantity = quantity;
        this.cutHight = cutHight;
        this.isDivid = isDivid;
        this.afterCut = afterCut;
        this.sendAll = sendAll;
        this.partHeight = partHeight;
    }
}
