/*
 * Holds one paper measurement result: an operation state that starts at -1, the paper type and
 * direction codes, and gap, total, width and tail sizes. Each size is kept twice, once in pixels
 * and once in millimetres. Nothing here converts between the two units, so both must be filled by
 * whatever populates the bean.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机纸张信息
 */
public class PaperInfo {
    /**
     * 操作回传状态
     */
    public int state = -1;
    /**
     * 纸隙高度（像素）
     */
    public int gapHeightPixel;
    /**
     * 总高度（像素）
     */
    public int totalHeightPixel;
    /**
     * 纸张类型
     */
    public int paperType;
    /**
     * 纸隙高度（mm）
     */
    public float gapHeight;
    /**
     * 总高度（mm）
     */
    public float totalHeight;
    /**
     * 纸张宽度（像素）
     */
    public int paperWidthPixel;
    /**
     * 纸张宽度（mm）
     */
    public float paperWidth;
    /**
     * 纸张定位方向
     */
    public int direction;
    /**
     * 尾部长度（像素）
     */
    public int tailLengthPixel;
    /**
     * 尾部长度（mm）
     */
    public float tailLength;

    @Override
    public String toString() {
        // The labels for paperType and both width fields print as pagerType, pagerWidthPixel and
        // pagerWidth.
        return "PaperInfo{" +
                "state=" + state +
                ", gapHeightPixel=" + gapHeightPixel +
                ", totalHeightPixel=" + totalHeightPixel +
                ", pagerType=" + paperType +
                ", gapHeight=" + gapHeight +
                ", totalHeight=" + totalHeight +
                ", pagerWidthPixel=" + paperWidthPixel +
                ", pagerWidth=" + paperWidth +
                ", direction=" + direction +
                ", tailLengthPixel=" + tailLengthPixel +
                ", tailLength=" + tailLength +
                '}';
    }
}
