/*
 * Runs a phone-number login screen. The user enters an 11-character phone number and requests a
 * verification code, which disables the send button for a 60-second countdown driven by Handler
 * message 4. The user then submits the phone and a code of at least 4 characters, with signed
 * public parameters, through NetUtils. The registered listener passes the login endpoint's reply
 * to parseLoad on the UI thread. parseLoad stores the account and leaves by one of three routes: a
 * result for the caller, a web page named in the static CacheUtil fields, or closeCurrActivity.
 * Intent extras read in initDate choose the title, the switch_type sent and the exit route.
 */
package com.teldelor.weixiao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.PhoneInfo;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.utils.ToolUtil;
import com.hyphenate.chat.EMClient;
import com.taltalio.open.treasure.view.OpenJoy;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
        RequesPath, CacheType, Constant {

    private EditText ed_phone;
    private EditText ed_verify;
    private TextView btn_verify;
    private TextView tv_title;
    private TextView btn_login;
    private TextView tv_agreement;
    private ImageView iv_back;
    private ImageView iv_icon, iv_login;
    private InputMethodManager imm;
    private RelativeLayout rl_login;

    /**
     * Set by verifyPhoneNumber on every call and read straight after it, so it reflects only the
     * latest check.
     */
    private boolean isPhoneNumber = false;
    private boolean isVerify = false;
    /**
     * True from a code request until the countdown reaches zero; the click handler checks it so
     * repeat taps cannot send another request.
     */
    private boolean isGetCode = false;
    /**
     * Seconds left in the countdown, set to 60 by TestGetCode.
     */
    private int mRequesTime = 0;

    /**
     * Both requests share this map, and setSomeParam or setLoginParam rebuilds it just before each
     * send.
     */
    private HashMap<String, String> map;
    private NetUtils mNetUtils;
    /**
     * Counts down one step per second. From 60 it shows 60 and posts the next tick in 1 s, and so
     * on to 1. About 60 s after the start the else branch restores the text and re-enables the
     * button. Removing pending 4s before posting keeps at most one tick queued.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                if (mRequesTime > 0) {
                    btn_verify.setText("重新发送" + mRequesTime + "秒");
                    mRequesTime--;
                    mHandler.removeMessages(4);
                    mHandler.sendEmptyMessageDelayed(4, 1000);
                } else {
                    btn_verify.setText(R.string.restartsend);
                    btn_verify.setEnabled(true);
                    mHandler.removeMessages(4);
                    isGetCode = false;
                }
            }
        }
    };


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Tapping the background layout only dismisses the keyboard.
                case R.id.rl_login:
                    hideKeyboard(v);
                    break;
                case R.id.tv_agreement:
                    InnerAndHttp.startHtml(LoginActivity.this, "http://points.app.example/doc/duty");
                    break;
                case R.id.btn_login:
                    LoginApp();
                    hideKeyboard(v);
                    break;
                case R.id.btn_verify:
                    // Second guard next to the disabled button, so no new code is sent while a
                    // countdown runs.
                    if (!isGetCode) {
                        TestGetCode();
                    }

                    break;

                case R.id.iv_back:
                    // cancelCallback is a static path that another screen may leave behind; if one
                    // is set, back opens it in WebActivity instead of just closing.
                    if (!TextUtils.isEmpty(CacheUtil.cancelCallback)) {
                        startHtml(CacheUtil.cancelCallback);
                        CacheUtil.cancelCallback = "";
                        CacheUtil.loadSuccesWill = "";
                    } else {
                        finish();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    private boolean isExit = false;

    /**
     * NetUtils reports both the code request and the login request here, but only the login reply
     * is parsed; the code reply is only logged.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {

        @Override
        public void onResponseSucceed(final String result, final String url,
                                      int code) {

            SomeDrawable.dismissProgress(LoginActivity.this);
            L.e(url);
            L.e(result);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Matches the exact URL string passed in LoginApp, so the two must change
                    // together.
                    if ("https://api.app.example/auth/account/phone".equals(url)) {
                        parseLoad(result);
                    }
                }
            });

        }

        @Override
        public void onResponseFailure(String result, String url,
                                      final int code) {
            L.e(url);
            L.e(result);
            L.e(code + "  ");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    SomeDrawable.dismissProgress(LoginActivity.this);

                }
            });
        }
    };

    private void hideKeyboard(View v) {

        // imm is set in initDate, so this needs initDate to have run.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    //系统直接关闭这个页面
    private void closeCurrActivity() {

        // is_need_back returns RESULT_OK with an empty intent. is_need_opnen_my calls
        // SomeDrawable.backMainPager(4) and does not finish here. Otherwise the screen just
        // closes.
        if (isHuiDiao) {
            Intent data = new Intent();
            // 结果码
            setResult(RESULT_OK, data);
            finish();
        } else {
            if (isNeedOpen) {
                SomeDrawable.backMainPager(4);
            } else {
                finish();
            }

        }
    }


    private void parseLoad(String result) {

        JSONObject jsonObject, jsonobject2;
        try {
            jsonObject = new JSONObject(result);
            // optInt yields 0 when "code" is absent, so such a reply takes the success branch.
            if (jsonObject != null && jsonObject.optInt("code") == 0) {
                CacheUtil.putString(this,
                        "huowuweixiaoLoadUserInfo", result);
                // The cached profile is the former account's.
                CacheUtil.putString(this, "huowuweixiaoUserInfo", "");

                // The previous chat session is logged out here, before ChatEvent.loainIm logs in
                // the new uid below.
                OpenJoy.clear(this);
                EMClient.getInstance().logout(true);

                // Without a "data" object no account is stored, but the routing at the end of this
                // branch still runs.
                jsonobject2 = jsonObject.optJSONObject("data");
                if (jsonobject2 != null) {
                    // Each field uses opt*, so missing keys become "" or 0 instead of throwing.
                    AccountBean mAccount = new AccountBean();
                    mAccount.uid = jsonobject2.optString("uid");
                    mAccount.token = jsonobject2.optString("token");
                    mAccount.auth_code = jsonobject2.optString("auth_code");
                    mAccount.gender = jsonobject2.optInt("gender");
                    mAccount.mrcert = jsonobject2.optInt("mrcert");
                    mAccount.location = jsonobject2.optString("location");
                    mAccount.nickname = jsonobject2.optString("nickname");
                    mAccount.level = jsonobject2.optInt("level");
                    mAccount.signature = jsonobject2.optString("signature");
                    mAccount.cash = jsonobject2.optString("cash");
                    mAccount.inflation_cash = jsonobject2.optString("inflation_cash");
                    mAccount.frozen_cash = jsonobject2.optString("frozen_cash");
                    mAccount.drawal = jsonobject2.optString("drawal");
                    mAccount.createtime = jsonobject2.optLong("createtime");
                    mAccount.avatar = jsonobject2.optString("avatar");
                    mAccount.status = jsonobject2.optInt("status");
                    mAccount.birth_date = jsonobject2.optString("birth_date");
                    mAccount.height = jsonobject2.optString("height");
                    mAccount.weight = jsonobject2.optString("weight");
                    mAccount.skills = jsonobject2.optString("skills");
                    // 登陆im
                    ChatEvent.loainIm(mAccount.uid);
                    WeiXiaoApplication.getInstance().setAccountInfo(mAccount);
                    // bingPhone comes from the "bingp_hone" extra; in that case the entered phone
                    // goes back to the caller as "phone_number".
                    if (bingPhone) {
                        Intent data = new Intent();
                        data.putExtra("phone_number", ed_phone.getText()
                                .toString());
                        setResult(RESULT_OK, data);
                    }
                    // finish only schedules the close; the routing below still runs in this call,
                    // so a loadSuccesWill path still opens WebActivity.
                    finish();
                    T.showCenter("绑定成功");
                }
                // loadSuccesWill is a static path set elsewhere; if it is empty the screen exits
                // through closeCurrActivity, otherwise that page opens.
                if (TextUtils.isEmpty(CacheUtil.loadSuccesWill)) {
                    closeCurrActivity();
                } else {
                    startHtml(CacheUtil.loadSuccesWill);
                }

            } else {
                // The server's "msg" is shown as a toast for any nonzero code.
                JSONObject jsonObject2 = new JSONObject(result);
                String msg = jsonObject2.optString("msg");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showCenter("登录失败");
        }
    }

    private void TestGetCode() {
        // The countdown starts as soon as the request is sent, whatever the server later answers.
        verifyPhoneNumber();
        if (isPhoneNumber) {
            setSomeParam();

            // Re-enabled only by the handler's else branch when the countdown ends.
            btn_verify.setEnabled(false);
            mNetUtils.requestHttpClient("https://api.app.example/auth/account/phone-verification-code", map);
            isGetCode = true;
            mRequesTime = 60;
            mHandler.sendEmptyMessage(4);

        }
    }

    private void setSomeParam() {
        // Public parameters come from SetPublicParam, then the phone and send_type are added.
        map = SetPublicParam.getInstance().setSomeParam(this);
        map.put("phone", ed_phone.getText().toString());
        map.put("send_type", "1");
    }

    private void verifyPhoneNumber() {
        String phoneNumber = ed_phone.getText().toString();
        // Only the length is checked: any 11 characters pass. getText().toString() does not return
        // null, so the null test never decides the result.
        if (phoneNumber != null && phoneNumber.length() == 11) {
            isPhoneNumber = true;
        } else {
            isPhoneNumber = false;
            Toast.makeText(this, "请输入正确的手机号码",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // 验证验证码
    private void verifyNumber() {
        String verifyNumber = ed_verify.getText().toString();
        // At least 4 characters, with no upper limit and no check on content.
        if (verifyNumber != null && verifyNumber.length() >= 4) {
            isVerify = true;
        } else {
            isVerify = false;
            Toast.makeText(this, "请输入正确的验证码",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void LoginApp() {
        // Both checks always run, so two toasts can appear when both fields are wrong. The request
        // goes out only when both flags are true.
        verifyNumber();
        verifyPhoneNumber();
        if (isPhoneNumber) {
            if (isVerify) {
                setLoginParam();
                mNetUtils.requestHttpClient("https://api.app.example/auth/account/phone", map);
                // Progress is dismissed by either listener callback or by onResume.
                SomeDrawable.showProgress(this);
            }
        }
    }

    private void setLoginParam() {
        String token = "";
        map = SetPublicParam.getInstance().setSomeParam(this);
        // station and an empty visitor_token are sent on every login.
        map.put("station", "86");
        map.put("visitor_token", token);
        map.put("phone", ed_phone.getText().toString());
        map.put("code", ed_verify.getText().toString());

        // 签名: md5(反转的 "IMEI,版本名" + 盐)
        String sign = PhoneInfo.getIMEIInfo(this) + ","
                + PhoneInfo.getVersionName(this);
        // For IMEI "123" and version "2.1" the joined string is "123,2.1", reversed "1.2,321",
        // then the salt is appended and the result is MD5-hashed.
        map.put("sign", ToolUtil.md5(ToolUtil.reverse(sign)
                + "<SIGN_SALT>"));
        map.put("user_info[nickname]", "");
        map.put("user_info[avatar]", "");
        map.put("user_info[gender]", "");
        // switch_type is the intent extra read in initDate, 0 by default.
        map.put("switch_type", "" + switch_type);
    }


    private boolean isOpenWeiXin = false;
    private IWXAPI api;
    private boolean isSelecy = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Order matters: setListener registers on mNetUtils, which initDate creates.
        initView();
        initDate();
        setListener();
    }


    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            isExit = false;
        }

    };

    private int switch_type = 0;
    private boolean bingPhone = false;

    private void initDate() {
        // The extra keys must match what callers send, spelled exactly as here. A switch_type of 0
        // gives the bind-phone title; any other value gives the switch-account title.
        switch_type = getIntent().getIntExtra("switch_type", 0);
        bingPhone = getIntent().getBooleanExtra("bingp_hone", false);

        if (switch_type == 0) {
            tv_title.setText("绑定手机");
        } else {
            tv_title.setText("切换账号");
        }
        iv_back.setVisibility(View.VISIBLE);
        mNetUtils = new NetUtils(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        isHuiDiao = getIntent().getBooleanExtra("is_need_back", false);
        isNeedOpen = getIntent().getBooleanExtra("is_need_opnen_my", false);
    }


    private boolean isHuiDiao = false;
    private boolean isNeedOpen = false;

    private void startHtml(String path) {
        // Both static paths are cleared before leaving, so neither is reused by a later login or
        // back press. The path is passed as "requestType".
        CacheUtil.cancelCallback = "";
        CacheUtil.loadSuccesWill = "";
        Intent in = new Intent(this, WebActivity.class);
        in.putExtra("requestType", path);
        startActivity(in);
        finish();
    }

    private void setListener() {
        btn_verify.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);
        btn_login.setOnClickListener(mOnClickListener);
        iv_login.setOnClickListener(mOnClickListener);
        tv_agreement.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        rl_login.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a progress dialog still showing after a return from another screen.
        SomeDrawable.dismissProgress(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        SomeDrawable.dismissProgress(this);
        // Drops a pending countdown tick so the handler does not update views after destroy.
        mHandler.removeMessages(4);
        super.onDestroy();
        // Unless isOpenWeiXin is set, both shared static paths are cleared so they cannot steer a
        // later login.
        if (!isOpenWeiXin) {
            CacheUtil.loadSuccesWill = "";
            CacheUtil.cancelCallback = "";
        }

    }

    private void initView() {

        // All views come from activity_login; iv_icon is looked up but gets no listener.
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        ed_phone = (EditText) findViewById(R.id.ed_phone);
        ed_verify = (EditText) findViewById(R.id.ed_verify);
        btn_verify = (TextView) findViewById(R.id.btn_verify);
        btn_login = (TextView) findViewById(R.id.btn_login);
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_login = (ImageView) findViewById(R.id.iv_login);
        rl_login = (RelativeLayout) findViewById(R.id.rl_login);
    }

}
