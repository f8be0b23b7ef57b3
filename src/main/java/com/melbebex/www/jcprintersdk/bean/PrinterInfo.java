/*
 * Holds the version strings, the fetch result code and two RFID flags for the connected printer,
 * with defaults that mark the data as not yet fetched. setData copies every field from another
 * instance. refreshData resets by copying a fresh default instance, so both must be kept in step
 * when a field is added. The numeric getters parse the version strings, so the default "-1" and
 * any non-numeric text both read as -1.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机详细信息；未获取时版本为 "-1"，isSupportGetPrinterInfo 为 -1
 */
public class PrinterInfo {
    /**
     * 硬件版本
     */
    public String printerHardwareVersion = "-1";
    /**
     * 软件版本
     */
    public String printerSoftwareVersion = "-1";
    /**
     * 获取详细信息结果：0 成功，-2 失败，-3 不支持，-1 未获取
     */
    public int isSupportGetPrinterInfo = -1;
    /**
     * 是否支持 RFID
     */
    public boolean supportRfid;
    /**
     * 是否支持写 RFID
     */
    public boolean supportWriteRfid;

    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    /**
     * 硬件版本的数值，不是数字时为 -1
     */
    public double getPrinterHardwareVersionNumber() {
        return toNumber(printerHardwareVersion);
    }

    /**
     * 软件版本的数值，不是数字时为 -1
     */
    public double getPrinterSoftwareVersionNumber() {
        return toNumber(printerSoftwareVersion);
    }

    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    public boolean isSupportRfid() {
        return supportRfid;
    }

    public void setSupportRfid(boolean supportRfid) {
        this.supportRfid = supportRfid;
    }

    /**
     * supportWriteRfid has no setter; only setData or direct field access changes it.
     */
    public boolean isPrinterSupportrWriteRfid() {
        return supportWriteRfid;
    }

    /**
     * 复制另一份信息
     */
    public void setData(PrinterInfo info) {
        printerHardwareVersion = info.printerHardwareVersion;
        printerSoftwareVersion = info.printerSoftwareVersion;
        isSupportGetPrinterInfo = info.isSupportGetPrinterInfo;
        supportRfid = info.supportRfid;
        supportWriteRfid = info.supportWriteRfid;
    }

    /**
     * 连接新打印机时清掉上一台的信息
     */
    public void refreshData() {
        setData(new PrinterInfo());
    }

    private static double toNumber(String version) {
        try {
            // parseDouble reads a string like "1.05" as 1.05; null throws NullPointerException and
            // bad text throws NumberFormatException, and the catch turns both into -1.
            return Double.parseDouble(version);
        } catch (Exception e) {
            return -1;
        }
    }
}
