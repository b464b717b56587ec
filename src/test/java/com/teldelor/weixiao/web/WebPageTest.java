/*
 * Drives the app's web screen in Robolectric: each test opens WebActivity (from the Me tab, the
 * cashier or an Intent), calls its JavaScript bridge directly, follows the activities it starts
 * and hands their results back with receiveResult. The bridge's answers to the page are read as
 * the last loaded javascript: URL, which callback parses. The find method locates widgets by type
 * and text in any window, and picture writes the files the photo picker lists. Tests that need a
 * token first call WebHelp.account, and they rely on waitFor to let background requests finish.
 */
package com.teldelor.weixiao.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.OrderFinishActivity;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;
import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own activities, so no state is torn down between them beyond what the
 * runner resets.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTestSupport {

    /** "my coupons" on the Me tab opens the web page, loaded with the login token as its cookie. */
    @Test
    public void mePageOpensWebPageWithTokenCookie() {
        AccountBean me = WebHelp.account();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.rb_me));
        tap(main.findViewById(R.id.rl_youhui));
        WebView page = WebHelp.webView(follow(WebActivity.class));
        String url = "http://points.campus-service.example/card/records/";
        assertEquals(url, WebHelp.lastUrl(page));
        // The cookie must equal exactly "token=" plus the account token, so any other cookie set
        // for that URL would also fail this check.
        assertEquals("token=" + me.token, CookieManager.getInstance().getCookie(url));
        // The leading space in the match means the marker follows other text in the agent string
        // rather than replacing it.
        assertTrue(page.getSettings().getUserAgentString().contains(" hoowuwx/"));
    }

    /** The page's script gets the app's info, has two pictures picked and uploaded (their URLs called
     *  back); a points order link opens the order; the login the script asks for comes back to its page. */
    @Test
    public void bridgeGivesInfoUploadsPicturesAndLogsIn() throws Exception {
        AccountBean me = WebHelp.account();
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("requestType", "http://points.campus-service.example/doc/help")).setup().get();
        WebView page = WebHelp.webView(web);
        WebActivity.JsAndAndroid bridge = (WebActivity.JsAndAndroid) WebHelp.bridge(page);

        // The bridge answers by loading javascript:onInfo('...') into the page, which callback
        // waits for and unwraps into the JSON parsed below.
        bridge.getAppInfo("{\"callback\":\"onInfo\"}");
        JSONObject info = new JSONObject(callback(page, "onInfo"));
        assertEquals(me.token, info.getString("token"));
        assertTrue(info.getJSONArray("bridgeFuncList").toString().contains("chooseImage"));

        // The two colours give the files different bytes, so the comparison after the upload can
        // tell which URL holds which picture.
        byte[][] pictures = {picture(0xffff0000, "a.png"), picture(0xff0000ff, "b.png")};
        bridge.chooseImage("{\"count\":2,\"onUploadedCallback\":\"onUp\"}");
        PhotoPickerActivity picker = follow(PhotoPickerActivity.class);
        // The first ListView in the picker's window is its photo grid; clicking positions 0 and 1
        // selects the two pictures just written.
        ListView list = (ListView) find(picker.getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < 2; i++) list.performItemClick(null, i, i);
        tap(find(picker.getWindow().getDecorView(), TextView.class, "完成"));
        // The picker's result is not delivered to the web screen on its own here, so its result
        // code and Intent are passed back by hand.
        shadowOf(web).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JSONArray urls = new JSONObject(callback(page, "onUp")).getJSONArray("list");
        assertEquals(2, urls.length());
        byte[] first = WebHelp.fetch(urls.getString(0), null), second = WebHelp.fetch(urls.getString(1), null);
        // The upload order is not fixed, so either pairing of URLs to pictures is accepted.
        assertTrue(Arrays.equals(pictures[0], first) && Arrays.equals(pictures[1], second)
                || Arrays.equals(pictures[1], first) && Arrays.equals(pictures[0], second));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://points.app.example/order/records/detail/?product_no=PN1");
        assertEquals("PN1", startedIntent(OrderFinishActivity.class).getStringExtra("order_no"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4001234567"));   // no host: no mall link

        // an order link asks for the order's status under a progress, which the reply closes
        String orderNo = new JSONObject(new String(WebHelp.fetch("/bill/product-buy/order",
                "token=" + me.token + "&product_no=P1003&product_num=1"), "UTF-8")).getJSONObject("data").getString("order_no");
        // A link carrying order_no, unlike product_no above, makes the screen query the order's
        // status before opening the cashier.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://points.app.example/order/records/detail/?order_no=" + orderNo);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // follow waits until PayDetailsActivity has been started; by then the reply has arrived
        // and the progress must be closed.
        assertEquals(orderNo, follow(PayDetailsActivity.class).getIntent().getStringExtra("order_no"));
        assertFalse(progress.isShowing());

        // the page's share button, and its share call, hand the page's data to the share sheet
        bridge.showShare("{\"title\":\"帮助中心\",\"brief\":\"常见问题\",\"url\":\"http://points.app.example/help\",\"icon\":\"\",\"timelineContent\":\"看看\"}");
        // showShare makes the share icon visible, which may happen on a later UI pass, hence the
        // wait.
        waitFor(() -> web.findViewById(R.id.iv_share).isShown());
        tap(web.findViewById(R.id.iv_share));
        // The shared text is title, brief and url joined by newlines; icon and timelineContent do
        // not appear in it.
        assertEquals("帮助中心\n常见问题\nhttp://points.app.example/help", sentToFriend());
        bridge.runAppShare("{\"title\":\"邀请\",\"msg\":\"一起来\",\"url\":\"http://points.app.example/invite\",\"orderInfo\":{}}");
        assertEquals("邀请\n一起来\nhttp://points.app.example/invite", sentToFriend());
        bridge.runAppShare("{\"title\":\"邀请\",\"msg\":\"一起来\",\"url\":\"http://points.app.example/invite\"}");
        assertEquals("邀请\n一起来\nhttp://points.app.example/invite", sentToFriend());   // no orderInfo

        // Asking for a login finishes the web screen; after a successful login the app opens the
        // callback URL in a new WebActivity.
        bridge.runAppLogin("{\"callback\":\"http://points.app.example/after-login\",\"cancelCallback\":\"http://points.app.example/\"}");
        assertTrue(web.isFinishing());
        LoginActivity login = follow(LoginActivity.class);
        // The last eight digits of nanoTime, zero-padded by %08d (1234 becomes 00001234), give an
        // 11-digit number that differs between runs.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        ((EditText) login.findViewById(R.id.ed_phone)).setText(phone);
        tap(login.findViewById(R.id.btn_verify));
        // The SMS code is read back from the test backend, which records the last code sent to
        // each phone.
        waitFor(() -> BackendServer.lastSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.ed_verify)).setText(BackendServer.lastSmsCode(phone));
        tap(login.findViewById(R.id.btn_login));
        assertEquals("http://points.app.example/after-login", follow(WebActivity.class).getIntent().getStringExtra("requestType"));
    }

    /** A picked picture that can't be uploaded (gone from its folder) ends the upload: the progress closes,
     *  the page hears of no picture, and the user is told. */
    @Test
    public void failedUploadClosesProgressAndCallsBack() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("requestType", "http://points.campus-service.example/doc/help")).setup().get();
        WebView page = WebHelp.webView(web);
        ((WebActivity.JsAndAndroid) WebHelp.bridge(page)).chooseImage("{\"count\":1,\"onUploadedCallback\":\"onUp\"}");
        // Running the main looper lets chooseImage start the picker, so startedIntent below finds
        // its Intent.
        shadowOf(Looper.getMainLooper()).idle();
        // This file is never written, so the upload of it fails.
        File gone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gone.png");
        // The picker's result is built by hand with the path under SELECTED_PHOTOS, skipping the
        // picker's own screen.
        shadowOf(web).receiveResult(startedIntent(PhotoPickerActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(gone.getPath()))));
        // After the failure the callback still comes, with an empty list rather than no call at
        // all.
        assertEquals(0, new JSONObject(callback(page, "onUp")).getJSONArray("list").length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
    }

    /** With WeChat installed, a link of a scheme no installed app opens leaves the page as it is. */
    @Test
    public void linkNoAppOpensStaysOnPage() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("requestType", "http://points.campus-service.example/doc/help")).setup().get();
        WebView page = WebHelp.webView(web);
        WebHelp.weChatInstalled();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://dl/scan"));
    }

    /** The cashier's coupon row opens the coupon page; the coupon the page picks comes back and the
     *  amount to pay drops by it. */
    @Test
    public void chosenCouponLowersCashierAmount() throws Exception {
        AccountBean me = WebHelp.account();
        String orderNo = new JSONObject(new String(WebHelp.fetch("/bill/product-buy/order",
                "token=" + me.token + "&product_no=P1003&product_num=1"), "UTF-8")).getJSONObject("data").getString("order_no");
        PayDetailsActivity pay = Robolectric.buildActivity(PayDetailsActivity.class,
                new Intent().putExtra("order_no", orderNo)).setup().get();
        TextView amount = pay.findViewById(R.id.tv_all_money);
        waitFor(() -> amount.getText().length() > 0);
        // Tapping the balance row unchecks it, so the amount shown is the whole price with no
        // balance taken off.
        if (((CompoundButton) pay.findViewById(R.id.cb_yue)).isChecked()) tap(pay.findViewById(R.id.rl_yue)); // all of it to pay
        // The amount is shown with the 元 suffix, such as "20.00元", which is stripped before
        // parsing.
        double before = Double.parseDouble(amount.getText().toString().replace("元", ""));

        tap(pay.findViewById(R.id.rl_daijin));
        WebActivity web = follow(WebActivity.class);
        // The coupon page is loaded with the order number as a query parameter.
        assertEquals("http://points.shop.example/card/records?order_no=" + orderNo, WebHelp.lastUrl(WebHelp.webView(web)));
        ((WebActivity.JsAndAndroid) WebHelp.bridge(WebHelp.webView(web)))
                .runChooseCard("{\"card_id\":\"c1\",\"name\":\"5元代金券\",\"cash\":500,\"discount\":\"\",\"sale_type\":0}");
        // runChooseCard sets the screen's result and finishes it; a cash of 500 is worth 5 yuan,
        // as the drop checked below shows.
        waitFor(web::isFinishing);
        shadowOf(pay).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Once a coupon is chosen the amount has no suffix; 20.00 before becomes 15.00, within
        // 0.001.
        assertEquals(before - 5, Double.parseDouble(amount.getText().toString()), 0.001);
        assertEquals("5元代金券", ((TextView) pay.findViewById(R.id.tv_quan_number)).getText().toString());
    }

    /** Picks "发送给朋友" on the share sheet; the text handed to the system's share chooser. */
    private static String sentToFriend() {
        // Running the main looper first lets the share sheet dialog appear, so getLatestDialog
        // returns it.
        shadowOf(Looper.getMainLooper()).idle();
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "发送给朋友"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share goes out as a chooser Intent whose EXTRA_INTENT holds the send Intent that
        // carries the text.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The argument of the page's callback the bridge last called: javascript:name('argument'). */
    private static String callback(WebView page, String name) {
        waitFor(() -> WebHelp.lastUrl(page).startsWith("javascript:" + name + "('"));
        String url = WebHelp.lastUrl(page);
        // The argument is the text between the first "('" and the last "')", so
        // javascript:onUp('{"list":[]}') yields {"list":[]}.
        return url.substring(url.indexOf("('") + 2, url.lastIndexOf("')"));
    }

    /** A one-colour picture in the device's Pictures folder, where the photo picker looks; its bytes. */
    private static byte[] picture(int colour, String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // A 4 by 4 ARGB bitmap is enough to give each colour distinct PNG bytes; the quality value
        // has no effect on PNG output.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes.toByteArray());
        }
        // The same bytes that went to the file are returned, so they can be compared with what the
        // upload serves back.
        return bytes.toByteArray();
    }

    private static View find(View view, Class<?> type, String text) {
        // The cast to TextView happens only when text is given, so callers pass a TextView type
        // whenever they match on text.
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText())))) return view;
        if (view instanceof android.view.ViewGroup) {
            // The search is depth first in child order and returns the first match, so the
            // earliest widget wins when several match.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
