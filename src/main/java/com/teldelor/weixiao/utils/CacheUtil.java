/*
 * Reads and writes string and boolean values in one private SharedPreferences file, and keeps two
 * in-memory strings for the web login flow. Writes use apply, so they update memory at once and
 * reach disk in the background.
 */
package com.teldelor.weixiao.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存 (SharedPreferences)
 */
public class CacheUtil {
    static final String PREFS_NAME = "huowuweixiao";
    //网页登录后要打开的地址, 以及取消登录时要打开的地址 (只在内存中)
    public static String loadSuccesWill = "";
    public static String cancelCallback = "";

    /**
     * Package-level so that ToolUtil can keep its long values in the same file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A key that was never written reads as the empty string, not null.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
