/*
 * Robolectric tests of My page and the screens it opens: phone login, profile, school, wallet,
 * addresses, about and feedback. Most tests sign in a new device account with start, which keeps
 * MainActivity's controller so My page can later be brought back to the front with back. Screens
 * started for a result are built by hand from the intent their opener queued, and their result
 * intent is handed back with receiveResult. call posts form requests with the signed-in token to
 * arrange or check backend data, server.answerNext scripts a single failing reply, and
 * BackendServer.lastSmsCode and server.kept read what the server recorded.
 */
package com.teldelor.weixiao.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.chat.EMClient;
import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.menu.AddAddressActivity;
import com.teldelor.weixiao.ui.menu.AddressListActivity;
import com.teldelor.weixiao.ui.menu.HWAboutActivity;
import com.teldelor.weixiao.ui.menu.HongBaoListActivity;
import com.teldelor.weixiao.ui.menu.IdeaFeedbackActivity;
import com.teldelor.weixiao.ui.menu.QianBaoActivity;
import com.teldelor.weixiao.ui.menu.SchoolActivity;
import com.teldelor.weixiao.ui.menu.SignAndNameActivity;
import com.teldelor.weixiao.ui.menu.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My page and what it opens: phone login, profile, school, wallet, addresses, about, feedback. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppTestSupport {

    @Test
    public void phoneLogsInWithTheIssuedCodeAndAWrongCodeIsRefused() {
        // A device account is signed in first, so the login can replace it.
        start();
        String phone = "13800000002";   // seed user 2's phone: the device's account is replaced by it
        // DemandPublishActivity asks for a bound phone this way.
        Intent in = new Intent().putExtra("bingp_hone", true);
        // The login screen is built with that extra, as its caller would start it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, in).setup().get();
        type(login, R.id.ed_phone, phone);
        tap(login.findViewById(R.id.btn_verify));
        // The server records the code it issued, so the test reads it instead of receiving an SMS.
        waitFor(() -> BackendServer.lastSmsCode(phone) != null);
        String code = BackendServer.lastSmsCode(phone);
        // A wrong code is picked that cannot match: 654321 when the issued code is 123456,
        // otherwise 123456.
        type(login, R.id.ed_verify, code.equals("123456") ? "654321" : "123456");
        tap(login.findViewById(R.id.btn_login));
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // After the refusal the device's own account is still the current one.
        assertFalse("2".equals(WeiXiaoApplication.getInstance().getAccountInfo().uid));

        // With the issued code the screen finishes with RESULT_OK and the phone number, and both
        // the app account and the IM client switch to user 2.
        type(login, R.id.ed_verify, code);
        tap(login.findViewById(R.id.btn_login));
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(phone, shadowOf(login).getResultIntent().getStringExtra("phone_number"));
        assertEquals("token-user-2", WeiXiaoApplication.getInstance().getAccountInfo().token);
        assertEquals("2", EMClient.getInstance().getCurrentUser());
        EMClient.getInstance().logout(true);   // user 2's messages stay for the other tests
    }

    @Test
    public void phoneAndCodeChecksAndTheResendCountdown() {
        // No account is needed: the checks here happen on the screen, apart from the code request
        // itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView verify = login.findViewById(R.id.btn_verify);
        // A fresh number, so no code was issued for it earlier.
        String phone = newPhone();
        // Dropping the first digit leaves 10 digits, which is refused with a toast while the
        // button stays enabled.
        type(login, R.id.ed_phone, phone.substring(1));
        tap(verify);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isEnabled());

        type(login, R.id.ed_phone, phone);
        tap(verify);
        // idle(0) runs the first countdown tick: 60 seconds left and the button disabled.
        idle(0);
        assertEquals("重新发送60秒", verify.getText().toString());
        assertFalse(verify.isEnabled());
        waitFor(() -> BackendServer.lastSmsCode(phone) != null);
        String code = BackendServer.lastSmsCode(phone);
        // A tap on the disabled button sends nothing: after 30 seconds the code is unchanged and
        // the label is somewhere between 20 and 39 seconds.
        tap(verify);
        idle(30);
        assertEquals(code, BackendServer.lastSmsCode(phone));
        assertTrue(verify.getText().toString().matches("重新发送[23][0-9]秒"));
        // 61 seconds in all, past the 60 second countdown: the button is enabled again with the
        // restartsend text.
        idle(31);
        assertTrue(verify.isEnabled());
        assertEquals(login.getString(R.string.restartsend), verify.getText().toString());

        // A 3-digit code is refused on the screen: a toast, the screen still open a second later,
        // and no new code issued.
        type(login, R.id.ed_verify, code.substring(0, 3));
        tap(login.findViewById(R.id.btn_login));
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        idle(1);
        assertFalse(login.isFinishing());
        assertEquals(code, BackendServer.lastSmsCode(phone));
    }

    @Test
    public void nicknameEditedShowsOnMyPageAfterARestart() {
        // The controller is kept so My page can be paused and brought back after the profile
        // screens.
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        tap(main.findViewById(R.id.rb_me));
        tap(main.findViewById(R.id.rl_user_info));
        UserInfoActivity info = follow(UserInfoActivity.class);
        waitFor(() -> text(info, R.id.tv_nickname).length() > 0);
        tap(info.findViewById(R.id.rl_nickname));
        // The nickname row starts the edit screen for a result with NameAndSgin set to name; that
        // screen is built by hand from the same intent.
        Intent asked = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("name", asked.getStringExtra("NameAndSgin"));
        SignAndNameActivity edit = Robolectric.buildActivity(SignAndNameActivity.class, asked).setup().get();
        assertEquals(text(info, R.id.tv_nickname), text(edit, R.id.et_name));
        // A name that changes with each run, so a name left by an earlier run cannot pass the
        // checks.
        String name = "小明" + System.nanoTime() % 10000;
        type(edit, R.id.et_name, name);
        tap(edit.findViewById(R.id.tv_finsh));
        // Finishing sets the result intent; handed to the profile screen, it shows the name there
        // and saves it to the backend, which shows the save toast.
        assertTrue(edit.isFinishing());
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(name, text(info, R.id.tv_nickname));
        waitFor(() -> "保存完成".equals(ShadowToast.getTextOfLatestToast()));
        back(c);   // My page shows the new name at once
        waitFor(() -> name.equals(text(main, R.id.tv_nickname)));

        // Restarted: the launcher goes on with the cached account.
        Robolectric.buildActivity(GuideActivity.class).setup();
        // After the restart page 3, My page, shows the saved name along with the school, balance
        // and voucher count that the backend holds for this account.
        MainActivity again = follow(MainActivity.class);
        again.mContentFragment.changeViewPageIndex(3);
        waitFor(() -> name.equals(text(again, R.id.tv_nickname)));
        assertEquals("东湖大学", text(again, R.id.tv_school));
        assertEquals("100粥币", text(again, R.id.tv_qianbao_yuer));
        assertEquals("2 张", text(again, R.id.tv_daijin_number));
    }

    @Test
    public void nameAndSignatureFieldsTakeText() {
        // Both modes of the same screen are checked, each on its own field.
        for (String mode : new String[]{"name", "sgin"}) {
            SignAndNameActivity edit = Robolectric.buildActivity(SignAndNameActivity.class,
                    new Intent().putExtra("NameAndSgin", mode).putExtra("CONTENT", "小明")).setup().get();
            EditText field = edit.findViewById(mode.equals("name") ? R.id.et_name : R.id.et_sgin);
            // TYPE_MASK_CLASS keeps only the class bits, so flags such as multi-line do not affect
            // the check.
            assertEquals(mode, InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        }
    }

    @Test
    public void schoolSearchListsMatchingSchoolsAndThePickShowsOnTheProfile() {
        start();
        // The profile screen is built directly instead of through My page.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        tap(info.findViewById(R.id.rl_school));
        Intent asked = shadowOf(info).getNextStartedActivityForResult().intent;
        SchoolActivity school = Robolectric.buildActivity(SchoolActivity.class, asked).setup().get();
        type(school, R.id.et_content, "大学");
        ((EditText) school.findViewById(R.id.et_content)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = school.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Both schools whose names contain 大学 are listed in this order; item 1 picks 北岭理工大学, which
        // finishes the school screen with its result.
        assertEquals("东湖大学\n北岭理工大学\n", texts(list));
        shadowOf(list).performItemClick(1);
        assertTrue(school.isFinishing());
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, shadowOf(school).getResultIntent());
        waitFor(() -> "北岭理工大学".equals(text(info, R.id.tv_school)));
    }

    @Test
    public void walletListsABalancePayment() {
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        tap(main.findViewById(R.id.rb_me));
        // The balance is 100 before anything is bought.
        waitFor(() -> "100粥币".equals(text(main, R.id.tv_qianbao_yuer)));
        // The buy flow's order, paid at the cashier with the balance.
        String orderNo = call("/bill/product-buy/order", "product_no", "P1004", "product_num", "1")
                .optJSONObject("data").optString("order_no");
        // The cashier is opened with the order number, as the buy flow would do.
        PayDetailsActivity cashier = Robolectric.buildActivity(PayDetailsActivity.class,
                new Intent().putExtra("order_no", orderNo)).setup().get();
        waitFor(() -> !text(cashier, R.id.tv_all_money).isEmpty());   // the cashier info is in
        // The payment takes 7 from the balance, so My page must go from 100 to 93 once it is back
        // in front.
        tap(cashier.findViewById(R.id.tv_receive));
        waitFor(() -> "支付完成".equals(ShadowToast.getTextOfLatestToast()));
        back(c);   // My page shows the new balance at once
        waitFor(() -> "93粥币".equals(text(main, R.id.tv_qianbao_yuer)));

        // The wallet lists the payment with its product name and -7.0, plus the new-user red
        // packet, and shows the balance as 93.0.
        tap(main.findViewById(R.id.rl_qiangbo));
        QianBaoActivity wallet = follow(QianBaoActivity.class);
        waitFor(() -> texts(wallet.findViewById(R.id.list_qianbao)).contains("支付-鲜肉小笼包"));
        String rows = texts(wallet.findViewById(R.id.list_qianbao));
        assertTrue(rows, rows.contains("-7.0"));
        assertTrue(rows, rows.contains("新用户红包"));
        assertEquals("93.0", text(wallet, R.id.tv_qiannumber));
    }

    @Test
    public void aFailedWalletPageEndsTheLoadingSoTheListCanBePulledAgain() {
        start();
        QianBaoActivity wallet = Robolectric.buildActivity(QianBaoActivity.class).setup().get();
        PullToRefreshListView list = wallet.findViewById(R.id.list_qianbao);
        waitFor(() -> texts(list).contains("新用户红包"));
        // Three failing replies in turn: a refusal code, a body that is not JSON and a 502. After
        // each pull-up the list must start refreshing and then stop, so that the next pull-up can
        // start again.
        for (String[] answer : new String[][]{{"200", "{\"code\":40001,\"msg\":\"x\",\"data\":null}"}, {"200", "not json"}, {"502", "Bad Gateway"}}) {
            server.answerNext("/user/wallet/listing", Integer.parseInt(answer[0]), answer[1]);
            pullUp(list);
            assertTrue(list.isRefreshing());
            waitFor(() -> !list.isRefreshing());
        }
    }

    @Test
    public void addressesAddedEditedAndDeletedLeaveTheRightList() {
        MainActivity main = start().get();
        main.mContentFragment.changeViewPageIndex(3);
        tap(main.findViewById(R.id.rl_address_goods));
        // startedIntent is used instead of follow because the test needs the list's controller for
        // the add and edit round trips.
        Intent asked = startedIntent(AddressListActivity.class);
        ActivityController<AddressListActivity> c = Robolectric.buildActivity(AddressListActivity.class, asked).setup();
        AddressListActivity list = c.get();
        ListView rows = list.findViewById(R.id.listview);
        // Two addresses go through the add screen; the rows show 先生 for the first, entered with
        // the man choice, and 女士 for the second.
        addAddress(c, "张三", "13900000001", "东湖大学1栋", true);
        addAddress(c, "李四", "13900000002", "东湖大学2栋", false);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("张三  先生\n13900000001\n东湖大学1栋\n删除\n李四  女士\n13900000002\n东湖大学2栋\n删除\n", texts(rows));

        // The edit button on the second row opens the add screen filled from that address; the
        // list is paused and stopped first, as the system does.
        tap(rows.getChildAt(1).findViewById(R.id.iv_updat_address));
        c.pause().stop();
        AddAddressActivity edit = follow(AddAddressActivity.class);
        waitFor(() -> "李四".equals(text(edit, R.id.tv_name)));
        assertEquals("13900000002", text(edit, R.id.et_phone));
        type(edit, R.id.ed_address, "东湖大学9栋");
        tap(edit.findViewById(R.id.tv_finsh));
        waitFor(edit::isFinishing);
        // Resuming the list lets it show the edited address.
        c.restart().resume();
        waitFor(() -> texts(rows).contains("9栋"));

        // The first row is swiped open and deleted, leaving only 李四 with the edited address.
        swipeOpen(rows.getChildAt(0));
        tap(rows.getChildAt(0).findViewById(R.id.tv_item_delete));
        waitFor(() -> rows.getChildCount() == 1 && texts(rows).startsWith("李四"));
        assertEquals("李四  女士\n13900000002\n东湖大学9栋\n删除\n", texts(rows));
    }

    @Test
    public void aRowClosedBeforeTheDeleteReplyStillLeavesTheRightList() {
        start();
        // Two addresses are created directly on the backend with genders 1 and 2, not through the
        // screens.
        call("/user/address/create", "nickname", "王五", "gender", "1", "phone", "13900000005", "address", "北门5号", "is_default", "0");
        call("/user/address/create", "nickname", "赵六", "gender", "2", "phone", "13900000006", "address", "南门6号", "is_default", "0");
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        waitFor(() -> rows.getChildCount() == 2);
        swipeOpen(rows.getChildAt(0));
        tap(rows.getChildAt(0).findViewById(R.id.tv_item_delete));
        long t = SystemClock.uptimeMillis();   // a finger on the other row before the reply closes the open one
        rows.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The other row's gesture is cancelled right after it starts.
        rows.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // When the delete reply arrives the open row has already been closed, yet exactly one row
        // must remain, and it must be 赵六.
        waitFor(() -> rows.getChildCount() == 1);
        assertTrue(texts(rows).startsWith("赵六"));
    }

    @Test
    public void pickModeSetsTheDefaultAndReturnsTheChosenAddressToTheCashier() {
        start();
        // 王五 is created as the default address, and 赵六's id is kept to check the pick.
        call("/user/address/create", "nickname", "王五", "gender", "1", "phone", "13900000005", "address", "北门5号", "is_default", "1");
        String id = call("/user/address/create", "nickname", "赵六", "gender", "2", "phone", "13900000006", "address", "南门6号", "is_default", "0")
                .optJSONObject("data").optString("address_id");
        // An order of product P1001 is created so the cashier has something to show.
        String orderNo = call("/bill/product-buy/order", "product_no", "P1001", "product_num", "1")
                .optJSONObject("data").optString("order_no");

        // My page's list (no extras): a tap on a row picks nothing.
        AddressListActivity plain = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        ListView plainRows = plain.findViewById(R.id.listview);
        waitFor(() -> plainRows.getChildCount() == 2);
        // Without pick-mode extras, a tap on a row's content leaves the list open.
        tap(plainRows.getChildAt(1).findViewById(R.id.rl_address_content));
        assertFalse(plain.isFinishing());

        PayDetailsActivity cashier = Robolectric.buildActivity(PayDetailsActivity.class,
                new Intent().putExtra("order_no", orderNo)).setup().get();
        // The cashier first shows the default address, 北门5号.
        waitFor(() -> text(cashier, R.id.tv_shou_address).equals("北门5号"));
        tap(cashier.findViewById(R.id.rl_shou_info));
        // The cashier starts the address list for a result; built from that intent, the list is in
        // pick mode.
        IntentForResult asked = shadowOf(cashier).getNextStartedActivityForResult();
        AddressListActivity pick = Robolectric.buildActivity(AddressListActivity.class, asked.intent).setup().get();
        ListView rows = pick.findViewById(R.id.listview);
        waitFor(() -> rows.getChildCount() == 2);
        // Picking 赵六 finishes the list with its id, address, name and phone in the result, and the
        // backend then marks that address as default, which the test polls for.
        tap(rows.getChildAt(1).findViewById(R.id.rl_address_content));
        assertTrue(pick.isFinishing());
        Intent chosen = shadowOf(pick).getResultIntent();
        assertEquals(id, chosen.getStringExtra("address_id"));
        assertEquals("南门6号", chosen.getStringExtra("address_address"));
        assertEquals("赵六", chosen.getStringExtra("address_name"));
        assertEquals("13900000006", chosen.getStringExtra("address_phone"));
        waitFor(() -> call("/user/address/show", "address_id", id).optJSONObject("data").optInt("is_default") == 1);

        // Handing the pick back to the cashier makes it change the order's address on the backend,
        // which is polled through the order detail.
        shadowOf(cashier).receiveResult(asked.intent, Activity.RESULT_OK, chosen);
        waitFor(() -> "南门6号".equals(call("/bill/order/detail", "order_no", orderNo)
                .optJSONObject("data").optJSONObject("order").optString("address")));
        long sent = System.currentTimeMillis();   // the cashier's reply handler runs
        // Half a second of wall-clock time, with the main looper running, before the cashier's
        // label is checked.
        waitFor(() -> System.currentTimeMillis() - sent > 500);
        assertEquals("南门6号", text(cashier, R.id.tv_shou_address));
    }

    @Test
    public void feedbackWithAnEmptyFieldIsRefusedAndAFullOneIsStored() {
        start();
        // The text ends with System.nanoTime, so the lookup among kept feedback finds only this
        // run's entry.
        String idea = "希望多开几家粥店" + System.nanoTime();
        IdeaFeedbackActivity screen = Robolectric.buildActivity(IdeaFeedbackActivity.class).setup().get();
        assertEquals("联系电话", ((EditText) screen.findViewById(R.id.et_phone)).getHint().toString());   // not optional
        // With both fields empty the idea is asked for first; the idea field must take plain text.
        tap(screen.findViewById(R.id.tv_finsh));
        idle(1);
        assertEquals("大侠，请提出您宝贵的意见", ShadowToast.getTextOfLatestToast());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) screen.findViewById(R.id.et_idea)).getInputType() & InputType.TYPE_MASK_CLASS);
        // With an idea but no phone the contact is asked for, the screen stays open and nothing is
        // stored.
        type(screen, R.id.et_idea, idea);
        tap(screen.findViewById(R.id.tv_finsh));
        idle(1);
        assertEquals("大侠，请留下您的联系方式", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(feedback(idea));

        type(screen, R.id.et_phone, "13900000009");
        server.answerNext("/basic/feedback/create", 502, "Bad Gateway");   // lost on the way: the user may send again
        tap(screen.findViewById(R.id.tv_finsh));
        // The failed send shows a toast, closes its dialog and keeps the screen, so the second tap
        // can reach the backend and store the feedback with its phone.
        waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        tap(screen.findViewById(R.id.tv_finsh));
        waitFor(screen::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000009", feedback(idea).get("phone"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() {
        // Page 3 is My page, which holds the about row.
        MainActivity main = start().get();
        main.mContentFragment.changeViewPageIndex(3);
        tap(main.findViewById(R.id.rl_about_our));
        HWAboutActivity about = follow(HWAboutActivity.class);
        assertEquals("关于我们", text(about, R.id.tv_title));
        assertEquals("校园助手 V1.0", text(about, R.id.tv_banben));
        tap(about.findViewById(R.id.tv_xieyi));
        Intent web = shadowOf(about).getNextStartedActivity();
        // The agreement link starts a screen whose requestType ends with /doc/duty.
        assertTrue(web.getStringExtra("requestType").endsWith("/doc/duty"));
    }

    @Test
    public void myDemandsShowOneListAfterTheScreenIsRecreated() {
        start();
        // open_order_pager 1 is passed as My page would pass it; after recreate and a second of
        // looper time, fl_content must hold exactly one child, so the recreated screen shows one
        // list and not one per creation.
        ActivityController<HongBaoListActivity> c = Robolectric.buildActivity(HongBaoListActivity.class,
                new Intent().putExtra("open_order_pager", 1)).setup();
        c.recreate();   // as a rotation does
        idle(1);
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fl_content)).getChildCount());
    }

    // ---------------------------------------------------------------- helpers

    /** The start chain: launcher, device account, main screen. */
    private static ActivityController<MainActivity> start() {
        // Same chain as in ChatTest, but it returns the controller so a test can bring the main
        // screen back to the front later.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        waitFor(() -> guide.findViewById(R.id.rl_guid).getVisibility() == View.VISIBLE);
        tap(guide.findViewById(R.id.btn_experience));
        return following(MainActivity.class);
    }

    /**
     * The list is paused and stopped while the add screen is in front, and restarted and resumed
     * after that screen finishes, so it can show the new row.
     */
    private void addAddress(ActivityController<AddressListActivity> c, String name, String phone, String address, boolean man) {
        tap(c.get().findViewById(R.id.rl_add_address));
        c.pause().stop();
        AddAddressActivity add = follow(AddAddressActivity.class);
        type(add, R.id.tv_name, name);
        type(add, R.id.et_phone, phone);
        type(add, R.id.ed_address, address);
        // The gender choice shows in the list as 先生 for ll_sex_man and 女士 for ll_sex_woman.
        tap(add.findViewById(man ? R.id.ll_sex_man : R.id.ll_sex_woman));
        tap(add.findViewById(R.id.tv_finsh));
        waitFor(add::isFinishing);
        c.restart().resume();
    }

    /** Drags a row to the left, as a finger would, to show its delete button. */
    private static void swipeOpen(View row) {
        long t = SystemClock.uptimeMillis();
        // The swipe starts 20 px from the row's right edge at half its height, moves 30 px left
        // every 20 ms for 10 steps and lets go 300 px left; idle(1) lets the row settle open.
        float x = row.getWidth() - 20, y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 300, y, 0));
        idle(1);
    }

    /** Drags a list up from its end, as a finger does to load the next page. */
    private static void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        // The drag starts 20 px above the list's bottom, moves up 40 px per step and lets go 400
        // px higher; the caller checks the refresh state afterwards.
        float x = list.getWidth() / 2f, y = list.getHeight() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /**
     * Looks through the feedback the server kept for one with this content, and returns null when
     * none matches.
     */
    private static Map feedback(String content) {
        for (Map f : server.kept("feedback")) {
            if (content.equals(f.get("content"))) return f;
        }
        return null;
    }

    private static String newPhone() {
        // 139 followed by 8 zero-padded digits from System.nanoTime modulo 10^8, giving 11 digits
        // in all.
        return "139" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Whole seconds only, unlike ChatTest's helper; 0 runs just what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A request to the backend replacement as the signed-in app user. */
    private static JSONObject call(String path, String... kv) {
        try {
            // The body starts with the current token, followed by key=value pairs with URL-encoded
            // values: call("/x", "a", "1 2") sends token=T&a=1+2. kv must have an even length, or
            // kv[i + 1] throws and the test fails.
            StringBuilder body = new StringBuilder("token=" + WeiXiaoApplication.getInstance().getAccountInfo().token);
            for (int i = 0; i < kv.length; i += 2) {
                body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            // setDoOutput makes the request a POST; the stream is closed before the response is
            // read.
            HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = conn.getInputStream()) {
                // A Scanner split on \A reads the whole response as one token, which is parsed as
                // JSON; any failure along the way becomes an AssertionError, so the test fails at
                // the call.
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
