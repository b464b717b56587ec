/*
 * Tests a demand's own cashier, closing a demand before anyone grabs it, and the taker's call,
 * share and cancel, using Robolectric against a test server and the helpers inherited from
 * RewardSteps. Each test signs in a publisher on another device, binds a phone and publishes a
 * demand whose text ends with the publisher's uid, so the rows the test looks for belong to this
 * run. Where a test needs the server to refuse or garble an answer, it queues that answer with
 * server.answerNext before the action that sends the request. The wallet checks read cash straight
 * from the server, not from the screen.
 */
package com.teldelor.weixiao.reward;

import android.content.Intent;
import android.view.View;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.teldelor.weixiao.ui.reward.DemandPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demand's own cashier, closing before a grab, and the taker's call, share and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DemandCloseCancelTest extends RewardSteps {

    @Test
    public void paidInItsCashierThenClosedBeforeGrabShowsClosed() throws Exception {
        // The balance label reads ￥100.0 while the wallet reports cash 10000, so cash is counted
        // in hundredths of a yuan; the ￥2.0 tip is therefore 200.
        AccountBean publisher = signIn(otherDevice());
        bindPhone(publisher);
        String text = "周末帮忙遛狗" + publisher.uid;
        JSONObject demand = publish(publisher, text, false);
        String no = demand.getString("demand_order_no");

        // started with PayOrderNO of the unpaid order, paid from the balance
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemandPayActivity.class)
                .putExtra("PayOrderNO", demand.getString("order_no"));
        // Building the activity with an intent that carries PayOrderNO makes the cashier load that
        // unpaid order by itself, without going through the publish screen.
        DemandPayActivity pay = Robolectric.buildActivity(DemandPayActivity.class, intent).setup().get();
        View cashier = pay.getWindow().getDecorView();
        waitText(cashier, "账户余额(￥100.0)");
        assertTrue(texts(cashier).contains("￥2.0"));
        // The face-to-face option must be offered here, because the second half of this test pays
        // with it.
        assertTrue(pay.findViewById(R.id.ll_currmeet).isShown());
        tap(pay.findViewById(R.id.rl_yue_pay));
        tap(pay.findViewById(R.id.btn_pay));
        waitFinished(pay);
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        // 10000 minus the 200 tip gives 9800, which shows the balance payment really went through
        // the server.
        assertEquals(10000 - 200, call(publisher.token, "/user/wallet/get").getJSONObject("data").getLong("cash"));

        // the publisher closes it while nobody has grabbed it; the tip comes back
        ActivityController<DemandDetailsActivity> details = details(no, text);
        // Closing is only offered from the overflow menu, and it needs the confirmation dialog
        // before any request is sent.
        click(menu(details.get().getWindow().getDecorView()), "关闭任务");
        click(dialog(), "确认取消");
        waitFinished(details.get());
        // A fresh details screen is opened because the old one has finished, and the "订单已关闭" state
        // can only be read from a new load.
        details = details(no, text);
        assertTrue(texts(details.get().getWindow().getDecorView()).contains("订单已关闭"));
        // Cash back at 10000 shows the whole 200 tip was refunded on close.
        assertEquals(10000, call(publisher.token, "/user/wallet/get").getJSONObject("data").getLong("cash"));

        // paid face to face (面谈), then closed: no money went through the app, so none comes back
        String met = "当面付跑腿费" + publisher.uid;
        demand = publish(publisher, met, false);
        intent = new Intent(RuntimeEnvironment.getApplication(), DemandPayActivity.class).putExtra("PayOrderNO", demand.getString("order_no"));
        pay = Robolectric.buildActivity(DemandPayActivity.class, intent).setup().get();
        waitText(pay.getWindow().getDecorView(), "账户余额(￥100.0)");
        tap(pay.findViewById(R.id.rl_meet_pay));
        tap(pay.findViewById(R.id.btn_pay));
        waitFinished(pay);
        details = details(demand.getString("demand_order_no"), met);
        click(menu(details.get().getWindow().getDecorView()), "关闭任务");
        click(dialog(), "确认取消");
        waitFinished(details.get());
        // Cash still at 10000 after the second close shows that a face-to-face payment neither
        // charges the wallet nor refunds it.
        assertEquals(10000, call(publisher.token, "/user/wallet/get").getJSONObject("data").getLong("cash"));

        // others see it closed on the square
        signIn(USER2);
        // Index 1 of basePagers is the square page on the main screen's tab 1, so the cast to
        // RewardPager holds only for that index.
        RewardPager square = (RewardPager) main(1).mContentFragment.basePagers.get(1);
        View list = square.rootView.findViewById(R.id.recyclerview);
        waitText(list, text);
        View row = find(list, text);
        while (row.getId() != R.id.rl_reward) row = (View) row.getParent();
        assertTrue(texts(row).contains("订单关闭"));
    }

    @Test
    public void refusedCloseKeepsTheScreenAndUnreadDetailsCloseNothing() throws Exception {
        // The device is kept so the publisher can sign in again on it after USER2 grabs the
        // demand.
        String device = otherDevice();
        AccountBean publisher = signIn(device);
        bindPhone(publisher);
        String text = "帮忙占个座" + publisher.uid;
        String no = publish(publisher, text, true).getString("demand_order_no");

        // the server refuses the close: its message shows and the screen stays
        DemandDetailsActivity details = details(no, text).get();
        // The refusal has to be queued before the click, so that the close request takes it; code
        // 40002 is not a success code, so the app should show the message.
        server.answerNext("/demand/order/close", 200, "{\"code\":40002,\"msg\":\"订单状态已变化\",\"data\":null}");
        click(menu(details.getWindow().getDecorView()), "关闭任务");
        click(dialog(), "确认取消");
        waitFor(() -> "订单状态已变化".equals(ShadowToast.getTextOfLatestToast()));
        // A refused close must leave the details screen open, unlike a successful close, which
        // finishes it.
        assertFalse(details.isFinishing());

        // grabbed, then a detail answer that cannot be read: closing asks nothing and the screen stays
        call(signIn(USER2).token, "/demand/order/grab-order", "demand_order_no", no);
        signIn(device);
        ActivityController<DemandDetailsActivity> grabbed = details(no, text);
        View page = grabbed.get().getWindow().getDecorView();
        // The garbled answer is queued only after this settle, so the first detail load cannot use
        // it up; only the reload started by restart gets "<html>".
        settle();
        server.answerNext("/demand/order/info", 200, "<html>");
        grabbed.pause().stop().restart().resume();   // back to the front: restart starts it, one detail request
        // With the unreadable detail answer, the taker's block stays hidden, which shows that the
        // page did not take in any half-read data.
        waitFor(() -> !page.findViewById(R.id.rl_supplier).isShown());
        click(menu(page), "关闭任务");
        // With no usable detail loaded, "关闭任务" sends nothing and the screen stays open, whereas a
        // real close would finish it.
        assertFalse(grabbed.get().isFinishing());
    }

    @Test
    public void takerCallsSharesThenCancelsService() throws Exception {
        AccountBean publisher = signIn(otherDevice());
        bindPhone(publisher);
        String text = "帮忙打印论文" + publisher.uid;
        String no = publish(publisher, text, true).getString("demand_order_no");
        AccountBean taker = signIn(USER2);
        call(taker.token, "/demand/order/grab-order", "demand_order_no", no);
        DemandDetailsActivity details = details(no, text).get();
        View page = details.getWindow().getDecorView();

        // calling the publisher's bound phone
        String phone = "139" + String.format("%08d", Long.parseLong(publisher.uid));
        tap(page.findViewById(R.id.rl_call));
        click(dialog(), "拨打" + phone);
        // getNextStartedActivity hands back started intents one at a time, so the dial intent has
        // to be taken before the share chooser's intent.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + phone, dial.getDataString());

        // sharing the demand's link
        click(menu(page), "分享");
        click(dialog(), "发送给朋友");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Android's chooser wraps the real share intent in EXTRA_INTENT, so the text is read from
        // that inner intent.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is passed as the assert message, so a failure prints what was actually
        // sent.
        assertTrue(shared, shared.contains(text) && shared.contains(server.baseUrl() + "/share/demand?demand_order_no=" + no));

        // the taker gives up; the demand waits for a helper again
        click(menu(page), "取消服务");
        click(dialog(), "联系过了，取消服务");
        waitFinished(details);
        // The state is read back with the taker's token, after the details screen has finished, so
        // the test checks the server's record rather than the screen.
        JSONObject info = call(taker.token, "/demand/order/info", "demand_order_no", no).getJSONObject("data").getJSONObject("demand");
        assertEquals(300, info.getInt("status"));
        // An empty supplier_uid shows that the taker was really removed, not just hidden.
        assertEquals("", info.getString("supplier_uid"));
    }
}
