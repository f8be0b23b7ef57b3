/*
 * Declares the printer queries a driver offers. Each query takes the output stream and then the
 * input stream, and many also take a Callback. Results come back as int for numeric settings,
 * String for text such as versions and the serial number, and maps for history and RFID data. Bean
 * types are used for time, quality support, key function, log and full information. The isSupport
 * methods and isPrinterSupportrWriteRfid take no streams, so they answer without any exchange
 * through these parameters.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.QualitySupport;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 获取打印机信息接口
 */
public interface PrinterInfoGetter {

    String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream);

    int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getBluetoothVoice(OutputStream outputStream, InputStream inputStream);

    int getDeviceVoice(OutputStream outputStream, InputStream inputStream);

    int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * History is returned as a map of named values rather than as a bean.
     */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);

    boolean isSupportGetPrinterHistory();

    int getTestPage(OutputStream outputStream, InputStream inputStream);

    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback);

    boolean isSupportGetPrinterSuccessRfid();

    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * Both RFID parameter queries take the hardware version string as an extra input. This one
     * returns a single map, and the next returns a list of maps.
     */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion);

    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerHardWareVersion);

    boolean isPrinterSupportrWriteRfid();

    boolean isSupportSetMaterial();

    PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream);

    int getPrintQuality(OutputStream outputStream, InputStream inputStream);

    QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream);

    KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream);

    LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream);

    String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * Returns one PrinterInfo bean rather than a single value.
     */
    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback);
}
