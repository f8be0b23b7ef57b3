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
    public void checkVersionAndUpdate(String printerId, String printerName, String driverVersion, byte[] firmwareData,
                               String printerIp, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {

        // updateCancelled is cleared before validation, so an early return leaves it false.
        updateCancelled = false;
        // Code 4 is reported both for missing firmware and for a failed instruction build. In both
        // cases the switch state is re-enabled before returning.
        if (firmwareData == null) {
            callback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
            return;
        }

        byte[] firmwareInfo = DataGenerator.generateUpdateFirmwareInstruction(false, printerId);
        if (firmwareInfo == null) {
            callback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
            return;
        }
        confirmVersionThenTransferWithCrc(printerIp, outputStream, inputStream, callback, firmwareData, firmwareInfo);
    }

    /**
     * Here width holds the label type. height is not used.
     */
    @Override
    public int setLabelType(int width, String height, OutputStream outputStream, InputStream inputStream, Callback callback) {
        //型号值小于2时仅支持类型1和5
        if (printerGeneration < 2 && width != 0x01 && width != 0x05) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(width, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int width, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Needs software version 3.0 or later. Any type other than 0x01 or 0x05 is rejected with
        // -3.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.0) {
            return -3;
        }
        if (width != 0x01 && width != 0x05) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(width, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String height, int width, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Here width holds the density. Only values from -2 to 3 inclusive are sent. Anything else
        // returns -3.
        if (width < -2 || width > 3) return -3;
        return DataSend.printerDensitySetterInstructionSend(width,outputStream,inputStream,callback,true);
    }

}
