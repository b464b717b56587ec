package com.teldelor.weixiao.reward;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.menu.HongBaoListActivity;
import com.teldelor.weixiao.ui.reward.DemandPublishActivity;
import com.teldelor.weixiao.widget.FinishTimeDialog;
import com.teldelor.weixiao.widget.wheelView.views.WheelView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the demand jobs rest on: buttons and menu by status and role, the deadline's expire_time, paging. */
@RunWith(RobolectricTestRunner.class)
public class DemandRulesTest extends RewardSteps {

    @Test
    public void buttonsAndMenuFollowStatusAndRole() throws Exception {
        String device = otherDevice(), otherDevice = otherDevice();
        AccountBean p = signIn(device);
        bindPhone(p);
        String[] no = new String[6];
        for (int i = 0; i < no.length; i++) no[i] = publish(p, "规则" + i + "号" + p.uid, i > 0).getString("demand_order_no");
        AccountBean t = signIn(USER2);
        for (int i = 2; i < 5; i++) call(t.token, "/demand/order/grab-order", "demand_order_no", no[i]);
        for (int i = 3; i < 5; i++) call(t.token, "/demand/order/confirm-complete", "demand_order_no", no[i]);
        call(p.token, "/demand/order/finish", "demand_order_no", no[4]);
        call(p.token, "/demand/order/close", "demand_order_no", no[5]);
        // 1: 300, 2: 400, 3: 401, 4: 500, 5: 404 (closed before a grab)

        assertEquals("ll_chat rl_call ll_finish_demand | 分享 取消服务 投诉", screen(no[2], "规则2号" + p.uid));
        assertEquals("ll_chat rl_call | 分享 投诉", screen(no[3], "规则3号" + p.uid));
        assertEquals("ll_chat rl_call ll_evaluation_demand | 分享 投诉", screen(no[4], "规则4号" + p.uid));
        signIn(device);
        assertEquals(" | 分享 关闭任务", screen(no[1], "规则1号" + p.uid));
        assertEquals("ll_chat rl_call ll_finish_demand | 分享 关闭任务 投诉", screen(no[2], "规则2号" + p.uid));
        assertEquals("ll_chat rl_call ll_finish_demand | 分享 投诉", screen(no[3], "规则3号" + p.uid));
        assertEquals("ll_chat rl_call ll_evaluation_demand | 分享 投诉", screen(no[4], "规则4号" + p.uid));
        call(p.token, "/demand/rating/store", "order_no", no[4], "score", "5", "tag_ids", "21");
        assertEquals("ll_chat ll_again_demand | 分享 投诉", screen(no[4], "规则4号" + p.uid));
        assertEquals(" 订单已关闭 | 分享", screen(no[5], "规则5号" + p.uid));
        signIn(otherDevice);
        assertEquals("rl_server | 分享", screen(no[1], "规则1号" + p.uid));
        assertEquals(" | 分享", screen(no[2], "规则2号" + p.uid));
        assertEquals(" | 分享", screen(no[4], "规则4号" + p.uid));
        // an unpaid demand is not on the square, and nobody can grab it
        assertEquals(40002, call(t.token, "/demand/order/grab-order", "demand_order_no", no[0]).getInt("code"));
    }

    /** The bar's buttons on screen, the closed banner, then the menu's items. */
    private static String screen(String no, String text) {
        View page = details(no, text).get().getWindow().getDecorView();
        String banner = page.findViewById(R.id.rl_demand_cancel).isShown() ? " " + texts(page.findViewById(R.id.rl_demand_cancel)).trim() : "";
        return shown(page, R.id.rl_server, R.id.ll_chat, R.id.rl_call, R.id.ll_finish_demand, R.id.ll_evaluation_demand, R.id.ll_again_demand)
                + banner + " | " + texts(menu(page)).trim().replace('\n', ' ');
    }

    @Test
    public void deadlineWheelsGiveExpireTime() throws Exception {
        AccountBean p = signIn(otherDevice());
        bindPhone(p);
        DemandPublishActivity publish = Robolectric.buildActivity(DemandPublishActivity.class).setup().get();
        ((EditText) publish.findViewById(R.id.et_demand_content)).setText("帮忙排队买早饭");
        // the bound phone comes with the profile the screen asks for
        waitFor(() -> publish.findViewById(R.id.btn_hujiao).isEnabled() && ((TextView) publish.findViewById(R.id.tv_input_phone)).length() > 0);
        tap(publish.findViewById(R.id.rl_more_info));
        // date index 0 is "不限"; 1 is today; hour index 2k is k:30, 2k-1 is k:00
        assertEquals(at(1, 23, 30), expireTime(publish, p.token, 2, 46));
        assertEquals(at(2, 1, 0), expireTime(publish, p.token, 3, 1));
        assertEquals(at(0, 0, 30), expireTime(publish, p.token, 1, 0));
        assertEquals(at(7, 12, 0), expireTime(publish, p.token, 8, 23));
        assertEquals(0, expireTime(publish, p.token, 0, 0));
    }

    private static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Picks the wheels' indexes, publishes, and reads the expire_time the server got. */
    private static long expireTime(DemandPublishActivity publish, String token, int date, int hour) throws Exception {
        tap(publish.findViewById(R.id.rl_finish_time));
        FinishTimeDialog wheels = (FinishTimeDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, ((WheelView) wheels.findViewById(R.id.wv_address_province)).getCurrentItem());
        ((WheelView) wheels.findViewById(R.id.wv_address_province)).setCurrentItem(date);
        ((WheelView) wheels.findViewById(R.id.wv_address_city)).setCurrentItem(hour);
        tap(wheels.findViewById(R.id.btn_myinfo_sure));
        tap(publish.findViewById(R.id.btn_hujiao));
        waitFor(() -> startedIntent(PayDetailsActivity.class) != null);
        return call(token, "/demand/order/published").getJSONObject("data").getJSONArray("list").getJSONObject(0).getLong("expire_time");
    }

    @Test
    public void listsPageOnWithTheirCursors() throws Exception {
        AccountBean p = signIn(otherDevice());
        for (int i = 0; i < 21; i++) publish(p, "分页任务" + i, true);
        AccountBean viewer = signIn(otherDevice());
        JSONArray all = call(viewer.token, "/demand/order/square", "count", "40").getJSONObject("data").getJSONArray("list");

        // the square: the newest page first, then older ones after the smallest cursor
        final RewardPager square = (RewardPager) main(1).mContentFragment.basePagers.get(1);
        waitFor(() -> square.mData.size() == 20);
        RecyclerView list = (RecyclerView) square.rootView.findViewById(R.id.recyclerview);
        scrollToEnd(list);
        waitFor(() -> square.mData.size() > 20);
        List<String> shown = new ArrayList<>();
        for (RewardBean b : square.mData) shown.add(b.demand_order_no);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < Math.min(40, all.length()); i++) expected.add(all.getJSONObject(i).getString("demand_order_no"));
        assertEquals(expected, shown);

        // a pull-down refresh starts over: the next load-more goes on after the new first page
        pullDown(list);
        waitFor(() -> square.mData.size() == 20);
        scrollToEnd(list);
        waitFor(() -> square.mData.size() > 20);
        shown.clear();
        for (RewardBean b : square.mData) shown.add(b.demand_order_no);
        assertEquals(expected, shown);

        // "my helped" with one demand: asking for more says there is no more
        call(viewer.token, "/demand/order/grab-order", "demand_order_no", expected.get(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HongBaoListActivity.class).putExtra("open_order_pager", 2);
        View helped = Robolectric.buildActivity(HongBaoListActivity.class, intent).setup().get().getWindow().getDecorView();
        waitText(helped, "分页任务");
        scrollToEnd((RecyclerView) helped.findViewById(R.id.recyclerview));
        waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, texts(helped).split("分页任务").length);

        // "my helped" with 21: after scrolling down and a pull-down, the next load-more goes on after the new first page
        for (int i = 1; i < 21; i++) call(viewer.token, "/demand/order/grab-order", "demand_order_no", expected.get(i));
        View more = Robolectric.buildActivity(HongBaoListActivity.class, intent).setup().get().getWindow().getDecorView();
        final RecyclerView rows = (RecyclerView) more.findViewById(R.id.recyclerview);
        waitFor(() -> rows.getAdapter().getItemCount() == 20 + 2);   // the rows, the refresh header and the footer
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 21 + 2);
        pullDown(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 20 + 2);
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 21 + 2);
    }

    private static final String SQUARE = "/demand/order/square";

    @Test
    public void squareLoadsMoreFromItsCursorAfterAFailureAndRefreshesItsRows() throws Exception {
        signIn(otherDevice());
        server.answerNext(SQUARE, 200, page("100", "c1"));
        final RewardPager square = (RewardPager) main(1).mContentFragment.basePagers.get(1);
        final RecyclerView list = (RecyclerView) square.rootView.findViewById(R.id.recyclerview);
        waitFor(() -> square.mData.size() == 1);
        loadMore(list, 200, page("99", "c2"));
        waitFor(() -> square.mData.size() == 2);
        // the server fails: asked after 99 (numbers compare by value), and the footer finishes, so it asks again
        loadMore(list, 502, "");
        assertEquals("99", server.lastRequest(SQUARE).get("next"));
        // nothing older and no cursor: the next load-more still goes on after 99
        loadMore(list, 200, page("", null));
        loadMore(list, 200, page("98", "c3"));
        waitFor(() -> square.mData.size() == 3);
        assertEquals("99", server.lastRequest(SQUARE).get("next"));

        // a pull-down brings a row whose publisher has no avatar: its row shows none, not a former row's
        server.answerNext(SQUARE, 200, "{\"code\":0,\"data\":{\"list\":[{\"demand_order_no\":\"c4\",\"uid\":\"2\",\"nickname\":\"无头像\"}]}}");
        pullDown(list);
        waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
            return row != null && texts(row.itemView).contains("无头像")
                    && ((ImageView) row.itemView.findViewById(R.id.iv_avatar)).getDrawable() == null;
        });
    }

    /** A square answer with one row (its publisher has an avatar), or none, and that next cursor. */
    private static String page(String next, String no) {
        return "{\"code\":0,\"data\":{\"prev\":\"\",\"next\":\"" + next + "\",\"list\":[" + (no == null ? "" : "{\"demand_order_no\":\""
                + no + "\",\"uid\":\"1\",\"avatar\":\"" + server.baseUrl() + "/img/avatar1.png\"}") + "]}}";
    }

    /** The square's next load-more gets that answer; scrolls to the end until it is asked. */
    private static void loadMore(final RecyclerView list, int status, String body) {
        final Map before = server.lastRequest(SQUARE);
        server.answerNext(SQUARE, status, body);
        scrollToEnd(list);
        waitFor(() -> {
            if (server.lastRequest(SQUARE) != before) return true;
            list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);   // asks once the former answer is in
            return false;
        });
    }

    /** Scrolls to the top and drags the list down from there, then lets go. */
    private static void pullDown(RecyclerView list) {
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        for (int y = 20; y <= 600; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** Scrolls to the last row and lets the list come to rest there. */
    private static void scrollToEnd(final RecyclerView list) {
        final LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> rows.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 2);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }
}
