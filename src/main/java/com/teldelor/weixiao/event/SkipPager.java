package com.teldelor.weixiao.event;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span of FormatContent: a tap opens the link in the app (inner://) or in WebActivity.
 */
public class SkipPager extends ClickableSpan {
    private String url;
    private Context context;

    public SkipPager(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        // A context that is not a screen needs a new task to start one.
        InnerAndHttp.innerOrHttp(context, url, !(context instanceof Activity));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // FormatContent sets the link colour itself; only the underline is dropped.
        ds.setUnderlineText(false);
    }
}
