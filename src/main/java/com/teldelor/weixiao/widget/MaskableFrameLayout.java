package com.teldelor.weixiao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame of the full-screen overlays (ad, red packet); the screens animate it as a whole.
 */
public class MaskableFrameLayout extends FrameLayout {

    public MaskableFrameLayout(Context context) {
        super(context);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
