/*
 * Runs a print job one page at a time over a request/response stream. printPage opens the job
 * once, checks the printer, sends the page's start, height, data, info and end, then blocks in
 * waitProgressResponse, which keeps calling waitProgress to read page-number replies and advance
 * pagePrintTask. printState, stateLock, cancelled and pageSent are shared with cancelJob and
 * pause. printPage holds stateLock through the whole send and wait, so the locked parts of pause
 * and cancelJob can only enter during the 10 ms stateLock.wait inside waitProgress, or after
 * printPage leaves its block.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * B16新版本打印任务。
 * 打印流程：
 * 1. 检查打印机状态与允许打印：allowPrintClear；
 * 2. 发送开始打印任务：sendStartJob；
 * 3. 发送页面数据后等待打印执行：waitProgress（轮询查看进度、出错等）；
 * 同时支持暂停、取消。
 */
public class B16NewPrintTask extends AbstractPrintTask2 {

    /**
     * Lazily created shared instance, checked twice with the class lock held on the second check.
     * The field is volatile and public, so callers can also replace it directly.
     */
    public static volatile B16NewPrintTask instance;

    public static B16NewPrintTask getInstance() {
        if (instance == null) {
            synchronized (B16NewPrintTask.class) {
                if (instance == null) {
                    // Only the first thread to pass both null checks builds the object; the
                    // volatile write makes the fully built object visible to threads doing the
                    // unlocked check.
                    instance = new B16NewPrintTask();
                }
            }
        }
        return instance;
    }


    /**
     * Set by cancelJob and pause, and cleared by printPage and resume. While it is true,
     * waitProgressResponse drops exceptions from waitProgress instead of rethrowing them.
     */
    public boolean cancelled = false;

    @Override
    public void sendPageHeight(RasterPage page) {
        super.sendPageHeight(page);
    }


    /** 页面数据已发送，正在等待页码回复 */
    public boolean pageSent;


    /**
     * Sets cancelled before locking, so a running waitProgressResponse stops rethrowing errors.
     * States 2 and 6, which pause leaves behind, only need the end instruction with argument 15
     * and then move to 3. Any other state takes the second block: in state 1 the cancel
     * instruction is sent and the thread waits up to 10 ms on stateLock, then sendEndJob runs and
     * the state becomes 3. Returns true whenever it completes.
     */
    @Override
    public boolean cancelJob(final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {
        Logger.info("B16NewPrintTask", "cancelJob", " begin");
        cancelled = true;

        synchronized (stateLock) {
            if (printState.get() == 2 || printState.get() == 6) {
                DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
                printState.set(3);
                return true;
            }
        }
        synchronized (stateLock) {
            if (printState.get() == 1) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                //等待取消打印结束
                try {
                    stateLock.wait(10);
                    printState.set(3);
                } catch (Exception ignored) {
                }
            }
            // Runs for every state except 2 and 6, including 0 and 4, so an end of job is sent
            // even when no page is in flight.
            sendEndJob();
            printState.set(3);
        }
        SwitchState.getInstance().setEnabled(true);
        Logger.info("B16NewPrintTask", "cancelJob", " end");

        return true;
    }

    /**
     * Clears cancelled and pageSent for the new page and disables SwitchState, which pause or
     * cancelJob turn back on. In state 0 no job is open, so lastPage restarts at 0 and
     * sendStartJob runs. The page is only sent if the state is 1 afterwards; any other state
     * leaves without sending.
     */
    @Override
    public void printPage() {
        Logger.info("B16NewPrintTask", "printPage", "begin");
        try {
            cancelled = false;
            //先重置状态
            pageSent = false;
            SwitchState.getInstance().setEnabled(false);

            // 设置忽略的错误
            DataProcess.setIgnoredErrors(new byte[] { (byte) 0x0a });
            synchronized (stateLock) {
                if (printState.get() == 0) {
                    lastPage = 0;
                    sendStartJob();
                }

                // pageSent is set only after sendEndPage, so pause sends the cancel instruction
                // only once the whole page has gone out.
                if (printState.get() == 1) {
                    // 发送前检查打印机状态
                    checkPrinter();
                    sendPageStart();
                    sendPageHeight(currentPage);
                    //发送pagedata
                    sendPrintData(currentPage);
                    sendPageInfo(currentPage);
                    sendEndPage();
                    pageSent = true;
                    waitProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 makes a later pause answer with only the end instruction instead of a
            // cancel.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
            Logger.info("B16NewPrintTask", "printPage", "end");
        }
    }


    /**
     * Reads one reply per pass. A null reply, 5 all-zero replies in a row, or 300 passes end the
     * wait with error 5644 and communicationLost set; any non-zero reply resets the zero count. A
     * non-zero reply returns false when the state is 2 or 3, throws when it holds a matching error
     * header, and returns true when it carries a new page number. Otherwise the loop sleeps 100 ms
     * and polls again; all-zero replies skip that sleep.
     */
    @Override
    public boolean waitProgress() {
        emptyCount = 0;
        for (int polls = 0; ; polls++) {
            if (polls >= 300) {
                PrinterConstants.communicationLost = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            byte[] progress = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (progress == null) {
                PrinterConstants.communicationLost = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            // Zero-filled array of the reply's length, so the comparison holds only when every
            // byte of the reply is 0.
            byte[] empty = new byte[progress.length];
            if (Arrays.equals(progress, empty)) {
                emptyCount++;
                if (emptyCount == 5) {
                    PrinterConstants.communicationLost = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                emptyCount = 0;
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }
                // 查询错误
                int index = indexOfBytes(progress, PrinterConstants.errorHeader, 0, progress.length);
                if (index != -1) {
                    if (progress[index] == (byte) 0x55 && progress[index + 1] == (byte) 0x55 && progress[index + 2] == (byte) 0xDB) {
                        PrinterConstants.communicationLost = true;
                        printState.set(4);
                        //出错时索引加4，查询具体错误码
                        if ((index + 4) < progress.length) {
                            // The byte four past the header becomes the high byte and the low byte
                            // stays 0, so a byte 0x05 there gives 0x500.
                            int errorCode = progress[index + 4] << 8;
                            throw new JCPrinter.PrinterException(errorCode);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }

                } else {
                    int index2 = indexOfBytes(progress, PrinterConstants.pageNumberHeader, 0, progress.length);
                    if (index2 != -1) {
                        // When the page-number header is found, the code expects the bytes 0x55
                        // 0x55 0xB3. The length check below makes sure index2+5 is in the reply.
                        if (progress[index2] == (byte) 0x55 && progress[index2 + 1] == (byte) 0x55 && progress[index2 + 2] == (byte) 0xB3) {
                            if (progress.length >= index2 + 6) {
                                // 页码由索引4的高字节和索引5的低字节组成
                                int page = progress[index2 + 4] << 8;
                                // Example: bytes 0x00 and 0x03 give page 3. With lastPage 1,
                                // printed is 2, so pagePrintTask advances twice with a progress
                                // post each time, and lastPage becomes 3.
                                page += ByteUtil.byte2int(progress[index2 + 5]);
                                if (page != lastPage) {
                                    Logger.debug("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                    int printed = page - lastPage;
                                    lastPage = page;
                                    //循环次数 = 读取的页数 - 上次保存的页数
                                    for (int i = 0; i < printed; i++) {
                                        //进度记录改变
                                        pagePrintTask.advance();
                                        //刷新界面
                                        postProgress(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex());
                                        //此页打印完成
                                        if (pagePrintTask.isFinished()) {
                                            // Cleared once the task reports finished, so a pause
                                            // after the last page sends only the end instruction.
                                            pageSent = false;
                                        }
                                    }
                                    try {
                                        // Needs stateLock held, as printPage does, or wait throws
                                        // IllegalMonitorStateException. The wait releases the lock
                                        // for up to 10 ms so that pause or cancelJob can enter
                                        // between pages.
                                        stateLock.wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Results -1 and -3 from allowPrintClear become a communication exception, which printPage
     * turns into state 4. Any other result lets the page be sent.
     */
    public void checkPrinter() {
        int ret = allowPrintClear(hardwareVersion, outputStream, inputStream, callback);
        // 处理打印机错误
        if(ret == -3 || ret == -1) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * Loops while pagePrintTask exists, is unfinished and the state is 1. An exception from
     * waitProgress clears pageSent and goes up to printPage unless cancelled is set; in that case
     * it is dropped and the loop condition decides whether to poll again. pageSent is also cleared
     * on normal exit.
     */
    public final void waitProgressResponse() {
        Logger.info("B16NewPrintTask", "waitProgressResponse","begin");
        while (pagePrintTask != null && !(pagePrintTask.isFinished()) && printState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                if (!cancelled) {
                    pageSent = false;
                    throw e;
                }
            } catch (Exception e) {
                if (!cancelled) {
                    pageSent = false;
                    throw e;
                }
            }
        }
        pageSent = false;

        Logger.info("B16NewPrintTask", "waitProgressResponse","end");
    }


    /**
     * In state 4 it sets state 2 and sends only the end instruction with argument 15. In state 1
     * it sets cancelled. With a page sent, it cancels the page, waits up to 10 ms, sends the end
     * of job and sets 6; without one, it sends only the end instruction. Any other state just
     * moves to 6. An exception with code 0x500 from the cancel or end-of-job step goes to
     * handleException and returns before SwitchState is re-enabled and onPause is called.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        Logger.info("B16NewPrintTask", "pause", "begin, state:" + printState.get());

        if (printState.get() == 4) {
            synchronized (stateLock) {// lock
                try {
                    printState.set(2);
                    DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
                } catch (Exception ignored) {
                }
            }
            SwitchState.getInstance().setEnabled(true);
            callback.onPause(true);
            return;
        }

        synchronized (stateLock) {// lock
            if (printState.get() == 1) {
                cancelled = true;
                //取消打印，等待处理完成
                if (pageSent) {
                    try {
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        Logger.debug("B16NewPrintTask", "pause", "\u53d6\u6d88\u5f02\u5e38cancel");
                        if (e instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException) e).errorCode == 0x500) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    try {
                        stateLock.wait(10);
                    } catch (Exception ignored) {
                    }

                    //总结束
                    try {
                        // If sendEndJob throws anything other than code 0x500, the state stays 2
                        // until the assignment after this branch sets 6.
                        printState.set(2);
                        sendEndJob();
                        printState.set(6);
                    } catch (Exception e) {
                        Logger.debug("B16NewPrintTask", "pause", "\u53d6\u6d88\u5f02\u5e38EndJob");
                        if (e instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException) e).errorCode == 0x500) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                } else {
                    //暂停只发送endjob
                    try {
                        Logger.info("B16NewPrintTask", "pause", "\u672a\u7b49\u9875\u7801\u65f6\u70b9\u6682\u505c\u76f4\u63a5\u53d1\u603b\u7ed3\u675f");
                        printState.set(2);
                        DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
                    } catch (Exception ignored) {
                    }
                }
            }
            printState.set(6);
        }

        SwitchState.getInstance().setEnabled(true);
        callback.onPause(true);
        Logger.info("B16NewPrintTask", "pause", "end, state:" + printState.get());
    }


    /**
     * Clears cancelled before the superclass resumes, so errors during the resumed wait are
     * rethrown again.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        cancelled = false;
        super.resume(inputStream, outputStream);
    }


    public int allowPrintClear(String hardwareVersion, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }

    /**
     * paperType is not used, and a trim of 0 or less gives four zeros.
     */
    @Override
    public int[] computeOffsets(int paperType, int orientation, double width, double height) {
        // width and height are cut to int before trimming. The trim amount is applied to both sides,
        // at index 1 and index 3.
        int margin = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth());
        if (margin > 0) {

            return new int[]{0, margin, 0, margin};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getPrintWidth() {
        // computeOffsets passes 96 as the print width to getTrimming.
        return 96;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
