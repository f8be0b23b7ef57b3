/*
 * Holds three public int flags for normal, red-black and gray color modes, set together by the
 * constructor and printed by toString.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机是否支持彩色信息
 */
public class ColorSupport {
    /**
     * 是否支持普通彩色模式
     */
    public int normalMode;
    /**
     * 是否支持红黑双色模式
     */
    public int rbMode;
    /**
     * 是否支持灰色模式
     */
    public int grayMode;

    /**
     * Arguments are stored as given, with no check that limits them to 0 or 1.
     */
    public ColorSupport(int normalMode, int rbMode, int grayMode) {
        this.normalMode = normalMode;
        this.rbMode = rbMode;
        this.grayMode = grayMode;
    }

    @Override
    public String toString() {
        return "ColorSupport{" +
                "normalMode=" + normalMode +
                ", rbMode=" + rbMode +
                ", grayMode=" + grayMode +
                '}';
    }
}
