/*
 * Thin pass-throughs to android.util.Log at info, debug, verbose and error levels, plus an int
 * overload of verbose that logs the number's decimal text.
 */
package com.za.util;

import android.util.Log;

/**
 * SDK 日志输出
 */
public class ZALog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void v(String tag, int msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
