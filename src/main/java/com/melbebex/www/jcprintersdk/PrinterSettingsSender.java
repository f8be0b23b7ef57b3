/*
 * Printer settings sent directly through DataSend. Calibration offset, auto shutdown time,
 * density, reset and speed each send one instruction over the given streams, with the trailing
 * flag set to false, and return DataSend's status code unchanged. The printer type is passed up to
 * FirmwareUpdater as given.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterSettingsSender extends FirmwareUpdater {

  public PrinterSettingsSender(int printerType) {
    super(printerType);
  }

    @Override
  public int setPositioningCalibration(int offset, OutputStream outputStream, InputStream inputStream, Callback callback) {
    return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(offset, outputStream, inputStream, callback, false);
  }

    @Override
  public int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
    return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutDownTime, outputStream, inputStream, callback, false);
  }

  /**
   * The version string is not used; only the density value reaches the instruction.
   */
  @Override
  public int setPrinterDensity(String softWareVersionNumber, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
    return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
  }

  @Override
  public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
    return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
  }

    @Override
  public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
    return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
  }

  /**
   * Sends nothing and returns -3 for any SSID and password.
   */
  @Override
  public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
    return -3;
  }

  /**
   * Sends no instruction: mode 1 returns 0 and every other mode returns -3.
   */
  @Override
  public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
    return mode == 1 ? 0 : -3;
  }
}
