package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings sender that forwards most changes straight to DataSend; Wi-Fi setup is reported as
 * unsupported and print mode is not sent to the printer at all.
 */
public class SettingsSenderImpl extends FirmwareUpdater{
    public SettingsSenderImpl(int printerType) {
        super(printerType);
    }

    /**
     * 设置位置校准
     * <p>positioning calibration</p>
     *
     * @param calibration 校准量
     * @param mapperOutputStream mapper蓝牙输出通道
     * @param mapperInputStream mapper蓝牙输入通道
     * @return 校准状态响应码
     */
    @Override
    public int setPositioningCalibration(int calibration, OutputStream mapperOutputStream, InputStream mapperInputStream,Callback callback) {
        // The calibration value is passed through unchecked, and the helper's status code is
        // returned as is.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibration,mapperOutputStream, mapperInputStream, callback, false);
    }

    /**
     * 设置打印浓度
     * <p>print sharpness</p>
     *
     * @param density 打印浓度
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 设置打印浓度
     */
    @Override
    public int setPrinterDensity(String softWareVersionNumber,int density, OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // The software version argument is ignored; the same density instruction is sent for every
        // version. The density is not clamped here, unlike BluetoothPrinterDriver.setDensity.
        return DataSend.printerDensitySetterInstructionSend(density,bluetoothOutputStream, bluetoothInputStream, callback, false);
    }

    /**
     * 设置打印速度
     * <p>Print speed</p>
     *
     * @param speed 打印速度
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印速度响应码
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // The speed is passed through unchecked; any range limit depends on the printer's response
        // code.
        return DataSend.printerSpeedSetterInstructionSend(speed,bluetoothOutputStream,bluetoothInputStream, callback, false);
    }

    /**
     * 设置打印机自动关机时间
     * <p>power timing control</p>
     *
     * @param time 自动关机时间
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 自动关机时间响应码
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // The time value is passed through unchecked, and the helper's status code is returned as
        // is.
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, bluetoothOutputStream, bluetoothInputStream, callback, false);
    }

    /**
     * 打印机重置
     * <p>printer reset</p>
     *
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 打印机重置响应码
     */
    @Override
    public int setPrinterReset(OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(bluetoothOutputStream,bluetoothInputStream, callback, false);
    }

    /**
     * 设置打印机蓝牙wifi连接
     * <p>The wifi setting connects to the printer</p>
     *
     * @param name      wifi连接名称
     * @param password  wifi连接密码
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return -3：不支持
     */
    @Override
    public int setBluetoothDistributionNetwork(String name,String password,OutputStream bluetoothOutputStream, InputStream bluetoothInputStream,Callback callback) {
        // Network setup over Bluetooth is not offered on this model, so name and password are
        // ignored.
        return -3;
    }

    /**
     * 设置打印机打印模式
     * <p>Set the print mode of the print</p>
     *
     * @param mode      打印模式
     * @param bluetoothOutputStream 对应蓝牙通道/mapper蓝牙输出通道
     * @param bluetoothInputStream 对应蓝牙通道/mapper蓝牙输入通道
     * @return 0：模式1设置成功，-3：不支持
     */
    @Override
    public int setPrintMode(int mode, OutputStream bluetoothOutputStream, InputStream bluetoothInputStream, Callback callback) {
        // Only mode 1 is accepted, and it returns 0 without sending anything to the printer; every
        // other mode returns -3.
        if (mode == 1){
            return 0;
        }else {
            return -3;
        }
    }

}
