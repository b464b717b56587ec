// Stand-in for the Alipay SDK's PayTask: no Alipay here, so every payment comes back unpaid (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Answers at once (upstream blocks until its payment screen closes), in Alipay's result format. */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
