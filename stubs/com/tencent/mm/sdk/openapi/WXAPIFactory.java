// Stand-in for the WeChat SDK's WXAPIFactory: WeChat is not installed here, so no payment request is sent (unpaid).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    /** Only tests set this, to have WeChat count as installed and take payment requests. */
    public static boolean testPaid = false;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                return testPaid;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return testPaid;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
