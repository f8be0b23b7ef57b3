/*
 * Answers printer queries by sending a command through DataSend over the caller's streams and
 * decoding the reply with DataCheck. The ConfigBean given to setConfig is shared by all methods;
 * its strings hold '0'/'1' flags by position and decide whether a query is sent at all or a
 * default is returned without I/O. String and int results use a common code: -3 for a reply marked
 * unsupported or a feature flagged off, -2 for a reply marked as an error, and -1 for an
 * unreadable reply or missing config. Call setConfig before config-gated queries, otherwise they
 * return their no-config value.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.QualitySupport;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 获取打印机信息类
 */
public class PrinterInfoReader implements PrinterInfoGetter {

    /**
     * Feature flags read by most methods below; while null, gated queries skip the printer and
     * return -1, -3, a default bean or false.
     */
    public ConfigBean config;

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    /**
     * 获取打印机信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The unsupported marker is checked before the error marker, so a reply holding both is
        // reported as -3; the status goes in the bean's support field.
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] printerInfoSend = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        if (DataCheck.isContainData(printerInfoSend, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(printerInfoSend, PrinterConstants.ERROR_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        // Parsing is reached only when the reply holds neither marker, so the full reply bytes go
        // to the decoder.
        return DataCheck.checkPrinterInformation(printerInfoSend, false);
    }

    /**
     * 获取打印机硬件版本
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] hardVersionBytes = PrinterConstants.GET_HARDWARE_VERSION;
        // The reply is checked for the unsupported and error markers, then cut at the echoed
        // command header; the 9 is passed to DataSend unchanged.
        byte[] hardData = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, hardVersionBytes, 9, callback, false);
        if (DataCheck.isContainData(hardData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(hardData, PrinterConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        // The command bytes double as the header to find in the reply; a null result, for example
        // when the header is absent, becomes "-1" below.
        hardData = DataCheck.parseContainHeadData(hardData, hardVersionBytes);
        if (hardData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(hardData, false);
    }

    /**
     * 获取打印机软件版本
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] softVersionBytes = PrinterConstants.GET_SOFTWARE_VERSION;
        // Same send, marker check, header cut and decode order as the hardware query, only with
        // the software-version command and decoder.
        byte[] softData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, softVersionBytes, 9, callback, false);
        if (DataCheck.isContainData(softData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(softData, PrinterConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        softData = DataCheck.parseContainHeadData(softData, softVersionBytes);
        if (softData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(softData, false);
    }

    /**
     * 获取打印机序列号
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] printerSnBytes = PrinterConstants.GET_SN;
        // Unlike the version queries no length argument is passed; after the same marker and
        // header checks the bytes are decoded into the serial string.
        byte[] snData = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, printerSnBytes, callback, false);
        if (DataCheck.isContainData(snData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(snData, PrinterConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        snData = DataCheck.parseContainHeadData(snData, printerSnBytes);
        if (snData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSnStr(snData);
    }

    /**
     * 获取浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] densityBytes = PrinterConstants.GET_DENSITY;
        // The int from DataSend is returned as is, with no marker or header checks here, so any
        // status coding comes from DataSend itself; speed and label type work the same way.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, densityBytes, 8, callback, false);
    }

    /**
     * 获取速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] speedBytes = PrinterConstants.GET_SPEED;
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, speedBytes, 8, callback, false);
    }

    /**
     * 获取label类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] labelBytes = PrinterConstants.GET_LABEL_TYPE;
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, labelBytes, 8, callback, false);
    }

    /**
     * 获取语言
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] languageBytes = PrinterConstants.GET_LANGUAGE;
        byte[] languageData = DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, languageBytes, 8, callback, false);
        // The first argument selects which field checkPrinterInfo decodes from the raw reply; the
        // same helper serves shutdown time and battery level with other selectors.
        return DataCheck.checkPrinterInfo(5, languageData);
    }

    /**
     * 获取自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] autoShutDownBytes = PrinterConstants.GET_AUTO_SHUTDOWN_TIME;
        byte[] autoShutDownData = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, autoShutDownBytes, 8, callback, false);
        return DataCheck.checkPrinterInfo(6, autoShutDownData);
    }

    /**
     * 获取打印模式
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No printer I/O: index 0 '1' gives mode 1, else index 1 '1' gives 2, else 1; e.g. "01"
        // gives 2, "11" and "00" give 1. A string not starting with '1' needs at least two
        // characters.
        if (config != null && !TextUtils.isEmpty(config.printerModel)) {
            if (config.printerModel.charAt(0) == '1') {
                return 1;
            } else if (config.printerModel.charAt(1) == '1') {
                return 2;
            } else {
                return 1;
            }
        }
        return 1;
    }

    /**
     * 获取电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The switch is off only while this query runs, as in getPrinterRfidSuccessTimes.
        SwitchState.getInstance().setEnabled(false);
        byte[] electricityBytes = PrinterConstants.GET_ELECTRICITY;
        byte[] electricityData = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, electricityBytes, 8, callback, false);
        SwitchState.getInstance().setEnabled(true);
        // Decoding runs after the switch is turned back on, so only the send itself runs with it
        // off.
        return DataCheck.checkPrinterInfo(9, electricityData);
    }

    /**
     * 获取 RFID 信息
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        // Without flags the enabled default map is returned, and "00" gives the disabled default;
        // neither case touches the streams.
        if (this.config == null || TextUtils.isEmpty(this.config.rfidSupport)) {
            return RfidDataUtil.getDefaultRfidParam(true);
        } else  if(this.config.rfidSupport.charAt(0) == '0' && this.config.rfidSupport.charAt(1) == '0'){
            return RfidDataUtil.getDefaultRfidParam(false);
        } else {
            // Any other flag pair, such as "10", "01" or "11", sends the RFID query and decodes
            // its reply.
            byte[] rfidBytes = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
            return DataCheck.checkPrinterRfidParameter(rfidBytes);
        }

    }

    /**
     * 获取 RFID 信息
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        // The list has two entries for no config, for "00" and for "11", but one entry for mixed
        // flags; e.g. "10" yields a single queried map.
        List<HashMap<String, Object>> rfidParams = new ArrayList<>();
        if (this.config == null || TextUtils.isEmpty(this.config.rfidSupport)) {
            rfidParams.add(RfidDataUtil.getDefaultRfidParam(true));
            rfidParams.add(RfidDataUtil.getDefaultRfidParam(true));
            return rfidParams;
        } else {
            if (this.config.rfidSupport.charAt(0) == '0' && this.config.rfidSupport.charAt(1) == '0') {
                rfidParams.add(RfidDataUtil.getDefaultRfidParam(false));
                rfidParams.add(RfidDataUtil.getDefaultRfidParam(false));
                return rfidParams;
            } else {
                if (this.config.rfidSupport.charAt(0) == '1' && this.config.rfidSupport.charAt(1) == '1') {
                    // Flags are "11" here, so the single-slot method always sends its query; the
                    // second slot then uses a separate command and decoder.
                    rfidParams.add(getPrinterRfidParameter(outputStream, inputStream, callback, printerHardWareVersion));
                    byte[] data = DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback, false);
                    rfidParams.add(DataCheck.checkPrinterRfidParameter2(data));
                    return rfidParams;
                } else {
                    rfidParams.add(getPrinterRfidParameter(outputStream, inputStream, callback, printerHardWareVersion));
                    return rfidParams;
                }
            }

        }
    }


    /**
     * 获取 RFID 成功打印的次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The switch is off only for the send, as in the battery query; decoding happens after it
        // is back on.
        SwitchState.getInstance().setEnabled(false);
        byte[] rfidData = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        SwitchState.getInstance().setEnabled(true);

        return DataCheck.getPrinterRfidSuccessTimes(rfidData);
    }

    /**
     * 获取是否支持rfid成功次数获取
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // True when either of the first two flags is '1', e.g. "01"; a string whose first
        // character is not '1' needs a second character.
        if (config != null && !TextUtils.isEmpty(config.rfidSupport)) {
            if (config.rfidSupport.charAt(0) == '1') {
                return true;
            } else if (config.rfidSupport.charAt(1) == '1') {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 获取是否支持rfid历史数据获取
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // Same test on the same flags as the success-count check, so both answers always agree.
        if (config != null && !TextUtils.isEmpty(config.rfidSupport)) {
            if (config.rfidSupport.charAt(0) == '1') {
                return true;
            } else if (config.rfidSupport.charAt(1) == '1') {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 获取打印机蓝牙地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bluetoothAddressBytes = PrinterConstants.GET_BLUETOOTH_ADDRESS;
        // Same marker and header checks as the version queries, with 13 passed to DataSend and a
        // decoder that formats the address string.
        byte[] bluetoothAddressData = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, bluetoothAddressBytes, 13, callback, false);
        if (DataCheck.isContainData(bluetoothAddressData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(bluetoothAddressData, PrinterConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        bluetoothAddressData = DataCheck.parseContainHeadData(bluetoothAddressData, bluetoothAddressBytes);
        if (bluetoothAddressData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(bluetoothAddressData);
    }

    /**
     * 是否支持设置材质
     */
    @Override
    public boolean isSupportSetMaterial() {
        // Fixed false, whatever the config holds, and no printer I/O.
        return false;
    }

    /**
     * 获取打印机是否支持写入rfid
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Only the first character of superRfid matters; e.g. "10" and "1" give true, "01" gives
        // false.
        if (config != null && !TextUtils.isEmpty(config.superRfid)) {
            if (config.superRfid.charAt(0) == '1') {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 获取防伪密钥
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // Passes straight through to DataSend with no config check and no callback.
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }

    /**
     * 获取测试页结果，在配置的最长时间内重复查询
     */
    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        // No config gives -1 and a zero time limit gives -3 before any query is sent.
        if (config == null) {
            return -1;
        }
        if (config.testPageMaxTime == 0) {
            return -3;
        }
        long start = System.currentTimeMillis();
        int result = 0;
        // Polls with no pause until a reply of -2, 0 or 1 or the limit in seconds runs out; e.g. a
        // limit of 5 gives a 5000 ms window, and if every poll returns 2 then 2 is returned. A
        // negative limit skips the loop and returns 0.
        while (System.currentTimeMillis() - start < config.testPageMaxTime * 1000) {
            result = DataSend.getTestPage(outputStream, inputStream);
            if (result == -2 || result == 0 || result == 1) {
                break;
            }
        }
        return result;
    }

    /**
     * 获取区域编码
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] areaCodeData = PrinterConstants.GET_AREA_CODE;
        // No marker checks here; the header cut result goes straight to checkAreaCode, which
        // therefore also gets null when the header is absent.
        byte[] data = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, areaCodeData, 9, callback, false);
        data = DataCheck.parseContainHeadData(data, areaCodeData);
        return DataCheck.checkAreaCode(data);
    }

    /**
     * 获取wifi配置
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调函数
     * @return 返回的wifi配置
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // WiFi support is the third flag, so styleSupport needs at least three characters once it
        // is non-empty.
        if (config == null || TextUtils.isEmpty(config.styleSupport)) {
            return "-1";
        } else {
            if (config.styleSupport.charAt(2) == '0') {
                return "-3";
            } else {
                byte[] bytes = DataSend.getConfigurationWifi(outputStream, inputStream);
                // The byte three past the header start holds the string length and the text begins
                // one byte later; e.g. header at 10 with bytes[13] = 5 decodes bytes 14 to 18 in
                // the platform charset.
                int position = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.WIFI_CONFIG_HEAD);
                if (position != -1) {
                    byte len = bytes[position + 3];
                    // The length is a signed byte, so values of 0, 1 or 128 and above fall through
                    // to "-1".
                    if (len > 1) {
                        return new String(bytes, position + 4, len);
                    }
                }
            }
        }
        return "-1";
    }

    /**
     * 获取按键功能
     */
    @Override
    public KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream) {
        // An empty KeyFunctionBean is returned without I/O when no key entries are configured.
        if (config == null || config.keyBeans == null || config.keyBeans.size() == 0) {
            return new KeyFunctionBean();
        } else {
            return DataSend.getKeyFunction(outputStream, inputStream);
        }
    }

    /**
     * 获取蓝牙声音
     */
    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (config == null || TextUtils.isEmpty(config.voiceSupport)) {
            return -1;
        } else {
            // The first voiceSupport flag gates both the Bluetooth and the device voice queries.
            if (config.voiceSupport.charAt(0) == '0') {
                return -3;
            }
            byte[] bluetoothVoiceBytes = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
            // The reply must contain the Bluetooth voice header; otherwise null leads to -1 before
            // checkVoice runs.
            bluetoothVoiceBytes = DataCheck.parseContainHeadData(bluetoothVoiceBytes, PrinterConstants.BLUETOOTH_VOICE_HEAD);
            if (bluetoothVoiceBytes == null) {
                return -1;
            }
            return DataCheck.checkVoice(bluetoothVoiceBytes);
        }

    }

    /**
     * 获取打印机声音
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if (config == null || TextUtils.isEmpty(config.voiceSupport)) {
            return -1;
        } else {
            // Same flag as the Bluetooth voice query; only the command and the header searched for
            // differ.
            if (config.voiceSupport.charAt(0) == '0') {
                return -3;
            }
            byte[] bluetoothVoiceBytes = DataSend.getDeviceVoiceSend(outputStream, inputStream);
            bluetoothVoiceBytes = DataCheck.parseContainHeadData(bluetoothVoiceBytes, PrinterConstants.DEVICE_VOICE_HEAD);
            if (bluetoothVoiceBytes == null) {
                return -1;
            }
            return DataCheck.checkVoice(bluetoothVoiceBytes);
        }
    }

    /**
     * 获取打印质量和速度
     */
    @Override
    public int getPrintQuality(OutputStream outputStream, InputStream inputStream) {
        // Unlike most gated queries, missing config gives -3 rather than -1, the same as flags
        // "00".
        if (config == null || TextUtils.isEmpty(config.speedQuality)) {
            return -3;
        } else {
            if (config.speedQuality.charAt(0) == '0' && config.speedQuality.charAt(1) == '0') {
                return -3;
            }
            return DataSend.getPrintQuality(outputStream, inputStream);
        }
    }

    /**
     * 这里的 getPrintQuality 是获取高质量还是高速度 字段
     */
    @Override
    public QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream) {
        // No I/O: each of the first two flags is parsed as a digit, so a non-digit or a
        // one-character string throws; without config the fields stay as constructed.
        QualitySupport qualitySupport = new QualitySupport();
        if (config != null && !TextUtils.isEmpty(config.speedQuality)) {
            qualitySupport.highQuality = Integer.parseInt("" + config.speedQuality.charAt(0));
            qualitySupport.highSpeed = Integer.parseInt("" + config.speedQuality.charAt(1));
        }

        return qualitySupport;
    }

    /**
     * 获取网络连接状态
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调函数
     * @return -3 不支持
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Constant -3, so network state is never queried.
        return -3;
    }


    /**
     * 获取音量大小
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调函数
     * @return -3  表示不支持
     */
    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Constant -3, so volume is never queried.
        return -3;
    }
    /**
     * 获取打印历史数据
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调函数
     * @return 历史数据list, 状态码
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The map always holds the list under one key and a status under the other; here the error
        // marker is tested before the unsupported one, the reverse of the other queries.
        ArrayList<PrintingHistoryData> list = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] printerHistory = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        if (DataCheck.isContainData(printerHistory, PrinterConstants.ERROR_RESPONSE)) {
            map.put("rfidHistoryMetres", list);
            map.put("rfidHistoryMetresStatusCode", -2);
            return map;
        }

        if (DataCheck.isContainData(printerHistory, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            map.put("rfidHistoryMetres", list);
            map.put("rfidHistoryMetresStatusCode", -3);
            return map;
        }

        // Status 0 pairs with the decoded list, while an empty reply gives -1 with an empty list.
        if (printerHistory.length > 0) {
            list = DataCheck.printingHistoryData(printerHistory, callback, false);
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", list);
        return map;
    }


    /**
     * 获取打印机时间
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    @Override
    public PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream) {
        // A first currentTime flag of '0', or no config, gives an empty bean without I/O.
        if (config == null || TextUtils.isEmpty(config.currentTime) || config.currentTime.charAt(0) == '0') {
            return new PrinterTimeBean();
        } else {
            return DataSend.getPrinterTime(outputStream, inputStream);
        }
    }

    /**
     * 获取打印机日志
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return Bean对象
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
       // Fetched with no config check, unlike the time query.
       return DataSend.getPrinterLog(outputStream,inputStream);
    }
}
