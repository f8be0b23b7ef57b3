package com.melbebex.www.jcprintersdk.bean;

/**
 * Pairs an int key with a function string, holding data only.
 */
public class KeyBean{
    public int key;
    public String function;

}
