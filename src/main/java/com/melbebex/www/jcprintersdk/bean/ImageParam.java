/*
 * Fields only, with no check tying the length of data to width and height.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 图片数据：宽高（点）及每点一个字节的像素
 */
public class ImageParam {
    public int width;
    public int height;
    public byte[] data;
}
