package com.teldelor.weixiao.event.im;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;

import java.util.List;

/**
 * Global listener of incoming messages (called on the IM thread): it updates the unread badge, the
 * conversation list and the open chat screen.
 */
public abstract class ImNewListener implements EMMessageListener {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The open chat first: its refresh marks its messages read before the counts are drawn.
                for (BaseActivity activity : WeiXiaoApplication.getArrayList()) {
                    if (activity == SingleChatActivity.getContext() && !activity.isFinishing()) {
                        SingleChatActivity chat = (SingleChatActivity) activity;
                        if (chat.contentFragment != null) chat.contentFragment.refreshUIWithNewMessage();
                    }
                }
                SomeDrawable.showUnReadMessage();
            }
        });
    }
}
