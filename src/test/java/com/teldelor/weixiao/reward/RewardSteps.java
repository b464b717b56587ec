package com.teldelor.weixiao.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.teldelor.weixiao.utils.CacheUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the reward tests share: accounts as the app gets them, setup through the server, taps and results. */
abstract class RewardSteps extends AppTestSupport {
    static final String USER2 = "860000000000002";
    private static int devices;

    /** A device of another user. */
    static String otherDevice() {
        return String.format("87%013d", ++devices + System.nanoTime() % 100000000L * 1000);
    }

    /** The account the server gives this device, set as GuideActivity sets it (a device has its own caches). */
    static AccountBean signIn(String imei) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        JSONObject data = call(null, "/auth/account", "imei", imei).getJSONObject("data");
        AccountBean account = new AccountBean();
        account.uid = data.getString("uid");
        account.token = data.getString("token");
        account.nickname = data.getString("nickname");
        WeiXiaoApplication.getInstance().setAccountInfo(account);
        return account;
    }

    /** A form post to the backend replacement, for setup and for reading what it stored. */
    static JSONObject call(String token, String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder(token == null ? "" : "token=" + token);
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            for (int b; (b = in.read()) != -1; ) bytes.write(b);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Binds a new phone to the account through the server's SMS login. */
    static void bindPhone(AccountBean a) throws Exception {
        String phone = "139" + String.format("%08d", Long.parseLong(a.uid));
        call(null, "/auth/account/phone-verification-code", "phone", phone);
        call(a.token, "/auth/account/phone", "phone", phone, "code", BackendServer.lastSmsCode(phone));
    }

    /** A demand published (and paid from the balance when pay) by the account; its demand_order_no and order_no. */
    static JSONObject publish(AccountBean a, String message, boolean pay) throws Exception {
        JSONObject demand = call(a.token, "/demand/order/publish", "message", message, "tip_fee", "200",
                "pics", server.baseUrl() + "/img/p1.png," + server.baseUrl() + "/img/p2.png").getJSONObject("data").getJSONObject("demand");
        if (pay) call(a.token, "/bill/pay", "order_no", demand.getString("order_no"), "cash_pay", "1");
        return demand;
    }

    static MainActivity main(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_pager", tab);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Hands the result of a screen started for a result back to its caller. */
    static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The details of a demand, opened as a card or a push opens them, once shown. */
    static ActivityController<DemandDetailsActivity> details(String no, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemandDetailsActivity.class).putExtra("DemandDetailsOrder", no);
        ActivityController<DemandDetailsActivity> c = Robolectric.buildActivity(DemandDetailsActivity.class, intent).setup();
        waitText(c.get().getWindow().getDecorView(), text);
        return c;
    }

    /** Waits until a screen has read the user's profile, with the bound phone that 抢单 and 发布 ask for: it is cached then. */
    static void waitProfile() {
        waitFor(() -> !CacheUtil.getString(RuntimeEnvironment.getApplication(), "huowuweixiaoUserInfo").isEmpty());
    }

    /** Opens the overflow menu of the details; its content. */
    static View menu(View page) {
        tap(page.findViewById(R.id.iv_demand_info));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the visible text, that is the nearest view around it that takes taps. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) fail("no \"" + text + "\" in\n" + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void waitText(final View root, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root).contains(text);
            }
        });
    }

    static void waitFinished(final Activity a) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** The names of the given views that are on screen, space-separated. */
    static String shown(View root, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v.isShown()) out.append(out.length() > 0 ? " " : "").append(v.getResources().getResourceEntryName(id));
        }
        return out.toString();
    }
}
