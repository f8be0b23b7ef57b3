/*
 * Converts a pixel count to millimetres by dividing by dots per mm: 240 px at 8 dots/mm gives 30
 * mm.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * 单位换算
 */
public class UnitConversionUtil {

    /**
     * 像素转毫米
     */
    public static double pix2mm(int pix, double dotsPerMm) {
        return pix / dotsPerMm;
    }
}
