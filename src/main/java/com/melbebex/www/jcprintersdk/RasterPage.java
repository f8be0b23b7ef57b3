package com.melbebex.www.jcprintersdk;

/**
 * 一页打印数据：页面像素（每点一个字节，0x00为黑点）及打包好的行数据指令，按段(PageRow)分组。
 * Built by RasterPageBuilder; the print tasks send rows band by band and wait for the printer
 * between bands.
 */
public class RasterPage {

    //页宽（点），即每行的点数
    public int width;

    //页高（点），即行数
    public int height;

    //页宽、页高（毫米）
    public double widthMm;
    public double heightMm;

    //旋转角度 0/90/180/270
    public int orientation;

    //页面像素，每点一个字节
    public byte[] data;

    //按段分组的行数据
    public PageRow[] rows;

    //与上一页比较后只含变化行的分段，未比较时为null
    public PageRow[] diffRows;

    //第一条变化行的行号，-1表示没有比较
    public int diffStart = -1;

    //是否允许切纸
    public boolean sliceable;

    /**
     * 一段行数据：最多segmentHeight行的指令包
     */
    public static class PageRow {

        public PacketData[] packets;

        //本段的行数
        public int size;
    }

    /**
     * 一条行数据指令(55 55 cmd len ... xor AA AA)
     */
    public static class PacketData {

        public byte[] bytes;

        //起始行号
        public int lineNumber;
    }
}
