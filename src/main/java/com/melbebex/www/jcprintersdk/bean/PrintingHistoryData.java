package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印历史记录
 */
public class PrintingHistoryData {
}
