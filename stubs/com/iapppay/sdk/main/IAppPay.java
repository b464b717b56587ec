// Stand-in for the iapppay SDK's IAppPay: no iapppay here, so every payment comes back unpaid (result code 3).
package com.iapppay.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    /** Result code of a payment that was not made. */
    private static final int PAY_FAIL = 3;

    public static void init(Activity activity, int screenOrientation, String appId) {
    }

    /** Answers once on the main thread, as upstream does after its payment screen closes. */
    public static void startPay(Activity activity, final String params, final IPayResultCallback callback, int code) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onPayResult(PAY_FAIL, null, "支付未完成"));
    }
}
