/*
 * Carries out printer setting commands for a FirmwareUpdater created with a printer type. Label
 * type, positioning calibration, auto shut-down time, density, reset and speed are each forwarded
 * to the matching DataSend instruction sender. Each call passes false as the last argument and
 * returns the sender's result code. Bluetooth network setup sends nothing and returns -3, and
 * print mode accepts only mode 1.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class SimplePrintTask extends FirmwareUpdater {
    /**
     * The printer type is handed unchanged to FirmwareUpdater.
     */
    public SimplePrintTask(int printerType) {
        super(printerType);
    }

    @Override
    public int setLabelType(int type, String deviceVersion, OutputStream outputStream,
                            InputStream inputStream, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int mode, OutputStream outputStream,
                                         InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(mode, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int type, OutputStream outputStream,
                                          InputStream inputStream, Callback callback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(type, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String deviceVersion, int density, OutputStream outputStream,
                                 InputStream inputStream, Callback callback) {
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream,
                               Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback,false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream,
                               InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
    }

    /**
     * Sends no command and always returns -3, the same code setPrintMode gives for any mode other
     * than 1.
     */
    @Override
    public int setBluetoothDistributionNetwork(String bluetoothNetwork, String password,
                                               OutputStream outputStream, InputStream inputStream,
                                               Callback callback) {

        return -3;
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream,
                            InputStream inputStream, Callback callback) {
        // Mode 1 returns 0 without sending any command to the printer; every other mode returns
        // -3.
        if (printMode == 1) {
            return 0;
        }
        return -3;
    }
}
