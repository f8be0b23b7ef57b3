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
 * 获取打印机信息接口实现类
 */
public class PrinterInfoGetterImpl implements PrinterInfoGetter {

    /**
     * 打印机型号种类，0 时部分功能不支持
     */
    public int supportType;

    /**
     * A supportType of 0 makes the anti-counterfeit, area code and voice queries return their "not
     * supported" value without touching the streams; every other query ignores it.
     */
    public PrinterInfoGetterImpl(int printerType) {
        this.supportType = printerType;
    }

    /**
     * 获取防伪码
     * <p>Get anti-counterfeit code</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 查询到防伪码
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        // Returned as the string "-3" so the String signature can still carry the same "not
        // supported" code the int queries use.
        if (supportType == 0) {
            return "-3";
        }
        return DataSend.printerGetAntiFake(bluetoothOutputStream, bluetoothInputStream);
    }

    /**
     * 获取机型It系列机型区域码
     * <p>Get the area code for the machine type of the It series</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 区域码
     */
    @Override
    public int getAreaCode(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // Unlike the voice queries, an unsupported model returns 0 here rather than -3, so callers
        // cannot tell "not supported" from a real area code of 0 by value alone.
        if (supportType == 0) {
            return 0;
        }
        // The 9 is passed as the expected response length for this instruction, as with the
        // version queries; the language, density and speed queries pass 8 and the Bluetooth
        // address query 13.
        byte[] responseBytes = DataSend.printerAreaGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.AREA_CODE_INSTRUCTION, 9, callback, true);
        // The raw reply is first reduced to the frame that starts with this instruction's head
        // before the area code is decoded from it.
        byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.AREA_CODE_INSTRUCTION);
        return DataCheck.checkAreaCode(responseContainHeadBytes);
    }

    /**
     * 获取蓝牙提示音
     * <p>Get bluetooth voice</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 蓝牙提示音状态，-1：无响应，-3：不支持
     */
    @Override
    public int getBluetoothVoice(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        if (supportType == 0) {
            return -3;
        }
        byte[] responseBytes = DataSend.getBluetoothVoiceSend(bluetoothOutputStream, bluetoothInputStream);
        byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.BLUETOOTH_VOICE_INSTRUCTION);
        // A null frame means no reply carrying this instruction's head arrived, which is reported
        // as -1 (no response).
        if (responseContainHeadBytes == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(responseContainHeadBytes);
        }
    }

    /**
     * 获取设备提示音
     * <p>Get device voice</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 设备提示音状态，-1：无响应，-3：不支持
     */
    @Override
    public int getDeviceVoice(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        if (supportType == 0) {
            return -3;
        }
        byte[] responseBytes = DataSend.getDeviceVoiceSend(bluetoothOutputStream, bluetoothInputStream);
        byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.DEVICE_VOICE_INSTRUCTION);
        if (responseContainHeadBytes == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(responseContainHeadBytes);
        }
    }

    /**
     * 获取打印机音量大小
     * <p>Get printer volume</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     */
    @Override
    public int getVolumeLevel(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // This model never queries volume; -3 is the shared "not supported" code.
        return -3;
    }

    /**
     * 获取打印机语言
     * <p>Get print language</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机语言
     */
    @Override
    public int getPrinterLanguage(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        byte[] mapperBytes = DataSend.printerLanguageGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.LANGUAGE_INSTRUCTION, 8, callback, false);
        // Reads the language from the reply with field selector 5; the electricity query uses 9 on
        // the same helper.
        return DataCheck.checkPrinterInfo(5, mapperBytes);
    }

    /**
     * 获取打印机硬件版本号
     * <p>Get printer hardware version</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 硬件版本号
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // The 9 is the expected reply length; false is passed where the area code and RFID queries
        // pass true.
        byte[] responseBytes = DataSend.printerHardWareVersionGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.HARDWARE_VERSION_INSTRUCTION, 9, callback, false);
        byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.HARDWARE_VERSION_INSTRUCTION);
        if (responseContainHeadBytes == null) {
            // Returned as "-1" so a missing reply matches the int queries' -1 "no response" code.
            return "-1";
        } else {
            // The false flag selects one of the two decodings offered by the helper; the serial
            // number query switches its flag on firmware version.
            return DataCheck.checkPrinterHardWareVersion(responseContainHeadBytes, false);
        }
    }

    /**
     * 获取打印机软件版本号
     * <p>Get print software version number</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 软件版本号
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        byte[] responseBytes = DataSend.printerSoftWareVersionGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.SOFTWARE_VERSION_INSTRUCTION, 9, callback, false);
        byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.SOFTWARE_VERSION_INSTRUCTION);
        if (responseContainHeadBytes == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterSoftWareVersion(responseContainHeadBytes, false);
        }
    }

    /**
     * 获取打印机能支持的打印浓度
     * <p>Get the print density that the printer can support</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 反馈浓度
     */
    @Override
    public int getPrinterDensity(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // The send helper itself returns the decoded density, so no separate head parsing is done
        // here.
        return DataSend.printerDensityGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.DENSITY_INSTRUCTION, 8, callback, false);
    }

    /**
     * 获取打印机支持的打印速度
     * <p>Get the print speed that the printer can support</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.SPEED_INSTRUCTION, 8, callback, false);
    }

    /**
     * 获取打印机电量
     * <p>Get printer power</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机电量
     */
    @Override
    public int getPrinterElectricity(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        byte[] mapperBytes = DataSend.printerElectricityGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.ELECTRICITY_INSTRUCTION, 8, callback, false);
        // Field selector 9 picks the battery value; keep it in step with the selector used for
        // language (5).
        return DataCheck.checkPrinterInfo(9, mapperBytes);
    }

    /**
     * 获取打印机当前纸张类型标识
     * <p>Get the current paper type identification of the printer</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 纸张类型
     */
    @Override
    public int getLabelType(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.LABEL_TYPE_INSTRUCTION, 8, callback, false);
    }

    /**
     * 获取打印机序列号
     * <p>Get printer serial number</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机序列号
     */
    @Override
    public String getPrinterSn(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // This send call takes no expected length, unlike the other info queries.
        byte[] responseBytes = DataSend.printerSnGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.SN_INSTRUCTION, callback, false);
        byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.SN_INSTRUCTION);
        if (responseContainHeadBytes == null) {
            return "-1";
        } else {
            // Reads the software version cached in the shared JCPrinter.printerInfo, so it must be
            // filled before this call or the version comparison decides the decoding on stale
            // data. Firmware below 2.0 uses the true decoding, 2.0 and above the false one; for
            // example 1.9 takes true and 2.0 takes false.
            if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
                return DataCheck.checkPrinterSn(responseContainHeadBytes, true);
            } else {
                return DataCheck.checkPrinterSn(responseContainHeadBytes, false);
            }
        }
    }

    /**
     * 获取打印机wifi配置
     * <p>Get printer wifi config</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return wifi配置
     */
    @Override
    public String getWifiConfig(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // Wi-Fi is not available on this model, so "-3" is always returned.
        return "-3";
    }

    /**
     * 获取打印机网络状态
     * <p>Get printer network state</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 网络状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        return -3;
    }

    /**
     * 获取打印机所有打印记录
     * <p>Get all print records of the printer</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机打印纪录
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // Starts as an empty list so the map always holds a non-null list even when nothing is
        // parsed.
        ArrayList<PrintingHistoryData> printingHistoryDataArrayList = new ArrayList<>();
        // Initial capacity 2 matches the two keys always put into the map.
        HashMap<String, Object> hashMap = new HashMap<>(2);
        byte[] responseMapperBytes = DataSend.printerPrintingHistorySend(bluetoothOutputStream, bluetoothInputStream, callback, false);
        // Only a non-empty reply is parsed; the length check assumes the send helper returns an
        // array, not null.
        if (responseMapperBytes.length > 0) {
            printingHistoryDataArrayList = DataCheck.printingHistoryData(responseMapperBytes, callback, true);//解析历史耗量
        }
        // Status is 0 when at least one record was parsed and -1 otherwise, so an empty history
        // and a failed read both give -1.
        if (printingHistoryDataArrayList.size() > 0) {
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", printingHistoryDataArrayList);
        return hashMap;
    }

    /**
     * 是否支持获取打印历史
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // History is always reported as supported for this model.
        return true;
    }

    /**
     * 获取热敏头测试页
     * <p>Get thermal head test page</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 热敏头测试页打印状态码
     */
    @Override
    public int getTestPage(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        return -3;
    }

    /**
     * 获取打印机Rfid读取成功次数
     * <p>Get printer rfid success times</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return Rfid读取成功次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        byte[] responseBytes = DataSend.getPrinterRfidSuccessTimes(bluetoothOutputStream, bluetoothInputStream, callback, false);
        return DataCheck.getPrinterRfidSuccessTimes(responseBytes);
    }

    /**
     * 是否支持获取打印机Rfid读取成功次数
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取打印机自动关机时间
     * <p>Get printer auto shut down time</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        return -3;
    }

    /**
     * 获取打印机打印方式
     * <p>The method of obtaining the printer for printing </p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机打印方式
     */
    @Override
    public int getPrintMode(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // Always reports print mode 2 without asking the printer.
        return 2;
    }

    /**
     * 获取打印机主机Rfid模块
     * <p>Get printer host Rfid module</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback, String printerHardWareVersion) {
        HashMap<String, Object> hashMap = new HashMap<>(7);
        // The version string must parse as a number or Double.parseDouble throws
        // NumberFormatException, and a null string throws as well. Hardware 1.01 and above is
        // queried over RFID; for example "1.0" takes the placeholder branch.
        if (Double.parseDouble(printerHardWareVersion) >= 1.01) {
            byte[] responseBytes = DataSend.printerRFIDInfoGetterInstructionSend(bluetoothOutputStream, bluetoothInputStream, callback, true);
            // Replaces the pre-sized map with the one built by the parser, so the capacity of 7
            // only applies to the placeholder branch.
            hashMap = DataCheck.checkPrinterRfidParameter(responseBytes);
        } else {
            // Older hardware gets the same seven keys with empty strings and -3 values, so callers
            // can read every key without a null check.
            hashMap.put("RfidUuid", "");
            hashMap.put("RfidBarCode", "");
            hashMap.put("RfidBatchSerialNumber", "");
            hashMap.put("RfidAllPaperMetres", -3);
            hashMap.put("RfidUsedPaperMetres", -3);
            hashMap.put("RfidConsumablesType", -3);
            hashMap.put("RfidDefaultState", -3);
        }
        return hashMap;
    }

    /**
     * 获取打印机主机Rfid模块的集合
     * <p>Get the collection of printer host Rfid modules</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback, String printerHardWareVersion) {
        // This model has a single RFID module, so the list always holds exactly one entry.
        List<HashMap<String, Object>> datas = new ArrayList<>();
        datas.add(getPrinterRfidParameter(bluetoothOutputStream, bluetoothInputStream, callback, printerHardWareVersion));
        return datas;
    }

    /**
     * 查询打印机是否支持写入Rfid信息
     * <p>Query whether the printer supports writing Rfid information</p>
     *
     * @return 是否支持写入Rfid信息
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    /**
     * 查询打印机是否支持设置耗材
     * <p>Query whether you can set consumables</p>
     *
     * @return 是否支持设置耗材
     */
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * 获取打印机时间
     * <p>Get printer time</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机时间
     */
    @Override
    public PrinterTimeBean getPrinterTime(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        // Returns an empty bean without querying the printer; its fields keep their defaults.
        return new PrinterTimeBean();
    }

    /**
     * 获取打印机打印质量
     * <p>Get printer print quality</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印质量
     */
    @Override
    public int getPrintQuality(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        return -3;
    }

    /**
     * 获取打印机支持的打印质量
     * <p>Get the print quality supported by the printer</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 支持的打印质量
     */
    @Override
    public QualitySupport getPrintQualitySupport(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        // Returns a default QualitySupport without querying the printer.
        return new QualitySupport();
    }

    /**
     * 获取打印机支持的按钮反馈功能
     * <p>Get the key function instructions supported by the printer</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 按钮反馈功能
     */
    @Override
    public KeyFunctionBean getKeyFunction(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        return new KeyFunctionBean();
    }

    /**
     * 获取打印机的打印日志
     * <p>The log</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机的打印日志
     */
    @Override
    public LogBean getPrinterLog(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream) {
        return new LogBean();
    }

    /**
     * 获取打印机的蓝牙地址
     * <p>Get the Bluetooth MAC address of the printer</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return mac地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        byte[] responseBytes = DataSend.getPrinterBluetoothAddress(bluetoothOutputStream, bluetoothInputStream, PrinterConstants.BLUETOOTH_ADDRESS_INSTRUCTION, 13, callback, false);
        // The "not supported" reply is checked before the "no state" reply, so a reply containing
        // both maps to -3. Only after both checks is the frame parsed, and a missing frame gives
        // "-1".
        if (DataCheck.isContainData(responseBytes, PrinterConstants.NOT_SUPPORT_RESPONSE)) {
            return "-3";
        } else if (DataCheck.isContainData(responseBytes, PrinterConstants.NO_STATE_RESPONSE)) {
            return "-2";
        } else {
            byte[] responseContainHeadBytes = DataCheck.parseContainHeadData(responseBytes, PrinterConstants.BLUETOOTH_ADDRESS_INSTRUCTION);
            if (responseContainHeadBytes == null) {
                return "-1";
            } else {
                return DataCheck.checkPrinterMacAddress(responseContainHeadBytes);
            }
        }
    }

    /**
     * 获取打印机的-打印机信息汇总
     * <p>Obtaining the printer-printer information summary is a centralized operation of various parameter information in the printer</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return summary
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // Only filled in for the -3 and -2 cases; otherwise the object built by the parser is
        // returned instead.
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] responseBytes = DataSend.getPrinterInformation(bluetoothOutputStream, bluetoothInputStream, callback, false);
        // Same order as the address query: "not supported" (-3) wins over "no state" (-2).
        if (DataCheck.isContainData(responseBytes, PrinterConstants.NOT_SUPPORT_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
        } else if (DataCheck.isContainData(responseBytes, PrinterConstants.NO_STATE_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
        } else {
            return DataCheck.checkPrinterInformation(responseBytes, false);
        }
        return printerInfo;
    }
}
