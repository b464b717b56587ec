/*
 * Follows a demand through publishing, grabbing, completion, complaint, confirmation and two-way
 * rating, switching signed-in users between USER2 and the publisher's device and reaching each
 * screen the way a user would: the square list, the "me" tab's lists and the details menu. Each
 * screen that a tap opens is taken with following, and the test then waits for views or server
 * state instead of assuming a fixed timing. The second test queues refused or failing answers with
 * server.answerNext and checks that each screen's progress dialog closes and that the right toast
 * shows. The rate helper does the rating screen for both parties: it picks a verdict and the first
 * two tags offered.
 */
package com.teldelor.weixiao.reward;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;
import com.teldelor.weixiao.ui.menu.HongBaoListActivity;
import com.teldelor.weixiao.ui.reward.CommentsActivity;
import com.teldelor.weixiao.ui.reward.ComplaintActivity;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.teldelor.weixiao.ui.reward.DemandPublishActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A paid demand grabbed, done, confirmed and rated, through each party's screens. */
@RunWith(RobolectricTestRunner.class)
public class DemandFlowTest extends RewardSteps {

    @Test
    public void grabbedDoneConfirmedAndRatedByBoth() throws Exception {
        String device = otherDevice();
        AccountBean publisher = signIn(device);
        bindPhone(publisher);
        final String text = "帮我搬两箱书到图书馆" + publisher.uid;
        JSONObject demand = publish(publisher, text, false);
        String no = demand.getString("demand_order_no");
        // pay_type 5 is paid through the API rather than the cashier, so the demand reaches the
        // square already paid and no wallet money is held for it.
        call(publisher.token, "/bill/pay", "order_no", demand.getString("order_no"), "pay_type", "5");   // 面谈: paid face to face

        // the second user grabs it from the square; the chat with the publisher opens
        AccountBean taker = signIn(USER2);
        RewardPager square = (RewardPager) main(1).mContentFragment.basePagers.get(1);
        final View list = square.rootView.findViewById(R.id.recyclerview);
        waitText(list, text);
        click(list, text);
        // following picks up the details activity that the list click started, so this works
        // without building the activity by hand.
        ActivityController<DemandDetailsActivity> details = following(DemandDetailsActivity.class);
        final View page = details.get().getWindow().getDecorView();
        waitFor(() -> page.findViewById(R.id.rl_server).isShown());
        // 抢单 asks for the bound phone, which comes with the taker's profile: the page has read it
        waitProfile();
        tap(page.findViewById(R.id.rl_server));
        click(dialog(), "确认");
        // A lambda can only capture effectively final locals, so a one-element array lets the
        // waitFor condition keep the intent it found.
        final Intent[] chat = new Intent[1];
        waitFor(() -> (chat[0] = startedIntent(SingleChatActivity.class)) != null);
        // A successful grab opens the chat with the publisher, identified by the publisher's uid
        // as userId.
        assertEquals(publisher.uid, chat[0].getStringExtra("userId"));
        // Leaving the chat returns to the details page, which reloads and only now shows the
        // taker's "finish" button.
        back(details);
        waitFor(() -> page.findViewById(R.id.ll_finish_demand).isShown());
        // The square list that is still open also has to reflect the grab, which shows it
        // refreshes when the details screen changes the demand.
        waitFor(() -> texts(list).contains("有人帮"));

        // the taker says done
        tap(page.findViewById(R.id.ll_finish_demand));
        click(dialog(), "确认");
        waitFor(() -> !page.findViewById(R.id.ll_finish_demand).isShown());
        // The expected string lists, in the order given, the ids that are shown: after "done",
        // chat and call stay, and the finish button is gone.
        assertEquals("ll_chat rl_call", shown(page, R.id.ll_chat, R.id.rl_call, R.id.ll_finish_demand));

        // the taker complains
        click(menu(page), "投诉");
        ComplaintActivity complaint = following(ComplaintActivity.class).get();
        assertEquals("联系电话", ((EditText) complaint.findViewById(R.id.et_phone)).getHint().toString());
        ((EditText) complaint.findViewById(R.id.et_idea)).setText("说好的时间没到");
        tap(complaint.findViewById(R.id.tv_finsh));
        // Submitting with the phone field empty is refused with a toast, and the screen stays, so
        // the same screen can be retried.
        waitFor(() -> "请输入您的联系方式".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) complaint.findViewById(R.id.et_phone)).setText("13800000002");
        tap(complaint.findViewById(R.id.tv_finsh));
        waitFinished(complaint);
        // The complaint is read back from what the test server kept and matched by order_no; if
        // none matches, get throws and the test fails.
        Map stored = server.kept("complaint").stream().filter(k -> no.equals(k.get("order_no"))).findFirst().get();
        assertEquals("说好的时间没到", stored.get("content"));

        // the publisher confirms from "my published", and the rating screen opens
        signIn(device);
        // Tab 3 of the main screen holds the "my published" entry.
        tap(main(3).findViewById(R.id.rl_my_release));
        HongBaoListActivity mine = following(HongBaoListActivity.class).get();
        assertEquals("我发布的", ((TextView) mine.findViewById(R.id.tv_title)).getText().toString());
        waitText(mine.getWindow().getDecorView(), text);
        click(mine.getWindow().getDecorView(), text);
        details = following(DemandDetailsActivity.class);
        final View mypage = details.get().getWindow().getDecorView();
        waitFor(() -> mypage.findViewById(R.id.ll_finish_demand).isShown());
        // The taker's cash is read before the confirmation, so the check after rating can show
        // that confirming moved no money.
        long takerCash = call(taker.token, "/user/wallet/get").getJSONObject("data").getLong("cash");
        tap(mypage.findViewById(R.id.ll_finish_demand));
        click(dialog(), "确认");

        // rated "给力" with two tags; both parties see it on the details
        rate(R.id.iv_geili, "给帮忙同学的评价");
        assertEquals(takerCash, call(taker.token, "/user/wallet/get").getJSONObject("data").getLong("cash"));   // paid face to face
        back(details);
        // The details show the rating as the rater's nickname followed by the verdict.
        waitText(mypage, publisher.nickname + "：给力");
        String rating = texts(mypage.findViewById(R.id.rl_first));
        // Only the first two tags, which rate tapped, are on the details; "太慢了" must not appear,
        // because it was never tapped.
        assertTrue(rating, rating.contains("速度快") && rating.contains("靠谱") && !rating.contains("太慢了"));
        InnerAndHttp.innerOrHttp(details.get(), "inner://demand_rated?order_no=" + no);
        CommentsActivity rated = following(CommentsActivity.class).get();
        waitText(rated.getWindow().getDecorView(), "评价过Ta了，你对Ta的印象是");
        assertEquals("已评价", ((TextView) rated.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(texts(rated.findViewById(R.id.ft_comments_tags_after)).contains("靠谱"));

        // publishing again from a rated demand
        assertEquals("ll_chat ll_again_demand", shown(mypage, R.id.ll_chat, R.id.rl_call, R.id.ll_evaluation_demand, R.id.ll_again_demand));
        tap(mypage.findViewById(R.id.ll_again_demand));
        assertNotNull(startedIntent(DemandPublishActivity.class));
        // "Publish again" starts a new publish screen and closes the details behind it.
        assertTrue(details.get().isFinishing());

        // the taker finds it under "my helped", sees the rating and rates back
        signIn(USER2);
        tap(main(3).findViewById(R.id.rl_my_join));
        HongBaoListActivity helped = following(HongBaoListActivity.class).get();
        assertEquals("我帮助的", ((TextView) helped.findViewById(R.id.tv_title)).getText().toString());
        waitText(helped.getWindow().getDecorView(), text);
        click(helped.getWindow().getDecorView(), text);
        details = following(DemandDetailsActivity.class);
        final View takerPage = details.get().getWindow().getDecorView();
        waitText(takerPage, publisher.nickname + "：给力");
        // The taker rates from the details page, which only shows this button while the taker has
        // not yet rated.
        tap(takerPage.findViewById(R.id.ll_evaluation_demand));
        rate(R.id.iv_chaping, "给发布者的评价");
        back(details);
        // rl_second holds the taker's rating, shown only once it exists.
        waitFor(() -> takerPage.findViewById(R.id.rl_second).isShown());
        assertTrue(texts(takerPage.findViewById(R.id.rl_second)).contains("：差评"));
    }

    @Test
    public void refusedAndFailedAnswersEndTheirProgress() throws Exception {
        AccountBean publisher = signIn(otherDevice());
        bindPhone(publisher);
        String text = "帮忙取个外卖" + publisher.uid;
        String no = publish(publisher, text, true).getString("demand_order_no");
        // A second user on another device with a bound phone is the one who will try to grab.
        bindPhone(signIn(otherDevice()));

        // a refused profile answer is not kept, so the next details ask again and find the bound phone
        Map refused = server.lastRequest("/user/setting");
        // Code 10005 is a refusal, so the profile answer is not kept and the next screen has to
        // ask again.
        server.answerNext("/user/setting", 200, "{\"code\":10005,\"msg\":\"登录已失效\",\"data\":null}");
        details(no, text);
        waitFor(() -> server.lastRequest("/user/setting") != refused);
        settle();
        // The second details screen asks for the profile again and this time gets the bound phone,
        // which the grab needs.
        View page = details(no, text).get().getWindow().getDecorView();
        waitProfile();
        tap(page.findViewById(R.id.rl_server));
        // the grab fails at the server: its progress ends
        server.answerNext("/demand/order/grab-order", 502, "");
        click(dialog(), "确认");
        // The latest dialog right after confirming is the grab's progress, which must close even
        // though the request failed.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // the rating screen whose order is refused ends its progress
        server.answerNext("/demand/order/info", 200, "{\"code\":40004,\"msg\":\"订单不存在\",\"data\":null}");
        Intent rate = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("ORDER_NO", no);
        Robolectric.buildActivity(CommentsActivity.class, rate).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A refused order must still close the loading dialog, and its message is shown as a
        // toast.
        assertFalse(loading.isShowing());

        // a complaint the server fails on ends its progress and says so; the screen stays
        server.answerNext("/bill/after-sale-service/complaint", 502, "");
        Intent complain = new Intent(RuntimeEnvironment.getApplication(), ComplaintActivity.class).putExtra("DEMAND_ORDER_NO", no);
        ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class, complain).setup().get();
        ((EditText) complaint.findViewById(R.id.et_idea)).setText("一直没人接");
        ((EditText) complaint.findViewById(R.id.et_phone)).setText("13800000003");
        tap(complaint.findViewById(R.id.tv_finsh));
        Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed send, the progress is closed and the screen stays, so the user's text
        // is kept for a retry.
        assertFalse(sending.isShowing() || complaint.isFinishing());
    }

    /** On the rating screen: the verdict, the first two tags offered, done. */
    private static void rate(int verdict, String prompt) {
        // The rating screen must already have been started by the tap just before this call, since
        // following only picks it up.
        CommentsActivity comments = following(CommentsActivity.class).get();
        View page = comments.getWindow().getDecorView();
        // The prompt tells which party is rating and shows the order's data has loaded before
        // anything is tapped.
        waitText(page, prompt);
        assertEquals("评价订单", ((TextView) comments.findViewById(R.id.tv_title)).getText().toString());
        tap(comments.findViewById(verdict));
        // Tags are children of this flow layout, so indexes 0 and 1 are the first two tags offered
        // for the chosen verdict.
        ViewGroup tags = (ViewGroup) comments.findViewById(R.id.ft_comments_tags);
        tap(tags.getChildAt(0));
        tap(tags.getChildAt(1));
        tap(comments.findViewById(R.id.tv_finsh));
        // Finishing the screen shows the server took the rating.
        waitFinished(comments);
    }
}
