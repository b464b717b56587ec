package com.teldelor.weixiao.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

/**
 * Hands the login token to the web view as the cookie "token" of the page's domain.
 */
public class CookieUtil {

    public static void syncCookie(Context context, String url, String token) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) return;
        String host = Uri.parse(url).getHost();
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, "token=" + token + (host == null ? "" : "; domain=" + host) + "; path=/");
        CookieSyncManager.getInstance().sync();
    }
}
