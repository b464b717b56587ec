/*
 * Robolectric tests of the messages tab, the one-to-one chat, voice recording, loading older
 * messages and the tip flow. Each test signs in a new device account through start and talks to
 * seed user 2. Incoming messages reach the device through the backend replacement: relay posts a
 * URL-encoded form to an /im path, and peerMessage builds the JSON text message that the form
 * carries. The helpers touch, idle and pullDown drive gestures and the main looper's clock by
 * hand, and EMClient's chat manager is read directly to check what was stored, sent and unread. A
 * test that plays the other phone changes the device ID and clears the cached account before
 * starting again.
 */
package com.teldelor.weixiao.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.PathUtil;
import com.teldelor.weixiao.AppTestSupport;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.chat.ExceptionalActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;
import com.teldelor.weixiao.utils.CacheUtil;

import org.robolectric.shadows.ShadowInstrumentation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab, the one-to-one chat and the tip, between this device's user and seed user 2. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestSupport {

    /**
     * External storage is reported as mounted, so the chat has a place for photo and voice files,
     * and the instrumentation is put in touch mode.
     */
    @Before
    public void phoneWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void textEmojiPhotoAndVoiceReachThePeerUnreadUntilOpenedAndTheReplyShowsInTheOpenChat() throws Exception {
        relay("/im/receive", "user=2"); // user 2's phone was last online before this test
        MainActivity main = start();
        String me = WeiXiaoApplication.getInstance().getAccountInfo().uid;
        // The chat is built directly with the extras the messages tab uses; its title is filled in
        // later from the backend, hence the wait for the peer's nickname.
        SingleChatActivity chat = chat("2");
        waitFor(() -> "学长小王".equals(text(chat, R.id.tv_title)));
        send(chat, "你好");
        // The face panel is opened and its emoji page chosen; idle(0) runs the posted layout work
        // so the first grid exists before its first emoji is clicked into the edit box. That text
        // is kept to find the emoji on the peer's side.
        tap(chat.findViewById(R.id.ib_chat_face));
        tap(chat.findViewById(R.id.ll_biaoqing));
        idle(0);
        shadowOf((GridView) first(chat.findViewById(R.id.emojicons), GridView.class)).performItemClick(0);
        String face = text(chat, R.id.ed_chat);
        tap(chat.findViewById(R.id.tv_send));
        tap(chat.findViewById(R.id.ib_chat_face));
        tap(chat.findViewById(R.id.ll_xiangce));
        // The album pick is answered by hand: a 40×30 PNG is written to the cache directory and
        // returned as the picked item's URI.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // In voice mode the talk button is held for 2 seconds of looper time, long enough for a
        // message; a 0.5 second hold is refused in the recording test below.
        tap(chat.findViewById(R.id.ib_chat_yuyin));
        View talk = chat.findViewById(R.id.btn_yuyin);
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        idle(2);
        touch(talk, MotionEvent.ACTION_UP, 10);
        List<EMMessage> sent = EMClient.getInstance().chatManager().getConversation("2").getAllMessages();
        // The four sent messages are the text, the emoji, the photo and the voice, and each must
        // reach SUCCESS before the peer's side is checked.
        waitFor(() -> sent.size() == 4 && sent.stream().allMatch(m -> m.status() == EMMessage.Status.SUCCESS));

        // A reply from user 2 while this chat is open must show in its list and count as read at
        // once: the conversation has no unread messages and the tab's badge stays gone.
        relay("/im/send", peerMessage("2", me, "收到了", System.currentTimeMillis()));
        ListView rows = chat.findViewById(R.id.list_chat);
        waitFor(() -> texts(rows).contains("收到了"));
        assertEquals(0, EMClient.getInstance().chatManager().getConversation("2").getUnreadMsgCount());
        assertEquals(View.GONE, main.findViewById(R.id.tv_unread_number).getVisibility());

        // User 2's phone: the messages tab lists the four, unread, until the chat is opened.
        MainActivity peer = startAs("860000000000002");
        // Page index 2 of the main screen is the messages tab.
        peer.mContentFragment.changeViewPageIndex(2);
        ListView list = peer.findViewById(R.id.list);
        waitFor(() -> texts(list).contains(me));
        // The row's texts start with the unread count 4 and end with the sender's uid followed by
        // the last message's summary, "[语音]".
        assertTrue(texts(list), texts(list).startsWith("4\n") && texts(list).endsWith(me + "\n[语音]\n"));
        assertEquals("4", text(peer, R.id.tv_unread_number));
        // Opening the chat clears both the tab badge and the row's own unread marker; idle(0) lets
        // the list redraw the row before the marker is checked.
        shadowOf(list).performItemClick(0);
        SingleChatActivity opened = follow(SingleChatActivity.class);
        assertEquals(View.GONE, peer.findViewById(R.id.tv_unread_number).getVisibility());
        idle(0);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_unread).getVisibility());
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(me).getUnreadMsgCount());
        // rows builds every adapter row, not only those on screen; 2" in the text is the
        // two-second voice message.
        String shown = rows((ListView) opened.findViewById(R.id.list_chat));
        assertTrue(shown, shown.contains("你好") && shown.contains(face) && shown.contains("2\""));
        // Index 2 is the photo, the third of the four messages; its stored local file must have
        // the same size as the PNG that was picked.
        EMMessage picture = EMClient.getInstance().chatManager().getConversation(me).getAllMessages().get(2);
        assertTrue(new File(((EMImageMessageBody) picture.getBody()).getLocalUrl()).length() == photo.length());
    }

    @Test
    public void tipOfOneYuanFiftyOpensTheCashierAndThePaidTipSendsItsCard() {
        start();
        // The chat keeps its controller so it can be paused while the tip screen is in front and
        // resumed afterwards to show the card.
        ActivityController<SingleChatActivity> screen = Robolectric.buildActivity(SingleChatActivity.class, chatIntent("2")).setup();
        SingleChatActivity chat = screen.get();
        tap(chat.findViewById(R.id.ib_chat_face));
        waitFor(() -> "学长小王".equals(text(chat, R.id.tv_title)));
        // The tip button in the face panel starts ExceptionalActivity; the chat is paused and
        // stopped first, as the system does when another screen covers it.
        tap(chat.findViewById(R.id.ll_hongbao));
        screen.pause().stop();
        ExceptionalActivity tip = follow(ExceptionalActivity.class);
        ((TextView) tip.findViewById(R.id.et_money)).setText("1.50");
        tap(tip.findViewById(R.id.btn_commit));
        PayDetailsActivity cashier = follow(PayDetailsActivity.class);
        // The cashier's texts must show the tip line with the peer's nickname and the amount in
        // yuan, 1.50元.
        waitFor(() -> texts(cashier.getWindow().getDecorView()).contains("打赏 学长小王\n1.50元\n"));

        // Paid from the balance, the tip screen sends its card to the chat and closes.
        if (!((CompoundButton) cashier.findViewById(R.id.cb_yue)).isChecked()) {
            tap(cashier.findViewById(R.id.rl_yue));
        }
        tap(cashier.findViewById(R.id.tv_receive));
        waitFor(tip::isFinishing);
        EMMessage card = EMClient.getInstance().chatManager().getConversation("2").getLastMessage();
        // The card carries the amount in fen: 1.50 yuan becomes "cash":150.
        assertTrue(card.getStringAttribute(ChatEvent.CARD_ATTR, "").contains("\"cash\":150"));
        // Resuming the chat makes it list the card, whose row contains 打赏.
        screen.restart().resume();
        idle(0);
        assertTrue(texts(chat.findViewById(R.id.list_chat)).contains("打赏"));
    }

    @Test
    public void conversationsNewestFirstUnderThePinnedServiceAccountAndNoChatWithOneself() throws Exception {
        MainActivity main = start();
        String me = WeiXiaoApplication.getInstance().getAccountInfo().uid;
        // Four messages one second apart, starting a minute ago: from 1000, then 2, then this user
        // to itself, then 3.
        long t = System.currentTimeMillis() - 60000;
        relay("/im/send", peerMessage("1000", me, "欢迎", t));
        relay("/im/send", peerMessage("2", me, "在吗", t + 1000));
        relay("/im/send", peerMessage(me, me, "备忘", t + 2000));
        relay("/im/send", peerMessage("3", me, "你好", t + 3000));
        main.mContentFragment.changeViewPageIndex(2);
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // The expected order puts the service account 1000 first although its message is oldest,
        // then the others newest first: 3, self, 2.
        String[] order = {"1000", "3", me, "2"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((EMConversation) list.getAdapter().getItem(i)).getUserName());
        }

        // Position 2 is the conversation with oneself: a toast, and no chat is started.
        shadowOf(list).performItemClick(2);
        idle(0);
        assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
        assertNull(startedIntent(SingleChatActivity.class));
        shadowOf(list).performItemClick(0);
        SingleChatActivity service = follow(SingleChatActivity.class);
        // The service account's chat keeps rl_message hidden while still listing its message.
        assertEquals(View.GONE, service.findViewById(R.id.rl_message).getVisibility());
        assertTrue(texts(service.findViewById(R.id.list_chat)).contains("欢迎"));
    }

    @Test
    public void pullDownLoadsTwentyOlderMessagesAtATimeAndADeletedMessageStaysGone() throws Exception {
        start();
        String me = WeiXiaoApplication.getInstance().getAccountInfo().uid;
        long t = System.currentTimeMillis() - 100000;
        // 45 messages with times one millisecond apart, so 消息45 is the newest and sits at the
        // bottom of the chat.
        for (int i = 1; i <= 45; i++) {
            relay("/im/send", peerMessage("2", me, "消息" + i, t + i));
        }
        waitFor(() -> EMClient.getInstance().chatManager().getConversation("2") != null
                && EMClient.getInstance().chatManager().getConversation("2").getAllMessages().size() == 45);
        SingleChatActivity chat = chat("2");
        ListView rows = chat.findViewById(R.id.list_chat);
        idle(0);
        // After idle(0) the list is laid out; its last child is the newest row.
        View newest = rows.getChildAt(rows.getChildCount() - 1);
        assertTrue(texts(newest).contains("消息45"));
        newest.findViewById(R.id.ll_bubble).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1); // 复制, 删除
        // Item 1 deleted the message, leaving 44 in the adapter.
        assertEquals(44, rows.getAdapter().getCount());
        chat.finish();

        // The next session starts with the newest stored message; the chat preloads 20 before it.
        EMClient.getInstance().logout(false);
        // Signing the IM client out and in again starts a new session, which loads the
        // conversation afresh.
        ChatEvent.loainIm(me);
        SingleChatActivity again = chat("2");
        ListView list = again.findViewById(R.id.list_chat);
        // 21 rows: the newest stored message plus 20 preloaded before it; the last is 消息44 because
        // 消息45 was deleted.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("消息44", body(list, list.getAdapter().getCount() - 1));
        // Each pull adds at most 20 older messages: 21 becomes 41, then 44 once only 3 are left,
        // and the first row is then 消息1.
        int[] pages = {41, 44};
        for (int count : pages) {
            pullDown(again, list);
            assertEquals(count, list.getAdapter().getCount());
        }
        assertEquals("消息1", body(list, 0));
        // A pull with nothing older left shows a toast and leaves the count at 44.
        pullDown(again, list);
        assertEquals("没有更多", ShadowToast.getTextOfLatestToast());
        assertEquals(44, list.getAdapter().getCount());
    }

    @Test
    public void tooShortSlidUpAndCancelledRecordingsSendNothing() {
        start();
        SingleChatActivity chat = chat("2");
        tap(chat.findViewById(R.id.ib_chat_yuyin));
        View talk = chat.findViewById(R.id.btn_yuyin);
        TextView hint = chat.findViewById(R.id.recording_hint);
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation("2");

        // A 0.5 second hold is refused with the too-short toast and sends nothing.
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        idle(0.5);
        touch(talk, MotionEvent.ACTION_UP, 10);
        idle(0);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());

        // Pressing shows the recording container; after 3 seconds the finger moves to y -40, above
        // the button, which switches the hint to cancel mode. Letting go there hides the
        // container, stores no message and leaves no voice file behind.
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_container).getVisibility());
        idle(3);
        touch(talk, MotionEvent.ACTION_MOVE, -40);
        assertEquals("松开手指，取消发送", hint.getText().toString());
        touch(talk, MotionEvent.ACTION_UP, -40);
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.recording_container).getVisibility());
        assertEquals(0, conversation.getAllMsgCount());
        File[] left = PathUtil.getInstance().getVoicePath().listFiles();
        assertEquals(0, left.length);

        // A gesture the system cancels lets the button go and the screen sleep again.
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        idle(3);
        // A cancelled gesture must leave the button unpressed and the latest wake lock released,
        // and must store no message.
        touch(talk, MotionEvent.ACTION_CANCEL, 10);
        assertFalse(talk.isPressed());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, conversation.getAllMsgCount());

        // Sliding back down before letting go sends after all.
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        idle(3);
        touch(talk, MotionEvent.ACTION_MOVE, -40);
        // Moving back to y 10 restores the normal hint, and letting go there sends exactly one
        // voice message.
        touch(talk, MotionEvent.ACTION_MOVE, 10);
        assertEquals("手指上滑，取消发送", hint.getText().toString());
        touch(talk, MotionEvent.ACTION_UP, 10);
        assertEquals(EMMessage.Type.VOICE, conversation.getLastMessage().getType());
        assertEquals(1, conversation.getAllMsgCount());
    }

    /**
     * The launcher of a new install: wait for its guide layer, tap through, and create the main
     * screen that it starts.
     */
    private static MainActivity start() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        waitFor(() -> guide.findViewById(R.id.rl_guid).getVisibility() == View.VISIBLE);
        tap(guide.findViewById(R.id.btn_experience));
        return follow(MainActivity.class);
    }

    /** The app on another phone: that device's account, whose main screen signs the IM client in as it. */
    private static MainActivity startAs(String imei) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        // The cached user info is cleared, so the launcher requests the account of the new IMEI
        // instead of reusing the current one.
        CacheUtil.putString(app, "huowuweixiaoLoadUserInfo", "");
        return start();
    }

    /** The chat as the messages tab opens it. */
    private static SingleChatActivity chat(String peer) {
        return Robolectric.buildActivity(SingleChatActivity.class, chatIntent(peer)).setup().get();
    }

    private static Intent chatIntent(String peer) {
        return new Intent(RuntimeEnvironment.getApplication(), SingleChatActivity.class)
                .putExtra("userId", peer).putExtra("FROMSOURCE", true);
    }

    private static void send(SingleChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.ed_chat)).setText(text);
        tap(chat.findViewById(R.id.tv_send));
    }

    /**
     * Moves the main looper's clock on by the given seconds, running what falls due; 0.5 becomes
     * 500 ms, and 0 runs only what is already due.
     */
    private static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * One touch event at x 10 and the given y in the view's own coordinates, with down time and
     * event time both now; a negative y lies above the view.
     */
    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    /**
     * Scrolls the list to its top and drags the chat down from there, as a finger pulls for older
     * messages. The host draws nothing, so the spinner's animations are ended by hand.
     */
    private static void pullDown(SingleChatActivity chat, ListView list) throws Exception {
        // setSelection(0) and idle(0) put the list at its top, so the drag starts from there.
        list.setSelection(0);
        idle(0);
        ViewGroup layout = chat.findViewById(R.id.chat_swipe_layout);
        touch(layout, MotionEvent.ACTION_DOWN, 20);
        // The drag moves 40 px at a time from y 40 to y 600 before letting go at 600.
        for (int y = 40; y <= 600; y += 40) {
            touch(layout, MotionEvent.ACTION_MOVE, y);
        }
        touch(layout, MotionEvent.ACTION_UP, 600);
        // View's hidden onAnimationEnd is called by reflection on the spinner, once before and
        // once after the looper runs, so an animation started in between is ended too.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is whichever of the layout's first two children is not the list.
        View spinner = layout.getChildAt(layout.indexOfChild(list) == 0 ? 1 : 0);
        end.invoke(spinner);
        idle(0);
        end.invoke(spinner);
    }

    /** The texts of every row the chat's adapter makes, shown or scrolled off. */
    private static String rows(ListView list) {
        // getView with no view to reuse builds each row anew, so rows scrolled off screen are
        // included as well.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    private static String body(ListView list, int position) {
        // Only text messages can be read this way; any other body type fails the cast.
        return ((EMTextMessageBody) ((EMMessage) list.getAdapter().getItem(position)).getBody()).getMessage();
    }

    /** A text message as the sender's IM client hands it to the relay. */
    private static String peerMessage(String from, String to, String text, long time) throws Exception {
        // The id takes System.nanoTime, so no two relayed messages share an id; the body is a TXT
        // message with its text under msg.
        JSONObject msg = new JSONObject().put("id", "m" + System.nanoTime()).put("from", from).put("to", to)
                .put("type", "TXT").put("time", time).put("body", new JSONObject().put("msg", text));
        // The form sends from and to in plain text and the whole JSON message URL-encoded under
        // msg.
        return "from=" + from + "&to=" + to + "&msg=" + URLEncoder.encode(msg.toString(), "UTF-8");
    }

    private static void relay(String path, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST; the form is written as UTF-8 and the
        // relay must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the view itself when it matches, else the first match among
     * its descendants, else null.
     */
    private static View first(View v, Class<?> kind) {
        if (kind.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }
}
