/*
 * Turns a label into a one-byte-per-dot raster page and sends it to a printer over a stored pair
 * of streams. The label can arrive as label JSON, as a Bitmap or as raw RGBA pixels. Each page is
 * sent through DataSend as page-start, page-height, packet data with numbered checks, and
 * page-end, all between a job start and a job end instruction. The AtomicInteger printState
 * decides whether commitData, printPages, endJob and cancelJob act, and stateLock keeps pause and
 * cancel from running in the middle of a page. Subclasses supply the dot density, the printable
 * width and the edge offsets, and progress callbacks are posted to the Android main thread.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.ixlebex.canvas.image.NBCanvasImage;
import com.ixlebex.canvas.image.NBCanvasImageApi;
import com.ixlebex.canvas.image.NBCanvasImageApiSzwy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for printer-specific tasks: a concrete subclass must implement computeOffsets,
 * getPrintWidth and getDotsPerMm. The job state machine, page transfer and rasterising all live
 * here.
 */
public abstract class AbstractPrintTask implements PrintTask {

    /**
     * 打印份数
     */
    public int printQuantity = 0;

    /**
     * 主线程的Handler
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stored by commitData; nothing else in this class reads it.
     */
    public String hardwareVersion;

    /**
     * Printer replies are read from this stream by the DataSend and DataCheck calls.
     * startJob(callback, in, out) sets it, and endJob sets it only while it is still null.
     */
    public InputStream inputStream;
    public OutputStream outputStream;

    /**
     * Static, so every task shares it. In sendPrintData a numbered check follows a row only while
     * at least this many rows of page height are still uncounted.
     */
    public static int segmentHeight = 200;

    /**
     * Must be set, normally by startJob, before pause, postProgress or the generatePageData
     * overloads run, because they call it without a null check.
     */
    public PrintCallback callback;
    /**
     * Replaced on each commitData with the task's page. Every pass of the printPages loop sends
     * this same object.
     */
    public RasterPage currentPage;

    /**
     * Set by commitData and set back to null by cancelJob. printPages works on a local copy taken
     * at its start.
     */
    public PagePrintTask pagePrintTask;

    /**
     * Only holds data during the spin in writePacket, which sets it back to null when it finishes.
     */
    public StringBuffer busyBuffer;

    public PagePrintTask getPagePrintTask() {
        return pagePrintTask;
    }

    /**
     * 打印任务状态:
     * 0: idle 正常的闲置状态 1: started 任务已开始 2: paused 暂停状态 3: canceled
     * 任务已关闭 4: error 任务异常终止 5: ending 6：manual-paused 手动暂停状态
     */
    public AtomicInteger printState = new AtomicInteger();
    public final Object printStateLock = new Object();
    /**
     * 暂停时记录的页位置
     */
    public int pausedPageIndex = 0;
    /**
     * Copied into pausedPageIndex by pause. cancelJob and resume reset it to 0, and this class
     * never assigns any other value.
     */
    public int pauseMarker = 0;

    /**
     * Values stored in printState. Two more appear as bare literals: commitData also accepts 5,
     * and 6 is the state pause leaves behind, which endJob and cancelJob check so they skip the
     * end-job instruction.
     */
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_START = 1;
    protected static final int STATE_PAUSED = 2;
    protected static final int STATE_CANCELED = 3;
    protected static final int STATE_ERROR = 4;
    //当前页的序号
    public int pageIndex = 1;

    /**
     * Passed to computeOffsets only by the Bitmap overload of generatePageData. This class never
     * changes it from -1.
     */
    public int paperType = -1;
    public int pageHeightLimit = 200;

    /**
     * Locks the whole page loop in printPages and the state changes in pause and cancelJob. Those
     * two can therefore only act between pages, while the loop's wait(10) has released the lock.
     */
    public final Object stateLock = new Object();

    public boolean pendingFlag = false;

    /**
     * Synchronized, so two submissions to the same task cannot run printPages at once. A task is
     * accepted only in states 0, 1 or 5; paused, canceled, error and 6 drop it without a callback.
     * Any exception from printPages is printed and swallowed, so failures reach the caller only
     * through the callback.
     */
    @Override
    public synchronized void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
        int currState = printState.get();
        if (currState != STATE_IDLE && currState != STATE_START && currState != 5) {
            return;
        }
        this.pagePrintTask = pagePrintTask;
        Logger.debug("AbstractPrintTask", "commitData", "task is " + pagePrintTask.toString());
        this.hardwareVersion = hardwareVersion;
        // This cast sits outside the try, so a page that is not a RasterPage throws
        // ClassCastException to the caller before anything is sent.
        currentPage = (RasterPage) pagePrintTask.page;
        try {
            printPages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the global DataSend.sCancelJob flag before taking stateLock, so it waits until the page
     * loop is between pages. In state 6, pause has already sent the end-job instruction, so only
     * the pause markers are cleared and the state stays 6. Otherwise it sends end-job, marks the
     * task canceled and switches SwitchState back on. The stored streams and callback are used.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        Logger.debug("AbstractPrintTask", "cancelJob", "call method");
        DataSend.sCancelJob = true;
        pagePrintTask = null;
        synchronized (stateLock) {
            int currState = printState.get();

            if (currState == 6) {
                pausedPageIndex = 0;
                pauseMarker = 0;
                return true;
            } else {
                sendEndJob();
            }
        }
        // Set after the lock is released. The loop in printPages re-reads printState before each
        // page and stops as soon as it is no longer 1.
        printState.set(STATE_CANCELED);
        SwitchState.getInstance().setEnabled(true);
        pausedPageIndex = 0;
        pauseMarker = 0;
        return true;
    }


    /**
     * Each pass sends currentPage again: page start, height, data and page end. Only pageTask's
     * counters move, so copies repeat one image until pageTask reports it is finished.
     */
    public void printPages() {
        PagePrintTask pageTask = pagePrintTask;
        try {
            // DataProcess gets an empty ignored-error list at the start of every run.
            DataProcess.setIgnoredErrors(new byte[]{});
            // isAutoFeedEnabled is true unless a subclass overrides it. SwitchState is disabled
            // for the run, and pause, cancelJob and endJob enable it again.
            if (isAutoFeedEnabled()) {
                SwitchState.getInstance().setEnabled(false);
            }
            synchronized (stateLock) {
                Logger.debug("AbstractPrintTask", "printPage", "begin state:" + printState.get());
                // A paused or canceled task sends nothing. States 4, 5 and 6 pass this check, but
                // they skip the start below and fail the loop condition, so they send nothing
                // either.
                if (printState.get() == STATE_PAUSED
                        || printState.get() == STATE_CANCELED) {
                    return;
                }
                Logger.info("IxlebexPrinterTask", "startJob", "printPage");
                // From idle, sendStartJob sends the start instruction and moves to 1. In state 1
                // the job was already started, so nothing is resent.
                if (printState.get() == STATE_IDLE) {
                    sendStartJob();

                }

                // The condition is re-checked after each page, so a state set by pause or
                // cancelJob during the wait ends the loop before the next page.
                while (!pageTask.isFinished() && printState.get() == STATE_START) {// 剩余打印任务不为0，且打印机状态正常才发送打印数据
                    Logger.debug("AbstractPrintTask", "printPage", "send PageData begin");
                    sendPageStart();
                    sendPageHeight(currentPage);
                    sendPrintData(currentPage);
                    sendEndPage();
                    pageTask.nextPage(); // pageTask中当前单页序号自增
                    postProgress(pageTask.getCurrentIndex(),
                            pageTask.getTotalCount()); // 页完成之后既更新进度
                    // This breaks out early only when no pages remain and the state reads exactly
                    // 2. In every other case the while condition decides.
                    if (pageTask.remaining <= 0 && printState.get() == STATE_PAUSED) {
                        Logger.debug("AbstractPrintTask", "startPrint", "pagePrintTask.remain is" + pageTask.remaining + "----print state is " + printState);
                        break;
                    }
                    try {
                        // Waiting on stateLock gives up the lock for up to 10 ms. This is the only
                        // window in which pause and cancelJob can get in during a job.
                        stateLock.wait(10l);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    Logger.debug("AbstractPrintTask", "printPage", "send PageData end, state:" + printState.get());
                }
            }

        } catch (
                JCPrinter.PrinterException e) {
            // The error state 4 makes commitData refuse further tasks until startJob(callback, in,
            // out) or endJob sets the state back to idle.
            printState.set(STATE_ERROR);
            handleException(e);
        }

        Logger.debug("AbstractPrintTask", "printPage", "end state:" + printState);
    }

    /**
     * Passes 15 and the stored streams to DataSend. Status 0 returns true. Any other status
     * reports COMMUNICATION_EXCEPTION with 3 to the callback, if one is set, and returns false; a
     * non-zero status never throws here.
     */
    public boolean sendEndJob() {
        Logger.debug("AbstractPrintTask", "sendEndJob", "begin");
        try {
            int status = DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
            if (status == 0) {
                return true;
            } else {
                if (callback != null) {
                    callback.onError(Constant.ErrorCode.COMMUNICATION_EXCEPTION, 3);
                }
            }
        } finally {
            Logger.debug("AbstractPrintTask", "sendEndJob", "end");
        }
        return false;
    }

    /**
     * These post helpers run the callback on the main looper. The callback field is read when the
     * Runnable runs, not when it is posted. printPages passes the current index and total count,
     * with an empty extras map.
     */
    public void postProgress(final int pageIndex, final int quantityIndex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(pageIndex, quantityIndex, new HashMap<String, Object>());
            }
        });
    }

    public void postRibbonUsed(final double mm) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRibbonUsed(mm);
            }
        });
    }

    public void postProgressExtras(final int pageIndex, final int quantityIndex,
                                   final HashMap<String, Object> extras) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(pageIndex, quantityIndex, extras);
            }
        });
    }

    /**
     * The default ignores no codes and builds a new set on each call. A subclass can override it
     * to keep chosen codes out of handleException's onError call.
     */
    public HashSet<Integer> getIgnoredErrorCodes() {
        return new HashSet<>();
    }

    /**
     * Reports only if a callback exists, the task is not canceled and the code is not ignored. An
     * error raised after a cancel is therefore logged and never reported.
     */
    public void handleException(JCPrinter.PrinterException e) {
        Logger.debug("AbstractPrintTask", "handleException", e);
        if (callback != null && !isCancelled()
                && !getIgnoredErrorCodes().contains(e.errorCode)) {
            callback.onError(e.errorCode);
        }
    }

    public boolean isCancelled() {
        return printState.get() == STATE_CANCELED;
    }

    /**
     * Takes the passed streams only where none are stored, so a job opened by startJob keeps its
     * own. Sends end-job unless pause (6) or cancel (3) already did, then returns to idle so the
     * next commitData is accepted. SwitchState is re-enabled in finally on every path. Returns
     * false only when a PrinterException was caught.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream,
                          PrintCallback callback) {
        try {
            if (this.outputStream == null) {
                this.outputStream = outputStream;
            }
            if (this.inputStream == null) {
                this.inputStream = inputStream;
            }
            int state = printState.get();
            if (state != 6 && state != STATE_CANCELED) {
                sendEndJob();
            }
            this.printState.set(STATE_IDLE);
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
            return false;
        } finally {
            SwitchState.getInstance().setEnabled(true);
        }
        return true;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
    }

    /**
     * Unlike the three-argument overload, this sends the start instruction at once over whatever
     * streams are already stored. It leaves pageIndex, the streams and printState to sendStartJob.
     */
    public void startJob(PrintCallback callback) {
        pausedPageIndex = 0;
        this.callback = callback;
        DataSend.sCancelJob = false;
        try {
            sendStartJob();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    public void startJob(double labelHeight, double labelWidth, int labelNum, double dpi, double gapHeight, double gapOffsetY, double blackMarkWeight) {

    }

    public void startPage(Canvas canvas, int rotate) {

    }

    public void endPage(int num) {

    }

    public Bitmap getPreview() {
        return null;
    }

    public void commitJob(String fileurl, String previewImageUrl, String userJson, OutputStream outputStream, InputStream inputStream) {
    }

    public void commitJob(boolean isPrintingDetection, int printType, int isCloudPrinting, String userJson, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {

    }

    public void drawBarCode(Canvas canvas, String content, int barcodeType, double x, double y, double width,
                            double height, double textHeight, double fontSize, int rotate, int textPosition) {
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int rotate) {
    }

    public void drawCircle(Canvas canvas, double x, double y, double width, double height, double lineWidth,
                           double radius, int rotate) {
    }

    public void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, int rotate) {
    }

    public void drawLine(Canvas canvas, double x, double y, double width, double height, double lineWidth,
                         double dashLength, double dashGap, int rotate) {
    }

    public void drawLine(Canvas canvas, double x, double y, double width, double height, double lineWidth, int rotate) {
    }

    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth,
                         double dashLength, double dashGap, int rotate, int lineType) {
    }

    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth,
                         int rotate, int lineType) {
    }

    public void drawQrCode(Canvas canvas, String content, double x, double y, double width, int rotate) {
    }

    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth,
                              double dashLength, double dashGap, int rotate, int lineType) {
    }

    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth,
                              int rotate, int lineType) {
    }

    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radiusX,
                              double radiusY, double lineWidth, double dashLength, int rotate, int lineType) {
    }

    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius,
                              double lineWidth, int rotate, int lineType) {
    }

    public void drawText(Canvas canvas, String content, double x, double y, double width, double height,
                         double fontSize, double letterSpacing, float lineSpacing, byte fontStyle, int alignment,
                         int rotate, boolean autoReturn, Typeface typeface) {
    }

    public void drawText(Canvas canvas, String content, double x, double y, double width, double height,
                         double fontSize, double letterSpacing, float lineSpacing, byte fontStyle, int alignment,
                         int rotate, boolean autoReturn, String fontFamily) {
    }

    /**
     * Splits the one-byte-per-dot image into rows and packets through RasterPageBuilder, passing
     * 200 and the subclass's print width. Every generatePageData overload calls it with crop false
     * and normal true.
     */
    public RasterPage createPageTask(byte[] imgData, int width, int height,
                                     boolean crop, boolean normal) {
        return RasterPageBuilder.build(imgData, width, height, 200, getPrintWidth(), crop, normal);
    }


    /**
     * Prepares a job without sending anything. It resets the page counters, stores the streams and
     * callback, clears the DataSend cancel flag, disables SwitchState and sets idle, so the next
     * printPages sends start-job first.
     */
    @Override
    public void startJob(PrintCallback callback, InputStream inputStream,
                         OutputStream outputStream) {
        pausedPageIndex = 0;
        this.pageIndex = 1;
        this.inputStream = inputStream;
        this.outputStream = outputStream;

        this.callback = callback;
        Logger.info("IxlebexPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + this);
        DataSend.sCancelJob = false;
        try {
            SwitchState.getInstance().setEnabled(false);
            printState.set(STATE_IDLE);
            Logger.info("IxlebexPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * When the task is already in state 1 nothing is sent. A non-zero reply sets error and throws
     * 2306; every other path ends in state 1.
     */
    public void sendStartJob() {

        if (printState.get() != STATE_START) {

            if (DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {// 发送打印任务
                printState.set(STATE_ERROR);
                throw new JCPrinter.PrinterException(2306);
            }

        }
        Logger.info("IxlebexPrinterTask", "startJob", "设置为PRINT_STATE_START");
        printState.set(STATE_START);
    }

    /**
     * Sends page.height in rows of dots. A non-zero status throws 5642 without touching
     * printState; printPages sets error when it catches the exception.
     */
    public void sendPageHeight(RasterPage page) {
        int status = DataSend
                .printPageHeightInstructionSend(page.height, outputStream,
                        inputStream, callback);
        if (status != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }


    /**
     * After the write it spins, appending to busyBuffer, until System.currentTimeMillis has moved
     * at least 1 ms past the write time. This holds the next packet back by about a millisecond.
     * An IOException becomes COMMUNICATION_EXCEPTION.
     */
    public void writePacket(RasterPage.PacketData packet) {
        try {
            DataSend.writeData(outputStream, packet.bytes);
            long start = System.currentTimeMillis();
            busyBuffer = new StringBuffer();
            while (true) {
                if (System.currentTimeMillis() - start < 1) {
                    busyBuffer.append("1111111111");
                } else {
                    busyBuffer = null;
                    break;
                }
            }

        } catch (IOException e) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * Packets go out row by row. After a row, a check numbered 1, 2, … runs only while pageHeight
     * is still at least segmentHeight, and each check subtracts segmentHeight. Example: height 450
     * with segmentHeight 200 gives a check after row 1 (450→250) and row 2 (250→50), and none
     * after later rows. A failed check throws 1539.
     */
    public void sendPrintData(RasterPage page) {
        Logger.debug("AbstractPrintTask", "sendPrintData", "pageHeight is " + page.height);
        int pageHeight = page.height;
        int i = 1;
        for (RasterPage.PageRow row : page.rows) {
            for (RasterPage.PacketData packet : row.packets) {
                writePacket(packet);
            }
            if (pageHeight >= segmentHeight) {
                boolean flag = DataCheck.printCheckData200(outputStream,
                        inputStream, i++, printState.get() == STATE_IDLE);
                pageHeight -= segmentHeight;

                if (!flag) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }


    /**
     * A non-zero status sets error here, before throwing 5637.
     */
    public void sendPageStart() {

        int status = DataSend.printPageStartInstructionSend(outputStream,
                inputStream, callback);
        if (status != 0) {
            printState.set(STATE_ERROR);
            throw new JCPrinter.PrinterException(5637);
        }
        Logger.info("IxlebexPrinterTask", "sendPageStart", "页开始成功");
    }

    /**
     * Passes 15 like sendEndJob. A non-zero status throws 5638 and leaves the state for printPages
     * to set.
     */
    public void sendEndPage() {

        int status = DataSend.printPageEndInstructionSend(15, outputStream,
                inputStream, callback);
        Logger.info("AbstractPrintTask", "sendEndPage", "receive response");
        if (status != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * Takes stateLock, so it runs only between pages. The state passes through 2 while end-job is
     * sent and is left at 6. The printPages loop and commitData reject 6, and endJob and cancelJob
     * read it as already ended. onPause(true) is called without a null check.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        Logger.debug("AbstractPrintTask", "pause", "begin, state:" + printState.get());

        synchronized (stateLock) {
            pausedPageIndex = pauseMarker;
            printState.set(STATE_PAUSED);
            sendEndJob();
            printState.set(6);
        }
        SwitchState.getInstance().setEnabled(true);
        callback.onPause(true);
        Logger.debug("AbstractPrintTask", "pause", "end, state:" + printState.get());
    }

    /**
     * Does not take stateLock. After it, the next commitData sees idle, so printPages sends a
     * fresh start-job before pages.
     */
    public void resume(InputStream inputStream, OutputStream outputStream) {
        Logger.debug("AbstractPrintTask", "resume", "begin");
        pausedPageIndex = 0;
        pauseMarker = 0;
        printState.set(STATE_IDLE);
        if (callback != null) {
            callback.onResume(true);
        }
        Logger.debug("AbstractPrintTask", "resume", "end " + printState);
    }

    /**
     * Builds a RasterPage from the label JSON and the JSON description in configJson. Width and
     * height are in mm, margin is [top, left, bottom, right] in mm, and orientation must be 0, 90,
     * 180 or 270. Any failure cancels the task, reports the error through the callback and returns
     * null.
     */
    @Override
    public Object generatePageData(String labelJson, String configJson, int paperType) {
        // configJson must hold a printerImageProcessingInfo object with printQuantity, width and
        // height; orientation, margin, horizontalOffset and verticalOffset are optional. A missing
        // required key throws JSONException, which lands in the generic catch as 6656.
        try {
            JSONObject printerInfo = new JSONObject(configJson);
            JSONObject processingInfo = printerInfo.getJSONObject("printerImageProcessingInfo");
            this.printQuantity = processingInfo.getInt("printQuantity");
            double widthMm = processingInfo.getDouble("width");
            double heightMm = processingInfo.getDouble("height");
            if (widthMm <= 0 || heightMm <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int orientation = processingInfo.has("orientation") ? processingInfo.getInt("orientation") : 0;
            if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // Uses the paperType argument, not the field, with the label size rounded up to whole
            // dots. The loops below read the result as [top, left, bottom, right].
            int[] offsets = computeOffsets(paperType, orientation, mm2Pix(widthMm), mm2Pix(heightMm));
            Logger.debug("AbstractPrintTask", "generatePageData",
                    "SDK测试-开始生成数据，打印数据为:" + labelJson + ",打印机信息数据为:" + printerInfo.toString());

            // 边距顺序: 上、左、下、右
            float[] margins = new float[]{0f, 0f, 0f, 0f};
            if (processingInfo.has("margin")) {
                JSONArray marginArray = processingInfo.getJSONArray("margin");
                // A margin array must have exactly four entries and no negative value; otherwise
                // it throws 5376.
                if (marginArray.length() != 4) {
                    throw new JCPrinter.PrinterException(5376);
                }
                for (int k = 0; k < marginArray.length(); k++) {
                    if (marginArray.getDouble(k) < 0) {
                        throw new JCPrinter.PrinterException(5376);
                    }
                    margins[k] = (float) marginArray.getDouble(k);
                }
            }
            float marginTop = margins[0];
            float marginLeft = margins[1];
            float marginBottom = margins[2];
            float marginRight = margins[3];
            // optInt gives 0 for an absent key. The two values reach the renderer in the order
            // [vertical, horizontal].
            int horizontalOffset = processingInfo.optInt("horizontalOffset");
            int verticalOffset = processingInfo.optInt("verticalOffset");
            // The margins on each axis together may not exceed the label's size in mm. For
            // example, 20 + 35 on a 50 mm width throws 5376.
            if (marginLeft + marginRight > widthMm || marginTop + marginBottom > heightMm
                    || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
                throw new JCPrinter.PrinterException(5376);
            }

            // Renders at getDotsPerMm dots per mm on both axes, with the parsed margins and
            // offsets and an empty colour array.
            NBCanvasImage generateRes = NBCanvasImageApi.nPrintDrawMargin(orientation, labelJson, getDotsPerMm(),
                    getDotsPerMm(), false, new float[]{marginTop, marginLeft, marginBottom, marginRight},
                    new float[]{verticalOffset, horizontalOffset}, new int[0]);
            // The minimum length is 4·widthMm·heightMm bytes; for example, a 50×30 mm label needs
            // at least 6000.
            if (null == generateRes || null == generateRes.data
                    || generateRes.data.length < 4.0 * widthMm * heightMm) {
                throw new JCPrinter.PrinterException(6656);
            }

            int outW = generateRes.width;
            int outH = generateRes.height;
            if (outW <= 0 || outH <= 0) throw new JCPrinter.PrinterException(6147);

            // The kept box runs from offsets[1] to outRightBoundary across and from offsets[0] to
            // outBottomBoundary down. The buffer holds one byte per kept dot.
            int outRightBoundary = outW - offsets[3];
            int outBottomBoundary = outH - offsets[2];
            ByteBuffer buffer = ByteBuffer.allocate((outRightBoundary - offsets[1]) * (outBottomBoundary - offsets[0]));
            byte[] data = generateRes.data;

            // Pixels are visited in row-major order and only those inside the box are put, so the
            // buffer fills exactly to its allocated size.
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    //去掉四周offsets
                    if (offsets[1] <= x && x < outRightBoundary && offsets[0] <= y && y < outBottomBoundary) {
                        // This compares dot coordinates with the margin numbers exactly as parsed
                        // from the JSON. The right test uses >, so the dot at exactly
                        // outRightBoundary - marginRight is kept, while the bottom test uses >=.
                        boolean drawWhite = offsets[1] + marginLeft > x || x > outRightBoundary - marginRight
                                || offsets[0] + marginTop > y || y >= outBottomBoundary - marginBottom;
                        // Indexes the full rendered image at four bytes per pixel, so it uses
                        // outW, not the trimmed width.
                        int offset = (outW * y + x) * 4;
                        if (drawWhite) {
                            buffer.put((byte) -1);
                        } else {
                            // 白色像素写入0xFF，其余写入0x00
                            byte color = -1;
                            try {
                                byte channel1 = data[offset + 1];
                                byte channel2 = data[offset + 2];
                                byte channel3 = data[offset + 3];
                                // Byte 0 of each pixel is never examined. A read past the end of
                                // data leaves the dot white.
                                if (channel1 != -1 || channel2 != -1 || channel3 != -1) {
                                    color = 0;
                                }
                            } catch (Exception e) {
                                color = -1;
                            }
                            buffer.put(color);
                        }
                    }
                }
            }

            // The trimmed size matches the buffer: outW - left - right by outH - top - bottom.
            ImageParam param = new ImageParam();
            param.width = generateRes.width - offsets[1] - offsets[3];
            param.height = generateRes.height - offsets[0] - offsets[2];
            param.data = buffer.array();
            RasterPage page = createPageTask(param.data, param.width,
                    param.height, false, true);
            // The page keeps the label's mm size, orientation and raw dot bytes beside the rows
            // built by createPageTask.
            page.widthMm = widthMm;
            page.heightMm = heightMm;
            page.orientation = orientation;
            page.data = param.data;
            return page;
        } catch (JCPrinter.PrinterException e) {
            printState.set(STATE_CANCELED);
            callback.onError(e.errorCode);
            return null;
        } catch (Exception e) {
            printState.set(STATE_CANCELED);
            callback.onError(6656);
            return null;
        }
    }

    /**
     * Returns four dot counts [top, left, bottom, right] to trim from the rendered image. width
     * and height arrive in dots: mm2Pix results, or the raw size in the pixel overload.
     */
    public abstract int[] computeOffsets(int paperType, int orientation, double width, double height);

    /**
     * Renders a Bitmap onto a white canvas sized to the label in mm, routes it through the label
     * JSON renderer, and rasterises the result. marginTop, marginLeft, marginBottom and marginRight
     * are the four margins in dots.
     */
    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float imageWidthMm, float imageHeightMm, int top, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        try {

            // The orientation must be 0, 90, 180 or 270.
            if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // Both sizes are rounded up to whole dots by mm2Pix.
            int destWidth = mm2Pix(imageWidthMm);
            int destHeight = mm2Pix(imageHeightMm);

            // The Bitmap is drawn at the top-left of a white canvas of label size. Parts beyond
            // the canvas are clipped, and uncovered area stays white.
            Bitmap createBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            Canvas targetCanvas = new Canvas(createBitmap);

            targetCanvas.drawColor(Color.WHITE);
            targetCanvas.drawBitmap(bitmap, 0f, 0f, null);

            // This overload takes paperType from the field.
            int[] offsets = computeOffsets(paperType, orientation,
                    mm2Pix(imageWidthMm), mm2Pix(imageHeightMm));
            // Builds a one-image label covering the whole board, converts it to label JSON and
            // renders that JSON with the margins in dots and zero offsets.
            NBCanvasImageApiSzwy.InitDrawingBoard(imageWidthMm, imageHeightMm, orientation, new String[] {});
            String drawableBitmap = Base64BitmapUtil.bitmapToBase64(createBitmap);
            NBCanvasImageApiSzwy.DrawLableImage(drawableBitmap, 0f, 0f, imageWidthMm, imageHeightMm, 0, 1, 127.0f);
            byte[] generatedJson = NBCanvasImageApiSzwy.GenerateLableJson();

            int[] labelColor = new int[]{255, 0, 0, 0};

            NBCanvasImage generateRes = NBCanvasImageApi.nPrintDrawMargin(orientation,new String (generatedJson),getDotsPerMm(),getDotsPerMm(),false,new float[]{marginTop,marginLeft,marginBottom,marginRight},new float[]{0,0},labelColor);
            // Here the size check uses the rendered dimensions. For example, a 384×240 image needs
            // 368640 bytes.
            if (null == generateRes || null == generateRes.data || generateRes.data.length < generateRes.width * 4 * generateRes.height) {
                throw new JCPrinter.PrinterException(6656);
            }

            int outW = generateRes.width;
            int outH = generateRes.height;
            if (outW <= 0 || outH <= 0) throw new JCPrinter.PrinterException(6147);

            int outRightBoundary = outW - offsets[3];
            int outBottomBoundary = outH - offsets[2];
            ByteBuffer buffer = ByteBuffer.allocate((outRightBoundary - offsets[1]) * (outBottomBoundary - offsets[0]));
            byte[] data = generateRes.data;

            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    //去掉四周offsets
                    if (offsets[1] <= x && x < outRightBoundary && offsets[0] <= y && y < outBottomBoundary) {
                        // The margin rule here is the inverse of "inside the printable box": left
                        // edge offsets[1]+marginLeft, right edge outRightBoundary-marginRight, top
                        // offsets[0]+marginTop, and bottom outBottomBoundary-marginBottom.
                        boolean drawWhite = !(offsets[1] + marginLeft <= x && x <= outRightBoundary - marginRight
                                && offsets[0] + marginTop <= y && y < outBottomBoundary - marginBottom);
                        int offset = (outW * y + x) * 4;
                        if (drawWhite) {
                            buffer.put((byte) -1);
                        } else {
                            // 白色像素写入0xFF，其余写入0x00
                            byte color = -1;
                            try {
                                byte channel1 = data[offset + 1];
                                byte channel2 = data[offset + 2];
                                byte channel3 = data[offset + 3];
                                if (channel1 != -1 || channel2 != -1 || channel3 != -1) {
                                    color = 0;
                                }
                            } catch (Exception e) {
                                color = -1;
                            }
                            buffer.put(color);
                        }
                    }
                }
            }

            ImageParam param = new ImageParam();
            param.width = generateRes.width - offsets[1] - offsets[3];
            param.height = generateRes.height - offsets[0] - offsets[2];
            param.data = buffer.array();
            RasterPage page = createPageTask(param.data, param.width,
                    param.height, false, true);
            page.widthMm = imageWidthMm;
            page.heightMm = imageHeightMm;
            page.orientation = orientation;
            page.data = param.data;
            return page;
        } catch (Exception e) {
            printState.set(STATE_CANCELED);
            callback.onError(6656);
            return null;
        }
    }

    /**
     * Rounds up to the next whole dot unless the fractional part is under 1e-10. At 8 dots/mm, 50
     * mm gives 400.0 and returns 400, while 50.1 mm gives about 400.8 and returns 401.
     */
    public int mm2Pix(double number) {
        double number1 = number * getDotsPerMm();
        return (int) ((number1 - Math.floor(number1)) >= 1e-10 ? (int) number1 + 1 : number1);
    }

    /**
     * Raw RGBA-sized pixel variant: width and height are in dots. Unlike the other overloads, it
     * throws its errors instead of reporting them through the callback. The margins are in dots.
     */
    public Object generatePageData(int paperType, byte[] pixels, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int border) {
        // Needs four bytes per pixel; otherwise it throws 6656. The buffer below is allocated
        // before the margin check.
        if (pixels.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }
        // Orientation is fixed at 0, and paperType is the argument.
        int[] offsets = computeOffsets(paperType, 0, width, height);
        int outRightBoundary = width - offsets[3];
        int outBottomBoundary = height - offsets[2];
        ByteBuffer buffer = ByteBuffer.allocate((outRightBoundary - offsets[1])
                * (outBottomBoundary - offsets[0]));
        // Margins are in dots here: their per-axis sums may not exceed width or height, and none
        // may be negative.
        if (marginLeft + marginRight > width
                || marginTop + marginBottom > height
                || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                //去掉四周offsets
                if (offsets[1] <= x && x < outRightBoundary && offsets[0] <= y && y < outBottomBoundary) {
                    boolean drawWhite = !(offsets[1] + marginLeft <= x && x <= outRightBoundary - marginRight
                            && offsets[0] + marginTop <= y && y < outBottomBoundary - marginBottom);

                    int num = (width * y + x) * 4;
                    byte firstByte = pixels[num];
                    byte b = -1;
                    if (drawWhite) {
                        buffer.put((byte) -1);
                    } else {
                        // 白色像素写入0xFF，其余写入0x00
                        try {
                            byte channel1 = pixels[num + 1];
                            byte channel2 = pixels[num + 2];
                            byte channel3 = pixels[num + 3];
                            if (channel1 != -1 || channel2 != -1 || channel3 != -1) {
                                b = 0;
                            }
                        } catch (Exception e) {
                        }
                        buffer.put(b);
                    }
                }
            }
        }
        ImageParam imageParam = new ImageParam();
        imageParam.width = width - offsets[1] - offsets[3];
        imageParam.height = height - offsets[0] - offsets[2];
        imageParam.data = buffer.array();
        Logger.debug("AbstractPrintTask", "generatePageData", "pageHeight is " + imageParam.height);
        // The trimmed width may not exceed the subclass's print width. A zero or negative trimmed
        // size also ends in 6147.
        if (imageParam.width > getPrintWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        if (imageParam.width > 0 && imageParam.height > 0) {
            RasterPage task = createPageTask(imageParam.data,
                    imageParam.width, imageParam.height, false, true);
            // The mm size is derived back from the untrimmed dots by float division; for example,
            // 400 dots at 8 dots/mm is 50.0 mm.
            task.widthMm = width / getDotsPerMm();
            task.heightMm = height / getDotsPerMm();
            // After createPageTask, the page's width and height are set to the trimmed size.
            task.height = imageParam.height;
            task.width = imageParam.width;
            task.data = imageParam.data;
            task.orientation = 0;
            return task;
        }
        throw new JCPrinter.PrinterException(6147);
    }

    /**
     * Returns true in this class, so printPages disables SwitchState unless a subclass overrides
     * this.
     */
    public boolean isAutoFeedEnabled() {
        return true;
    }

    /**
     * 打印纸宽度，单位是像素
     *
     * @return 像素
     */
    public abstract int getPrintWidth();

    /**
     * 打印分辨率
     *
     * @return 像素/mm
     */
    public abstract float getDotsPerMm();

    /**
     * Status -1 becomes COMMUNICATION_EXCEPTION; any other non-zero status is thrown as its own
     * error code.
     */
    public void sendPrintTimes(int printTimes) {
        //发送打印份数指令
        int status = DataSend.printTimesInstructionSend(printTimes, outputStream, inputStream, callback);
        if (status != 0) {
            if (status == -1) {
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            } else {
                throw new JCPrinter.PrinterException(status);
            }
        }

    }

    /**
     * Returns the first index at or after start where target starts, searching no further than
     * end, which is clipped to array.length. A candidate is only tested when sLen + i is not
     * past that limit. Null or empty input returns -1.
     */
    public int indexOfBytes(byte[] array, byte[] target, int start, int end) {
        if ((array != null && target != null)
                && (array.length != 0 && target.length != 0)) {
            int sLen = target.length;
            // end is clipped to the array length; for example, end 100 on a 10-byte array searches
            // up to 10.
            int tLen = end;
            if (tLen > array.length) {
                tLen = array.length;
            }
            for (int i = start; i < tLen; i++) {
                boolean flag = true;
                // The sLen + i <= tLen guard keeps the inner reads inside the limit. For array
                // {1,2,3,2}, target {2,3} and start 2: at i=3 the first byte matches, but 2+3 > 4,
                // so the result is -1. With start 0 the result is 1.
                if (array[i] == target[0] && sLen + i <= tLen) {
                    for (int j = 1; j < sLen; j++) {
                        if (array[i + j] != target[j]) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
}
