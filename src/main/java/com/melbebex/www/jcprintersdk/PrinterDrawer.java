package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 打印机绘制者类
 */
public interface PrinterDrawer {

    /**
     * 绘制一个位图用于打印
     *
     * @param x      位图的左上位置x
     * @param y      位图的左上位置y
     * @param bitmap 位图
     */
    void printBitmap(int x, int y, Bitmap bitmap) throws IOException, InterruptedException;

    /**
     * 移动光标
     *
     * @param x 需要移动的x
     * @param y 需要移动的y
     */
    void moveTo(int x, int y) throws IOException;

}
