/*
 * Reads settings, device information, RFID data and print history from the printer by sending
 * query instructions through DataSend and parsing the replies with DataCheck. It overrides these
 * reads from PrinterInfoGetterImpl2 and reports unsupported features with -3 and -2 style codes,
 * as return values, as strings or as entries in result maps. The RFID checks read the static
 * JCPrinter.printerInfo, so those methods depend on it being set.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PrinterGetters extends PrinterInfoGetterImpl2 {

    public PrinterGetters(int printerType) {
        super(printerType);
    }

    @Override
    public int getPrinterSpeed(OutputStream os, InputStream is, Callback callback) {

        // Speed, density and label type queries differ only in the DataSend call and the reply
        // header passed to it.
        return DataSend.printerSpeedGetterInstructionSend(os, is, PrinterConstants.SPEED_HEAD, 8, callback, false);
    }

    @Override
    public int getPrinterDensity(OutputStream os, InputStream is, Callback callback) {

        return DataSend.printerDensityGetterInstructionSend(os, is, PrinterConstants.DENSITY_HEAD, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback callback) {

        return DataSend.printerLabelGetterInstructionSend(os, is, PrinterConstants.LABEL_TYPE_HEAD, 8, callback, false);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream is, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();

        byte[] data = DataSend.getPrinterInformation(os, is, callback, false);
        // The function error reply is checked before the support error reply, setting the support
        // flag to -3 or -2; otherwise the whole reply is parsed into a new PrinterInfo.
        if (DataCheck.isContainData(data, PrinterConstants.FUNCTION_ERROR_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(data, PrinterConstants.SUPPORT_ERROR_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(data, false);
    }

    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback callback) {
        // The same header is used to build the query and to find where the serial data starts in
        // the reply.
        byte[] header = PrinterConstants.PRINTER_SN_HEAD;
        byte[] data = DataSend.printerSnGetterInstructionSend(os, is, header, callback, false);
        if (DataCheck.isContainData(data, PrinterConstants.FUNCTION_ERROR_RESPONSE)) {
            // Status codes come back in the string: -3 for a function error, -2 for a support
            // error, -1 when the header is not found in the reply.
            return "-3";
        }
        if (DataCheck.isContainData(data, PrinterConstants.SUPPORT_ERROR_RESPONSE)) {
            return "-2";
        }

        //查找出数据的部分
        byte[] ret = DataCheck.parseContainHeadData(data, header);
        if (ret == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(ret, false);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback) {
        // SwitchState is disabled only while the query is sent and is re-enabled before parsing,
        // whatever the reply.
        SwitchState.getInstance().setEnabled(false);

        //指令发送
        byte[] data = DataSend.getPrinterRfidSuccessTimes(os, is, callback, false);

        SwitchState.getInstance().setEnabled(true);

        return DataCheck.getPrinterRfidSuccessTimes(data);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {
        ArrayList<PrintingHistoryData> data = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>(2);
        byte[] byteData = DataSend.printerPrintingHistorySend(os, is, callback, false);
        // Here the support error reply is checked before the function error reply; both error
        // cases return an empty list with code -2 or -3.
        if (DataCheck.isContainData(byteData, PrinterConstants.SUPPORT_ERROR_RESPONSE)) {
            hashMap.put("rfidHistoryMetresStatusCode", -2);
            hashMap.put("rfidHistoryMetres", data);
            return hashMap;
        }

        if (DataCheck.isContainData(byteData, PrinterConstants.FUNCTION_ERROR_RESPONSE)) {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", data);
            return hashMap;
        }
        // A non-empty reply is parsed with status 0 and an empty one gives -1; the list key is set
        // in every case, so callers can always read it.
        if (byteData.length > 0) {
            data = DataCheck.printingHistoryData(byteData, callback, false);
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", data);
        return hashMap;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String printerHardWareVersion) {
        // Without RFID support all seven keys are still filled, with empty strings for the text
        // fields and -3 for the numeric ones, so callers find every key.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> hashMap = new HashMap<>(7);
            hashMap.put("RfidUuid", "");
            hashMap.put("RfidBarCode", "");
            hashMap.put("RfidBatchSerialNumber", "");
            hashMap.put("RfidAllPaperMetres", -3);
            hashMap.put("RfidUsedPaperMetres", -3);
            hashMap.put("RfidConsumablesType", -3);
            hashMap.put("RfidDefaultState", -3);
            return hashMap;
        }
        byte[] returnByte = DataSend.printerRFIDInfoGetterInstructionSend(os, is, callback, false);
        return DataCheck.checkPrinterRfidParameter(returnByte);
    }

    @Override
    public int getPrinterNetworkState(OutputStream os, InputStream is, Callback callback) {
        // Network state is not read on this model and always returns -3.
        return -3;
    }
}
