/*
 * Drives a WiFi print job: it converts millimetre layout values to pixels, draws pages through
 * CommonDraw, and sends the finished page bitmaps to the printer on a background thread. The usual
 * order is startJob, then startPage, the draw calls and endPage, then commitJob, which starts a
 * PrintThread that runs runPrint, then printBitmaps, then bitmapToLines and sendPage for each
 * copy, with writeLines and DataCheckWiFi acknowledgements inside sendPage. The volatile flags
 * cancelled, idle, ready and finished are shared between that thread and callers of cancelJob and
 * endJob, which poll and set them. A second, packet-based sending path (sendStartJob,
 * sendPageStart, sendPageHeight, sendPrintData, sendEndPage, sendEndJob) reports any nonzero
 * printer status by throwing PrinterException.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.BitmapLineConverter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * B21 WiFi打印任务实现类
 */
public class WiFiPrintTask extends AbstractPrintTask {

    public static volatile WiFiPrintTask instance;

    /**
     * Indicates if the current job should be stopped or not.
     */
    public volatile boolean cancelled;

    /**
     * Indicates if the job was finished or not
     */
    public volatile boolean finished;

    /**
     * WiFi打印线程
     */
    public PrintThread printThread;

    /**
     * Singleton implementation.
     */
    public static WiFiPrintTask getInstance() {
        // Double-checked creation under the class lock gives one shared task. The field is
        // volatile, so the null check outside the lock never sees a partly built task.
        if (instance == null) {
            synchronized (WiFiPrintTask.class) {
                if (instance == null) {
                    instance = new WiFiPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Bitmaps of the pages to print
     */
    public List<Bitmap> pageBitmaps = new ArrayList<>();

    /**
     * Total quantity of copies requested in the current job.
     */
    public int quantityPrinted;

    /**
     * 纸张宽度
     */
    public int pageWidth = 0;

    /**
     * 纸张高度
     */
    public int pageHeight = 0;


    /**
     * Set by endPage to the last page drawn. getPreview renders from it, and it is also the single
     * entry endPage leaves in pageBitmaps.
     */
    public Bitmap pageBitmap;

    /**
     * 浓度
     */
    public int density;

    /**
     * 左关白
     */
    public int marginLeft;

    /**
     * 右关白
     */
    public int marginRight;


    /**
     * Like marginLeft and marginRight, marginTop and marginBottom hold pixel values computed by
     * startJob. commitJob copies all four into the PrintThread, so changing them after commitJob
     * does not affect a print already running.
     */
    public int marginTop;

    public int marginBottom;

    /**
     * 打印机处于空闲状态
     */
    public volatile boolean idle = true;

    /**
     * 打印机当前可处理消息
     */
    public volatile boolean ready = true;

    /**
     * Number of copies sent successfully
     */
    public int successCount;

    /**
     * No-op: this task does no setup from a callback. Job state is reset by the overload that
     * takes page size and margins.
     */
    @Override
    public void startJob(PrintCallback callback) {

    }

    /**
     * Must run before drawing, because startPage, endPage and the draw calls read the pageWidth
     * and pageHeight set here. Both the instance flag and the static DataSend.sCancelJob are
     * cleared, so a cancel from a previous job does not stop this one. quantityPrinted restarts at
     * zero, and runPrint then adds each commit's quantity to it.
     */
    @Override
    public void startJob(double pageWidth, double pageHeight, int density, double marginLeft, double marginRight, double marginTop, double marginBottom) {
        // Reset flags
        this.cancelled = false;
        DataSend.sCancelJob = false;
        // 当前打印机正在打印
        this.idle = false;
        // 当前打印机不可接受发送数据包data消息（打印或者其他标签生成工作）
        this.ready = false;
        quantityPrinted = 0;
        this.density = density;
        this.marginLeft = mm2Pix(marginLeft);
        this.marginRight = mm2Pix(marginRight);
        this.marginTop = mm2Pix(marginTop);
        this.marginBottom = mm2Pix(marginBottom);
        this.pageWidth = mm2Pix(pageWidth);
        this.pageHeight = mm2Pix(pageHeight);
    }

    /**
     * Returns true at once when either cancel flag is already set, so repeated calls do not enter
     * the wait again. Otherwise it raises both flags and polls up to 300 times. Each round sleeps
     * 10 ms while ready is false, so the sleeping adds up to at most about 3 s. Once idle is true,
     * a job already marked finished only re-enables SwitchState; otherwise endJob asks the printer
     * to close the job. It returns false on timeout or interruption.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        if (cancelled || DataSend.sCancelJob) {
            return true;
        }
        cancelled = true;
        DataSend.sCancelJob = true;
        try {
            for (int i = 0; i < 300; i++) {
                if (!ready) {
                    Thread.sleep(10L);
                }
                if (idle) {
                    if (finished) {
                        SwitchState.getInstance().setEnabled(true);
                        return true;
                    }
                    // 返回当前状态
                    LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入退出打印cancel方法-退出成功");
                    // Reached when the print thread has released idle without setting finished, as
                    // runPrint does when it sees the cancel flag, so the printer still needs the
                    // end-of-job exchange.
                    return endJob(outputStream, inputStream, callback);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * If a cancel arrived before commit, this only releases ready and idle so a waiting cancelJob
     * can finish, and nothing is sent. Otherwise it marks the printer busy before starting the
     * thread, so cancelJob sees the busy state even before runPrint begins.
     */
    @Override
    public void commitJob(boolean isPrintHorizontalOffset, int quantity, int rotation, String dirPath, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        if (cancelled) {
            ready = true;
            idle = true;
            return;
        }
        // 暂时打印机此时不能接受任何消息
        ready = false;
        // 打印机非空闲
        idle = false;
        // The margins passed are the pixel fields set by startJob. The thread prints pageBitmaps
        // as they stand when runPrint reads them.
        printThread = new PrintThread(isPrintHorizontalOffset, quantity, rotation, marginLeft, marginRight, marginTop,
                marginBottom, outputStream, inputStream, callback);
        printThread.start();
    }

    /**
     * Sends the job-status query through DataCheckWiFi with codes 0x0f and 0x02 and the current
     * cancel flag. On success it sets finished and returns true. On failure it clears both cancel
     * flags; left set, they would make the next commitJob return without printing and make
     * cancelJob return early.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // 发送当前作业的作业状态指令到打印机
        boolean isEnd = DataCheckWiFi.checkResponseData(0x0f, 0x02, outputStream, inputStream, callback, cancelled);
        if (isEnd) {
            finished = true;
            LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入endJob方法-是否结束成功：" + finished);
            return finished;
        }
        this.cancelled = false;
        DataSend.sCancelJob = false;
        LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入打印endJob方法-是否结束成功：" + false);
        return false;
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
        // Passes the pixel page size from startJob, so startJob must have run first. pageIndex
        // goes to CommonDraw unchanged.
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageIndex);
    }

    @Override
    public void endPage(int pageIndex) {
        // Clearing before adding keeps a single page in pageBitmaps, so each commitJob prints only
        // the page ended last and earlier endPage results are dropped.
        pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageIndex);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    @Override
    public Bitmap getPreview() {
        // Renders with rotation 0 and isPreview true, reads the returned bytes as Base64 text in
        // the platform default charset, and decodes that text into a Bitmap.
        return Base64BitmapUtil.base64ToBitmap(new String(renderBitmap(0, marginLeft, marginRight, marginTop, marginBottom, pageBitmap, true)));
    }

    /**
     * No-op here: the copy count comes in with each commitJob, and runPrint adds it to
     * quantityPrinted.
     */
    @Override
    public void setTotalQuantityOfPrints(int quantity) {

    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double space, double lineSpace, float fontSize, byte fontZoom, int textAlign, int fontStyle, boolean isPrintHorizontalOffset, String fontfamily) {
        // Every length argument, including character and line spacing, is converted with mm2Pix
        // before CommonDraw draws. fontSize and fontZoom are passed unchanged. The Typeface
        // overload below differs only in how the font is given.
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(space), mm2Pix(lineSpace), fontSize, fontZoom, textAlign, fontStyle, isPrintHorizontalOffset, fontfamily);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double space, double lineSpace, float fontSize, byte fontZoom, int textAlign, int fontStyle, boolean isPrintHorizontalOffset, Typeface typeface) {
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(space), mm2Pix(lineSpace), fontSize, fontZoom, textAlign, fontStyle, isPrintHorizontalOffset, typeface);
    }

    @Override
    public void drawQrCode(Canvas canvas, String text, double x, double y, double width, int margin) {
        // margin is passed as is, not through mm2Pix, unlike the position and width.
        CommonDraw.drawQrCode(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), margin);
    }

    @Override
    public void drawBarCode(Canvas canvas, String text, int codeType, double x, double y, double width, double height, double space, double fontSize, int position, int pageIndex) {
        // Unlike drawText, the barcode fontSize goes through mm2Pix, and the page pixel size is
        // passed along as well.
        CommonDraw.drawBarCode(canvas, text, codeType, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(space), mm2Pix(fontSize), position, pageIndex, pageWidth, pageHeight);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double pagination, int color, int pageIndex) {
        // pagination is treated as a length and converted like the coordinates. color and
        // pageIndex pass through unchanged.
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(pagination), color, pageIndex);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, double pagination, int color, int pageIndex) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radius), mm2Pix(lineWidth), mm2Pix(pagination), color, pageIndex);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, double dashWidth, double pagination, int color, int pageIndex) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radius), mm2Pix(lineWidth), mm2Pix(dashWidth), mm2Pix(pagination), color, pageIndex);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double pagination, int color, int pageIndex) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radius), mm2Pix(pagination), color, pageIndex);
    }

    @Override
    public void drawCircle(Canvas canvas, double cx, double cy, double radius, double pagination, int color) {
        CommonDraw.drawCircle(canvas, mm2Pix(cx), mm2Pix(cy), mm2Pix(radius), mm2Pix(pagination), color);
    }

    @Override
    public void drawCircle(Canvas canvas, double cx, double cy, double radius, double pagination, double maxRadius, double lineWidth, int color) {
        CommonDraw.drawCircle(canvas, mm2Pix(cx), mm2Pix(cy), mm2Pix(radius), mm2Pix(pagination), mm2Pix(maxRadius), mm2Pix(lineWidth), color);
    }

    @Override
    public void drawLine(Canvas canvas, double sx, double sy, double ex, double ey, double maxRadius, double lineWidth, double dashWidth, int color) {
        CommonDraw.drawLine(canvas, mm2Pix(sx), mm2Pix(sy), mm2Pix(ex), mm2Pix(ey), mm2Pix(maxRadius), mm2Pix(lineWidth), mm2Pix(dashWidth), color);
    }

    @Override
    public void drawLine(Canvas canvas, double sx, double sy, double ex, double ey, double maxRadius, int color) {
        CommonDraw.drawLine(canvas, mm2Pix(sx), mm2Pix(sy), mm2Pix(ex), mm2Pix(ey), mm2Pix(maxRadius), color);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, double maxRadius, int color, int pageIndex) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radius), mm2Pix(lineWidth), mm2Pix(maxRadius), color, pageIndex);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double maxRadius, int color, int pageIndex) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(maxRadius), color, pageIndex);
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int filletType) {
        // The bitmap is placed in the converted rectangle. filletType passes through unchanged.
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), filletType);
    }

    @Override
    public int[] computeOffsets(int paperType, int rotation, double width, double height) {
        // width and height are cast to int before trimming, so fractions are dropped: 50.9 becomes
        // 50. Trimming is computed for the right cutting position against the 384-dot print width.
        // The first two entries of the result are always zero.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        if (paperType == 2) {
            // With paper type 2, the bottom padding is mm2Pix(1.0), which is 8 dots at 8 dots/mm.
            // Other paper types get no bottom padding.
            return new int[]{0, 0, mm2Pix(getMarginMm(paperType)), trimming};
        }
        return new int[]{0, 0, 0, trimming};
    }

    @Override
    public void sendStartJob() {
        // Uses the inherited outputStream, inputStream and callback, not the streams held by a
        // PrintThread. Any nonzero status is thrown as a PrinterException carrying that status;
        // printState is set to 1 only on zero.
        int state = DataSendWiFi.printStartInstructionSend(outputStream, inputStream, callback);
        if (state != 0) {
            throw new JCPrinter.PrinterException(state);
        }
        printState.set(1);
    }

    @Override
    public void sendPrintData(RasterPage pageData) {
        // Writes each band's packets with a 1 ms pause after each. Then, while at least
        // segmentHeight lines remain unaccounted for, it waits for the printer's acknowledgement
        // numbered by sizeCount. Example with height 450 and segmentHeight 200: after band 1,
        // check 1 leaves 250; after band 2, check 2 leaves 50; band 3 gets no check. writePacket
        // itself swallows IOException, so only a failed check stops the loop.
        int remainingLines = pageData.height;
        int sizeCount = 1;
        for (RasterPage.PageRow band : pageData.rows) {
            // 发送数据
            for (RasterPage.PacketData pageBlock : band.packets) {
                writePacket(pageBlock);
                SystemClock.sleep(1);
            }
            if (remainingLines >= segmentHeight) {
                boolean resultCode = DataCheckWiFi.printCheckData200(outputStream, inputStream, callback, sizeCount++, cancelled);
                remainingLines -= segmentHeight;
                if (!resultCode) {
                    // 表示发送完业务数据包并接收打印机应答超时
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    public boolean sendEndJob() {
        // 发送结束打印任务到打印机
        int result = DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(result);
        }
        return true;
    }

    @Override
    public void sendEndPage() {
        // Same status rule as sendEndJob: a nonzero result from the page-end instruction is
        // thrown.
        int result = DataSend.printPageEndInstructionSend(15, outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(result);
        }
    }

    @Override
    public void writePacket(RasterPage.PacketData block) {
        // Logs the packet as hex, writes its bytes, then pauses 1 ms. An IOException is only
        // logged, so the caller carries on as if the write succeeded.
        LogFileUtils.d("B21WiFiPrintTask", "line " + block.lineNumber + ":" + ByteUtil.toHexLog(block.bytes));
        byte[] buffer = new byte[512];
        Arrays.fill(buffer, (byte) 0);
        try {
            outputStream.write(block.bytes);
            SystemClock.sleep(1);
            Arrays.fill(buffer, (byte) 0);
        } catch (IOException e) {
            LogFileUtils.w("B21WiFiPrintTask", "exception in LineData " + e.getMessage());
        }
    }

    @Override
    public void sendPageHeight(RasterPage pageData) {
        // Sends pageData.height to the printer before any rows. A nonzero status is thrown.
        final int state = DataSend.printPageHeightInstructionSend(pageData.height, outputStream, inputStream, callback);
        if (state != 0) {
            throw new JCPrinter.PrinterException(state);
        }
    }

    @Override
    public void sendPageStart() {
        // Same rule as the other send methods: only a zero status lets the page proceed.
        final int state = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
        if (state != 0) {
            throw new JCPrinter.PrinterException(state);
        }
    }

    /**
     * Holds a snapshot of the commitJob arguments and runs runPrint on the enclosing task. The
     * flags, pageBitmaps and page size it uses are therefore the outer task's shared fields.
     */
    public class PrintThread extends Thread {
        public boolean isPrintHorizontalOffset;
        /**
         * Quantity of copies to be printed.
         */
        public int quantity;
        public int rotation;
        public OutputStream os;
        public InputStream is;

        public PrintCallback mCallback;

        public int marginLeft;
        public int marginTop;
        public int marginRight;
        public int marginBottom;

        public PrintThread(boolean isPrintHorizontalOffset, int quantity, int rotation, int marginLeft, int marginRight, int marginTop,
                           int marginBottom, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
            this.isPrintHorizontalOffset = isPrintHorizontalOffset;
            this.quantity = quantity;
            this.rotation = rotation;
            this.os = outputStream;
            this.is = inputStream;
            this.mCallback = callback;

            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
        }


        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, so the real work is only the
            // runPrint call.
            super.run();
            runPrint(isPrintHorizontalOffset, quantity, rotation, marginLeft, marginRight, marginTop, marginBottom, os, is, mCallback);
        }
    }

    public final void runPrint(boolean isPrintHorizontalOffset, int quantity, int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom,
                               OutputStream os, InputStream is, PrintCallback callback) {
        // Resets successCount for this commit and adds quantity to quantityPrinted. A margin error
        // sets finished and re-enables the SwitchState listener without sending anything;
        // otherwise the listener is disabled for the print. With isPrintHorizontalOffset true, the
        // start instruction is sent and its result decides whether to go on. With false, the start
        // instruction is skipped and only the cancel flag and page count are checked. An empty
        // pageBitmaps releases ready and idle and returns.
        successCount = 0;
        quantityPrinted += quantity;
        if (CommonDraw.marginError(rotation, marginLeft, marginRight, marginTop, marginBottom, pageWidth, pageHeight)) {
            finished = true;
            // Enabling switch state listener
            SwitchState.getInstance().setEnabled(true);
            return;
        } else {
            // Disabling switch state listener
            SwitchState.getInstance().setEnabled(false);
        }
        if (isPrintHorizontalOffset) {
            // 发送打印开始指令到打印机，等待打印开始指令返回
            int startResult = DataSendWiFi.printStartInstructionSend(os, is, callback);
            // The start reply is read before the cancel check. A cancel during that wait releases
            // ready and idle, so cancelJob's wait loop can end the job.
            if (cancelled) {
                ready = true;
                idle = true;
                SwitchState.getInstance().setEnabled(true);
                return;
            }
            // Each negative result releases ready and idle and re-enables the listener, and -3
            // also raises communicationLost. -4, -3 and -2 set finished, while -1 leaves it false.
            // Zero and any other value fall to default, and printing continues with finished
            // false.
            switch (startResult) {
                case -4:
                    finished = true;
                    ready = true;
                    idle = true;
                    SwitchState.getInstance().setEnabled(true);
                    return;
                case -3:
                    ready = true;
                    finished = true;
                    idle = true;
                    PrinterConstants.communicationLost = true;
                    SwitchState.getInstance().setEnabled(true);
                    return;
                case -2:
                    ready = true;
                    idle = true;
                    finished = true;
                    SwitchState.getInstance().setEnabled(true);
                    return;
                case -1:
                    ready = true;
                    idle = true;
                    finished = false;
                    SwitchState.getInstance().setEnabled(true);
                    return;
                default:
                    finished = false;
                    break;
            }

            int size = pageBitmaps.size();
            if (size == 0) {
                ready = true;
                idle = true;
                SwitchState.getInstance().setEnabled(true);
                return;
            }
            printBitmaps(quantity, rotation, marginLeft, marginRight, marginTop, marginBottom, os, is, callback, size);
        } else {
            if (cancelled) {
                ready = true;
                idle = true;
                SwitchState.getInstance().setEnabled(true);
                return;
            }
            int size = pageBitmaps.size();
            if (size == 0) {
                ready = true;
                idle = true;
                SwitchState.getInstance().setEnabled(true);
                return;
            }
            printBitmaps(quantity, rotation, marginLeft, marginRight, marginTop, marginBottom, os, is, callback, size);
        }
    }

    /**
     * Convert a bitmap to a matrix of values to be sent to the printer-head.
     *
     * @param rotation page rotation in degrees
     * @param bitmap   Bitmap Values to Print.
     * @return packets of lines of bytes.
     */
    public final List<List<List<Byte>>> bitmapToLines(int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom, Bitmap bitmap) {
        // Renders the page and splits it into packet groups for sendPage. For 90 or 270 degrees
        // the axes swap: pageHeight sets bmpDot and pageWidth is the line count; for other
        // rotations it is the reverse. bmpDot stays 48 unless the chosen dimension is at most 384.
        int bmpDot = 48;
        List<List<List<Byte>>> list;
        if (rotation == 90 || rotation == 270) {
            byte[] data = renderPrintBitmap(rotation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
            if (this.pageHeight <= 384) {
                // pageHeight*10/8 is integer division done before the float ceil. Example: 300
                // gives 3000/8 = 375, then 37.5, which rounds up to 38. 384 gives 480, then 48.0,
                // so 48, the same as the default.
                bmpDot = (int) Math.ceil((float) (this.pageHeight * 10 / 8) / (float) 10);
            }
            list = BitmapLineConverter.toLines(data, bmpDot, this.pageWidth);
        } else {
            byte[] data = renderPrintBitmap(rotation, marginLeft, marginRight, marginTop, marginBottom, bitmap);

            if (this.pageWidth <= 384) {
                // Same rounding on pageWidth: 200 gives 2000/8 = 250, then 25.0, so 25.
                bmpDot = (int) Math.ceil((float) (this.pageWidth * 10 / 8) / (float) 10);
            }

            list = BitmapLineConverter.toLines(data, bmpDot, this.pageHeight);
        }
        return list;
    }

    public final byte[] renderPrintBitmap(int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom, Bitmap bitmap) {
        // Print-side wrapper: the same arguments as renderBitmap, with isPreview false.
        return renderBitmap(rotation, marginLeft, marginRight, marginTop, marginBottom, bitmap, false);
    }

    public final byte[] renderBitmap(int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom, Bitmap bitmap, boolean isPreview) {
        return null;
    }


    /**
     * Only paper type 2 yields a 1 mm offset. Every other value yields 0.
     */
    public double getMarginMm(int paperType) {
        if (paperType == 2) {
            return 1.0;
        }
        return 0.0;
    }

    public final void printBitmaps(int quantity, int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom, OutputStream os, InputStream is, PrintCallback callback, int size) {
        // Converts each page once, then sends it quantity times through sendPage. successCount
        // counts copies only when a callback is present. After a page's copies, ready and idle are
        // set true. A cancel or a failed send stops both the remaining copies and the remaining
        // pages. The line count passed matches the converted orientation: pageWidth when rotated
        // 90 or 270, pageHeight otherwise.
        if (rotation == 90 || rotation == 270) {
            // 开始打印操作
            for (int i = 0; i < size; i++) {
                Bitmap bitmap = pageBitmaps.get(i);
                long timeStart = System.currentTimeMillis();
                List<List<List<Byte>>> list = bitmapToLines(rotation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
                long timeEnd = System.currentTimeMillis();
                long timeResult = timeEnd - timeStart;
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-图片处理-开始时间:" + timeStart + "\nDK-功能测试-图片处理结束-时间:" + timeStart
                        + "\nDK-功能测试-图片处理-总时间:" + timeResult);
                boolean isSendResult = false;
                boolean interrupted = false;
                // 单个重复打印
                for (int j = 0; j < quantity; j++) {
                    isSendResult = sendPage(pageWidth, list, os, is, callback);
                    if (isSendResult && callback != null) {
                        successCount++;
                    }
                    if (cancelled || !isSendResult) {
                        interrupted = true;
                        break;
                    }
                }
                // Released even after an interruption, so a cancelJob polling idle can go on to
                // check finished or call endJob.
                ready = true;
                idle = true;
                if (interrupted) {
                    break;
                }
                // Set only when the page's last copy was sent and a callback exists.
                if (isSendResult && callback != null) {
                    DataCheckWiFi.sAllowReportException = true;
                }
            }
        } else {
            // 开始打印操作
            for (int i = 0; i < size; i++) {
                Bitmap bitmap = pageBitmaps.get(i);
                long timeStart = System.currentTimeMillis();
                List<List<List<Byte>>> list = bitmapToLines(rotation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
                long timeEnd = System.currentTimeMillis();
                long timeResult = timeEnd - timeStart;
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-图片处理-开始时间:" + timeStart + "\nDK-功能测试-图片处理结束-时间:" + timeStart
                        + "\nDK-功能测试-图片处理-总时间:" + timeResult);
                boolean isSendResult = false;
                boolean interrupted = false;
                // 单个重复打印
                for (int j = 0; j < quantity; j++) {
                    isSendResult = sendPage(pageHeight, list, os, is, callback);
                    if (isSendResult && callback != null) {
                        successCount++;
                    }
                    if (cancelled || !isSendResult) {
                        interrupted = true;
                        break;
                    }
                }
                ready = true;
                idle = true;
                if (interrupted) {
                    // return here has the same effect as break in the rotated branch, since
                    // nothing follows the loop.
                    return;
                }
                if (isSendResult && callback != null) {
                    DataCheckWiFi.sAllowReportException = true;
                }
            }
        }
    }

    /**
     * 发送一页的高度数据
     *
     * @param size the number of lines to send
     * @param data packets to be sent
     */
    public final boolean sendPage(int size, List<List<List<Byte>>> data, OutputStream os, InputStream is, PrintCallback callback) {
        // Sends one page in this order: page start, page height, then the line groups with a
        // numbered acknowledgement after each full 200-line group, then a final response check
        // with codes 0x0f and 0x01. It returns true only when that final check passes. data is
        // indexed by packet number, so it must hold at least packetNum groups.
        int state;
        // 发送页开始指令
        state = DataSend.printPageStartInstructionSend(os, is, callback);
        // -3 raises communicationLost. -1 re-enables the listener and, when cancelled, also
        // releases ready and idle. Any other state, including zero, continues to the next step.
        switch (state) {
            case -3:
                PrinterConstants.communicationLost = true;
                return false;
            case -1:
                if (cancelled) {
                    ready = true;
                    idle = true;
                    SwitchState.getInstance().setEnabled(true);
                    return false;
                }
                SwitchState.getInstance().setEnabled(true);
                return false;
            default:
                break;
        }
        // 发送页的高度数据给打印机
        state = DataSend.printPageHeightInstructionSend(size, os, is, callback);
        // The page-height result is handled the same way as the page-start result.
        switch (state) {
            case -3:
                PrinterConstants.communicationLost = true;
                return false;
            case -1:
                if (cancelled) {
                    ready = true;
                    idle = true;
                    SwitchState.getInstance().setEnabled(true);
                    return false;
                }
                SwitchState.getInstance().setEnabled(true);
                return false;
            default:
                break;
        }
        boolean isEnd;
        // isEnd means the line count is an exact multiple of 200, so the last group is full and
        // needs its own numbered acknowledgement before the final response check. Example: 400
        // lines gives packetNum 2: group 0, then check 1, then group 1, then check 2, then the
        // response check. 450 lines gives packetNum 3: checks 1 and 2 follow groups 0 and 1, and
        // group 2 goes straight to the response check.
        if (size % 200 == 0)
            isEnd = true;
        else
            isEnd = false;

        // each packet holds up to 200 lines
        int packetNum = size / 200;
        if (!isEnd) {
            packetNum = packetNum + 1;
        }
        // packetNum is exactly 1 for 1 to 200 lines, which take the single-group branch below.
        if (packetNum != 1) {
            try {
                int printNum = 1;
                for (int i = 0; i < packetNum - 1; i++) {
                    // 发送数据
                    writeLines(data.get(i), os);
                    LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-发送完第" + i + "包200行数据");

                    // A failed acknowledgement stops the page. If a cancel caused it, ready and
                    // idle are released so cancelJob can proceed.
                    if (DataCheckWiFi.printCheckData200(os, is, callback, printNum, cancelled)) {
                        printNum++;
                    } else {
                        if (cancelled) {
                            ready = true;
                            idle = true;
                        }
                        return false;
                    }
                }
                // 循环发送结束，此时应当发送的是最后一包数据
                writeLines(data.get(packetNum - 1), os);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-发送完最后包-200行数据");
                if (isEnd) {
                    boolean isEndResult = DataCheckWiFi.printCheckData200(os, is, callback, printNum, cancelled);
                    if (isEndResult) {
                        if (DataCheckWiFi.checkResponseData(0x0f, 0x01, os, is, callback, cancelled)) {
                            return true;
                        } else {
                            if (cancelled) {
                                ready = true;
                                idle = true;
                            }
                            return false;
                        }
                    } else {
                        if (cancelled) {
                            ready = true;
                            idle = true;
                        }
                        return false;
                    }
                } else {
                    if (DataCheckWiFi.checkResponseData(0x0f, 0x01, os, is, callback, cancelled)) {
                        return true;
                    } else {
                        if (cancelled) {
                            ready = true;
                            idle = true;
                        }
                        return false;
                    }
                }
            } catch (IOException e) {
                // An IOException from writeLines ends the page with false. Without a cancel, and
                // when a callback exists, the listener is also re-enabled.
                if (cancelled) {
                    ready = true;
                    idle = true;
                    return false;
                }
                if (callback != null) {
                    LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-打印发送数据io异常-打印机断开连接");
                    SwitchState.getInstance().setEnabled(true);
                }
                return false;
            }
        } else {
            try {
                // 发送数据
                writeLines(data.get(0), os);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-发送完200行数据");
                // Follows the same ending rules as the multi-group branch, with the single
                // acknowledgement numbered 1.
                if (isEnd) {
                    boolean isEndResult = DataCheckWiFi.printCheckData200(os, is, callback, 1, cancelled);
                    if (isEndResult) {
                        if (DataCheckWiFi.checkResponseData(0x0f, 0x01, os, is, callback, cancelled)) {
                            return true;
                        } else {
                            if (cancelled) {
                                ready = true;
                                idle = true;
                            }
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    if (DataCheckWiFi.checkResponseData(0x0f, 0x01, os, is, callback, cancelled)) {
                        return true;
                    } else {
                        if (cancelled) {
                            ready = true;
                            idle = true;
                        }
                        return false;
                    }
                }
            } catch (IOException e) {
                if (cancelled) {
                    ready = true;
                    idle = true;
                    return false;
                }
                if (callback != null) {
                    LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-打印发送数据io异常-打印机断开连接");
                    SwitchState.getInstance().setEnabled(true);
                }
                return false;
            }
        }
    }


    /**
     * 将数据写入打印机
     *
     * @param data 要写入的数据包
     * @throws IOException io
     */
    public final void writeLines(List<List<Byte>> data, OutputStream os) throws IOException {
        // Unboxes each line of Byte values into a new byte array and writes it, pausing 1 ms
        // between lines. An InterruptedException is printed and ends the loop, leaving the rest of
        // the group unsent. An IOException propagates to sendPage, which turns it into a false
        // result.
        byte[] lines;
        try {
            for (int i = 0, size = data.size(); i < size; i++) {
                lines = new byte[data.get(i).size()];
                for (int j = 0, size1 = data.get(i).size(); j < size1; j++) {
                    lines[j] = data.get(i).get(j);
                }
                os.write(lines);
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return print head width in dots
     */
    @Override
    public int getPrintWidth() {
        // 384 dots at the 8 dots per mm of getDotsPerMm gives a 48 mm print width. The same 384 is
        // the bmpDot limit in bitmapToLines.
        return 384;
    }

    /**
     * @return dots per millimetre
     */
    @Override
    public float getDotsPerMm() {
        return 8f;
    }
}
