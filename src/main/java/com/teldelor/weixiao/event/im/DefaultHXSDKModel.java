package com.teldelor.weixiao.event.im;

import android.content.Context;

/**
 * The IM settings model of the app.
 */
public class DefaultHXSDKModel extends HXSDKModel {
    protected Context context;

    public DefaultHXSDKModel(Context context) {
        this.context = context;
    }
}
