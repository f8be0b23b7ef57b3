package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印质量/速度模式支持，1 支持，0 不支持
 */
public class QualitySupport {
    public int highQuality;
    public int highSpeed;
}
