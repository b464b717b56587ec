/*
 * Small helpers: rounding an amount to a whole-number string, converting dp to pixels, checking
 * storage and network, and a watcher that limits a price field to two decimals.
 */
package com.teldelor.weixiao.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CommonUtils {

    //金额(分)转成不带小数的字符串, 如 1250.0 -> "1250"
    public static String DoubleToString(double value) {
        // Math.round rounds half up to a long, so 1249.5 gives "1250" and 1249.4 gives "1249".
        return String.valueOf(Math.round(value));
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //金额输入框: 最多两位小数, 以 "." 开头时补 "0"
    public static void setPricePoint(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Counts the characters after the first dot, so "3.456" has three and is cut to
                // "3.45". The setText call runs this watcher again, and that pass finds nothing
                // more to change.
                if (text.contains(".") && text.length() - 1 - text.indexOf(".") > 2) {
                    text = text.substring(0, text.indexOf(".") + 3);
                    editText.setText(text);
                    // Puts the cursor at the end after the text is replaced.
                    editText.setSelection(text.length());
                }
                if (text.startsWith(".")) {
                    // ".5" becomes "0.5".
                    text = "0" + text;
                    editText.setText(text);
                    editText.setSelection(text.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
