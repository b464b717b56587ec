/*
 * Drives the main screen, the update check, ads, banners, location, product paging, seller choice,
 * buying, the cashier and order details against the backend replacement in `server`. Most tests
 * start through `signIn`, which runs the guide and waits for MainActivity's intent; `startMain`
 * then builds MainActivity and waits for the first product page. Orders and payments can also be
 * made straight on the server with `ask`, `order` and `paidOrder`, using the token the app holds,
 * to open the cashier or details on a known order. Screens started for a result get that result
 * handed back by hand through `receiveResult`, and views are found by their text with `find` and
 * `row`.
 */
package com.teldelor.weixiao.shop;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.pagerimple.FoodPager;
import com.teldelor.weixiao.db.ShopDatabase;
import com.teldelor.weixiao.domian.ShopInfoBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.OrderFinishActivity;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.PayResultActivty;
import com.teldelor.weixiao.ui.SellerActivity;
import com.teldelor.weixiao.ui.WebActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the shop, run against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTestSupport {
    /**
     * The one application object that every screen, shadow and system service here comes from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ jobs

    @Test
    public void fourTabsSwitch() {
        MainActivity main = startMain();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_tab);
        // Tab 0 comes last, so returning to the first page is checked too; each radio child's
        // index must equal the page index.
        for (int i : new int[]{1, 2, 3, 0}) {
            tap(tabs.getChildAt(i));
            assertEquals(i, main.mContentFragment.viewpager.getCurrentItem());
        }
    }

    @Test
    public void forcedUpdateDownloadsTheApkAndAsksToInstall() throws Exception {
        // The installed version is forced below the server's 1.1 release, and storage is mounted
        // so the download has somewhere to go.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.release("1.1", true);
        try {
            startMain();
            final Intent[] install = new Intent[1];
            waitFor(() -> {
                // Every started activity is drained, and the ACTION_VIEW one is kept as the
                // install request.
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
                }
                return install[0] != null;
            });
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // Both sides are read as ISO-8859-1, which maps each byte to one char, so the
            // downloaded file must match the served file byte for byte.
            assertEquals(read(new URL(server.baseUrl() + "/files/weixiao-1.0.apk").openStream()),
                    new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), "ISO-8859-1"));
        } finally {
            // The release is reset even on failure, so later tests see no forced update.
            server.release("1.0", false);
        }
    }

    @Test
    public void failedUpdateDownloadClosesItsProgress() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        // Without mounted storage the download cannot start; the failure must show a toast and
        // close its progress dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);   // no storage card
        server.release("1.1", true);
        try {
            startMain();
            waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertFalse(progress.isShowing());
        } finally {
            server.release("1.0", false);
        }
    }

    @Test
    public void fullScreenAdShowsAndOpensItsTarget() {
        MainActivity main = startMain();
        View ad = main.findViewById(R.id.recording_guanggao);
        // The full-screen ad shows only after its data arrives, so this waits.
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        tap(main.findViewById(R.id.iv_full_guanggao));
        // The tap hides the ad before opening its target, a chat with user "1000".
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals("1000", startedIntent(SingleChatActivity.class).getStringExtra("userId"));
    }

    @Test
    public void locationIsReported() {
        // Location permission, an enabled GPS provider and a last-known fix are set up before the
        // main screen starts, so the app can read a location at start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(30.5350);   // at the second seller
        at.setLongitude(114.3580);
        at.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
        startMain();
        // The nearest seller the server suggests follows the reported place.
        waitFor(() -> "2".equals(ask("/mall/seller/suggestion", "limit=1").getJSONArray("data").getJSONObject(0).getString("seller_id")));
    }

    @Test
    public void productsOfTheSuggestedSellerListAndPage() {
        MainActivity main = startMain();
        FoodPager food = (FoodPager) main.mContentFragment.basePagers.get(0);
        assertEquals("一号粥店", food.iv_title.getText().toString());
        RecyclerView list = (RecyclerView) food.rootView.findViewById(R.id.recyclerview);
        // Scrolling to the last row of the first page shows 煎饺; 豆腐脑 must not be there yet, since
        // it belongs to the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> texts(list).contains("煎饺"));
        assertFalse(texts(list).contains("豆腐脑"));
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);   // coming to rest at the end asks for more
        // Each poll scrolls a little more, so the rows loaded for the next page get bound and
        // their text can be seen.
        waitFor(() -> {
            list.scrollBy(0, 100);
            return texts(list).contains("豆腐脑");
        });
    }

    @Test
    public void bannersOpenTheirLinks() {
        MainActivity main = startMain();
        ViewPager banner = (ViewPager) main.findViewById(R.id.banner_viewpager);
        // Polls until page 1 exists, since pages are built only after the banner data loads.
        waitFor(() -> page(banner, 1) != null);
        tap(page(banner, 0));
        assertEquals("1000", startedIntent(SingleChatActivity.class).getStringExtra("userId"));
        tap(page(banner, 1));
        // The second banner opens a WebActivity with its link in the "requestType" extra.
        assertEquals("http://points.campus-service.example/doc/help", startedIntent(WebActivity.class).getStringExtra("requestType"));
    }

    @Test
    public void anotherSellerCanBeChosen() {
        MainActivity main = startMain();
        FoodPager food = (FoodPager) main.mContentFragment.basePagers.get(0);
        tap(food.iv_title);
        // The seller list is started with the current seller, "1", in its extras.
        SellerActivity sellers = follow(SellerActivity.class);
        assertEquals("1", sellers.getIntent().getStringExtra("seller_id"));
        waitFor(() -> find(sellers.findViewById(R.id.rv_seller), "南苑早餐铺") != null);
        // Tapping a seller's row sets the result and finishes the list.
        tap(row(find(sellers.findViewById(R.id.rv_seller), "南苑早餐铺"), R.id.rl_seller));
        assertTrue(sellers.isFinishing());
        // Robolectric does not deliver results between separately built screens, so the list's
        // result is handed to MainActivity by hand.
        shadowOf(main).receiveResult(sellers.getIntent(), shadowOf(sellers).getResultCode(), shadowOf(sellers).getResultIntent());
        assertEquals("南苑早餐铺", food.iv_title.getText().toString());
        // The product list must hold the new seller's products and none of the old seller's.
        waitFor(() -> texts(food.rootView).contains("豆浆油条") && !texts(food.rootView).contains("皮蛋瘦肉粥"));
    }

    @Test
    public void aSellerWithNoProductsShowsNoneOfTheFormerSellers() {
        MainActivity main = startMain();
        FoodPager food = (FoodPager) main.mContentFragment.basePagers.get(0);
        tap(food.iv_title);
        // The next product request gets an empty page; this is queued before the result so that
        // the reload after the seller switch gets it.
        server.answerNext("/mall/product/recommend", 200, "{\"code\":0,\"msg\":\"ok\",\"data\":[],\"extra\":{\"next\":\"0\"}}");
        // The seller list is never run; a result naming seller 2 is handed back directly.
        shadowOf(main).receiveResult(started(SellerActivity.class), MainActivity.RESULT_OK,
                new Intent().putExtra("seller_id", "2").putExtra("seller_name", "南苑早餐铺"));
        assertEquals("南苑早餐铺", food.iv_title.getText().toString());
        waitFor(() -> !texts(food.rootView).contains("皮蛋瘦肉粥"));
    }

    @Test
    public void buyingThreeOpensTheCashierAndTheBalancePaysIt() {
        MainActivity main = startMain();
        openBuySheet(main, "鲜肉小笼包");   // 7.00, picked up at the shop
        // Two taps take the quantity from 1 to 3, so the total is 3 × 7.00 = 21.0.
        tap(main.findViewById(R.id.iv_add_number));
        tap(main.findViewById(R.id.iv_add_number));
        assertEquals("总价  ￥ 21.0", text(main, R.id.tv_buy_pic));
        tap(main.findViewById(R.id.tv_buy_food));
        PayDetailsActivity cashier = follow(PayDetailsActivity.class);
        waitFor(() -> "￥21.00".equals(text(cashier, R.id.tv_all_pic)));
        assertTrue(texts(cashier.findViewById(R.id.listView)).contains("*3"));
        // With the balance chosen by default it pays all 21.00, so 0.00 is left to pay.
        assertEquals("￥21.00", text(cashier, R.id.tv_pay));   // the balance, chosen by default
        assertEquals("0.00", text(cashier, R.id.tv_all_money));
        tap(cashier.findViewById(R.id.tv_receive));
        PayResultActivty paid = follow(PayResultActivty.class);
        waitFor(() -> texts(paid.findViewById(R.id.listview)).contains("x3"));
        // The result screen lists the item with its count and unit price, not the total.
        assertTrue(texts(paid.getWindow().getDecorView()).contains("鲜肉小笼包\nx3\n￥7.00"));
    }

    @Test
    public void threeAtTenCentsTotalThirtyCents() {
        // Prices are in cents: 10 means ￥0.10, as show_price says.
        server.answerNext("/mall/product/recommend", 200, "{\"code\":0,\"msg\":\"ok\",\"data\":[{\"product_no\":\"P1001\","
                + "\"product_title\":\"皮蛋瘦肉粥\",\"price\":10,\"show_price\":\"￥0.10\",\"order_service_type\":17}],\"extra\":{\"next\":\"1\"}}");
        MainActivity main = startMain();
        openBuySheet(main, "皮蛋瘦肉粥");
        tap(main.findViewById(R.id.iv_add_number));
        tap(main.findViewById(R.id.iv_add_number));
        // 3 × 10 cents gives 0.3 exactly; three double additions of 0.1 would give
        // 0.30000000000000004.
        assertEquals("总价  ￥ 0.3", text(main, R.id.tv_buy_pic));
    }

    @Test
    public void payingWithAPayToolGetsItsUnpaidAnswerAndTheOrderStaysUnpaid() {
        MainActivity main = startMain();
        openBuySheet(main, "鲜肉小笼包");
        tap(main.findViewById(R.id.tv_buy_food));
        // Built through a controller so the cashier can be paused and resumed later.
        ActivityController<PayDetailsActivity> controller = Robolectric.buildActivity(PayDetailsActivity.class, started(PayDetailsActivity.class)).setup();
        PayDetailsActivity cashier = controller.get();
        ListView tools = (ListView) cashier.findViewById(R.id.tool_listView);
        waitFor(() -> find(tools, "支付宝") != null);
        // The balance is turned off, so the whole amount goes to the pay tool.
        tap(cashier.findViewById(R.id.rl_yue));   // no balance
        // Clicks the pay tool's row at list position 1 to choose it.
        tools.performItemClick(row(find(tools, "支付宝"), R.id.cb_pay), 1, 0);
        tap(cashier.findViewById(R.id.tv_receive));
        // 6001 is the status the pay tool gives back here, and it is shown as a failure.
        waitFor(() -> "支付失败6001".equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().resume();   // back from the pay app: the cashier asks for the progress
        waitFor(() -> "订单尚未支付".equals(ShadowToast.getTextOfLatestToast()));
        // No result screen starts for an unpaid order.
        assertNull(startedIntent(PayResultActivty.class));
    }

    @Test
    public void orderDetailShowsTheSellerAndOffersTheCall() throws Exception {
        // Only the sign-in runs; the main screen is not built.
        signIn();
        // The order is made and paid straight on the server, so the details open on a paid order.
        String orderNo = paidOrder("P1004");
        OrderFinishActivity detail = Robolectric.buildActivity(OrderFinishActivity.class,
                new Intent(app, OrderFinishActivity.class).putExtra("order_no", orderNo)).setup().get();
        waitFor(() -> "一号粥店".equals(text(detail, R.id.tv_send_name)));
        tap(detail.findViewById(R.id.ll_call));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's entry text is the seller's number, prefixed by 拨打.
        tap(find(sheet.getWindow().getDecorView(), "拨打02787000001"));
        Intent call = shadowOf(app).getNextStartedActivity();
        // ACTION_CALL dials at once, rather than only opening the dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02787000001", call.getDataString());

        // the order records
        tap(detail.findViewById(R.id.tv_jilu));
        assertEquals("http://points.shop.example/order/records", started(WebActivity.class).getStringExtra("requestType"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void cashierAmountFollowsCouponCoinsAndBalance() throws Exception {
        signIn();
        // 7 × 15.00 = 105.00; the balance of 100.00 leaves 5.00 to pay.
        PayDetailsActivity cashier = cashier(order("P1003", 7));   // 105.00; balance 100.00, 5 coins
        waitFor(() -> "5.00".equals(text(cashier, R.id.tv_all_money)));
        assertEquals("￥100.00", text(cashier, R.id.tv_pay));
        tap(cashier.findViewById(R.id.rl_daijin));
        shadowOf(cashier).receiveResult(started(WebActivity.class), android.app.Activity.RESULT_OK,
                new Intent().putExtra("youhuiinfo", "{\"card_id\":\"c5\",\"name\":\"5元代金券\",\"cash\":500}"));
        // The coupon's cash is in cents: 500 is 5.00, so 105 − 5 = 100 is all covered by the
        // balance.
        assertEquals("5元代金券", text(cashier, R.id.tv_quan_number));
        assertEquals("0.00", text(cashier, R.id.tv_all_money));
        tap(cashier.findViewById(R.id.rl_baobi));
        // Turning on coins uses all 5, so the balance part drops to 95.00.
        assertEquals("5个", text(cashier, R.id.tv_pay_bi));
        assertEquals("￥95.00", text(cashier, R.id.tv_pay));
        tap(cashier.findViewById(R.id.rl_yue));
        // With the balance off, the 95.00 it covered is left to pay.
        assertEquals("95.00", text(cashier, R.id.tv_all_money));

        // Coins are whole yuan: 4.50 takes 5 of them and leaves nothing to pay.
        PayDetailsActivity small = cashier(order("P2001", 1));
        waitFor(() -> "0.00".equals(text(small, R.id.tv_all_money)));   // the balance covers it
        // The balance is turned off first, so the coins alone must cover 4.50.
        tap(small.findViewById(R.id.rl_yue));
        tap(small.findViewById(R.id.rl_baobi));
        assertEquals("5个", text(small, R.id.tv_pay_bi));
        assertEquals("0.00", text(small, R.id.tv_all_money));
    }

    @Test
    public void quantityStaysAtLeastOne() {
        MainActivity main = startMain();
        openBuySheet(main, "皮蛋瘦肉粥");
        TextView quantity = (TextView) main.findViewById(R.id.et_shop_number);
        // The minus tap at 1 is ignored.
        tap(main.findViewById(R.id.iv_jian_number));
        assertEquals("1", quantity.getText().toString());
        // Empty text and "0" are both put back to 1, and the total follows: one item at 8.00 gives
        // 8.0.
        quantity.setText("");
        assertEquals("1", quantity.getText().toString());
        quantity.setText("0");
        assertEquals("1", quantity.getText().toString());
        assertEquals("总价  ￥ 8.0", text(main, R.id.tv_buy_pic));
    }

    @Test
    public void backKeyGoesToTheFirstTabThenExitsOnTheSecondPress() {
        MainActivity main = startMain();
        tap(((RadioGroup) main.findViewById(R.id.rg_tab)).getChildAt(2));
        // From tab 2 the first back press only goes to tab 0.
        back(main);
        assertEquals(0, main.mContentFragment.viewpager.getCurrentItem());
        assertFalse(main.isFinishing());
        // The first back press on tab 0 warns with a toast instead of finishing.
        back(main);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The next press, made at once, finishes the screen.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theCartKeepsWhatIsPutInIt() {
        ShopDatabase cart = new ShopDatabase(app);
        // A row is keyed by product number and keeps its count.
        cart.insert(new ShopInfoBean("P1001", 2));
        assertEquals(2, cart.selecttable("P1001").getShopNumber());
    }

    // ------------------------------------------------------------------ steps

    /** The start chain: the launcher gets the device account, then starts the main screen. */
    private Intent signIn() {
        // The device id is not set here, so the account is whatever the server gives this test
        // device.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        waitFor(() -> guide.findViewById(R.id.rl_guid).getVisibility() == View.VISIBLE);
        tap(guide.findViewById(R.id.btn_experience));
        return started(MainActivity.class);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // The first page's first product shows once the suggested seller's products are loaded.
        waitFor(() -> texts(main.mContentFragment.basePagers.get(0).rootView).contains("皮蛋瘦肉粥"));
        return main;
    }

    private void openBuySheet(MainActivity main, String product) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        // Scrolls 100 px each poll until the product's row is bound, since rows off screen may not
        // exist yet.
        waitFor(() -> {
            list.scrollBy(0, 100);
            return find(list, product) != null;
        });
        // row climbs from the matched text to the list row that holds the buy button, so the
        // button tapped is in the same row.
        tap(row(find(list, product), R.id.tv_food_buy).findViewById(R.id.tv_food_buy));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_buy).getVisibility());
        // The buy sheet must show the product that was tapped.
        assertEquals(product, ((TextView) main.findViewById(R.id.rl_buy).findViewById(R.id.tv_food_name)).getText().toString());
    }

    private PayDetailsActivity cashier(String orderNo) {
        // The cashier opens on any order number, whether or not the app created the order.
        return Robolectric.buildActivity(PayDetailsActivity.class,
                new Intent(app, PayDetailsActivity.class).putExtra("order_no", orderNo)).setup().get();
    }

    private String order(String product, int number) throws Exception {
        // Makes the order straight on the server for the signed-in user and returns its number.
        return ask("/bill/product-buy/order", "product_no=" + product + "&product_num=" + number).getJSONObject("data").getString("order_no");
    }

    private String paidOrder(String product) throws Exception {
        String orderNo = order(product, 1);
        // Pays from the balance; code 0 is the server's success.
        assertEquals(0, ask("/bill/pay", "cash_pay=1&order_no=" + orderNo).getInt("code"));
        return orderNo;
    }

    /** A request of the signed-in user straight to the backend replacement. */
    private static JSONObject ask(String path, String query) throws Exception {
        // The query is appended as is, not encoded, so callers must pass URL-safe text.
        return new JSONObject(read(new URL(server.baseUrl() + path + "?token=" + RequesCode.getToken() + "&" + query).openStream()));
    }

    private static String read(InputStream in) throws Exception {
        // ISO-8859-1 keeps each byte as one char, and an empty body gives "" instead of throwing.
        try (Scanner s = new Scanner(in, "ISO-8859-1")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static Intent started(Class<? extends android.app.Activity> screen) {
        final Intent[] found = new Intent[1];
        // Polls until the screen's start intent appears, since starts may come from background
        // work.
        waitFor(() -> (found[0] = startedIntent(screen)) != null);
        return found[0];
    }

    private static void back(MainActivity main) {
        // A down and an up event make one full press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs work the press posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The shown text view under root whose text holds this text, or null. */
    private static View find(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Matches text that contains the given text, not only equal text; the first match in
        // depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest view around v that holds the view with this id (a list row). */
    private static View row(View v, int id) {
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v;
    }

    private static View page(ViewPager pager, int index) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Children are not kept in page order, so each page is matched on its tag_position
            // tag; null means the page is not built yet.
            if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag(R.id.tag_position))) return pager.getChildAt(i);
        }
        return null;
    }
}
