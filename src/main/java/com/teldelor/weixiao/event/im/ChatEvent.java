package com.teldelor.weixiao.event.im;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.teldelor.weixiao.event.LogNumber;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.utils.L;

import org.json.JSONObject;

/**
 * IM calls of the app: login with the app's uid, text messages and card messages.
 */
public class ChatEvent {

    /**
     * Attribute of a card message holding the card JSON (text of a JSONObject).
     */
    public static final String CARD_ATTR = "card";
    /**
     * Attribute of a card message holding the card's "item_type".
     */
    public static final String ITEM_TYPE_ATTR = "item_type";
    /**
     * Text body of a card message, shown where only the text is read (conversation list).
     */
    public static final String CARD_TEXT = "[卡片]";

    /**
     * 登陆im: the IM account is the app uid, with the uid as its password.
     */
    public static void loainIm(final String uid) {
        if (TextUtils.isEmpty(uid)) return;
        EMClient.getInstance().login(uid, uid, new EMCallBack() {
            public void onSuccess() {
                L.e("im login " + uid);
            }

            public void onError(int code, String error) {
                L.e("im login failed " + code + " " + error);
            }

            public void onProgress(int progress, String status) {
            }
        });
    }

    public static void sendTextMessage(Context context, String toUser, String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, toUser);
        EMClient.getInstance().chatManager().sendMessage(message);
        LogNumber.reportedSendMessageApp(context, "im-dialog", RequesCode.getUid(), toUser,
                "text", "", "", "" + text.length());
    }

    /**
     * Sends card (may be null: nothing is sent) as a text message carrying the card in CARD_ATTR.
     */
    public static void sendCardJsonObject(String toUid, JSONObject card) {
        if (card == null || TextUtils.isEmpty(toUid)) return;
        EMMessage message = EMMessage.createTxtSendMessage(CARD_TEXT, toUid);
        message.setAttribute(CARD_ATTR, card.toString());
        message.setAttribute(ITEM_TYPE_ATTR, card.optString("item_type"));
        EMClient.getInstance().chatManager().sendMessage(message);
    }
}
