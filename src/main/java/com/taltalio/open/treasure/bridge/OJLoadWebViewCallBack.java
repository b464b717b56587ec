/*
 * Declares four notifications of a web page load: start, finish with the page title, progress, and
 * a load error with its details.
 */
package com.taltalio.open.treasure.bridge;

import android.webkit.WebView;

/**
 * 夺宝页面加载过程的回调
 */
public interface OJLoadWebViewCallBack {
    void onPageStarted();

    void onPageFinished(String title);

    void onProgressChanged(int newProgress);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
}
