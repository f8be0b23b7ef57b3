package com.melbebex.www.jcprintersdk;

/**
 * 常量
 */
public class Constant {

    /**
     * 错误码
     */
    public static class ErrorCode {
        //通讯异常
        public static final int COMMUNICATION_EXCEPTION = 5632;
    }
}
