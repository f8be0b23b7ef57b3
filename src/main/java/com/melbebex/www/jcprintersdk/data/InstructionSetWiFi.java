/*
 * Holds the WiFi frame pieces: a lazily created singleton whose getters hand out reply headers
 * from PrinterConstants. It also provides a static builder for the LAN discovery frame.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;

/**
 * 描述：WiFi 打印机的指令
 */
public class InstructionSetWiFi {

    private static volatile InstructionSetWiFi instance;

    /**
     * Uses double-checked locking; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static InstructionSetWiFi getInstance() {
        if (instance == null) {
            synchronized (InstructionSetWiFi.class) {
                if (instance == null) {
                    instance = new InstructionSetWiFi();
                }
            }
        }
        return instance;
    }

    /**
     * 局域网发现指令：指令头、长度 01、数据 01、校验、结尾
     */
    public static byte[] insertIpData(byte[] header, byte[] end) {
        // The header must have at least three bytes, since header[2] is read as the command.
        byte[] data = new byte[header.length + 3 + end.length];
        System.arraycopy(header, 0, data, 0, header.length);
        data[header.length] = 0x01;
        data[header.length + 1] = 0x01;
        // The check byte is the XOR of the command, length 01 and data 01. The two 01 values
        // cancel, which leaves the command byte itself.
        data[header.length + 2] = header[2];
        System.arraycopy(end, 0, data, header.length + 3, end.length);
        return data;
    }

    public byte[] getIpEnd() {
        // Returns a new array on each call, so a caller may change it without affecting other
        // callers.
        return new byte[]{(byte) 0xAA, (byte) 0xAA};
    }

    public byte[] getPrinterAutoShutdownSuccessHead() {
        // These getters return the PrinterConstants arrays themselves, not copies.
        return PrinterConstants.GET_AUTO_SHUTDOWN_TIME;
    }

    public byte[] getPrinterSerialNumberSuccessHead() {
        return PrinterConstants.SN_INSTRUCTION;
    }

    public byte[] getPrinterHardwareVersionSuccessHead() {
        return PrinterConstants.HARDWARE_VERSION_INSTRUCTION;
    }

    public byte[] getPrinterSoftwareVersionSuccessHead() {
        return PrinterConstants.SOFTWARE_VERSION_INSTRUCTION;
    }

    public byte[] getPrinterDensitySuccessHead() {
        return PrinterConstants.DENSITY_HEAD;
    }

    public byte[] getPrinterElectricitySuccessHead() {
        return PrinterConstants.ELECTRICITY_INSTRUCTION;
    }

    public byte[] getPrinterLabelTypeSuccessHead() {
        return PrinterConstants.LABEL_TYPE_HEAD;
    }
}
