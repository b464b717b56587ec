/*
 * The main screen hosts a ContentFragment in fl_main and overlays two panels on it: a full-screen
 * advert and a purchase sheet with quantity and price. onCreate binds the views and registers one
 * network listener before firing the version-check and advert-config requests. Every response
 * comes back through mOnResponseNetFinishListener, which moves to the UI thread and dispatches on
 * the request URL to parseUpData, parseFullAdver or parseFoodOrder. One Handler is shared by the
 * location report (what 1), the back-key exit timer (9) and the APK download thread (8). Purchase
 * state (foodBean, sellerId, price) is set by initDataZhaoCeng and cleared whenever the sheet
 * closes.
 */
package com.teldelor.weixiao.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.db.ChatDatabase;
import com.teldelor.weixiao.domian.FoodBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.event.im.ImNewListener;
import com.teldelor.weixiao.fragment.ContentFragment;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.LocationUtil;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.utils.ToolUtil;
import com.teldelor.weixiao.widget.MaskableFrameLayout;
import com.teldelor.weixiao.widget.NoScrollViewPager;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入主页
 */
public class MainActivity extends BaseActivity implements Constant, RequesPath {

    /**
     * The what value the handler treats as a location report; the handler itself is passed to
     * LocationUtil on every onResume.
     */
    private static final int EVENTCHANGENUM = 1;
    InputMethodManager imm;
    public NoScrollViewPager viewPager;
    /* 下单弹窗 */
    private RelativeLayout rl_buy;
    private ImageView iv_close_dialog;
    private ImageView iv_jian_number;
    private ImageView iv_add_number;
    private LinearLayout ll_all;
    private ImageView iv_full_guanggao;
    private TextView tv_food_name;
    private TextView tv_buy_pic;
    private TextView tv_buy_number;
    private TextView tv_buy_food;
    private EditText et_shop_number;
    private FoodBean foodBean;
    private NetUtils mNetUtils;
    /**
     * Unit price copied from the FoodBean; the total is number * price / 100.0, so a price of 250
     * with quantity 3 shows 7.5.
     */
    private double price;
    public ContentFragment mContentFragment;
    private String verDesc;
    private String downloadUrl;
    private RelativeLayout recording_guanggao;
    private MaskableFrameLayout frm_mask_animated;
    private ImageView iv_close_full;

    /**
     * Set by the first back press and cleared by message 9 two seconds later; a second press while
     * it is still true lets the activity finish.
     */
    private boolean isExit = false;
    public ChatDatabase database;
    public int open_pager = 0;
    private String sellerId;

    /**
     * The last coordinates received; they are written only when a location message carries a point
     * list.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity;
     * messages posted from the download thread are therefore handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 8://下载apk失败
                    T.showCenter("下载新版本失败");
                    break;

                case 9://2秒后恢复二次退出状态标示
                    isExit = false;
                    break;

                case EVENTCHANGENUM://请求上报地址

                    // A fresh parameter map carrying the common token fields is built for each
                    // report.
                    HashMap<String, String> mapDitu = SetPublicParam.getInstance().setSomeParam(MainActivity.this, RequesCode.getToken());
                    // With a null obj the report is still sent, only without latitude and
                    // longitude.
                    if (msg.obj != null) {
                        // The payload must be a list holding latitude at index 0 and longitude at
                        // index 1.
                        List<Double> points = (List<Double>) msg.obj;
                        latitude = points.get(0);
                        longitude = points.get(1);
                        mapDitu.put("latitude", latitude + "");
                        mapDitu.put("longitude", longitude + "");
                    }
                    mNetUtils.requestHttpClient("http://api.campus-shop.example/user/location/store", mapDitu);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only onMessageChanged is overridden, as a no-op; the other callbacks are whatever
     * ImNewListener supplies.
     */
    private EMMessageListener mMessageListener = new ImNewListener() {
        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Automatic per-Activity analytics timing is switched off so pages can be tracked by hand.
        MobclickAgent.openActivityDurationTrack(false);//禁止了默认的页面统计方式，这样将不会再自动统计Activity,需要自己手动统计页面

        // Must run first: it creates mNetUtils and binds every view that the later steps and the
        // response handlers use.
        initView();

        // The listener is attached before any request goes out, so the version-check reply cannot
        // arrive unhandled.
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);

        //检测版本更新
        mNetUtils.requestHttpClient("http://api.campus-shop.example/basic/version/check", SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken()));

        database = new ChatDatabase(this);

        // Requests the full-screen advert; its reply is handled later in parseFullAdver.
        initData();
        setListener();
        initFragment();

        // Logs in to the chat service with the current user id.
        ChatEvent.loainIm(RequesCode.getUid());
    }

    private void initView() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rl_buy = (RelativeLayout) findViewById(R.id.rl_buy);
        iv_close_dialog = (ImageView) findViewById(R.id.iv_close_dialog);
        iv_jian_number = (ImageView) findViewById(R.id.iv_jian_number);
        iv_add_number = (ImageView) findViewById(R.id.iv_add_number);
        et_shop_number = (EditText) findViewById(R.id.et_shop_number);
        tv_food_name = (TextView) findViewById(R.id.tv_food_name);
        tv_buy_pic = (TextView) findViewById(R.id.tv_buy_pic);
        tv_buy_number = (TextView) findViewById(R.id.tv_buy_number);
        tv_buy_food = (TextView) findViewById(R.id.tv_buy_food);
        mNetUtils = new NetUtils(this);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
        iv_close_full = (ImageView) findViewById(R.id.iv_close_full);
        iv_full_guanggao = (ImageView) findViewById(R.id.iv_full_guanggao);
        recording_guanggao = (RelativeLayout) findViewById(R.id.recording_guanggao);
        frm_mask_animated = (MaskableFrameLayout) findViewById(R.id.frm_mask_animated);
    }

    /*每次进入app 上传*/
    private void reportedEveryApp() {
        // Launch log entry keyed by the user id, sent to the log endpoint through checkinterface
        // rather than requestHttpClient.
        HashMap<String, String> hashMap = SetPublicParam.getInstance().setSomeLogParam(this, RequesCode.getUid() + "");
        hashMap.put("log_index", "huowuweixiao");
        hashMap.put("log_type", "launch");
        mNetUtils.checkinterface("http://log.campus-log.example/", hashMap);
    }

    /*上报推送的ID*/
    private void reportedLaunch() {

        HashMap<String, String> hashMap = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
        // Reports the push registration id so the server can address this device.
        hashMap.put("umeng_token", UmengRegistrar.getRegistrationId(this));
        mNetUtils.requestHttpClient("http://api.campus-shop.example/basic/launch", hashMap);
    }


    /**
     * 设置监听
     */
    private void setListener() {
        recording_guanggao.setOnClickListener(mOnClickListener);
        iv_close_full.setOnClickListener(mOnClickListener);
        iv_full_guanggao.setOnClickListener(mOnClickListener);

        // Registered with the chat client here and removed again in onDestroy.
        EMClient.getInstance().chatManager().addMessageListener(mMessageListener);

        rl_buy.setOnClickListener(mOnClickListener);
        iv_close_dialog.setOnClickListener(mOnClickListener);
        tv_buy_pic.setOnClickListener(mOnClickListener);
        iv_add_number.setOnClickListener(mOnClickListener);
        iv_jian_number.setOnClickListener(mOnClickListener);
        tv_buy_food.setOnClickListener(mOnClickListener);

        //数量变化时刷新件数和总价
        et_shop_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field is reset to "1"; that setText fires this watcher again with a
                // non-empty value, so the total is recomputed for one item.
                if (s != null && TextUtils.isEmpty(s.toString())) {
                    et_shop_number.setText("1");
                } else {
                    // The count label takes the raw text before it is parsed, so it reflects
                    // whatever was typed.
                    tv_buy_number.setText("共" + s.toString() + "件商品");
                    String pic = s.toString();
                    int number = 0;
                    try {
                        number = Integer.parseInt(pic);
                        // Zero or negative input is replaced by 1 and the method returns; the
                        // re-entrant call from setText computes the price.
                        if (number < 1) {
                            number = 1;
                            et_shop_number.setText("" + number);
                            return;
                        }
                    } catch (Exception e) {
                        // Text that does not parse leaves number at 0, so the total shows 0.
                        Log.e("TAG", "......");
                    }
                    // Example: number 2 and price 199 give "￥ 3.98", then "总价  ￥ 3.98".
                    pic = "￥ " + number * price / 100.0;
                    pic = "总价  " + pic;
                    // Index 4 skips the four characters of "总价  ", so only the price part starting
                    // at ￥ is coloured.
                    ToolUtil.spannerTextString(tv_buy_pic, pic,
                            getResources().getColor(R.color.colorMain), 4, pic.length());
                }
            }
        });
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Both the close icon and the dim backdrop slide the advert out; it is set GONE
                // only when the animation ends, so it stays visible while animating.
                case R.id.iv_close_full://全屏广告
                case R.id.recording_guanggao:
                    Animation fullOutAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.hongbao_top_out);
                    recording_guanggao.startAnimation(fullOutAnimation);
                    fullOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            recording_guanggao.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;
                case R.id.iv_full_guanggao:
                    recording_guanggao.setVisibility(View.GONE);
                    // The tag holds the target stored by parseFullAdver; the overlay is hidden
                    // before InnerAndHttp opens that target.
                    InnerAndHttp.innerOrHttp(MainActivity.this, v.getTag().toString());
                    break;

                // Tapping the backdrop or the close icon discards the selected item, hides the
                // sheet and hides the soft keyboard.
                case R.id.rl_buy:
                case R.id.iv_close_dialog:
                    foodBean = null;
                    rl_buy.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    break;
                case R.id.iv_jian_number:
                    // Stepping down to 0 is caught by the text watcher, which resets the quantity
                    // to 1.
                    changeShopNumber(-1);
                    break;
                case R.id.iv_add_number:
                    changeShopNumber(1);
                    break;
                case R.id.tv_buy_food:

                    // The quantity is re-read from the field because the user may have typed it
                    // directly.
                    String number = et_shop_number.getText().toString();
                    int count = 0;
                    try {
                        count = Integer.parseInt(number);
                    } catch (Exception e) {
                    }
                    // Blank, non-numeric (count stays 0) and non-positive quantities all stop here
                    // with a prompt.
                    if (number == null || TextUtils.isEmpty(number) || count <= 0) {
                        T.showCenter("请输入正确的数量");
                        return;
                    }

                    if (foodBean != null) {
                        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(MainActivity.this, RequesCode.getToken());
                        // The order names the product, its service type, the typed quantity and
                        // the seller saved by initDataZhaoCeng.
                        map.put("product_no", foodBean.product_no);
                        map.put("order_service_type", foodBean.order_service_type+"");
                        map.put("product_num", number);
                        map.put("seller_id", sellerId);

                        MobclickAgent.onEvent(MainActivity.this, "HomeWillPay");//购买的数量

                        mNetUtils.requestHttpClient("http://api.campus-shop.example/bill/product-buy/order", map);
                    }


                    // The sheet is closed and the selection cleared right away; the result arrives
                    // later in parseFoodOrder.
                    foodBean = null;
                    rl_buy.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // The progress indicator is dismissed by either response callback of the
                    // listener.
                    SomeDrawable.showProgress(MainActivity.this, "提交订单");
                    break;

            }
        }
    };

    /**
     * The quantity each newly opened sheet starts with.
     */
    private int statNumbr = 1;

    /**
     * Opens the purchase sheet for an item; a null bean leaves the current state untouched.
     */
    public void initDataZhaoCeng(FoodBean bean, String sellerId) {

        if (bean != null) {
            MobclickAgent.onEvent(this, "HomeWannaPay");

            foodBean = bean;
            this.sellerId = sellerId;
            rl_buy.setVisibility(View.VISIBLE);
            // The price must be set before the quantity, because setText triggers the watcher,
            // which computes the total from price.
            price = bean.price;
            et_shop_number.setText(statNumbr + "");
            tv_food_name.setText(bean.product_title + "");
        }
    }


    /**
     * Adds i to the typed quantity; if the text does not parse, it is left unchanged.
     */
    private void changeShopNumber(int i) {
        String text = et_shop_number.getText().toString();
        try {
            int number = Integer.parseInt(text);
            et_shop_number.setText("" + (number + i));
        } catch (Exception e) {
        }
    }

    public String firstStat = "";

    private void initData() {
        // Asks for the full-screen advert config; the reply is handled in parseFullAdver.
        mNetUtils.requestHttpClient("http://api.campus-shop.example/config/ads/full-screen", SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken()));
    }


    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        mContentFragment = new ContentFragment();


        // Replaces anything already in fl_main, so only one ContentFragment is attached, under the
        // tag "content_tag".
        ft.replace(R.id.fl_main, mContentFragment, "content_tag");
        ft.commit();

    }


    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击了back键
            // When the fragment's pager is away from page 0, back returns to page 0 instead of
            // exiting.
            if (mContentFragment != null
                    && mContentFragment.viewpager != null
                    && mContentFragment.viewpager.getCurrentItem() != 0) {

                mContentFragment.changeViewPageIndex(0);
                return true;
            } else {
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_LONG).show();
                    // Message 9 clears isExit after 2000 ms, so the second press must come within
                    // that window.
                    handler.sendEmptyMessageDelayed(9, 2000);//两秒后恢复状态
                } else {
                    return super.onKeyUp(keyCode, event);
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new LocationUtil is built on every resume, and the shared handler is passed to it.
        new LocationUtil(this, handler);
    }

    @Override
    protected void onDestroy() {
        // The chat client outlives this screen: the listener added in setListener goes with it.
        EMClient.getInstance().chatManager().removeMessageListener(mMessageListener);
        super.onDestroy();
    }

    /**
     * Shows a non-cancellable progress dialog and downloads on a background thread, so a forced
     * update cannot be skipped while it runs.
     */
    protected void downLoadApk(final String path) {
        final ProgressDialog pd;    //进度条对话框
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.setCancelable(false);//下载时不能取消进度条
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(path, pd);
                    // Waits three seconds after the download before the installer is opened.
                    sleep(3000);
                    installApk(file);
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                    // Any failure, including one thrown while downloading or installing, dismisses
                    // the dialog and posts message 8 so the failure toast runs on the UI thread.
                    pd.dismiss();
                    Message msg = new Message();
                    msg.what = 8;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //安装新apk
    protected void installApk(File file) {
        // Asks the system to open the file as an APK package, which starts the package installer.
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    //开始下载apk
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set, to five seconds.
            conn.setConnectTimeout(5000);
            //获取到文件的大小
            pd.setMax(conn.getContentLength());

            InputStream is = conn.getInputStream();
            // A fixed file name, so each download overwrites the previous one.
            File file = new File(Environment.getExternalStorageDirectory(), "yiyuankuaiqiang_updata.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            // Reads 1024 bytes at a time and moves the progress bar forward after each chunk.
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            try {
                while ((len = bis.read(buffer)) != -1) {//数据全部读取完毕后bis.read(buffer)的值将会为-1
                    fos.write(buffer, 0, len);
                    total += len;
                    //获取当前下载量
                    pd.setProgress(total);
                }
            } finally {
                // The streams are closed even when reading fails; the exception still reaches the
                // caller's catch.
                fos.close();
                bis.close();
                is.close();
            }

            return file;
        } else {
            return null;
        }
    }

    /**
     * Uses the verDesc and downloadUrl stored by parseUpData; the negative button has no listener,
     * so it only closes the dialog.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle("版本更新").setMessage(verDesc)
                .setNegativeButton("暂不更新", null)
                .setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downLoadApk(downloadUrl);
                    }
                });
        builder.show();
    }


    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, final int type) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress indicator on every success, not only after an order.
                    SomeDrawable.dismissProgress(MainActivity.this);
                    /*检测版本更新*/
                    if ("http://api.campus-shop.example/basic/version/check".equals(url)) {
                        parseUpData(result);
                    } else if ("http://api.campus-shop.example/config/ads/full-screen".equals(url)) {
                        parseFullAdver(result);
                    }
                    /*美食的下单提交*/
                    if ("http://api.campus-shop.example/bill/product-buy/order".equals(url)) {
                        parseFoodOrder(result);
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(final String result, String url, int type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(MainActivity.this);
                }
            });
        }

    };

    /*美食的下单提交*/
    private void parseFoodOrder(String result) {
        // Opens payment details only when RequesCode.requesSucces accepts the code and the data
        // object holds a non-empty order_no; otherwise it shows nothing or a "下单失败" toast.
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {

                if (RequesCode.requesSucces(this, jsonObject.optInt("code"))) {
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject != null) {
                        String order_no = jsonObject.optString("order_no");
                        //订单提交成功，订单号为空
                        if (order_no == null || TextUtils.isEmpty(order_no)) {
                            T.showCenter("下单失败");
                        } else {
                            //下单成功
                            Intent intent = new Intent(this, PayDetailsActivity.class);
                            intent.putExtra("order_no", order_no);
                            startActivity(intent);
                        }
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the advert only when the server's data_ver differs from the cached one. The new
     * version is cached before it is displayed, so each advert version appears once.
     */
    private void parseFullAdver(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {

                if (jsonObject.optInt("code") == 0) {
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject != null) {
                        String data_ver = jsonObject.optString("data_ver");

                        String curr_ver = CacheUtil.getString(this, "data_ver");

                        if (data_ver != null && !data_ver.equals(curr_ver)) {

                            CacheUtil.putString(this, "data_ver", data_ver);


                            String target = jsonObject.optString("target");
                            String image = jsonObject.optString("image");

                            MyUniversalCache.displayImage(image, iv_full_guanggao);

                            // The click handler for iv_full_guanggao reads this tag to open the
                            // advert's target.
                            iv_full_guanggao.setTag(target);
                            recording_guanggao.setVisibility(View.VISIBLE);
                            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.hongbao_top_in);

                            // Overrides the duration from the animation resource with 500 ms.
                            hyperspaceJumpAnimation.setDuration(500);
                            recording_guanggao.startAnimation(hyperspaceJumpAnimation);//开始动画
                            hyperspaceJumpAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }


                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when code is 0 and update is 1. A force_update of 1 starts the download at once;
     * any other value offers the optional-update dialog.
     */
    private void parseUpData(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            if (code == 0) {
                JSONObject js = json.optJSONObject("data");
                int update = js.optInt("update");
                if (update == 1) {
                    // getInt throws when force_update is missing; that is caught below, so no
                    // update is offered.
                    int force_update = js.getInt("force_update");//1为强制更新
                    downloadUrl = js.optString("download_url");
                    verDesc = js.optString("ver_desc");
                    if (force_update == 1) {
                        //强制
                        downLoadApk(downloadUrl);
                    } else {
                        //非强制
                        showUpdateDialog();
                    }
                }
            } else {
                // A non-zero code shows the server's msg text to the user.
                T.showCenter(json.optString("msg"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes every activity result to each pager in the fragment's basePagers, in list order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mContentFragment != null && mContentFragment.basePagers != null) {
            for (int i = 0; i < mContentFragment.basePagers.size(); i++) {
                mContentFragment.basePagers.get(i).onActivtyFinish(requestCode, resultCode, data);
            }
        }
    }


}
