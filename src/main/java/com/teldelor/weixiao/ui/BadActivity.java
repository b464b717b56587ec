/*
 * Retry screen that reloads the account after the launch screen failed to load it. Tapping reset
 * posts the account request and shows a progress dialog, and the response listener dismisses the
 * dialog and parses the body of an account answer. A parsed account is stored on the application,
 * the screen finishes, the main pager is opened and the raw body is cached. A failed request or a
 * refused account only dismisses the dialog, so reset can be tapped again.
 */
package com.teldelor.weixiao.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.PhoneInfo;
import com.teldelor.weixiao.utils.SetPublicParam;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BadActivity extends BaseActivity implements RequesPath,CacheType {
    private ImageView iv_back;
    private TextView tv_reset;
    private TextView tv_title;
    private NetUtils mNetUtils;
    private AccountBean mAccount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters: initData uses views found by initview, and setListener registers
        // on the NetUtils that initData creates. Swapping these calls throws a
        // NullPointerException.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad);
        initview();
        initData();
        setListener();
    }

    private void setListener() {
        iv_back.setOnClickListener(mOnClickListener);
        tv_reset.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
    }

    /**
     * Both callbacks do their work inside runOnUiThread, so dismissing the dialog, parsing and
     * finishing run on the UI thread whichever thread NetUtils answers on.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(BadActivity.this);
                    // Only the account request is handled. The raw response is cached under the
                    // key GuideActivity reads at launch, only when parseAccount set the account.
                    if ("https://api.campus.example/auth/account".equals(url)){
                    parseAccount(result);
                        if (mAccount != null) CacheUtil.putString(BadActivity.this,"huowuweixiaoLoadUserInfo",result);

                    }
                }
            });

        }

        // A failure only closes the dialog: mAccount keeps its value and nothing is cached.
        @Override
        public void onResponseFailure(final String result, String url, int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(BadActivity.this);
                }
            });

        }
    };
    /**
     * mAccount is filled only when the body parses, code is 0 and data is an object. optInt also
     * reads a missing code as 0, and absent fields become empty strings or 0. On success the
     * account goes to the application and finish is requested, which does not stop this method, so
     * the main pager call below still runs. Malformed JSON is printed and leaves mAccount as it
     * was.
     */
    private void parseAccount(String result) {
            L.e(result);
        JSONObject jsonObject ;
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject != null){
                int code = jsonObject.optInt("code");
                if (code == 0){
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject != null) {
                        mAccount = new AccountBean();
                        mAccount.uid = (jsonObject.optString("uid"));
                        mAccount.token = (jsonObject.optString("token"));
                        mAccount.auth_code = (jsonObject.optString("auth_code"));

                        mAccount.gender = (jsonObject.optInt("gender"));
                        mAccount.mrcert = (jsonObject.optInt("mrcert"));
                        mAccount.location = (jsonObject.optString("location"));
                        mAccount.nickname = (jsonObject.optString("nickname"));

                        mAccount.level = (jsonObject.optInt("level"));
                        mAccount.signature = (jsonObject.optString("signature"));

                        mAccount.cash = (jsonObject.optString("cash"));
                        mAccount.inflation_cash = (jsonObject.optString("inflation_cash"));
                        mAccount.frozen_cash = (jsonObject.optString("frozen_cash"));

                        mAccount.drawal = (jsonObject.optString("drawal"));
                        mAccount.createtime = (jsonObject.optLong("createtime"));
                        mAccount.avatar = (jsonObject.optString("avatar"));
                        mAccount.status = (jsonObject.optInt("status"));
                        mAccount.birth_date= jsonObject.optString("birth_date");
                        mAccount.height= jsonObject.optString("height");
                        mAccount.weight= jsonObject.optString("weight");
                        mAccount.skills= jsonObject.optString("skills");
                        WeiXiaoApplication.getInstance().setAccountInfo(mAccount);
                        finish();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a set account opens the main screen; otherwise this screen stays for another reset.
        if (mAccount != null) SomeDrawable.backMainPager(0);
    }
    private void initData() {
        mNetUtils = new NetUtils(this);
        iv_back.setVisibility(View.VISIBLE);
        tv_title.setText("校园通");
    }

    private void initview() {
        tv_reset = (TextView) findViewById(R.id.tv_reset);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);

    }
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.tv_reset:
                    // The request body is the common parameter map plus the device IMEI. The
                    // dialog shown after the call is closed by either response callback.
                    HashMap<String, String> hashMap = SetPublicParam.getInstance().setSomeParam(BadActivity.this);
                    hashMap.put("imei", PhoneInfo.getIMEIInfo(BadActivity.this));
                    mNetUtils.requestHttpClient("https://api.campus.example/auth/account", hashMap);
                    SomeDrawable.showProgress(BadActivity.this,"努力加载...");
                    break;
                case R.id.iv_back:
                    // Back closes this screen without sending a request.
                    finish();
                    break;
            }
        }
    };
}
