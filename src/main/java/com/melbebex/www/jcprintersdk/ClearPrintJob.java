/*
 * As its printer check, sends a clear-permission command when the stored hardware version is 3.0
 * or higher, and turns the -3 and -1 replies into PrinterException. It is used as a lazily created
 * shared instance, and it sets end mode 1 on itself before the inherited end sequence runs.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class ClearPrintJob extends B16NewPrintTask {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    public static volatile ClearPrintJob instance;
    @Override
    public int allowPrintClear(String hardwareVersion, OutputStream os, InputStream is, PrintCallback callback) {
        // The version argument is parsed as a number; below 3.0 the clear command
        // is skipped and 0 is returned. A non-numeric value throws NumberFormatException.
        if (Double.parseDouble(hardwareVersion) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(os,is,callback);
        }
        return 0;
    }

    public static ClearPrintJob getInstance() {
        if (instance == null) {
            synchronized (ClearPrintJob.class) {
                if (instance == null) {
                    instance = new ClearPrintJob();
                }
            }
        }
        return instance;
    }
    public ClearPrintJob() {
        super();
    }

    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback callback) {
        // Sets the inherited end mode to 1 before delegating, so the parent's endJob runs with it.
        this.endJobMode = 1;
        return super.endJob(os,is,callback);
    }
    @Override
    public void checkPrinter() {
        // Uses the job's stored version, streams and callback. Only -3 and -1 throw. A result of
        // 0, including the skipped case for a version such as "2.5", and any other code let the
        // check pass.
        int result  = allowPrintClear(hardwareVersion,outputStream,inputStream,callback);
        if (result == -3) {
            throw new JCPrinter.PrinterException(result);
        }
        if (result == -1) {
            throw new JCPrinter.PrinterException(result);
        }
    }
}
