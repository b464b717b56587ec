/*
 * Builds the "my" tab of the main screen: a profile header with avatar, nickname, school, balance
 * and voucher count, plus rows that open other screens or web pages. initData first redraws the
 * header from a JSON body kept by CacheUtil, then posts a user/setting request through NetUtils.
 * The success callback moves to the UI thread and passes the reply to the same parser, which
 * rewrites the cache on code 0. The last avatar, nickname and school drawn are remembered, so the
 * network reply, which arrives after the cached one, only redraws what changed. The views and the
 * NetUtils instance are created in childView and must exist before setListener runs.
 */
package com.teldelor.weixiao.base.pagerimple;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.base.BasePager;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.UserInfoBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.menu.AddressListActivity;
import com.teldelor.weixiao.ui.menu.HWAboutActivity;
import com.teldelor.weixiao.ui.menu.HongBaoListActivity;
import com.teldelor.weixiao.ui.menu.QianBaoActivity;
import com.teldelor.weixiao.ui.menu.UserInfoActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.ToolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
*    主界面之我的界面
*/
public class MyInfoPager extends BasePager implements RequesPath, Constant, CacheType {
    private TextView tv_nickname, tv_daijin_number, tv_school, tv_yue;//用户的昵称、代金券数量、学校、余额
    private ImageView iv_usericon;

    private UserInfoBean mUserInfo;//用户的数据对象

    private RelativeLayout rl_my_order, rl_my_join, rl_my_release, rl_user_info,
            rl_address_goods, rl_user_help, rl_about_our, rl_qiangbo, rl_youhui;
    private String token;
    private NetUtils mNetUtils;
    private String schoolName;
    private String nickname, path;
    /**
     * Last avatar path, nickname and school name drawn into the views. They are null until the
     * first draw, so the first parse always draws and later parses skip values that did not
     * change.
     */
    private String lastPath, laseNickname, lastSchoolName;
    /**
     * One listener shared by all nine rows, dispatching on view id; an id not listed does nothing.
     * Three rows open web pages through InnerAndHttp, two open HongBaoListActivity with different
     * extras, and the rest start local activities.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_qiangbo:
                    mainActivity.startActivity(new Intent(mainActivity, QianBaoActivity.class));
                    break;
                case R.id.rl_youhui:
                    InnerAndHttp.startHtml(mainActivity, "http://points.campus-service.example/card/records/");
                    break;
                case R.id.rl_my_order:
                    InnerAndHttp.startHtml(mainActivity, "http://points.campus-service.example/order/records");
                    break;
                case R.id.rl_my_release:
                    openTaskPager(1);
                    break;
                case R.id.rl_my_join:
                    openTaskPager(2);

                    break;
                case R.id.rl_address_goods:
                    mainActivity.startActivity(new Intent(mainActivity, AddressListActivity.class));
                    break;
                case R.id.rl_user_help:
                    InnerAndHttp.startHtml(mainActivity, "http://points.campus-service.example/doc/help");
                    break;
                case R.id.rl_about_our:
                    mainActivity.startActivity(new Intent(mainActivity, HWAboutActivity.class));
                    break;
                case R.id.rl_user_info:
                    mainActivity.startActivity(new Intent(mainActivity, UserInfoActivity.class));
                    break;
            }
        }
    };

    /**
     * Opens HongBaoListActivity with the extra "open_order_pager" set to position: 1 from the
     * release row, 2 from the join row. How the number is read is up to that activity.
     */
    private void openTaskPager(int position) {
        Intent i = new Intent(mainActivity, HongBaoListActivity.class);
        i.putExtra("open_order_pager", position);
        mainActivity.startActivity(i);
    }

    /**
     * setListener dereferences the row views and mNetUtils, which are only assigned in childView,
     * so childView must have run by the time the super constructor returns.
     */
    public MyInfoPager(MainActivity activity) {
        super(activity);
        setListener();
    }

    @Override
    public void onStartPager() {
        MobclickAgent.onPageStart("MyInfoPager");
    }

    @Override
    public void onPageEnd() {
        MobclickAgent.onPageEnd("MyInfoPager");
    }

    /**
     * A refresh runs the whole initData sequence again: a cached draw, then a new request.
     */
    @Override
    public void refresh() {
        initData();
    }

    private void setListener() {
        rl_user_info.setOnClickListener(mOnClickListener);
        rl_my_order.setOnClickListener(mOnClickListener);
        rl_my_join.setOnClickListener(mOnClickListener);
        rl_my_release.setOnClickListener(mOnClickListener);
        rl_address_goods.setOnClickListener(mOnClickListener);
        rl_user_help.setOnClickListener(mOnClickListener);
        rl_qiangbo.setOnClickListener(mOnClickListener);
        rl_youhui.setOnClickListener(mOnClickListener);
        rl_about_our.setOnClickListener(mOnClickListener);
        // Registered once; every reply on this pager's NetUtils goes to the single listener below,
        // which filters by URL.
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
    }

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {

        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            // Posted to the UI thread because parseUserInfos updates views.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(mainActivity);

                    // Only the user/setting reply is cached and shown. parseUserInfos stores a
                    // body with code 0, so the next start can show it at once through getUserInfo().
                    if ("http://api.campus-service.example/user/setting".equals(url)) {
                        parseUserInfos(result);
                    }
                }
            });

        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            // Only the progress indicator is closed; the header keeps whatever the cache or an
            // earlier reply drew.
            SomeDrawable.dismissProgress(mainActivity);
        }
    };

    @Override
    public View childView() {
        View view = View.inflate(mainActivity, R.layout.pager_my_info, null);
        iv_usericon = (ImageView) view.findViewById(R.id.iv_usericon);
        tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
        tv_school = (TextView) view.findViewById(R.id.tv_school);
        tv_yue = (TextView) view.findViewById(R.id.tv_qianbao_yuer);
        tv_daijin_number = (TextView) view.findViewById(R.id.tv_daijin_number);

        rl_user_info = (RelativeLayout) view.findViewById(R.id.rl_user_info);
        rl_my_order = (RelativeLayout) view.findViewById(R.id.rl_my_order);
        rl_my_release = (RelativeLayout) view.findViewById(R.id.rl_my_release);
        rl_my_join = (RelativeLayout) view.findViewById(R.id.rl_my_join);
        rl_address_goods = (RelativeLayout) view.findViewById(R.id.rl_address_goods);
        rl_user_help = (RelativeLayout) view.findViewById(R.id.rl_user_help);
        rl_about_our = (RelativeLayout) view.findViewById(R.id.rl_about_our);
        rl_qiangbo = (RelativeLayout) view.findViewById(R.id.rl_qiangbo);
        rl_youhui = (RelativeLayout) view.findViewById(R.id.rl_youhui);
        // One NetUtils per pager, created here so that setListener can attach its callback.
        mNetUtils = new NetUtils(mainActivity);
        return view;
    }

    /**
     * Shows cached data first, then asks the server. A reply with code 0 overwrites the cache and updates
     * only the views whose values changed.
     */
    @Override
    public void initData() {
        // The title bar fields come from BasePager: this tab shows the plain title text and hides
        // the background, icon and right-hand text.
        tv_title.setVisibility(View.VISIBLE);
        rl_title_bg.setVisibility(View.GONE);
        iv_title.setVisibility(View.GONE);
        tv_right.setVisibility(View.GONE);

        // The cache goes first so the header is filled at once; the network reply then overwrites
        // it.
        getUserInfo();

        requesUserInfo();
    }

    private void requesUserInfo() {
        // Only the shared public parameters with the current token are sent; this request has no
        // page-specific fields.
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(mainActivity, RequesCode.getToken());
        mNetUtils.requestHttpClient("http://api.campus-service.example/user/setting", map);
    }

    private void getUserInfo() {
        token = RequesCode.getToken();
        // Holds the last user/setting body that had a successful code, as written by
        // parseUserInfos or parseUserInfo.
        String userInfo = CacheUtil.getString(mainActivity, "huowuweixiaoUserInfo");
        if (!TextUtils.isEmpty(userInfo)) {
            parseUserInfos(userInfo);
        }
        // If the cache gave no avatar or nickname, fall back to the application's account info,
        // but only when both the application instance and its account info exist. Only path and
        // nickname are set here; this method does not redraw the views from them.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(nickname)) {
            if (WeiXiaoApplication.getInstance() != null && WeiXiaoApplication.getInstance().getAccountInfo() != null) {
                path = WeiXiaoApplication.getInstance().getAccountInfo().avatar;
                nickname = WeiXiaoApplication.getInstance().getAccountInfo().nickname;
            }


        }
    }

    private String useInfo;

    /**
     * Applies a user/setting body to the views and keeps it as the cache. A missing "code" throws
     * and is caught, so nothing changes. A non-zero code changes nothing and shows no message.
     */
    private void parseUserInfos(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                // The raw body is cached before its fields are read, so a body with code 0 is
                // cached even if it lacks data or info.
                CacheUtil.putString(mainActivity, "huowuweixiaoUserInfo", result);
                JSONObject jo = jsonObject.optJSONObject("data");
                if (jo != null) {
                    JSONObject joInfo = jo.optJSONObject("info");
                    if (joInfo != null) {
                        path = joInfo.optString("avatar");
                        // Example: the cached body drew avatar a.png. A reply with the same avatar
                        // leaves lastPath equal to path and skips reloading the image, while a
                        // different value is drawn and remembered.
                        if (lastPath == null || !lastPath.equals(path)) {

                            MyUniversalCache.displayImage(path, iv_usericon);
                            lastPath = path;
                        }
                        nickname = joInfo.optString("nickname");
                        if (laseNickname == null || !laseNickname.equals(nickname)) {
                            tv_nickname.setText("" + nickname);
                            laseNickname = nickname;
                        }

                        String ticketNnum = jo.optString("ticket_num");
                        // A missing or empty ticket_num becomes "0", so the view shows "0 张". The
                        // voucher count and the balance are rewritten on every parse, with no
                        // last-value check.
                        if (ticketNnum == null || TextUtils.isEmpty(ticketNnum)) {
                            ticketNnum = "0";
                        }
                        tv_daijin_number.setText(ticketNnum + " 张");

                        if (laseNickname == null || !laseNickname.equals(nickname)) {
                            tv_nickname.setText("" + nickname);
                            laseNickname = nickname;
                        }
                        double cash = joInfo.optDouble("cash");
                        tv_yue.setText(ToolUtil.formatPicType(cash, true) + "粥币");

                        // The school is redrawn only when data.info.school is an object; otherwise
                        // the previous text stays.
                        JSONObject object = joInfo.optJSONObject("school");
                        if (object != null) {
                            schoolName = object.optString("school_name");
                            if (lastSchoolName == null || !lastSchoolName.equals(schoolName)) {
                                tv_school.setText("" + schoolName);
                                lastSchoolName = schoolName;
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fuller variant of parseUserInfos. Success is judged by RequesCode.requesSucces instead of
     * code == 0, the info object is copied into a UserInfoBean.InfoEntity held in mUserInfo, and
     * every view is redrawn without comparing against the last values.
     */
    private void parseUserInfo(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (RequesCode.requesSucces(mainActivity, code)) {
                if (mUserInfo == null) {
                    mUserInfo = new UserInfoBean();
                }
                CacheUtil.putString(mainActivity, "huowuweixiaoUserInfo", result);


                JSONObject jo = jsonObject.optJSONObject("data");
                if (jo != null) {
                    JSONObject joInfo = jo.optJSONObject("info");
                    if (joInfo != null) {
                        UserInfoBean.InfoEntity entity = new UserInfoBean.InfoEntity();
                        entity.ticket_num = jo.optString("ticket_num");
                        entity.uid = joInfo.optString("uid");
                        entity.gender = joInfo.optInt("signature");
                        entity.cash = joInfo.optInt("cash");
                        entity.mrcert = joInfo.optInt("mrcert");
                        entity.location = joInfo.optString("location");
                        entity.nickname = joInfo.optString("nickname");
                        entity.signature = joInfo.optString("signature");
                        entity.inflation_cash = joInfo.optString("inflation_cash");
                        entity.frozen_cash = joInfo.optString("frozen_cash");
                        entity.drawal = joInfo.optString("drawal");
                        entity.createtime = joInfo.optString("createtime");
                        entity.avatar = joInfo.optString("avatar");
                        entity.status = joInfo.optInt("status");

                        entity.birth_date = joInfo.optString("birth_date");
                        entity.level = joInfo.optInt("level");
                        entity.school_id = joInfo.optString("school_id");

                        JSONObject schoolJson = joInfo.optJSONObject("school");
                        if (schoolJson != null) {
                            entity.school = new UserInfoBean.InfoEntity.SchoolEntity();
                            entity.school.city = schoolJson.optString("city");
                            entity.school.school_name = schoolJson.optString("school_name");
                            entity.school.province = schoolJson.optString("province");
                            entity.school.latitude = schoolJson.optString("latitude");
                            entity.school.longitude = schoolJson.optString("longitude");
                            // An empty school_name shows "未填写" instead of a blank.
                            if (entity.school.school_name != null && !TextUtils.isEmpty(entity.school.school_name)) {
                                tv_school.setText(entity.school.school_name);
                            } else {
                                tv_school.setText("未填写");
                            }

                        }


                        mUserInfo.info = entity;


                        MyUniversalCache.displayImage(mUserInfo.info.avatar, iv_usericon);
                        tv_nickname.setText(mUserInfo.info.nickname);

                        // cash is read as an int and divided by 100.0, so 1250 shows as "12.5 粥币".
                        tv_yue.setText((mUserInfo.info.cash / 100.0) + " 粥币");
                        if (mUserInfo.info.ticket_num == null || TextUtils.isEmpty(mUserInfo.info.ticket_num)) {
                            mUserInfo.info.ticket_num = "0";
                        }
                        tv_daijin_number.setText(mUserInfo.info.ticket_num + " 张");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
