package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * 打印任务回调
 */
public interface PrintCallback {
    /**
     * 打印进度
     * @param pageIndex     当前页
     * @param quantityIndex 当前份数
     * @param customData    附加数据
     */
    void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData);

    /**
     * 打印异常
     * @param errorCode      错误码
     * @param printEndStatus 打印结束状态
     */
    void onError(int errorCode, int printEndStatus);

    /**
     * 打印异常
     */
    void onError(int errorCode);

    /**
     * 取消打印
     */
    void onConcelJob(boolean isSuccess);

    /**
     * 缓冲区空闲，可提交数据
     * @param pageIndex 页码
     * @param bufferSize 空闲大小
     */
    void onBufferFree(int pageIndex, int bufferSize);

    /**
     * 碳带使用量
     */
    void onRibbonUsed(double usedLength);

    /**
     * 恢复打印
     */
    void onResume(boolean isSuccess);

    /**
     * 暂停打印
     */
    void onPause(boolean isSuccess);
}
