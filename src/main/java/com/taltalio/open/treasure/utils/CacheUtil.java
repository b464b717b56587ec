/*
 * Wraps one private SharedPreferences file for string and long values. A getter returns null or 0
 * when the key is absent. A setter writes with commit, so the value is on disk before the call
 * returns.
 */
package com.taltalio.open.treasure.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 夺宝 SDK 的本地缓存（SharedPreferences）
 */
public class CacheUtil {

    private static final String NAME = "openjoy";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有时返回 null
     */
    public static String getString(Context context, String key) {
        return getSp(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit blocks the calling thread until the write finishes.
        getSp(context).edit().putString(key, value).commit();
    }

    /**
     * 没有时返回 0
     */
    public static long getLong(Context context, String key) {
        return getSp(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getSp(context).edit().putLong(key, value).commit();
    }
}
