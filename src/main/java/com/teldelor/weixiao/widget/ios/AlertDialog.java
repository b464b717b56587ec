/*
 * Builds a centered confirm dialog in code. builder() creates every view hidden and creates the
 * Dialog, so it must run before the setters and show(). setTitle, setMsg and the two button
 * setters fill in text and make their view visible; anything never set stays hidden. show() uses
 * those visibilities to decide whether the divider between the buttons appears and whether the
 * message gets extra padding, then shows the dialog. Each button click runs its listener first and
 * then dismisses.
 */
package com.teldelor.weixiao.widget.ios;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * iOS-style confirm dialog: title, message and up to two buttons. A button click runs its
 * listener and closes the dialog. Use: new AlertDialog(ctx).builder().setMsg(..)
 * .setPositiveButton(..).setNegativeButton(..).show().
 */
public class AlertDialog {
    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private TextView btn_neg;
    private TextView btn_pos;
    /**
     * Vertical divider between the two buttons; show() makes it visible only when both buttons are
     * set.
     */
    private View line_buttons;
    /**
     * Screen density, used by dp() to turn dp sizes into pixels.
     */
    private float density;

    public AlertDialog(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The panel stacks the title, the message, a horizontal divider and a row holding two
     * equal-weight buttons.
     */
    public AlertDialog builder() {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(10));
        panel.setBackgroundDrawable(bg);

        txt_title = text(18, Color.BLACK);
        txt_title.setTypeface(Typeface.DEFAULT_BOLD);
        txt_title.setPadding(dp(16), dp(16), dp(16), 0);
        txt_msg = text(15, 0xFF333333);
        txt_msg.setPadding(dp(16), dp(12), dp(16), dp(16));
        panel.addView(txt_title, matchWrap());
        panel.addView(txt_msg, matchWrap());

        View line = new View(context);
        line.setBackgroundColor(0xFFDDDDDD);
        panel.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        btn_neg = text(17, 0xFF037BFF);
        btn_pos = text(17, 0xFF037BFF);
        btn_pos.setTypeface(Typeface.DEFAULT_BOLD);
        line_buttons = new View(context);
        line_buttons.setBackgroundColor(0xFFDDDDDD);
        // Zero width with weight 1 splits the row evenly between the visible buttons. A GONE
        // button takes no space, so a single button fills the whole row.
        buttons.addView(btn_neg, new LinearLayout.LayoutParams(0, dp(46), 1));
        buttons.addView(line_buttons, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        buttons.addView(btn_pos, new LinearLayout.LayoutParams(0, dp(46), 1));
        panel.addView(buttons, matchWrap());

        // All four views start hidden, and each setter below makes its own view visible.
        txt_title.setVisibility(View.GONE);
        txt_msg.setVisibility(View.GONE);
        btn_neg.setVisibility(View.GONE);
        btn_pos.setVisibility(View.GONE);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The width is 80% of the screen width; for example, a 1080-pixel screen gives
        // (int)(864.0) = 864 pixels.
        dialog.setContentView(panel, new ViewGroup.LayoutParams(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent window background lets the rounded white panel show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public AlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(btn_pos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    /**
     * Calling a setter twice for the same button replaces its text and its click handler. The
     * listener receives the button view as its argument.
     */
    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed, and a null listener only
                // dismisses.
                if (listener != null) listener.onClick(v);
                dialog.dismiss();
            }
        });
    }

    public void show() {
        // For example, if only setPositiveButton was called, btn_neg stays GONE, so the divider is
        // hidden and btn_pos takes the full row.
        line_buttons.setVisibility(btn_pos.getVisibility() == View.VISIBLE
                && btn_neg.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // With a message but no title, the message padding grows from 12dp top and 16dp bottom to
        // 20dp on each side.
        if (txt_title.getVisibility() != View.VISIBLE && txt_msg.getVisibility() == View.VISIBLE) {
            txt_msg.setPadding(dp(16), dp(20), dp(16), dp(20));
        }
        dialog.show();
    }

    private TextView text(int sp, int color) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel; at density 1.5, dp(10) = (int)(15.0 + 0.5) = 15.
        return (int) (dp * density + 0.5f);
    }
}
