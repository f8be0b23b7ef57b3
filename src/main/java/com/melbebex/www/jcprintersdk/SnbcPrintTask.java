package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.Handler;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;
import com.snbc.sdk.barcode.PrinterController;
import com.snbc.sdk.barcode.PrinterTransport;
import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class SnbcPrintTask extends BaseBitmapPrintTask {

    public PrinterController printer = null;
    public PrinterTransport transport = null;

    /** The job here is done flag. */
    public boolean jobDone = false;
    public PagePrintTask pagePrintTask = null;


    public SnbcPrintTask(PrinterController printer, PrinterTransport transport) {
        new Handler();
        this.printer = printer;
        this.transport = transport;
    }

    public PagePrintTask getPagePrintTask() {
        return pagePrintTask;
    }

    /**
     * Will be called when a print job is cancel.
     */
    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        return cancel();
    }

    /**
     * Will be called when a new bitmap need to be printed.
     */
    @Override
    public void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
        this.pagePrintTask = pagePrintTask;
        printPages();
    }

    /**
     * Will be called when a print job is committed.
     */
    public void commitJob(String labelJson, String printInfo, String param, OutputStream os, InputStream is) {
        // init some parameters
        jobDone = false;

        boolean validated = isValidJson(labelJson, printInfo);
        // validate parameters
        if (!validated) {
            reportError(1540);
            return;
        }

        // convert param to native printer param
        JSONObject jsonPrinterParam = prepareJobInfo(labelJson, printInfo);
        if (jsonPrinterParam == null)
            return;

        BitmapFileUtils.genBitmap(labelJson, jsonPrinterParam.toString());
    }

    /**
     * Will be called when a print job is initiated
     */
    @Override
    public void startJob(PrintCallback callback, InputStream in, OutputStream out) {
        this.callback = callback;

        // set some parameters for new job
        jobDone = false;
        state = 1;
        stopped = false;
    }

    /**
     * Resumes a paused job and wakes the print loop.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        if (state == 1) {
            if (callback != null) {
                callback.onResume(true);
            }
            return;
        }

        state = 1;
        if (callback != null) {
            callback.onResume(true);
        }
        Logger.debug("SNBCPrintTask", "resume", "resume  true");
        synchronized (stateLock) {
            Logger.debug("SNBCPrintTask", "resume", "resume  notify");
            stateLock.notify();
        }
    }

    /**
     * Will be called when endJob
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback)  {
        Logger.debug("SNBCPrintTask", "endJob", "end");
        try {
            printer.control().cancel();
        } catch (Exception e) {
        }

        state = 0;
        return true;
    }

    /**
     * Printer resolution in dots per millimetre.
     */
    @Override
    public int getPrintMultiple() {
        return 8;
    }

    /**
     * Printable width in dots.
     */
    @Override
    public int getMaxWidth() {
        return 832;
    }
    public int getPageIndex() {
        return 0;
    }

    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }
        hexStr = hexStr.toUpperCase();
        int length = hexStr.length() / 2;
        char[] hexChars = hexStr.toCharArray();
        byte[] d = new byte[length];
        // An odd-length string drops its last character, so "ABC" gives one byte, 0xAB.
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

    public static byte hexCharToByte(char c) {

        // Characters outside 0-9 and A-F map to -1, which after the shift sets every high bit of
        // the result byte.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Waits up to 6 seconds for a status reply from the printer. The total page count and the current page are filled
     * in nPageTotal and nPageCurrent, the two status bytes in bytesPrinterStatus.
     * @param nPageTotal total page
     * @param nPageCurrent current page
     * @param bytesPrinterStatus printer status
     * @return 0 on success, -1 if no valid reply arrived, -2 if an array is too short
     */
    public int queryStatus(int[] nPageTotal, int[] nPageCurrent, byte[] bytesPrinterStatus) {
        if (nPageTotal.length < 1 || nPageCurrent.length < 1 || bytesPrinterStatus.length < 2) {
            return -2;
        }
        byte[] buf = new byte[256];
        Arrays.fill(buf, (byte) 0);
        int nReturn = 0;
        try {
            Calendar start = Calendar.getInstance();
            while (true) {
                Calendar now = Calendar.getInstance();
                nReturn = transport.read(buf);
                long time = now.getTimeInMillis() - start.getTimeInMillis();
                // The loop polls every 100 ms and stops either on a framed 21-byte reply (first
                // byte 2, last byte 10) or once more than 6000 ms have passed, so a silent printer
                // costs about 6 seconds.
                if ((nReturn == 21 && buf[0] == 2 && buf[20] == 10) || time > 6000) {
                    break;
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] dataBytes = new byte[17];
        Arrays.fill(dataBytes, (byte) 0);
        if (nReturn == 21 && buf[0] == 2 && buf[20] == 10) {
            // The 17 bytes between the frame markers are read as four space-separated fields:
            // total, current page, and two hex status bytes.
            System.arraycopy(buf, 1, dataBytes, 0, 17);
            String str = new String(dataBytes);
            String[] result = str.split(" ");
            if (result.length == 4) {
                nPageCurrent[0] =  Integer.valueOf(result[1]);
                // When the current page reads 0 the reported total is one short, so it is raised
                // by one; for example a reply of "3 0 .." gives a total of 4.
                if(nPageCurrent[0] == 0){
                    nPageTotal[0] =  Integer.valueOf(result[0]) + 1;
                }else {
                    nPageTotal[0] =  Integer.valueOf(result[0]);
                }
                // Only the first byte of each hex field is kept, so "1A" yields 0x1A and longer
                // fields are cut to one byte.
                bytesPrinterStatus[0] = hexToBytes(result[2])[0];
                bytesPrinterStatus[1] = hexToBytes(result[3])[0];
                return 0;
            } else {
                return -1;
            }
        }
        return -1;
    }


    /**
     * get printer status
     * @param nStatus
     * @return
     */
    public int queryPrinterStatus(byte[] nStatus) {
        Arrays.fill(nStatus, (byte) 0);
        try {
            // Any I/O failure or interruption is reported as 5, which printPages treats like any
            // other non-zero result.
            return readHostStatus(nStatus);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 5;
        }
    }

    /**
     * Set the printing density (0 to 30), return 0 on success, -1 on failure, -3 for an invalid value.
     */
    public int setDensity(int nDensity) {
        if (nDensity < 0 || nDensity > 30) {
            return -3;
        }
        try {
            printer.config().setDensity(nDensity);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Set the paper mode of the printer and store the resulting paper type; returns -3 for an unknown mode, else 0.
     */
    public int setPaperMode(int nPaperModeIndex) {
        // The stored paper type is 3 for mark sensing, 2 for web sensing and 0 for continuous
        // paper; each mode stores its type even when the printer call fails.
        int ret = 2;
        switch (nPaperModeIndex) {
            case 2:  //黑标纸
                try {
                    printer.config().setPaperMode(PaperMode.MarkSensing);
                    ret = 3;
                } catch (Exception e) {
                    ret = 3;
                }
                break;
            case 1:
                try {
                    printer.config().setPaperMode(PaperMode.WebSensing);
                } catch (Exception e) {
                    ret = 2;
                }
                break;
            case 3://连续纸
                try {
                    printer.config().setPaperMode(PaperMode.Continue);
                    ret = 0;
                } catch (Exception e) {
                    ret = 0;
                }
                break;
            default:
                return -3;
        }
        // The mode index is validated but the method returns 0 whether or not the printer accepted
        // the mode.
        density = ret;
        return 0;
    }

    /**
     * Cancels the current print task. Returns true if the job was done within the wait.
     */
    @Override
    public boolean cancel() {
        super.cancel();
        state = 0;
        pagePrintTask = null;
        int i = 0;
        // Waits up to 6000 polls of 5 ms (about 30 seconds) for the print loop to set jobDone
        // before the cancel command is sent.
        while (i < 6000 && !jobDone) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            i++;
        }
        boolean done = i < 6000;
        try {
            Logger.debug("SNBCPrintTask", "cancelPrint", "开始发送取消");
            printer.control().cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = 0;
        // notifyAll wakes a print loop waiting on the lock, which then sees state 0 and exits.
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        Logger.debug("SNBCPrintTask", "cancelPrint", "end");
        return done;
    }

    public final int readHostStatus(byte[] status) throws IOException, InterruptedException {
        if (status.length < 1 || status == null) {
            return 1;
        }
        transport.clear();
        byte[] buf = new byte[256];
        // The receive buffer is cleared first so that stale bytes are not taken as the reply to
        // this status request.
        transport.write(new String("~HS\r\n"));
        int nReturn = 0;
        Calendar start = Calendar.getInstance();
        while (true) {
            Calendar now = Calendar.getInstance();
            nReturn = transport.read(buf);
            long time = now.getTimeInMillis() - start.getTimeInMillis();
            // Polls every 100 ms for up to 2000 ms; only a reply of exactly 82 bytes is parsed,
            // anything longer or shorter returns 1.
            if (nReturn >= 82 || time > 2000) {
                break;
            }
            Thread.sleep(100);
        }
        if (nReturn != 82) {
            return 1;
        }
        String str = new String(buf);
        // The reply is expected as two CRLF-separated lines of comma fields, at least 12 in the
        // first line and 10 in the second.
        String[] info = str.split("\r\n");
        if (info.length < 2) {
            return 1;
        }
        String[] varule = info[0].split(",");
        if (varule.length < 12) {
            return 1;
        }
        String[] vexcel = info[1].split(",");
        if (vexcel.length < 10) {
            return 1;
        }
        // Each flag field equal to 1 sets one bit: 1, 2, 4, 8, 16 and 32; statusToErrorCode reads
        // these bits.
        status[0] = 0;
        if (Integer.valueOf(varule[1]).intValue() == 1) {
            status[0] |= 1;
        }
        if (Integer.valueOf(vexcel[2]).intValue() == 1) {
            status[0] |= 2;
        }
        if (Integer.valueOf(varule[4]).intValue() == 1) {
            status[0] |= 4;
        }
        // last field carries a trailing character that is cut off
        if (Integer.valueOf(new String(varule[11]).substring(0, varule[11].length() - 1)).intValue() == 1) {
            status[0] |= 8;
        }
        if (Integer.valueOf(varule[2]).intValue() == 1) {
            status[0] |= 16;
        }
        if (Integer.valueOf(vexcel[3]).intValue() == 1) {
            status[0] |= 32;
        }
        return 0;
    }
    //-----------------------
    //Error Code Handle

    //convert status to errorcode
    public int statusToErrorCode(byte[] status) {
        // Checks run in a fixed priority order and only the first match is returned; bit 0x10
        // never yields an error code here.
        if ((0x02 & status[0]) == 0x02) {
            return 256;

        } else if ((0x01 & status[0]) == 0x01)
        {
            return 512;

        } else if ((0x04 & status[0]) == 0x04)
        {
            return 2304;

        } else if ((0x08 & status[0]) == 0x08)
        {
            return 1792;

        } else if ((0x20 & status[0]) == 0x20)
        {
            return 3584;

        }
        return 0;
    }

    /**
     * Converts the two status bytes of a status reply into an error code.
     * @param status
     * @return
     */
    public int parseStatus(byte[] status) {
        // Later checks overwrite earlier ones, so the highest set bit wins, and bits in status[1]
        // take priority over status[0]; with no bits set the result is 5632.
        int iRet = 5632;
        Logger.info("SNBCPrintTask", "StateAnalysis", "status " + ByteUtil.toHex(status));

        if ((0x01 & status[0]) == 0x01) {
            iRet = 1794;
        }
        if ((0x02 & status[0]) == 0x02) {
            iRet = 5632;
        }
        if ((0x04 & status[0]) == 0x04) {
            iRet = 256;
        }
        if ((0x08 & status[0]) == 0x08) {
            iRet = 512;
        }
        if ((0x10 & status[0]) == 0x10) {
            iRet = 768;
        }
        if ((0x20 & status[0]) == 0x20) {
            iRet = 2048;
        }


        if ((0x01 & status[1]) == 0x01) {
            iRet = 3584;
        }
        if ((0x02 & status[1]) == 0x02)
        {
            iRet = 2048;
        }

        return iRet;
    }



    public final void notifyError(final int iRet) {
        // Setting jobDone lets a pending cancelPrint return before its wait runs out.
        jobDone = true;
        if (callback != null) {
            callback.onError(iRet);
        }
    }

    /** printing state: 0 idle, 1 sending a page, 2 page sent */
    public int printState = 0;
    /** true to commit new data or if print finished */
    public boolean needCommitNewData = true;

    //Print Pages
    public final void printPages() {
        final Bitmap bmpPrint = (Bitmap) pagePrintTask.page;
        int bmpWidth = bmpPrint.getWidth();
        int bmpHeight = bmpPrint.getHeight();

        // Sizes are converted to millimetres only to reject negative values; the label itself is
        // drawn at the bitmap's pixel size.
        bmpWidth = (int) UnitConversionUtil.pix2mm(bmpWidth, getPrintMultiple());
        bmpHeight = (int) UnitConversionUtil.pix2mm(bmpHeight, getPrintMultiple());
        if (bmpWidth < 0 || bmpHeight < 0) {
            reportError(1540);
            return;
        }

        //Query the printer status and notice an error if it fails
        byte[] printStatusBuf = new byte[2];
        Arrays.fill(printStatusBuf, (byte) 0);
        int iRet = queryPrinterStatus(printStatusBuf); //get printer status

        // A status read failure and a status error both move state to 4, which pausePrint treats
        // as stopped on error.
        if (iRet != 0) {
            state = 4;
            notifyError(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            return;
        }

        iRet = statusToErrorCode(printStatusBuf); //analysis printer status
        if (iRet != 0) {
            state = 4;
            notifyError(iRet);
            return;
        }
        needCommitNewData = true;
        // The loop runs only while state stays 1; pause (2), cancel (0) or an error (4) ends it
        // on the next pass.
        while (pagePrintTask != null && !pagePrintTask.isFinished()) {
            //not run
            if (state != 1) {
                break;
            }

            Logger.debug("SNBCPrintTask", "printPage", "begin");

            //begin print loop
            synchronized (stateLock) {
                //paused: wake waiters and leave the loop
                if (state == 2) {
                    stateLock.notify();
                    break;
                }
                //set print status
                printState = 1;
                Logger.debug("SNBCPrintTask", "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    printer.control().reset(); //将打印机设置为初始值
                    printer.config().setDirection(PrinterDirection.Normal);

                    printer.edit().setLabelSize(bmpPrint.getWidth(), bmpPrint.getHeight());
                    printer.edit().drawImage(0, 0, bmpPrint);
                    printer.control().print(1, 1);

                } catch (Exception e1) {
                    // the label did not reach the printer: stop as a failed status query does
                    printState = 0;
                    state = 4;
                    notifyError(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                    break;
                }


                try {
                    int[] nPageTotal = new int[1];
                    int[] nPageCurrent = new int[1];
                    byte[] printStatus = new byte[2];
                    Arrays.fill(printStatus, (byte) 0);
                    iRet = queryStatus(nPageTotal, nPageCurrent, printStatus);
                    if (iRet == 0) {//query succeeded
                        // A current page of 0 is taken to mean the printer accepted the page; any
                        // other value is handled as an error.
                        if (nPageCurrent[0] == 0) {
                            //send data
                            onPrintSuccess();
                            // The short wait releases the lock so pause, resume or cancel can run
                            // between pages.
                            stateLock.wait(10);
                        } else {
                            jobDone = true;
                            state = 4;
                            int errorCode = parseStatus(printStatus);
                            notifyError(errorCode);
                            //the loop ends because state is no longer 1
                        }

                    } else {
                        Logger.debug("SNBCPrintTask", "printPage", "nReturn" + iRet + "   Status:   Status[0] " + printStatus[0] + "  Status[1] " + printStatus[1]);
                        needCommitNewData = true;
                        jobDone = true;

                        printState = 0;
                        state = 4;
                        int errorCode = parseStatus(printStatus);
                        notifyError(errorCode);
                        //the loop ends because state is no longer 1
                    }
                } catch (Exception e) {
                    jobDone = true;
                    e.printStackTrace();
                }
            }
            Logger.debug("SNBCPrintTask", "printPage", "end");
        }
        Logger.debug("SNBCPrintTask", "printPage", "exit print loop");
    }

    /**
     * Called from printPages when the printer has taken the page; marks it printed and reports progress.
     */
    public void onPrintSuccess() {
        Logger.info("SNBCPrintTask", "onPrintSuccess", "onPrintSuccess");
        jobDone = true;
        printState = 2;
        needCommitNewData = true;
        if (null != pagePrintTask ) {
            pagePrintTask.markPrinted();
            if(callback != null){
                Logger.info("SNBCPrintTask", "onPrintSuccess", "detong print task onProgress " + pagePrintTask.toString());
                callback.onProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), new HashMap<>());
            }
        }
    }


    @Override
    public int mm2Pix(double mm) {
        double pix = mm * getPrintMultiple();
        // Rounds up any fractional dot above 1e-10, so 10.1 mm at 8 dots/mm is 80.8 and gives 81
        // dots, while exactly 10 mm gives 80.
        if (pix - Math.floor(pix) >= 0.0000000001)
            return ((int) pix) + 1;
        else
            return (int) pix;
    }


    @Override
    public int[] getMarginPixels(int orientation, int width, int height, int density) {
        int trimPos = BitmapFileUtils.CUTTING_POSITION_RIGHT;

        int trimming = BitmapFileUtils.getTrimming(orientation, width, height, trimPos, getMaxWidth());

        int[] trimmingBounds = new int[4];
        trimmingBounds[0] = 0;
        trimmingBounds[1] = trimming;
        trimmingBounds[2] = 0;
        trimmingBounds[3] = 0;

        return trimmingBounds;
    }

    @Override
    public void startJob(PrintCallback callback) {
        super.startJob(callback);

        jobDone = false;
        state = 1;
        stopped = false;
    }

    @Override
    public void pauseJob() {
        // A job stopped on error is paused at once; otherwise the pause waits for the page being
        // sent.
        if (state == 4) {
            state = 2;
            synchronized (stateLock) {
                stateLock.notify();
            }
            needCommitNewData = true;
            if (callback != null) {
                callback.onPause(true);
            }
            return;
        }
        // wait while a page is being sent, at most 6000 polls of 5 ms
        int i = 0;
        // Waits at most 6000 polls of 5 ms (about 30 seconds) for a page in flight to finish, then
        // pauses regardless.
        while (1 == printState && ++i <= 6000) {
            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }
        }


        state = 2;
        Logger.debug("SNBCPrintTask", "pausePrint", "pause  begin");

        synchronized (stateLock) {
            Logger.debug("SNBCPrintTask", "pausePrint", "pause  true");
            if(null!=callback){
                callback.onPause(true);
            }
        }
    }


}
