/*
 * Exercises the app's own helper rules through real screens where one uses them: the launch-report
 * gate around pause and resume, the request sign, the deadline wheels of the publish screen, date
 * text, and pay-result parsing. Every screen test talks to the backend replacement in `server`,
 * which keeps the requests it got, so tests count or read those requests instead of mocking the
 * app. `startAsSeedUser` runs the guide on a fixed device id to get a signed-in account and
 * MainActivity's intent. `awayFor` fakes time away by shifting the times the app saved, and `drag`
 * fakes a slow finger on a wheel.
 */
package com.teldelor.weixiao.rules;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.domian.PayResult;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.reward.DemandPublishActivity;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.utils.ToolUtil;
import com.teldelor.weixiao.widget.wheelView.views.OnWheelChangedListener;
import com.teldelor.weixiao.widget.wheelView.views.OnWheelScrollListener;
import com.teldelor.weixiao.widget.wheelView.views.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the app's own helpers carry, through the screens that use them where one does. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest extends AppTestSupport {

    /**
     * The count taken before MainActivity is built is the baseline, because earlier screens or
     * tests may already have sent launch reports; each later check is relative to it.
     */
    @Test
    public void launchReportsGoOutOnlyWhenTheGateAllows() throws Exception {
        Intent main = startAsSeedUser();
        final int before = launchReports();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
        // First resume with no time saved: both launch reports (log collector and /basic/launch).
        waitFor(() -> launchReports() == before + 2);

        // A pause followed at once by a resume leaves the saved time fresh, so the gate must stay
        // shut.
        screen.pause().resume();
        settle();
        // A waitFor here would pass at once, so settle and a plain assert are what show that no
        // late report arrives.
        assertEquals("a resume right after a pause sends nothing", before + 2, launchReports());

        // The order matters: the pause saves the time, awayFor then needs that fresh value to
        // move, and only the resume after it should open the gate.
        screen.pause();
        // 31 minutes back, e.g. a time saved at T becomes T − 1,860,000 ms.
        awayFor(31 * 60 * 1000L);
        screen.resume();
        waitFor(() -> launchReports() == before + 4);
        settle();
        // Settling again checks that the reopened gate sends exactly one pair, not more.
        assertEquals(before + 4, launchReports());
    }

    @Test
    public void requestSignIsMd5OfTheReversedFields() throws Exception {
        // LoginActivity signs "imei,version" reversed, salted, through md5.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh phone number on each run, so the SMS code and the last request read below belong
        // to this run; e.g. a remainder of 12345678 gives "13922345678".
        final String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) login.findViewById(R.id.ed_phone)).setText(phone);
        // The verify tap makes the app ask the server for a code; the server keeps it, and
        // lastSmsCode reads it back to type in as a user would.
        tap(login.findViewById(R.id.btn_verify));
        waitFor(() -> BackendServer.lastSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.ed_verify)).setText(BackendServer.lastSmsCode(phone));
        tap(login.findViewById(R.id.btn_login));
        // Waits until the last /auth/account/phone request carries this run's phone, so an older
        // request with another phone is not checked.
        waitFor(() -> server.lastRequest("/auth/account/phone") != null
                && phone.equals(server.lastRequest("/auth/account/phone").get("phone")));
        Map sent = server.lastRequest("/auth/account/phone");
        assertFalse(sent.get("imei").toString().isEmpty());
        // The sign is recomputed from the fields the server actually got. For example, imei "12"
        // and version "3" give "12,3", which reverses to "3,21", and the salt is appended before
        // hashing.
        String fields = sent.get("imei") + "," + sent.get("version");
        assertEquals(md5(new StringBuilder(fields).reverse() + "<SIGN_SALT>"), sent.get("sign"));
        // leading zero bytes stay in the hex text
        assertEquals("0000000018e6137ac2caab16074784a6", ToolUtil.md5("jk8ssl"));
    }

    @Test
    public void deadlinePickedOnTheWheelsIsPublished() throws Exception {
        startAsSeedUser();
        // The activity is started without any extras.
        final DemandPublishActivity screen = Robolectric.buildActivity(DemandPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemandPublishActivity.class)).setup().get();
        final TextView phone = screen.findViewById(R.id.tv_input_phone);
        // The phone field fills in once the screen has read the profile; the wheels are opened
        // only after that.
        waitFor(() -> phone.getText().length() > 0);

        tap(screen.findViewById(R.id.rl_more_info));
        tap(screen.findViewById(R.id.rl_finish_time));
        // The finish-time tap opens a dialog with two wheels, date and hour, and the latest dialog
        // is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        final WheelView date = dialog.findViewById(R.id.wv_address_province);
        WheelView hour = dialog.findViewById(R.id.wv_address_city);
        // The drag distance is computed from the wheel's height, so the wheel must be laid out
        // first.
        waitFor(() -> date.getHeight() > 0);
        // Listener calls are recorded in the order they arrive, so the order of start, change and
        // finish can be checked.
        final List<String> told = new ArrayList<>();
        date.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                told.add("changed " + newValue);
            }
        });
        date.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                told.add("started");
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                told.add("finished");
            }
        });
        // Drag the date wheel up by two rows and a quarter: 不限 -> today -> tomorrow, then it settles.
        drag(date, date.getHeight() / 5 * 9 / 4);
        // The scroll ends only once the wheel has settled on a row, so the checks below see the
        // final item.
        waitFor(() -> told.contains("finished"));
        assertEquals(2, date.getCurrentItem());
        assertEquals("started", told.get(0));
        // The last entry is "finished", and the one before it must be the change to item 2.
        assertEquals("changed 2", told.get(told.size() - 2));
        assertEquals(0, hour.getCurrentItem());
        // The deadline expected below counts on item 5 still being current after the out-of-range
        // 99.
        hour.setCurrentItem(5);
        hour.setCurrentItem(99);
        tap(dialog.findViewById(R.id.btn_myinfo_sure));

        // The expected deadline is tomorrow at 03:00:00.000 local time, matching date item 2 and
        // the hour chosen.
        Calendar deadline = Calendar.getInstance();
        deadline.add(Calendar.DAY_OF_MONTH, 1);
        deadline.set(Calendar.HOUR_OF_DAY, 3);
        deadline.set(Calendar.MINUTE, 0);
        deadline.set(Calendar.SECOND, 0);
        deadline.set(Calendar.MILLISECOND, 0);
        assertEquals(new SimpleDateFormat("MM月dd日").format(deadline.getTime()) + " 3:00以前",
                ((TextView) screen.findViewById(R.id.tv_finsh_time)).getText().toString());

        ((EditText) screen.findViewById(R.id.et_demand_content)).setText("帮我取个快递，谢谢");
        assertTrue(screen.findViewById(R.id.btn_hujiao).isEnabled());
        tap(screen.findViewById(R.id.btn_hujiao));
        waitFor(() -> screen.publishSuccessDemand != null);
        // The stored demand is read back from the server with a GET, using the signed-in token and
        // the new demand_order_no.
        JSONObject demand = new JSONObject(get("/demand/order/info?token="
                + WeiXiaoApplication.getInstance().getAccountInfo().token
                + "&demand_order_no=" + screen.publishSuccessDemand.demand_order_no))
                .getJSONObject("data").getJSONObject("demand");
        // The server keeps expire_time in whole seconds, so the milliseconds are divided by 1000.
        assertEquals(deadline.getTimeInMillis() / 1000, demand.getLong("expire_time"));
    }

    @Test
    public void dateConversions() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds as well, so the expected value matches a parse of text
        // that has only seconds.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 7, 30, 0);
        assertEquals(c.getTimeInMillis(), DateUtil.getStrToDate("2024-03-05 7:30:00"));
        assertEquals(0, DateUtil.getStrToDate("不限"));
        assertEquals("2024-03-05", DateUtil.getDateToStr(c.getTime()));

        long now = System.currentTimeMillis() / 1000;
        // Ten seconds ago, and even a minute in the future, both read as 刚刚.
        assertEquals("刚刚", DateUtil.getStandardDate(String.valueOf(now - 10)));
        assertEquals("刚刚", DateUtil.getStandardDate(String.valueOf(now + 60)));
        // The extra 5 seconds keep each value clear of a bucket boundary while the test runs.
        assertEquals("5分钟前", DateUtil.getStandardDate(String.valueOf(now - 5 * 60 - 5)));
        // A leading space in the seconds text is still accepted.
        assertEquals("3小时前", DateUtil.getStandardDate(" " + (now - 3 * 3600 - 5)));
        assertEquals("2天前", DateUtil.getStandardDate(String.valueOf(now - 2 * 86400 - 5)));
        // Ten days back is past the relative buckets and shows as a yyyy-MM-dd date.
        long old = now - 10 * 86400;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old * 1000)),
                DateUtil.getStandardDate(String.valueOf(old)));
        assertEquals("", DateUtil.getStandardDate(""));
    }

    @Test
    public void alipayResultParsing() {
        // PayDetailsActivity: 9000 success, 8000 waiting, anything else failure.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={out_trade_no=pay1&subject=a};b}&success=\"true\"}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("out_trade_no=pay1&subject=a};b}&success=\"true\"", paid.getResult());
        assertEquals("", paid.getMemo());
        // Fields may come in any order, and a Chinese memo is kept as is.
        PayResult waiting = new PayResult("memo={处理中};result={};resultStatus={8000}");
        assertEquals("8000", waiting.getResultStatus());
        assertEquals("处理中", waiting.getMemo());
        assertEquals("6001", new PayResult("resultStatus={6001};memo={用户中途取消};result={}").getResultStatus());
        // A null or unparseable string gives an empty status instead of throwing.
        assertEquals("", new PayResult(null).getResultStatus());
        assertEquals("", new PayResult("garbage").getResultStatus());
    }

    /** The start chain on a device whose id is seed user 2's: the guide, its button, MainActivity's intent. */
    private static Intent startAsSeedUser() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // This id belongs to seed user 2 on the server, as the uid check below confirms.
        shadowOf(phone).setDeviceId("860000000000002");
        final GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        waitFor(() -> guide.findViewById(R.id.rl_guid).isShown());
        tap(guide.findViewById(R.id.btn_experience));
        // A one-slot array lets the lambda hand back the intent it found, since lambdas can only
        // read effectively final locals.
        final Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = startedIntent(MainActivity.class)) != null);
        assertEquals("2", WeiXiaoApplication.getInstance().getAccountInfo().uid);
        return main[0];
    }

    /**
     * One resume is reported two ways, as a kept "launch" request and as a log of type "launch";
     * both are counted, so one report of each adds 2.
     */
    private static int launchReports() {
        int n = server.kept("launch").size();
        for (Map log : server.kept("log")) {
            if ("launch".equals(log.get("log_type"))) n++;
        }
        return n;
    }

    /** Moves every time the app saved in the last minute back by ms, as if the app had been away. */
    private static void awayFor(long ms) {
        // Only the preferences file named "huowuweixiao" is scanned.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("huowuweixiao", 0);
        SharedPreferences.Editor edit = prefs.edit();
        boolean moved = false;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Only Long values within a minute of now count as just-saved times; other longs are
            // left untouched.
            if (e.getValue() instanceof Long && Math.abs((Long) e.getValue() - System.currentTimeMillis()) < 60000) {
                edit.putLong(e.getKey(), (Long) e.getValue() - ms);
                moved = true;
            }
        }
        // Fails if nothing was moved, since the launch gate then could not be tested.
        assertTrue("a pause saves the time", moved);
        // commit writes synchronously, so the app reads the moved time on the very next resume.
        edit.commit();
    }

    /** A slow finger drag upward by dy pixels, held still before it is lifted (no fling). */
    private static void drag(WheelView wheel, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // All events share down-time t; the finger moves half of dy by 100 ms and all of it by 200
        // ms.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - dy / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        // Holding still from 200 to 900 ms leaves near-zero speed when the finger lifts, so the
        // wheel settles instead of flinging.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // The "\A" delimiter reads the whole body as one token; an empty body makes next()
            // throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // BigInteger(1, d) reads the digest as positive, and %032x pads it to 32 hex digits so
        // leading zero bytes survive.
        return String.format("%032x", new BigInteger(1, d));
    }
}
