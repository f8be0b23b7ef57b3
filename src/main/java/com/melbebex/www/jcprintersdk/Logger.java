/*
 * Sends SDK log lines to android.util.Log at debug, info, warn or error level. Each message is
 * prefixed with the method name and a colon.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * SDK 日志：tag + 方法名 + 内容，交给 android.util.Log
 */
public class Logger {

    public static void debug(String tag, String method, Object msg) {
        Log.d(tag, format(method, msg));
    }

    public static void info(String tag, String method, Object msg) {
        Log.i(tag, format(method, msg));
    }

    public static void warn(String tag, String method, Object msg) {
        Log.w(tag, format(method, msg));
    }

    public static void error(String tag, String method, Object msg) {
        Log.e(tag, format(method, msg));
    }

    public static void log(String tag, String method, Object msg) {
        // log is simply info level under another name.
        info(tag, method, msg);
    }

    private static String format(String method, Object msg) {
        // String concatenation turns a null msg or method into the text null, so callers need no
        // null check.
        return method + ": " + msg;
    }
}
