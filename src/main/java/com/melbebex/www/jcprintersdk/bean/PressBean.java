/*
 * Fields only; nothing here fills, compresses or validates them.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 待压缩的一块行数据及其包含的指令包个数
 */
public class PressBean {
    public byte[] data;
    public long number;
}
