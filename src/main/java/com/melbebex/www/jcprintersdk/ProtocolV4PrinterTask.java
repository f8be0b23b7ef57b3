/*
 * Drives a print job on one printer protocol: it starts the job, sends each page's size, optional
 * RFID data and raster, then polls the printer's page counter to advance queued page tasks and
 * report progress. Printer-specific settings (head width, dots per millimetre, cutting side,
 * cutter and RFID flags) come from a config applied through applyConfig and are read by the page
 * and offset methods. sendPageInfo and the progress pollers share printState, pagePrintTask and
 * pendingTasks under stateLock, and serialize device traffic on DataSend.sendDataLock. Printer
 * error codes are remapped before being handed to handleException.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class ProtocolV4PrinterTask extends BasePrinterModel {
    private static final String TAG = "ProtocolV4PrinterTask";
    public static ProtocolV4PrinterTask instance;

    /**
     * Synchronized lazy singleton, so all callers share one job state and config.
     */
    public static synchronized ProtocolV4PrinterTask getInstance() {
        if (instance == null) {
            instance = new ProtocolV4PrinterTask();
        }
        return instance;
    }

    /**
     * Print head width in dots, returned by getPrintWidth and replaced by applyConfig.
     */
    public int width = 384;
    /**
     * Dots per millimetre: 8 until applyConfig sees a printer of 300 dpi or more.
     */
    public float dpiScale = 8f;
    public int cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
    /**
     * Offset used only when the RFID type is 2; other types get 0 from getRfidOffset.
     */
    public int rfidOffset = 8;
    public int printMode = 0;
    /**
     * Stays null until applyConfig runs; while it is null, hasCutter, isSuperRfid and page slicing
     * all read as off.
     */
    public ConfigBean config;

    @Override
    public int getPrintWidth() {
        return width;
    }


    /**
     * Writes EPC data only on super-RFID printers: a result of -3 throws 5120, and 0 returns after
     * logging success. Any other result, an IOException, or a printer without super RFID only logs
     * a failure, so printing continues.
     */
    public final void sendChildRfidData(byte[] rfidData){
        Logger.debug( TAG, "sendWriteRFID",ByteUtil.toHexLog(rfidData));
        try {
            if(isSuperRfid()){
                int rfidResult = DataSend.sendWriteRFID(rfidData, outputStream, inputStream, callback);
                if (rfidResult == -3) {
                    throw new JCPrinter.PrinterException(5120);
                } else if (rfidResult == 0) {
                    Logger.debug( TAG, "sendWriteRFID","success");
                    return;
                }
            }
        }catch (IOException e){
            // reported as a failure below
        }
        Logger.debug( TAG, "sendWriteRFID","fail");
    }

    /**
     * Sends one page in three steps: parameters and RFID under stateLock, raster data without the
     * lock, then the end-of-page command under stateLock again.
     */
    @Override
    public void sendPageInfo(PagePrintTask task) {
        // Cleared before any locking, so sendingIdle is true only once sendEndPage has run
        // for this page.
        sendingIdle = false;
        synchronized (stateLock) {
            Logger.debug( TAG, "sendPageInfo","获得printLock锁");
            // States 0, 3 and 4 make the page a no-op, so nothing is sent for a job in one of
            // those states.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug( TAG, "sendPageInfo","state： " + printState.get());
                return;
            }
            sendPageParams(task);
            byte[] rfidData = task.epcData;
            if (rfidData != null && rfidData.length > 0) {
                sendChildRfidData(rfidData);
            }
        }
        // The raster is sent outside stateLock, so the state can change while it is in flight;
        // this is why the state is checked again below.
        sendPrintData((RasterPage) task.page);
        synchronized (stateLock) {
            // sendEndPage runs only if the state is still not 0, 3 or 4. Otherwise the page is
            // left unfinished and sendingIdle stays false.
            if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                sendEndPage();
                sendingIdle = true;
                return;
            }
            Logger.debug( TAG, "sendPageInfo","state： " + printState.get());
        }
    }

    @Override
    public void sendPageParams(PagePrintTask task) {
        RasterPage bitmap = (RasterPage) task.page;
        // Pages at least maxPacket tall are sent as a single copy per batch. Shorter pages carry
        // the whole task quantity.
        int pagePrintCount = bitmap.height >= maxPacket ? 1 : task.quantity;
        // The last flag turns on slicing only when config.slicer starts with '1' and the page
        // itself is sliceable. A nonzero reply throws 5642.
        synchronized (DataSend.sendDataLock) {
            //设置画布大小，包括高度，宽度，一包的份数
            if (DataSend.sendPageSize(bitmap.height, bitmap.width, pagePrintCount, 0, config != null && !TextUtils.isEmpty(config.slicer) && config.slicer.charAt(0) == '1' && bitmap.sliceable, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * The returned value is used raw by computeOffsets, which halves it for each side.
     */
    public int getRfidOffset(int rfidType) {
        if(rfidType == 2){
            return rfidOffset;
        }
        return 0;
    }

    public void setRfidOffset(int rfidOffset) {
        this.rfidOffset = rfidOffset;
    }

    public void setPrintMode(int mode) {
        this.printMode = mode;
    }

    /**
     * When the state is already 1, the start command is skipped by short-circuit and only the
     * state is set again. Otherwise a nonzero reply to the start command, which carries the total
     * quantity, colour and print mode, throws 2306.
     */
    @Override
    public void sendStartJob() {
        if (printState.get() != 1 && 0 != DataSend.printStartInstructionSendV5(outputStream, inputStream, totalQuantityOfPrints, color,printMode)) {
            throw new JCPrinter.PrinterException(2306);
        }
        Logger.info( TAG, "sendPrintStart","设置为PRINT_STATE_START");
        printState.set(1);
    }

    /**
     * Applies one page-progress reply to the current task without the state or timeout checks of
     * checkPrintProgress. A reply without the header, failing the 0xAA 0xAA tail check, or too
     * short to read ends up changing nothing.
     */
    @Override
    public void pauseWaitPage() {
        if (pagePrintTask != null){
            synchronized (DataSend.sendDataLock) {
                byte[] pauseInfo = DataSend.printWaitPageNumber(outputStream, inputStream);
                int pauseIndex = DataResloveUtil.getByteIndexOf(pauseInfo, PrinterConstants.PAGE_PROGRESS_HEADER);
                if (pauseIndex != -1) {
                    int pageNew;
                    try {
                        if (pauseInfo.length >= pauseIndex + 6) {
                            // Page counter is big-endian in bytes 4 and 5 after the header, e.g.
                            // 0x01 0x02 gives 256 + 2 = 258. Byte 3 holds the child length, which
                            // places the two tail bytes.
                            pageNew = (pauseInfo[pauseIndex + 4] << 8) + ByteUtil.byte2int(pauseInfo[pauseIndex + 5]);
                            byte pageChildLength = pauseInfo[pauseIndex + 3];
                            //包尾校验，包完整才处理
                            if (pauseInfo[pauseIndex + pageChildLength + 5] == (byte) 0xAA && pauseInfo[pauseIndex + pageChildLength + 6] == (byte) 0xAA) {
                                // The gap between the new and the last counter is the number of
                                // pages printed since the last reply: lastPage 3 and pageNew 5
                                // mark two prints and lower totalQuantityOfPrints by 2.
                                if (pageNew != lastPage) {
                                    Logger.info( TAG, "pauseWaitPage", "page:" + pageNew + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(pauseInfo));

                                    //上个包和当前包的差值，看下打印中断了几张，调用打印一样的次数然后减去，保证数据一致
                                    int lastPageNum = pageNew - lastPage;
                                    lastPage = pageNew;
                                    Logger.info( TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);
                                    //设置回调

                                    for (int i = 0; i < lastPageNum; i++) {
                                        pagePrintTask.markPrinted();
                                        totalQuantityOfPrints--;
                                        Logger.info( TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                        SystemClock.sleep(10L);
                                        HashMap<String, Object> extras = new HashMap<>();
                                        extras.put("time", 0);
                                        // With super RFID and a child length over 8, byte 12 gives
                                        // the RFID length and the tag bytes follow from byte 13.
                                        // The tags are attached only when the reply is long enough
                                        // to hold them.
                                        if (isSuperRfid() && pageChildLength > 8) {
                                            int rfidLength = pauseInfo[pauseIndex + 12];
                                            if (rfidLength > 0 && pauseInfo.length > pauseIndex + 12 + rfidLength + 1) {
                                                String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(pauseInfo, pauseIndex + 13, pauseIndex + 13 + rfidLength));
                                                Logger.info( TAG, "waitProgress", "   rfids:" + rfids);
                                                if (!TextUtils.isEmpty(rfids)) {
                                                    extras.put("rfid", rfids);
                                                    extras.put("carbonUsed", ((RasterPage) pagePrintTask.page).heightMm);
                                                }
                                            }
                                        }
                                        onPageProgress(extras, pauseInfo, pauseIndex, pageChildLength);
                                        postProgressExtras(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy(), extras);

                                        if (hasCutter()) {
                                            // Rotations of 90 and 270 use widthMm. All
                                            // other rotations use heightMm.
                                            postRibbonUsed(
                                                    ((RasterPage) pagePrintTask.page).orientation != 90 && ((RasterPage) pagePrintTask.page).orientation != 270
                                                    ? ((RasterPage) pagePrintTask.page).heightMm : ((RasterPage) pagePrintTask.page).widthMm);
                                        }
                                        //是否最终打印完成，打印完成调用回调，移除没用的对象。
                                        if (pagePrintTask.isFinished()) {
                                            // A finished task leaves the queue, and the next
                                            // queued task, if there is one, becomes current.
                                            pendingTasks.remove(pagePrintTask);
                                            if (pendingTasks.size() > 0) {
                                                pagePrintTask = pendingTasks.get(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // incomplete response, nothing to update
                    }
                }
            }
        }
    }


    /**
     * The cutter flag is the second character of printerModel.
     */
    public boolean hasCutter(){
        return config != null && !TextUtils.isEmpty(config.printerModel) && config.printerModel.charAt(1) == '1';
    }

    /**
     * The super-RFID flag is the first character of superRfid.
     */
    public boolean isSuperRfid(){
        return config != null && !TextUtils.isEmpty(config.superRfid) && config.superRfid.charAt(0) == '1';
    }

    @Override
    public float getDotsPerMm() {
        return dpiScale;
    }

    /**
     * Polls the printer once. It returns true when the job state is 0, 3 or 4, when communication
     * is judged lost, or when an error is reported, and false otherwise. Calls are synchronized,
     * so the counters and the task queue are updated by one poll at a time.
     */
    @Override
    public synchronized boolean checkPrintProgress(boolean checkLimit) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        Logger.debug( TAG, "waitProgress","开始发送数据a3");
        byte[] printResponse = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (printResponse == null){
            PrinterConstants.communicationLost = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else if (Arrays.equals(printResponse, new byte[printResponse.length])) {
            emptyCount++;
            Logger.debug( TAG, "waitProgress","emptyCount:"+ emptyCount);
            if (emptyCount >= 5){
                PrinterConstants.communicationLost = true;
                handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        // The state may have changed during the exchange or in handleException, so it is checked
        // again before parsing.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        int pageIndex = DataResloveUtil.getByteIndexOf(printResponse, PrinterConstants.PAGE_PROGRESS_HEADER);
        if (pageIndex != -1) {
            try{
                // Bytes 0x55 0x55 0xB3 must start the progress packet. Reads past the end of the
                // reply throw IndexOutOfBoundsException, which skips to the error-report check.
                if (printResponse[pageIndex] == 0x55 && printResponse[pageIndex + 1] == 0x55 && printResponse[pageIndex + 2] == (byte) 0xB3) {

                    byte pageChildLength = printResponse[pageIndex + 3];
                    if (printResponse[pageIndex + pageChildLength + 5] == (byte) 0xAA && printResponse[pageIndex + pageChildLength + 6] == (byte) 0xAA) {   //包尾校验，包完整才处理

                        if (printResponse.length >= pageIndex + 8) {
                            // Spare packet count is the unsigned big-endian value of bytes 8 and
                            // 9.
                            sparePacket = (ByteUtil.byte2int(printResponse[pageIndex + 8]) << 8);
                            sparePacket += ByteUtil.byte2int(printResponse[pageIndex + 9]);
                            Logger.debug( TAG, "waitProgress","sparePacket is " + sparePacket);
                        }
                        if (printResponse.length >= pageIndex + 6) {
                            int pageNew = (printResponse[pageIndex + 4] << 8) + ByteUtil.byte2int(printResponse[pageIndex + 5]);
                            int batch = ByteUtil.byte2int(printResponse[pageIndex + 6]);
                            // A change in the batch byte or the page counter resets waitCount, so
                            // only replies with no change count toward the timeout.
                            if(batch != lastPageIndex){
                                lastPageIndex = batch;
                                waitCount = 0;
                            }
                            if (pageNew != lastPage) {
                                waitCount = 0;
                                Logger.info( TAG, "waitProgress", "page:" + pageNew + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(printResponse));

                                //上个包和当前包的差值，看下打印中断了几张，调用打印一样的次数然后减去，保证数据一致
                                int lastPageNum = pageNew - lastPage;
                                lastPage = pageNew;
                                Logger.info( TAG, "waitProgress", "   设置lastPage:" + lastPage);
                                //设置回调

                                if (pagePrintTask != null){
                                    // Stops once the last pending task is done and cleared below.
                                    for (int i = 0; i < lastPageNum && pagePrintTask != null; i++) {
                                        pagePrintTask.markPrinted();
                                        totalQuantityOfPrints--;
                                        Logger.info( TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                        SystemClock.sleep(10L);
                                        HashMap<String, Object> extras = new HashMap<>();
                                        extras.put("time", 0);
                                        if (isSuperRfid() && pageChildLength > 8) {
                                            int rfidLength = printResponse[pageIndex + 12];
                                            if (rfidLength > 0 && printResponse.length > pageIndex + 12 + rfidLength + 1) {
                                                String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(printResponse, pageIndex + 13, pageIndex + 13 + rfidLength));
                                                Logger.info( TAG, "waitProgress", "   rfids:" + rfids);
                                                if (!TextUtils.isEmpty(rfids)) {
                                                    extras.put("rfid", rfids);
                                                    extras.put("carbonUsed", ((RasterPage) pagePrintTask.page).heightMm);
                                                }
                                            }
                                        }
                                        onPageProgress(extras, printResponse, pageIndex, pageChildLength);
                                        postProgressExtras(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy(), extras);

                                        if (hasCutter()) {
                                            postRibbonUsed(
                                                    ((RasterPage) pagePrintTask.page).orientation != 90 && ((RasterPage) pagePrintTask.page).orientation != 270
                                                            ? ((RasterPage) pagePrintTask.page).heightMm : ((RasterPage) pagePrintTask.page).widthMm);
                                        }
                                        //是否最终打印完成，打印完成调用回调，移除没用的对象。
                                        if (pagePrintTask.isFinished()) {
                                            pendingTasks.remove(pagePrintTask);
                                            if (pendingTasks.size() > 0) {
                                                pagePrintTask = pendingTasks.get(0);
                                            } else {
                                                // When the queue is empty, the current task is
                                                // cleared under stateLock, which ends this loop. A
                                                // task queued meanwhile is picked up.
                                                synchronized (stateLock) {
                                                    if (pagePrintTask != null) {
                                                        pagePrintTask = null;
                                                    }
                                                    if (pendingTasks.size() > 0) {
                                                        pagePrintTask = pendingTasks.get(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        // 打印机上报的错误码
                        if (printResponse.length >= pageIndex + 11) {
                            // Byte 11 is stored as printerStatus. Byte 10, when positive, is an
                            // error that is shifted into the high byte, e.g. 0x11 becomes 4352.
                            printerStatus = printResponse[pageIndex + 11];
                        }
                        if (printResponse.length >= pageIndex + 10 && printResponse[pageIndex + 10] > 0) {
                            handlePrinterError(new JCPrinter.PrinterException(printResponse[pageIndex + 10] << 8));
                            return true;
                        }
                    } else {
                        Logger.debug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(printResponse));
                        // An incomplete packet counts toward the timeout only while printing is in
                        // state 1 and checkLimit is set.
                        if (printState.get() == 1 && checkLimit){
                            waitCount ++ ;
                        }
                        return false;
                    }
                }
            }catch (IndexOutOfBoundsException e){
                // truncated response: continue with the error report check
            }

        }
        // Error-report packets start 0x55 0x55 0xDB, and their code is byte 4 shifted left by 8.
        int errorIndex = DataResloveUtil.getByteIndexOf(printResponse, PrinterConstants.ERROR_REPORT_HEADER);
        if (errorIndex != -1 && printResponse.length > errorIndex + 4 && printResponse[errorIndex] == 0x55 && printResponse[errorIndex + 1] == 0x55 && printResponse[errorIndex + 2] == (byte) 0xDB) {
            handleException(new JCPrinter.PrinterException(printResponse[errorIndex + 4] << 8));
            return true;
        }

        // Replies that bring neither a new page nor an error count toward the timeout, under the
        // same state and checkLimit condition.
        if (printState.get() == 1 && checkLimit){
            waitCount ++ ;
        }
        // Throws 5644 once waitCount goes over pageHeightLimit.
        if (waitCount > pageHeightLimit){
            Logger.debug( TAG, "waitProgressAlways","超时抛出异常：");
            PrinterConstants.communicationLost = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    /**
     * Each incoming code is remapped at most once, since the branches are exclusive. For example,
     * 4352 becomes 3840 and is not then taken on to 3072. Codes not listed pass through unchanged.
     */
    @Override
    public void handlePrinterError(JCPrinter.PrinterException e) {
        //转换错误码
        if (e.errorCode == 4352){
            e.errorCode = 3840;
        } else if (e.errorCode == 3584){
            e.errorCode = 3328;
        } else if (e.errorCode == 3840){
            e.errorCode = 3072;
        } else if (e.errorCode == 2560){
            e.errorCode = 5120;
        } else if (e.errorCode == 5120){
            e.errorCode = 12800;
        } else if (e.errorCode == 5376){
            e.errorCode = 13056;
        } else if (e.errorCode == 5632){
            e.errorCode = 13312;
        } else if (e.errorCode == 5888){
            e.errorCode = 13568;
        }
        handleException(e);
    }

    /**
     * Rejects a bitmap shorter than the RFID offset along the feed axis: width is checked for
     * rotations 90 and 270, and height for all other rotations.
     */
    @Override
    public int[] computeOffsets(int rfidType,int rotateDegree, double bitmapWidth, double bitmapHeight) {
        int trimmingSize = BitmapFileUtils.getTrimming(rotateDegree, (int) bitmapWidth, (int) bitmapHeight, cuttingPosition, getPrintWidth());
        int offset = getRfidOffset(rfidType);
        //校验打印框的尺寸是否小于RFID偏移的尺寸
        if(rotateDegree == 90 || rotateDegree == 270){
            if(bitmapWidth < offset){
                throw new JCPrinter.PrinterException(6148);
            }
        }else{
            if(bitmapHeight < offset){
                throw new JCPrinter.PrinterException(6145);
            }
        }

        // Returns {offset/2, trim, offset/2, trim} with the trim kept only on the cut side, e.g.
        // offset 8, trim 10 and right cutting give {4, 10, 4, 0}. Halving uses integer division,
        // so an offset of 7 gives 3 on each side.
        if (trimmingSize > 0) {
            if(cuttingPosition == BitmapFileUtils.CUTTING_POSITION_RIGHT){
                return new int[]{offset/2,trimmingSize, offset/2,0};
            }else if(cuttingPosition == BitmapFileUtils.CUTTING_POSITION_LEFT){
                return new int[]{offset/2,0,offset/2,trimmingSize};
            }else {
                return new int[]{offset/2,trimmingSize, offset/2, trimmingSize};
            }

        } else {
            return new int[]{offset/2,0, offset/2,0};
        }
    }

    /**
     * Must run before printing for the cutter, RFID and slicing flags to take effect.
     */
    public void applyConfig(ConfigBean config) {
        this.width = config.printerWidth;
        this.cuttingPosition = config.printerPosition;
        // Positions 1, 2 and 3 map to left, both sides and right. Any other value is kept as given
        // in cuttingPosition.
        if (config.printerPosition == 1) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_LEFT;
        } else if (config.printerPosition == 2) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        } else if (config.printerPosition == 3) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        }
        this.config = config;
        // Values are dots per millimetre: 11.81 matches 300 dpi, since 300 / 25.4 is about 11.81,
        // and 8 is used below 300.
        if (config.printerDpi < 300) {
            this.dpiScale = 8f;
        }else {
            this.dpiScale = 11.81f;
        }
    }
}
