/*
 * Shows the signed-in user's profile: avatar, nickname, signature, school and phone. onCreate
 * draws the cached user/setting reply at once, then requests a fresh one. parseUserInfo fills the
 * views and re-caches each reply whose code is 0. Nickname and signature open SignAndNameActivity
 * with the current text, and the returned text is shown as it comes. A chosen school's id is
 * posted to user/setting/update, and a successful reply fetches the profile again. Both replies
 * arrive at one listener, which tells them apart by URL and works on the UI thread.
 */
package com.teldelor.weixiao.ui.menu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：头像、昵称、个性签名、学校、手机号。昵称和签名在 SignAndNameActivity 里改，学校在 SchoolActivity 里选。
 */
public class UserInfoActivity extends BaseActivity implements RequesPath {

    /**
     * The three request codes let onActivityResult tell which child screen returned.
     */
    private static final int REQUEST_NAME = 1;
    private static final int REQUEST_SGIN = 2;
    private static final int REQUEST_SCHOOL = 3;
    private ImageView iv_back, iv_usericon;
    private TextView tv_nickname, tv_sgin, tv_school, tv_phone;
    /**
     * One NetUtils serves both requests, so the listener must tell replies apart by URL.
     */
    private NetUtils mNetUtils;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    finish();
                    break;
                case R.id.rl_nickname:
                    openSignAndName("name", tv_nickname.getText().toString(), REQUEST_NAME);
                    break;
                case R.id.rl_sgin:
                    openSignAndName("sgin", tv_sgin.getText().toString(), REQUEST_SGIN);
                    break;
                case R.id.rl_school:
                    startActivityForResult(new Intent(UserInfoActivity.this, SchoolActivity.class), REQUEST_SCHOOL);
                    break;
            }
        }
    };

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            // Views are touched only inside runOnUiThread, which runs immediately when already on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The match is on the exact URL string. Replies for any other URL are ignored.
                    if ("http://api.campus-service.example/user/setting".equals(url)) {
                        parseUserInfo(result);
                    } else if ("http://api.campus-service.example/user/setting/update".equals(url)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Code 0 means success here, as in parseUserInfo. Otherwise the
                            // server's msg is shown centred.
                            if (jsonObject.optInt("code") == 0) {
                                requestUserInfo();
                            } else {
                                T.showCenter(jsonObject.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Failures are ignored, and whatever was drawn from the cache stays on screen.
        @Override
        public void onResponseFailure(String result, String url, int code) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        ((TextView) findViewById(R.id.tv_title)).setText("个人资料");
        iv_usericon = (ImageView) findViewById(R.id.iv_usericon);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sgin = (TextView) findViewById(R.id.tv_sgin);
        tv_school = (TextView) findViewById(R.id.tv_school);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        iv_back.setOnClickListener(mOnClickListener);
        findViewById(R.id.rl_nickname).setOnClickListener(mOnClickListener);
        findViewById(R.id.rl_sgin).setOnClickListener(mOnClickListener);
        findViewById(R.id.rl_school).setOnClickListener(mOnClickListener);

        mNetUtils = new NetUtils(this);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        // The cached user/setting reply shows at once; the fresh one replaces it.
        String userInfo = CacheUtil.getString(this, "huowuweixiaoUserInfo");
        if (!TextUtils.isEmpty(userInfo)) {
            parseUserInfo(userInfo);
        }
        requestUserInfo();
    }

    private void requestUserInfo() {
        // A new parameter map holding the public fields and the token is built for every request.
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
        mNetUtils.requestHttpClient("http://api.campus-service.example/user/setting", map);
    }

    /**
     * type is "name" or "sgin" and goes under "NameAndSgin", with the current text under
     * "CONTENT". The result is read back from the lower-case "content" extra.
     */
    private void openSignAndName(String type, String content, int requestCode) {
        Intent intent = new Intent(this, SignAndNameActivity.class);
        intent.putExtra("NameAndSgin", type);
        intent.putExtra("CONTENT", content);
        startActivityForResult(intent, requestCode);
    }

    private void parseUserInfo(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A reply with a non-zero code returns before it is cached, so a failed reply never
            // replaces the stored one.
            if (jsonObject.optInt("code") != 0) {
                return;
            }
            // Cached before data is checked, so a code-0 reply with no data is still stored.
            CacheUtil.putString(this, "huowuweixiaoUserInfo", result);
            JSONObject jo = jsonObject.optJSONObject("data");
            if (jo == null) {
                return;
            }
            // A missing info or account object leaves its views as they were.
            JSONObject joInfo = jo.optJSONObject("info");
            if (joInfo != null) {
                MyUniversalCache.displayImage(joInfo.optString("avatar"), iv_usericon);
                tv_nickname.setText(joInfo.optString("nickname"));
                tv_sgin.setText(joInfo.optString("signature"));
                JSONObject school = joInfo.optJSONObject("school");
                // When the school object is absent, "未填写" is shown instead of a name.
                tv_school.setText(school == null ? "未填写" : school.optString("school_name"));
            }
            JSONObject account = jo.optJSONObject("account");
            if (account != null) {
                tv_phone.setText(account.optString("phone"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen or one returning no data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_NAME:
                // Only the label is updated here; this screen sends no request for a name or
                // signature.
                tv_nickname.setText(data.getStringExtra("content"));
                break;
            case REQUEST_SGIN:
                tv_sgin.setText(data.getStringExtra("content"));
                break;
            case REQUEST_SCHOOL:
                // SchoolActivity returns only the id, so it is stored and the profile read again
                // for the school name.
                HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
                map.put("school_id", data.getStringExtra("school_id"));
                mNetUtils.requestHttpClient("http://api.campus-service.example/user/setting/update", map);
                break;
        }
    }
}
