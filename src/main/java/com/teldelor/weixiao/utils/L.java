/*
 * Error-log wrappers; String.valueOf makes a null message print as "null".
 */
package com.teldelor.weixiao.utils;

import android.util.Log;

/**
 * 日志
 */
public class L {
    private static final String TAG = "weixiao";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
