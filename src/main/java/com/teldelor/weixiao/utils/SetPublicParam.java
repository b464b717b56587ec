/*
 * Builds new maps of the parameters common to requests and log records from PhoneInfo and the
 * manifest meta-data. The base map carries imei, version, platform and channel. The token and log
 * variants add keys to a fresh base map, and the Object variant copies the log map for callers
 * that need Map<String, Object> values. The singleton holds no fields, so every call works from
 * the context it is given.
 */
package com.teldelor.weixiao.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The common parameters of every request and every log record. Each call returns a new map.
 */
public class SetPublicParam {
    private static SetPublicParam mInstance;

    /**
     * Lazy creation under the class lock.
     */
    public static synchronized SetPublicParam getInstance() {
        if (mInstance == null) mInstance = new SetPublicParam();
        return mInstance;
    }

    //设备与应用参数
    public HashMap<String, String> setSomeParam(Context context) {
        HashMap<String, String> map = new HashMap<>();
        // PhoneInfo can return null here, and HashMap stores it as a null value.
        map.put("imei", PhoneInfo.getIMEIInfo(context));
        map.put("version", PhoneInfo.getVersionName(context));
        map.put("platform", "android");
        map.put("channel", getChannel(context));
        return map;
    }

    //登录后的请求带上 token
    public HashMap<String, String> setSomeParam(Context context, String token) {
        HashMap<String, String> map = setSomeParam(context);
        // A null token is stored as "", so the token key is present with a string value.
        map.put("token", token == null ? "" : token);
        return map;
    }

    //日志参数
    public HashMap<String, String> setSomeLogParam(Context context, String uid) {
        HashMap<String, String> map = setSomeParam(context);
        map.put("uid", uid == null ? "" : uid);
        // Whole Unix seconds through integer division, so 12,345 ms gives "12".
        map.put("time", System.currentTimeMillis() / 1000 + "");
        return map;
    }

    public Map<String, Object> setSomeLogParamObject(Context context, String uid) {
        // The copy holds the same string values, typed for maps that take Object values.
        return new HashMap<String, Object>(setSomeLogParam(context, uid));
    }

    //渠道: 清单里的 UMENG_CHANNEL
    private static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                // toString also covers meta-data the manifest stores as a number, so 1001 gives
                // "1001". A missing key or a failed lookup falls back to "official".
                return info.metaData.get("UMENG_CHANNEL").toString();
            }
        } catch (Exception e) {
            L.e("SetPublicParam: " + e);
        }
        return "official";
    }
}
