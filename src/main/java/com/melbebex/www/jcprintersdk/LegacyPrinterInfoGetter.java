package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 以前的打印机信息获取
 */
public class LegacyPrinterInfoGetter extends PrinterInfoGetterImpl4 {

    public LegacyPrinterInfoGetter(int type) {
        super(type);
    }

    /**
     * 获得打印模式
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @param callback  回调
     * @return 打印模式枚举值
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // This type always reports print mode 2 without asking the printer, so the streams and
        // callback are not used.
        return 2;
    }

    /**
     * 获得标签类型
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream  inputStream 输入流对象
     * @param callback     回调函数
     * @return 标签类型枚举值
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reads 8 bytes answering the label type query with the shared success head; the false
        // flag is passed through unchanged to DataSend.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.LABEL_TYPE_SUCCESS_HEAD, 8, callback, false);
    }

    /**
     * 获取rfid读取信息，包含第二组rfid信息
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream  inputStream 输入流对象
     * @param callback     回调函数
     * @param printerHardWareVersion 版本号
     * @return rfid读取信息
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        List<HashMap<String, Object>> rfidList = new ArrayList<>();
        // The first list entry is the primary RFID map from the inherited single read, so callers
        // index 0 for it and 1 for the second group.
        HashMap<String, Object> rfidMap = getPrinterRfidParameter(outputStream, inputStream, callback, printerHardWareVersion);
        rfidList.add(rfidMap);
        // The second RFID group is fetched with its own instruction after the first, and its map
        // is added even when the read fails, so the list always has two entries.
        byte[] rfid2Data = DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback, false);
        HashMap<String, Object> rfid2Map = DataCheck.checkPrinterRfidParameter2(rfid2Data);
        rfidList.add(rfid2Map);
        return rfidList;
    }
}
