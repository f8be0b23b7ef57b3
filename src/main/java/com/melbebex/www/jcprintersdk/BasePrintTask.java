/*
 * Print task for a 96-dot head at 8 dots per mm. checkPrinterStatus asks DataSend whether printing
 * may proceed, and throws PrinterException with COMMUNICATION_EXCEPTION when the answer is -3 or
 * -1. Page progress can be read from a printer reply with parsePageIndex. readStatus and
 * readPrintQuantity always return -1 here. Pausing ends the job on the printer through
 * readPauseResponse, and counts as done once confirmPause finds the printer free.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印宽度96点、每毫米8点的打印任务基类（B16旧系列、D110）。
 * printPage 默认按 AbstractPrintTask 的逐份流程发送；子类可改写 printPage。
 */
public class BasePrintTask extends AbstractPrintTask {

    /**
     * A static field that is not assigned in this class.
     */
    public static BasePrintTask instance;

    @Override
    public void printPages() {
        printPage();
    }

    public void printPage() {
        super.printPages();
    }

    public int allowPrintClear(String hardwareVersion, OutputStream os, InputStream is, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(os, is, callback);
    }

    /**
     * 发送前检查打印机状态，-3、-1 时中止
     */
    public void checkPrinterStatus() {
        int ret = allowPrintClear(hardwareVersion, outputStream, inputStream, callback);
        // Any other return value, including 0, lets the send continue.
        if (ret == -3 || ret == -1) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * 读取打印机回传的页码，无页码时为-1
     */
    public int readStatus(InputStream inputStream) {
        return -1;
    }

    /**
     * 读取打印机回传的已打印张数，无回传时为-1
     */
    public int readPrintQuantity(InputStream inputStream) {
        return -1;
    }

    /**
     * 从回复中取页码上报（55 55 B3 len pageHi pageLo ...）的页码，没有时返回-1
     */
    public int parsePageIndex(byte[] data) {
        int index = indexOfBytes(data, PrinterConstants.PAGE_NUMBER_HEADER, 0, data == null ? 0 : data.length);
        // At least six bytes must follow the header's start. For example, with the header at 0 and
        // bytes 4 and 5 being 01 02, the page is (0x01 << 8) + 0x02 = 258.
        if (index == -1 || data.length < index + 6) {
            return -1;
        }
        return ((data[index + 4] & 0xFF) << 8) + (data[index + 5] & 0xFF);
    }

    /**
     * 发送结束任务并等待打印机确认
     */
    public boolean endJobAndWait(OutputStream outputStream, InputStream inputStream) {
        // The job counts as ended only when DataSend returns 0.
        return DataSend.printEndInstructionSend(15, outputStream, inputStream, callback) == 0;
    }

    /**
     * 暂停时结束打印机上的任务并读取其应答
     */
    public boolean readPauseResponse() {
        return sendEndJob();
    }

    /**
     * 打印机空闲时暂停才算完成
     */
    public boolean confirmPause() {
        return DataSend.getPrinterQueryIsFree(outputStream, inputStream);
    }

    @Override
    public int[] computeOffsets(int type, int orientation, double width, double height) {
        int margin = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (margin > 0) {
            // The same margin applies at indices 1 and 3; no margin is added at indices 0 and 2.
            return new int[]{0, margin, 0, margin};
        }
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public int getPrintWidth() {
        return 96;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
