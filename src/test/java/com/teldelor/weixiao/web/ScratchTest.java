package com.teldelor.weixiao.web;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest extends AppTestSupport {
    @Test
    public void explore() throws Exception {
        Robolectric.buildActivity(GuideActivity.class).setup();
        waitFor(new Callable<Boolean>() { public Boolean call() { return WeiXiaoApplication.getInstance().getAccountInfo() != null; } });
        System.out.println("token " + WeiXiaoApplication.getInstance().getAccountInfo().token);
        Intent in = new Intent().putExtra("requestType", "http://points.shop.example/card/records?order_no=1&card_id=");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, in).setup().get();
        ViewGroup sc = web.findViewById(R.id.swipe_container);
        for (int i = 0; i < sc.getChildCount(); i++) {
            View v = sc.getChildAt(i);
            System.out.println("child " + v.getClass());
            if (v instanceof com.tencent.smtt.sdk.WebView) {
                View inner = ((com.tencent.smtt.sdk.WebView) v).getView();
                System.out.println("inner " + inner.getClass());
                android.webkit.WebView wv = (android.webkit.WebView) inner;
                System.out.println("last " + shadowOf(wv).getLastLoadedUrl());
                System.out.println("ua " + wv.getSettings().getUserAgentString());
                System.out.println("bridge " + shadowOf(wv).getJavascriptInterface("hujiaozhuliBridge"));
            }
        }
        System.out.println("cookie " + CookieManager.getInstance().getCookie("http://points.shop.example/card/records"));
    }
}
