package com.teldelor.weixiao.event.im;

import android.content.Context;

/**
 * The IM settings model of the app.
 */
public class DefaultHXSDKModel extends HXSDKModel {
    public DefaultHXSDKModel(Context context) {
    }
}
