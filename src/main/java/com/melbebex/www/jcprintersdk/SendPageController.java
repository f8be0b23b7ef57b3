/*
 * Print logic for a 672-dot, 11.81 dots/mm model. generatePageData checks and rewrites the label
 * margins in the job JSON before the inherited page building runs. sendPageInfo turns each
 * rendered page into page-start, size, data and end-page packets. checkPrintProgress and
 * pauseWaitPage poll the printer's page counter and step pagePrintTask through pendingTasks,
 * posting progress and ribbon use for each printed page. printState values 0, 3 and 4 stop each
 * entry point early.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：打印宽度672点（11.81点/毫米）机型的打印业务逻辑
 */
public class SendPageController extends ProtocolV3PrinterTask {

    public static final String TAG = "SendPageController";

    /**
     * Uses the inherited packetSize and this model's 672-dot width; the crop and normal flags pass
     * through unchanged.
     */
    @Override
    public RasterPage createPageTask(byte[] data, int pageWidth, int pageHeight, boolean isCrop, boolean isNormal) {
        return RasterPageBuilder.build(data, pageWidth, pageHeight, packetSize, getPrintWidth(), isCrop, isNormal);
    }

    @Override
    public int getPrintWidth() {
        return 672;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

    /**
     * The two-side trimming is clamped to zero or more and placed at indexes 1 and 3. Indexes 0
     * and 2 are always 0, and paperType is not used.
     */
    @Override
    public int[] computeOffsets(int paperType, int orientation, double labelWidth, double labelHeight) {
        int offset = BitmapFileUtils.getTrimming(orientation, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        offset = offset > 0 ? offset : 0;

        return new int[]{0, offset, 0, offset};
    }

    public static volatile SendPageController instance;

    /**
     * Double-checked lazy singleton; the field is volatile, so the unlocked check never sees a
     * partly built instance.
     */
    public static SendPageController getInstance() {
        if (instance == null) {
            synchronized (SendPageController.class) {
                if (instance == null) {
                    instance = new SendPageController();
                }
            }
        }
        return instance;
    }

    /**
     * Dot height of the page most recently sent, after blank top and bottom rows are removed; it
     * is 36 for a blank placeholder. It feeds the size packet and the ribbon length reported for
     * each printed page.
     */
    public int pageLength;

    /**
     * Stores printQuantity on the inherited field, rewrites the margin array in place and
     * delegates with the new JSON. Any failure, including 5376 from applyMarginConfig, is caught
     * here, so the caller sees state 3, error 6656 and a null result rather than 5376.
     */
    @Override
    public Object generatePageData(String labelJson, String jsonStr, int paperType) {
        String newJson;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject infoObject = jsonObject.getJSONObject("printerImageProcessingInfo");
            printQuantity = infoObject.getInt("printQuantity");

            double labelWidth = infoObject.getDouble("width");
            double labelHeight = infoObject.getDouble("height");
            // Orientation is optional; 0 keeps width and height unswapped in the margin check.
            int orientation = infoObject.has("orientation") ? infoObject.getInt("orientation") : 0;

            applyMarginConfig(orientation, infoObject, labelWidth, labelHeight);

            jsonObject.put("printerImageProcessingInfo", infoObject);
            newJson = jsonObject.toString();
        } catch (Exception e) {
            printState.set(3);
            callback.onError(6656);
            return null;
        }
        return super.generatePageData(labelJson, newJson, paperType);
    }


    /**
     * 开始发送页信息
     */
    @Override
    public void sendPageInfo(PagePrintTask printJob) {
        // stateLock is held for the header packets and again for the end packet, but not during
        // the data transfer. A stop that happens during the transfer is caught by the second state
        // check, and then no end-page packet is sent.
        printingStarted = true;
        RasterPage needSendData = null;

        synchronized (stateLock) {
            Logger.debug(TAG, "sendPageInfo", "获得printLock锁");

            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            RasterPage pageData = (RasterPage) printJob.page;
            byte[] renderedStrip = pageData.data;
            int topBlank = RasterPageBuilder.getBlankTop(renderedStrip, pageData.width);
            int bottomBlank = RasterPageBuilder.getBlankEnd(renderedStrip, pageData.width);
            // Example: a 400-row strip with 20 blank rows on top and 30 at the bottom gives
            // pageLength 350.
            int blankPixels = topBlank + bottomBlank;
            Logger.debug(TAG, "sendPageInfo", "pageData.pageWidth:" + pageData.width + "    dataBlankMarginTop:" + topBlank + "    dataBlankMarginEnd:" + bottomBlank);
            pageLength = pageData.height - blankPixels;

            // A bottom-blank count equal to the height means every row is blank. A 36-row
            // placeholder of width 0x1e is sent instead, and topBlank is zeroed so the margin
            // falls back to mm2Pix(2.0).
            if (pageData.height == bottomBlank) {
                List<List<List<Byte>>> pageBlock = new ArrayList<>();
                pageLength = 0x24;
                List<List<Byte>> blankRow = new ArrayList<>();
                topBlank = 0;
                blankRow.add(RasterPageBuilder.createLine(0x24, (byte) 0x00, (byte) 0x00));
                pageBlock.add(blankRow);
                needSendData = RasterPageBuilder.build(pageBlock);
                needSendData.height = 0x24;
                needSendData.width = 0x1e;
            } else {
                needSendData = createPageTask(renderedStrip, pageData.width, pageData.height, true, true);
                // The height is overwritten with the trimmed length so it matches the size packet.
                needSendData.height = pageLength;
            }

            // The page-start packet must precede the size packet, whose top margin is at least 2
            // mm in dots; data and end page follow.
            sendPageStart();
            sendPage(needSendData, pageLength, Math.max(topBlank, mm2Pix(2.0)), printJob.quantity);
        }

        // 发送实际的打印内容（可能是真实页或占位页）
        sendPrintData(needSendData);

        synchronized (stateLock) {
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug(TAG, "sendPageInfo", "state： " + printState.get()); // 读取当前打印状态并记录
                return;
            }

            sendEndPage();
        }
    }


    /**
     * Runs one poll of the page counter. Returns true when waiting should stop: a terminal state,
     * a reported error, or five empty replies in a row. Returns false to poll again, and throws
     * 5644 once waitCount exceeds pageHeightLimit.
     */
    @Override
    public synchronized boolean checkPrintProgress(boolean needCount) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        Logger.debug(TAG, "waitProgress", "开始发送数据a3：" + printState.get());
        byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (response == null) {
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

        // The state is read again after the exchange, and a terminal state now returns false.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        int index = DataResloveUtil.getByteIndexOf(response, PrinterConstants.PAGE_NUMBER_HEADER);
        if (index != -1) {
            try {
                // Page frame: 0x55 0x55 0xb3, a length byte at offset 3, and 0xaa 0xaa at offsets
                // length+5 and length+6. For example, length 8 puts the trailer at offsets 13 and
                // 14.
                if (response[index] == (byte) 0x55 && response[index + 1] == (byte) 0x55 && response[index + 2] == (byte) 0xb3) {
                    byte gucLen = response[index + 3];
                    if (response[index + gucLen + 5] == (byte) 0xaa && response[index + gucLen + 6] == (byte) 0xaa) {
                        if (response.length >= index + 10) {
                            // Offsets 8 and 9 hold the spare packet count, high byte first, so
                            // 0x01 0x2c gives 300.
                            sparePacket = ByteUtil.byte2int(response[index + 8]) << 8;
                            sparePacket += ByteUtil.byte2int(response[index + 9]);
                            Logger.debug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                        }

                        if (response.length >= index + 7) {
                            // Offsets 4 and 5 hold the printed-page counter and offset 6 holds a
                            // page index; a change in either resets waitCount.
                            int page = (response[index + 4] << 8);
                            page += ByteUtil.byte2int(response[index + 5]);

                            int pageIndex = ByteUtil.byte2int(response[index + 6]);
                            if (pageIndex != lastPageIndex) {
                                lastPageIndex = pageIndex;
                                waitCount = 0;
                            }


                            if (page != lastPage) {
                                waitCount = 0;
                                Logger.info(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));

                                // Example: lastPage 3 and page 5 give a difference of 2, so the
                                // loop below runs twice.
                                int difference = page - lastPage;
                                lastPage = page;
                                Logger.info(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                                if (pagePrintTask != null) {
                                    // Each newly printed page advances the task once. If the
                                    // printer jumped by several pages, one progress event is still
                                    // posted for each page, while a task is left to advance.
                                    for (int i = 0; i < difference && pagePrintTask != null; i++) {
                                        pagePrintTask.printOnePage();
                                        totalQuantityOfPrints--;
                                        Logger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        HashMap<String, Object> progressData = new HashMap<>();
                                        progressData.put("time", 0);
                                        onPageProgress(progressData, response, index, gucLen);

                                        postProgressExtras(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy(), progressData);

                                        postRibbonUsed(pixToMm(pageLength));
                                        // A finished task is removed and the next pending task
                                        // replaces it. When no tasks are left, the current task is
                                        // cleared under stateLock, and pendingTasks is read again
                                        // there.
                                        if (pagePrintTask.isFinished()) {
                                            pendingTasks.remove(pagePrintTask);
                                            if (pendingTasks.size() > 0) {
                                                pagePrintTask = pendingTasks.get(0);
                                            } else {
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

                        if (response.length >= index + 12) {
                            printerStatus = response[index + 11];
                        }

                        // A nonzero byte at offset 10 becomes the error code's high byte: 0x0e
                        // gives 3584, which handlePrinterError maps to 3328.
                        if (response.length >= index + 11 && response[index + 10] > 0x00) {
                            handlePrinterError(new PrinterException(response[index + 10] << 8));
                            return true;
                        }
                    } else {
                        Logger.debug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(response));
                        // A bad trailer is treated as an incomplete frame and counts toward the
                        // timeout only in state 1 with needCount set.
                        if (printState.get() == 1 && needCount) {
                            waitCount++;
                        }
                        return false;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // 数据越界时继续检查错误包
            }
        }

        // Error frame: 0x55 0x55 0xdb, with the code's high byte at offset 4. This code goes to
        // handleException without the mapping in handlePrinterError.
        index = DataResloveUtil.getByteIndexOf(response, PrinterConstants.ERROR_HEADER);
        if (index != -1) {
            if (response.length > index + 4 && response[index] == (byte) 0x55 && response[index + 1] == (byte) 0x55 && response[index + 2] == (byte) 0xdb) {
                handleException(new PrinterException(response[index + 4] << 8));
                return true;
            }
        }

        // Polls without page progress count only while the state is 1 and needCount is true; a
        // page or index change resets the count.
        if (printState.get() == 1 && needCount) {
            waitCount++;
        }

        if (waitCount > pageHeightLimit) {
            Logger.debug(TAG, "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.communicationLost = true;
            throw new PrinterException(5644);
        }
        return false;
    }


    @Override
    public Object generatePageData(int paperType, byte[] data, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int printQuantity) {
        // Top and bottom minimums are clamped to 2 and then converted from mm to dots here. Left
        // and right pass through unchanged.
        return super.generatePageData(paperType, data, width, height, mm2Pix(Math.max(marginTop, 2)), marginLeft, mm2Pix(Math.max(marginBottom, 2)), marginRight, printQuantity);

    }

    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float width, float height, int top, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        // In the bitmap variant, top and bottom are clamped to at least 2 with no conversion.
        return super.generatePageData(orientation, bitmap, width, height, top, Math.max(marginTop, 2), marginLeft, Math.max(marginBottom, 2), marginRight);
    }

    /**
     * Pages at least maxPacket tall are announced with quantity 1. sendDataLock keeps this packet
     * from interleaving with the counter query in pauseWaitPage. A nonzero result raises 5642.
     */
    public void sendPage(RasterPage pageTask, int height, int marginTop, int quantity) {
        if (pageTask.height >= maxPacket) {
            quantity = 1;
        }
        synchronized (DataSend.sendDataLock) {
            int result = DataSend.sendPageSize(height, pageTask.width, quantity, marginTop, false, outputStream, inputStream, callback);
            if (result != 0) {
                throw new PrinterException(5642);
            }
        }
    }

    /**
     * Polls the page counter once and advances tasks as checkPrintProgress does, but reads no
     * spare-packet, status or error bytes. A missing header, short frame, bad trailer, unchanged
     * page or out-of-range read returns without changing anything.
     */
    @Override
    public void pauseWaitPage() {
        if (pagePrintTask == null) {
            return;
        }

        synchronized (DataSend.sendDataLock) {
            byte[] flag = DataSend.printWaitPageNumber(outputStream, inputStream);
            int index = DataResloveUtil.getByteIndexOf(flag, PrinterConstants.PAGE_NUMBER_HEADER);
            if (index == -1) {
                return;
            }

            try {
                // This check only covers offsets up to 5; trailer reads beyond the array end up in
                // the IndexOutOfBoundsException handler, which returns.
                if (flag.length < index + 6) {
                    return;
                }

                int page = (flag[index + 4] << 8);
                page += ByteUtil.byte2int(flag[index + 5]);

                byte packetLength = flag[index + 3];
                if (flag[index + packetLength + 5] != (byte) 0xaa) {
                    return;
                }
                if (flag[index + packetLength + 6] != (byte) 0xaa) {
                    return;
                }

                if (page == lastPage) {
                    return;
                } else {
                    Logger.info(TAG, "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(flag));

                    int difference = page - lastPage;
                    lastPage = page;
                    Logger.info(TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);

                    for (int i = 0; i < difference && pagePrintTask != null; i++) {
                        pagePrintTask.printOnePage();
                        totalQuantityOfPrints--;
                        Logger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        HashMap<String, Object> progressData = new HashMap<>();
                        progressData.put("time", 0);
                        onPageProgress(progressData, flag, index, packetLength);

                        postProgressExtras(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy(), progressData);

                        postRibbonUsed(pixToMm(pageLength));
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

            } catch (IndexOutOfBoundsException e) {
                return;
            }
        }
    }


    /**
     * Only 3584, 3840 and 2560 are remapped, to 3328, 3072 and 5120; other codes pass through
     * unchanged.
     */
    @Override
    public void handlePrinterError(PrinterException e) {
        // 转换为对应的通用错误码
        if (e.errorCode == 3584) {
            e.errorCode = 3328;
        } else if (e.errorCode == 3840) {
            e.errorCode = 3072;
        } else if (e.errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }


    /**
     * Divides by 11.81 and rounds up to two decimals: 350 dots is 29.636 mm, reported as 29.64.
     */
    public double pixToMm(double pix) {
        BigDecimal bigDecimal = new BigDecimal(pix / 11.81);
        return bigDecimal.setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * Margins are ordered top, right, bottom, left, in mm. There must be exactly four, none
     * negative. After a 90 or 270 swap, top plus bottom must be less than the height and right
     * plus left less than the width, or 5376 is thrown. Example: height 10 with top 4 and bottom 6
     * fails, since 10 <= 10.
     */
    public void applyMarginConfig(int orientation, JSONObject infoObject, double width, double height) throws JSONException {
        if (infoObject.has("margin")) {
            JSONArray margin = infoObject.getJSONArray("margin");
            if (margin.length() != 4) {
                throw new PrinterException(5376);
            }

            // 非法值判断
            for (int i = 0; i < margin.length(); i++) {
                if (margin.getDouble(i) < 0) {
                    throw new PrinterException(5376);
                }
            }

            // Trimming is computed from the unswapped size converted to dots.
            int offset = BitmapFileUtils.getTrimming(orientation, mm2Pix(width), mm2Pix(height), BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
            if (orientation == 90 || orientation == 270) {
                double temp = width;
                width = height;
                height = temp;
            }

            if (height <= margin.getDouble(0) + margin.getDouble(2) || width <= margin.getDouble(1) + margin.getDouble(3)) {
                throw new PrinterException(5376);
            }

            // Both branches raise top and bottom to at least 2 mm and keep left and right. The
            // array is edited in place, so infoObject already holds the result.
            if (offset <= 0) {
                for (int i = 0; i < margin.length(); i++) {
                    double mar = margin.getDouble(i);
                    if (mar < 2 && i % 2 == 0) {
                        mar = 2;
                    }
                    margin.put(i, mar);
                }
            } else {
                double top = margin.getDouble(0);
                top = Math.max(top, 2);
                double right = margin.getDouble(1);
                double bottom = margin.getDouble(2);
                bottom = Math.max(bottom, 2);
                double left = margin.getDouble(3);
                margin.put(0, top).put(1, right).put(2, bottom).put(3, left);
            }
        } else {
            JSONArray margin = new JSONArray();
            // With no margin given, the default is 2 mm at top and bottom, in mm as in the
            // caller-supplied case.
            double minMarginMm = 2.0;
            margin.put(minMarginMm).put(0).put(minMarginMm).put(0);
            infoObject.put("margin", margin);
        }
    }
}
