/*
 * Declares two share hooks, each receiving the share details as a JSONObject.
 */
package com.taltalio.open.treasure.bridge;

import org.json.JSONObject;

/**
 * 网页请求分享：shareInfo 直接分享，shareIconInfo 显示分享按钮
 */
public interface OJShareCallBack {
    void shareInfo(JSONObject info);

    void shareIconInfo(JSONObject info);
}
