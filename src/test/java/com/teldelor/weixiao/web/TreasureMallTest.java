package com.teldelor.weixiao.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.taltalio.open.treasure.view.OpenJoyView;
import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.WebActivity;
import com.teldelor.weixiao.ui.YYDuoBaoActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;
import com.teldelor.weixiao.ui.reward.CommentsActivity;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TreasureMallTest extends AppTestSupport {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The mall's view outlives its screen until closed, as the screen's onDestroy does. */
    @After
    public void closeMall() throws Exception {
        Field open = OpenJoyView.class.getDeclaredField("mOpenJoyView");
        open.setAccessible(true);
        if (open.get(null) != null) ((OpenJoyView) open.get(null)).closeView();
    }

    /** A push with a treasure URL opens the mall in a new task; it signs in, loads the auth_url,
     *  pays through the billing stand-in, whose unpaid answer the check reports; back leaves the mall. */
    @Test
    public void pushOpensMallWhichPaysUnpaidAndLeaves() {
        WebHelp.account();
        UMessage push = new UMessage();
        push.extra = Collections.singletonMap("action", "http://m.hujiaozhuli.com/goods/7");
        PushAgent.getInstance(app).getNotificationClickHandler().launchApp(app, push);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = startedIntent(YYDuoBaoActivity.class)) != null);
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        YYDuoBaoActivity mall = Robolectric.buildActivity(YYDuoBaoActivity.class, started[0]).setup().get();
        WebView page = loaded(mall, "http://m.hujiaozhuli.com/goods/7?sso_ticket=");

        pay(page);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> "订单尚未支付".equals(ShadowToast.getTextOfLatestToast()));
        mall.onBackPressed();
        assertTrue(mall.isFinishing());
    }

    /** inner:// names open their screens with the first parameter's value (a second one is
     *  left out) or nothing; treasure hosts and their subdomains open the mall, other web URLs the web
     *  page; a push (new task) starts each in a new task. */
    @Test
    public void innerRoutesAndTreasureHosts() {
        Object[][] routes = {
                {"inner://pay?order_no=P1", PayDetailsActivity.class, "order_no", "P1"},
                {"inner://demandOrder?order_no=D1&from=push", DemandDetailsActivity.class, "DemandDetailsOrder", "D1"},
                {"inner://demand_rated?order_no=D2", CommentsActivity.class, "ORDER_NO", "D2"},
                {"inner://callIM?uid=1000", SingleChatActivity.class, "userId", "1000"},
                {"inner://order_rated?order_no=D3", DemandDetailsActivity.class, "DemandDetailsOrder", "D3"},
                {"http://17kuaiqiang.com/a", YYDuoBaoActivity.class, "open_url", null},
                {"https://m.hujiaozhuli.com/b?x=1", YYDuoBaoActivity.class, "open_url", null},
                {"http://nothujiaozhuli.com/c", WebActivity.class, "requestType", null},
                {"http://hujiaozhuli.com.example/d", WebActivity.class, "requestType", null},
                {"http://points.campus-service.example/doc/help", WebActivity.class, "requestType", null},
                {"goods/7", WebActivity.class, "requestType", null},   // no scheme, so no host
        };
        for (Object[] r : routes) {
            InnerAndHttp.innerOrHttp(app, (String) r[0], true);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals((String) r[0], ((Class) r[1]).getName(), i.getComponent().getClassName());
            assertEquals(r[3] == null ? r[0] : r[3], i.getStringExtra((String) r[2]));
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        for (String none : new String[]{"inner://latest_lottery", "inner://shop_cart", "inner://category"}) {
            InnerAndHttp.innerOrHttp(app, none, true);
            assertNull(none, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** The mall's access token is renewed 5 minutes before it expires, on opening and before a payment (which then goes on);
     *  a token the server refuses though its time has not come is re-authorised and the page still loads. */
    @Test
    public void tokenRenewedBeforeExpiryAndOn401() {
        WebHelp.account();
        SharedPreferences cache = app.getSharedPreferences("openjoy", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        cache.edit().putString("accessToken", "old").putLong("accessTokenTime", now - 1).commit();
        YYDuoBaoActivity mall = open("http://17kuaiqiang.com/");
        WebView page = loaded(mall, "http://17kuaiqiang.com/?sso_ticket=");
        assertNotEquals("old", cache.getString("accessToken", ""));
        assertTrue(cache.getLong("accessTokenTime", 0) > now + 3600000);

        cache.edit().putLong("accessTokenTime", now - 1).commit();
        String renewed = cache.getString("accessToken", "");
        pay(page);
        assertNotEquals(renewed, cache.getString("accessToken", ""));
        mall.onBackPressed();

        cache.edit().putString("accessToken", "revoked").putLong("accessTokenTime", now + 3600000).commit();
        mall = open("http://17kuaiqiang.com/");
        loaded(mall, "http://17kuaiqiang.com/?sso_ticket=");
        assertNotEquals("revoked", cache.getString("accessToken", ""));
        mall.onBackPressed();
    }

    /** A pay the page asks for on the bridge's own thread shows its progress; a failed pay request closes it
     *  with the error page; a status query refused (401) and sent again leaves no progress open. */
    @Test
    public void payProgressClosesOnFailureAndAfterReauthorising() throws Exception {
        WebHelp.account();
        YYDuoBaoActivity mall = open("http://17kuaiqiang.com/");
        WebView page = loaded(mall, "http://17kuaiqiang.com/?sso_ticket=");
        server.answerNext("/api/bill/pay/on", 500, "{}");
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                ((OpenJoyView.JsAndAndroid) WebHelp.bridge(page)).runAppPay("{\"order_no\":\"YY1\",\"pay_type\":\"2\",\"total_fee\":100}");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(thrown[0]);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("加载失败"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(progressShown());

        pay(page);
        server.answerNext("/api/bill/pay/progress", 401, "{}");
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> "订单尚未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progressShown());
    }

    /** With WeChat installed, a link of a scheme no installed app opens leaves the mall as it is. */
    @Test
    public void linkNoAppOpensStaysInMall() {
        WebHelp.account();
        WebView page = loaded(open("http://17kuaiqiang.com/"), "http://17kuaiqiang.com/?sso_ticket=");
        WebHelp.weChatInstalled();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://dl/scan"));
    }

    private static boolean progressShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    private YYDuoBaoActivity open(String url) {
        InnerAndHttp.innerOrHttp(app, url, true);
        return follow(YYDuoBaoActivity.class);
    }

    private static WebView loaded(YYDuoBaoActivity mall, String authUrl) {
        WebView page = WebHelp.webView(mall);
        waitFor(() -> WebHelp.lastUrl(page).startsWith(authUrl));
        return page;
    }

    /** The page's runAppPay with Alipay, up to the "paid?" question the mall asks after the stand-in answers. */
    private static void pay(WebView page) {
        ((OpenJoyView.JsAndAndroid) WebHelp.bridge(page)).runAppPay("{\"order_no\":\"YY" + System.nanoTime() + "\",\"pay_type\":\"2\",\"total_fee\":100}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "是否支付完成？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
