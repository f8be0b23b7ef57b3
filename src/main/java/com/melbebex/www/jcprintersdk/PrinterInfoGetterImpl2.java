/*
 * Answers printer queries for one printer generation: most getters send one command on the output
 * stream, read the reply from the input stream through DataSend, and turn it into a value through
 * DataCheck, while the rest return fixed placeholders without any I/O. String and int results
 * share sentinel codes: -3 for unsupported, -2 for an error reply, and -1 when the reply lacks the
 * expected command head. Several queries are gated on the version numbers already held in the
 * shared static JCPrinter.printerInfo. Others are gated on sdkLevel, which lets a caller switch
 * off printer-specific queries.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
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

public class PrinterInfoGetterImpl2 implements PrinterInfoGetter {

    /**
     * When zero, getAntiCounterfeiKey, getBluetoothVoice and getDeviceVoice return -3 without I/O,
     * but getAreaCode returns 0 instead, so callers must not treat 0 from that method as a real
     * code.
     */
    public int sdkLevel;
    public PrinterInfoGetterImpl2(int sdkLevel){
        this.sdkLevel = sdkLevel;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Hardware version has no not-supported check, so any reply that lacks the command head
        // comes back as "-1", including a refusal.
        byte[] response = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.hardwareVersionCmd, 9, callback, false);
        byte[] data =  DataCheck.parseContainHeadData(response,PrinterConstants.hardwareVersionCmd);
        if(data == null){
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(data,false);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.softwareVersionCmd, 9, callback, false);
        // The not-supported check runs before head parsing, so a refusing printer yields "-3"
        // rather than the "-1" that parsing would give.
        if(DataCheck.isContainData(response,PrinterConstants.notSupportedResponse)){
            return "-3";
        }
        byte[] data =  DataCheck.parseContainHeadData(response,PrinterConstants.softwareVersionCmd);
        if(data == null){
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(data,false);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The version comes from the cached JCPrinter.printerInfo, not from the printer, so it
        // must have been filled in beforehand; for example 1.5 returns "-3" without sending
        // anything.
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0){
            return "-3";
        }
        byte[] response = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.snCmd, callback, false);
        if(DataCheck.isContainData(response,PrinterConstants.notSupportedResponse)){
            return "-3";
        }
        byte[] data =  DataCheck.parseContainHeadData(response,PrinterConstants.snCmd);
        if(data == null){
            return "-1";
        }
        // Versions from 2.0 up to but not including 5 parse with true, and 5 and above with false;
        // for example 4.2 calls checkPrinterSn(data, true).
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 5){
            return DataCheck.checkPrinterSn(data,true);
        }
        return DataCheck.checkPrinterSn(data,false);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Below 4.01 no command is sent; for example 4.0 returns a PrinterInfo whose only set
        // field is the -3 support code.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.01) {
            PrinterInfo failPrinterInfo = new PrinterInfo();
            failPrinterInfo.setIsSupportGetPrinterInfo(-3);//检测版本不支持获取详细信息
            return failPrinterInfo;
        } else {
            PrinterInfo failPrinterInfo = new PrinterInfo();
            byte[] response = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
            // The info-command head is tested first, so a reply that also holds a not-supported or
            // error pattern is still parsed as information.
            if (DataCheck.isContainData(response, PrinterConstants.printerInfoCmd)) {
                return DataCheck.checkPrinterInformation(response, false);
            } else if (DataCheck.isContainData(response, PrinterConstants.notSupportedResponse)) {
                failPrinterInfo.setIsSupportGetPrinterInfo(-3);//不支持获取详细信息
                return failPrinterInfo;
            } else if (DataCheck.isContainData(response, PrinterConstants.errorResponse)) {
                failPrinterInfo.setIsSupportGetPrinterInfo(-2);//获取详细信息失败
                return failPrinterInfo;
            }
            // A reply matching none of the three patterns still goes to checkPrinterInformation
            // rather than being reported as a failure.
            return DataCheck.checkPrinterInformation(response, false);
        }
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterConstants.electricityCmd, 8, callback, false);
        // The first argument to checkPrinterInfo differs per query (9 here, 6 for shutdown time, 5
        // for language) and goes with its own command constant, so the two must change together.
        return DataCheck.checkPrinterInfo(9,response);
    }

    /**
     * 获取自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterConstants.autoShutDownTimeCmd, 8, callback, false);
        return DataCheck.checkPrinterInfo(6,response);
    }

    /**
     * 打印机打印模式获取
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Fixed at 1 without asking the printer.
        return 1;
    }

    /**
     * 打印标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The int comes straight from DataSend, with no DataCheck step; density below works the
        // same way.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.labelTypeCmd, 8, callback, false);
    }

    /**
     * 打印机浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.densityCmd, 8, callback, false);
    }

    /**
     * 打印机语言
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrinterConstants.languageCmd, 8, callback, false);
        return DataCheck.checkPrinterInfo(5,response);
    }

    /**
     * 判断当前的打印机是否支持写入RFID
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Constant false with no I/O; the other capability flags in this class work the same way.
        return false;
    }

    /**
     * 获取当前打印机是否支持获取RFID读取成功次数
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return false;
    }

    @Override
    public PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream) {
        // A new, unfilled bean is returned without I/O; log, key-function and quality queries work
        // the same way.
        return new PrinterTimeBean();
    }

    /**
     * 日志信息
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        return new LogBean();
    }

    @Override
    public KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream) {
        return new KeyFunctionBean();
    }

    /**
     * 查询打印质量支持
     */
    @Override
    public QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream) {
        return new QualitySupport();
    }

    /**
     * 获取当前打印机是否支持获取打印历史记录
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return false;
    }


    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // This gate uses the hardware version, unlike the software-version gates above; for
        // example hardware 3.9 returns "-3" with no command sent.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 4.01) {
            return "-3";//不支持获取MAC地址
        }
        // The not-supported and error patterns are tested before head parsing, so only an
        // unrecognised reply reaches "-1".
        byte[] response = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.bluetoothAddressCmd,13, callback, false);
        if (DataCheck.isContainData(response, PrinterConstants.notSupportedResponse)) {
            return "-3";//不支持获取蓝牙mac地址
        } else if (DataCheck.isContainData(response, PrinterConstants.errorResponse)) {
            return "-2";//获取蓝牙mac地址失败
        }
        byte[] data = DataCheck.parseContainHeadData(response, PrinterConstants.bluetoothAddressCmd);
        if (data == null) {
            return "-1";//解析失败
        }
        return DataCheck.checkPrinterMacAddress(data);
    }

    /**
     * 获取防伪密钥
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {

        if (sdkLevel == 0) {
            return "-3";
        }
        // The key string is returned exactly as DataSend produces it, with no head check here.
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }

    /**
     * 获取区域码
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (sdkLevel == 0) {
            return 0;
        }
        // This send passes true as its final flag, unlike the other sends in this class. The parse
        // result goes to checkAreaCode without a null check, so a missing head is not mapped to -1
        // here.
        byte[] response = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, PrinterConstants.areaCodeCmd, 9, callback, true);
        return DataCheck.checkAreaCode(DataCheck.parseContainHeadData(response, PrinterConstants.areaCodeCmd));
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     *  测试页打印
     */
    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (sdkLevel == 0) {
            return -3;
        }
        // Both voice getters share checkVoice but use different send calls and command heads.
        byte[] getBluetoothVoice = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        byte[] data = DataCheck.parseContainHeadData(getBluetoothVoice, PrinterConstants.bluetoothVoiceCmd);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    /**
     * 硬件音量
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if (sdkLevel == 0) {
            return -3;
        }
        byte[] getDeviceVoice = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        // A reply without the device-voice head gives -1, which keeps it distinct from the
        // sdkLevel -3.
        byte[] data = DataCheck.parseContainHeadData(getDeviceVoice, PrinterConstants.deviceVoiceCmd);
        if (data == null) {
            return -1;//数据解析失败
        }
        return DataCheck.checkVoice(data);
    }

    @Override
    public String getWifiConfig(final OutputStream outputStream, InputStream inputStream, final Callback callback) {
        return "-3";
    }

    /**
     *  获取RFID读取成功次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Every value is -3, marking all three RFID counters as unsupported; the capacity matches
        // the three keys.
        HashMap<String, Object> params = new HashMap<>(3);
        //标签默认状态
        params.put("RfidDefaultState", -3);
        //nfc读取总次数
        params.put("RfidReadTotalNumber", -3);
        //nfc读取成功次数
        params.put("RfidReadSuccessNumber", -3);
        return params;
    }

    @Override
    public int getPrintQuality(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback,String printerHardWareVersion) {
        // The text fields are empty strings and the numeric fields are -3, so callers can read
        // every key without a null check.
        HashMap<String, Object> params = new HashMap<>(7);
        //获取 RFID UUID
        params.put("RfidUuid","");
        //获取 barCode
        params.put("RfidBarCode","");
        //获取 RFID 批号
        params.put("RfidBatchSerialNumber","");
        //获取所有纸张的米数
        params.put("RfidAllPaperMetres",-3);
        //已经使用的纸张米数
        params.put("RfidUsedPaperMetres",-3);
        //耗材类型
        params.put("RfidConsumablesType",-3);
        //默认标志
        params.put("RfidDefaultState",-3);
        return params;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion) {
        List<HashMap<String, Object>> mapList = new ArrayList<>();
        // The single entry comes from a virtual call, so a subclass that overrides
        // getPrinterRfidParameter also changes this list.
        mapList.add(getPrinterRfidParameter(outputStream,inputStream,callback,printerHardWareVersion));
        return mapList;
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 获取打印历史米数
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<String> historyMetres = new ArrayList<>();
        // The status is -3 with an empty list, so callers that iterate rfidHistoryMetres see no
        // records rather than null.
        HashMap<String, Object> maps = new HashMap<String, Object>(2);
        maps.put("rfidHistoryMetresStatusCode",-3);
        maps.put("rfidHistoryMetres",historyMetres);
        return maps;
    }
    
}
