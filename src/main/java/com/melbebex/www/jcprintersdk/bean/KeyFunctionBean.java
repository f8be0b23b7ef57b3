package com.melbebex.www.jcprintersdk.bean;

import java.util.TreeMap;

/**
 * 按键功能：state 0 成功，-3 不支持，-2 获取失败
 */
public class KeyFunctionBean {
    public int state = -2;
    /**
     * 按键 -> 功能
     */
    public TreeMap<Integer, Integer> keyFunction;
}
