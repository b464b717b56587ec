/*
 * Collects the device identifier, Wi-Fi MAC address, and app version code and name. Each method
 * catches its own failures and returns a fallback instead of throwing.
 */
package com.teldelor.weixiao.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 设备与应用信息
 */
public class PhoneInfo {

    //IMEI, 拿不到时用 ANDROID_ID
    public static String getIMEIInfo(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without phone-state permission this throws a SecurityException, which is caught so
            // that the ANDROID_ID fallback below still runs.
            imei = tm.getDeviceId();
        } catch (Exception e) {
            L.e("PhoneInfo: " + e);
        }
        if (TextUtils.isEmpty(imei)) {
            // If ANDROID_ID is also unset, this returns null.
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    public static String getLocalMacAddress(Context context) {
        try {
            // The manager is taken from the application context, which lives as long as the
            // process.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // A missing connection info or a null address gives "".
            if (info != null && info.getMacAddress() != null) return info.getMacAddress();
        } catch (Exception e) {
            L.e("PhoneInfo: " + e);
        }
        return "";
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // 0 when the package lookup fails.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName becomes "".
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
