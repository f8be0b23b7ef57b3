/*
 * Drives a raster print job over the printer's streams and tracks its progress. sendPageInfo sends
 * page start, page parameters, optional RFID EPC data, the raster bytes and the end-of-page
 * command. checkPrintProgress and pauseWaitPage query the printer's page counter and parse the
 * reply. For each newly printed page they advance pagePrintTask, decrement totalQuantityOfPrints,
 * post progress extras and ribbon use, and move to the next entry of pendingTasks once a task
 * finishes. printState values 0, 3 and 4 stop this work; lastPage, waitCount and pagePrintTask are
 * shared between the sending and polling paths. The class also fixes the geometry: 864 dots wide
 * at 11.81 dots per mm.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class B32V3PrintTask extends ProtocolV3PrinterTask {

    /**
     * Created lazily by getInstance; volatile so a thread that reads a non-null reference also
     * sees a fully constructed object.
     */
    public static volatile B32V3PrintTask instance;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two instances.
     */
    public static B32V3PrintTask getInstance() {
        if (null == instance) {
            synchronized (B32V3PrintTask.class) {
                if (null == instance) {
                    instance = new B32V3PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the EPC bytes through DataSend. A result of -3 is raised as PrinterException(5120) and
     * 0 logs success. Any other result, or an IOException, only logs "fail" and returns normally.
     */
    public final void writeRfid(byte[] data) {
        Logger.debug("B32V3PrintTask", "sendWriteRFID", ByteUtil.toHexLog(data));
        try {
            int result = DataSend.sendWriteRFID(data, outputStream, inputStream, callback);
            if (result == -3) {
                throw new JCPrinter.PrinterException(5120);
            }
            if (result == 0) {
                Logger.debug("B32V3PrintTask", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException ioException) {
        }
        Logger.debug("B32V3PrintTask", "sendWriteRFID", "fail");
    }

    /**
     * printingStarted is set before any state check, so later progress replies post ribbon use.
     * Page start, parameters and RFID data are sent under stateLock. The raster bytes go out
     * without the lock, and the state is checked again before the end-of-page command, so a job
     * stopped during the transfer gets no end page.
     */
    @Override
    public void sendPageInfo(PagePrintTask printJob) {
        printingStarted = true;
        synchronized (stateLock) {
            Logger.debug("B32V3PrintTask", "sendPageInfo", "获得printLock锁");
            // In states 0, 3 and 4 the method returns before sending anything for this page.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug("B32V3PrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageParams(printJob);
            if (printJob.epcData != null && printJob.epcData.length > 0) {
                // RFID data is written only for these printer types
                if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                    writeRfid(printJob.epcData);
                }
            }
        }
        // The page must be a RasterPage; any other type fails here with a ClassCastException.
        RasterPage rasterPage = (RasterPage) printJob.page;
        sendPrintData(rasterPage);
        // The state is read again because it can change while the raster bytes are sent outside
        // the lock.
        synchronized (stateLock) {
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                Logger.debug("B32V3PrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    @Override
    public void pauseWaitPage() {
        if (pagePrintTask != null) {
            synchronized (DataSend.sendDataLock) {
                byte[] packet = DataSend.printWaitPageNumber(outputStream, inputStream);
                // -1 means the reply holds no page-number header, and the reply is ignored.
                int index = DataResloveUtil.getByteIndexOf(packet, PrinterConstants.PAGE_NUMBER_RESPONSE_HEADER);
                if (index == -1) {
                    return;
                }
                try {
                    // The page counter needs bytes up to index+5; shorter replies are ignored.
                    if (packet.length < index + 6) {
                        return;
                    }
                    // The counter is big-endian: high byte at index+4 (sign-extended, as it skips
                    // byte2int) and low byte at index+5 unsigned. For example 0x01, 0x2C gives 256
                    // + 44 = 300.
                    int page = (packet[index + 4] << 8) + ByteUtil.byte2int(packet[index + 5]);
                    int dataStart = packet[index + 3];
                    // The byte at index+3 is taken as the payload length, and the two 0xAA bytes
                    // at index+length+5 and index+length+6 must be present before the packet is
                    // trusted.
                    if (packet[index + dataStart + 5] != (byte) 0xAA || packet[index + dataStart + 6] != (byte) 0xAA) {
                        //包不完整
                        return;
                    }
                    if (page != lastPage) {
                        Logger.info("B32V3PrintTask", "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(packet));

                        // delta is the number of pages finished since the last reply: lastPage 3
                        // and page 5 give 2 advances. A smaller page gives a negative delta, so
                        // the loop does not run, but lastPage is still updated.
                        int delta = page - lastPage;
                        lastPage = page;
                        Logger.info("B32V3PrintTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                        // The loop also stops early when the queue empties and pagePrintTask
                        // becomes null.
                        for (int i = 0; i < delta && pagePrintTask != null; i++) {
                            pagePrintTask.advance();
                            totalQuantityOfPrints--;

                            Logger.info("B32V3PrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            SystemClock.sleep(10);
                            HashMap<String, Object> progressExtras = new HashMap<>();
                            progressExtras.put("time", 0);

                            if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                                // The RFID length byte at index+12 is read signed, so values 0x80
                                // and above fail the > 0 test. With index 0 and length 4 the
                                // packet must be longer than 17 bytes, and bytes 13 to 16 are
                                // copied.
                                int rfidLength = packet.length > index + 12 ? packet[index + 12] : 0;
                                if (rfidLength > 0) {
                                    int len = packet.length;
                                    if (len > (index + 13 + rfidLength)) {
                                        byte[] bytes = Arrays.copyOfRange(packet, index + 13, index + 13 + rfidLength);
                                        String rfids = ByteUtil.convertRFIDBytesToString(bytes);
                                        Logger.info("B32V3PrintTask", "waitProgress", "   rfids:" + rfids);
                                        if (!TextUtils.isEmpty(rfids)) {
                                            progressExtras.put("rfid", rfids);
                                            // carbonUsed always takes heightMm, whatever the
                                            // orientation, unlike the ribbon value posted below.
                                            progressExtras.put("carbonUsed", ((RasterPage) pagePrintTask.page).heightMm);
                                        }
                                    }
                                }
                            }

                            // A hook that is empty in this class; an override can add entries to
                            // progressExtras before they are posted.
                            onPageProgress(progressExtras, packet, index, dataStart);

                            postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex(), progressExtras);
                            if (printingStarted) {
                                RasterPage pageData = ((RasterPage) pagePrintTask.page);
                                // Ribbon use follows the page's feed length in mm: width when the page
                                // is rotated 90 or 270, height otherwise.
                                postRibbonUsed(((pageData.orientation == 90 || pageData.orientation == 270) ? pageData.widthMm : pageData.heightMm));
                            }
                            // A finished task is dropped and the next pending one takes over. If
                            // none is left, pagePrintTask is cleared, as in checkPrintProgress.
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
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
        }
    }

    @Override
    public synchronized boolean checkPrintProgress(boolean isPrinting) {
        if (printState.get() == 0 ||
                printState.get() == 3 ||
                printState.get() == 4) {
            return true;
        }
        Logger.debug("B32V3PrintTask", "waitProgress", "开始发送数据a3");
        byte[] packet = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A null reply marks communication as lost and reports COMMUNICATION_EXCEPTION.
        if (packet == null) {
            PrinterConstants.communicationLost = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else {
            // A reply of all zero bytes counts as empty. Five in a row end the wait with
            // COMMUNICATION_EXCEPTION, and any non-empty reply resets the count.
            byte[] emptyA3Query = new byte[packet.length];
            if (Arrays.equals(packet, emptyA3Query)) {
                ++emptyCount;
                Logger.debug("B32V3PrintTask", "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    PrinterConstants.communicationLost = true;
                    handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
        }
        // The state is read again after the query; if it is now 0, 3 or 4, the reply is not parsed
        // and false is returned.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        //解析查询数据
        int index = DataResloveUtil.getByteIndexOf(packet, PrinterConstants.PAGE_NUMBER_RESPONSE_HEADER);
        if (index != -1) {
            try {
                if (packet[index] == 0x55 && packet[index + 1] == 0x55 && packet[index + 2] == (byte) 0xB3) {
                    int dataStart = packet[index + 3];
                    if (packet[index + dataStart + 5] != (byte) 0xAA || packet[index + dataStart + 6] != (byte) 0xAA) {
                        Logger.debug("B32V3PrintTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(packet));
                        //包不完整
                        if (printState.get() == 1 && isPrinting) {
                            waitCount++;
                        }
                        return false;
                    }
                    // Free space is read only when the packet reaches index+9.
                    if (packet.length >= index + 10) {
                        // Free buffer space is big-endian and unsigned: 0x01, 0x00 gives 256.
                        sparePacket = ByteUtil.byte2int(packet[index + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(packet[index + 9]);
                        Logger.debug("B32V3PrintTask", "waitProgress", "sparePacket is " + sparePacket);
                    }

                    // Page progress needs bytes up to index+6.
                    if (packet.length >= index + 7) {
                        int page = (packet[index + 4] << 8) + ByteUtil.byte2int(packet[index + 5]);
                        int pageIndex = ByteUtil.byte2int(packet[index + 6]);
                        // A change in the page index at index+6 resets waitCount. Only polls that
                        // show no progress move the timeout forward.
                        if (pageIndex != lastPageIndex) {
                            lastPageIndex = pageIndex;
                            waitCount = 0;
                        }

                        if (page != lastPage) {
                            waitCount = 0;
                            Logger.info("B32V3PrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(packet));

                            // Same per-page advance as in pauseWaitPage: lastPage 3 and page 5
                            // give two advances, each with its own progress post.
                            int delta = page - lastPage;
                            lastPage = page;
                            Logger.info("B32V3PrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (pagePrintTask != null) {
                                for (int i = 0; i < delta && pagePrintTask != null; i++) {
                                    pagePrintTask.advance();
                                    totalQuantityOfPrints--;

                                    Logger.info("B32V3PrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> progressExtras = new HashMap<>();
                                    progressExtras.put("time", 0);

                                    if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                                        int rfidLength = packet.length > index + 12 ? packet[index + 12] : 0;
                                        if (rfidLength > 0) {
                                            int len = packet.length;
                                            if (len > (index + 13 + rfidLength)) {
                                                byte[] bytes = Arrays.copyOfRange(packet, index + 13, index + 13 + rfidLength);
                                                String rfids = ByteUtil.convertRFIDBytesToString(bytes);
                                                Logger.info("B32V3PrintTask", "waitProgress", "   rfids:" + rfids);
                                                if (!TextUtils.isEmpty(rfids)) {
                                                    progressExtras.put("rfid", rfids);
                                                    progressExtras.put("carbonUsed", ((RasterPage) pagePrintTask.page).heightMm);
                                                }
                                            }
                                        }
                                    }

                                    onPageProgress(progressExtras, packet, index, dataStart);
                                    postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex(), progressExtras);
                                    if (printingStarted) {
                                        RasterPage pageData = ((RasterPage) pagePrintTask.page);
                                        postRibbonUsed(((pageData.orientation == 90 || pageData.orientation == 270) ? pageData.widthMm : pageData.heightMm));
                                    }
                                    if (pagePrintTask.isFinished()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        } else {
                                            // With the queue empty, pagePrintTask is cleared under
                                            // stateLock, the same lock sendPageInfo holds.
                                            // pendingTasks is checked again inside the lock, so a
                                            // task queued after the size check still becomes
                                            // current.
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
                    // The status byte at index+11 is stored in printerStatus.
                    if (packet.length >= index + 12) {
                        printerStatus = packet[index + 11];
                    }
                    if (packet.length >= index + 11) {
                        // A positive error byte at index+10 is shifted into an error code and
                        // remapped by handlePrinterError. For example 0x11 becomes 0x1100, which
                        // is reported as 0x0F00.
                        if (packet[index + 10] > 0) {
                            handlePrinterError(new JCPrinter.PrinterException(packet[index + 10] << 8));
                            return true;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {

            }
        }
        // Also checked when no progress header was found. A 0x55 0x55 0xDB reply carries an error
        // byte at index2+4, which goes to handleException without remapping.
        int index2 = DataResloveUtil.getByteIndexOf(packet, PrinterConstants.ERROR_RESPONSE_HEADER);
        if (index2 != -1) {
            if (packet.length > index2 + 4) {
                if (packet[index2] == 0x55 && packet[index2 + 1] == 0x55) {
                    if (packet[index2 + 2] == (byte) 0xDB) {
                        //错误命令
                        handleException(new JCPrinter.PrinterException(packet[index2 + 4] << 8));
                        return true;
                    }
                }
            }
        }
        // Each poll that reaches here in state 1 with isPrinting true adds to waitCount. Passing
        // pageHeightLimit marks communication as lost and throws.
        if (printState.get() == 1 && isPrinting) {
            waitCount++;
        }
        if (waitCount > pageHeightLimit) {//超时抛异常
            Logger.debug("B32V3PrintTask", "waitProgressAlways", "超时抛异常：");
            PrinterConstants.communicationLost = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    /**
     * The chain tests the saved original code, so each code is remapped at most once: 0x1100
     * becomes 0x0F00 and does not go on to 0x0C00. Codes not listed pass to handleException
     * unchanged.
     */
    @Override
    public void handlePrinterError(JCPrinter.PrinterException e) {
        // Map device error codes to the SDK's error codes
        int errorCode = e.errorCode;
        if (errorCode == 0x1100) {
            e.errorCode = 0x0F00;
        } else if (errorCode == 0x0E00) {
            e.errorCode = 0x0D00;
        } else if (errorCode == 0x0F00) {
            e.errorCode = 0x0C00;
        } else if (errorCode == 0xA00) {
            e.errorCode = 0x1400;
        }
        handleException(e);
    }

    @Override
    public int[] computeOffsets(int paperType, int orientation, double width, double height) {
        int offset = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (offset > 0) {
            return new int[]{mm2Pix(getMarginMm(paperType)), offset, mm2Pix(getMarginMm(paperType)), offset};
        } else {
            return new int[]{mm2Pix(getMarginMm(paperType)), 0, mm2Pix(getMarginMm(paperType)), 0};
        }
    }

    @Override
    public void onPageProgress(HashMap progressExtras, byte[] packet, int index, int dataStart) {

    }

    /**
     * Only paper type 2 gives a 1 mm margin; every other type gives none.
     */
    public double getMarginMm(int paperType) {
        if (paperType == 2) {
            return 1.0;
        }
        return 0.0;
    }

    @Override
    public int getPrintWidth() {
        // 864 dots at 11.81 dots per mm is about 73 mm of printable width.
        return 864;
    }

    @Override
    public float getDotsPerMm() {
        // 11.81 dots per mm is about 300 dots per inch (11.81 × 25.4 ≈ 300).
        return 11.81F;
    }

}
