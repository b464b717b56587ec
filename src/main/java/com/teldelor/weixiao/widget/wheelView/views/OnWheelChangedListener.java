package com.teldelor.weixiao.widget.wheelView.views;

/**
 * Called when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
