/*
 * Sends parameter-setting commands to the printer and runs firmware upgrades over the given output
 * and input streams. Simple setters either forward to DataSend or return -3 where the model does
 * not take the setting. An upgrade request resets lastProgress and starts an UpdateThread, whose
 * run goes through runUpdate and startUpdate to handleUpdateResponse, which sends the upgrade
 * instruction and, on the accepting reply, calls transferFirmware. transferFirmware checks the
 * firmware CRC, answers the printer's CRC request, then sends chunks as the printer asks for them,
 * with parseUpdateProgress decoding each reply and reporting percent progress. The static
 * upgradeCancelled flag is shared by every instance and thread, and many exits of the upgrade
 * re-enable SwitchState.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 打印机参数设置及固件升级
 */
public class FirmwareUpdater implements PrinterInfoSetter {
    /**
     * Printer model code chosen by the caller; here it is only compared against 0, which makes
     * both voice setters return -3 without sending anything.
     */
    public int printerType;
    /**
     * Static and volatile, so a cancel from any thread is seen by the upgrade thread of every
     * instance; startUpdate sets it back to false at its start, so only cancels made after that
     * point stop a run.
     */
    public static volatile boolean upgradeCancelled = false;
    /**
     * Last whole percent passed to onUpgradeProgress; both upgrade requests reset it to 0, so a
     * first progress reply at 0 percent is not reported, and later replies are reported only when
     * the percent changes.
     */
    public int lastProgress;

    private static final String TAG = "P1PrinterInfoSetter";

    public FirmwareUpdater(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public int setPrinterTime(final int[] times, OutputStream os, InputStream is) {
        // Time setting is not taken by this model, signalled by -3 like the other unsupported
        // setters.
        return -3;
    }

    @Override
    public int setPrinterDensity(String softWareVersionNumber, int density, OutputStream os, InputStream is, Callback callback) {
        // Only densities 1 to 5 are sent; anything else, such as 0 or 6, returns -3 before any
        // bytes are written.
        if (density > 5 || density < 1) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, os, is, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, os, is, callback, false);
    }

    @Override
    public int setLabelType(int labelType, String softwareVersionNumber, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, false);
    }

    @Override
    public void setUpdateFirmwareRequest(String hardwareName, String softwareVersionName, String buildTime, byte[] hex, String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
        lastProgress = 0;
        // Runs a regular firmware upgrade (flag false) on a new thread, so this returns at once
        // and every outcome arrives through the callback.
        final UpdateThread mUpdateThread = new UpdateThread(false, hardwareName, softwareVersionName, buildTime, hex, hexSign, os, is, callback);
        mUpdateThread.start();
    }

    @Override
    public void setMainControlPanelUpgrade(String hardwareName, String softwareVersionName, String buildTime, byte[] hex, String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
        lastProgress = 0;
        // Same as setUpdateFirmwareRequest but with the flag true, which selects the main control
        // panel variant of the upgrade instruction and of the expected accepting reply.
        final UpdateThread mUpdateThread = new UpdateThread(true, hardwareName, softwareVersionName, buildTime, hex, hexSign, os, is, callback);
        mUpdateThread.start();
    }

    @Override
    public int setLabelMaterial(int parameter, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setPositioningCalibration(int parameter, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(parameter, os, is, callback, false);
    }

    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(printerLanguage, os, is, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream os, InputStream is, Callback callback) {
        // Print mode 2 is reported as accepted with 0 without sending anything to the printer;
        // every other mode returns -3.
        if (printMode == 2) {
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setKeyFunction(int keyStatus, int parameter, OutputStream os, InputStream is) {
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(os, is, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    //开启线程
    public class UpdateThread extends Thread {
        /**
         * Holds the request arguments unchanged for the background run; this flag chooses between
         * the regular and the main control panel upgrade.
         */
        public final boolean upgradeMainControlPanel;
        public final String hardwareName;
        public final String softwareVersionName;
        public final String buildTime;
        public byte[] hex;
        public final String hexSign;
        public final OutputStream os;
        public final InputStream is;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateThread(boolean upgradeMainControlPanel, String hardwareName, String softwareVersionName, String buildTime, byte[] hex, String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
            this.upgradeMainControlPanel = upgradeMainControlPanel;
            this.hardwareName = hardwareName;
            this.softwareVersionName = softwareVersionName;
            this.buildTime = buildTime;
            this.hex = hex;
            this.hexSign = hexSign;
            this.os = os;
            this.is = is;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            // Hands off to the enclosing instance through runUpdate, so lastProgress and the
            // outcome callbacks belong to the FirmwareUpdater that started the thread.
            runUpdate(FirmwareUpdater.this, upgradeMainControlPanel, hardwareName, softwareVersionName, buildTime, hex, hexSign, os, is, callback);
        }
    }


    /**
     * Static entry that only forwards to startUpdate on the given setter.
     */
    public static void runUpdate(FirmwareUpdater setter, boolean upgradeMainControlPanel, String hardwareName, String softwareVersionName, String buildTime, byte[] hex, String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
        setter.startUpdate(upgradeMainControlPanel, hardwareName, softwareVersionName, buildTime, hex, hexSign, os, is, callback);
    }

    /**
     * Clears any earlier cancel, then rejects a null firmware image, a null upgrade instruction,
     * or a null or empty signature with onUpdateAbnormal(4) before anything is sent.
     */
    public final void startUpdate(boolean upgradeMainControlPanel, String hardwareName, String softwareVersionName, String buildTime, byte[] hex, String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
        upgradeCancelled = false;

        if (hex == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        byte[] sendContent = DataGenerator.generateUpdateFirmwareInstruction(upgradeMainControlPanel, hardwareName);
        if (sendContent == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        if (hexSign == null || hexSign.isEmpty()) {
            callback.onUpdateAbnormal(4);
        } else {
            handleUpdateResponse(upgradeMainControlPanel, hexSign, os, is, callback, hex, sendContent);
        }
    }

    public final void handleUpdateResponse(boolean upgradeMainControlPanel, String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback, byte[] hex, byte[] sendContent) {
        //是否取消
        if (upgradeCancelled) {
            // A cancel at this point leaves quietly: no callback fires, only SwitchState is
            // re-enabled.
            SwitchState.getInstance().setEnabled(true);
            return;
        }
        //发送升级指令，根据返回决定是否开始传输固件
        byte[] returnData = DataSend.updateDeviceSoftwareVersionInstructionSend(sendContent, os, is);
        // Reply pattern 0 means the printer accepts and the transfer starts; pattern 1 maps to
        // error 5, and any other reply to error 6.
        if (DataCheck.isContainData(returnData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, upgradeMainControlPanel))) {
            transferFirmware(hexSign, os, is, callback, hex, returnData);
            return;
        }
        if (DataCheck.isContainData(returnData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, upgradeMainControlPanel))) {
            callback.onUpdateAbnormal(5);
            return;
        }

        callback.onUpdateAbnormal(6);
    }

    /**
     * Drives the transfer as a request and response exchange in which each printer reply decides
     * what is sent next; every wait polls is.available() up to 100 times with 50 ms sleeps, about
     * 5 seconds per reply.
     */
    public final void transferFirmware(String hexSign, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback, byte[] hex, byte[] returnData) {
        int totalSize = hex.length;
        // The signature must equal the CRC computed over the whole image, ignoring letter case, or
        // the run ends with error 4 before the transfer starts.
        String check = DataGenerator.generateCyclicRedundancyCheckValue(hex);
        if (!hexSign.equalsIgnoreCase(check)) {
            callback.onUpdateAbnormal(4);
            return;
        }
        try {
            // Stale bytes are cleared before each wait so that the next reply read answers the
            // last command.
            DataSend.clearStream(is, returnData);
            boolean hasData = false;
            //重试次数以100为限
            int times = 100;
            for (int time = 0; time < times; time++) {
                if (is.available() > 0) {
                    DataSend.readWholeReply(is, returnData, 11);
                    Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(returnData));

                    hasData = true;
                    break;
                } else {
                    //未收到数据
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            //超时无返回
            if (!hasData) {
                callback.onUpdateAbnormal(6);
                SwitchState.getInstance().setEnabled(true);
                return;
            }
            // The first reply must be the printer's CRC request; the signature is then sent and
            // its answer becomes the first progress reply for the loop below, while any other
            // first reply ends with error 4.
            if (DataCheck.isContainData(returnData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_CRC_REQUEST))) {
                DataSend.clearStream(is, returnData);
                //发送校验值
                byte[] sendHexSign = DataGenerator.generateCyclicRedundancyCheckSendInstruction(hexSign);
                os.write(sendHexSign);
                Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(sendHexSign));

                DataSend.clearStream(is, returnData);

                for (int time = 0; time < 100; time++) {
                    if (is.available() > 0) {
                        DataSend.readWholeReply(is, returnData, 11);
                        Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级-接收数据:" + ByteUtil.toHexLog(returnData));
                        break;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // On the last poll without data the run ends with error 6.
                        if (time == times - 1) {
                            callback.onUpdateAbnormal(6);
                            SwitchState.getInstance().setEnabled(true);
                            return;
                        }
                    }
                }
            } else {
                callback.onUpdateAbnormal(4);
                return;
            }

            //result 1-升级完成，2-取消升级，3-接收超时或返回无效，4-固件数据异常
            int result = -1;
            boolean isRun = true;
            while (isRun) {
                //取消
                if (upgradeCancelled) {
                    result = 2;
                    break;
                }
                //parseResult 0-继续发送升级数据，1-升级数据已发送完毕，-1-返回无效
                int parseResult = parseUpdateProgress(returnData, totalSize, callback);
                if (parseResult == 0) {
                    // Mode 0 builds the next data packet from the reply and the image; the List of
                    // Byte is copied into a byte array for the stream.
                    List<Byte> data = DataGenerator.generateSendInstructionWithCrc(returnData, 0, hex, totalSize);
                    int t = data.size();
                    byte[] buffer = new byte[t];
                    for (int m = 0; m < t; m++) {
                        buffer[m] = data.get(m);
                    }


                    DataSend.clearStream(is, returnData);
                    //发送升级数据
                    os.write(buffer);
                    Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(buffer));


                    boolean received = false;
                    for (int m = 0; m < times; m++) {
                        if (is.available() > 0) {
                            DataSend.readWholeReply(is, returnData, 11);
                            Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(returnData));
                            received = true;
                            break;
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //超时无返回
                    if (!received) {
                        result = 3;
                        isRun = false;
                    }

                }
                //数据发送完毕，发送升级结束
                if (parseResult == 1) {


                    // Mode 1 builds the end-of-upgrade command once the printer's offset has
                    // reached the image size.
                    List<Byte> data = DataGenerator.generateSendInstructionWithCrc(returnData, 1, hex, totalSize);
                    int t = data.size();
                    byte[] buffer = new byte[t];
                    for (int m = 0; m < t; m++) {
                        buffer[m] = data.get(m);
                    }

                    DataSend.clearStream(is, returnData);
                    //发送升级结束命令
                    os.write(buffer);
                    Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(buffer));

                    boolean received = false;
                    for (int m = 0; m < times; m++) {
                        if (is.available() > 0) {
                            DataSend.readWholeReply(is, returnData, 11);
                            Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(returnData));
                            received = true;

                            // The finished response is acknowledged and gives result 1, the data
                            // error response gives result 4, and any other reply ends this wait
                            // but leaves the loop running, so the next pass parses it as a
                            // progress reply.
                            if (DataCheck.isContainData(returnData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISHED_RESPONSE))) {

                                DataSend.clearStream(is, returnData);
                                //回复升级完成
                                os.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISHED_ACK));
                                Logger.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-P1固件升级—升级完成发送数据:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISHED_ACK)));
                                result = 1;
                                isRun = false;
                            } else if (DataCheck.isContainData(returnData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_DATA_ERROR_RESPONSE))) {
                                //固件数据异常，失败
                                result = 4;
                                isRun = false;
                            }
                            break;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //超时无返回
                    if (!received) {
                        result = 3;
                        isRun = false;
                    }
                }
                //返回数据无效
                if (parseResult != 0 && parseResult != 1) {
                    result = 3;
                    isRun = false;

                }
            }

            // Result 1 reports success, 2 is a cancel with no callback, 3 becomes error 6 and the
            // remaining case error 4; each branch re-enables SwitchState.
            if (result == 1) {//完成升级
                callback.onUpgradeSuccess();
                SwitchState.getInstance().setEnabled(true);
                return;
            } else if (result == 2) {//取消
                SwitchState.getInstance().setEnabled(true);
                return;
            } else if (result == 3) {
                //接收超时或返回无效
                callback.onUpdateAbnormal(6);
                SwitchState.getInstance().setEnabled(true);
                return;
            } else {
                //固件数据异常
                callback.onUpdateAbnormal(4);
                SwitchState.getInstance().setEnabled(true);
            }

        } catch (IOException e) {
            //升级错误
            callback.onUpdateAbnormal(6);
            // Any stream failure during the transfer is reported as error 6.
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * Checks a 13-byte progress reply: 55 55 9A at the start, AA AA at the end, and a CRC over
     * bytes 2 to 6 that must match bytes 7 to 10. The offset is (X*256+Y)*200; for X=0x01, Y=0x2C
     * and a 120000-byte image that is 300*200 = 60000, so 50 percent is reported and 0 returned,
     * while X=0x02, Y=0x58 gives 600*200 = 120000, not below the size, so 1 is returned. Any other
     * reply returns -1.
     */
    public final int parseUpdateProgress(byte[] readBuffer, int count, UpDateDeviceSoftWareCallback callback) {
        //第2到第6字节的校验码
        byte[] checkBuffer = DataGenerator.generateCyclicRedundancyCheckInstruction(
                new byte[]{readBuffer[2], readBuffer[3], readBuffer[4], readBuffer[5], readBuffer[6]});
        //返回内容：55 55 9A X Y .. .. 校验码(4字节) AA AA
        // XY为已发送的偏移地址，偏移地址=(X*256+Y)*200字节
        double per;
        int offset;

        if (readBuffer[0] == 0x55 && readBuffer[1] == 0x55
                && readBuffer[2] == (byte) 0x9A
                && readBuffer[11] == (byte) 0xAA && readBuffer[12] == (byte) 0xAA
                && readBuffer[7] == checkBuffer[0] && readBuffer[8] == checkBuffer[1]
                && readBuffer[9] == checkBuffer[2] && readBuffer[10] == checkBuffer[3]) {
            //有效值
            offset = (ByteUtil.byte2int(readBuffer[3]) * 256 + ByteUtil.byte2int(readBuffer[4])) * 200;
            per = Double.parseDouble(offset + "") / Double.parseDouble(count + "");

            // The int cast truncates the percent, so 0.999 becomes 99 and 100 is reported only
            // once the offset reaches the image size.
            Integer p = (int) (per * 100);
            if (lastProgress != p) {
                lastProgress = p;
                callback.onUpgradeProgress(String.valueOf(p));
            }

            if (offset < count) {
                //继续升级
                return 0;
            } else {
                //数据发送完毕
                return 1;
            }
        }
        return -1;
    }

    @Override
    public int setVolumeLevel(int value, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int value, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothVoice(int value, OutputStream os, InputStream is) {
        // Model 0 does not take voice settings; other models forward the value unchecked.
        if (printerType == 0) {
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(value, os, is);
    }

    @Override
    public int setDeviceVoice(int value, OutputStream os, InputStream is) {
        if (printerType == 0) {
            return -3;
        }
        return DataSend.setDeviceVoiceSend(value, os, is);
    }


    @Override
    public void cancelUpdateFirmwareRequest() {
        // Both cancel methods set the same static flag, so either one stops whichever upgrade is
        // running; the transfer loop checks it before parsing each reply.
        upgradeCancelled = true;
    }

    @Override
    public void cancelMainControlPanelUpgrade() {
        upgradeCancelled = true;
    }
}
