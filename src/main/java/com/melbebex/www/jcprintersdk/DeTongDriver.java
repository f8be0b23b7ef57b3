/*
 * A PrinterAccessor that owns one IDzPrinter and a DeTongPrintTask printing through that same
 * printer. The callback is given at construction and can be replaced later. getInfoGetter and
 * getInfoSetter return null, so callers must check for null before reading or writing printer
 * info.
 */
package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 德通打印机驱动：连接、状态和打印都经德通打印库；没有信息获取与设置
 */
public class DeTongDriver extends PrinterAccessor {

    public final IDzPrinter dzPrinter = new IDzPrinter();

    /**
     * dzPrinter is declared above, so it is already set when this initializer passes it to the
     * task; declared in the other order, the task would receive null.
     */
    public final DeTongPrintTask printTask = new DeTongPrintTask(dzPrinter);

    public Callback callback;

    public DeTongDriver(Callback callback) {
        this.callback = callback;
    }

    public IDzPrinter getDzPrinter() {
        return dzPrinter;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return null;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return null;
    }
}
