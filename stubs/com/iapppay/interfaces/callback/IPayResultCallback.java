// Stand-in for the iapppay SDK's IPayResultCallback (the outcome of a payment).
package com.iapppay.interfaces.callback;

public interface IPayResultCallback {
    void onPayResult(int resultCode, String signValue, String resultInfo);
}
