package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PagePrintTask;

import java.util.ArrayList;

/**
 * 打印任务向提交方要数据的回调
 */
public interface NeedDataCallBack {
    /**
     * 需要下一页数据
     */
    void need();

    /**
     * 需要应用层提交数据
     */
    void needAppData();

    /**
     * 发送失败的页，需要重发
     */
    void onError(ArrayList<PagePrintTask> failedTasks);
}
