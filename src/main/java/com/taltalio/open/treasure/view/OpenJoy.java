/*
 * Holds the host app's identity and user profile in static fields that other SDK code reads, such
 * as APP_UID in the common log fields. clear resets the cached token, so the next isTimeOut check
 * reports it as expired.
 */
package com.taltalio.open.treasure.view;

import android.content.Context;

import com.taltalio.open.treasure.utils.CacheUtil;

/**
 * 夺宝 SDK 的配置：宿主在打开 OpenJoyView 之前填写
 */
public class OpenJoy {
    public static String APP_ID;
    public static String APP_SECRET;
    public static String APP_UID;
    public static String APP_NICKNAME;
    public static String APP_AVATAR;
    public static String APP_PASEWORD;
    /**
     * 1 男，2 女，其他为未知
     */
    public static int APP_GENDER;

    /**
     * 清除缓存的用户 token（换账号后调用）
     */
    public static void clear(Context context) {
        CacheUtil.putString(context, "accessToken", "");
        CacheUtil.putLong(context, "accessTokenTime", 0L);
    }
}
