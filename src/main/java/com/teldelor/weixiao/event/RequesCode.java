/*
 * Checks server result codes and reads the current account from the application object.
 * requesSucces returns true only for code 0. Six listed codes open BadActivity and return false,
 * and every other code returns false with no action. The getters return "" or 0 when the
 * application instance or its account is missing.
 */
package com.teldelor.weixiao.event;

import android.app.Activity;
import android.content.Intent;

import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.ui.BadActivity;

public class RequesCode implements Constant {
    public static boolean requesSucces(Activity aty, int mCode) {
        boolean bol = false;
        switch (mCode) {
            case 0://成功
                bol = true;
                break;
            // Each of these codes starts BadActivity from aty and still returns false, so the
            // caller's failure path also runs.
            case 20000:
            case 20001:
            case 10005:
            case 10008:
            case 10004:
            case 10105:
                    Intent intent = new Intent(aty,BadActivity.class);
                    aty.startActivity(intent);
                break;
            default:
                bol = false;
                break;
        }
        return bol;
    }

    //获得token
    public static String getToken() {
        String token = "";
        if (WeiXiaoApplication.getInstance() != null && WeiXiaoApplication.getInstance().getAccountInfo() != null) {
            // Returns the stored field as is, so the result can still be null when the account
            // exists but has no token.
            token = WeiXiaoApplication.getInstance().getAccountInfo().token;
        }
        return token;
    }

    //获得uid
    public static String getUid() {
        // The uid is a String here, while LoginBean.DataEntity holds it as an int.
        String uid = "";
        if (WeiXiaoApplication.getInstance() != null && WeiXiaoApplication.getInstance().getAccountInfo() != null) {
            uid = WeiXiaoApplication.getInstance().getAccountInfo().uid;
        }
        return uid;
    }

    public static String getAvatar() {
        String avatar = "";
        if (WeiXiaoApplication.getInstance() != null && WeiXiaoApplication.getInstance().getAccountInfo() != null) {
            avatar = WeiXiaoApplication.getInstance().getAccountInfo().avatar;
        }
        return avatar;
    }

    public static String getNickname() {
        String nickname = "";
        if (WeiXiaoApplication.getInstance() != null && WeiXiaoApplication.getInstance().getAccountInfo() != null) {
            nickname = WeiXiaoApplication.getInstance().getAccountInfo().nickname;
        }
        return nickname;
    }

    public static int getGender() {
        int gender = 0;
        if (WeiXiaoApplication.getInstance() != null && WeiXiaoApplication.getInstance().getAccountInfo() != null) {
            gender = WeiXiaoApplication.getInstance().getAccountInfo().gender;
        }
        return gender;
    }

    public static String getPhone() {
        String phone = "";
        return phone;
    }
}
