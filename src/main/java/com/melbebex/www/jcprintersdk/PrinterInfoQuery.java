/*
 * Answers printer status and settings queries over caller-supplied output and input streams. Most
 * queries pick an instruction constant from PrinterConstants, send it through a DataSend helper,
 * then pass the reply to DataCheck to strip the echoed head and decode the value. Replies are
 * checked in a fixed order: the failure marker gives -3, the error marker gives -2, and a reply
 * whose head cannot be parsed gives -1. The instance field supportFlag gates the anti-fake key,
 * area code and voice queries. The serial-number query and the RFID-write check read the static
 * state on JCPrinter. Some methods send nothing and return a fixed code or a new default bean.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.QualitySupport;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机信息查询实现类
 */
public class PrinterInfoQuery implements PrinterInfoGetter {
    /**
     * 打印机相关功能支持标志 0：不支持所有相关功能
     */
    public int supportFlag;

    /**
     * A supportFlag of 0 turns off the gated queries, which then return their unsupported value
     * without writing to the stream; any other value, including negatives, lets them send.
     */
    public PrinterInfoQuery(int supportFlag) {
        this.supportFlag = supportFlag;
    }

    /**
     * 获取防伪密钥
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // With supportFlag 0 the call returns "-3" before any I/O; otherwise the key string from
        // DataSend is returned unchanged.
        if (supportFlag == 0) {
            return "-3";
        }
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }

    /**
     * 获取机器区码
     */
    @Override
    public int getAreaCode(final OutputStream outputStream, final InputStream inputStream, Callback callback) {
        //不支持相关功能返回0
        if (supportFlag == 0) {
            // Unlike the voice queries, an unsupported printer yields 0 here rather than -3, so
            // callers cannot tell an unsupported printer from a decoded area code of 0 by the
            // value alone.
            return 0;
        }
        byte[] instruction = PrinterConstants.AREA_CODE_INSTRUCTION;
        // This is the only area-code send in the class with a final argument of true; the other
        // single-value queries here pass false.
        byte[] result = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, instruction,
                9, callback, true);
        // The reply is parsed against the same instruction array that was sent, so the expected
        // head always matches the request.
        byte[] data = DataCheck.parseContainHeadData(result, instruction);
        return DataCheck.checkAreaCode(data);
    }

    /**
     * 获取设备关机时长
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // There is no supportFlag check, so the shutdown-time query is sent even when supportFlag
        // is 0.
        byte[] result = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.GET_AUTO_SHUTDOWN_TIME,
                8, callback, false);
        // checkPrinterInfo takes a query-specific literal: 6 here, 13 for print mode, 9 for
        // electricity and 5 for language. Each value must stay paired with its own query.
        return DataCheck.checkPrinterInfo(6, result);
    }

    /**
     * 获取蓝牙语音开关
     */
    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        //不支持相关功能返回-3
        if (supportFlag == 0) {
            return -3;
        }
        byte[] returnData = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        byte[] data = DataCheck.parseContainHeadData(returnData, PrinterConstants.GET_BLUETOOTH_VOICE);
        // A null parse result means the reply did not contain the expected head, and it is
        // reported as -1 before checkVoice sees it.
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    /**
     * 获取机器本地语音开关
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        //不支持相关功能返回-3
        if (supportFlag == 0) {
            return -3;
        }
        byte[] returnData = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        byte[] data = DataCheck.parseContainHeadData(returnData, PrinterConstants.GET_DEVICE_VOICE);
        // This is the same path as getBluetoothVoice, but the reply is parsed against
        // GET_DEVICE_VOICE, so each voice query only accepts its own reply head.
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    /**
     * 获取按键对应的功能
     */
    @Override
    public KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream) {
        // No command is sent and both streams are ignored, so the caller always gets a new default
        // bean.
        return new KeyFunctionBean();
    }

    /**
     * 获取耗材类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The int from DataSend is returned as is, with no DataCheck step, unlike the print-mode
        // query.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.LABEL_TYPE_HEAD,
                8, callback, false);
    }

    /**
     * 获取打印模式
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] result = DataSend.getPrinterPrintMode(outputStream, inputStream,
                PrinterConstants.PRINT_MODE_HEAD,
                8, callback, false);
        return DataCheck.checkPrinterInfo(13, result);
    }

    /**
     * getPrintQuality获取打印质量
     *
     * @return 打印质量，不支持时返回-3
     */
    @Override
    public int getPrintQuality(OutputStream outputStream, InputStream inputStream) {
        // This is a fixed unsupported code that never touches the streams.
        return -3;
    }

    /**
     * 获取支持的打印质量
     */
    @Override
    public QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream) {
        return new QualitySupport();
    }

    /**
     * 获取蓝牙模块地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] instruction = PrinterConstants.BLUETOOTH_ADDRESS_INSTRUCTION;
        byte[] returnData = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, instruction, 13,
                callback, false);
        // The failure marker is tested before the error marker, so a reply that contains both
        // returns "-3".
        if (DataCheck.isContainData(returnData, PrinterConstants.FAILURE_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(returnData, PrinterConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        byte[] data = DataCheck.parseContainHeadData(returnData, instruction);
        if (data == null) {
            return "-1";
        }
        // The address string is only built after the failure check, the error check and the head
        // parse have all passed.
        return DataCheck.checkPrinterMacAddress(data);
    }

    /**
     * 获取设备浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.DENSITY_HEAD,
                8, callback, false);
    }

    /**
     * 获取打印机电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] result = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.ELECTRICITY_INSTRUCTION,
                8, callback, false);
        return DataCheck.checkPrinterInfo(9, result);
    }

    /**
     * 获取打印机硬件版本号
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] instruction = PrinterConstants.HARDWARE_VERSION_INSTRUCTION;
        byte[] returnData = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream,
                instruction, 9, callback, false);
        byte[] data = DataCheck.parseContainHeadData(returnData, instruction);
        // This query has no failure or error marker checks, so any reply whose head cannot be
        // parsed, whatever the cause, becomes "-1".
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(data, false);
    }

    /**
     * 获取打印机信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // On either marker the method returns a fresh PrinterInfo whose only set field is the
        // support code (-3 or -2). Otherwise the object built by checkPrinterInformation is
        // returned, and the local instance is discarded.
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] returnData = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        if (DataCheck.isContainData(returnData, PrinterConstants.FAILURE_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(returnData, PrinterConstants.ERROR_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(returnData, false);
    }

    /**
     * 获取语言类型
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] result = DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.LANGUAGE_INSTRUCTION,
                8, callback, false);
        return DataCheck.checkPrinterInfo(5, result);
    }

    /**
     * 获取打印机日志
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        return new LogBean();
    }

    /**
     * 获取打印机rfidIc的内存生产等参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream,
                                                           InputStream inputStream, Callback callback, String printerHardWareVersion) {
        // The version argument is not passed on to the send or the parse, so the reply does not
        // depend on it.
        return DataCheck.checkPrinterRfidParameter(
                DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true)
        );
    }

    /**
     * 获取打印机rfidIc的内存生产等参数
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream,
                                                           InputStream inputStream, Callback callback, String printerHardWareVersion) {
        // The list always holds exactly one map, from a single getPrinterRfidParameter call, so
        // list callers get the same data as the single-map method.
        List<HashMap<String, Object>> rfidParameters = new ArrayList<>();
        rfidParameters.add(getPrinterRfidParameter(outputStream, inputStream, callback, printerHardWareVersion));
        return rfidParameters;
    }

    /**
     * 获取rfid成功次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream,
                                                              Callback callback) {
        // The raw reply from DataSend goes straight to DataCheck, with no marker checks or head
        // parsing in this class.
        return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream,
                callback, false));

    }

    /**
     * 获取打印机sn
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] instruction = PrinterConstants.SN_INSTRUCTION;
        byte[] returnData = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, instruction, callback, false);
        // Only the failure marker is checked here. There is no error-marker branch, so an error
        // reply goes on to the head parse.
        if (DataCheck.isContainData(returnData, PrinterConstants.FAILURE_RESPONSE)) {
            return "-3";
        }
        byte[] data = DataCheck.parseContainHeadData(returnData, instruction);
        if (data == null) {
            return "-1";
        }

        // The decode flag depends on static state that must already hold the software version. For
        // example, a version of 0.9 passes true to checkPrinterSn, while 1.0 or higher passes
        // false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.0) {
            return DataCheck.checkPrinterSn(data, true);
        }
        return DataCheck.checkPrinterSn(data, false);
    }

    /**
     * 获取打印机软件版本号
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] instruction = PrinterConstants.SOFTWARE_VERSION_INSTRUCTION;
        byte[] returnData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream,
                instruction, 9, callback, false);
        // This order mirrors getPrinterSn: the failure marker gives "-3", then a head-parse
        // failure gives "-1".
        if (DataCheck.isContainData(returnData, PrinterConstants.FAILURE_RESPONSE)) {
            return "-3";
        }
        byte[] data = DataCheck.parseContainHeadData(returnData, instruction);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(data, false);
    }

    /**
     * 获取打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Like density and label type, the speed value comes straight from the DataSend helper
        // without a DataCheck step.
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.SPEED_HEAD,
                8, callback, false);
    }

    /**
     * 获取打印机时间
     */
    @Override
    public PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream) {
        // Both streams go unused, and the caller always receives a new default time bean.
        return new PrinterTimeBean();
    }

    /**
     * 获取打印历史
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The list starts empty so that a zero-length reply still yields a non-null list under
        // "rfidHistoryMetres".
        ArrayList<PrintingHistoryData> rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] result = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // The history is only decoded when the reply has at least one byte.
        if (result.length > 0) {
            rfidHistoryMetres = DataCheck.printingHistoryData(result, callback, true);
        }
        // The status code follows the list size. For example, three decoded records give 0, while
        // an empty reply or zero decoded records give -1. The list is stored under
        // "rfidHistoryMetres" either way.
        if (rfidHistoryMetres.size() > 0) {
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", rfidHistoryMetres);
        return map;

    }

    /**
     * This reads the static JCPrinter.printerType at call time and returns true only when it
     * equals 2050 or 2052. The answer changes if that static value is reassigned.
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return 2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType;
    }

    /**
     * 获取打印机网络状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Network state, test page, volume and Wi-Fi all return a fixed -3 or "-3" and never use
        // the streams.
        return -3;
    }

    /**
     * 获取打印机测试页（模式）
     */
    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 获取音量大小
     */
    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 获取wifi信息
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream,Callback callback) {
        return "-3";
    }

    //***************** 参数配置 *****************
    /**
     * 是否支持设置耗材
     */
    @Override
    public boolean isSupportSetMaterial() {
        // The three capability flags below are constants, so their answers do not depend on
        // supportFlag or on the connected printer.
        return true;
    }

    /**
     * 是否支持查询打印历史
     * true 支持，false 不支持
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    /**
     * 是否支持查询打印成功次数
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }
}
