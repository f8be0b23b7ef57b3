/*
 * Sends firmware-update, label-type, calibration and density settings after checking the inputs.
 * Rejected setting values return -3 without sending anything. The firmware path reports failure
 * through onUpdateAbnormal(4) and re-enables SwitchState before returning; otherwise it hands the
 * data and instruction to confirmVersionThenTransferWithCrc.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class UpdatableBasePrinter extends D11PrinterInfoSetter {

    public UpdatableBasePrinter(int printerType) {
        super(printerType);
    }

    @Override
    public void checkVersionAndUpdate(String hardWareVersionNumber, String softWareVersionNumber, String modelNumber, byte[] firmwareData,
                               String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {

        // updateCancelled is cleared before validation, so an early return leaves it false.
        updateCancelled = false;
        if (firmwareData == null) {
            callback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
            return;
        }

        // The instruction is built from the hardware version with false as the first argument, and
        // a null result is handled like missing firmware.
        byte[] firmwareInfo = DataGenerator.generateUpdateFirmwareInstruction(false, hardWareVersionNumber);
        if (firmwareInfo == null) {
            callback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
            return;
        }
        // softWareVersionNumber and modelNumber are not used on this path.
        confirmVersionThenTransferWithCrc(cyclicRedundancyCheckValue, outputStream, inputStream, callback, firmwareData, firmwareInfo);
    }

    /**
     * softwareVersionNumber is not used.
     */
    @Override
    public int setLabelType(int labelType, String softwareVersionNumber, OutputStream outputStream, InputStream inputStream, Callback callback) {
        //型号值小于2时仅支持类型1和5
        if (printerGeneration < 2 && labelType != 0x01 && labelType != 0x05) {
            return -3;
        }
        // Example: with printerGeneration 1, label type 0x02 returns -3 while 0x01 and 0x05 are
        // sent; from generation 2 on, every type is sent. The last argument is true here and for
        // density, and false for calibration.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Needs software version 3.0 or later. Any mode other than 0x01 or 0x05 is rejected with
        // -3.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.0) {
            return -3;
        }
        if (mode != 0x01 && mode != 0x05) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(mode, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String softWareVersionNumber, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only values from -2 to 3 inclusive are sent. Anything else returns -3.
        if (density < -2 || density > 3) return -3;
        return DataSend.printerDensitySetterInstructionSend(density,outputStream,inputStream,callback,true);
    }

}
