/*
 * Implements the printer-settings contract for one printer family: setters range-check their
 * argument and hand valid values to DataSend, and unsupported settings return -3. A firmware
 * upgrade starts in setUpdateFirmwareRequest, which launches FirmwareUpdateThread. The thread runs
 * checkVersionAndUpdate, which matches the model and hardware strings against two version groups.
 * prepareUpdate then picks a plain or a CRC-checked path from the software version, and the
 * confirmVersionThenTransfer variants confirm the version with the device before the matching
 * transfer method streams the file. During streaming, the device's progress frames decide each
 * next chunk. The upgrade shares the static volatile updateCancelled flag and the lastProgress
 * field, and its ending paths call SwitchState.getInstance().setEnabled(true).
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;

/**
 * D11 设置打印机相关信息
 */
public class D11PrinterInfoSetter implements PrinterInfoSetter {

    /**
     * 升级取消标志位
     */
    public static volatile boolean updateCancelled = false;

    /**
     * 第一组版本集合
     */
    public static final HashSet<String> versionSetA = new HashSet<>();
    /**
     * 第二组版本集合
     */
    public static final HashSet<String> versionSetB = new HashSet<>();

    static {
        // Fills the two version groups: an upgrade goes ahead only when the model and the hardware
        // strings both sit in the same group, or when neither appears in either group.
        versionSetA.add("3.28");
        versionSetA.add("3.29");
        versionSetB.add("3.62");
        versionSetB.add("3.63");
        versionSetB.add("3.64");
    }

    /**
     * 打印机代数
     */
    public int printerGeneration = 0;

    /**
     * printerGeneration gates later behaviour: at 2 or more, setLabelType sends directly, and at
     * 0, setDeviceVoice and setBluetoothVoice reject with -3.
     */
    public D11PrinterInfoSetter(int printerGeneration) {
        this.printerGeneration = printerGeneration;
    }

    /**
     * 查看版本并确定升级流程
     *
     * @param hardWareVersionNumber       String       设备硬件版本号
     * @param softWareVersionNumber       String       设备软件版本号
     * @param modelNumber                 String       设备打印机型号
     * @param mTestPrinterBinFile         byte[]       升级文件
     * @param cyclicRedundancyCheckValue  String       升级CRC
     * @param mPrinterOutputStream        OutputStream 发送设备数据流
     * @param mPrinterInputStream         InputStream  接收设备数据流
     * @param upDateDeviceSoftWareCallback UpDateDeviceSoftWareCallback 升级数据回调
     */
    public void checkVersionAndUpdate(String hardWareVersionNumber, String softWareVersionNumber, String modelNumber,
                                      byte[] mTestPrinterBinFile, String cyclicRedundancyCheckValue,
                                      OutputStream mPrinterOutputStream, InputStream mPrinterInputStream,
                                      UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {

        //升级取消标识
        updateCancelled = false;

        //情况1 型号 硬件 都在第一组集合
        if (versionSetA.contains(modelNumber) && versionSetA.contains(hardWareVersionNumber)) {
            // Worked cases: model "3.28" with hardware "3.29" takes this branch. Model "3.62" with
            // hardware "3.64" takes the next branch. Model "3.28" with hardware "3.62" fails both
            // tests, then hits the mixed-group branch and reports abnormal type 2.
            prepareUpdate(hardWareVersionNumber, softWareVersionNumber, modelNumber, mTestPrinterBinFile,
                    cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback);
        }
        //情况2 型号 硬件 都在第二组集合
        else if (versionSetB.contains(modelNumber) && versionSetB.contains(hardWareVersionNumber)) {
            // Group B passes through the same prepareUpdate as group A, so the two groups differ
            // only in which pairs count as matching.
            prepareUpdate(hardWareVersionNumber, softWareVersionNumber, modelNumber, mTestPrinterBinFile,
                    cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback);
        }
        //情况3 型号或硬件只有部分在集合中 返回异常
        else if (versionSetA.contains(modelNumber)
                || versionSetB.contains(modelNumber)
                || versionSetA.contains(hardWareVersionNumber)
                || versionSetB.contains(hardWareVersionNumber)) {
            //释放锁
            SwitchState.getInstance().setEnabled(true);
            //型号和硬件不在同一集合中,返回升级异常
            upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
        }
        //兼容升级
        else {
            // Reached when neither string appears in either group, for example an unknown model
            // "1.00" with hardware "1.00"; such devices are upgraded through the same path.
            prepareUpdate(hardWareVersionNumber, softWareVersionNumber, modelNumber, mTestPrinterBinFile, cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback);
        }
    }

    /**
     * Validates the inputs, builds the version-confirm instruction and chooses the transfer
     * protocol. Failures report abnormal type 4 and release the SwitchState lock before returning,
     * so a later operation is not blocked.
     */
    public void prepareUpdate(String hardWareVersionNumber, String softWareVersionNumber, String modelNumber,
                              byte[] mTestPrinterBinFile, String cyclicRedundancyCheckValue,
                              OutputStream mPrinterOutputStream, InputStream mPrinterInputStream,
                              UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // A null file is rejected before anything is written to the device;
        // mTestPrinterBinFile.length is read later, so it must be non-null there.
        if (mTestPrinterBinFile == null) {
            //升级失败，升级文件异常
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
            return;
        }
        // The confirm instruction is built from the hardware version; a null result means no
        // instruction exists for that hardware, and it is reported as a file error (type 4).
        byte[] instruction = DataGenerator.generateUpdateFirmwareInstruction(false, hardWareVersionNumber);
        if (instruction != null) {
            // softWareVersionNumber must parse as a double, or a NumberFormatException leaves this
            // method. For example, "2.3" selects the CRC protocol and "1.8" the plain one.
            if (Double.parseDouble(softWareVersionNumber) >= 2.0) {
                // The CRC protocol needs the caller's CRC string to compare against the file, so a
                // null or empty value fails with type 4 instead of starting the transfer.
                if (cyclicRedundancyCheckValue != null && !cyclicRedundancyCheckValue.isEmpty()) {
                    confirmVersionThenTransferWithCrc(cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback, mTestPrinterBinFile, instruction);
                } else {
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                    SwitchState.getInstance().setEnabled(true);
                }
            } else {
                // Versions below 2.0 use the older protocol, which checks frames with an XOR byte
                // and sends no file CRC.
                confirmVersionThenTransfer(mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback, mTestPrinterBinFile, instruction);
            }
        } else {
            //升级失败，升级文件异常
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * Sends the version-confirm instruction and waits for the device's answer through DataSend.
     * The check with argument 0 marks acceptance and starts transferFirmware; the check with
     * argument 1 marks rejection (type 5); any other answer is treated as a timeout (type 6).
     */
    public final void confirmVersionThenTransfer(final OutputStream mPrinterOutputStream, final InputStream mPrinterInputStream,
                                                 final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback,
                                                 final byte[] mTestPrinterBinFile,
                                                 byte[] instruction) {
        //判断是否已经取消升级
        if (updateCancelled) {
            //释放信号量
            SwitchState.getInstance().setEnabled(true);
            // A cancelled upgrade ends with no callback at all; only the lock is released.
            return;
        }
        //收到的内容
        byte[] receiveBytes = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, mPrinterOutputStream, mPrinterInputStream);
        //成功
        byte[] successCheck = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);

        // receiveBytes is handed on as the buffer that every later read in transferFirmware fills
        // and parses, so its length bounds the frames that can be examined there.
        if (DataCheck.isContainData(receiveBytes, successCheck)) {
            //确定版本成功
            transferFirmware(mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback, mTestPrinterBinFile, receiveBytes);
        } else if (DataCheck.isContainData(receiveBytes, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            //升级失败，确定版本失败
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
            SwitchState.getInstance().setEnabled(true);
        } else {
            //升级失败，数据确定超时
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * Same confirm step as confirmVersionThenTransfer, but acceptance leads to
     * transferFirmwareWithCrc, which also carries the caller's CRC string onward.
     */
    public void confirmVersionThenTransferWithCrc(String cyclicRedundancyCheckValue, final OutputStream mPrinterOutputStream, final InputStream mPrinterInputStream,
                                                  final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback,
                                                  final byte[] mTestPrinterBinFile,
                                                  byte[] instruction) {
        //判断是否已经取消升级
        if (updateCancelled) {
            //释放信号量
            SwitchState.getInstance().setEnabled(true);
            return;
        }
        //收到的内容
        byte[] receiveBytes = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, mPrinterOutputStream, mPrinterInputStream);
        //成功
        byte[] successCheck = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);

        // The CRC string goes on unchanged; transferFirmwareWithCrc checks it against the file
        // before any firmware byte is sent.
        if (DataCheck.isContainData(receiveBytes, successCheck)) {
            //确定版本成功
            transferFirmwareWithCrc(cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback, mTestPrinterBinFile, receiveBytes);
        } else if (DataCheck.isContainData(receiveBytes, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            //升级失败，确定版本失败
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
            SwitchState.getInstance().setEnabled(true);
        } else {
            //升级失败，数据确定超时
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * Has no body: setMainControlPanelUpgrade starts no work, so there is nothing to stop.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * Always reports abnormal type 2 without touching the streams or the SwitchState lock, so
     * main-board upgrades are never attempted on this family.
     */
    @Override
    public void setMainControlPanelUpgrade(String hardWareVersionNumber, String softWareVersionNumber,
                                           String modelNumber, byte[] mTestPrinterBinFile,
                                           String cyclicRedundancyCheckValue, OutputStream mPrinterOutputStream,
                                           InputStream mPrinterInputStream,
                                           UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        //升级失败，升级型号异常 type = 2
        upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    /**
     * Returns -3 for an out-of-range density; otherwise it returns whatever DataSend reports. The
     * lower bound depends on the software version.
     */
    @Override
    public int setPrinterDensity(String softWareVersionNumber, int density,
                                 OutputStream mPrinterOutputStream,
                                 InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        // The upper limit of 3 holds for all software versions.
        if (density > 3) {
            // 打印机浓度参数错误
            return -3;
        } else {
            //固件版本 大于等于 v3.0  修改浓度范围
            if (Double.parseDouble(softWareVersionNumber) >= 3.0) {
                // From version 3.0 the range widens to -2..3. For example, density 0 with version
                // "3.1" is sent.
                if (density < -2) {
                    // 打印机浓度参数错误
                    return -3;
                } else {
                    return DataSend.printerDensitySetterInstructionSend(density, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
                }
            } else {
                // Below 3.0 the range is 1..3, so density 0 with version "2.5" returns -3.
                if (density < 1) {
                    // 打印机浓度参数错误
                    return -3;
                } else {
                    return DataSend.printerDensitySetterInstructionSend(density, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
                }
            }
        }

    }

    /**
     * This family has no label-material setting; it reports -3 without talking to the device.
     */
    @Override
    public int setLabelMaterial(int material, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream,
                                Callback mPrinterSetterCallback) {
        //d11 不存在此功能
        return -3;
    }

    /**
     * Routes label-type changes by printerGeneration. Older generations read versions from the
     * shared JCPrinter.printerInfo, not from the softwareVersionNumber parameter, and accept only
     * types 1 and 5.
     */
    @Override
    public int setLabelType(int type, String softwareVersionNumber, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        //第二代及以上 直接发送指令
        if (printerGeneration >= 2) {
            // The lock is released after the send, whatever the send returned.
            int b = DataSend.printerLabelSetterInstructionSend(type, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
            //释放信号量
            SwitchState.getInstance().setEnabled(true);
            return b;
        } else {
            // Older generations accept only types 1 and 5; any other type returns -3 from the else
            // branch.
            if (type == 1 || type == 5) {
                if (type == 5) {
                    //硬件版本号大于等于2.0
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                        //固件版本大于等于1.0 且大于等于1.1
                        if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.0 &&
                                Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                            // Type 5 needs hardware at least 2.0 and software at least 1.1. For
                            // example, hardware 2.0 with software "1.1" sends, while software
                            // "1.0" falls through to -3.
                            int b = DataSend.printerLabelSetterInstructionSend(type, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
                            //释放信号量
                            SwitchState.getInstance().setEnabled(true);
                            return b;
                        }
                        //固件版本大于等于2.0 且大于等于2.1
                        else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.0 &&
                                Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                            int b = DataSend.printerLabelSetterInstructionSend(type, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
                            //释放信号量
                            SwitchState.getInstance().setEnabled(true);
                            return b;
                        }
                    }
                    //释放信号量
                    SwitchState.getInstance().setEnabled(true);
                    // Type 5 on hardware below 2.0, or with software under 1.1, releases the lock
                    // and returns -3 without sending.
                    return -3;
                } else if (type == 1) {
                    //硬件小于2.0 直接返回0
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
                        //释放信号量
                        SwitchState.getInstance().setEnabled(true);
                        // On hardware below 2.0, type 1 counts as done: it returns 0 without
                        // sending any instruction.
                        return 0;
                    }
                    //硬件大于等于2.0 发送指令
                    else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                        // Hardware 2.0 and above gets the type-1 instruction, and the lock is
                        // released after the send.
                        int b = DataSend.printerLabelSetterInstructionSend(type, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
                        //释放信号量
                        SwitchState.getInstance().setEnabled(true);
                        return b;
                    }
                }
                //其他情况 直接发送指令
                return DataSend.printerLabelSetterInstructionSend(type, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
            } else {
                // Older generations reject every type other than 1 and 5 here.
                return -3;
            }
        }
    }

    /**
     * Only speeds 1, 2 and 3 reach the device; anything else returns -3.
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream,
                               Callback mPrinterSetterCallback) {
        if (speed > 3 || speed < 1) {
            // 打印机速度参数错误
            return -3;
        } else {
            return DataSend.printerSpeedSetterInstructionSend(speed, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
        }
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream,
                            Callback mPrinterSetterCallback) {
        //D11 不存在此功能
        return -3;
    }

    /**
     * Passes no value, and unlike the other DataSend setters here it gives false as the last
     * argument.
     */
    @Override
    public int setPrinterReset(OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        return DataSend.printerResetSetterInstructionSend(mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, false);
    }

    /**
     * Only values 1..4 are sent; 0 and 5 both return -3, each checked in its own branch.
     */
    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream mPrinterOutputStream,
                                          InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        if (printerAutoShutDownTime > 4) {
            // 参数错误
            return -3;
        } else if (printerAutoShutDownTime < 1) {
            // 参数错误
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(printerAutoShutDownTime, mPrinterOutputStream, mPrinterInputStream, mPrinterSetterCallback, true);
        }
    }

    /**
     * Only sets the flag. The running upgrade notices it at the confirm step or at the start of
     * each parse round, not while it waits for a reply.
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        //取消升级
        updateCancelled = true;
    }

    @Override
    public void setUpdateFirmwareRequest(String hardWareVersionNumber, String softWareVersionNumber, String modelNumber, byte[] mTestPrinterBinFile, String cyclicRedundancyCheckValue, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Resets progress so the first frame of a new upgrade always produces a progress callback,
        // even if it repeats the last value of the previous run.
        lastProgress = 0;
        // checkVersionAndUpdate clears updateCancelled as soon as the thread runs it, so a cancel
        // issued before that point is discarded.
        FirmwareUpdateThread mUpdateThread = new FirmwareUpdateThread(hardWareVersionNumber, softWareVersionNumber, modelNumber, mTestPrinterBinFile, cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback);
        // The method returns at once; results come back only through the callback on the worker
        // thread.
        mUpdateThread.start();

    }

    /**
     * Holds the last percentage passed to onUpgradeProgress; both parse methods update it so
     * repeated frames with the same percentage raise no duplicate callbacks.
     */
    public int lastProgress = 0;

    /**
     * 固件升级线程
     */
    public class FirmwareUpdateThread extends Thread {

        /**
         * Final copies of the request arguments, captured so that run can pass them unchanged to
         * checkVersionAndUpdate.
         */
        public final String hardWareVersionNumber;
        public final String softWareVersionNumber;
        public final String modelNumber;
        public final byte[] mTestPrinterBinFile;
        public final String cyclicRedundancyCheckValue;
        public final OutputStream mPrinterOutputStream;
        public final InputStream mPrinterInputStream;
        public final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback;

        /**
         * Stores the arguments only; no device I/O happens until start invokes run.
         */
        public FirmwareUpdateThread(String hardWareVersionNumber, String softWareVersionNumber,
                                    String modelNumber, byte[] mTestPrinterBinFile, String cyclicRedundancyCheckValue,
                                    OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
            this.hardWareVersionNumber = hardWareVersionNumber;
            this.softWareVersionNumber = softWareVersionNumber;
            this.modelNumber = modelNumber;
            this.mTestPrinterBinFile = mTestPrinterBinFile;
            this.cyclicRedundancyCheckValue = cyclicRedundancyCheckValue;
            this.mPrinterOutputStream = mPrinterOutputStream;
            this.mPrinterInputStream = mPrinterInputStream;
            this.upDateDeviceSoftWareCallback = upDateDeviceSoftWareCallback;
        }

        /**
         * Runs the whole upgrade, including version checks, confirmation and streaming, on this
         * thread.
         */
        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, so this call has no effect before
            // the upgrade starts.
            super.run();
            checkVersionAndUpdate(hardWareVersionNumber, softWareVersionNumber, modelNumber, mTestPrinterBinFile, cyclicRedundancyCheckValue, mPrinterOutputStream, mPrinterInputStream, upDateDeviceSoftWareCallback);
        }
    }

    /**
     * Parses one progress frame from the device. It returns 0 when more data is wanted, 1 when the
     * requested position has reached the file length, and -1 for a malformed frame. recieveData
     * needs at least 10 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public final int parseProgressFrame(byte[] recieveData, int dataLength, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Frame layout: 0x55 0x55 0x9A, two count bytes, two further bytes, an XOR of bytes 2 to 6
        // at byte 7, then 0xAA 0xAA at bytes 8 and 9.
        if (recieveData[0] == (byte) 0x55 && recieveData[1] == (byte) 0x55 && recieveData[2] == (byte) 0x9A &&
                recieveData[8] == (byte) 0xAA && recieveData[9] == (byte) 0xAA &&
                recieveData[7] == (recieveData[2] ^ recieveData[3] ^ recieveData[4] ^ recieveData[5] ^ recieveData[6])) {
            // Bytes 3 and 4 form a count in 200-byte units. For example, 0x00 0x0A gives 10 × 256
            // + ... more exactly 0 × 256 + 10 = 10, which becomes 2000 bytes.
            int curLen = ByteUtil.byte2int(recieveData[3]) * 256 + ByteUtil.byte2int(recieveData[4]);
            curLen = curLen * 200;
            double progress = (double) curLen / (double) dataLength;
            // Continuing the example with an 8000-byte file: 2000 / 8000 = 0.25, so the percentage
            // is 25. The cast truncates, so 0.999 gives 99.
            int curProgress = (int) (progress * 100);
            // Only a changed percentage is reported; lastProgress is shared across calls within
            // one upgrade.
            if (lastProgress != curProgress) {
                lastProgress = curProgress;
                upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(curProgress));
            }
            // With a 0-length file no frame asks for more, so the first valid frame returns 1.
            if (curLen < dataLength) {
                return 0;
            } else {
                return 1;
            }
        }
        // A bad header, trailer or XOR makes the caller treat the round as a timeout.
        return -1;
    }

    /**
     * Streams the file without a file CRC. The device drives each step: each progress frame names
     * the next position, and this method answers it with a chunk or, at the end, a completion
     * instruction. Result codes are 1 success, 2 cancel, 3 timeout or bad frame, and 4 failure;
     * anything but 1 or 2 is reported as type 6.
     */
    public final void transferFirmware(OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] mTestPrinterBinFile, byte[] receivedInstruction) {
        //1 成功, 2 取消, 3 超时, 4 失败
        int operationResult = -1;
        int uploadDataLength;

        // 获取升级文件字节长度
        uploadDataLength = mTestPrinterBinFile.length;
        // All I/O sits in one try so any IOException, on read or write, ends in abnormal type 6
        // with the lock released.
        try {
            //清除缓冲区
            DataSend.clearStream(mPrinterInputStream, receivedInstruction);
            // Waits up to 100 × 50 ms, about 5 s, for the device's first progress frame. If
            // nothing arrives, operationResult stays -1 and type 6 is reported.
            for (int j = 0; j < 100; j++) {
                if (mPrinterInputStream.available() > 0) {
                    // The first reply goes into the same buffer that parseProgressFrame reads.
                    DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 8);
                    //每收到一次响应重新解析,直到成功、超时或失败
                    uploadLoop:
                    do {
                        //判断是否已经取消升级
                        if (updateCancelled) {
                            // Cancellation is checked once per parse round, before anything is
                            // sent for that round.
                            operationResult = 2;
                            // This break only leaves the do-while; the break after the loop then
                            // leaves the outer wait loop.
                            break;
                        }
                        int parseResult;
                        // Each round re-parses whatever the last read left in receivedInstruction.
                        parseResult = parseProgressFrame(receivedInstruction, uploadDataLength, upDateDeviceSoftWareCallback);
                        // Mode 0 asks DataGenerator for the data packet that answers the position
                        // in the current frame.
                        if (parseResult == 0) {
                            //发送升级数据
                            List<Byte> sendBytes = DataGenerator.generateSendInstructionWithBbc(receivedInstruction, 0, mTestPrinterBinFile, uploadDataLength);
                            //封装字节数组指令
                            int sendlen = sendBytes.size();
                            // The List<Byte> is unboxed into an array because OutputStream.write
                            // takes byte[].
                            byte[] sendInstruction = new byte[sendlen];
                            for (int z = 0; z < sendlen; z++) {
                                sendInstruction[z] = sendBytes.get(z);
                            }
                            //清除缓冲区
                            DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                            //写流
                            mPrinterOutputStream.write(sendInstruction);
                            //约5s超时
                            for (int y = 0; y < 100; y++) {
                                // Inside a do-while, continue jumps to the while test.
                                // operationResult is still -1 there, so the loop runs again and
                                // parses the new frame.
                                if (mPrinterInputStream.available() > 0) {
                                    //获取回调指令流
                                    DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 8);
                                    //继续解析响应
                                    continue uploadLoop;
                                } else {
                                    try {
                                        // An interrupt only skips one 50 ms pause; the wait loop
                                        // keeps counting and the upgrade is not stopped.
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (parseResult == 1) {
                            //发送升级完成指令
                            List<Byte> sendBytes = DataGenerator.generateSendInstructionWithBbc(receivedInstruction, 1, mTestPrinterBinFile, uploadDataLength);
                            // Mode 1 builds the completion instruction that follows the last data
                            // packet.
                            int sendlen = sendBytes.size();
                            byte[] sendInstruction = new byte[sendlen];
                            for (int z = 0; z < sendlen; z++) {
                                sendInstruction[z] = sendBytes.get(z);
                            }
                            //清除缓冲区
                            DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                            //写流
                            mPrinterOutputStream.write(sendInstruction);
                            //约5s超时
                            for (int l = 0; l < 100; l++) {
                                // The first reply after the completion instruction decides the
                                // outcome; if nothing arrives in about 5 s, the round ends as a
                                // timeout.
                                if (mPrinterInputStream.available() > 0) {
                                    //获取回调指令流
                                    DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 8);
                                    //是否升级成功
                                    if (DataCheck.isContainData(receivedInstruction, PrinterConstants.UPDATE_SUCCESS)) {
                                        // Setting 1 before continue makes the while test false, so
                                        // the loop exits as a success.
                                        operationResult = 1;
                                        //升级成功,跳出
                                        continue uploadLoop;
                                    }
                                    //是否升级失败
                                    if (DataCheck.isContainData(receivedInstruction, PrinterConstants.UPDATE_FAILURE)) {
                                        // A failure reply sets 4, which also ends the loop, but it
                                        // is still reported as type 6 below.
                                        operationResult = 4;
                                    }
                                    // A reply that is neither success nor failure keeps
                                    // operationResult at -1, so it is parsed again as a progress
                                    // frame.
                                    continue uploadLoop;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        //超时或响应无效
                        operationResult = 3;
                    } while (operationResult != 1 && operationResult != 3 && operationResult != 4);
                    // Leaves the first-frame wait loop once the do-while has ended, whatever the
                    // result.
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only result 1 reports success. Cancel (2) releases the lock without a callback, and
            // results 3, 4 and -1 all report type 6.
            if (operationResult == 1) {
                upDateDeviceSoftWareCallback.onUpgradeSuccess();
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
            } else if (operationResult == 2) {
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
                // Ends with the lock released and no callback, the same as a cancel at the confirm
                // step.
                return;
            } else {
                //升级失败，升级超时
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            // A stream failure is reported the same way as a timeout.
            e.printStackTrace();
            //升级失败，升级超时
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            //释放信号量
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * Same contract as parseProgressFrame, but frames are 13 bytes: bytes 7 to 10 carry a 4-byte
     * check computed over bytes 2 to 6, and bytes 11 and 12 carry 0xAA 0xAA.
     */
    public final int parseProgressFrameWithCrc(byte[] recieveData, int dataLength, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // The check is computed before the header is verified, so recieveData must have at least 7
        // bytes even for a frame later rejected, and 13 for the full test.
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(new byte[]{recieveData[2], recieveData[3], recieveData[4], recieveData[5], recieveData[6]});
        if (recieveData[0] == (byte) 0x55 && recieveData[1] == (byte) 0x55 && recieveData[2] == (byte) 0x9A &&
                recieveData[11] == (byte) 0xAA && recieveData[12] == (byte) 0xAA &&
                recieveData[7] == crc[0] && recieveData[8] == crc[1] && recieveData[9] == crc[2] && recieveData[10] == crc[3]) {
            // Same arithmetic as the XOR variant: 10 units become 2000 bytes, which is 25 percent
            // of an 8000-byte file.
            int curLen = ByteUtil.byte2int(recieveData[3]) * 256 + ByteUtil.byte2int(recieveData[4]);
            curLen = curLen * 200;
            double progress = (double) curLen / (double) dataLength;
            int curProgress = (int) (progress * 100);
            if (lastProgress != curProgress) {
                lastProgress = curProgress;
                upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(curProgress));
            }
            if (curLen < dataLength) {
                return 0;
            } else {
                return 1;
            }
        }
        return -1;
    }

    /**
     * CRC-checked streaming. It verifies the file against the caller's CRC, waits for the device
     * to ask for the CRC, sends it, then runs the same progress-driven loop as transferFirmware
     * with 13-byte frames. Unlike the plain variant, it reports a device failure as type 4 and
     * acknowledges success back to the device.
     */
    public final void transferFirmwareWithCrc(String crc, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] mTestPrinterBinFile, byte[] receivedInstruction) {
        //1 成功, 2 取消, 3 超时, 4 失败
        int operationResult = -1;
        int uploadDataLength;

        // 获取升级文件字节长度
        uploadDataLength = mTestPrinterBinFile.length;
        //对比crc
        final String appBinCrc = DataGenerator.generateCyclicRedundancyCheckValue(mTestPrinterBinFile);
        // The comparison ignores case, so "ABCD" and "abcd" count as equal; a mismatch fails with
        // type 4 before any I/O.
        boolean crcEqual = crc.equalsIgnoreCase(appBinCrc);
        if (!crcEqual) {
            //升级失败，升级文件异常
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            SwitchState.getInstance().setEnabled(true);
            return;
        }
        try {
            //清除缓冲区
            DataSend.clearStream(mPrinterInputStream, receivedInstruction);
            // Up to about 5 s for the device's first frame; if nothing arrives, the method falls
            // to the type 6 report.
            for (int j = 0; j < 100; j++) {
                if (mPrinterInputStream.available() > 0) {
                    // Passes 11 to the reader here, where the plain variant passes 8.
                    DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 11);
                    // Every frame received and sent in this method is written to the log file as
                    // hex.
                    LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedInstruction));
                    //请求crc的响应
                    byte[] firmwareInfo = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_VALUE_REQUEST);
                    //判断返回是否包含firmwareInfo
                    if (DataCheck.isContainData(receivedInstruction, firmwareInfo)) {
                        //清除缓冲区
                        DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                        //发送crc
                        final byte[] sendCrc = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                        //写流
                        mPrinterOutputStream.write(sendCrc);
                        // After the CRC is written, a second wait of about 5 s expects the first
                        // progress frame.
                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendCrc));


                        //清除缓冲区
                        DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                        //约5s超时
                        for (int l = 0; l < 100; l++) {
                            // If this wait runs out, the break at the end of the outer branch
                            // leaves with result -1, which is reported as type 6.
                            if (mPrinterInputStream.available() > 0) {
                                DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 11);
                                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedInstruction));

                                //每收到一次响应重新解析,直到成功、超时或失败
                                crcUploadLoop:
                                do {
                                    //判断是否已经取消升级
                                    if (updateCancelled) {
                                        // As in transferFirmware, only the do-while is left here;
                                        // the breaks that follow unwind both outer loops.
                                        operationResult = 2;
                                        break;
                                    }
                                    int parseResult;
                                    // Uses the 13-byte frame check; a -1 result falls through to
                                    // the timeout result.
                                    parseResult = parseProgressFrameWithCrc(receivedInstruction, uploadDataLength, upDateDeviceSoftWareCallback);
                                    // Chunks come from generateSendInstructionWithCrc, so their
                                    // framing differs from the XOR variant.
                                    if (parseResult == 0) {
                                        //发送升级数据
                                        List<Byte> sendBytes = DataGenerator.generateSendInstructionWithCrc(receivedInstruction, 0, mTestPrinterBinFile, uploadDataLength);
                                        //封装字节数组指令
                                        int sendlen = sendBytes.size();
                                        // Unboxing loop, the same as in transferFirmware.
                                        byte[] sendInstruction = new byte[sendlen];
                                        for (int z = 0; z < sendlen; z++) {
                                            sendInstruction[z] = sendBytes.get(z);
                                        }
                                        //清除缓冲区
                                        DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                                        //写流
                                        mPrinterOutputStream.write(sendInstruction);

                                        // The chunk is logged after the write, so a write that
                                        // throws is never logged.
                                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendInstruction));
                                        //约5s超时
                                        for (int y = 0; y < 100; y++) {
                                            // Any reply ends the wait and is re-parsed at the top
                                            // of the loop; about 5 s of silence makes the round a
                                            // timeout.
                                            if (mPrinterInputStream.available() > 0) {
                                                //获取回调指令流
                                                DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 11);
                                                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedInstruction));

                                                //继续解析响应
                                                continue crcUploadLoop;
                                            } else {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if (parseResult == 1) {
                                        //发送升级完成指令
                                        List<Byte> sendBytes = DataGenerator.generateSendInstructionWithCrc(receivedInstruction, 1, mTestPrinterBinFile, uploadDataLength);
                                        int sendlen = sendBytes.size();
                                        byte[] sendInstruction = new byte[sendlen];
                                        for (int z = 0; z < sendlen; z++) {
                                            sendInstruction[z] = sendBytes.get(z);
                                        }
                                        //清除缓冲区
                                        DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                                        //写流
                                        mPrinterOutputStream.write(sendInstruction);
                                        // Completion is sent only after a frame whose position has
                                        // reached the file length.
                                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(sendInstruction));

                                        //约5s超时
                                        for (int i = 0; i < 100; i++) {
                                            // The first reply decides the round: success, failure,
                                            // or another frame to re-parse.
                                            if (mPrinterInputStream.available() > 0) {
                                                //获取回调指令流
                                                DataSend.readWholeReply(mPrinterInputStream, receivedInstruction, 11);
                                                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedInstruction));

                                                //匹配固件升级成功回调值
                                                final byte[] checkWithCrc = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_SUCCESS);
                                                //是否升级成功
                                                if (DataCheck.isContainData(receivedInstruction, checkWithCrc)) {
                                                    //清除缓冲区
                                                    DataSend.clearStream(mPrinterInputStream, receivedInstruction);
                                                    //回复升级成功
                                                    final byte[] successCrcData = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_SUCCESS_ACK);
                                                    // The device's success report is acknowledged before
                                                    // the result is set, so the device receives the
                                                    // acknowledgement even though the loop ends right
                                                    // after.
                                                    mPrinterOutputStream.write(successCrcData);
                                                    //升级成功,跳出
                                                    operationResult = 1;
                                                    continue crcUploadLoop;
                                                }
                                                //匹配固件升级失败回调值
                                                final byte[] failCrcData = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_FAILURE);
                                                //是否升级失败
                                                if (DataCheck.isContainData(receivedInstruction, failCrcData)) {
                                                    // Failure here is reported as type 4 below, unlike
                                                    // the plain transfer.
                                                    operationResult = 4;
                                                }
                                                // An unrecognised reply leaves the result at -1 and
                                                // is parsed again as a progress frame.
                                                continue crcUploadLoop;
                                            } else {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    //超时或响应无效
                                    operationResult = 3;
                                } while (operationResult != 1 && operationResult != 3 && operationResult != 4);
                                // Leaves the post-CRC wait loop; the break below then leaves the
                                // first-frame wait loop.
                                break;
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        //升级失败，升级超时
                        upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                        //释放信号量
                        SwitchState.getInstance().setEnabled(true);
                        // A first frame that is not the CRC request aborts at once as a timeout,
                        // without reading further frames.
                        return;
                    }
                    // Reached after the CRC exchange, whether or not a progress frame ever
                    // arrived.
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Maps the results: 1 success, 2 silent cancel, 4 abnormal type 4, and 3 or -1
            // abnormal type 6.
            if (operationResult == 1) {
                upDateDeviceSoftWareCallback.onUpgradeSuccess();
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
            } else if (operationResult == 2) {
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
                return;
            } else if (operationResult == 4) {
                //升级失败
                upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
            } else {
                //升级失败，升级超时
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                //释放信号量
                SwitchState.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            //升级失败，升级超时
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            //释放信号量
            SwitchState.getInstance().setEnabled(true);
        }
    }

    /**
     * Positioning calibration is unsupported on this family; it reports -3 without I/O.
     */
    @Override
    public int setPositioningCalibration(int positioningCalibrationMode, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        //D11 不存在此功能
        return -3;
    }

    /**
     * Language setting is unsupported; it returns -3 without I/O.
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        //D11 不存在此功能
        return -3;
    }

    /**
     * Volume setting is unsupported; it returns -3 without I/O.
     */
    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        //D11 不存在此功能
        return -3;
    }

    /**
     * Generation 0 devices are refused; later generations get the value sent without a range check
     * here.
     */
    @Override
    public int setDeviceVoice(int btVoice, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream) {
        if (printerGeneration == 0) {
            return -3;
        }
        return DataSend.setDeviceVoiceSend(btVoice, mPrinterOutputStream, mPrinterInputStream);
    }


    /**
     * d11 不存在此功能
     */
    @Override
    public int setKeyFunction(int key, int value, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream) {
        // Constant -3; no instruction is built or sent.
        return -3;
    }

    /**
     * Mode 1 is accepted as already in effect and returns 0 without sending; any other mode
     * returns -3.
     */
    @Override
    public int setPrintMode(int mode, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        if (mode == 1) {
            return 0;
        }
        //d11不存在此功能
        return -3;
    }

    /**
     * Clock setting is unsupported; the array is not read.
     */
    @Override
    public int setPrinterTime(int[] printerTime, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream) {
        //d11不存在此功能
        return -3;
    }

    /**
     * Network provisioning is unsupported; the name and password are not used.
     */
    @Override
    public int setBluetoothDistributionNetwork(String apName, String apPassword, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, Callback mPrinterSetterCallback) {
        //d11不存在此功能
        return -3;
    }

    /**
     * Gated on printerGeneration in the same way as setDeviceVoice, but it sends through
     * DataSend.setBluetoothVoiceSend.
     */
    @Override
    public int setBluetoothVoice(int btVoice, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream) {
        if (printerGeneration == 0) {
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(btVoice, mPrinterOutputStream, mPrinterInputStream);
    }
}
