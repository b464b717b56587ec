/*
 * Declares one callback for a failed request, carrying an integer code and a message.
 */
package com.taltalio.open.treasure.bridge;

/**
 * 夺宝接口请求失败的回调（不在主线程）
 */
public interface OJRequestFailCallBack {
    void onRequestFail(int code, String msg);
}
