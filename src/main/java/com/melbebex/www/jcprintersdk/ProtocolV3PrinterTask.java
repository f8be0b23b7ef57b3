/*
 * Runs a print job for raster pages over the printer's input and output streams, throttling row
 * data by the free space the printer reports. printPages resets the counters and starts a
 * single-thread executor that sends the job start, asks the NeedDataCallBack for pages and then
 * polls until the job stops. Each page given to sendPageData is queued in pendingTasks and sent as
 * page start, page size, row data and page end. checkPrintProgress parses the printer's
 * page-number replies to refresh sparePacket, printerStatus and the finished-page count, which
 * advances the current PagePrintTask and decrements totalQuantityOfPrints. printState is shared by
 * all threads: 1 while running, 2 while paused, and 0, 3 or 4 stop every loop; stateLock guards
 * queue and state changes, and DataSend.sendDataLock serializes exchanges with the printer.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.RasterPage.PacketData;
import com.melbebex.www.jcprintersdk.RasterPage.PageRow;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 打印任务，协议3
 */

public abstract class ProtocolV3PrinterTask extends AbstractPrintTask {

    private static final String TAG = "ProtocolV3PrinterTask";

    /**
     * Gates the postRibbonUsed calls in both progress loops; printPages clears it at the start of
     * each job.
     */
    public boolean printingStarted = false;
    /**
     * Tasks that have been queued but are not yet fully counted as printed; when the current task
     * finishes, the head of this list becomes pagePrintTask, and after an error pause hands the
     * whole list to onError.
     */
    public ArrayList<PagePrintTask> pendingTasks = new ArrayList<>();
    /**
     * Replaced on every printPages call and shut down by cancelJob; shutdownNow interrupts the
     * polling thread running waitForPrintEnd.
     */
    public ThreadPoolExecutor commitExecutor;
    /**
     * Copies still expected; each page counted by a progress reply subtracts one, and reaching
     * zero ends waitForPrintEnd and the waits in sendPrintData and pause.
     */
    public int totalQuantityOfPrints;
    public NeedDataCallBack callBack;
    /**
     * 发送状态
     */
    public boolean sendingIdle = true;
    /**
     * Number of polls since the printer last reported a new page count or page index;
     * checkPrintProgress and waitForPrintEnd throw PrinterException 5644 once it exceeds
     * pageHeightLimit.
     */
    public int waitCount = 0;
    /**
     * Last cumulative page count read from a progress reply; the difference to a new count is the
     * number of copies that finished in between.
     */
    public volatile int lastPage = 0;
    public volatile int lastPageIndex = 0;
    /**
     * Lets the first row of the job skip the free-space check, since sparePacket has not yet been
     * read from the printer; cleared after that row is written.
     */
    public boolean firstPageFlag = true;
    /**
     * Consecutive all-zero replies; five in a row are treated as a lost connection.
     */
    public int emptyCount = 0;
    /**
     * Status byte from the last full progress reply; pause waits until it reads 2 and
     * sendPrintData holds rows while it is 2 and printState is 2.
     */
    public int printerStatus = 0;
    /**
     * Stamped by resume so that an error reported within the next second is delayed by
     * handleException.
     */
    public long lastErrorCheckTime;
    /**
     * Free space last reported by the printer, lowered by packetSize after each row sent so the
     * throttle stays conservative until the next reply overwrites it; printPages starts it at
     * maxPacket.
     */
    public volatile int sparePacket;
    /**
     * Number of dot lines per row; used to build rows in createPageTask and to compute the line
     * count sent to checkLine.
     */
    public int packetSize = 200;
    /**
     * Page-height threshold set to the print width by setPacketSize; pages at least this tall are
     * sent once per copy instead of once with a copy count.
     */
    public int maxPacket = 0;
    public int printWidth = 0;
    public int unusedCounter = 0;

    /**
     * 分包发送大小，默认1k包大小，调节值
     */
    public int sendChunkSize = 1024, sendChunkDelay = 1;

    /**
     * Queues one page and sends it: under stateLock the task becomes the current one if none is
     * set, is handed back through onError if the job is already in state 4, and otherwise joins
     * pendingTasks. Sending runs outside the lock so progress polling and pause can proceed, and
     * callBack.need asks for the next page only after this one went out while the job is still
     * live.
     */
    public void sendPageData(PagePrintTask printTask) {
        int height;
        synchronized (stateLock) {
            //获得当前的pagePrintTask
            if (pagePrintTask == null) {
                pagePrintTask = printTask;
            }
            if (printTask == null) {
                Logger.debug(TAG, "sendPageData", "无数据");
                return;
            }
            height = ((RasterPage) printTask.page).height;
            Logger.debug(TAG, "sendPageData", "printTask:" + printTask.toString() + " page_height:" + height + "   maxPacket:" + maxPacket);
            if (printState.get() == 4) {
                ArrayList<PagePrintTask> temp = new ArrayList<>();
                temp.add(printTask);
                callBack.onError(new ArrayList<>(temp));
                return;
            }
            pendingTasks.add(printTask);
        }
        // In states 0, 3 or 4 the page stays queued but nothing is sent.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return;
        }

        try {
            sendingIdle = false;
            // Example: with maxPacket 384, a 400-line page with quantity 3 goes through
            // sendPageInfo three times, each declaring one copy, while a 200-line page goes once
            // declaring three copies.
            if (((RasterPage) printTask.page).height >= maxPacket) {
                int count = printTask.quantity;
                for (int i = 0; i < count; i++) {
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        return;
                    }
                    sendPageInfo(printTask);
                }
            } else {
                //发送页参数
                sendPageInfo(printTask);
            }
            sendingIdle = true;
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                return;
            }
            callBack.need();
        } catch (PrinterException e) {
            handleException(e);
        }
    }

    /**
     * Page start and page size are sent together under stateLock so cancelJob, which sends the job
     * end under the same lock, cannot slip in between them. Row data is sent outside the lock so
     * pause and cancel can take it meanwhile, and the page end is sent only if the job is still
     * live afterwards.
     */
    public void sendPageInfo(PagePrintTask printTask) {
        synchronized (stateLock) {
            Logger.debug(TAG, "sendPageInfo", "获得printLock锁");
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageParams(printTask);
        }
        //发送打印数据
        sendPrintData((RasterPage) printTask.page);

        synchronized (stateLock) {
            if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                sendEndPage();
            } else {
                Logger.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
        }
    }

    /**
     * Declares height, width and copy count for the page; the count is forced to 1 for tall pages
     * because sendPageData repeats those per copy. A non-zero reply throws PrinterException 5642.
     */
    public void sendPageParams(PagePrintTask printTask) {
        int param = printTask.quantity;
        int height = ((RasterPage) printTask.page).height;
        int width = ((RasterPage) printTask.page).width;
        if (height >= maxPacket) {
            param = 1;
        }
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(height, width, param, outputStream, inputStream, callback) != 0) {
                throw new PrinterException(5642);
            }
        }
    }


    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        Logger.debug(TAG, "cancelJob", "call method");
        DataSend.sCancelJob = true;
        printerStatus = 0;
        printState.set(3);
        synchronized (stateLock) {
            Logger.debug(TAG, "cancelJob", "获得printLock锁");
            try {

                sendEndJob();
                if (commitExecutor != null) {
                    commitExecutor.shutdownNow();
                }
                // Gives the executor thread 300 ms to notice the interrupt and state change before
                // the lock is released.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "cancelJob", "end " + printState);
            SwitchState.getInstance().setEnabled(true);
            pagePrintTask = null;
        }
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Drops the current task so a later job cannot count progress against it.
        pagePrintTask = null;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void printPages() {
        // Resets per-job state; the executor task must run sendStartJob before asking for data,
        // because sendPageData sends nothing until the state leaves 0.
        printingStarted = false;
        if (this.outputStream == null) {
            // Waits once for 100 ms if the stream is not yet set, without checking it again.
            SystemClock.sleep(100);
        }

        pagePrintTask = null;
        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            // Auto-feed jobs keep SwitchState disabled until cancelJob, pause after an error or
            // handleException paths re-enable it.
            if (isAutoFeedEnabled()) {
                SwitchState.getInstance().setEnabled(false);
            }
            synchronized (stateLock) {
                lastPage = 0;
                lastPageIndex = 0;
                firstPageFlag = true;
                pendingTasks.clear();
                sparePacket = maxPacket;
                if (commitExecutor != null) {
                    try {
                        // Stops a polling thread left from an earlier job before a new one is
                        // created, so two threads never poll the same printer.
                        commitExecutor.shutdownNow();
                        commitExecutor = null;
                    } catch (Exception e) {
                    }
                }
                commitExecutor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                commitExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // PrinterException goes to handleException; any other exception, including
                        // the RuntimeException raised when cancel interrupts the wait, is only
                        // logged.
                        try {
                            sendStartJob();
                            callBack.needAppData();
                            callBack.need();
                            waitForPrintEnd();
                        } catch (PrinterException e) {
                            handleException(e);
                        } catch (Exception e) {
                            Logger.debug(TAG, "waitProgress", "Exception......... " + e.getMessage());
                        }
                        Logger.debug(TAG, "waitProgress", "waitProgress......... end");

                    }
                });
            }
        } catch (PrinterException e) {
            handleException(e);
        }

        Logger.debug(TAG, "printPage", "end state:" + printState);
    }

    /**
     * 结束页
     */
    @Override
    public void sendEndPage() {
        // A non-zero reply to the page end throws PrinterException 5638.
        synchronized (DataSend.sendDataLock) {
            int res = DataSend.printPageEndInstructionSend(15, outputStream, inputStream, callback);
            Logger.info(TAG, "sendEndPage", "receive response");
            if (res != 0) {
                throw new PrinterException(5638);
            }
        }
    }

    /**
     * 页开始
     */
    @Override
    public void sendPageStart() {
        // A non-zero reply to the page start throws PrinterException 5637.
        synchronized (DataSend.sendDataLock) {
            int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
            if (result != 0) {
                throw new PrinterException(5637);
            }
            Logger.info(TAG, "sendPageStart", "页开始成功");
        }
    }

    /**
     * 发送开始命令
     */
    @Override
    public void sendStartJob() {
        // The start command carries totalQuantityOfPrints and is skipped if the job is already in
        // state 1; a non-zero reply throws PrinterException 2306 before the state is set.
        if (printState.get() != 1) {
            if (DataSend.printStartInstructionSendV3(outputStream, inputStream, totalQuantityOfPrints) != 0) {
                throw new PrinterException(2306);
            }
        }
        Logger.info(TAG, "startJob", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    /**
     * 用命令请求 等待页
     */
    public void pauseWaitPage() {
        // Does one progress query while pausing so the copies finished up to the pause are counted
        // and reported. It reads only the page count from the reply, not the free space, status or
        // error fields, and needs a current task to do anything.
        if (pagePrintTask != null) {
            synchronized (DataSend.sendDataLock) {
                byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
                int index = DataResloveUtil.getByteIndexOf(response, PrinterConstants.PAGE_NUMBER_HEADER);
                try {
                    if (index != -1 && response.length >= index + 6) {
                        // The count is the byte at index+4 shifted left by 8 plus the unsigned
                        // byte at index+5; for bytes 1 and 44 that is 300.
                        int page = (response[index + 4] << 8) + ByteUtil.byte2int(response[index + 5]);
                        byte len = response[index + 3];
                        // The frame length byte at index+3 locates the two closing bytes, which
                        // must both be -86; reads past the end of a short reply are caught below
                        // and leave the counters unchanged.
                        if (response[index + len + 5] == -86 && response[index + len + 6] == -86) {
                            if (page != lastPage) {
                                Logger.info(TAG, "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                                // Example: lastPage 5 and a reply of 7 advance the current task
                                // twice and subtract 2 from totalQuantityOfPrints.
                                int pageCount = page - lastPage;
                                lastPage = page;
                                Logger.info(TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);
                                for (int i = 0; i < pageCount && pagePrintTask != null; i++) {
                                    pagePrintTask.advance();
                                    totalQuantityOfPrints--;
                                    Logger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("time", 0);
                                    onPageProgress(map, response, index, len);
                                    postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex(), map);
                                    if (printingStarted) {
                                        postRibbonUsed(((RasterPage) pagePrintTask.page).orientation == 90 || ((RasterPage) pagePrintTask.page).orientation == 270 ? ((RasterPage) pagePrintTask.page).widthMm : ((RasterPage) pagePrintTask.page).heightMm);
                                    }
                                    // A finished task leaves the queue and the next queued task,
                                    // if any, becomes current.
                                    if (pagePrintTask.isFinished()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        } else {
                                            pagePrintTask = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
    }

    /**
     * 等待打印机打印完成
     */
    public void waitForPrintEnd() {
        waitCount = 0;
        emptyCount = 0;
        // Polling goes on until a terminal state (0, 3 or 4) is reached or every copy is counted.
        // The poll interval is 1000 ms while paused, 2000 ms with pendingFlag, otherwise 50 ms.
        while (printState.get() != 0 && printState.get() != 3 && printState.get() != 4 && totalQuantityOfPrints != 0) {
            // While a page is being sent, sendPrintData polls progress itself, so this loop only
            // sleeps in 30 ms steps.
            if (!sendingIdle) {
                try {
                    Thread.sleep(30);
                    continue;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            //检查打印进度
            checkPrintProgress(true);
            try {
                int delay = 50;
                if (printState.get() == 2) {
                    delay = 1000;
                } else if (pendingFlag) {
                    delay = 2000;
                }
                // Waits 5 ms on stateLock, which releases it briefly, and then sleeps in 10 ms
                // steps until the chosen delay has passed.
                synchronized (stateLock) {
                    stateLock.wait(5);
                }
                long now = System.currentTimeMillis();
                long total = 0;
                while (total < delay) {
                    total = System.currentTimeMillis() - now;
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //检查是否超时了
            if (waitCount > pageHeightLimit) {
                Logger.debug(TAG, "waitProgressAlways", "超时抛出异常：");
                PrinterConstants.communicationLost = true;
                throw new PrinterException(5644);
            }
        }
        Logger.debug(TAG, "waitProgress", "waitProgress......... end" + "  mTotalQuantityOfPrints:" + totalQuantityOfPrints);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        Logger.debug(TAG, "pause", "begin");
        if (printState.get() == 4) {
            pauseWaitPage();
            callBack.onError(pendingTasks);
            try {
                DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
            } catch (Exception e) {
            }
            SwitchState.getInstance().setEnabled(true);
            if (this.callback != null) {
                this.callback.onPause(true);
            }
            Logger.debug(TAG, "pause", "end, state:" + printState.get());
        } else {
            synchronized (stateLock) {
                Logger.debug(TAG, "pause", "获得printLock锁");
                printState.set(2);
                try {
                    DataSend.sendPauseOrResume(true, outputStream, inputStream, this.callback);
                    //获取暂停状态时打印到的纸数量，抛出callback
                    pauseWaitPage();
                    int count = 0;
                    // Each round sleeps 50 ms while holding stateLock and then waits 5 ms on it;
                    // the 300-round cap bounds the wait to roughly 16.5 s if the printer never
                    // reports status 2.
                    while (printerStatus != 2 && printState.get() == 2 && totalQuantityOfPrints != 0) {//发送了暂停，等待打印机状态返回暂停
                        Thread.sleep(50);
                        stateLock.wait(5);
                        count++;
                        if (count >= 300) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Allows waitForPrintEnd to resume polling even if pause interrupted a send.
                sendingIdle = true;
                if (this.callback != null) {
                    this.callback.onPause(true);
                }
                Logger.debug(TAG, "pause", "end, state:" + printState.get());
            }
        }
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        Logger.debug(TAG, "resume", "begin");

        SwitchState.getInstance().setEnabled(false);
        if (printState.get() == 2) {
            synchronized (stateLock) {
                Logger.debug(TAG, "resume", "获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(false, outputStream, inputStream, callback);
                } catch (Exception e) {
                } finally {
                    lastErrorCheckTime = System.currentTimeMillis();
                    printState.set(1);
                    Logger.debug(TAG, "resume", "end " + printState);
                }
            }
            try {
                Thread.sleep(1000);
                if (callback != null) {
                    callback.onResume(true);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (callback != null) {
                callback.onResume(true);
            }
            printState.set(0);
            printPages();
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        this.totalQuantityOfPrints = totalQuantityOfPrints;
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        lastPage = 0;
        lastPageIndex = 0;
        Logger.debug(TAG, "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, inputStream, outputStream);
        Logger.info(TAG, "waitDataCommitNew", "outputStrem4:" + this.inputStream + "   ");
    }

    /**
     * Example: setPacketSize(384, 200) makes rows of 200 lines and treats pages of 384 lines or
     * more as tall pages.
     */
    public void setPacketSize(int printWidth, int packetSize) {
        this.packetSize = packetSize;
        this.printWidth = printWidth;
        maxPacket = printWidth;
    }

    /**
     * @param page 打印页
     */
    @Override
    public void sendPrintData(RasterPage page) {
        int height = page.height;
        Logger.debug(TAG, "sendPrintData", "pageHeight is " + height);
        PageRow[] pageRows = page.rows;
        int mPackSerialNumber = 1;
        for (PageRow pageRow : pageRows) {
            /**
             * 此处实际是个复杂的阻塞方案
             * 首先，这些阻塞的条件是要满足打印机没有被取消、没有完成、并没有进入错误队列、处于打印状态时这几个情况同时满足
             */
            State :
            while (true) {
                if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4 && totalQuantityOfPrints != 0) {
                    if (firstPageFlag) {
                        break;
                    }
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        Logger.debug(TAG, "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    Logger.debug(TAG, "sendPrintData", "剩余空间 " + sparePacket);
                    checkPrintProgress(true);
                    // A row goes out once sparePacket exceeds any one of the row's packet count,
                    // packetSize or the page height; example: sparePacket 100 with a 2-packet row
                    // passes at once.
                    if (sparePacket > pageRow.packets.length || sparePacket > packetSize || sparePacket > page.height) {
                        break;
                    }
                    Logger.debug(TAG, "sendPrintData", "空间不足 " + sparePacket);
                    try {
                        /**
                         * 这里的等待通知机制是指：
                         * 如果打印机状态处于打印中，但是剩余空间不足
                         * 会在5ms超时内或者空间清空后返回，就继续下一次循环再进行计算
                         */
                        Thread.sleep(100);
                        synchronized (stateLock) {
                            stateLock.wait(5);
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug(TAG, "sendPrintData", "state： " + printState.get());
                    return;
                }
            }

            /**
             * 打印机处于暂停状态时在这里等待
             */
            PAUSE :
            while (true) {
                // Rows are held only while the printer reports status 2 and the job is also in
                // state 2, so a pause sent but not yet confirmed does not stop sending.
                if (printerStatus == 2 && printState.get() == 2) {
                    if (totalQuantityOfPrints != 0) {
                        try {
                            Thread.sleep(100);
                            synchronized (stateLock) {
                                stateLock.wait(5);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                    Logger.debug(TAG, "sendPrintData", "暂停等待中： " + printState.get());
                } else {
                    break;
                }
            }

            //状态判定
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug(TAG, "sendPrintData", "state： " + printState.get());
                return;
            }
            sendingIdle = false;
            firstPageFlag = false;
            synchronized (DataSend.sendDataLock) {
                try {
                    Logger.debug(TAG, "sendPrintData", "生成包数据前： ");
                    ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
                    PacketData[] packets = pageRow.packets;
                    for (PacketData packet : packets) {
                        mByteArrayOutputStream.write(packet.bytes);
                    }
                    Logger.debug(TAG, "sendPrintData", "生成包数据后： ");
                    byte[] allData = mByteArrayOutputStream.toByteArray();
                    Logger.debug("DataSend", "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));

                    int pageHeight;
                    //分包发送字节
                    if (sendChunkDelay == 0) {
                        this.outputStream.write(allData);//写入全部
                    } else {
                        //分包发送
                        if (sendChunkSize == 0) {
                            sendChunkSize = 200;
                        }
                        int time = (int) Math.ceil((float) allData.length / sendChunkSize);
                        for (int i = 0; i < time; i++) {
                            int s = i * sendChunkSize;
                            int e = ((i + 1) * sendChunkSize);
                            if (e > allData.length) {
                                e = allData.length;
                            }
                            byte[] sendData = Arrays.copyOfRange(allData, s, e);
                            Logger.debug("DataSend", "writeData", "start:" + s + "  end:" + e + "    sendData. length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            this.outputStream.write(sendData);
                            SystemClock.sleep(sendChunkDelay);
                        }
                    }
                    mByteArrayOutputStream.close();

                    // Example: a 500-line page with packetSize 200 reports 200 and then 400,
                    // lowering height to 100 after each confirmed row, so the third row reports
                    // the full 500 lines.
                    if (height < packetSize) {
                        pageHeight = page.height;
                    } else {
                        pageHeight = packetSize * mPackSerialNumber;
                    }
                    //减去发送的包 减去包的大小
                    sparePacket -= packetSize;
                    //检查是否发送成功
                    Logger.debug(TAG, "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                    // checkLine returns 1 or throws, so reaching the next line means the printer
                    // confirmed this row.
                    int result = checkLine(pageHeight, allData); //检查当前行
                    if (result == 1) {
                        height -= packetSize;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // a failed write fails the page, so its end is not sent
                    throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
            }
            mPackSerialNumber++;
        }
    }

    @Override
    public RasterPage createPageTask(byte[] bitmapData, int bitmapWidth, int bitmapHeight, boolean crop, boolean normal) {
        // The page is cut into rows of packetSize lines for the current print width, which
        // sendPrintData then throttles one at a time.
        return RasterPageBuilder.build(bitmapData, bitmapWidth, bitmapHeight, packetSize, getPrintWidth(), crop, normal);
    }

    /**
     * 校验发送的数据，未校验上时重新发送
     */
    public int checkLine(int height, byte[] sendCmd) {
        for (int r = 0; r < 10; r++) {
            int result = DataCheck.printCheckDataDataResend(this.outputStream, this.inputStream, height, printState.get() == 0);
            Logger.info(TAG, "checkLine", "result:" + result);
            if (result == 1) {
                return 1;
            } else if (result == 3) { //未校验上 需要重新发送
                try {
                    if (sendChunkDelay == 0) {
                        this.outputStream.write(sendCmd);
                        Logger.debug("DataSend", "writeData 重发", "    allData length:" + sendCmd.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendCmd)));
                    } else {
                        //分包发送
                        if (sendChunkSize == 0) {
                            sendChunkSize = 200;
                        }
                        int time = (int) Math.ceil((float) sendCmd.length / sendChunkSize);
                        for (int i = 0; i < time; i++) {
                            int s = i * sendChunkSize;
                            int e = ((i + 1) * sendChunkSize);
                            if (e > sendCmd.length) {
                                e = sendCmd.length;
                            }
                            byte[] sendData = Arrays.copyOfRange(sendCmd, s, e);
                            Logger.debug("DataSend", "writeData", "    sendData length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            this.outputStream.write(sendData);
                            SystemClock.sleep(sendChunkDelay);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        throw new PrinterException(1539);
    }

    /**
     * Synchronized on the task so the sending thread and the polling thread never interleave
     * queries. Offsets from the reply header are: frame length at +3, page count at +4 and +5,
     * page index at +6, free space at +8 and +9, error at +10 and status at +11. It returns true
     * when the job is stopped or an error was handled, false otherwise.
     */
    public synchronized boolean checkPrintProgress(boolean isPrinting) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        Logger.debug(TAG, "waitProgress", "开始发送数据a3：" + printState.get());
        byte[] response = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
        // A null reply sets state 4 through handleException, so the state check below returns
        // false.
        if (response == null) {
            //返回空，命令没有发送出去
            PrinterConstants.communicationLost = true;
            handleException(new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else if (Arrays.equals(response, new byte[response.length])) {
            emptyCount++;
            Logger.debug(TAG, "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrinterConstants.communicationLost = true;
                handleException(new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        if (!(printState.get() == 0 || printState.get() == 3 || printState.get() == 4)) {
            //index是响应头起始坐标
            int index = DataResloveUtil.getByteIndexOf(response, PrinterConstants.PAGE_NUMBER_HEADER);

            try {
                if (index != -1 && response[index] == 85 && response[index + 1] == 85 && response[index + 2] == -77) {
                    byte len = response[index + 3];
                    if (response[index + len + 5] == -86 && response[index + len + 6] == -86) {
                        // 剩余空间
                        if (response.length >= index + 10) {
                            // Free space is a big-endian 16-bit value; bytes 2 and 16 give 528.
                            sparePacket = ByteUtil.byte2int(response[index + 8]) << 8;
                            sparePacket += ByteUtil.byte2int(response[index + 9]);
                            Logger.debug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                        }

                        if (response.length >= index + 7) {
                            int page = (response[index + 4] << 8) + ByteUtil.byte2int(response[index + 5]);
                            int currentPageIndex = ByteUtil.byte2int(response[index + 6]);
                            // A new page index also counts as progress and restarts the timeout.
                            if (currentPageIndex != lastPageIndex) {
                                lastPageIndex = currentPageIndex;
                                waitCount = 0;
                            }

                            if (page != lastPage) {
                                waitCount = 0;
                                Logger.info(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                                int pageCount = page - lastPage;
                                lastPage = page;
                                Logger.info(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                                if (pagePrintTask != null) {
                                    for (int i = 0; i < pageCount && pagePrintTask != null; i++) {
                                        pagePrintTask.advance();
                                        totalQuantityOfPrints--;
                                        Logger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("time", 0);
                                        onPageProgress(map, response, index, len);
                                        postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex(), map);
                                        if (printingStarted) {
                                            postRibbonUsed(((RasterPage) pagePrintTask.page).orientation == 90 || ((RasterPage) pagePrintTask.page).orientation == 270 ? ((RasterPage) pagePrintTask.page).widthMm : ((RasterPage) pagePrintTask.page).heightMm);
                                        }
                                        if (pagePrintTask.isFinished()) {
                                            pendingTasks.remove(pagePrintTask);
                                            if (pendingTasks.size() > 0)
                                                pagePrintTask = pendingTasks.get(0);
                                            else
                                                synchronized (stateLock) {
                                                    if (pagePrintTask != null) {
                                                        pagePrintTask = null;
                                                    }
                                                    if (pendingTasks.size() > 0)
                                                        pagePrintTask = pendingTasks.get(0);
                                                }
                                        }
                                    }
                                }
                            }
                        }

                        // 设备状态
                        if (response.length >= index + 12) {
                            printerStatus = response[index + 11];
                        }

                        // A positive error byte becomes the error code shifted left by 8; a byte
                        // of 3 gives 768.
                        if (response.length >= index + 11 && response[index + 10] > 0) {
                            handlePrinterError(new PrinterException(response[index + 10] << 8));
                            return true;
                        }
                    } else {
                        //如果包不完整 返回false
                        Logger.debug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(response));
                        // An incomplete reply counts as a poll without progress.
                        if (printState.get() == 1 && isPrinting) {
                            ++waitCount;
                        }
                        return false;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
            }

            // Replies without a page-number frame are searched for the error header.
            int errorIndex = DataResloveUtil.getByteIndexOf(response, PrinterConstants.ERROR_HEADER);
            if (errorIndex != -1 && response.length > errorIndex + 4) {
                //0x55 0x55 0xDB 开头的是错误响应
                if (response[errorIndex] == 85 && response[errorIndex + 1] == 85 && response[errorIndex + 2] == -37) {
                    handleException(new PrinterException(response[errorIndex + 4] << 8));
                    return true;
                }
            }
            // Every poll that reaches here increments the counter, so after a page change it
            // restarts from 1 and grows only while no new count arrives.
            if (printState.get() == 1 && isPrinting) {
                ++waitCount;
            }
            if (waitCount > pageHeightLimit) {
                Logger.debug(TAG, "waitProgressAlways", "超时抛出异常：");
                PrinterConstants.communicationLost = true;
                throw new PrinterException(5644);
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Called once per counted copy before postProgressExtras so a subclass can add values from the
     * reply to the progress map; it does nothing here.
     */
    public void onPageProgress(HashMap map, byte[] response, int index, int len) {

    }

    /**
     * Printer-reported errors pass through this hook, which by default handles them like any other
     * failure.
     */
    public void handlePrinterError(PrinterException pe) {
        handleException(pe);
    }

    /**
     * 分包发送大小，默认1k包大小，调节值
     */
    public void setSendChunk(int chunkSize, int chunkDelay) {
        this.sendChunkSize = chunkSize == 0 ? 200 : chunkSize;
        this.sendChunkDelay = chunkDelay;
    }

    @Override
    public void handleException(PrinterException error) {
        if (System.currentTimeMillis() - lastErrorCheckTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (printState.get() == 3) {
            Logger.info(TAG, "handleException", "取消后抛异常return:");
            return;
        }
        PrinterConstants.communicationLost = true;

        if (printState.get() != 4) {
            printState.set(4);
        } else {
            return;
        }

        super.handleException(error);
    }

    /**
     * Must be set before printPages, since its executor task calls needAppData and need right
     * after the start command.
     */
    public void setCallBack(NeedDataCallBack callBack) {
        this.callBack = callBack;
    }
}
