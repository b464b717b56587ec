/*
 * Uses the right compound-drawable slot as a clear button. A drawable from the layout is kept for
 * reuse, and the platform clear icon is used otherwise. The text watcher and focus changes show or
 * hide the button by putting it into or taking it out of that slot. onTouchEvent tests a release
 * against the slot's area and empties the field.
 */
package com.teldelor.weixiao.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its right end, shown while the field has focus and text. A tap
 * on it empties the field.
 */
public class ClearEditText extends EditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout's right drawable is used when it sets one.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // 20 dp in pixels. Bounds must be set because setCompoundDrawables draws with each
        // drawable's own bounds.
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        clearDrawable.setBounds(0, 0, size, size);
        // Hidden at the start, since the field has no focus yet.
        setClearIconVisible(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked only while focused, so text set in an unfocused field leaves the button
                // hidden.
                if (hasFocus()) setClearIconVisible(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // Focus is followed here rather than through a focus listener, which the screen sets itself.
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus hides the button; gaining focus shows it if there is text.
        setClearIconVisible(focused && getText().length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The slot is empty while the button is hidden, so taps then go to the normal EditText
        // handling. Only the release is tested; down and move events pass through.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            float x = event.getX();
            // The band between the total right padding and the plain right padding holds the
            // drawable and its gap. With width 300, padding 10 and total padding 40, a release
            // with x between 260 and 290 clears the field.
            if (x > getWidth() - getTotalPaddingRight() && x < getWidth() - getPaddingRight()) {
                // The text watcher then sees length 0 and hides the button.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        // Swaps only the right slot and keeps the other three drawables.
        setCompoundDrawables(d[0], d[1], visible ? clearDrawable : null, d[3]);
    }
}
