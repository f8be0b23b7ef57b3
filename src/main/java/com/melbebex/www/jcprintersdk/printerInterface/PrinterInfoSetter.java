/*
 * Declares the printer settings a driver can change, along with the firmware upgrade entry points.
 * Every setter returns an int result and takes the output stream before the input stream; most
 * also take a Callback. The two upgrade calls return nothing and report through an
 * UpDateDeviceSoftWareCallback instead.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 设置打印机信息接口
 */
public interface PrinterInfoSetter {

    /**
     * Density and label type also take the software version string, unlike the other setters.
     */
    int setPrinterDensity(String softWareVersionNumber, int density, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setLabelType(int type, String softwareVersionNumber, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPositioningCalibration(int mode, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setBluetoothDistributionNetwork(String name, String password, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream);

    int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream);

    int setKeyFunction(int key, int value, OutputStream outputStream, InputStream inputStream);

    /**
     * The time is passed as one int array rather than as separate fields.
     */
    int setPrinterTime(int[] printerTime, OutputStream outputStream, InputStream inputStream);

    /**
     * Both upgrade calls take the firmware file, its CRC value as a string, and the hardware,
     * software and model strings.
     */
    void setUpdateFirmwareRequest(String hardWareVersionNumber, String softWareVersionNumber, String modelNumber, byte[] binFile, String crcValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback);

    void setMainControlPanelUpgrade(String hardWareVersionNumber, String softWareVersionNumber, String modelNumber, byte[] binFile, String crcValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback);

    /**
     * The cancel calls take no arguments, so they can act only through state the implementation
     * keeps for a running upgrade.
     */
    void cancelUpdateFirmwareRequest();

    void cancelMainControlPanelUpgrade();
}
