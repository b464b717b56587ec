/*
 * Sets text on a TextView. HTML anchors become clickable spans that open through SkipPager and are
 * tinted with the colorLine color.
 */
package com.teldelor.weixiao.event;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.teldelor.weixiao.R;

public class FormatContent {
    public static void FormatText(Context context, final String text, TextView tx) {


        // Plain text skips HTML parsing entirely. text must not be null, since indexOf is called
        // on it.
        if (text.indexOf("</a>") == -1) {
            tx.setText(text);
        } else {
            // Without LinkMovementMethod, the view would not deliver taps to the spans.
            tx.setMovementMethod(LinkMovementMethod.getInstance());
            // Newlines become <br/> because HTML parsing collapses them into spaces.
            Spanned spanned = Html.fromHtml(text.replaceAll("\\n", "<br/>"));

            if (spanned instanceof Spannable) {
                int end = spanned.length();
                URLSpan[] urlSpans = spanned.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder styles = new SpannableStringBuilder(spanned);
                // Clearing drops every span from the parsed HTML, including bold or italic, so
                // only the link and color spans added below remain. Positions are read from the
                // original spanned, which still has its spans.
                styles.clearSpans();//should clear old spans

                for (URLSpan span : urlSpans) {
                    SkipPager myURLSpan = new SkipPager(span.getURL(), context);
                    styles.setSpan(myURLSpan, spanned.getSpanStart(span),
                            spanned.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    styles.setSpan(new ForegroundColorSpan(context.getResources()
                                    .getColor(R.color.colorLine)),
                            spanned.getSpanStart(span), spanned.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tx.setText(styles);
            }

        }

    }
}
