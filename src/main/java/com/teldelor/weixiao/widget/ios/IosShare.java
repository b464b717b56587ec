/*
 * Opens a share action sheet as soon as it is constructed, or shows only a toast when the bean is
 * null. The first two items build plain text from the bean's fields with join() and pass it to
 * share(), which launches the system chooser for an ACTION_SEND text intent. The third item puts
 * the url on the clipboard and confirms with a toast. The activity and bean fields hold what
 * share() reads after the constructor returns.
 */
package com.teldelor.weixiao.widget.ios;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.teldelor.weixiao.domian.ShareBean;

/**
 * Share sheet, shown by the constructor. Sharing goes through the system share chooser; the link
 * can also be copied. With no bean (share data not loaded yet) only a hint is shown.
 */
public class IosShare {
    private Activity activity;
    private ShareBean bean;

    public IosShare(Activity activity, ShareBean bean) {
        this.activity = activity;
        this.bean = bean;
        if (bean == null) {
            Toast.makeText(activity, "分享内容还没有准备好，请稍后", Toast.LENGTH_SHORT).show();
            // Returning here means no sheet is built, so nothing below reads fields of a null
            // bean.
            return;
        }
        new ActionSheetDialog(activity).builder()
                .setTitle("分享到")
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("发送给朋友", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Sends the title, brief and url one per line, skipping any part that is
                        // null or empty.
                        share(join(bean.title, bean.brief, bean.url));
                    }
                })
                .addSheetItem("分享到朋友圈", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Passes null as the middle part, so the text is timelineContent followed
                        // by the url.
                        share(join(bean.timelineContent, null, bean.url));
                    }
                })
                .addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip carries the url alone, under the label "url".
                        clipboard.setPrimaryClip(ClipData.newPlainText("url", bean.url));
                        Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Both share items use the bean title as the subject, including the timeline text that
        // leaves it out of the body.
        intent.putExtra(Intent.EXTRA_SUBJECT, bean.title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * Joins the non-empty parts with newlines, without a leading or trailing one. For example,
     * join("A", null, "C") gives "A\nC", and three empty parts give "".
     */
    private static String join(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{a, b, c}) {
            if (s != null && s.length() > 0) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
