/*
 * Runs a print job for one printer model over a pair of streams: each page goes out as start,
 * height, copy count, data and end commands, then the input stream is polled for page-index
 * responses that advance pagePrintTask and are reported through postProgress. printPage, pause and
 * cancelJob coordinate through stateLock and the integer printState, where 1 keeps the print and
 * progress loops running, 2 marks a pause, 3 a cancel, 4 is set when a read sees an abnormal
 * response or printPage catches a PrinterException, and cancelJob resets it to 0. pauseMarker
 * holds the last page index received and pausedPageIndex the marker captured at pause; cancelJob
 * clears both. Reads raise PrinterException on abnormal responses, IO failures or polling
 * timeouts.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * D110 only print task logic
 */

public class D110PrintTask extends BasePrintTask {
    /**
     * 获取唯一实例
     *
     * @return 唯一实例
     */
    public static BasePrintTask getInstance() {
        // A new D110PrintTask is created only while the shared BasePrintTask.instance field is
        // still null.
        if (BasePrintTask.instance == null) {
            synchronized (D110PrintTask.class) {
                if (BasePrintTask.instance == null) {
                    BasePrintTask.instance = new D110PrintTask();
                }
            }
        }
        return BasePrintTask.instance;
    }

    /**
     * 读取剩余的进度响应，直到没有新的页码
     */
    private void waitLastProgressResponse() {
        Logger.debug("D110PrintTask", "waitLastProgressResponse", "begin");
        try {
            // Keeps reading only while each read returns a positive count; the first non-positive
            // result breaks out, and a read exception also ends the loop.
            while (pagePrintTask != null && !pagePrintTask.isFinished()) {
                synchronized (stateLock) {
                    // readPrintQuantity returns -1 once pauseMarker has moved past
                    // pausedPageIndex, which is what ends this drain after the last page printed
                    // before the pause.
                    if (readPrintQuantity(inputStream) > 0) {
                        pagePrintTask.advance();
                        Logger.debug("D110PrintTask", "waitLastProgressResponse", "onProgress:" + pagePrintTask.getCurrentPage());
                        postProgress(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy());
                        try {
                            // Short timed wait releases stateLock between reads so other threads
                            // can get in.
                            stateLock.wait(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }
                    break;
                }
            }
        } catch (JCPrinter.PrinterException e) {
            //由读取异常中断
        }
        Logger.debug("D110PrintTask", "waitLastProgressResponse", "end");
    }

    private void waitProgressResponse() {
        Logger.debug("D110PrintTask", "waitProgressResponse", "begin");
        // The loop runs only in state 1; the wait(10) at the end of each round releases stateLock,
        // letting pause or cancel take the lock and change the state, which ends the loop.
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printState.get() == 1) {
            synchronized (stateLock) {
                int currentPageIndex = readStatus(this.inputStream);
                // Only a positive index counts as progress; it is stored in pauseMarker so a later
                // pause knows which page was last confirmed.
                if (currentPageIndex > 0) {
                    pauseMarker = currentPageIndex;
                    Logger.debug("D110PrintTask", "waitProgressResponse", "收到页码后，剩余张数：" + pagePrintTask.remaining);
                    pagePrintTask.advance();
                    Logger.debug("D110PrintTask", "waitProgressResponse", "onProgress:" + pagePrintTask.getCurrentPage());
                    postProgress(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy());
                }
                try {
                    stateLock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        Logger.debug("D110PrintTask", "waitProgressResponse", "剩余张数：" + (pagePrintTask != null ? pagePrintTask.remaining : 0) + "  " + "当前份数:" + printQuantity + " 当前页数:" + pageIndex);
        Logger.debug("D110PrintTask", "waitProgressResponse", "end");
    }

    @Override
    public int readStatus(InputStream inputStream) {
        int currentPageIndex = -1;
        try {
            // Returns with no bytes when the state is 4 or when paused with nothing available, so
            // result can be empty.
            waitForData(inputStream, 0, 0);
            int len = inputStream.available();
            byte[] result = new byte[len];
            DataSend.readData(inputStream, result);
            // Eight abnormal-response patterns are checked; pattern i becomes error code i shifted
            // left by 8, e.g. i = 3 gives 768, after communicationLost and state 4 are set.
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(result, DataGenerator.generateAbnormalResponse(i))) {
                    PrinterConstants.communicationLost = true;
                    printState.set(4);
                    //跳出异常
                    int errorCode = (i << 8);
                    throw new JCPrinter.PrinterException(errorCode);

                }
            }
            currentPageIndex = parsePageIndex(result);
        } catch (IOException e) {
            //异步读取页码IO异常，中断
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }

        return currentPageIndex;
    }

    @Override
    public int readPrintQuantity(InputStream inputStream) {
        try {
            return waitPrintQuantityResponse(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * Polls every 100 ms and throws 5644 after 100 tries, about 10 seconds. Example: paused with
     * pausedPageIndex 3, a response of 4 sets pauseMarker to 4 and is returned; the next call sees
     * 4 > 3 and returns -1 without reading.
     */
    private int waitPrintQuantityResponse(InputStream inputStream, int n, int len) throws IOException {
        Logger.debug("D110PrintTask", "waitPrintQuantityResponse", "begin");
        while (len == 0 && printState.get() != 4) {
            int currentPage = this.pauseMarker;
            Logger.debug("D110PrintTask", "waitPrintQuantityResponse", "currentPage:" + this.pauseMarker + "  " + "pausePage:" + pausedPageIndex);
            if (currentPage > 0 && currentPage > pausedPageIndex) {
                return -1;
            }
            len = inputStream.available();
            n++;
            try {
                if (n > 100) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(100);
                int printQuantity = parseResponse(inputStream);
                // A negative parse keeps len at 0, so the loop polls again instead of returning.
                if (printQuantity < 0) {
                    len = 0;
                } else {
                    pauseMarker = printQuantity;
                    Logger.debug("D110PrintTask", "waitPrintQuantityResponse", "end");
                    return printQuantity;
                }
            } catch (InterruptedException e) {
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
        Logger.debug("D110PrintTask", "waitPrintQuantityResponse", "end");
        return -1;
    }

    private int parseResponse(InputStream inputStream) {
        try {
            // Reads whatever bytes are available at that moment without waiting, possibly none,
            // and applies the same abnormal-response check as readStatus.
            byte[] result = new byte[inputStream.available()];
            DataSend.readData(inputStream, result);
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(result, DataGenerator.generateAbnormalResponse(i))) {
                    PrinterConstants.communicationLost = true;
                    printState.set(4);
                    //跳出异常
                    int errorCode = (i << 8);
                    throw new JCPrinter.PrinterException(errorCode);
                }
            }
            return parsePageIndex(result);
        } catch (IOException e) {
            //异步读取页码IO异常，中断
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream inputStream, PrintCallback callback) {
        Logger.debug("D110PrintTask", "cancelJob", "begin");
        boolean result = false;
        try {
            synchronized (stateLock) {
                // State 3 is set under stateLock so the printing loop stops before the end-job
                // exchange.
                printState.set(3);
                // printState 0 and the cleared pause indexes below are reached only when
                // endJobAndWait does not throw.
                DataSend.sCancelJob = true;
                try {
                    result = endJobAndWait(out, inputStream);
                } catch (Exception e) {
                    Logger.debug("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                } finally {
                    // Wakes one waiter on stateLock whether or not ending the job succeeded.
                    stateLock.notify();
                }
                printState.set(0);
                pausedPageIndex = 0;
                pauseMarker = 0;
            }
        } finally {
            // Runs even when ending the job fails: drops the ignored error 10 that printPage set,
            // forgets the page task and re-enables the switch.
            DataProcess.setIgnoredErrors(new byte[]{});
            pagePrintTask = null;
            SwitchState.getInstance().setEnabled(true);
            pausedPageIndex = 0;
            pauseMarker = 0;
            Logger.debug("D110PrintTask", "cancelJob", "end");
        }
        return result;
    }

    @Override
    public void printPage() {
        Logger.debug("D110PrintTask", "printPage", "begin");

        try {
            // The switch stays disabled after this call; pause on success or cancelJob enables it
            // again.
            SwitchState.getInstance().setEnabled(false);

            // 打印过程中忽略错误码 10
            DataProcess.setIgnoredErrors(new byte[]{10});

            // Only a fresh task in state 0 sends start-job; the page itself is sent only if the
            // state is 1 afterwards.
            if (printState.get() == 0) {
                sendStartJob();
            }
            if (printState.get() == 1) {
                // 在暂停和取消命令结束前阻塞此线程
                synchronized (stateLock) {
                    // The whole command sequence runs under stateLock so pause or cancel cannot
                    // interleave commands; they can get in only during the progress loop's timed
                    // waits. The copy count sent is the task's remaining count.
                    checkPrinterStatus();
                    sendPageStart();
                    sendPageHeight(currentPage);

                    sendPrintTimes(pagePrintTask.remaining);

                    sendPrintData(currentPage);

                    sendEndPage();

                    waitProgressResponse();

                    // After pause or cancel, briefly yields stateLock to the thread that changed
                    // the state.
                    if (printState.get() == 2 || printState.get() == 3)
                        try {
                            stateLock.wait(10);
                        } catch (Exception e) {
                        }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any PrinterException from the sequence leaves the task in state 4, which pause
            // treats as a paused-from-error case.
            printState.set(4);
            handleException(e);

        } finally {
            synchronized (stateLock) {
                // Wakes every thread waiting on stateLock, whatever the outcome.
                stateLock.notifyAll();
            }
            Logger.debug("D110PrintTask", "printPage", "end");
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream out) {
        Logger.debug("D110PrintTask", "pause", "begin");
        //异常状态下暂停任务
        if (printState.get() == 4) {
            // No device exchange is done from state 4; the task just switches to paused and
            // reports success.
            printState.set(2);
            //允许响应开关动作
            SwitchState.getInstance().setEnabled(true);
            callback.onPause(true);
        } else {
            //记录暂停时的页码
            pausedPageIndex = pauseMarker;
            //暂停任务
            if (printState.get() == 2) {
                return;
            }
            // Setting state 2 before taking the lock makes printPage's progress loop exit and its
            // timed wait hand over stateLock.
            printState.set(2);
            synchronized (stateLock) {
                // Pending progress responses are drained first so the pause reply is not mixed
                // with page indexes; the switch is re-enabled only when both the pause response
                // and confirmPause succeed.
                waitLastProgressResponse();
                // 读取暂停响应结果
                boolean result = readPauseResponse();
                if (!result) {
                    callback.onPause(result);
                } else {
                    result = confirmPause();
                    if (result) {
                        callback.onPause(result);
                        SwitchState.getInstance().setEnabled(true);
                    } else {
                        callback.onPause(result);
                    }
                }
            }
        }
        Logger.debug("D110PrintTask", "pause", "end");
    }

    /**
     * Polls available() every 10 ms until bytes arrive, the state becomes 4, or the task is paused
     * with no data; after 1000 polls, about 10 seconds, it throws 5644.
     */
    private void waitForData(InputStream inputStream, int n, int len) throws IOException {
        while (len == 0) {
            int state = printState.get();
            if (state == 4) {
                break;
            }
            len = inputStream.available();
            if (len == 0 && state == 2) {
                break;
            }
            n++;
            try {
                if (n > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //睡眠错误
            }
        }
    }
}
