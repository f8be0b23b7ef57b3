/*
 * Adapts the inherited getter to RFID-capable printers. It reports support for printing history
 * and RFID read counts, and it queries the printer directly for label type, MAC address, RFID
 * parameters, serial number and printing history. None of these overrides checks the cached
 * version numbers. The RFID, serial and history sends pass true as their final flag.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RfidPrinterInfoGetter extends PrinterInfoGetterImpl4 {

    public RfidPrinterInfoGetter(int sdkLevel) {
        super(sdkLevel);
    }

    /**
     * 打印标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Restates the command-based label-type lookup, returning DataSend's int with no DataCheck
        // step.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.labelTypeCmd, 8, callback, false);
    }

    /**
     * 获取当前打印机的蓝牙mac地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // There is no hardware-version gate here, so the command is always sent; the mapping of
        // replies to -3, -2 and -1 follows the shown base implementation.
        byte[] response = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.bluetoothAddressCmd,13, callback, false);
        if (DataCheck.isContainData(response, PrinterConstants.notSupportedResponse)) {
            return "-3";
        } else if (DataCheck.isContainData(response, PrinterConstants.errorResponse)) {
            return "-2";
        }
        byte[] data = DataCheck.parseContainHeadData(response, PrinterConstants.bluetoothAddressCmd);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(data);
    }

    /**
     * 获取当前打印机的rfid主要信息
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        // The raw reply goes unparsed to checkPrinterRfidParameter, and printerHardWareVersion is
        // not used.
        byte[] response = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true);
        return DataCheck.checkPrinterRfidParameter(response);
    }

    /**
     * 获取打印机的序列号
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // There is no version gate or not-supported check, so a refusal shows up only as a missing
        // head, giving "-1". The serial is always parsed with false.
        byte[] response = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.snCmd, callback, true);
        byte[] data = DataCheck.parseContainHeadData(response, PrinterConstants.snCmd);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(data,false);
    }

    /**
     * 获取打印历史米数
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> historyMetres = new ArrayList<>();
        HashMap<String, Object> maps = new HashMap<String, Object>(2);
        byte[] response = DataSend.printerPrintingHistorySend(outputStream, inputStream,callback,true);
        // An empty reply skips parsing, so the status is -1 both then and when parsing yields no
        // records; 0 means at least one record.
        if (response.length > 0) {
            historyMetres = DataCheck.printingHistoryData(response, callback,false);
        }
        if (historyMetres.size() > 0) {
            maps.put("rfidHistoryMetresStatusCode", 0);
        } else {
            maps.put("rfidHistoryMetresStatusCode", -1);
        }
        maps.put("rfidHistoryMetres", historyMetres);
        return maps;
    }

    /**
     * 获取当前打印机是否支持获取打印历史记录
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // Capability is fixed at true, as is the RFID success-count flag below.
        return true;
    }

    /**
     * 获取当前打印机是否支持获取RFID读取成功次数
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }
}
