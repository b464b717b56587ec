/*
 * Throttles a recurring report with a timestamp kept in the CacheUtil preferences file, formats
 * fen amounts as yuan with BigDecimal, and offers MD5 hex, string reversal and a coloured text
 * span.
 */
package com.teldelor.weixiao.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Locale;

public class ToolUtil {
    //启动上报的最小间隔
    private static final long REPORT_INTERVAL = 30 * 60 * 1000L;
    private static final String KEY_LAST_TIME = "last_pause_time";

    //上报时间到了吗: 没有保存过时间, 或者距保存的时间已过 REPORT_INTERVAL
    public static boolean baoshuTime(Context context) {
        // Reads the same file as CacheUtil. A value of 0 means no time was ever saved. A time
        // saved 10 minutes ago gives false and one saved 30 minutes ago gives true. If the clock
        // is set back, the difference is negative and stays false until it catches up.
        long last = CacheUtil.prefs(context).getLong(KEY_LAST_TIME, 0);
        return last == 0 || System.currentTimeMillis() - last >= REPORT_INTERVAL;
    }

    public static void saveCurrentTime(Context context) {
        // Stores the reference time that baoshuTime measures from.
        CacheUtil.prefs(context).edit().putLong(KEY_LAST_TIME, System.currentTimeMillis()).apply();
    }

    //金额(分) -> 元; false: 两位小数 "12.50", true: 去掉末尾的 0 "12.5"
    public static String formatPicType(double fen, boolean trimZeros) {
        // BigDecimal.valueOf throws on NaN or infinity, so those amounts are treated as 0.
        if (Double.isNaN(fen) || Double.isInfinite(fen)) fen = 0;
        // movePointLeft(2) divides by 100, and half-up rounding to two places settles fractions of
        // a fen: 1250 gives 12.50 and 1234.5 gives 12.345, then 12.35.
        BigDecimal yuan = BigDecimal.valueOf(fen).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (trimZeros) {
            // Zero returns "0" directly. Otherwise 12.50 gives "12.5", and 100000 fen gives
            // "1000", where toPlainString prevents "1E+3".
            return yuan.compareTo(BigDecimal.ZERO) == 0 ? "0" : yuan.stripTrailingZeros().toPlainString();
        }
        return yuan.toPlainString();
    }

    public static String md5(String s) {
        try {
            // UTF-8 bytes give a 16-byte digest and so 32 lowercase hex characters. The mask
            // passes each byte as 0 to 255 so it prints as exactly two digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null input throws inside the try and also returns "".
            return "";
        }
    }

    public static String reverse(String s) {
        return s == null ? "" : new StringBuilder(s).reverse().toString();
    }

    //text 的 [start, end) 用 color 显示
    public static void spannerTextString(TextView textView, String text, int color, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // start and end must lie within the text, or setSpan throws. EXCLUSIVE_EXCLUSIVE leaves
        // text typed at either edge uncoloured.
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }
}
