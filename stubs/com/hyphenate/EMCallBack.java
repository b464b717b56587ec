// Stand-in for the Hyphenate IM SDK's EMCallBack (the outcome of login).
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);
}
