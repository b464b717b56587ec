/*
 * Logs errors and info under one tag. String.valueOf makes a null message log as "null" instead of
 * throwing.
 */
package com.taltalio.open.treasure.utils;

import android.util.Log;

public class L {

    private static final String TAG = "OpenJoy";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
