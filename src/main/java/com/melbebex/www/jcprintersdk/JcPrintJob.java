/*
 * Drives a print job over a stream pair. printPage sends the start, page, optional RFID, size,
 * copy-count and raster commands, then polls the printer for progress reports and applies them to
 * the current page task. A shared printState guarded by stateLock coordinates this loop with
 * cancelJob and pause on other threads. The values used are 0 idle, 1 printing, 2 paused, 3
 * cancelled, 4 error, 5 page done and 6 paused after the end command was sent. Progress reports
 * carry a cumulative index, offset by finishedPrintCount, and each one also posts ribbon usage and
 * extras. End-page, end-job and cancel resend their command until a status frame says done,
 * handling error and progress frames found in the replies on the way.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.IxlebexSppPacket;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class JcPrintJob extends BasePrintJob {

    public static volatile JcPrintJob instance;
    /**
     * Page tasks whose copies are already added to finishedPrintCount; the set lets
     * updateFinishedCount count each task once.
     */
    public final HashSet<PagePrintTask> countedTasks = new HashSet<>();
    /**
     * Offset subtracted from the printer's cumulative progress index before it reaches the task:
     * with index 5 and offset 3 the task gets 2. saveFinishedCount can make it negative.
     */
    public int finishedPrintCount = 0;

    /**
     * Cleared when printPage finds a wrong state and at the end of cancelJob.
     */
    public LinkedBlockingDeque<PrintWorker> workQueue = new LinkedBlockingDeque<>();
    public JcPrintJob() {
    }

    public abstract static class PrintWorker implements Runnable {
        public PrintWorker(String mTAG) {
        }
    }

    public static JcPrintJob getInstance() {
        if (instance == null) {
            synchronized (JcPrintJob.class) {
                if (instance == null) {
                    instance = new JcPrintJob();
                }
            }
        }
        return instance;
    }

    @Override
    public int getPrintWidth() {
        // Printable width in dots; at 11.81 dots per mm (300 dpi) this is about 72.5 mm.
        return 856;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    @Override
    public RasterPage createPageTask(byte[] rawData, int mWidth, int mHeight, boolean crop, boolean normal) {
        // This model ignores the crop and normal flags, so both are always passed as false.
        return super.createPageTask(rawData, mWidth, mHeight, false, false);
    }

    @Override
    public int[] computeOffsets(int paperType,int orientation, double width, double height) {
        // Trim is computed for cutting on both sides at the print width. When positive it fills
        // the second and fourth entries, and the third always holds the paper type's RFID offset
        // converted from mm to pixels.
        int trim = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,getPrintWidth());
        if (trim > 0) {
            return new int[]{0, trim, mm2Pix(getRfidOffsetMm(paperType)), trim};
        }
        return new int[]{0, 0, mm2Pix(getRfidOffsetMm(paperType)), 0};
    }

    public static class ProgressResult {

        public int progressIndex;

        public int counter = 0;

        public String rfidTag;

        public ProgressResult(int progressIndex, byte[] rfid_uid) {
            this.progressIndex = progressIndex;
            this.rfidTag = ByteUtil.convertRFIDBytesToString(rfid_uid);
        }

        @Override
        public String toString() {
            return "index:" + progressIndex + "rfid:" + rfidTag;
        }
    }

    //处理进度上报信息
    public final void handleProgressPacket(IxlebexSppPacket packet) {

        // Called for 0xe0 frames met in the end-page, end-job and cancel replies, with the same
        // bookkeeping as waitProgressResponse, so progress arriving while those commands are
        // retried still reaches the task.
        ProgressResult progressResponse = parseProgress(packet.toBytes());
        if (progressResponse != null) {
            pagePrintTask.updateProgress(progressResponse.progressIndex - finishedPrintCount);
            // Ribbon used per report is the page length along the feed: height in mm, or width
            // when the page is turned 90 or 270 degrees.
            double carbonUsage = currentPage.heightMm;
            if (currentPage.orientation == 90 || currentPage.orientation == 270) {
                carbonUsage = currentPage.widthMm;
            }
            postRibbonUsed(carbonUsage);
            HashMap<String, Object> m = new HashMap<>(1);
            if (!TextUtils.isEmpty(progressResponse.rfidTag)) m.put("rfid", progressResponse.rfidTag);
            m.put("carbonUsed", carbonUsage);
            postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex(), m);

            // A finished task is counted at most once, and state 5 lets printPage start the next
            // page without a new start-job command.
            if (pagePrintTask.isFinished()) {
                //page printed in whole!
                updateFinishedCount();
                //this page has finished to print
                printState.set(5);
            }
        }
    }


    @Override
    public HashSet<Integer> getIgnoredErrorCodes() {
        // No error codes are ignored for this job; a new empty set is returned on each call.
        return new HashSet<>();
    }

    @Override
    public void startJob(PrintCallback callback, InputStream is, OutputStream os) {
        super.startJob(callback, is, os);
        // Counters are reset after the parent start so a new job's progress is not offset by the
        // previous one.
        countedTasks.clear();
        finishedPrintCount = 0;
    }

    //将预览图像打印到纸上
    @Override
    public void printPage() {
        Logger.info("JcPrintJob", "printPage", "method begin");

        DataProcess.setIgnoredErrors(new byte[]{});

        // Stays disabled for the whole job; endJob's finally block and cancelJob turn it back on.
        SwitchState.getInstance().setEnabled(false);

        int currentPrintState = printState.get();

        // State 2 here means pause was called before the job started (pause sets it from state 0),
        // so nothing is sent.
        if (currentPrintState == 2) {
            Logger.info("JcPrintJob", "printPage", "开始任务之前点击了暂停");
            return;
        }

        try {
            synchronized (stateLock) {
                Logger.info("JcPrintJob", "printPage", "start print begin");
                currentPrintState = printState.get();
                // Only idle (0) or page-done (5) may start a page; only state 0 runs sendStartJob,
                // so later pages reuse the open job.
                if (!((currentPrintState == 0) || (currentPrintState == 5))) {
                    Logger.error("JcPrintJob", "printPage", "failed to start print cause of wrong state:" + currentPrintState);
                    return;
                }
                if (printState.get() == 0) {
                    sendStartJob();
                }
                printState.set(1);

                Logger.info("JcPrintJob", "printPage", "send page data begin");
                currentPrintState = printState.get();

                if (currentPrintState == 1) {
                    // Frame order per page: page start, RFID write (only on printer types 2050 and
                    // 2052 when the task has EPC data), size, copies still remaining, raster data,
                    // end page.
                    sendPageStart();
                    if (pagePrintTask.epcData != null && pagePrintTask.epcData.length > 0) {
                        if (JCPrinter.printerType == 2050 || JCPrinter.printerType == 2052) {
                            writeRfid(pagePrintTask.epcData);
                        }
                    }
                    sendPageSize(currentPage.width, currentPage.height);
                    sendPrintTimes(pagePrintTask.remaining);
                    sendPrintData(currentPage);

                    sendEndPage();
                    try {
                        // wait releases stateLock for up to 10 ms, giving a waiting cancel or
                        // pause a chance to run before progress polling starts.
                        stateLock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    Logger.info("JcPrintJob", "printPage", "send page data end");
                } else {
                    Logger.error("JcPrintJob", "printPage", "failed to send page data cause of wrong state:" + currentPrintState);
                    workQueue.clear();
                }
            }

            // Progress is awaited outside the lock so cancelJob and pause can change state
            // meanwhile; readProgress holds it only for each read.
            if (printState.get() == 1) {
                waitProgressResponse(true);
            }

        } catch (PrinterException e) {
            // Any printer error during the page marks state 4 before the error is reported.
            printState.set(4);
            handleException(e);
        }
        Logger.info("JcPrintJob", "printPage", "end");
    }

    public final void sendPageSize(int width, int height) {//send page size command to printer

        // send page size frame
        int result = DataSend.sendPageSize(height, width, outputStream, inputStream, callback);

        if (result == -3) {
            throw new PrinterException(6144);
        }else if (result != 0 ) {
            throw new PrinterException(result);
        }
    }



    /**
     * 写入RFID信息
     * @param rfidBytes rfid信息的字节数组
     */
    public final void writeRfid(byte[] rfidBytes) {
        Logger.info("JcPrintJob", "sendWriteRFID", ByteUtil.toHexLog(rfidBytes));
        try {
            // Only -3 stops the print, as PrinterException 5120. Other nonzero results and
            // IOException are only logged, and printing goes on without the tag.
            int result = DataSend.sendWriteRFID(
                    rfidBytes,
                    outputStream,
                    inputStream,
                    callback
            );

            if (result == -3) {
                throw new PrinterException(5120);
            }

            if (result == 0) {
                Logger.info("JcPrintJob", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException e) {
        }
        Logger.info("JcPrintJob", "sendWriteRFID", "fail");
    }

    /**
     * 取消打印任务
     *
     * @param os       输出的字节流
     * @param is       输入的字节流
     * @param callback 取消任务后回调的结果
     */

    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback) {

        Logger.info("JcPrintJob", "cancelJob", "begin");
        int st;
        // Under the lock, a running page gets the cancel command and state 3; other states are
        // left to the branches below.
        synchronized (stateLock) {

            Logger.info("JcPrintJob", "cancelJob", "synchronized begin");
            st = printState.get();
            if (st == 1) {
                cancelPrint();
                printState.set(3);
                Logger.info("JcPrintJob", "cancelJob", "set state:PRINT_STATE_CANCEL");
            }

            Logger.info("JcPrintJob", "cancelJob", "synchronized end");
        }

        // State 6 means pause already sent the end-job command, so only the state is reset.
        if (st == 6) {
            printState.set(0);
        } else {
            // States 4 and 5 end the job at once. State 3 first drains one pass of remaining
            // progress, ignoring its errors. States 0 and 2 send nothing.
            if (printState.get() != 5 && printState.get() != 4) {
                if (printState.get() == 3) {
                    if (pagePrintTask != null&& !pagePrintTask.isFinished()) {
                        try {
                            waitProgressResponse(false);
                        } catch (PrinterException e) {
                        }
                    }
                    endJob(os, is, callback);
                    printState.set(0);

                }
            } else {
                endJob(os, is, callback);
                printState.set(0);
            }
        }
        // Always runs and drops the page task and counters; cancelJob returns true whatever the
        // printer replied.
        reset();

        SwitchState.getInstance().setEnabled(true);
        workQueue.clear();
        Logger.info("JcPrintJob", "cancelJob", "end");

        return true;
    }

    /**
     * 终止当前打印任务
     *
     * @param os       输出的字节流
     * @param is       输入的字节流
     * @param callback 终止后回调的结果
     */
    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback callback) {

        synchronized (stateLock) {

            // Nothing is sent when no job is open, and this early return leaves SwitchState
            // unchanged.
            if (printState.get() == 0) {

                return true;
            }
        }
        try {
            // end frame; a printer that never reports the end as done fails endJob
            if (!sendEndJob()) {
                return false;
            }

            // State goes to 0 only on a confirmed end; when sendEndJob returns false, the state
            // stays as it was.
            printState.set(0);

        } catch (PrinterException e) {
            handleException(e);
            return false;
        } finally {
            SwitchState.getInstance().setEnabled(true);
        }

        return true;
    }

    /**
     * 暂停
     */
    @Override
    public void pause(InputStream is, OutputStream os) {
        // A running page is stopped with the cancel command and marked paused before the job is
        // ended below.
        synchronized (stateLock) {
            if (printState.get() == 1) {
                cancelPrint();
                printState.set(2);
            }
        }

        //Automatically call endJob
        int st = printState.get();
        // State 0 (not yet started) is paused at once, and printPage then returns early; states 3
        // and 6 cannot be paused and report false.
        if (st == 3 || st == 6 || st == 0) {
            if (st == 0) {
                if (this.callback != null) this.callback.onPause(true);
                printState.set(2);
            } else {
                if (this.callback != null) this.callback.onPause(false);
                Logger.error("JcPrintJob", "pause", "fail to pause cause of wrong state: state" + st);
            }
        } else {
            // After a stop, one pass drains progress the printer still reports, so the copy count
            // is current before it is saved.
            if (st == 2) {
                if (pagePrintTask != null&& !pagePrintTask.isFinished()) {
                    try {
                        waitProgressResponse(false);
                    } catch (PrinterException e) {
                    }
                }
            }
            Logger.info("JcPrintJob", "pause", "send endJob state: state " + st);
            synchronized (stateLock) {
                if (st == 1) {
                    waitProgressResponse(false);
                }
                endJob(os, is, this.callback);
                SwitchState.getInstance().setEnabled(true);
                // Runs after endJob. With copyIndex 3 the offset becomes -3, so a later report of
                // index 1 passes 4 to updateProgress.
                saveFinishedCount();
                // State 6 tells cancelJob that the end command was already sent.
                printState.set(6);
                if (this.callback != null)
                    this.callback.onPause(true);
                Logger.info("JcPrintJob", "pause", "end");
            }
        }
    }

    /**
     * 等待结束返回
     */
    @Override
    public boolean sendEndJob() {
        // Sends up to 20 requests. A not-ready reply sleeps 500 ms and skips the rest of that
        // reply, so at most about 10 s is spent sleeping before false.
        int trytime = 0;
        while (trytime < 20) {
            try {
                IxlebexSppPacket[] responses = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.CMD_END_PRINT);
                // An empty reply is treated as a lost connection, not as a retry.
                if (responses.length == 0) {
                    throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
                boolean isReady = false;
                for (IxlebexSppPacket packet : responses) {

                    if (packet.getCommandWord() == (byte) 0xdb) {
                        // Throws on an error frame, so later frames of the same reply are not
                        // examined.
                        checkAbnormalResponse(packet.toBytes());
                    }

                    if (packet.getCommandWord() == (byte) 0xe0) {
                        handleProgressPacket(packet);
                    }

                    if (packet.getCommandWord() == (byte) 0xf4) {
                        // 0: not ready yet, pause and ask again; 1: done
                        byte[] data = packet.getData();
                        if (data != null) {
                            if (data[0] == 0) {
                                SystemClock.sleep(500);
                                break;
                            } else if (data[0] == 1) {
                                isReady = true;
                            }
                        }
                    }
                }
                if (isReady) {
                    return true;
                }

                trytime++;
            } catch (IOException e) {
                throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }

        return false;
    }

    /**
     * 等待页面大小发送成功返回
     */
    @Override
    public void sendEndPage() {
        // Uses the same retry scheme as sendEndJob, with the 0xe4 status frame and 10 tries. After
        // the last try it returns normally whether or not the printer confirmed.
        int trytime = 0;
        while (trytime < 10) {
            try {
                IxlebexSppPacket[] responses = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.CMD_END_PAGE);
                if (responses.length == 0) {
                    throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
                boolean isReady = false;

                for (IxlebexSppPacket packet : responses) {

                    if (packet.getCommandWord() == (byte) 0xdb) {
                        checkAbnormalResponse(packet.toBytes());
                    }

                    if(packet.getCommandWord() == (byte) 0xe0){
                        handleProgressPacket(packet);
                    }

                    if (packet.getCommandWord() == (byte) 0xe4) {
                        // 0: not ready yet, pause and ask again; 1: done
                        byte[] data = packet.getData();
                        if (data != null) {
                            if (data[0] == 0) {
                                SystemClock.sleep(500);
                                break;
                            } else if (data[0] == 1) {
                                isReady = true;

                            }
                        }
                    }
                }
                if (isReady) {
                    return ;
                }
                trytime++;
            } catch (IOException e) {
                throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
    }

    /**
     * @return false: 取消失败  true：取消成功
     */
    public boolean cancelPrint() {
        Logger.debug("JcPrintJob", "cancelPrint", "call method");
        // Uses the same retry scheme, with the 0xd0 status frame and 10 tries; returns true only
        // when the printer confirms the cancel.
        int trytime = 0;
        while (trytime < 10) {
            try {
                IxlebexSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.CMD_CANCEL_PRINT);

                if (packets.length == 0) {
                    throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
                boolean isReady = false;
                for (IxlebexSppPacket packet : packets) {
                    if (packet.getCommandWord() == (byte) 0xdb) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 0xe0) {
                        handleProgressPacket(packet);
                    }

                    if (packet.getCommandWord() == (byte) 0xd0) {
                        // 0: not ready yet, pause and ask again; 1: done
                        byte[] data = packet.getData();

                        if (data != null) {
                            if (data[0] == 0) {
                                SystemClock.sleep(500);
                                break;
                            } else if (data[0] == 1) {
                                isReady = true;
                            }
                        }
                    }
                }
                if (isReady) {
                    return true;
                }

                trytime++;
            } catch (IOException e) {
                throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
        return false;
    }

    public void reset() {
        // Clearing pagePrintTask ends any waitProgressResponse loop, which runs only while a task
        // is set.
        countedTasks.clear();
        finishedPrintCount = 0;
        pagePrintTask = null;
    }

    public void saveFinishedCount() {
        Logger.info("JcPrintJob", "saveFinishedCount", "begin");
        // Clears counted tasks and sets the offset to minus the copies the unfinished task has
        // done, so reports after a resume are shifted up by that many. A finished or missing task
        // leaves the offset at 0.
        countedTasks.clear();
        finishedPrintCount = 0;
        if (pagePrintTask != null&& !pagePrintTask.isFinished()) { //任务没结束
            int printedCopies = this.pagePrintTask.getCopyIndex();
            finishedPrintCount = -printedCopies;
        }
        Logger.info("JcPrintJob", "saveFinishedCount", "finishedPrintCount is" + finishedPrintCount);
        Logger.info("JcPrintJob", "saveFinishedCount", "end");
    }

    public void updateFinishedCount() {
        // add returns false for a task already counted, so a page seen as finished by both
        // progress paths adds its copyIndex once, e.g. 2 and not 4.
        if (pagePrintTask != null && countedTasks.add(pagePrintTask)) {
            finishedPrintCount += pagePrintTask.getCopyIndex();
        }
        Logger.info("JcPrintJob", "updateFinishedCount", "finishedPrintCount: " + finishedPrintCount);
    }

    /**
     * With isContinue true (printPage) it keeps polling until the page finishes or the state
     * leaves 1. With false (cancel and pause) it makes one pass of up to three reads.
     */
    public void waitProgressResponse(boolean isContinue) {
        Logger.info("JcPrintJob", "waitProgressResponse", "begin" + " isContinue:" + isContinue);
        while (pagePrintTask != null) {
            if (pagePrintTask.isFinished()) {
                //page printed in whole!
                updateFinishedCount();
                synchronized (stateLock) {
                    printState.set(5);
                }
                return;
            } else {
                int retry = 0;
                // Gives up after 3 empty reads; a break after the first progress report takes
                // one update per pass.
                while (retry < 3) {
                    // Cancel or error stops reading at once.
                    if (printState.get() == 3 || printState.get() == 4) {
                        break;
                    }
                    ProgressResult progressResponse = readProgress(isContinue);
                    if (progressResponse == null) {
                        retry++;
                    } else {
                        Logger.info("JcPrintJob", "waitProgressResponse", "progress:" + progressResponse.toString());
                        pagePrintTask.updateProgress(progressResponse.progressIndex - finishedPrintCount);
                        Logger.info("JcPrintJob", "waitProgressResponse", "progress response:" + progressResponse.progressIndex + ", task remain quantity:" + pagePrintTask.remaining);
                        double carbonUsage = currentPage.heightMm;
                        if (currentPage.orientation == 90 || currentPage.orientation == 270) {
                            carbonUsage = currentPage.widthMm;
                        }
                        postRibbonUsed(carbonUsage);
                        HashMap<String, Object> m = new HashMap<>(1);
                        if (!TextUtils.isEmpty(progressResponse.rfidTag))
                            m.put("rfid", progressResponse.rfidTag);
                        m.put("carbonUsed", carbonUsage);
                        postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex(), m);
                        break; // 候取一次就返回数据
                    }
                }
                // Loops while printing continues, so each pass handles one progress update until
                // the page ends or the state changes.
                if (!isContinue || printState.get() != 1) {
                    return;
                }
            }
        }
    }

    // Waits for data from the printer, checks it for errors and parses the progress
    public ProgressResult readProgress(boolean isContinue) {
        try {
            // Blocks until bytes arrive or the wait ends, and may throw timeout 5644 while still
            // printing.
            waitPrintQuantityResponse(0, 0, isContinue);

            // Reads only what is already buffered, so one call can hold several frames or part of
            // one. The read holds stateLock, under which cancelJob and pause send their requests,
            // and the print loop (isContinue) reads only while printing, so it takes no reply meant
            // for a cancel or pause on another thread.
            synchronized (stateLock) {
                if (isContinue && printState.get() != 1) {
                    return null;
                }
                if (inputStream.available() > 0) {
                    byte[] buffer = new byte[inputStream.available()];
                    DataSend.readData(inputStream, buffer);

                    // Error frames are checked before progress, so an error in the same read
                    // throws and its progress is dropped.
                    checkAbnormalResponse(buffer);

                    return parseProgress(buffer);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
        return null;

    }

    // Waits in steps of 50 ms until the input stream has data or the wait is given up
    public void waitPrintQuantityResponse(int counter, int available, boolean isContinue) throws IOException {
        Logger.info("JcPrintJob", "waitPrintQuantityResponse", "wait begin, printState: " + printState);
        // counter and available start from the arguments (0 and 0 from readProgress); each pass is
        // one wait of up to 50 ms.
        while (true) {
            if (available != 0)
                break;

            int st = printState.get();
            // Paused, cancelled or failed states give up after 50 polls (about 2.5 s), but only
            // for the continuing print loop.
            if ((st == 2 || st == 3 || st == 4) && isContinue && counter >= 50) {
                Logger.info("JcPrintJob", "waitPrintQuantityResponse", "wait interrupt, printState: " + printState);
                break;
            }

            available = inputStream.available();

            counter++;
            // After 150 polls (about 7.5 s), a job still printing fails with 5644; in any other
            // state the wait just ends.
            if (counter > 150) {
                if (printState.get() == 1) {

                    Logger.info("JcPrintJob", "waitPrintQuantityResponse", "wait timeout");
                    throw new PrinterException(5644);
                }
                break;
            }

            // Waiting on stateLock releases it during the 50 ms, and a notify on stateLock ends
            // the wait early.
            synchronized (stateLock) {
                try {
                    stateLock.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        Logger.info("JcPrintJob", "waitPrintQuantityResponse", "wait end, printState: " + printState);
    }

    //Check if the return information is abnormal
    public final void checkAbnormalResponse(byte[] buffer) {
        // Abnormal patterns 1 to 8 map to code i shifted left by 8 (e.g. 3 gives 768) and also
        // mark the connection lost; the first match throws.
        for (int i = 1; i <= 8; i++) {
            byte[] errorData = DataGenerator.generateAbnormalResponse(i);
            if (DataCheck.isContainData(buffer, errorData)) {
                printState.set(4);
                PrinterConstants.communicationLost = true;
                throw new PrinterException(i << 8);
            }
        }
        // Patterns 10, 0x0e and 0x0f map to fixed codes and leave the connection flag alone; every
        // match sets state 4 before throwing.
        byte[] errorData = DataGenerator.generateAbnormalResponse(10);
        if (DataCheck.isContainData(buffer, errorData)) {
            printState.set(4);
            throw new PrinterException(5120);
        }
        errorData = DataGenerator.generateAbnormalResponse(0x0e);
        if (DataCheck.isContainData(buffer, errorData)) {
            printState.set(4);
            throw new PrinterException(3328);
        }
        errorData = DataGenerator.generateAbnormalResponse(0x0f);
        if (DataCheck.isContainData(buffer, errorData)) {
            printState.set(4);
            throw new PrinterException(3072);
        }
    }

    public final ProgressResult parseProgress(byte[] buffer) {
        // Progress is cumulative, so of several reports read together the last (newest) one is
        // kept.
        ProgressResult progress = null;
        for (IxlebexSppPacket f : IxlebexSppPacket.parse(buffer)) {

            if (f.command == (byte) 0xe0) { //print progress
                // Two data bytes form a big-endian index: {0x01, 0x02} gives 258.
                if (f.data.length == 2) {
                    if(pagePrintTask.epcData != null && pagePrintTask.epcData.length > 0){
                        if (JCPrinter.printerType == 2050 || JCPrinter.printerType == 2052) {
                            //when there is RFID data, this frame is not taken as print progress
                            continue;
                        }
                    }
                    byte[] data = f.data;
                    progress = new ProgressResult((ByteUtil.byte2int(data[0]) << 8) + ByteUtil.byte2int(data[1]), new byte[0]);
                } else if (f.data.length == 14) { // progress index followed by 12 bytes of RFID
                    byte[] data = f.data;
                    progress = new ProgressResult((ByteUtil.byte2int(data[0]) << 8) + ByteUtil.byte2int(data[1]), Arrays.copyOfRange(f.data, 2, 14));
                }
            } else if (f.command == (byte) 0xc6) { // timeout
                // Only logged; frames with other commands or other data lengths are skipped.
                Logger.info("JcPrintJob", "byteToProgress", "reset timeout");
            }
        }
        return progress;
    }
}
