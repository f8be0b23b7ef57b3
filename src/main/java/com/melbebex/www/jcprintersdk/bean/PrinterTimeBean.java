/*
 * The time fields start at 0 and state at -2, so a bean that was never filled reads as a failed
 * fetch.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机时间：state 0 成功，-3 不支持，-2 获取失败，-1 异常
 */
public class PrinterTimeBean {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int state = -2;
}
