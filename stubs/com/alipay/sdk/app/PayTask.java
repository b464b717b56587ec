// Stand-in for the Alipay SDK's PayTask: no Alipay here, so every payment comes back unpaid (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Only tests set this, to have payments answer as paid (resultStatus 9000). */
    public static boolean testPaid = false;

    public PayTask(Activity activity) {
    }

    /** Blocking, like upstream; answers in Alipay's result format. */
    public String pay(String orderInfo) {
        if (testPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
