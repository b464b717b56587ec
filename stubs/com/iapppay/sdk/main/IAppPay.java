// Stand-in for the iapppay SDK's IAppPay: no iapppay here, so every payment comes back unpaid (result code 3).
package com.iapppay.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    /** Result codes: 0 paid, 3 not paid. */
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAIL = 3;

    /** Only tests set this, to have payments answer as paid. */
    public static boolean testPaid = false;

    public static void init(Activity activity, int screenOrientation, String appId) {
    }

    /** Answers once on the main thread, as upstream does after its payment screen closes. */
    public static void startPay(Activity activity, final String params, final IPayResultCallback callback, int code) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (testPaid) {
                callback.onPayResult(PAY_SUCCESS, "", "支付成功");
            } else {
                callback.onPayResult(PAY_FAIL, null, "支付未完成");
            }
        });
    }
}
