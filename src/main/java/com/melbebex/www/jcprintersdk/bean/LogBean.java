package com.melbebex.www.jcprintersdk.bean;

/**
 * Holds a state code starting at -3 and log text starting empty.
 */
public class LogBean {
    public int state = -3;
    public String logs = "";
}
