package com.teldelor.weixiao.web;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.ui.GuideActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the web tests: the account as the launcher gets it, a screen's web view and its last page. */
final class WebHelp {

    /** Runs the launcher until it has the account from the server. */
    static AccountBean account() {
        Robolectric.buildActivity(GuideActivity.class).setup();
        AppTestSupport.waitFor(() -> WeiXiaoApplication.getInstance().getAccountInfo() != null);
        return WeiXiaoApplication.getInstance().getAccountInfo();
    }

    /** The platform web view under the screen (the X5 view wraps one). */
    static WebView webView(Activity screen) {
        return find(screen.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The object the page's script reaches as window.hujiaozhuliBridge. */
    static Object bridge(WebView view) {
        return shadowOf(view).getJavascriptInterface("hujiaozhuliBridge");
    }

    /** WeChat is installed, and a link opens only where an installed app takes it (none takes weixin:). */
    static void weChatInstalled() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    static String lastUrl(WebView view) {
        return String.valueOf(shadowOf(view).getLastLoadedUrl());
    }

    /** A request to the backend replacement (a form POST when form is given); the reply's bytes. */
    static byte[] fetch(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? System.getProperty("weixiao.server") + url : url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) out.write(b);
        }
        return out.toByteArray();
    }
}
