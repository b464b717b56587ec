/*
 * Hosts one web page in a WebView placed inside a pull-to-refresh container, and connects that
 * page to native features. onCreate builds the views, reads the token and start URL, requests an
 * upload signature, configures the WebView and its JavaScript bridge, and then loads the URL after
 * syncing cookies. Pages call the inner JsAndAndroid object, whose methods mostly post their work
 * to the main thread to share, log, log in, pick and upload photos, or move through history.
 * Picked photos are uploaded one by one with the fetched signature, and when the pending counter
 * reaches zero the collected URLs go to the page's upload callback. Link clicks on points-mall
 * order detail pages are handled natively through an order status request.
 */
package com.teldelor.weixiao.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.ShareBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.CommonUtils;
import com.teldelor.weixiao.utils.CookieUtil;
import com.teldelor.weixiao.utils.JsonUtil;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.PhoneInfo;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.ios.IosShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Detail 公共的Web 界面
 */
public class WebActivity extends BaseActivity implements RequesPath, Constant {

    private static final String TAG = WebActivity.class.getSimpleName();

    /**
     * Container the WebView is added to at runtime; the WebView touch listener switches its
     * enabled state so a pull refreshes only from the top of the page.
     */
    private SwipeRefreshLayout swipe_container;

    /**
     * Created in code in initView rather than taken from the layout, and set to null in onDestroy,
     * which is why getAppInfo checks it for null before use.
     */
    private WebView webview;
    /**
     * Assigned in initData from webview.getSettings(), so setWebView must run after initData.
     */
    private WebSettings webSettings;
    private ImageView iv_back;
    private TextView tv_title;
    private ImageView iv_share;
    /**
     * Starts as the "requestType" intent extra; onPageFinished overwrites it with each finished
     * URL, so refresh reloads the current page rather than the first one.
     */
    private String htmlPath;
    //订单号
    private String orderNo;
    //用户token
    private String token;
    //用户的Uid
    private String uid;

    /**
     * Incremented for each http, https or intent link the WebView loads itself, and decremented on
     * each back step through WebView history.
     */
    private int intoCeng = 0;
    private TextView tv_home, tv_refresh;
    /**
     * Created while the activity is constructed on the main thread, so bridge methods use it to
     * move their work from the bridge's calling thread onto the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Created in initData and shared by the signature request, the order status query and the log
     * upload; responses arrive at mOnResponseNetFinishListener.
     */
    private NetUtils mNetUtil;
    /**
     * Share data the page passes through showShare; it is converted to a ShareBean only when the
     * share icon is tapped.
     */
    private Map<String, Object> mySelfShare;
    private ShareBean shareBean;
    private static final int WHAT_REFRESH = 0;
    private ProgressBar horizontal_progress;


    /**
     * onPageFinished sends WHAT_REFRESH with a 1000 ms delay; shouldOverrideUrlLoading removes any
     * pending one, so a navigation started within that second keeps the progress bar visible.
     */
    private Handler reHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case WHAT_REFRESH:
                    horizontal_progress.setVisibility(View.GONE);
                    if (null != swipe_container) {
                        swipe_container.setRefreshing(false);
                    }
                break;
            }
        }
    };

    /**
     * Back steps through WebView history and finishes only when there is none; home always
     * finishes; refresh reloads the last finished URL and shows the progress bar again.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        finish();
                    }
                    break;
                case R.id.iv_share:
                    showWebSare();
                    break;
                case R.id.tv_home:
                    finish();
                    break;
                case R.id.tv_refresh:
                    webview.loadUrl(htmlPath);
                    horizontal_progress.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    /**
     * True from setWebView until page progress first reaches 100; images are then unblocked once
     * and never blocked again for this activity.
     */
    private boolean blockLoadingNetworkImage;
    /**
     * Touch-down coordinates that ACTION_MOVE compares against to measure how far the finger has
     * dragged.
     */
    private float startX;
    private float startY;
    /**
     * Uploads still outstanding in the current batch: raised once per picked photo, lowered on
     * each success or final failure, and reaching 0 triggers nofiWeb.
     */
    private int imageCount = 0;
    /** Paths whose upload has failed once; a second failure gives the picture up. */
    private HashSet<String> upLoadFailed = new HashSet<String>();
    /**
     * Counts finished pages; on the sixth one onPageFinished clears the WebView cache and resets
     * it to 0.
     */
    private int count = 0;

    /**
     * 打开淘宝界面
     */
    private boolean isOpenTaobao = false;

    /**
     * Network callbacks are told apart by request URL; the success path moves to the UI thread
     * with runOnUiThread because it starts activities and dismisses dialogs.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {

        @Override
        public void onResponseSucceed(final String result, final String url,
                                      int code) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent intent = null;
                    // Order status result: data.redirect "payed" opens OrderFinishActivity and
                    // "pay" opens PayDetailsActivity, both with the orderNo that isSelfName
                    // stored; any other value opens nothing.
                    if ("http://api.app.example/bill/order/status".equals(url)) {
                        SomeDrawable.dismissProgress(WebActivity.this);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (null != jsonObject
                                    && RequesCode.requesSucces(WebActivity.this, jsonObject.optInt("code"))) {
                                jsonObject = jsonObject.optJSONObject("data");
                                if (null != jsonObject) {
                                    String redirect = jsonObject.optString("redirect");
                                    if ("payed".equals(redirect)) {
                                        intent = new Intent(WebActivity.this, OrderFinishActivity.class);
                                    } else if ("pay".equals(redirect)) {
                                        intent = new Intent(WebActivity.this, PayDetailsActivity.class);
                                    }
                                    if (null != intent) {
                                        intent.putExtra("order_no", orderNo);
                                        startActivity(intent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    } else if ("http://api.app.example/user/setting/tencentyun-app-sign".equals(url)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                JSONObject jo = jsonObject.optJSONObject("data");
                                tencentyunSign = jo.optString("sign");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(final String result, final String url,
                                      int code) {
            // Any failed request, whatever its URL, only dismisses the progress dialog.
            SomeDrawable.dismissProgress(WebActivity.this);

        }
    };
    /**
     * Built in initTencentYun during onCreate; upLoadImg assumes it already exists.
     */
    private UploadManager mFileUploadManager = null;
    PhotoUploadTask imgUploadTask = null;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String tencentyunSign = "";
    /**
     * URLs of the images uploaded in the current batch; nofiWeb copies and then empties it.
     */
    private ArrayList<String> data = new ArrayList<String>();
    /**
     * Set by chooseImage from the page's width and height, with 80 used when a key is missing.
     */
    private int imageWidth = 80;
    private int imageHeigh = 80;
    /**
     * Names of JavaScript functions the page supplies in chooseImage; nofiWeb calls
     * onUploadedCallback with the upload result.
     */
    private String onCheckedCallback = "";
    private String onUploadedCallback = "";
    private HashMap<String, String> map;
    /**
     * Filled by getAllJsFun through reflection and sent to the page as bridgeFuncList in
     * mapToString.
     */
    private String[] funationList;
    private IWXAPI api;

    /**
     * Converts the map from the last showShare call into a ShareBean through
     * YYDuoBaoActivity.getShareBean, then opens the share sheet.
     */
    private void showWebSare() {
        shareBean = YYDuoBaoActivity.getShareBean(new JSONObject(mySelfShare));
        showSare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress bar on return only while isOpenTaobao is set, then clears the flag.
        if (isOpenTaobao == true) {
            horizontal_progress.setVisibility(View.GONE);
            isOpenTaobao = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showSetPwd() {
    }

    private void showResetPwd(String msg) {
    }

    private void showIn() {
    }

    private void showInputPwd() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView; this progress feature is what
        // setProgress in onProgressChanged drives.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The order matters: initView creates webview, initData reads its settings and creates
        // mNetUtil, setListener registers on mNetUtil, setWebView uses webSettings, and
        // getAllJsFun fills funationList before any page can ask for it.
        initView();
        initData();
        setListener();
        setWebView();
        getAllJsFun();
        initTencentYun();
        // Runs before loadUrl, so whatever cookies it sets for htmlPath with the token are in
        // place for the first request.
        CookieUtil.syncCookie(this, htmlPath, token);
        webview.loadUrl(htmlPath);
    }

    /**
     * Uploads one photo as its own PhotoUploadTask; both result callbacks are posted to the main
     * looper because data, imageCount and upLoadFailed are only touched there.
     */
    private void upLoadImg(final String rawPath) {
        imgUploadTask = new PhotoUploadTask(rawPath, new IUploadTaskListener() {
            @Override
            public void onUploadSucceed(final FileInfo result) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each success adds its URL; once imageCount reaches 0 the whole batch is
                        // finished and the page is told.
                        data.add(result.url);
                        imageCount--;
                        if (imageCount <= 0) {
                            SomeDrawable.dismissProgress(WebActivity.this);
                            nofiWeb();
                        }

                    }
                });
            }

            @Override
            public void onUploadFailed(int ret, String msg) {
                // 上传失败时重新上传一次，再失败则放弃这张图片，已传好的照样交给网页
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // HashSet.add returns true only the first time, so the first failure
                        // re-uploads the same path and the second failure gives it up; entries are
                        // never removed, so a path that failed once earlier gets no retry if
                        // picked again.
                        if (upLoadFailed.add(rawPath)) {
                            upLoadImg(rawPath);
                            return;
                        }
                        T.show("图片上传失败");
                        // A picture that is given up still counts as done, so the batch can
                        // finish: with 2 photos where one fails twice, the count goes 2→1 on the
                        // success and 1→0 on the second failure, and the page receives one URL.
                        imageCount--;
                        if (imageCount <= 0) {
                            SomeDrawable.dismissProgress(WebActivity.this);
                            nofiWeb();
                        }
                    }
                });
            }

            @Override
            public void onUploadProgress(long totalSize, long sendSize) {
            }

            @Override
            public void onUploadStateChange(ITask.TaskState state) {
            }
        });
        // Each call draws a new random UUID for the file id, so a retry uploads under a different
        // id; the auth is whatever tencentyunSign holds at that moment.
        imgUploadTask.setBucket("weixiao");
        imgUploadTask.setFileId("hwwx" + UUID.randomUUID());
        imgUploadTask.setAuth(tencentyunSign);
        mFileUploadManager.upload(imgUploadTask);
    }

    /**
     * Copies the collected URLs into an array, wraps them as {"list": [...]} through
     * JsonUtil.map2json, and calls the page's onUploadedCallback with that JSON inside a
     * single-quoted string argument.
     */
    private void nofiWeb() {
        String[] upImage = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            upImage[i] = data.get(i);
        }
        StringBuilder callbackFunc = new StringBuilder();
        HashMap<String, Object> map = new HashMap<>();
        map.put("list", upImage);
        // Cleared right after copying, so the next batch starts empty even though this one's JSON
        // is still being built.
        data.clear();
        L.e("JsonUtil.array2json(upImage)==" + JsonUtil.map2json(map));
        callbackFunc.append("javascript:" + onUploadedCallback + "('" + JsonUtil.map2json(map) + "')");
        webview.loadUrl(callbackFunc.toString());

        L.e("callbackFunc==" + callbackFunc.toString());
    }

    private void initTencentYun() {
        // Upload manager configured for photo files; every PhotoUploadTask from upLoadImg goes
        // through it.
        mFileUploadManager = new UploadManager(this, "YOUR_TENCENT_YUN_APP_ID", Const.FileType.Photo, "qcloudphoto");
    }

    @JavascriptInterface
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setWebView() {
        Log.e("TAG", "Build.VERSION.SDK_INT ==" + Build.VERSION.SDK_INT);
        // On API 11 and above the WebView is drawn on a software layer; below 11 setLayerType is
        // not called.
        if (Build.VERSION.SDK_INT >= 19) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if (Build.VERSION.SDK_INT >= 11) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //禁止加载网络图片
        webSettings.setBlockNetworkImage(true);
        // Mirrors the blocked-image setting so onProgressChanged unblocks images exactly once.
        blockLoadingNetworkImage = true;
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages see " hoowuwx/" followed by the app's version code at the end of the User-Agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " hoowuwx/" + PhoneInfo.getVersionCode(this));
        webSettings.setAllowFileAccess(true);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Images stay blocked until the first page reaches 100%, so text loads before
                // network images.
                if (newProgress >= 100 && blockLoadingNetworkImage) {
                    // 开启图片加载
                    webSettings.setBlockNetworkImage(false);
                    blockLoadingNetworkImage = false;
                }
                horizontal_progress.setProgress(newProgress);
                // The window progress feature uses the range 0 to 10000, so the WebView's 0 to 100
                // is scaled by 100; for example 45 becomes 4500.
                setProgress(newProgress * 100);
            }
        });
        // Page scripts reach JsAndAndroid as window.hujiaozhuliBridge; its public
        // @JavascriptInterface methods are the ones they can call.
        webview.addJavascriptInterface(new JsAndAndroid(), "hujiaozhuliBridge");
    }

    /**
     * Builds the JSON that getAppInfo returns: the public parameters for the token,
     * isIntalledWeChat as 1 or 0, and the bridge method names.
     */
    private String mapToString() {
        Map<String, Object> map = new HashMap<>();
        // 存放公共参数
        map.putAll(SetPublicParam.getInstance().setSomeParam(this, token));
        if (isWithPackageName("com.tencent.mm")) {
            map.put("isIntalledWeChat", 1);
        } else {
            map.put("isIntalledWeChat", 0);
        }
        map.put("bridgeFuncList", funationList);
        String str = JsonUtil.map2json(map).toString();

        return str;
    }

    // 通过反射收集 JsAndAndroid 中的方法名，提供给网页
    private void getAllJsFun() {
        try {
            // Looks up the inner class by its binary name with '$', so renaming the class, the
            // activity or the package breaks the lookup and leaves funationList null;
            // getDeclaredMethods lists every declared method, not just the annotated ones, in no
            // guaranteed order.
            Class clazz = Class.forName("com.teldelor.weixiao.ui.WebActivity$JsAndAndroid");
            Method[] methods = clazz.getDeclaredMethods();
            funationList = new String[methods.length];
            for (int i = 0; i < methods.length; i++) {
                funationList[i] = methods[i].getName();
            }
        } catch (ClassNotFoundException e) {
            Log.e("TAG", "异常");
            e.printStackTrace();
        }
    }

    /**
     * 检查应用程序是否安装
     *
     * @param packagename 需要安装应用的包名
     * @return true：安装
     */
    private boolean isWithPackageName(String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // leaves packageinfo null and gives false.
        PackageInfo packageinfo = null;
        try {
            packageinfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses whatever shareBean holds at that point, set either by showWebSare or by runAppShare.
     */
    public void showSare() {
        new IosShare(this, shareBean);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes through WebView history while any remains; without history the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            intoCeng--;
            webview.goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setListener() {

        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        iv_back.setOnClickListener(mOnClickListener);
        iv_share.setOnClickListener(mOnClickListener);
        tv_home.setOnClickListener(mOnClickListener);
        mNetUtil.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        tv_refresh.setOnClickListener(mOnClickListener);

        // Disables pull-to-refresh on touch-down and enables it only for a mostly vertical drag of
        // more than 30 dp while the page is at the top; returning false lets the WebView still
        // receive every event.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        swipe_container.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(startX - event.getX());
                        float dy = Math.abs(startY - event.getY());
                        float differ = Math.abs(dy - dx);
                        // Example: a 40 dp vertical drag with 5 dp sideways at scroll 0 gives
                        // differ 35 > 0 and dy > 30 dp, so refresh becomes enabled; a perfectly
                        // diagonal drag gives differ 0 and keeps it disabled.
                        if (differ > 0 && dy > CommonUtils.dip2px(WebActivity.this, 30) && webview.getView().getScrollY() == 0) {
                            swipe_container.setEnabled(true);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        startX = 0;
                        startY = 0;
                        break;
                }
                return false;
            }
        });
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the last finished URL and hides the share icon until the page calls
                // showShare again.
                webview.loadUrl(htmlPath);
                iv_share.setVisibility(View.INVISIBLE);
                horizontal_progress.setVisibility(View.VISIBLE);
            }
        });
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, String url) {
                L.e("onPageFinished==" + webview.getSettings().getUserAgentString());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.getCookie(url);
                // count runs 1 to 5; the sixth finished page exceeds 5, clears the cache and
                // resets the count.
                count++;
                if (count > 5) {
                    count = 0;
                    webview.clearCache(true);
                }
                tv_title.setText(view.getTitle());
                // Saved so that refresh and the refresh button reload the page actually shown,
                // including pages reached by links.
                htmlPath = url;
                // Hides the progress bar and stops the refresh spinner one second after the page
                // finishes, unless a new navigation cancels it first.
                reHandler.sendEmptyMessageDelayed(WHAT_REFRESH, 1000);
            }

            // Returns false, so the WebView loads the URL itself, only for http, https and intent
            // URLs that neither isSelfName nor InnerAndHttp.openYYSDK took over; every other URL
            // returns true and is not loaded here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Drops a pending hide from the previous page, so the progress bar shown for this
                // navigation is not hidden early.
                reHandler.removeMessages(WHAT_REFRESH);
                boolean flag = true;
                //积分商城的订单详情由 App 自己处理
                if (!isSelfName(url)) {
                    //跳转阅阅sdk
                    if (!InnerAndHttp.openYYSDK(WebActivity.this, url)) {
                        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("intent://")) {
                            horizontal_progress.setVisibility(View.VISIBLE);
                            horizontal_progress.setProgress(0);
                            iv_share.setVisibility(View.INVISIBLE);
                            intoCeng++;
                            flag = false;
                        } else {
                            // 跳转微信
                            if (isWithPackageName("com.tencent.mm")) {
                                // Any non-http scheme is passed to the system as ACTION_VIEW, but
                                // only when WeChat is installed; otherwise the user is asked to
                                // install it.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                if (WebActivity.this != null)
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                            } else {
                                T.show("请安装微信");
                            }
                        }
                    }
                }
                return flag;
            }
        });

        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles back on key down while the WebView has focus, moving back one page in
                // its history.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && webview.canGoBack()) {
                        intoCeng--;
                        webview.goBack(); // goBack()表示返回WebView的上一页面
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns true only when it takes over a points-mall order detail link: same host, a query
     * present, a path containing "/order/records/detail/", and a non-empty order_no or product_no;
     * every other URL gives false.
     */
    private boolean isSelfName(String url) {
        URI uri;
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException and is treated as
            // not ours.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return false;
        }
        L.e(uri.getHost());
        URI pointsUri = URI.create("http://points.app.example");
        L.e(pointsUri.getHost());
        // getHost is null for URIs without a host, and equals(null) is false, so such URLs fall
        // through to false.
        if (pointsUri.getHost().equals(uri.getHost())) {
            if (uri.getQuery() != null) {
                if (uri.getPath().indexOf("/order/records/detail/") != -1) { // 积分商城的跳转界面
                    final Intent intent = new Intent(WebActivity.this, OrderFinishActivity.class);
                    // order_no is checked first, so a query with both keys takes the status-query
                    // path; for example "order_no=123" sets orderNo to "123" and starts
                    // selectStatu.
                    if (uri.getQuery().contains("order_no=")) {
                        String stageNo = getValue(uri, "order_no=");
                        if (!TextUtils.isEmpty(stageNo)) {
                            orderNo = stageNo;
                            selectStatu();
                            return true;
                        }
                    } else if (uri.getQuery().contains("product_no=")) {
                        // product_no skips the status query and opens OrderFinishActivity
                        // directly, passing the product number under the "order_no" extra.
                        String productNo = getValue(uri, "product_no=");
                        if (!TextUtils.isEmpty(productNo)) {
                            intent.putExtra("order_no", productNo);
                            startActivity(intent);
                            return true;
                        }
                    }
                    return false;
                }
            }
        }

        return false;
    }
    /**
     * Posts orderNo with the public parameters to the status endpoint; the dialog it shows is
     * dismissed in the response listener on success or failure.
     */
    private void selectStatu() {
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
        map.put("order_no", orderNo);
        mNetUtil.requestHttpClient("http://api.app.example/bill/order/status", map);
        SomeDrawable.showProgress(this, "查询订单信息");
    }

    /**
     * Splits the decoded query on '&' and returns the text after the key from the first pair that
     * contains it; for "a=1&order_no=42" with key "order_no=" it returns "42", and it returns ""
     * when no pair matches.
     */
    private String getValue(URI uri, String key) {

        String[] split = uri.getQuery().split("&");
        if (split != null) {
            String result = "";
            for (int i = 0; i < split.length; i++) {
                if (split[i].contains(key)) {
                    result = split[i].substring(key.length());
                    return result;
                }
            }
            return result;
        }
        return "";
    }

    private void initData() {

        token = RequesCode.getToken();
        L.e("token = " + (TextUtils.isEmpty(token) ? "" : "***"));
        uid = RequesCode.getUid();
        tv_title.setVisibility(View.VISIBLE);
        iv_back.setVisibility(View.VISIBLE);
        // The start URL comes from the "requestType" extra and is null when the caller did not set
        // it.
        htmlPath = getIntent().getStringExtra("requestType");
        webSettings = webview.getSettings();
        mNetUtil = new NetUtils(this);
        // Requested at startup so tencentyunSign is usually ready before the user picks photos;
        // the result arrives in mOnResponseNetFinishListener.
        mNetUtil.requestHttpClient("http://api.app.example/user/setting/tencentyun-app-sign", SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken()));
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> photos = null;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 20 is the request code used by showIconDialog; the picker returns the chosen
                // paths under "SELECTED_PHOTOS".
                case 20:
                    if (data != null) {
                        if (data != null) {
                            photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                            if (null != photos && photos.size() > 0) {
                                SomeDrawable.showProgress(this, "上传中...");
                                for (int i = 0; i < photos.size(); i++) {
                                    upLoadImg(photos.get(i));
                                    // The counter is raised after upLoadImg starts, which is still
                                    // correct: both upload callbacks are posted to the main looper
                                    // and cannot run until this method returns, by which time
                                    // imageCount equals the number of photos.
                                    imageCount++;
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void initView() {

        swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        horizontal_progress = (ProgressBar) findViewById(R.id.horizontal_progress);
        // The WebView is built in code and added to swipe_container with MATCH_PARENT layout
        // params.
        webview = new WebView(this);

        // 父布局大于某个范围才进行刷新
        webview.requestDisallowInterceptTouchEvent(true);
        webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipe_container.addView(webview);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_home = (TextView) findViewById(R.id.tv_home);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        tv_refresh = (TextView) findViewById(R.id.tv_refresh);
    }

    /**
     * 显示选择对话框
     */
    private void showIconDialog(int number) {
        // The page's count sets the picker's maximum, and optInt gives 0 when the key is missing;
        // the result comes back to onActivityResult with request code 20.
        PhotoPickerIntent intent = new PhotoPickerIntent(WebActivity.this);
        // 最多选择的图片张数
        intent.setPhotoCount(number);
        // 是否显示拍照
        intent.setShowCamera(true);
        // 是否显示gif
        intent.setShowGif(true);
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onDestroy() {
        // Detaches the WebView from its parent before stopping, clearing and destroying it, then
        // drops the references.
        swipe_container.removeAllViews();
        webview.stopLoading();
        webview.clearHistory();
        webview.clearCache(true);
        webview.removeAllViews();
        webview.destroy();

        webview = null;
        swipe_container = null;
        super.onDestroy();
    }

    /**
     * The WebView calls these methods on its own bridge thread, so most of them post to handler;
     * runAppLogin does not post and starts LoginActivity directly from the calling thread.
     */
    public class JsAndAndroid {

        // 请求js 一些App功能。
        @JavascriptInterface
        public void getAppInfo(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject != null) {
                            StringBuilder callbackFunc = new StringBuilder();
                            // Calls the page function named by "callback" with the mapToString
                            // JSON as a single-quoted string argument.
                            callbackFunc.append("javascript:" + jsonObject.optString("callback") + "('" + mapToString() + "')");
                            if (webview != null) {
                                webview.loadUrl(callbackFunc.toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendLog(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The page's fields are merged on top of the log parameters built from uid, so
                    // a page key replaces a default with the same name before the request is sent
                    // to the log endpoint.
                    HashMap<String, Object> map = (HashMap<String, Object>) JsonUtil.parse(jsonStr);
                    Map<String,Object> hashMap = SetPublicParam.getInstance().setSomeLogParamObject(WebActivity.this,""+uid);
                    hashMap.putAll(map);
                    mNetUtil.checkinterfaces("http://log.app.example/",hashMap);

                }
            });
        }

        @JavascriptInterface
        public void runAppShare(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 参数: msg、title、url、orderInfo

                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String msg = jsonObject.optString("msg");
                        String title = jsonObject.optString("title");
                        String url = jsonObject.optString("url");

                        JSONObject jo = jsonObject.optJSONObject("orderInfo");
                        // A missing orderInfo becomes an empty object so the optX reads return
                        // defaults; the share itself uses only title, msg as the brief, and url.
                        if (jo == null) jo = new JSONObject();
                        boolean auto = jo.optBoolean("auto");
                        String order_no = jo.optString("order_no");
                        String pay_type = jo.optString("pay_type");
                        String service = jo.optString("service");

                        shareBean = new ShareBean();
                        shareBean.title = title;
                        shareBean.brief = msg;
                        shareBean.url = url;
                        showSare();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void runShare(final String jsonStr) {
        }

        @JavascriptInterface
        public void runAppPay(final String jsonStr) {
        }

        @JavascriptInterface
        public void runAppStage(final String jsonStr) {
        }

        /**
         * 显示分享按钮
         */
        @JavascriptInterface
        public void showShare(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stores the page's share data and shows the icon; tapping the icon leads to
                    // showWebSare.
                    mySelfShare = JsonUtil.parse(jsonStr);
                    iv_share.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * 回到主界面Fragment
         */
        @JavascriptInterface
        public void runAppHome(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.backMainPager(0);
                }
            });
        }

        @JavascriptInterface
        public void runTreasureHome(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void runAppLogin(final String jsonStr) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject != null) {
                    // The login callback names are stored in CacheUtil statics before this
                    // activity finishes, so they outlive it.
                    CacheUtil.loadSuccesWill = jsonObject.optString("callback");
                    CacheUtil.cancelCallback = jsonObject.optString("cancelCallback");
                    Intent intent = new Intent(WebActivity.this, LoginActivity.class);
                    WebActivity.this.startActivity(intent);
                    WebActivity.this.finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 输入优惠券
        @JavascriptInterface
        public void runChooseCard(final String jsonStr) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Returns the page's raw JSON to the caller as "youhuiinfo" with RESULT_OK and
                    // closes this screen.
                    Intent intent = new Intent();
                    intent.putExtra("youhuiinfo", jsonStr);

                    WebActivity.this.setResult(RESULT_OK, intent);
                    WebActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public void chooseImage(final String jsonStr) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // Stores the size and both callback names before opening the picker,
                        // because nofiWeb later reads onUploadedCallback when the batch finishes.
                        imageWidth = jsonObject.optInt("width", 80);
                        imageHeigh = jsonObject.optInt("height", 80);
                        onUploadedCallback = jsonObject.optString("onUploadedCallback");
                        onCheckedCallback = jsonObject.optString("onCheckedCallback");
                        showIconDialog(jsonObject.optInt("count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // 在历史记录中找到该 url 则跳转并刷新，否则直接加载
        @JavascriptInterface
        public void runBackForward(final String jsonStr) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        if (json != null) {
                            String url = json.optString("url");
                            boolean isCunZai = false;
                            // Searches from the oldest entry, so the first match wins; the step
                            // count is the match index minus the current index, for example a
                            // match at 1 with current 3 gives goBackOrForward(-2), followed by a
                            // reload.
                            WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
                            for (int i = 0; i < mWebBackForwardList.getSize(); i++) {
                                if (url.equals(mWebBackForwardList.getItemAtIndex(i).getUrl())) {
                                    webview.goBackOrForward(i - mWebBackForwardList.getCurrentIndex());
                                    webview.reload();
                                    isCunZai = true;
                                    break;
                                }
                            }
                            // When no history entry matches, the URL is loaded as a new page.
                            if (!isCunZai) {
                                webview.loadUrl(url);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
