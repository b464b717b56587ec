/*
 * Launch screen that loads the account, then opens the main screen or the retry screen. initData
 * either parses a cached account response or requests a new one and shows the guide pages. A
 * handler message sets isIntoMain, and intoMain navigates only after that flag is set, choosing by
 * accountStaut. Cache parsing, a network answer, a failure and the handler all lead to intoMain,
 * so whichever of the flag and the account result arrives second does the navigation.
 */
package com.teldelor.weixiao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.domian.LoginBean;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.PhoneInfo;
import com.teldelor.weixiao.utils.SetPublicParam;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎
 */
public class GuideActivity extends Activity implements CacheType,RequesPath,Constant {

    private ImageView iv_icon;
    private RelativeLayout rl_guid;
    private ViewPager viewpager;
    private RadioGroup rg_dot;
    /**
     * Only one drawable is listed, so the first guide page is also the last one and the experience
     * button shows at once.
     */
    private int[] guides = {R.drawable.chaping_icon};
    private int mCurrentPosition = 0;
    private TextView btn_experience;
    private static final int WHAT_FIRST_GUIDE = 0;
    private static final int WHAT_NOFIRST_GUIDE = 1;
    private LoginBean bean;
    private NetUtils mNetUtils;
    private AccountBean mAccount;
    /**
     * The value is 0 until a parse or a failure settles it, 1 after a failed or refused load, and
     * 2 once an account is stored on the application.
     */
    private int accountStaut=0;
    /**
     * Set only by the WHAT_NOFIRST_GUIDE message, which comes from the launch timer or the
     * experience button. Until then, intoMain only dismisses the dialog.
     */
    private boolean isIntoMain=false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handling either message clears both. On a first launch, WHAT_FIRST_GUIDE is queued
            // just before the 1500 ms timer and, when handled, also cancels that timer, so the
            // experience button sends WHAT_NOFIRST_GUIDE instead.
            handler.removeMessages(WHAT_FIRST_GUIDE);
            handler.removeMessages(WHAT_NOFIRST_GUIDE);
            switch (msg.what) {
                case WHAT_FIRST_GUIDE://第一次登陆，启动引导页
                    showGuide();
                    break;
                case WHAT_NOFIRST_GUIDE:
                    isIntoMain=true;
                    intoMain();
                    break;
            }
        }
    };

    /**
     * 配置引导页
     */
    private void showGuide() {
        iv_icon.setVisibility(View.GONE);
        rl_guid.setVisibility(View.VISIBLE);
        for (int i = 0; i < guides.length; i++) {
            SomeDrawable.addDot(this, i, rg_dot);
        }
        viewpager.setAdapter(new GuideAdapter());
        // onPageSelected doesn't fire for the first page, which may also be the last.
        btn_experience.setVisibility(mCurrentPosition == guides.length - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView();
        initData();
        setListeren();

    }

    /**
     * 数据初始化
     */
    private void initData() {
        mNetUtils = new NetUtils(this);
        // A non-empty cached response is parsed at once with no request. isIntoMain is still false
        // at that point, so the intoMain call inside parseAccount only dismisses the dialog, and
        // the 1500 ms timer does the navigation.
        String loadInfo = CacheUtil.getString(this,"huowuweixiaoLoadUserInfo");
        if (TextUtils.isEmpty(loadInfo)) {
            HashMap<String, String> hashMap = SetPublicParam.getInstance().setSomeParam(this);
            hashMap.put("imei", PhoneInfo.getIMEIInfo(this));
            mNetUtils.requestHttpClient("https://api.campus.example/auth/account", hashMap);
            handler.sendEmptyMessage(WHAT_FIRST_GUIDE);
        }else {
            parseAccount(loadInfo);
        }

        handler.sendEmptyMessageDelayed(WHAT_NOFIRST_GUIDE, 1500);

    }

    /**
     * 事件处理
     */
    private void setListeren() {
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int currentPosition) {
                // Same check as in showGuide: the button shows only on the last guide page.
                mCurrentPosition = currentPosition;
                if (mCurrentPosition == guides.length - 1) {
                    btn_experience.setVisibility(View.VISIBLE);
                } else {
                    btn_experience.setVisibility(View.GONE);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        //立即体验按钮
        btn_experience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Even with zero delay the message goes through the handler, which clears any
                // pending timer before setting isIntoMain and calling intoMain.
                handler.sendEmptyMessageDelayed(WHAT_NOFIRST_GUIDE, 0);
            }
        });
        mNetUtils.setOnResponseNetFinishListener(new NetUtils.OnResponseNetFinishListener() {
            @Override
            public void onResponseSucceed(final String result, final String url, int code) {
                
                    if ("https://api.campus.example/auth/account".equals(url)) {
                        // Parsing comes first, so navigation happens even though the cache is
                        // written afterwards. Only an account that was set is kept for later launches.
                        parseAccount(result);
                        if (accountStaut == 2) CacheUtil.putString(GuideActivity.this,"huowuweixiaoLoadUserInfo",result);
                    }
                
            }

            // A failure is a failed load, so the retry screen follows as it does for a refused account.
            @Override
            public void onResponseFailure(final String result, String url, int code) {
                accountStaut=1;
                intoMain();
            }
        });
    }


    /**
     * accountStaut becomes 2, with the account handed to the application, only when the body
     * parses, code is 0 (a missing code also reads as 0) and data is an object. Every other
     * outcome, malformed JSON included, sets 1. It then calls intoMain, whose effect depends on
     * isIntoMain.
     */
    private void parseAccount(String result) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 0) {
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
                        mAccount.birth_date = jsonObject.optString("birth_date");
                        mAccount.height = jsonObject.optString("height");
                        mAccount.weight = jsonObject.optString("weight");
                        mAccount.skills = jsonObject.optString("skills");
                        WeiXiaoApplication.getInstance().setAccountInfo(mAccount);
                        accountStaut=2;
                    }else {
                        accountStaut=1;
                    }

                } else {
                    accountStaut=1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            accountStaut=1;
        }
        intoMain();

    }

    /**
     * Any dialog is dismissed first, and the rest acts only once isIntoMain is true. Status 2
     * starts MainActivity and finishes this screen, and 1 starts BadActivity while this screen
     * stays beneath it. Status 0 shows an initializing dialog that a later answer dismisses
     * through this same method.
     */
    private void intoMain(){
        SomeDrawable.dismissProgress(this);
        if(isIntoMain&&accountStaut==2){
            //已经登录 跳转到主页面
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }else if(isIntoMain&&accountStaut==1){
            //账号获取失败 跳转到重试页面
            startActivity(new Intent(this,BadActivity.class));
        }
        else if(isIntoMain&&accountStaut==0){
            SomeDrawable.showProgress(this,"正在初始化设备");
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 加载view
     */
    private void initView() {
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        rl_guid = (RelativeLayout) findViewById(R.id.rl_guid);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        rg_dot = (RadioGroup) findViewById(R.id.rg_dot);
        btn_experience = (TextView) findViewById(R.id.btn_experience);
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog still left from status 0.
        SomeDrawable.dismissProgress(this);
        // Neither the launch timer nor a late answer may start a screen once this one is gone.
        handler.removeCallbacksAndMessages(null);
        mNetUtils.setOnResponseNetFinishListener(null);
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * One page per drawable in guides. Each page's ImageView is also its key object, so
     * isViewFromObject compares by identity and destroyItem removes that same view.
     */
    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guides != null ? guides.length : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(GuideActivity.this);
            image.setBackgroundResource(guides[position]);

            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
