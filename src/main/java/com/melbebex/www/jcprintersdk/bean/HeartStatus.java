package com.melbebex.www.jcprintersdk.bean;

/**
 * 心跳返回的打印机状态
 */
public class HeartStatus {
}
