package com.teldelor.weixiao.widget.wheelView.views;

/**
 * Called when a wheel starts moving and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
