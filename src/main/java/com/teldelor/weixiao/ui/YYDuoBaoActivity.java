/*
 * Shows the one-yuan treasure web site in an OpenJoyView, with a back button, a page title and a
 * share icon around it. onCreate first puts the app credentials and the current user's profile
 * from RequesCode into OpenJoy's static fields. It then creates the view, with the "open_url"
 * extra when one is given, attaches the callbacks and adds the view full size to fl_yyduobao. The
 * library callbacks set the title and show or hide the share icon, and shareIconInfo keeps the
 * page's share data in shareBean. Back presses, activity results and destruction are all passed on
 * to the same OpenJoyView.
 */
package com.teldelor.weixiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalio.open.treasure.bridge.OJLoadWebViewCallBack;
import com.taltalio.open.treasure.bridge.OJRequestFailCallBack;
import com.taltalio.open.treasure.bridge.OJShareCallBack;
import com.taltalio.open.treasure.view.OpenJoy;
import com.taltalio.open.treasure.view.OpenJoyView;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.domian.ShareBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.widget.ios.IosShare;

import org.json.JSONObject;

/**
 * @Detail 一元夺宝：用 OpenJoyView 打开夺宝站点，地址由 "open_url" 传入
 */
public class YYDuoBaoActivity extends BaseActivity {

    // 夺宝平台分配给本应用的 app_id 和 app_secret
    private static final String OPENJOY_APP_ID = "YOUR_OPENJOY_APP_ID";
    private static final String OPENJOY_APP_SECRET = "YOUR_OPENJOY_APP_SECRET";

    /**
     * Created in onCreate. Every handler below uses it, so all of them depend on onCreate having
     * run first.
     */
    private OpenJoyView mOpenJoyView;
    private ImageView iv_back;
    private TextView tv_title;
    private ImageView iv_share;
    /**
     * Set only by shareIconInfo, which is also the only place in this class that makes the share
     * icon visible.
     */
    private ShareBean shareBean;
    /**
     * Built while the activity is constructed on the UI thread, so it posts to the main looper. It
     * is handed to OpenJoyView.getInstance.
     */
    private Handler mHandler = new Handler();

    /**
     * The back icon calls goBack, the same as the system back key. The share icon opens IosShare
     * with the last bean stored by shareIconInfo.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    mOpenJoyView.goBack();
                    break;
                case R.id.iv_share:
                    new IosShare(YYDuoBaoActivity.this, shareBean);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yyduobao);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_back.setOnClickListener(mOnClickListener);
        iv_share.setOnClickListener(mOnClickListener);

        // 夺宝用户即当前登录用户，必须在创建 OpenJoyView 之前填写
        OpenJoy.APP_ID = OPENJOY_APP_ID;
        OpenJoy.APP_SECRET = OPENJOY_APP_SECRET;
        // The user fields are read again each time the screen is created, so the OpenJoy statics
        // follow whoever is logged in at that moment.
        OpenJoy.APP_UID = RequesCode.getUid();
        OpenJoy.APP_NICKNAME = RequesCode.getNickname();
        OpenJoy.APP_AVATAR = RequesCode.getAvatar();
        OpenJoy.APP_GENDER = RequesCode.getGender();

        String url = getIntent().getStringExtra("open_url");
        // TextUtils.isEmpty treats both a missing extra and "" as absent, so either one selects
        // the getInstance overload without a URL.
        if (TextUtils.isEmpty(url)) {
            mOpenJoyView = OpenJoyView.getInstance(this, mHandler);
        } else {
            mOpenJoyView = OpenJoyView.getInstance(this, mHandler, url);
        }
        // The callbacks are attached before the view is added to the window.
        setCallBack();
        ((FrameLayout) findViewById(R.id.fl_yyduobao)).addView(mOpenJoyView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * shareInfo opens the share sheet at once with a bean built from the page's JSON and does not
     * store it. shareIconInfo only stores the bean and shows the icon, so the user shares later by
     * tapping it.
     */
    private void setCallBack() {
        mOpenJoyView.setShareCallBack(new OJShareCallBack() {
            @Override
            public void shareInfo(JSONObject info) {
                new IosShare(YYDuoBaoActivity.this, getShareBean(info));
            }

            @Override
            public void shareIconInfo(JSONObject info) {
                shareBean = getShareBean(info);
                iv_share.setVisibility(View.VISIBLE);
            }
        });
        mOpenJoyView.setLoadWebViewCallBack(new OJLoadWebViewCallBack() {
            @Override
            public void onPageStarted() {
                // Each new page hides the share icon until that page reports its own share info.
                // shareBean itself still holds the previous value.
                iv_share.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(String title) {
                tv_title.setText(title);
            }

            @Override
            public void onProgressChanged(int newProgress) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; nothing is shown to the user.
                L.e("夺宝页面加载失败 " + errorCode + " " + description + " " + failingUrl);
            }
        });
        mOpenJoyView.setOJRequestFailCallBack(new OJRequestFailCallBack() {
            @Override
            public void onRequestFail(int code, String msg) {
                L.e("夺宝请求失败 " + code + " " + msg);
            }
        });
    }

    /**
     * optString returns "" for a missing key, so absent fields become empty strings, not null. For
     * example {"title":"A"} gives title "A" and every other field "".
     */
    static ShareBean getShareBean(JSONObject info) {
        ShareBean bean = new ShareBean();
        bean.title = info.optString("title");
        bean.brief = info.optString("brief");
        bean.icon = info.optString("icon");
        bean.url = info.optString("url");
        bean.timelineContent = info.optString("timelineContent");
        return bean;
    }

    /**
     * super.onBackPressed is never called, so closing the screen is left to OpenJoyView.goBack.
     */
    @Override
    public void onBackPressed() {
        // 网页能后退就后退，否则离开夺宝
        mOpenJoyView.goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded after super so the web view receives every result, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        // 网页选择图片（拍照 888 / 相册 889）的结果交回 OpenJoyView
        mOpenJoyView.onResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // closeView runs before super.onDestroy, while the view is still attached.
        mOpenJoyView.closeView();
        super.onDestroy();
    }
}
