// Stand-in for the Hyphenate IM SDK's EMClient: signs the app's uid in and out and holds the chat manager.
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private Context context;
    private volatile String currentUser;
    static volatile boolean debugMode;

    public static EMClient getInstance() {
        return instance;
    }

    /** Takes up the user who was signed in when the app last ran. */
    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        chatManager.close();
        currentUser = prefs().getString("user", null);
        if (currentUser != null) {
            chatManager.open(this.context, currentUser);
        }
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Signs in as uid and opens its chat store; there is no IM account server here, so the password
     * is not checked. The callback runs before this returns.
     */
    public void login(String uid, String password, EMCallBack callback) {
        if (context == null || TextUtils.isEmpty(uid)) {
            if (callback != null) {
                callback.onError(context == null ? 1 : 101, context == null ? "EMClient.init was not called" : "empty user id");
            }
            return;
        }
        if (!uid.equals(currentUser)) {
            chatManager.close();
            currentUser = uid;
            prefs().edit().putString("user", uid).apply();
            chatManager.open(context, uid);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public int logout(boolean unbindToken) {
        chatManager.close();
        currentUser = null;
        if (context != null) {
            prefs().edit().remove("user").apply();
        }
        return 0;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("em_client", Context.MODE_PRIVATE);
    }
}
