/*
 * Static helpers with no shared state. One builds common log fields from the device and the
 * OpenJoy settings, and one compares the clock with the cached token deadline. The others hash
 * text to hex and convert dp to pixels.
 */
package com.taltalio.open.treasure.utils;

import android.content.Context;
import android.os.Build;

import com.taltalio.open.treasure.view.OpenJoy;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {

    /**
     * 日志的公共参数，调用方可继续往里添加
     */
    public static Map<String, Object> setSomeLogParamObject(Context context, String appId) {
        Map<String, Object> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("app_uid", OpenJoy.APP_UID);
        map.put("os", "android");
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("model", Build.MODEL);
        map.put("package", context.getPackageName());
        // The time is in Unix seconds, not milliseconds.
        map.put("time", System.currentTimeMillis() / 1000);
        return map;
    }

    /**
     * token 是否已过期（保存的 accessTokenTime 已提前 5 分钟，单位毫秒）
     */
    public static boolean isTimeOut(Context context) {
        // A missing deadline reads as 0, so after OpenJoy.clear, or when nothing is cached, the
        // token always counts as expired.
        return System.currentTimeMillis() > CacheUtil.getLong(context, "accessTokenTime");
    }

    public static String md5(String string) {
        try {
            // MD5 and UTF-8 must exist on every Java platform, so the two catch branches below are
            // not expected to run.
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xFF reads the byte as 0 to 255. Values below 0x10 get a leading
                // zero, so each byte gives two digits and the result always has 32 characters,
                // e.g. 0x0A gives "0a".
                if ((b & 0xFF) < 0x10) hex.append("0");
                hex.append(Integer.toHexString(b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
