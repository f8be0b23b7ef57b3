/*
 * Answers the PrinterInfoGetter queries for one printer family over the supplied streams. A
 * typical query sends a command constant from PrinterConstants through DataSend, strips the
 * reply's echoed header with DataCheck.parseContainHeadData, and decodes the rest with a DataCheck
 * checker. Features this printer lacks return fixed defaults instead. Support is gated by the
 * printerType field and by version numbers read from the shared static JCPrinter.printerInfo, so
 * those gates answer from whatever versions that object holds at call time. Results use -1/"-1"
 * for a reply that could not be parsed and -3/"-3" for unsupported; the Bluetooth address query
 * also uses "-2" for a failed response.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机信息获取指令实现
 */
public class PrinterInfoGetterImpl4 implements PrinterInfoGetter {

  /**
   * printerType 0 makes the area code, anti-counterfeit key and both voice queries return -3
   * without any I/O. printerType below 2 selects the flag passed to the hardware and software
   * version decoders.
   */
  public PrinterInfoGetterImpl4(int printType) {
    this.printerType = printType;
  }

  /**
   * 打印机类型，为0时部分功能不支持
   */
  public int printerType;

  /**
   * 获取 防伪秘钥
   */
  @Override
  public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
    // Type 0 is rejected before the streams are touched.
    if (printerType == 0) {
      return "-3";
    }

    // The string comes straight from DataSend; no header parsing or decoding happens here.
    return DataSend.printerGetAntiFake(outputStream, inputStream);
  }

  /**
   * 获取地区码
   */
  @Override
  public int getAreaCode(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    // Unsupported printers report -3, the code the other queries here use for "unsupported".
    if (printerType == 0) {
      return -3;
    }

    byte[] sendData = PrinterConstants.GET_AREA_CODE;
    int headLength = 9;
    byte[] array = DataSend.printerAreaGetterInstructionSend(outputStream,
        inputStream, sendData, headLength, callback, true);

    //处理接收数据
    byte[] result = DataCheck.parseContainHeadData(array, sendData);
    // Unlike the voice queries, no null test comes first. Whatever parseContainHeadData returns,
    // null included, goes to checkAreaCode.
    return DataCheck.checkAreaCode(result);
  }

  /**
   * 获取自动关机时间
   */
  @Override
  public int getAutoShutDownTime(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    byte[] sendData = PrinterConstants.GET_AUTO_SHUTDOWN_TIME;
    int headLength = 8;
    byte[] array = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream,
                                                                         inputStream,
                                                                         sendData,
                                                                         headLength,
                                                                         callback,
                                                                         true);
    // The raw reply, header included, is decoded with selector 6. getPrinterElectricity uses the
    // same checker with 9.
    return DataCheck.checkPrinterInfo(6, array);
  }

  /**
   * 获取蓝牙语音开关
   *
   * @return -1：获取失败，-3：不支持
   */
  @Override
  public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
    // Type 0 returns -3 before sending, as the @return note describes.
    if (printerType == 0) {
      return -3;
    }

    byte[] get = DataSend.getBluetoothVoiceSend(outputStream, inputStream);

    // The reply is parsed against the same command constant that was sent, so only data answering
    // that request is extracted.
    byte[] result = DataCheck.parseContainHeadData(get, PrinterConstants.GET_BLUETOOTH_VOICE);

    // A null parse result means no usable payload, which gives -1 (failed), distinct from -3
    // (unsupported).
    if (result == null) {
      return -1;
    }

    //检查数据
    return DataCheck.checkVoice(result);
  }

  /**
   * 获取打印机喇叭开关
   *
   * @return -1：获取失败，-3：不支持
   */
  @Override
  public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
    if (printerType == 0) {
      return -3;
    }
    // Same flow as getBluetoothVoice, using the device voice command; both decode with checkVoice.
    byte[] get = DataSend.getDeviceVoiceSend(outputStream, inputStream);

    byte[] result = DataCheck.parseContainHeadData(get, PrinterConstants.GET_DEVICE_VOICE);

    if (result == null) {
      return -1;
    }

    //检查数据
    return DataCheck.checkVoice(result);
  }

  /**
   * 获取打印机按键功能设置
   */
  @Override
  public KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream) {
    //不支持，返回默认值
    return new KeyFunctionBean();
  }

  /**
   * 获取纸张类型
   */
  @Override
  public int getLabelType(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    double version = JCPrinter.printerInfo.getPrinterHardwareVersionNumber();
    // The version is read once into version and again here; both reads come from the same shared
    // object. For example, 1.5 enables SwitchState and returns 1 without sending anything.
    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
      SwitchState.getInstance().setEnabled(true);
      return 1;
    } else {
      // This branch is reached only when the version is NaN, because any other double satisfies
      // either < 2 or >= 2. In that case SwitchState is enabled and -1 is returned.
      if (!(version >= 2)) {
        SwitchState.getInstance().setEnabled(true);
        return -1;
      } else {
        // For versions of 2 or more, the sender's int result is returned as is, and SwitchState is
        // left untouched on this path.
        byte[] sendData = PrinterConstants.GET_LABEL_TYPE;
        int headLength = 8;
        int state = DataSend.printerLabelGetterInstructionSend(outputStream,
                                                               inputStream,
                                                               sendData,
                                                               headLength,
                                                               callback,
                                                               false);
        return state;
      }
    }
  }

  /**
   * 获取质量信息
   */
  @Override
  public QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream) {
    //不支持，返回默认值
    return new QualitySupport();
  }

  /**
   * 获取蓝牙地址
   */
  @Override
  public String getPrinterBluetoothAddress(
      OutputStream outputStream, InputStream inputStream, Callback callback) {

    JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
    try {
      // Support is decided from a fresh software version query on the stream, not from
      // JCPrinter.printerInfo.
      byte[] sendData = PrinterConstants.GET_SOFTWARE_VERSION;
      int headLength = 9;
      byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream,
                                                                         inputStream,
                                                                         sendData,
                                                                         headLength,
                                                                         callback,
                                                                         true);
      byte[] result = DataCheck.parseContainHeadData(data, sendData);
      if (result == null) {
        return "-1";
      }
      String softValue = DataCheck.checkPrinterSoftWareVersion(result, true);
      // Versions below 9 are unsupported; for example, "8.5" returns "-3" before the address
      // command is sent. Text that does not parse as a float throws, and the catch below turns
      // that into "-3" as well.
      if (Float.parseFloat(softValue) < 9) {
        return "-3";
      }
      byte[] sendData2 = PrinterConstants.GET_BLUETOOTH_ADDRESS;
      int headLength2 = 13;
      byte[] array = DataSend.getPrinterBluetoothAddress(outputStream, inputStream,
                                                         sendData2, headLength2,
                                                         callback, false);
      // The unsupported pattern is tested before the failed pattern, so a reply containing both
      // reports "-3".
      if (DataCheck.isContainData(array, PrinterConstants.UNSUPPORTED_RESPONSE)) {
        return "-3";
      }
      if (DataCheck.isContainData(array, PrinterConstants.FAILED_RESPONSE)) {
        return "-2";
      }
      // result is reused for the address payload, now parsed against the address command instead
      // of the version command.
      result = DataCheck.parseContainHeadData(array, sendData2);
      if (result == null) {
        return "-1";
      }

      return DataCheck.checkPrinterMacAddress(result);
    } catch (Exception e) {
      return "-3";
    }
  }

  /**
   * 获取打印浓度
   */
  @Override
  public int getPrinterDensity(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    byte[] sendData = PrinterConstants.GET_DENSITY;
    int headLength = 8;
    // The sender already yields the final int, so no DataCheck step follows, as in getPrinterSpeed
    // and getLabelType.
    int state = DataSend.printerDensityGetterInstructionSend(outputStream,
                                                             inputStream,
                                                             sendData,
                                                             headLength,
                                                             callback,
                                                             false);
    return state;
  }

  /**
   * 获取打印机电池电量
   */
  @Override
  public int getPrinterElectricity(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    byte[] sendData = PrinterConstants.GET_ELECTRICITY;
    int headLength = 8;
    byte[] array = DataSend.printerElectricityGetterInstructionSend(outputStream,
                                                                    inputStream,
                                                                    sendData,
                                                                    headLength,
                                                                    callback,
                                                                    false);
    // new byte[array.length] is zero-filled, so a reply made only of zero bytes counts as no data.
    // An empty array also equals new byte[0], so null, empty and all-zero replies all return -1.
    if (array != null && !Arrays.equals(array, new byte[array.length])) {
      // Only a reply with at least one non-zero byte is decoded, using selector 9.
      return DataCheck.checkPrinterInfo(9, array);
    }
    return -1;
  }

  /**
   * 获取硬件版本号
   */
  @Override
  public String getPrinterHardWareVersion(
      OutputStream outputStream, InputStream inputStream, Callback callback) {

    byte[] sendData = PrinterConstants.GET_HARDWARE_VERSION;
    int headLength = 9;
    byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(outputStream,
                                                                       inputStream,
                                                                       sendData,
                                                                       headLength,
                                                                       callback,
                                                                       true);
    byte[] array = DataCheck.parseContainHeadData(data, sendData);
    if (array == null) {
      return "-1";
    }
    // printerType 0 or 1 passes true to the decoder; types 2 and above pass false.
    return DataCheck.checkPrinterHardWareVersion(array, printerType < 2);
  }

  /**
   * 获取打印机信息
   */
  @Override
  public PrinterInfo getPrinterInformation(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    // Sends nothing. It marks the shared info as unsupported and returns that same static object,
    // so any changes a caller makes to it also alter JCPrinter.printerInfo.
    JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
    return JCPrinter.printerInfo;
  }

  /**
   * 获取日志信息
   */
  @Override
  public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
    //不支持，返回默认值
    return new LogBean();
  }

  /**
   * 获取打印机RFID信息<br> 返回的HashMap包含下面字段：<br> "RfidUuid" :RFID序列号 String "RfidBarCode" :用户条码
   * String "RfidBatchSerialNumber" :批次号 String "RfidAllPaperMetres" :总长度 int
   * 无法获取的用-3表示 "RfidUsedPaperMetres" :已用长度 int 无法获取的用-3表示 "RfidConsumablesType"
   * :耗材类型 int "RfidDefaultState" :耗材使用方式，-3：未支持
   */
  @Override
  public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream,
                                                         InputStream inputStream,
                                                         Callback callback,
                                                         String hardwareVersion) {
    byte[] data;
    HashMap<String, Object> map = new HashMap<String, Object>(7);
    // The caller's version string must be numeric. Non-numeric text throws NumberFormatException,
    // and null throws NullPointerException; neither is caught here.
    double version = Double.parseDouble(hardwareVersion);
    // For example, "3.0" sends the RFID query and returns DataCheck's map in place of the local
    // one, while "2.9" fills the seven placeholder keys below.
    if (version >= 3) {
      data = DataSend
          .printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true);
      map = DataCheck.checkPrinterRfidParameter(data);
    } else {
      // Placeholders use empty strings for the text fields and -3 for the numeric fields and the
      // default state.
      map.put("RfidUuid", "");
      map.put("RfidBarCode", "");
      map.put("RfidBatchSerialNumber", "");
      map.put("RfidAllPaperMetres", -3);
      map.put("RfidUsedPaperMetres", -3);
      map.put("RfidConsumablesType", -3);
      map.put("RfidDefaultState", -3);
    }
    return map;
  }

  /**
   * 获取打印机RFID信息列表
   */
  @Override
  public List<HashMap<String, Object>> getPrinterRfidParameters(
      OutputStream outputStream, InputStream inputStream,
      Callback callback, String hardwareVersion) {
    List<HashMap<String, Object>> list = new ArrayList<>();
    // The list always holds exactly one map, the result of the single-parameter query.
    list.add(getPrinterRfidParameter(outputStream, inputStream, callback, hardwareVersion));
    return list;
  }

  /**
   * 检测当前打印机是否支持获取成功读取RFID标签次数\n 支持返回true，不支持返回false
   */
  @Override
  public boolean isSupportGetPrinterSuccessRfid() {
    double version = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
    // Supported ranges are [3.29, 3.62) and 3.64 upward. For example, 3.28 is false, 3.50 is true,
    // 3.62 and 3.63 are false, and 3.64 is true.
    if ((version >= 3.29 && version < 3.62) || version >= 3.64) {
      return true;

    }
    return false;

  }

  /**
   * 检测当前打印机是否支持获取打印记录 支持返回true，不支持返回false
   */
  @Override
  public boolean isSupportGetPrinterHistory() {
    // The same 3.27 threshold gates the query itself in getPrintingHistory.
    return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27;
  }

  /**
   * 检测当前打印机是否支持写入RFID数据 支持返回true，不支持返回false
   */
  @Override
  public boolean isPrinterSupportrWriteRfid() {
    // Fixed answer for this printer family; no version is checked.
    return false;
  }

  /**
   * 检测是否支持设置耗材
   */
  @Override
  public boolean isSupportSetMaterial() {
    return false;
  }

  /**
   * 获取打印机成功RFID标签次数
   */
  @Override
  public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream,
                                                            InputStream inputStream,
                                                            Callback callback) {
    // When the version gate fails, no command is sent. The map reports -3 for the default state
    // and -1 for both counters.
    if (!this.isSupportGetPrinterSuccessRfid()) {
      HashMap<String, Object> map = new HashMap<String, Object>(3);
      map.put("RfidDefaultState", -3);
      map.put("RfidReadTotalNumber", -1);
      map.put("RfidReadSuccessNumber", -1);
      return map;
    }
    byte[] data = DataSend
        .getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
    return DataCheck.getPrinterRfidSuccessTimes(data);
  }

  /**
   * 获取打印机序列号
   */
  @Override
  public String getPrinterSn(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    // Versions below 2 return "-3" before any command is sent.
    if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2d) {
      return "-3";
    }
    byte[] sendData = PrinterConstants.GET_SN;
    // Unlike the other senders here, this one takes no head length argument.
    byte[] array = DataSend.printerSnGetterInstructionSend(outputStream,
                                                                inputStream,
                                                                sendData,
                                                                callback, true);
    //处理接收数据
    byte[] result = DataCheck.parseContainHeadData(array, sendData);
    if (result == null) {
      return "-1";
    }

    String state;
    // The decoder flag follows the stored software version, not the reply. For example, 7.9 passes
    // true and 8.0 passes false.
    if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8d) {
      state = DataCheck.checkPrinterSn(result, true);
    } else {
      state = DataCheck.checkPrinterSn(result, false);
    }
    return state;
  }

  /**
   * 获取软件版本号
   */
  @Override
  public String getPrinterSoftWareVersion(
      OutputStream outputStream, InputStream inputStream, Callback callback) {

    byte[] sendData = PrinterConstants.GET_SOFTWARE_VERSION;
    int headLength = 9;
    byte[] array = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream,
                                                                             inputStream,
                                                                             sendData,
                                                                             headLength,
                                                                             callback,
                                                                             true);

    //处理接收数据
    byte[] result = DataCheck.parseContainHeadData(array, sendData);
    if (result == null) {
      return "-1";
    }

    // Types 0 and 1 pass true to the decoder, mirroring getPrinterHardWareVersion.
    return DataCheck.checkPrinterSoftWareVersion(result, printerType < 2);
  }

  /**
   * 获取打印机速度
   */
  @Override
  public int getPrinterSpeed(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    byte[] sendData = PrinterConstants.GET_SPEED;
    int headLength = 8;
    int state = DataSend.printerSpeedGetterInstructionSend(outputStream,
                                                           inputStream,
                                                           sendData,
                                                           headLength,
                                                           callback,
                                                           false);

    return state;
  }

  /**
   * 获取打印机时间信息
   */
  @Override
  public PrinterTimeBean getPrinterTime(OutputStream outputStream,
                                        InputStream inputStream) {
    //不支持，返回默认值
    return new PrinterTimeBean();
  }

  /**
   * 获取打印记录
   */
  @Override
  public HashMap<String, Object> getPrintingHistory(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    List<PrintingHistoryData> printingHistoryData = new ArrayList<>();
    HashMap<String, Object> map = new HashMap<String, Object>(2);
    // Below 3.27, nothing is sent; the status is -3 with an empty record list.
    if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.27) {
      map.put("rfidHistoryMetresStatusCode", -3);
      map.put("rfidHistoryMetres", printingHistoryData);
    } else {

      byte[] datas = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
      // Only a non-empty reply is decoded. An empty reply leaves the list empty, which leads to
      // status -1 below.
      if (datas.length > 0) {
        printingHistoryData = DataCheck.printingHistoryData(datas, callback, false);
      }
      // Status 0 means at least one record was decoded; an empty list gives -1. Either way the
      // list, possibly empty, is stored under rfidHistoryMetres.
      if (printingHistoryData.size() > 0) {
        map.put("rfidHistoryMetresStatusCode", 0);
      } else {
        map.put("rfidHistoryMetresStatusCode", -1);
      }
      map.put("rfidHistoryMetres", printingHistoryData);

    }

    return map;
  }

  /**
   * 获取打印模式
   */
  @Override
  public int getPrintMode(OutputStream outputStream, InputStream inputStream,
                          Callback callback) {
    //不支持，返回默认值
    return 1;
  }

  /**
   * 获取打印质量
   */
  @Override
  public int getPrintQuality(OutputStream outputStream, InputStream inputStream) {
    //不支持，返回默认值
    return -3;
  }

  /**
   * 获取打印机语言
   */
  @Override
  public int getPrinterLanguage(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    //不支持，返回默认值
    return -3;
  }

  /**
   * 获取打印机是否为联网状态
   */
  @Override
  public int getPrinterNetworkState(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    //不支持，返回默认值
    return -3;
  }

  /**
   * 获取测试页
   */
  @Override
  public int getTestPage(OutputStream outputStream, InputStream inputStream) {
    //不支持，返回默认值
    return -3;
  }

  /**
   * 获取音量等级
   */
  @Override
  public int getVolumeLevel(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    //不支持，返回默认值
    return -3;
  }

  /**
   * 获取WIFI信息
   */
  @Override
  public String getWifiConfig(
      OutputStream outputStream, InputStream inputStream, Callback callback) {
    //不支持，返回默认值
    return "-3";
  }
}
