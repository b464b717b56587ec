// Stand-in for the Umeng push SDK's UmengRegistrar: there is no push registration, so the device token is empty.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    public static String getRegistrationId(Context context) {
        return "";
    }
}
