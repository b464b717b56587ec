/*
 * Posts each toast to a handler on the main looper, because a toast needs a looper thread. If the
 * application instance is not yet set, the toast is dropped without notice.
 */
package com.teldelor.weixiao.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.teldelor.weixiao.application.WeiXiaoApplication;

/**
 * Toast, shown with the application context on the main thread (callable from any thread).
 */
public class T {

    public static void show(String msg) {
        toast(msg, false);
    }

    public static void showCenter(String msg) {
        toast(msg, true);
    }

    private static void toast(final String msg, final boolean center) {
        final WeiXiaoApplication app = WeiXiaoApplication.getInstance();
        if (app == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(app, msg, Toast.LENGTH_SHORT);
                // With zero offsets, the centered toast sits in the middle of the screen.
                if (center) toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
