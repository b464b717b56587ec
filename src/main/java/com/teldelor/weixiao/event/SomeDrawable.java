package com.teldelor.weixiao.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.base.BasePager;
import com.teldelor.weixiao.base.pagerimple.MessagePager;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.ui.chat.ExceptionalActivity;
import com.teldelor.weixiao.ui.reward.DemandPublishActivity;
import com.teldelor.weixiao.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * App-wide UI events: the loading dialog of each screen, page dots, and the calls that reach into
 * the live screens kept by WeiXiaoApplication.getArrayList().
 */
public class SomeDrawable {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // One loading dialog per screen.
    private static final Map<Activity, LoadingDialog> dialogs = new WeakHashMap<Activity, LoadingDialog>();

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void showProgress(Activity activity) {
        showProgress(activity, null);
    }

    /**
     * A null message shows the default text (R.string.loading). When the screen already shows its
     * dialog, only the text changes.
     */
    public static void showProgress(final Activity activity, final String message) {
        if (activity == null) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                LoadingDialog dialog = dialogs.get(activity);
                if (dialog != null && dialog.isShowing()) {
                    if (message != null) dialog.setTitle(message);
                    return;
                }
                dialog = message == null ? new LoadingDialog(activity, R.layout.dialog_loading)
                        : new LoadingDialog(activity, R.layout.dialog_loading, message);
                // The back key may still close it, so a request that never answers does not lock
                // the screen.
                dialog.setCanceledOnTouchOutside(false);
                dialogs.put(activity, dialog);
                dialog.show();
            }
        });
    }

    /**
     * Does nothing when the screen shows no dialog; may be called from any thread.
     */
    public static void dismissProgress(final Activity activity) {
        if (activity == null) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                LoadingDialog dialog = dialogs.remove(activity);
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // the window was already gone with its screen
                    }
                }
            }
        });
    }

    /**
     * Adds one page dot to the group. Its view id is index, so group.check(index) selects it.
     */
    public static void addDot(Context context, int index, RadioGroup group) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (8 * density);
        int margin = (int) (4 * density);
        StateListDrawable dot = new StateListDrawable();
        dot.addState(new int[]{android.R.attr.state_checked}, oval(Color.WHITE, size));
        dot.addState(new int[]{}, oval(0x80FFFFFF, size));
        RadioButton button = new RadioButton(context);
        button.setId(index);
        button.setButtonDrawable(dot);
        button.setClickable(false);
        button.setChecked(index == 0);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        group.addView(button, params);
    }

    private static GradientDrawable oval(int color, int size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setSize(size, size);
        return drawable;
    }

    /**
     * Closes every screen but MainActivity and shows MainActivity on tab pagerIndex. When
     * MainActivity is not running it is started, with the tab in the extra "open_pager".
     */
    public static void backMainPager(final int pagerIndex) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                MainActivity main = getLive(MainActivity.class);
                for (BaseActivity activity : new ArrayList<BaseActivity>(WeiXiaoApplication.getArrayList())) {
                    if (activity != main) activity.finish();
                }
                if (main != null) {
                    if (main.mContentFragment != null) main.mContentFragment.changeViewPageIndex(pagerIndex);
                } else {
                    Context context = WeiXiaoApplication.getInstance();
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("open_pager", pagerIndex);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * The order of the live publish screen, or null.
     */
    public static DemandPublishActivity.PublishSuccessDemand getPublisInfo() {
        DemandPublishActivity activity = getLive(DemandPublishActivity.class);
        return activity == null ? null : activity.publishSuccessDemand;
    }

    /**
     * Reloads the reward list of the live MainActivity. i is the reward tab's index as the caller
     * knows it (2); the pager is looked up by its type, since ContentFragment decides the order.
     */
    public static void refreReward(final int i) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                RewardPager pager = getRewardPager();
                if (pager != null) pager.refresh();
            }
        });
    }

    /**
     * After a paid tip: the live tip screen sends its card to the chat and closes.
     */
    public static void sendHongBao() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ExceptionalActivity activity = getLive(ExceptionalActivity.class);
                if (activity != null) {
                    activity.sendPayMessage();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Updates the unread counts of the live MainActivity: on the chat tab and in the conversation list.
     */
    public static void showUnReadMessage() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                MainActivity main = getLive(MainActivity.class);
                if (main != null && main.mContentFragment != null && main.mContentFragment.basePagers != null) {
                    main.mContentFragment.changChatNumber();
                    for (BasePager pager : main.mContentFragment.basePagers) {
                        if (pager instanceof MessagePager) pager.refresh();
                    }
                }
            }
        });
    }

    /**
     * Sets the status of row position in the reward list (-1: no row) and redraws the list.
     */
    public static void upDataTaskStaut(final int position, final int status) {
        if (position < 0) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                RewardPager pager = getRewardPager();
                if (pager != null && pager.mData != null && position < pager.mData.size()) {
                    RewardBean bean = pager.mData.get(position);
                    bean.status = status;
                    if (pager.adapter != null) pager.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private static RewardPager getRewardPager() {
        MainActivity main = getLive(MainActivity.class);
        if (main == null || main.mContentFragment == null || main.mContentFragment.basePagers == null) {
            return null;
        }
        for (BasePager pager : main.mContentFragment.basePagers) {
            if (pager instanceof RewardPager) return (RewardPager) pager;
        }
        return null;
    }

    // The newest live, not finishing screen of the given class, or null.
    private static <T extends BaseActivity> T getLive(Class<T> type) {
        ArrayList<BaseActivity> list = WeiXiaoApplication.getArrayList();
        for (int i = list.size() - 1; i >= 0; i--) {
            BaseActivity activity = list.get(i);
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return type.cast(activity);
            }
        }
        return null;
    }
}
