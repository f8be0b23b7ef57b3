/*
 * Abstract contract for a printer link. A connection is opened with an Android context, checked as
 * opened and available, used through its input and output streams, and closed or reset. Subclasses
 * define how each step works.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrinterConnection {

    /**
     * 关闭打印机连接
     */
    public abstract void close();

    /**
     * 打开打印机连接
     */
    public abstract boolean open(Context context);

    /**
     * 检查打印机连接当前是否可用
     */
    public abstract boolean isAvailable();

    /**
     * 获取输入流
     * @return 输入流
     */
    public abstract InputStream getInputStream();

    /**
     * 获取输出流
     * @return 输出流
     */
    public abstract OutputStream getOutputStream();

    /**
     * 打印机连接是否打开
     */
    public abstract boolean isOpened();

    /**
     * 重置
     */
    public abstract void reset();
}
