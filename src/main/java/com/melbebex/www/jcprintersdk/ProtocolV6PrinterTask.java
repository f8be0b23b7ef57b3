/*
 * Streams rasterized label pages to a printer over the job's input and output streams, pacing
 * every send against the free packet count the printer reports. sendPageParams chooses per page
 * between sending every row and sending only the rows diffPageData found changed since the
 * previous page. sendPrintData then writes raw bands through sendBand or, when config.maxCompress
 * is above zero, Minilzo-compressed blocks through sendCompressedPages. waitForSpace, waitIfPaused
 * and isCancelled gate each send, and pollPrintStatus reads the printer's replies to refresh
 * sparePacket, printerStatus and lastPage, complete finished page tasks and post progress. Page
 * data is written while holding DataSend.sendDataLock, and the waiting loops use stateLock.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.PressBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.ixlebex.printsdk.minilzo.Minilzo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProtocolV6PrinterTask extends ProtocolV4PrinterTask {
    /**
     * Shared instance, created on first use by getInstance.
     */
    public static ProtocolV6PrinterTask instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ProtocolV6PrinterTask getInstance() {
        if (instance == null) {
            instance = new ProtocolV6PrinterTask();
        }
        return instance;
    }

    /**
     * The last page that passed through diffPageData, which the next page is compared against;
     * startJob resets it to null.
     */
    public RasterPage previousPage;
    /**
     * Set per page by sendPageParams before the page is sent; true means every row is sent,
     * false means only the changed rows from diffRows.
     */
    public boolean wholePageMode = true;

    /**
     * True from the start of sendPrintData until the first band or block is sent; while it is
     * true, waitForSpace trusts sparePacket without polling again.
     */
    public boolean pageStart = true;

    @Override
    public void sendPrintData(RasterPage data) {
        // Refreshes sparePacket and page progress before the page starts, which is what lets
        // waitForSpace skip its own poll while pageStart is true.
        checkPrintProgress(true);
        pageStart = true;
        // Needs room for at least one packet. While firstPageFlag is set this returns at once, so
        // the first page never waits; a cancel result is not used here but is caught by the next
        // check.
        waitForSpace(1);
        waitIfPaused();
        if (isCancelled()){
            return;
        }
        if (wholePageMode) {
            // The compressed path sends every row as blocks and returns, so the band loop below is
            // skipped.
            if (config.maxCompress > 0) {
                sendCompressedPages(data.rows, config.maxCompress, false);
                return;
            }
            // Rows of the page height not yet covered by a band whose checkLine result was 1.
            int remainder = data.height;
            Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "pageHeight is " + remainder);
            int bandNo = 1;
            for (RasterPage.PageRow row : data.rows) {
                sendingIdle=false;

                // Each band waits for as much room as it has packets.
                int needPacket =row.packets.length;
                waitForSpace(needPacket);
                waitIfPaused();
                if (isCancelled()){
                    return;
                }
                synchronized (DataSend.sendDataLock) {
                    try {
                        Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "生成包数据前： ");
                        // Target line count for checkLine: with packetSize 100 and a 250-row page,
                        // bands 1 and 2 give 100 and 200, and once remainder drops to 50 (below
                        // packetSize) band 3 gives the full height 250.
                        int lines = bandNo * packetSize;
                        if (remainder < packetSize) {
                            lines = data.height;
                        }
                        // remainder shrinks only when sendBand's checkLine result is 1, so other
                        // results keep the next band's target on the bandNo * packetSize rule.
                        int pageState = sendBand(row, lines);
                        // Lowers the local room estimate by packetSize for each band, so later
                        // waits see less space until a poll refreshes sparePacket.
                        sparePacket -= packetSize;
                        Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                        if (pageState == 1) {
                            remainder = remainder - packetSize;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // a failed write fails the page, so its end is not sent
                        throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                    }
                }
                // After the first band, later waitForSpace calls poll the printer instead of
                // trusting the count from the start of the page.
                pageStart = false;
                bandNo++;
            }
        } else {
            try {
                if (config.maxCompress > 0) {
                    sendCompressedPages(data.diffRows, config.maxCompress, true);
                    return;
                }
                // Running end line of the changed rows sent so far: row sizes 3 then 5 give
                // targets 3 and 8.
                int lastLine = 0;
                for (RasterPage.PageRow row : data.diffRows) {
                    lastLine += row.size;
                    Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "diffSize is " + lastLine);
                    sendingIdle=false;
                    // In diff mode the room needed is the row's size, and a true result from
                    // waitForSpace (cancelled) stops the page at once.
                    if (waitForSpace(row.size)||isCancelled()){
                        return;
                    }
                    waitIfPaused();
                    if (isCancelled()){
                        return;
                    }
                    synchronized (DataSend.sendDataLock) {
                        // The checkLine result from sendBand is not used in diff mode.
                        sendBand(row, lastLine);
                    }
                    pageStart = false;
                }
            } catch (IOException e) {
                // a failed write ends sending this page and fails it, so its end is not sent
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
    }

    @Override
    public void sendPageParams(PagePrintTask dataBean) {
        RasterPage datas = (RasterPage) dataBean.page;
        // A page at least maxPacket rows tall goes as a single copy; a shorter page takes the
        // task's quantity. With maxPacket 200, a 300-row page gets copies 1.
        int copies=datas.height>=maxPacket?1:dataBean.quantity;
        // Slicing is requested only when a config exists, its slicer string starts with '1', and
        // the page is sliceable.
        boolean isSliced = (config != null && !TextUtils.isEmpty(config.slicer) && config.slicer.charAt(0) == '1' && datas.sliceable);
        // Diff mode needs a page that is not the first one, is shorter than maxPacket, and has
        // both a diffStart other than -1 and diffRows; any other page is sent whole.
        if(!firstPageFlag && datas.height<maxPacket && datas.diffStart!=-1 && datas.diffRows!=null)
            wholePageMode = false;
        else
            wholePageMode = true;
        synchronized (DataSend.sendDataLock) {
            // Announces the page to the printer; in whole-page mode the diff start sent is 0.
            int state = DataSend.sendPageSize(
                    new SendPageSizeBean(
                            datas.height,
                            datas.width,
                            copies,
                            0,
                            isSliced,
                            datas.sliceable,
                            wholePageMode,
                            wholePageMode ? 0 : datas.diffStart
                    ),
                    outputStream,
                    inputStream,
                    callback
            );

            // Any nonzero state fails the page with code 5642 before any row is sent.
            if (state != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }

    }

    /**
     * Returns true only when the job is cancelled and false once there is room. When firstPageFlag
     * is set on entry, the loop is skipped, the flag is cleared and no waiting happens. An
     * interrupt is logged and the wait starts over.
     */
    public final boolean waitForSpace(int needPacket) {
        while (true) {
            try {
                while (!firstPageFlag) {
                    if (isCancelled()){
                        return  true;
                    }
                    Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "剩余空间 " + sparePacket + "    needPacket:" + needPacket);
                    // At the start of a page, sparePacket was just refreshed by sendPrintData, so it
                    // can be used without another poll.
                    if (pageStart && sparePacket >= needPacket) {
                        return false;
                    }
                    // Polls the printer, which refreshes sparePacket before it is compared again.
                    checkPrintProgress(true);
                    if (sparePacket>=needPacket){
                        return false;
                    }
                    Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "空间不足 " + sparePacket);
                    // Backs off about 155 ms between polls; the wait on stateLock can return early
                    // when another thread notifies it.
                    Thread.sleep(100);
                    synchronized (stateLock) {
                        stateLock.wait(5);
                    }
                    Thread.sleep(50);
                }
                // Reached only when firstPageFlag was set on entry, so every later call goes
                // through the polling loop.
                firstPageFlag = false;
                return false;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object generatePageData(String labelJson, String configJson, int paperType) {
        // The parent builds the page, and diffPageData then fills its diffRows against the
        // previous page and records it as the new previous page.
        Object datas = super.generatePageData(labelJson, configJson, paperType);
        diffPageData((RasterPage) datas);
        return datas;
    }

    @Override
    public void pauseWaitPage() {
        // Without compression the parent's wait is used; with compression the printer is asked
        // once, with band number 0, which page it has reached.
        if(config.maxCompress==0){
            super.pauseWaitPage();
        }
        else {

            if (pagePrintTask != null) {
                synchronized (DataSend.sendDataLock) {

                    byte[] result = DataSend.printCompressWaitPageNumber(outputStream, inputStream,0);
                    int index = DataResloveUtil.getByteIndexOf(result, PrinterConstants.COMPRESS_PAGE_NUMBER_RESPONSE);
                    if (index != -1) {
                        try {
                            if (result.length < index + 6) {
                                return;
                            }
                            // Page number from a signed high byte and an unsigned low byte: 0x01
                            // and 0x2C give 256 + 44 = 300.
                            int currentPage = (result[index + 7] << 8) + ByteUtil.byte2int(result[index + 8]);
                            // The reply's length byte; the frame counts only if the two bytes
                            // after the payload, at index + byteLength + 5 and + 6, are both 0xaa.
                            // A length of 12 checks index + 17 and index + 18.
                            int byteLength = result[index + 3];
                            if (result[index + byteLength + 5] != (byte) 0xaa || result[index + byteLength + 6] != (byte) 0xaa)
                                return;
                            if (currentPage != lastPage) {
                                Logger.info("ProtocolV6PrinterTask", "pauseWaitPage", "page:" + currentPage + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(result));
                                // Pages finished since the last report; each one completes one
                                // unit of the current task and lowers totalQuantityOfPrints.
                                int printed = currentPage - lastPage;
                                lastPage = currentPage;
                                Logger.info("ProtocolV6PrinterTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                                for (int i = 0; i < printed; i++) {
                                    pagePrintTask.complete();
                                    totalQuantityOfPrints--;
                                    Logger.info("ProtocolV6PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    SystemClock.sleep(10);
                                    // time starts at 0 and is replaced by onPageProgress only when
                                    // the reply carries a cut time.
                                    HashMap<String, Object> maps = new HashMap<>();
                                    maps.put("time", 0);
                                    // The RFID field is read only when the reply is long enough to
                                    // hold one, i.e. the length byte is above 11; in this compressed
                                    // reply its length byte is at offset 15, as in pollPrintStatus.
                                    if(isSuperRfid()&&byteLength>11){
                                        byte rfidByteLength = result[index + 15];
                                        if(rfidByteLength>0){
                                            // The RFID bytes start at index + 16 and are copied
                                            // only when the reply is longer than index + 17 +
                                            // their length; a length of 8 needs more than index +
                                            // 25 bytes.
                                            if(result.length>index+17+rfidByteLength){
                                                byte[] rfidBytes = Arrays.copyOfRange(result,index+16,index+16+rfidByteLength);
                                                String rfid = ByteUtil.convertRFIDBytesToString(rfidBytes);
                                                Logger.info("ProtocolV6PrinterTask", "waitProgress", "   rfids:" + rfid);
                                                if(!TextUtils.isEmpty(rfid)){
                                                    maps.put("rfid",rfid);
                                                    maps.put("carbonUsed", ((RasterPage) pagePrintTask.page).heightMm);
                                                }
                                            }
                                        }
                                    }
                                    onPageProgress(maps,result,index,byteLength);
                                    postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getPageTotal(),maps);
                                    // Ribbon use is reported only for printers with a cutter: the
                                    // page height in millimetres, or its width when the
                                    // orientation is 90 or 270.
                                    if(hasCutter())
                                        postRibbonUsed(((RasterPage) pagePrintTask.page).orientation != 90 && ((RasterPage) pagePrintTask.page).orientation != 270 ? ((RasterPage) pagePrintTask.page).heightMm : ((RasterPage) pagePrintTask.page).widthMm);
                                    // A finished task is removed, and the first pending task, if
                                    // any, becomes the current one.
                                    if (pagePrintTask.isDone()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        }
                                    }
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs the packets of the given rows into blocks of at most maxRawBytes raw bytes, compresses
     * each block with Minilzo and sends it with its block index. After each send it polls the
     * printer, resending up to 10 times. A single packet larger than maxRawBytes still forms one
     * block of its own. With a limit of 1000, packets of 400, 400 and 400 bytes give one block of
     * 800 bytes and one of 400.
     */
    public final void sendCompressedPages(RasterPage.PageRow[] rows, int maxRawBytes, boolean diff) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        List<PressBean> raws = new ArrayList<>();
        int count = 0;
        int rawByte = 0;
        try {
            for (int i=0;i<rows.length;i++) {
                RasterPage.PageRow row = rows[i];
                for (int j=0;j<row.packets.length;j++) {
                    RasterPage.PacketData data = row.packets[j];
                    // A packet that would overflow a non-empty current block closes it and starts
                    // the next block, so a block never splits a packet.
                    if (data.bytes.length + rawByte > maxRawBytes && rawByte > 0) {
                        PressBean raw = new PressBean();
                        raw.data = outputStream.toByteArray();
                        raw.number = count;
                        raws.add(raw);
                        outputStream = new ByteArrayOutputStream();
                        outputStream.write(data.bytes);
                        // count is the number of packets in the open block, which is the room
                        // waitForSpace later needs. Diff rows are counted by parsing the packet
                        // headers in the bytes, while in whole-page mode each PacketData counts as
                        // one.
                        count = diff ? RasterPageBuilder.countPackets(data.bytes) : 1;
                        rawByte = data.bytes.length;
                    } else {
                        outputStream.write(data.bytes);
                        count += diff ? RasterPageBuilder.countPackets(data.bytes) : 1;
                        rawByte += data.bytes.length;
                    }
                }
                // After the last row the open block is kept only if it holds bytes, so an empty
                // rows array sends nothing.
                if (i == rows.length - 1) {
                    PressBean raw = new PressBean();
                    raw.data = outputStream.toByteArray();
                    raw.number = count;
                    if (raw.data.length > 0) {
                        raws.add(raw);
                    }
                }
            }
            outputStream.close();
        } catch (IOException e) {
        }
        for (int i = 0; i < raws.size(); i++) {
            byte[] bytes = Minilzo.compress(raws.get(i).data, raws.get(i).data.length);
            sendingIdle = false;
            // Waits for room for the block's packet count; a cancel stops all remaining blocks.
            if (waitForSpace((int) raws.get(i).number) || isCancelled()) {
                break;
            }
            waitIfPaused();
            if (isCancelled()) {
                break;
            }
            // The block index goes into the command, and pollPrintStatus later matches the reply's
            // echoed band number against the same index.
            byte[] sendData = DataSend.getCompressCommand(bytes, i);

            // totalData is the command followed by 9 zero bytes, and all of it is written.
            ByteBuffer pressDataBuffer = ByteBuffer.allocate(9 + sendData.length);
            pressDataBuffer.put(sendData);
            byte[] totalData = pressDataBuffer.array();
            synchronized (DataSend.sendDataLock) {
                boolean flag = false;
                // Up to 10 attempts, each one writing the block and then polling up to 50 times.
                // If no poll returns 1, sending moves on to the next block after the tenth
                // attempt.
                for (int k = 0; k < 10; k++) {
                    try {
                        if (sendChunkDelay == 0) {
                            this.outputStream.write(totalData);
                            Logger.info("ProtocolV6PrinterTask", "sendPress", ByteUtil.toHexLog(totalData));
                        } else {
                            if (sendChunkSize == 0) {//未配置时设置默认值
                                sendChunkSize = 200;
                            }
                            // Chunk count rounds up: 450 bytes with chunk size 200 gives chunks of
                            // 200, 200 and 50, each followed by a sendChunkDelay millisecond
                            // sleep.
                            int x = (int) Math.ceil(totalData.length / (float) sendChunkSize);
                            byte[] temp;
                            for (int j = 0; j < x; j++) {
                                int start = j * sendChunkSize;
                                int end = (j + 1) * sendChunkSize;
                                end = end > totalData.length ? totalData.length : end;
                                temp = Arrays.copyOfRange(totalData, start, end);
                                Logger.debug("DataSend", "writeData", "start:" + start + "  end:" + end + "    sendData" +
                                        ". length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(temp)));
                                this.outputStream.write(temp);
                                SystemClock.sleep(sendChunkDelay);
                            }
                        }
                    } catch (IOException e) {
                        // the printer is still polled after a failed write
                    }

                    // A poll result of 0 sleeps 10 ms and polls again; 1 ends the attempts for
                    // this block; 2 writes the block again; -1 stops the whole send. Any other
                    // value polls again at once.
                    for (int l = 0; l < 50; l++) {
                        // isWholeRetry true keeps a cancel from ending the poll early, and
                        // readData true first takes any reply already waiting after the write.
                        int result = pollPrintStatus(true, i, true, true);
                        if (result == 0) {
                            SystemClock.sleep(10);
                            continue;
                        }
                        if (result == 1) {
                            flag = true;
                            break;
                        }
                        if (result == 2)
                            break;
                        if (result == -1)
                            return;
                    }
                    if (flag) {
                        break;
                    }
                }

            }
            pageStart = false;

        }
    }

    /**
     * Cancelled means printState is 0, 3 or 4, or no prints remain; for example, state 1 with 5
     * prints left is not cancelled.
     */
    public final boolean isCancelled() {
        if(printState.get()!=0 && printState.get()!=3 && printState.get()!=4 && totalQuantityOfPrints!=0){
            return false;
        }else {
            Logger.debug("ProtocolV6PrinterTask", "isCancel", "state： " + printState.get() + "  totalQuantity:" + totalQuantityOfPrints);
            return true;
        }
    }

    /**
     * Blocks while the printer reports status 2, printState is 2 and prints remain, checking about
     * every 105 ms.
     */
    public final void waitIfPaused() {
        while (printerStatus==2 && printState.get() == 2 && totalQuantityOfPrints != 0) {//处理暂停
            try {
                Thread.sleep(100);
                synchronized (stateLock) {
                    stateLock.wait(5);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "暂停等待中： " + printState.get());
        }
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Cleared before the parent starts the job, so the first page of a new job is never diffed
        // against the previous job's last page.
        previousPage = null;
        super.startJob(callback, inputStream, outputStream);
    }

    @Override
    public void diffPageData(RasterPage datas) {
        Logger.info("ProtocolV6PrinterTask", "diffData", "partSupport:" + config.partSupport.charAt(0) + " comparePageData " + previousPage + "   maxPacket:" + maxPacket + "  datas.pageHeight:" + datas.height);
        // Diff rows are built only when partSupport starts with '1', a previous page exists, and
        // the new page is shorter than maxPacket with the same width and height; otherwise
        // diffRows stays as the builder left it.
        if (config.partSupport.charAt(0) == '1' && previousPage != null && (datas.height < maxPacket && datas.width == previousPage.width && datas.height == previousPage.height)) {
            datas.diffRows = RasterPageBuilder.diffRows(datas, previousPage, printWidth, getPrintWidth(), maxPacket, packetSize);
            Logger.info("ProtocolV6PrinterTask", "diffData", "diffData.size():" + datas.diffRows.length);
        }
        // Every page becomes the comparison base for the next one, whether or not it was diffed.
        previousPage = datas;
    }
    /**
     * Joins the row's packets into one buffer, writes it whole or in sendChunkSize pieces, and
     * returns checkLine's result for the given line target. Both callers hold
     * DataSend.sendDataLock around it.
     */
    public final int sendBand(RasterPage.PageRow row, int lines) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (RasterPage.PacketData packet : row.packets) {
            outputStream.write(packet.bytes);
        }
        Logger.debug("ProtocolV6PrinterTask", "sendPrintData", "生成包数据后： ");
        byte[] allData = outputStream.toByteArray();
        Logger.debug("DataSend", "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
        outputStream.close();
        if (sendChunkDelay == 0) {
            this.outputStream.write(allData);
        } else {
            if (sendChunkSize == 0) {//未配置时设置默认值
                sendChunkSize = 200;
            }
            int x = (int) Math.ceil(allData.length / (float) sendChunkSize);
            byte[] temp;
            for (int j = 0; j < x; j++) {
                int start = j * sendChunkSize;
                int end = (j + 1) * sendChunkSize;
                end = end > allData.length ? allData.length : end;
                temp = Arrays.copyOfRange(allData, start, end);
                Logger.debug("DataSend", "writeData", "start:" + start + "  end:" + end + "    sendData" +
                        ". length:" + temp.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(temp)));
                this.outputStream.write(temp);
                SystemClock.sleep(sendChunkDelay);
            }
        }
        // The result depends on the line target and on the bytes just sent, and sendPrintData uses
        // it to decide whether remainder shrinks.
        return checkLine(lines, allData);
    }

    @Override
    public void onPageProgress(HashMap maps, byte[] dataBytes, int index,int byteLength) {
        if(config.maxCompress==0) {
            if (byteLength > 8) {
                try {
                    int timeIndex = dataBytes[index + 12];
                    if (byteLength > 9 + timeIndex) {
                        if (dataBytes.length > index + 12 + 1 + timeIndex) {
                            byte cutTime = dataBytes[index + 12 + 1 + timeIndex];
                            maps.put("time", cutTime);
                            Logger.debug("ProtocolV6PrinterTask", "resolveTime", "时间：" + cutTime);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug("ProtocolV6PrinterTask", "resolveTime", "未解析到时间");
                }
            }
        }
        else if(byteLength>11){
            try {
                int timeIndex = dataBytes[index + 15];
                if (byteLength > 12 + timeIndex) {
                    if (dataBytes.length > index + 15 + 1 + timeIndex) {
                        byte cutTime = dataBytes[index + 15 + 1 + timeIndex];
                        maps.put("time", cutTime);
                        Logger.debug("ProtocolV6PrinterTask", "resolveTime", "时间：" + cutTime);
                    }
                }
            } catch (Exception e) {
                Logger.debug("ProtocolV6PrinterTask", "resolveTime", "未解析到时间");
            }
        }
    }

    @Override
    public synchronized boolean checkPrintProgress(boolean isSending){

        if(config.maxCompress==0){
            super.checkPrintProgress(isSending);
        }
        else {
            pollPrintStatus(true,0,false,false);
        }
        return true;
    }

    /**
     * Returns -1 on cancel, lost communication or a reported error, and 0 when a frame is
     * incomplete. Otherwise it returns the byte at index + 6 when the reply echoes bandNo, or 0
     * when it does not. Throws PrinterException 5644 once waitCount passes pageHeightLimit.
     */
    public synchronized int pollPrintStatus(boolean countWaitPage, int bandNo, boolean isWholeRetry, boolean readData) {
        // Cancellation is checked only when this is not a whole-block retry poll.
        if(!isWholeRetry&&isCancelled())
            return -1;
        Logger.debug("ProtocolV6PrinterTask", "waitProgress", "开始发送数据a3");
        byte[] result = null;
        int retryPage = 0;
        // Takes whatever reply already arrived after a write before any new query is sent.
        if (readData) {
            try {
                if (DataSend.waitResponse(inputStream)) {
                    int bytes = inputStream.available();
                    byte[] buffer = new byte[bytes];
                    // a failed read still leaves the zero-filled buffer as the response
                    result = buffer;
                    inputStream.read(buffer);
                    Logger.debug("DataSend", "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(buffer)));
                }
            } catch (Exception e) {
            }
        }
        // With nothing read, a page-number query carrying bandNo is sent and its reply is used.
        if(result==null){
            result = DataSend.printCompressWaitPageNumber(outputStream, inputStream, bandNo);
        }
        if (result == null) {
            PrinterConstants.communicationLost = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
            return -1;
        }else if (Arrays.equals(result,new byte[result.length])){
            emptyCount++;
            Logger.debug("ProtocolV6PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrinterConstants.communicationLost = true;
                handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return -1;
            }
        }else {
            emptyCount = 0;
        }
        if(!isWholeRetry&&isCancelled()){
            return -1;
        }
        int index = DataResloveUtil.getByteIndexOf(result, PrinterConstants.COMPRESS_PAGE_NUMBER_RESPONSE);
        if (index != -1) {
            try {
                // Only frames that begin 0x55 0x55 0x88 are parsed for progress.
                if(result[index]==0x55&&result[index+1]==0x55&&result[index+2]==(byte)0x88){
                    int byteLength = result[index + 3];
                    // An incomplete frame returns 0, and it still counts as waiting time while
                    // printState is 1 and countWaitPage is set.
                    if (result[index + byteLength + 5] != (byte) 0xaa || result[index + byteLength + 6] != (byte) 0xaa){
                        Logger.debug("ProtocolV6PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(result));
                        if (printState.get() == 1 && countWaitPage)
                            waitCount++;
                        return 0;
                    }
                    // Free packet count, big-endian, from index + 11 and + 12: 0x01 and 0x10 give
                    // 272.
                    if(result.length>=index+8){
                        this.sparePacket=ByteUtil.byte2int(result[index+11])<<8;
                        this.sparePacket+=ByteUtil.byte2int(result[index+12]);
                        Logger.debug("ProtocolV6PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (result.length >= index + 6) {
                        int currentPage = (result[index + 7] << 8) + ByteUtil.byte2int(result[index + 8]);
                        // A change in the byte at index + 9 also counts as progress and resets the
                        // wait counter.
                        int current = ByteUtil.byte2int(result[index + 9]);
                        if (current != lastPageIndex) {
                            lastPageIndex = current;
                            waitCount = 0;
                        }
                        // A page change resets waitCount and completes one unit of work for each
                        // page printed since the last reply.
                        if (currentPage != lastPage) {
                            waitCount = 0;
                            Logger.info("ProtocolV6PrinterTask", "waitProgress", "page:" + currentPage + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(result));
                            int printed = currentPage - lastPage;
                            lastPage = currentPage;
                            Logger.info("ProtocolV6PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if(pagePrintTask!=null)
                            {
                                // Stops once the last pending task is done and cleared below.
                                for (int i = 0; i < printed && pagePrintTask != null; i++) {
                                    pagePrintTask.complete();
                                    totalQuantityOfPrints--;
                                    Logger.info("ProtocolV6PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> maps = new HashMap<>();
                                    maps.put("time", 0);
                                    if(isSuperRfid()&&byteLength>11){
                                        byte rfidByteLength = result[index + 15];
                                        if(rfidByteLength>0){
                                            if(result.length>index+17+rfidByteLength){
                                                byte[] rfidBytes = Arrays.copyOfRange(result,index+16,index+16+rfidByteLength);
                                                String rfid = ByteUtil.convertRFIDBytesToString(rfidBytes);
                                                Logger.info("ProtocolV6PrinterTask", "waitProgress", "   rfids:" + rfid);
                                                if(!TextUtils.isEmpty(rfid)){
                                                    maps.put("rfid",rfid);
                                                    maps.put("carbonUsed", ((RasterPage) pagePrintTask.page).heightMm);
                                                }
                                            }
                                        }
                                    }
                                    onPageProgress(maps,result,index,byteLength);
                                    postProgressExtras(pagePrintTask.getPageIndex(), pagePrintTask.getPageTotal(),maps);
                                    if(hasCutter())
                                        postRibbonUsed(((RasterPage) pagePrintTask.page).orientation != 90 && ((RasterPage) pagePrintTask.page).orientation != 270 ? ((RasterPage) pagePrintTask.page).heightMm : ((RasterPage) pagePrintTask.page).widthMm);
                                    // A finished task gives way to the next pending one. When none
                                    // are left, the current task is cleared under stateLock, which
                                    // also ends the loop above.
                                    if (pagePrintTask.isDone()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        }else {
                                            synchronized (stateLock) {
                                                if (pagePrintTask != null){
                                                    pagePrintTask = null;
                                                }
                                                if(pendingTasks.size()>0){
                                                    pagePrintTask = pendingTasks.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // printerStatus is the value that waitIfPaused compares with 2.
                    if(result.length>=index+14){
                        printerStatus=result[index+14];
                    }
                    // A positive error byte at index + 13 becomes the high byte of the code, so
                    // 0x03 gives 768, and it is passed to handlePrinterError.
                    if(result.length>=index+13&&result[index+13]>0){
                        int errorCode=result[index+13]<<8;
                        this.handlePrinterError(new JCPrinter.PrinterException(errorCode));
                        return -1;
                    }

                }
                // bandNo split into high and low bytes: 300 gives 1 and 44. Only a reply that
                // echoes both at index + 4 and + 5 gives its index + 6 byte as the result.
                byte currentPageHigh = (byte) (bandNo / 256);
                byte currentPackNo = (byte) (bandNo % 256);
                if (result[index + 4] == currentPageHigh && result[index + 5] == currentPackNo) {
                    retryPage = result[index + 6];
                }
            }catch (IndexOutOfBoundsException e){

            }
        }
        // Error frames begin 0x55 0x55 0xDB, with the code's high byte at index + 4.
        index = DataResloveUtil.getByteIndexOf(result, PrinterConstants.ERROR_HEADER);
        if (index != -1) {
            if(result.length>index+4&&result[index]==0x55&&result[index+1]==0x55&&result[index+2]==(byte)0xDB){
                int errorCode=result[index+4]<<8;
                handleException(new JCPrinter.PrinterException(errorCode));
                return -1;
            }
        }
        // waitCount counts polls while printState is 1 and countWaitPage is set, and any page or
        // index change resets it. Passing pageHeightLimit marks communication as lost and throws.
        if (printState.get() == 1 && countWaitPage)
            waitCount++;
        if (waitCount > pageHeightLimit) {
            Logger.debug("ProtocolV6PrinterTask", "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.communicationLost = true;
            throw new JCPrinter.PrinterException(5644);
        }

        Logger.info("ProtocolV6PrinterTask", "sendCompressData", "retryStatus:" + retryPage);
        return retryPage;
    }

}
