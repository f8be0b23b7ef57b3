package com.melbebex.www.jcprintersdk.callback;

/**
 * 固件升级回调
 */
public interface UpDateDeviceSoftWareCallback {
    /**
     * 升级异常
     */
    void onUpdateAbnormal(int errorCode);

    /**
     * 升级进度
     */
    void onUpgradeProgress(String progress);

    /**
     * 升级成功
     */
    void onUpgradeSuccess();
}
