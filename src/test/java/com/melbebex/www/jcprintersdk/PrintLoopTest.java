/*
 * Drives JCPrinter's print loops against MemoryPrinter, an in-memory printer that parses each
 * frame written to it and queues its reply for the next read. setUp points the connection at that
 * printer and records every callback as a string in events. useTask installs the print task and
 * protocol version and marks printing as started, and commit queues one page with a copy count.
 * Callbacks arrive through the main looper, so waitFor idles that looper while it polls. Each test
 * then compares the commands the printer saw, the number of dot lines it received and the events.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.FakeLink;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * JCPrinter 的两个打印循环：轮询循环（AbstractPrintTask 逐份发送）与协议3循环（按需取页、轮询进度），
 * 打印机为内存中按帧应答的假打印机。
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLoopTest {

    /**
     * 内存打印机：每收到一帧即应答（指令+1，数据01），记下收到的指令；页结束时按份数（页尺寸或份数指令）计打印张数，
     * 页码查询(B2)回传已打印张数；行数据不应答，ackBands 时整页行收齐后回段应答(D3)。
     */
    static class MemoryPrinter {
        /**
         * Command byte of every non-band frame, in arrival order; the list is synchronized because
         * the loop thread adds to it while the test reads it.
         */
        final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * Bytes of the frame still being written; it is reset once a whole frame has arrived.
         */
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        /**
         * Reply bytes waiting to be read, each stored as an int from 0 to 255.
         */
        final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
        /**
         * These counters are written on the writer thread and read by the test. lines and
         * pageLines count band lines overall and on the current page, pageHeight and copies come
         * from page setup, and printed is the copy total. errorOn is a command to answer with an
         * error; -1 matches none, because command bytes run from 0 to 255. progressError goes into
         * the page-count reply.
         */
        volatile int lines, pageLines, pageHeight, copies, printed, errorOn = -1, progressError;
        /**
         * When true, the printer acknowledges a page once all of its band lines have arrived.
         */
        boolean ackBands;

        /**
         * Never blocks: available returns how many reply bytes are queued, and read returns -1
         * when none is queued.
         */
        final InputStream in = new InputStream() {
            @Override
            public int available() {
                return replies.size();
            }

            @Override
            public int read() {
                Integer b = replies.poll();
                return b == null ? -1 : b;
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public synchronized void write(int b) {
                frame.write(b);
                byte[] f = frame.toByteArray();
                // A frame is header 55 55, command, payload length at byte 3, payload, checksum
                // and tail AA AA, so its full size is length + 7. The first check waits until byte
                // 3 exists.
                if (f.length >= 4 && f.length == (f[3] & 0xFF) + 7) {
                    frame.reset();
                    handle(f);
                }
            }
        };

        void reply(int cmd, int... payload) {
            // The checksum XORs the command, the length and every payload byte, leaving out header
            // and tail.
            int xor = cmd ^ payload.length;
            replies.add(0x55);
            replies.add(0x55);
            replies.add(cmd);
            replies.add(payload.length);
            for (int p : payload) {
                // Masking keeps one byte per payload entry, so printed >> 8 and printed become its
                // high and low byte.
                replies.add(p & 0xFF);
                xor ^= p & 0xFF;
            }
            replies.add(xor & 0xFF);
            replies.add(0xAA);
            replies.add(0xAA);
        }

        void handle(byte[] f) {
            int cmd = f[2] & 0xFF;
            if (cmd == 0x84 || cmd == 0x85) {
                // Band frames carry their line count at byte 6 for command 84 and at byte 9 for
                // command 85. They are counted but neither logged nor answered.
                int n = f[cmd == 0x84 ? 6 : 9] & 0xFF;
                lines += n;
                pageLines += n;
                if (ackBands && pageLines >= pageHeight) {
                    // This is checked after each band: with pageHeight 16, the band that brings
                    // pageLines to 16 triggers the D3 acknowledgement.
                    reply(0xD3, 0, 1, 1);
                }
                return;
            }
            commands.add(cmd);
            // Answers the chosen command with the error frame DB 03 instead of its normal reply;
            // the callback sees this as error 3,3.
            if (cmd == errorOn) {
                reply(0xDB, 0x03);
                return;
            }
            if (cmd == 0x13) {
                // Page setup gives a big-endian page height at bytes 4 and 5, and a copy count at
                // bytes 8 and 9 when the payload is at least 6 bytes long, otherwise 1.
                pageHeight = ((f[4] & 0xFF) << 8) + (f[5] & 0xFF);
                pageLines = 0;
                copies = f[3] >= 6 ? ((f[8] & 0xFF) << 8) + (f[9] & 0xFF) : 1;
            } else if (cmd == 0x15) {
                // A separate copy-count command, big-endian at bytes 4 and 5.
                copies = ((f[4] & 0xFF) << 8) + (f[5] & 0xFF);
            } else if (cmd == 0xE3) {
                // Page end counts every copy of the page as printed.
                printed += copies;
            } else if (cmd == 0xB2) {
                // The page-count query is answered with the printed total as two bytes and
                // progressError in the seventh payload byte.
                reply(0xB3, printed >> 8, printed, 1, 0, 0x01, 0xF4, progressError, 0);
                return;
            }
            // Every other command gets command + 1 back, with payload 01.
            reply(cmd + 1, 1);
        }
    }

    /**
     * Callback calls as strings; synchronized because the loop thread adds while the test polls.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    MemoryPrinter device;
    JCPrinter jc;

    @Before
    public void setUp() {
        device = new MemoryPrinter();
        jc = new JCPrinter(null);
        // The versions are set on the static printerInfo, which every JCPrinter shares.
        JCPrinter.printerInfo.setPrinterHardwareVersion("1.0");
        JCPrinter.printerInfo.setPrinterSoftwareVersion("1.0");
        // A connection that always reports open and is backed by the memory printer's streams.
        jc.connection = new PrinterConnection() {
            public void close() { }
            public boolean open(Context context) { return true; }
            public boolean isAvailable() { return false; }
            public InputStream getInputStream() { return device.in; }
            public OutputStream getOutputStream() { return device.out; }
            public boolean isOpened() { return true; }
            public void reset() { }
        };
        jc.printCallback = new PrintCallback() {
            public void onProgress(int page, int copy, HashMap<String, Object> data) { events.add("progress " + page + "/" + copy); }
            public void onError(int code, int status) { events.add("error " + code + "," + status); }
            public void onError(int code) { events.add("error " + code); }
            public void onConcelJob(boolean ok) { events.add("cancel " + ok); }
            public void onBufferFree(int page, int size) { }
            public void onRibbonUsed(double mm) { }
            public void onResume(boolean ok) { }
            public void onPause(boolean ok) { events.add("pause " + ok); }
        };
    }

    /**
     * Wraps the task in a PrinterAccessor with no info getter or setter, sets the protocol
     * version, and sets printState to 1 before any loop starts.
     */
    void useTask(final PrintTask task, int version) {
        jc.printer = new PrinterAccessor() {
            public PrintTask getPrintTask() { return task; }
            public PrinterInfoGetter getInfoGetter() { return null; }
            public PrinterInfoSetter getInfoSetter() { return null; }
        };
        jc.printer.protocolVersion = version;
        jc.printState = 1;
    }

    /**
     * 96点宽、16行、每行左半边黑的一页
     */
    static RasterPage page() {
        // One byte per dot, 0x00 black and 0xFF white; i % 96 is the column, so columns 0 to 47
        // are black.
        byte[] dots = new byte[96 * 16];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (byte) (i % 96 < 48 ? 0x00 : 0xFF);
        }
        // A band height of 200 exceeds the 16 lines, so the page forms a single band, and with
        // crop off all 16 lines stay.
        return RasterPageBuilder.build(dots, 96, 16, 200, 96, false, true);
    }

    void commit(int copies) {
        // getAndAdd gives each page the next task id before it enters pageTaskQueue.
        jc.printQueue.pageTaskQueue.add(new PagePrintTask(jc.printQueue.taskIdCounter.getAndAdd(1), page(), copies));
    }

    void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Gives up after 15 seconds and fails, showing the commands and events seen so far.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what + " " + device.commands + " " + events, System.currentTimeMillis() < end);
            // Runs callbacks posted to the main looper so that events can change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle delivers callbacks posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Integer> cmds(int... c) {
        List<Integer> list = new ArrayList<>();
        for (int x : c) {
            list.add(x);
        }
        return list;
    }

    @Test
    public void pollingLoopSendsEachCopyAsFramesAndReportsProgress() throws Exception {
        // Protocol 1 polling task; both loops are started before the page is committed.
        useTask(new B16PrintTask(), 1);
        jc.printQueue.startPrintLoopWithWait();
        jc.printQueue.startPrintLoop();
        commit(2);
        waitFor("two copies", () -> events.contains("progress 1/2"));
        jc.printQueue.endPrint();
        // Each copy goes as its own 03, 13 and E3 sequence after the opening 01, and F3 comes from
        // endPrint.
        assertEquals(cmds(0x01, 0x03, 0x13, 0xE3, 0x03, 0x13, 0xE3, 0xF3), device.commands);
        // Two copies of the 16-line page make 32 band lines.
        assertEquals(32, device.lines);
        assertEquals("[progress 1/1, progress 1/2, cancel true]", events.toString());
    }

    @Test
    public void pagePerJobTaskSendsTheCopiesOnceAndCountsThePrintersPageReports() throws Exception {
        useTask(new B16NewPrintTask(), 1);
        jc.printQueue.startPrintLoopWithWait();
        jc.printQueue.startPrintLoop();
        commit(2);
        waitFor("two copies", () -> events.contains("progress 1/2"));
        jc.printQueue.endPrint();
        List<Integer> sent = new ArrayList<>(device.commands);
        // Page-count queries are dropped because how many are sent depends on timing.
        sent.removeAll(cmds(0xB2));
        // The page goes once, with copy command 15 carrying the count, and 20 is sent after the
        // opening 01.
        assertEquals(cmds(0x01, 0x20, 0x03, 0x13, 0x15, 0xE3, 0xF3), sent);
        // Only 16 lines arrive because the page data is sent once for both copies; progress comes
        // from the printer's page-count replies.
        assertEquals(16, device.lines);
        assertEquals("[progress 1/1, progress 1/2, cancel true]", events.toString());
    }

    @Test
    public void pollingLoopErrorEndsTheJobAndReachesTheCallback() throws Exception {
        useTask(new B16PrintTask(), 1);
        // The page-end command fails, so the first copy already stops the job.
        device.errorOn = 0xE3;
        jc.printQueue.startPrintLoopWithWait();
        jc.printQueue.startPrintLoop();
        commit(2);
        waitFor("error", () -> events.contains("error 3,3"));
        // The failed job leaves printState at 0, with F3 as the last command sent.
        assertEquals(0, jc.printState);
        assertEquals(0xF3, (int) device.commands.get(device.commands.size() - 1));
    }

    @Test
    public void pausedPollingLoopSendsNoPageAndCancelReleasesIt() throws Exception {
        useTask(new B16PrintTask(), 1);
        jc.printQueue.startPrintLoopWithWait();
        jc.printQueue.startPrintLoop();
        // The loop is paused before any page is queued; during the 300 ms sleep it must send
        // nothing.
        assertTrue(jc.printQueue.pausePrint());
        commit(1);
        Thread.sleep(300);
        assertTrue(jc.printQueue.cancelPrint());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the F3 from cancel reached the printer.
        assertEquals(cmds(0xF3), device.commands);
        assertEquals("[pause true, cancel true]", events.toString());
    }

    @Test
    public void cancelStopsThePollingLoopBetweenCopies() throws Exception {
        useTask(new B16PrintTask(), 1);
        jc.printQueue.startPrintLoopWithWait();
        jc.printQueue.startPrintLoop();
        // 50 copies keep the loop busy long enough to cancel part way through.
        commit(50);
        waitFor("first copy", () -> device.printed >= 1);
        assertTrue(jc.printQueue.cancelPrint());
        int printed = device.printed;
        Thread.sleep(200);
        assertTrue(device.commands.contains(0xF3));
        // At most the copy in flight when cancel came may still complete.
        assertTrue(device.printed < 50 && device.printed <= printed + 1);
        assertEquals(0, jc.printState);
    }

    /**
     * JcPrintJob（2049 族，协议0/1）：两次份数上报在一次读取中到达时取较新的一次，页即打完（状态5）。
     */
    @Test
    public void jcPrintJobTakesTheNewerOfTwoCopyReportsReadTogether() {
        // The job reads straight from the printer's input, and both E0 replies are queued before
        // waitProgressResponse runs, so they arrive in one read.
        JcPrintJob job = new JcPrintJob();
        job.inputStream = device.in;
        job.callback = jc.printCallback;
        job.currentPage = page();
        job.pagePrintTask = new PagePrintTask(1, job.currentPage, 2);
        job.printState.set(1);
        // Big-endian copy reports of 1 and then 2; the page has 2 copies, so the newer report
        // completes it.
        device.reply(0xE0, 0, 1);
        device.reply(0xE0, 0, 2);
        job.waitProgressResponse(true);
        assertEquals(5, job.printState.get());
    }

    /**
     * 协议6压缩模式、超高频RFID：暂停时读到的页码应答（RFID 长度在第15字节）把写入的 RFID 随进度报出。
     */
    @Test
    public void protocolV6CompressedPageReportCarriesItsRfid() {
        ProtocolV6PrinterTask task = new ProtocolV6PrinterTask();
        task.config = new ConfigBean();
        task.config.maxCompress = 1;
        task.config.superRfid = "1";
        // A hand-built page-count frame of 32 bytes: command 88 with payload length 25, and 25 + 7
        // = 32.
        byte[] reply = new byte[32];
        reply[0] = 0x55;
        reply[1] = 0x55;
        reply[2] = (byte) 0x88;
        reply[3] = 25;
        reply[8] = 1;
        // RFID length 12 at byte 15, followed by the 12 RFID bytes 1 to 12, which the callback
        // reports as the hex string checked below.
        reply[15] = 12;
        for (int i = 0; i < 12; i++) {
            reply[16 + i] = (byte) (i + 1);
        }
        // The checksum over bytes 2 to 28, command through last payload byte, is stored at byte
        // 29.
        for (int i = 2; i < 29; i++) {
            reply[29] ^= reply[i];
        }
        reply[30] = (byte) 0xAA;
        reply[31] = (byte) 0xAA;
        FakeLink link = new FakeLink().reply(reply);
        task.outputStream = link.out;
        task.inputStream = link.in;
        task.pagePrintTask = new PagePrintTask(1, page(), 1);
        // The page is registered in pendingTasks as well as being the current page.
        task.pendingTasks.add(task.pagePrintTask);
        final List<Object> rfids = new ArrayList<>();
        task.callback = new PrintCallback() {
            public void onProgress(int page, int copy, HashMap<String, Object> data) { rfids.add(data.get("rfid")); }
            public void onError(int code, int status) { }
            public void onError(int code) { }
            public void onConcelJob(boolean ok) { }
            public void onBufferFree(int page, int size) { }
            public void onRibbonUsed(double mm) { }
            public void onResume(boolean ok) { }
            public void onPause(boolean ok) { }
        };
        // Reads the queued frame and posts progress with the RFID in its data map; idling the
        // looper delivers it.
        task.pauseWaitPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0102030405060708090A0B0C]", rfids.toString());
    }

    @Test
    public void protocolV3LoopPullsThePageAndEndsWhenTheCopiesArePrinted() throws Exception {
        Dot384Printer task = new Dot384Printer();
        useTask(task, 3);
        // Protocol 3 tests turn on band acknowledgements, and the task expects 2 prints in total.
        device.ackBands = true;
        task.setTotalQuantityOfPrints(2);
        jc.printQueue.startPrintLoopNew();
        commit(2);
        waitFor("two copies", () -> events.contains("progress 1/2"));
        // The task's remaining count falls to 0 once page-count replies cover both copies.
        waitFor("all copies counted", () -> task.totalQuantityOfPrints == 0);
        jc.printQueue.endPrint();
        List<Integer> sent = new ArrayList<>(device.commands);
        sent.removeAll(cmds(0xB2));
        // The same frames as the polling loop: the page is pulled and sent once per copy.
        assertEquals(cmds(0x01, 0x03, 0x13, 0xE3, 0x03, 0x13, 0xE3, 0xF3), sent);
        // Two copies of 16 lines each.
        assertEquals(32, device.lines);
    }

    @Test
    public void protocolV3ProgressErrorReachesTheCallback() throws Exception {
        Dot384Printer task = new Dot384Printer();
        useTask(task, 3);
        device.ackBands = true;
        // A nonzero progress byte in the page-count reply, which the loop must turn into error 3,3
        // and a stop.
        device.progressError = 0x03;
        task.setTotalQuantityOfPrints(1);
        jc.printQueue.startPrintLoopNew();
        commit(1);
        waitFor("error", () -> events.contains("error 3,3"));
        assertEquals(0, jc.printState);
        assertTrue(device.commands.contains(0xF3));
    }

    /**
     * 页码应答前多一个字节的打印机，打印机状态(帧头后第11字节)为 status
     */
    static MemoryPrinter strayBytePrinter(final int status) {
        // Answers page-count queries with an extra 0x00 byte before the frame and puts status in
        // the last payload byte; all other frames are handled as usual.
        return new MemoryPrinter() {
            @Override
            void handle(byte[] f) {
                if ((f[2] & 0xFF) != 0xB2) {
                    super.handle(f);
                    return;
                }
                replies.add(0x00);
                reply(0xB3, printed >> 8, printed, 1, 0, 0x01, 0xF4, 0, status);
            }
        };
    }

    @Test
    public void protocolV3PauseReadsThePrinterStatusBehindAStrayByte() throws Exception {
        // 状态2：打印机已暂停
        device = strayBytePrinter(2);
        Dot384Printer task = new Dot384Printer();
        useTask(task, 3);
        device.ackBands = true;
        task.setTotalQuantityOfPrints(2);
        jc.printQueue.startPrintLoopNew();
        commit(1);
        waitFor("first copy", () -> events.contains("progress 1/1"));
        long start = System.currentTimeMillis();
        // pausePrint must return within 5 seconds because the reply behind the stray byte already
        // reports the pause.
        assertTrue(jc.printQueue.pausePrint());
        assertTrue("pause waited for a status the printer already reported", System.currentTimeMillis() - start < 5000);
        jc.printQueue.cancelPrint();
    }

    void countsOneCopyBehindAStrayByte(ProtocolV3PrinterTask task, int version) throws Exception {
        // Status 0 and one copy; the check passes if progress 1/1 arrives despite the extra byte.
        device = strayBytePrinter(0);
        useTask(task, version);
        device.ackBands = true;
        task.setTotalQuantityOfPrints(1);
        jc.printQueue.startPrintLoopNew();
        commit(1);
        waitFor("copy", () -> events.contains("progress 1/1"));
    }

    @Test
    public void b32ProgressBehindAStrayByteIsCounted() throws Exception {
        countsOneCopyBehindAStrayByte(new B32V3PrintTask(), 3);
    }

    @Test
    public void protocolV4ProgressBehindAStrayByteIsCounted() throws Exception {
        countsOneCopyBehindAStrayByte(new ProtocolV4PrinterTask(), 4);
    }

    @Test
    public void protocolV3StallOnIncompleteProgressFramesReachesTheCallback() throws Exception {
        // A printer whose page-count replies stop after two of their eight payload bytes, never
        // reaching the checksum or tail.
        device = new MemoryPrinter() {
            @Override
            void handle(byte[] f) {
                if ((f[2] & 0xFF) != 0xB2) {
                    super.handle(f);
                    return;
                }
                // 页码应答只有半帧，没有帧尾
                for (int b : new int[]{0x55, 0x55, 0xB3, 0x08, 0x00, 0x00}) {
                    replies.add(b);
                }
            }
        };
        Dot384Printer task = new Dot384Printer();
        task.pageHeightLimit = 3;
        useTask(task, 3);
        device.ackBands = true;
        task.setTotalQuantityOfPrints(1);
        jc.printQueue.startPrintLoopNew();
        commit(1);
        // The loop gives up on the incomplete reply and reports error 22,3.
        waitFor("timeout error", () -> events.contains("error 22,3"));
    }
}
