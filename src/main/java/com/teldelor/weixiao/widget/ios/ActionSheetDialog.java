/*
 * Builds a bottom-anchored action sheet in code, with no layout resources. builder() creates the
 * rounded panel, a hidden title, a separate cancel button and the Dialog, so it must be called
 * before any setter or show(). setTitle, setCancelable and setCanceledOnTouchOutside change those
 * views and the dialog directly, while addSheetItem only queues item views in a list. show() then
 * places the queued items in the panel with separator lines and empties the queue before showing
 * the dialog. A click on any item or on cancel dismisses the dialog.
 */
package com.teldelor.weixiao.widget.ios;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * iOS-style action sheet at the bottom of the screen: an optional title, the items, and a cancel
 * button. Use: new ActionSheetDialog(ctx).builder().setTitle(..).addSheetItem(..).show().
 */
public class ActionSheetDialog {

    /**
     * This is the only callback an item has, and it runs after the sheet has already been
     * dismissed.
     */
    public interface OnSheetItemClickListener {
        /**
         * which: index of the item, 0 for the first one added.
         */
        void onClick(int which);
    }

    /**
     * Back is the only color on offer, and addSheetItem also falls back to it when given null.
     */
    public enum SheetItemColor {
        Back(0xFF000000);

        /**
         * ARGB text color, which addSheetItem reads directly because the enclosing class may
         * access this private field.
         */
        private int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    private Context context;
    private Dialog dialog;
    private LinearLayout panel;
    private TextView txt_title;
    /**
     * Holds items that have been added but not yet placed in the panel; show() moves them into the
     * panel and then clears this list.
     */
    private List<TextView> items = new ArrayList<TextView>();
    /**
     * Screen density, read once so that dp() can convert sizes to pixels.
     */
    private float density;

    public ActionSheetDialog(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The outer root holds two siblings: the rounded panel with the title and items, and the
     * cancel button below it. They are separated by an 8dp margin, and the root is padded 8dp from
     * the screen edges.
     */
    public ActionSheetDialog builder() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        root.setPadding(pad, pad, pad, pad);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundDrawable(rounded());
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        txt_title = new TextView(context);
        txt_title.setGravity(Gravity.CENTER);
        txt_title.setTextColor(Color.GRAY);
        txt_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txt_title.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Stays hidden until setTitle is called; show() checks this visibility to decide whether
        // the first item needs a separator above it.
        txt_title.setVisibility(View.GONE);
        panel.addView(txt_title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = button("取消", 0xFF037BFF);
        // Gets its own rounded background, so it appears as a separate card below the panel.
        cancel.setBackgroundDrawable(rounded());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog; no item listener is told.
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        cancelParams.topMargin = dp(8);
        root.addView(cancel, cancelParams);

        dialog = new Dialog(context);
        // FEATURE_NO_TITLE has to be requested before setContentView, as the platform requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The transparent window background lets the rounded cards and the root padding show
        // instead of the default dialog frame. Gravity BOTTOM with MATCH_PARENT width pins the
        // sheet across the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * A click on the item closes the sheet, then calls listener (may be null).
     */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
                                          final OnSheetItemClickListener listener) {
        // The index is the list size before adding, so the first item gets 0. Because show()
        // clears the list, items added after a show would start again at 0.
        final int which = items.size();
        // A null color falls back to Back.
        TextView item = button(text, (color == null ? SheetItemColor.Back : color).color);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) listener.onClick(which);
            }
        });
        items.add(item);
        return this;
    }

    public void show() {
        for (int i = 0; i < items.size(); i++) {
            // A separator goes before every item except the first, and also before the first one
            // when the title is visible. For example, a title plus three items gives three lines,
            // while three items with no title give two.
            if (i > 0 || txt_title.getVisibility() == View.VISIBLE) {
                View line = new View(context);
                line.setBackgroundColor(0xFFDDDDDD);
                panel.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            panel.addView(items.get(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        // Clearing the list means a second show() does not add the same items twice; the views
        // already placed stay in the panel.
        items.clear();
        dialog.show();
    }

    private TextView button(String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setClickable(true);
        return view;
    }

    private GradientDrawable rounded() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        return bg;
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel. At density 2.75, dp(8) = (int)(22.0 + 0.5) = 22 and dp(12)
        // = (int)(33.5) = 33.
        return (int) (dp * density + 0.5f);
    }
}
