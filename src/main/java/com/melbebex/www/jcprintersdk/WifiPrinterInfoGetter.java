/*
 * Answers printer-information queries for a Wi-Fi printer over a caller-supplied output and input
 * stream pair. Most live queries first send the busy query and return its -2 or -1 unchanged. They
 * then send a query instruction whose success head comes from the InstructionSetWiFi singleton,
 * and hand the reply bytes to DataCheck for decoding. Queries this class does not perform return
 * -3, "-3" or a newly constructed bean without touching the streams; -3 is also what the Bluetooth
 * address query returns for an unsupported reply. Several answers depend on the software version
 * cached in the shared JCPrinter.printerInfo, so its value at call time decides the path taken.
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
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * wifi打印机信息获取
 */
public class WifiPrinterInfoGetter implements PrinterInfoGetter {

    /**
     * 获得键功能
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream inputStream 输入流对象
     */
    @Override
    public KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream) {
        // No stream traffic takes place; the caller gets whatever a new KeyFunctionBean holds by
        // default.
        return new KeyFunctionBean();
    }

    /**
     * 获取自动关机时间
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream  inputStream 输入流对象
     * @return 自动关机时间/错误码
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The busy query acts as a gate: -2 and -1 are returned as they are, and any other value
        // lets the real query proceed. The same gate opens most stream-based queries below.
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return -2;
        } else if (isConnect == -1) {
            return -1;
        }
        // The generic DataSend sender is used with the Wi-Fi auto-shutdown success head.
        // DataCheck.checkPrinterInfo then decodes the reply with selector 6, while density,
        // electricity and label type use 0, 9 and 2.
        byte[] autoShutDownTimeData = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream,
                inputStream, InstructionSetWiFi.getInstance().getPrinterAutoShutdownSuccessHead(), 8, callback, false);
        return DataCheck.checkPrinterInfo(6, autoShutDownTimeData);
    }

    /**
     * 获得打印机记录
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream  inputStream 输入流对象
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // The printer is not queried; the caller gets a new LogBean.
        return new LogBean();
    }

    /**
     * 获得网络状态
     *
     * @return 网络状态枚举值
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The fixed -3 is returned without any stream I/O, like the other queries this class does
        // not perform.
        return -3;
    }

    /**
     * 获得区域码 ID
     *
     * @return 地区码 ID
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unlike the other unperformed queries, this one returns 0 rather than -3, still without
        // any stream I/O.
        return 0;
    }

    /**
     * 获得设备语言
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @param callback  回调
     * @return 设备语言枚举值
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 获得防伪密钥
     *
     * @return 防伪密钥
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // The code comes back as the string "-3" because the method returns a String, matching the
        // string-form codes of getPrinterSn and the version queries.
        return "-3";
    }

    /**
     * 获得wifi配置信息
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @param callback 回调函数
     * @return wifi配置信息
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }

    /**
     * 获得设备音量
     *
     * @return 设备音量
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 获得蓝牙音量
     *
     * @return 蓝牙音量
     */
    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 获得打印机序列号
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @param callback  回调函数
     * @return 序列号/错误码
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The gate is the same, but its codes come back as the strings "-2" and "-1" because the
        // method returns a String.
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return "-2";
        } else if (isConnect == -1) {
            return "-1";
        }
        // The raw reply still carries the serial-number success head. parseContainHeadData strips
        // it, and a null result is reported as "-1".
        byte[] snData = DataSend.printerSnGetterInstructionSend(outputStream, inputStream,
                InstructionSetWiFi.getInstance().getPrinterSerialNumberSuccessHead(), 12, callback, false);
        // 去掉帧头
        snData = DataCheck.parseContainHeadData(snData, InstructionSetWiFi.getInstance()
                .getPrinterSerialNumberSuccessHead());
        if (snData == null) {
            return "-1";
        }
        // The serial decoding mode follows the cached software version: below 4.0, checkPrinterSn
        // gets true; from 4.0 up, it gets false. For example, version 3.9 decodes with true and
        // 4.0 with false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.0) {
            return DataCheck.checkPrinterSn(snData, true);
        } else {
            return DataCheck.checkPrinterSn(snData, false);
        }
    }

    /**
     * 获得打印机硬件版本号
     *
     * @param outputStream 输出流对象
     * @param inputStream  输入流对象
     * @param callback  回调
     * @return HW1.0(硬件版本号)
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return "-2";
        } else if (isConnect == -1) {
            return "-1";
        }
        // The gate, the head stripping and the null-to-"-1" check are the same as in getPrinterSn,
        // but the hardware version is always decoded with the flag false, whatever the software
        // version.
        byte[] hardWareVersionData = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream,
                InstructionSetWiFi.getInstance().getPrinterHardwareVersionSuccessHead(), 9, callback, false);
        // 去掉帧头
        hardWareVersionData = DataCheck.parseContainHeadData(hardWareVersionData, InstructionSetWiFi.getInstance()
                .getPrinterHardwareVersionSuccessHead());
        if (hardWareVersionData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(hardWareVersionData, false);
    }

    /**
     * 获得打印机软件版本号
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream inputStream 输入流对象
     * @param callback 回调
     * @return v1.0(软件版本号)
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return "-2";
        } else if (isConnect == -1) {
            return "-1";
        }
        // The software-version query follows the hardware-version pattern, with its own success
        // head, and is decoded with the flag false.
        byte[] softWareVisionData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream,
                InstructionSetWiFi.getInstance().getPrinterSoftwareVersionSuccessHead(), 9, callback, false);
        // 去掉帧头
        softWareVisionData = DataCheck.parseContainHeadData(softWareVisionData, InstructionSetWiFi.getInstance()
                .getPrinterSoftwareVersionSuccessHead());
        if (softWareVisionData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(softWareVisionData, false);
    }

    /**
     * 获得设备打印浓度
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream inputStream 输入流对象
     * @param callback 回调函数
     * @return 浓度值
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return -2;
        } else if (isConnect == -1) {
            return -1;
        }
        // Density goes through the Wi-Fi sender DataSendWiFi rather than DataSend, and the reply
        // is decoded with selector 0.
        byte[] densityData = DataSendWiFi.printerDensityGetterInstructionSend(outputStream, inputStream,
                InstructionSetWiFi.getInstance().getPrinterDensitySuccessHead(), 8, callback, false);

        return DataCheck.checkPrinterInfo(0, densityData);
    }

    /**
     * 获得设备电量
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream inputStream 输入流对象
     * @param callback 回调函数
     * @return 电量值
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return -2;
        } else if (isConnect == -1) {
            return -1;
        }
        // Electricity uses the generic DataSend sender with the Wi-Fi success head and is decoded
        // with selector 9.
        byte[] electricityData = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream,
                InstructionSetWiFi.getInstance().getPrinterElectricitySuccessHead(), 8, callback, false);
        return DataCheck.checkPrinterInfo(9, electricityData);
    }

    /**
     * 获得设备打印速度
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream inputStream 输入流对象
     * @return 打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 获得打印机信息
     *
     * @param outputStream 输出流对象
     * @param inputStream  输入流对象
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The caller gets a fresh PrinterInfo with only its support flag set to -3; the streams
        // are not used.
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    /**
     * 获得打印模式
     *
     * @param outputStream outputStream 输出流对象
     * @param inputStream 输入流对象
     * @param callback 回调函数
     * @return 打印机打印模式
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The fixed print mode 1 is returned without asking the printer, unlike the label-type and
        // density queries.
        return 1;
    }

    /**
     * 获得打印质量
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @return 打印质量枚举值
     */
    @Override
    public int getPrintQuality(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 获得支持的打印质量
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @return 打印质量支持对象
     */
    @Override
    public QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream) {
        // The caller gets a new QualitySupport object, and the printer is not queried.
        return new QualitySupport();
    }

    /**
     * 获得音量档位
     *
     * @param outputStream     outputStream 输出流对象
     * @param inputStream      inputStream 输入流对象
     * @return 音量对应档位
     */
    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 查看设备自检页
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     */
    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 获得标签类型
     *
     * @param outputStream  输出流对象
     * @param inputStream 输入流对象
     * @param callback 回调函数
     * @return 标签类型枚举值
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            return -2;
        } else if (isConnect == -1) {
            return -1;
        }
        // Label type also goes through DataSendWiFi, and the reply is decoded with selector 2.
        byte[] labelTypeData = DataSendWiFi.printerLabelGetterInstructionSend(outputStream, inputStream,
                InstructionSetWiFi.getInstance().getPrinterLabelTypeSuccessHead(), 8, callback, false);
        return DataCheck.checkPrinterInfo(2, labelTypeData);
    }

    /**
     * 判断是否支持读取打印机打印记录
     *
     * @return true：支持，false：不支持
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // Only the cached software version is read. For example, 1.19 or above gives true and 1.18
        // gives false. getPrintingHistory applies the same 1.19 threshold before sending anything.
        return (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19);
    }

    /**
     * 判断是否支持获取rfid历史记录
     *
     * @return true/false.
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // The 1.19 threshold matches history support, though getPrinterRfidSuccessTimes does not
        // check the version itself.
        return (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19);
    }


    /**
     * 获得打印机蓝牙地址
     *
     * @param outputStream 输出流对象
     * @param inputStream 输入流对象
     * @param callback  回调
     * @return 蓝牙地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // This query skips the busy gate and inspects the reply instead. The unsupported reply is
        // checked first and gives "-3"; the busy reply is checked second and gives "-2".
        byte[] macOrder = PrinterConstants.BLUETOOTH_ADDRESS_HEAD;
        // 读数据
        final byte[] readData = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, macOrder, 13, callback, false);
        if (DataCheck.isContainData(readData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(readData, PrinterConstants.BUSY_RESPONSE)) {
            return "-2";
        }
        // 解析指定数据
        byte[] macData = DataCheck.parseContainHeadData(readData, macOrder);
        // Once the Bluetooth address head is stripped, DataCheck parses the remaining bytes into
        // the returned address string.
        return DataCheck.checkPrinterMacAddress(macData);
    }

    /**
     * 判断是否支持给标签写 rfid
     *
     * @return true：支持，false：不支持
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // The fixed false is returned without asking the printer; this class never reports RFID
        // writing as supported.
        return false;
    }

    /**
     * 判断是否支持写耗材信息
     *
     * @return true/false.
     */
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * Returns the result of getPrinterRfidParameter as a one-element list, so the list always
     * holds exactly one map. No second RFID group is requested here.
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        List<HashMap<String, Object>> rfidList = new ArrayList<>();
        HashMap<String, Object> rfidMap = getPrinterRfidParameter(outputStream, inputStream, callback, printerHardWareVersion);
        rfidList.add(rfidMap);
        return rfidList;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        // The initial capacity of 7 matches the seven keys filled on the busy path.
        HashMap<String, Object> rfidMap = new HashMap<>(7);
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        // On busy (-2), the text fields get empty strings, the numeric fields -1 and
        // RfidDefaultState -2, so the caller still receives every key. On -1,
        // DataCheckWiFi.setFailData fills the map instead.
        if (isConnect == -2) {
            rfidMap.put("RfidUuid", "");
            rfidMap.put("RfidBarCode", "");
            rfidMap.put("RfidBatchSerialNumber", "");
            rfidMap.put("RfidAllPaperMetres", -1);
            rfidMap.put("RfidUsedPaperMetres", -1);
            rfidMap.put("RfidConsumablesType", -1);
            rfidMap.put("RfidDefaultState", -2);
            return rfidMap;
        } else if (isConnect == -1) {
            DataCheckWiFi.setFailData(rfidMap);
            return rfidMap;
        }
        // Once the gate passes, the raw RFID reply is decoded by
        // DataCheck.checkPrinterRfidParameter, whose map is the one returned.
        byte[] rfidData = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(rfidData);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        HashMap<String, Object> rfidMap = new HashMap<>(3);
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        // On either gate failure, RfidDefaultState carries the gate code (-2 or -1), and both read
        // counts are set to -1.
        if (isConnect == -2) {
            rfidMap.put("RfidDefaultState", -2);
            rfidMap.put("RfidReadTotalNumber", -1);
            rfidMap.put("RfidReadSuccessNumber", -1);
            return rfidMap;
        } else if (isConnect == -1) {
            rfidMap.put("RfidDefaultState", -1);
            rfidMap.put("RfidReadTotalNumber", -1);
            rfidMap.put("RfidReadSuccessNumber", -1);
            return rfidMap;
        }
        // Only after the gate passes is the success-count reply requested and decoded by
        // DataCheck.
        byte[] rfidData = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        return DataCheck.getPrinterRfidSuccessTimes(rfidData);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Every early return puts both rfidHistoryMetresStatusCode and rfidHistoryMetres, and the
        // list starts empty so those returns still supply a list.
        List<PrintingHistoryData> metresList = new ArrayList<>();
        HashMap<String, Object> rfidMap = new HashMap<>(2);
        // Firmware below 1.19 gets status -3 without any stream I/O, matching
        // isSupportGetPrinterHistory.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            rfidMap.put("rfidHistoryMetresStatusCode", -3);
            rfidMap.put("rfidHistoryMetres", metresList);
            return rfidMap;
        }
        final int isConnect = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (isConnect == -2) {
            rfidMap.put("rfidHistoryMetresStatusCode", -2);
            rfidMap.put("rfidHistoryMetres", metresList);
            return rfidMap;
        } else if (isConnect == -1) {
            rfidMap.put("rfidHistoryMetresStatusCode", -1);
            rfidMap.put("rfidHistoryMetres", metresList);
            return rfidMap;
        }
        byte[] historyData = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // An empty reply skips decoding and leaves the list empty.
        if (historyData.length > 0) {
            metresList = DataCheck.printingHistoryData(historyData, callback, false);
        }
        // The status is 0 only when at least one record was decoded, and -1 otherwise. For
        // example, a reply that decodes to three records gives status 0 with a three-element list,
        // and an empty reply gives -1 with an empty list.
        if (metresList.size() > 0) {
            rfidMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            rfidMap.put("rfidHistoryMetresStatusCode", -1);
        }
        rfidMap.put("rfidHistoryMetres", metresList);
        return rfidMap;
    }

    @Override
    public PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream) {
        // The printer is not queried; the caller gets a new PrinterTimeBean.
        return new PrinterTimeBean();
    }
}
