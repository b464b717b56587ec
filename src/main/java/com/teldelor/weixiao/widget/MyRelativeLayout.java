/*
 * drawableStateChanged runs on each change of pressed state. The row's alpha, which also applies
 * to its children, drops to 0.6 while pressed and returns to 1 otherwise.
 */
package com.teldelor.weixiao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Clickable row that dims while pressed.
 */
public class MyRelativeLayout extends RelativeLayout {

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.6f : 1f);
    }
}
