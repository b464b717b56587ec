/*
 * Hosts a WebView in a full-screen FrameLayout that first shows a bundled loading page, trades app
 * credentials for a user access token, asks the server for a signed entry URL and loads it. Every
 * network reply comes back through one listener that dispatches on the request URL. On a 401 it
 * refreshes the token and resends the rejected request, which it remembers through flags. A
 * JavaScript bridge lets the page start payments (IAppPay, an external browser or Alipay's
 * PayTask), shares, logging, history jumps and auth-info requests. WebChromeClient chooser hooks
 * handle camera or gallery uploads, which the host Activity completes by forwarding results to
 * onResult.
 */
package com.taltalio.open.treasure.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.taltalio.open.treasure.Constant;
import com.taltalio.open.treasure.bean.TreasureToken;
import com.taltalio.open.treasure.bridge.OJLoadWebViewCallBack;
import com.taltalio.open.treasure.bridge.OJRequestFailCallBack;
import com.taltalio.open.treasure.bridge.OJShareCallBack;
import com.taltalio.open.treasure.db.BugDatabase;
import com.taltalio.open.treasure.utils.CacheUtil;
import com.taltalio.open.treasure.utils.CommonUtils;
import com.taltalio.open.treasure.utils.FileUtils;
import com.taltalio.open.treasure.utils.JsonUtil;
import com.taltalio.open.treasure.utils.L;
import com.taltalio.open.treasure.utils.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description javascript WebView
 */
public class OpenJoyView extends FrameLayout implements Constant {

    /**
     * The Activity that owns every dialog, toast, Intent launch and UI-thread post in this view;
     * fixed at construction.
     */
    private final Activity mActivity;
    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar pb;
    private NetUtils mNetUtils;
    /**
     * Current user token, loaded from the cache at construction and replaced by parseUserToken
     * after each refresh; every authenticated request reads it.
     */
    private String mAccessToken;

    /**
     * URL passed to getInstance; getInfoUrl sends it as the "target" parameter when asking for the
     * signed entry URL.
     */
    private String targetPath;
    /**
     * Retry budget for 401 replies: -1 means no 401 in progress, and any non-401 reply resets it
     * to -1.
     */
    private int count = -1;
    /**
     * Error log store; failures are written as (code, message, context) rows.
     */
    private BugDatabase database;
    private TextView tv_title;
    private TextView tv_close;
    /**
     * Caller-supplied Handler. Bridge calls and network replies post UI work to it, and the Alipay
     * thread sends it message 1.
     */
    private Handler mHandler;
    /**
     * Single sink for all NetUtils replies, set before the first request goes out. It branches on
     * HTTP 401 first, then on the exact request URL.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(String result, String url, int code) {
            if (code == 401) {//token过期
                // Trace of the counter: the first 401 sets it to 2 and retries (2→1), the second
                // 401 retries again (1→0), and a third 401 in a row finds 0 and shows the error
                // page. At most two token refreshes happen per run of 401s.
                if (count == -1) {//第一次进来
                    count = 2;
                }
                if (count == 0) {
                    if (webView != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadDataWithBaseURL("", getNativePager("error_page.html"), "text/html", "UTF-8", "");
                            }
                        });
                    }
                } else {
                    // The flags are OR-ed rather than assigned, so a request rejected earlier
                    // stays pending if a different one is rejected next. Each flag is matched by
                    // URL suffix to the entry-URL, pay-order or pay-status call.
                    mIsResetLoad |= url.endsWith("s-s-o/web"); mIsPayInfo |= url.endsWith("pay/on"); mIsPayStaus |= url.endsWith("pay/progress");//被拒的请求在重新授权后再发
                    getUserToken();
                    count--;
                }
            } else {
                // Any non-401 reply ends the retry run, so a later 401 gets a fresh budget of two
                // refreshes.
                count = -1;
                if ("https://api.example/api/o-auth2/user/access-token".equals(url)) {//授权返回
                    parseUserToken(result, true);
                    // At most one pending request is resent per token reply, in this priority
                    // order. If both mIsResetLoad and mIsPayInfo are set, only the entry-URL
                    // request goes out and mIsPayInfo stays true until a later token reply.
                    if (mIsResetLoad) {//token过期调用
                        getInfoUrl();
                        mIsResetLoad = false;
                    } else if (mIsPayInfo) {//token过期调用支付
                        mIsPayInfo = false;
                        mHandler.post(new Runnable() { public void run() { getPayInfo(); } });//要弹进度框，回到主线程
                    } else if (mIsPayStaus) {
                        mIsPayStaus = false;
                        mHandler.post(new Runnable() { public void run() { seleOrderStau(); } });
                    }
                } else if ("https://api.example/api/s-s-o/web".equals(url)) {
                    //url信息返回
                    try {
                        // Only a reply with "code" 0 and a "data" object gives an auth_url; any
                        // other code is just logged, and nothing loads.
                        JSONObject json = new JSONObject(result);
                        if (json != null) {
                            if (json.optInt("code") == 0) {
                                json = json.optJSONObject("data");
                                if (json != null) {
                                    // The entry URL is kept in autoUrl so getOpenAuthInfo can
                                    // reuse it without another request during the next 10 seconds.
                                    autoUrl = json.optString("auth_url");
                                    if (webView != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This load is queued through runOnUiThread before
                                                // touChuanUrl queues its own runnable, so it reads
                                                // autoUrl before touChuanUrl clears it.
                                                webView.loadUrl(autoUrl);
                                            }
                                        });

                                    }
                                    // Set by getOpenAuthInfo when the page asked for auth info
                                    // before any URL was cached; the page then also gets the URL
                                    // through its JS callback.
                                    if (isJsReques) {
                                        touChuanUrl();
                                        isJsReques = false;
                                    }
                                    // Ends the 10-second reuse window; after this getOpenAuthInfo
                                    // fetches a new entry URL.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            autoUrl = "";
                                        }
                                    }, 10000);

                                }
                            } else L.e(json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed body is logged under the same code used for token parse
                        // failures.
                        database.insert(10002, e.toString(), url + "得到用户token 解析json字符串失败\"");
                    }
                } else if ("https://api.example/api/bill/pay/on".equals(url)) {
                    //支付
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != seletorPay && seletorPay.isShowing()) {
                                seletorPay.dismiss();
                                seletorPay = null;
                            }
                        }
                    });

                    // The order-submit progress dialog is closed first, then the reply picks the
                    // payment channel.
                    parseCommitPay(result);
                } else if ("https://api.example/api/bill/pay/progress".equals(url)) {
                    //查询支付结果
                    parseOrdey(result);
                }
            }
        }

        // Logs which token request failed, then shows the error page and notifies the host. The
        // host callback runs on the listener's thread, not the UI thread.
        @Override
        public void onResponseFailure(final String result, final String url, final int code) {

            if ("https://api.example/api/o-auth2/app/access-token".equals(url)) {
                L.e("初始化AppToken失败");
            } else if ("https://api.example/api/o-auth2/user/access-token".equals(url)) {
                L.e("初始化用户Token失败");
            }
            // Both progress dialogs are dismissed so a failed pay or status request cannot leave a
            // modal spinner on screen.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    database.insert(code, result, url);
                    if (null != seletorPay && seletorPay.isShowing()) {
                        seletorPay.dismiss();
                        seletorPay = null;
                    }
                    if (null != seletor && seletor.isShowing()) {
                        seletor.dismiss();
                        seletor = null;
                    }
                    if (webView != null) {
                        webView.loadDataWithBaseURL("", getNativePager("error_page.html"), "text/html", "UTF-8", "");
                    }
                }

            });
            // Every failure, whatever the endpoint, reaches the host with the server's code and
            // body.
            if (mOJRequestFail != null) {
                mOJRequestFail.onRequestFail(code, result);
            }
        }
    };
    /**
     * Optional host hook for request failures; it is also called with code 105 when pay or
     * order-status JSON cannot be parsed.
     */
    private OJRequestFailCallBack mOJRequestFail;

    /**
     * Set by runBackForward after a history jump; the next onPageFinished reloads the page once
     * and clears it, and while set the progress callbacks to the host are suppressed.
     */
    private boolean isGobackUrl = false;
    /**
     * Signed entry URL from the s-s-o/web reply; empty means none cached. It is cleared after 10
     * seconds or once it has been handed to the page.
     */
    private String autoUrl = "";

    /**
     * Marks that the page's getOpenAuthInfo call is waiting on a fresh entry URL.
     */
    private boolean isJsReques = false;

    /**
     * IAppPay result handler: result code 3 shows the SDK's message as a toast; any other code
     * asks the user whether the payment finished.
     */
    private IPayResultCallback mIPayResultCallback = new IPayResultCallback() {
        @Override
        public void onPayResult(int resultCode, String signValue, String resultInfo) {
            if (3 == resultCode) {
                Toast.makeText(mActivity, resultInfo, Toast.LENGTH_SHORT).show();
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });
            }
        }
    };

    /**
     * Names of the bridge methods, filled by reflection in getAllJsFun and reported to the page by
     * getAppInfo.
     */
    private String[] funationList;
    private boolean blockLoadingNetworkImage;
    /**
     * Set by goBack and cleared by onPageFinished; while true, progress updates are not forwarded
     * to the host.
     */
    private boolean isGoBack = false;
    /**
     * Progress dialog for the order-status query; closed in parseOrdey or on failure.
     */
    private ProgressDialog seletor;
    /**
     * Progress dialog for order submission; closed when the pay/on reply or a failure arrives.
     */
    private ProgressDialog seletorPay;
    /**
     * Order number from the page's runAppPay call, sent later by seleOrderStau to query the
     * result.
     */
    private String order_no = "";
    /**
     * Parameters from the page's pay request; getPayInfo adds access_token and posts the map as
     * is.
     */
    private Map<String, Object> payMap;
    private TreasureToken tokenInfo;
    private boolean mIsResetLoad = false;
    private boolean mIsPayInfo = false;
    private boolean mIsPayStaus = false;
    /**
     * isLoadingPage and isRemoveLoading work as a two-step latch that drops the loading page from
     * back history; see onPageFinished.
     */
    private boolean isLoadingPage = false;
    private boolean isRemoveLoading = false;
    private boolean mShowProgress = true;
    /**
     * Pending upload callback for the older openFileChooser path. While it is non-null, further
     * chooser requests are ignored.
     */
    private ValueCallback<Uri> mUploadMessageFirst;
    /**
     * Pending upload callback for onShowFileChooser. It must always be completed, with null on
     * cancel, or the next request is ignored.
     */
    private ValueCallback<Uri[]> mUploadMessageSecond;
    /**
     * Target path for compressed images, set in selectImage once the user picks a source.
     */
    String compressPath = "";
    /**
     * Static flags telling onResult which pending callback type (array or single Uri) the current
     * pick belongs to.
     */
    private static boolean isFive = false;
    private static boolean isLessFive = false;
    /**
     * The single shared instance; getInstance creates it once and closeView clears it.
     */
    private static OpenJoyView mOpenJoyView;
    /**
     * URL of the page that most recently started loading, recorded in onPageStarted.
     */
    private String mCurrentHtml;

    /**
     * @Description OpenJoy(暴露JavaScript)
     */
    public class JsAndAndroid {
        /**
         * 调起本地支付
         */
        @JavascriptInterface
        public void runAppPay(String string) {
            // Takes the order JSON from the page, keeps order_no for the later status query, keeps
            // the whole object as request parameters, then submits on the Handler because
            // getPayInfo opens a dialog. Bridge methods are called off the UI thread.
            try {
                JSONObject jsonObject = new JSONObject(string);
                order_no = jsonObject.optString("order_no");
                payMap = new HashMap<>();
                payMap = JsonUtil.parse(string);
                mHandler.post(new Runnable() { public void run() { getPayInfo(); } });//要弹进度框，回到主线程
            } catch (JSONException e) {
                e.printStackTrace();
                // On a malformed string nothing is submitted; the failure is only logged.
                database.insert(10006, e.toString(), "web调用本地支付方法失败JSON 格式串有问题");
            }
        }

        /**
         * 分享定义
         *
         * @param string 分享定义
         */
        @JavascriptInterface
        public void runShare(final String string) {
            // Passes the page's share definition, parsed as JSON, to the host's shareInfo; with no
            // share callback set the call does nothing.
            L.i(string);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOJShareCallBack != null) {
                        try {
                            mOJShareCallBack.shareInfo(new JSONObject(string));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            database.insert(10007, e.toString(), "runShare将分享字符串装换为JSONObject 失败");
                            L.e(e.getMessage());
                        }
                    }
                }
            });
        }

        /**
         * 分享定义
         *
         * @param string 分享定义
         */
        @JavascriptInterface
        public void showShare(final String string) {
            // Same as runShare but goes to shareIconInfo, so the host can tell the two kinds of
            // share request apart.
            L.i(string);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOJShareCallBack != null) {
                        try {
                            mOJShareCallBack.shareIconInfo(new JSONObject(string));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            database.insert(10008, e.toString(), "rshowShare将分享字符串装换为JSONObject 失败");
                            L.e(e.getMessage());
                        }
                    }
                }
            });
        }

        /**
         * 埋点
         */
        @JavascriptInterface
        public void sendLog(String string) {
            // Runs on the bridge thread without posting. Page fields are merged over the base log
            // parameters, so on a key clash the page's value wins.
            @SuppressWarnings("unchecked") HashMap<String, Object> map = (HashMap<String, Object>) JsonUtil.parse(string);
            Map<String, Object> hashMap = CommonUtils.setSomeLogParamObject(mActivity, OpenJoy.APP_ID);
            hashMap.putAll(map);
            mNetUtils.sendLogJson("http://log.example/", hashMap);
        }

        /**
         * 获取android信息
         * 传递参数为 callback
         */
        @JavascriptInterface
        public void getAppInfo(final String string) {
            // Calls back the page function named in "callback" with a JSON string of app info. For
            // example, a callback "f" becomes javascript:f('{...}'), with the JSON inside single
            // quotes.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(string);
                        if (jsonObject != null) {
                            final StringBuilder callbackFunc = new StringBuilder();
                            callbackFunc.append("javascript:" + jsonObject.optString("callback") + "('" + mapToString() + "')");
                            if (webView != null) webView.loadUrl(callbackFunc.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        database.insert(10009, e.toString(), "getAppInfo解析json 字符串错误");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        /**
         * Sends the cached entry URL at once while it is inside its 10-second window; otherwise it
         * flags the request and fetches a new one, and the s-s-o/web reply then calls touChuanUrl.
         */
        @JavascriptInterface
        public void getOpenAuthInfo(String string) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (!TextUtils.isEmpty(autoUrl)) {
                        touChuanUrl();
                    } else {
                        isJsReques = true;
                        getInfoUrl();
                    }


                }
            });
        }

        /**
         * 页面内跳转
         *
         * @param string {"url": https:......}
         */
        @JavascriptInterface
        public void runBackForward(final String string) {
            // Jumps to an entry already in history instead of loading it again. The scan runs from
            // oldest to newest and stops at the first exact URL match.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    L.e(string + "...");
                    try {
                        JSONObject json = new JSONObject(string);
                        if (json != null) {
                            String url = json.optString("url");


                            boolean isCunZai = false;
                            WebBackForwardList list = webView.copyBackForwardList();
                            for (int i = 0; i < list.getSize(); i++) {
                                if (url.equals(list.getItemAtIndex(i).getUrl())) {
                                    // The offset is relative to the current entry. For example,
                                    // with the current entry at index 4 and the match at 1,
                                    // goBackOrForward(-3) steps back three pages.
                                    int index = i - list.getCurrentIndex();
                                    webView.goBackOrForward(index);
                                    isGobackUrl = true;
                                    isCunZai = true;
                                    break;
                                }
                            }
                            // A URL not found in history is loaded as a new navigation, and no
                            // reload is scheduled.
                            if (!isCunZai) {
                                webView.loadUrl(url);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        database.insert(10010, e.toString(), "runBackForward解析json 字符串错误");
                    } catch (Exception e) {

                    }

                }
            });
        }
    }

    /**
     * 查询支付订单状态
     *
     * @param result
     */
    private void parseOrdey(String result) {

        // Closes the status-query spinner before parsing so it goes away whatever the result.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != seletor && seletor.isShowing()) {
                    seletor.dismiss();
                    seletor = null;
                }
            }
        });
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {

                String msg = "";
                // Code 0 means paid: the page reloads to show it, and the toast says payment is
                // complete. Any other code shows the server's "msg".
                if (jsonObject.optInt("code") == 0) {
                    msg = "支付完成";
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            payFinishRefresh();
                        }
                    });
                } else {
                    msg = jsonObject.optString("msg");
                }
                final String toastMsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "" + toastMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (JSONException e) {
            // Unparseable status replies are logged and reported to the host as code 105.
            e.printStackTrace();
            database.insert(10003, e.toString(), "得到支付数据解析json字符串失败\"");
            if (mOJRequestFail != null) {
                mOJRequestFail.onRequestFail(105, e.getMessage());
            }
        }


    }

    /**
     * Stores the token from a token reply. The expiry is moved 300 seconds early and kept as an
     * absolute time in milliseconds.
     */
    private void parseUserToken(String result, boolean fromNet) {

        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {

                String access_token = jsonObject.optString("access_token");
                int time = jsonObject.optInt("expires_in");
                // For example, expires_in 7200 gives (7200 − 300) × 1000 = 6,900,000 ms from now.
                // An expires_in of 300 or less, or a missing one, stores no expiry time.
                time = (time - 300) * 1000;
                if (time > 0 && fromNet) {
                    Long expires_in = System.currentTimeMillis() + time;
                    CacheUtil.putLong(mActivity, "accessTokenTime", expires_in);
                }
                // The token is cached even when absent from the reply, in which case optString
                // gives an empty string.
                mAccessToken = access_token;
                CacheUtil.putString(mActivity, "accessToken", access_token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            database.insert(10002, e.toString(), "https://api.example/api/o-auth2/user/access-token" + "得到用户token 解析json字符串失败\"");
        }

    }


    /**
     * Returns the shared instance. The arguments matter only on the first call after process start
     * or after closeView; later calls get the existing view even if the URL differs.
     */
    public static OpenJoyView getInstance(Activity activity, Handler handler, String url) {
        if (mOpenJoyView == null) {
            mOpenJoyView = new OpenJoyView(activity, handler, url);
        }
        return mOpenJoyView;
    }

    public static OpenJoyView getInstance(Activity activity, Handler handler) {
        if (mOpenJoyView == null) {
            mOpenJoyView = new OpenJoyView(activity, handler);
        }
        return mOpenJoyView;
    }

    /**
     * The listener is registered before init, and IAppPay is initialised before init too.
     * targetPath must parse to a URI with a host, because getHost() is dereferenced.
     */
    private OpenJoyView(Activity activity, Handler handler, String url) {
        super(activity);
        this.targetPath = url;
        this.mHandler = handler;
        mActivity = activity;
        database = new BugDatabase(activity);
        mNetUtils = new NetUtils();
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);//init 里就发请求，监听要先设好
        // A cached token lets the first entry-URL request skip the token round trip.
        mAccessToken = CacheUtil.getString(activity, "accessToken");
        IAppPay.init(activity, 1, "YOUR_IAPPPAY_APP_ID");//初始化爱贝支付
        // 默认首页追加来源参数
        init(Uri.parse(targetPath).getHost().equals(Uri.parse("http://home.example/treasure/home").getHost())
                ? targetPath + "?utm_source=open-" + OpenJoy.APP_ID : targetPath);
        setListener();
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * With no URL given, the home page is used as the target.
     */
    private OpenJoyView(Activity activity, Handler handler) {
        this(activity, handler, "http://home.example/treasure/home");
    }

    /**
     * Chooses the payment channel from the pay/on reply, in order: a non-empty transid goes to
     * IAppPay, target "browser" opens redirect_url externally, and a non-empty ali_request_param
     * goes to Alipay's PayTask.
     */
    private void parseCommitPay(String result) {

        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.optInt("code") == 0) {
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject != null) {
                        String transid = jsonObject.optString("transid");
                        String target = jsonObject.optString("target");
                        String appId = jsonObject.optString("appId");
                        final String ali_request_param = jsonObject.optString("ali_request_param");
                        // The IAppPay parameter string is built from the transid; the server's
                        // "code" from the data object is passed to startPay as its last argument.
                        if (transid != null && !TextUtils.isEmpty(transid)) {
                            final String payParams = "transid=" + transid + "&appid=YOUR_IAPPPAY_APP_ID";


                            L.e(payParams);
                            final int icode = jsonObject.optInt("code");
                            L.e(icode + ">?>>>>>");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    IAppPay.startPay(mActivity, payParams, mIPayResultCallback, icode);

                                }
                            });
                        } else if (!TextUtils.isEmpty(target) && "browser".equals(target)) {
                            // Browser payments leave the app through ACTION_VIEW, and no
                            // confirmation dialog is shown for this channel.
                            String redirect_url = jsonObject.optString("redirect_url");
                            Uri uri = Uri.parse(redirect_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                        } else if (!TextUtils.isEmpty(ali_request_param)) {

                            // PayTask.pay blocks, so it runs on its own thread; its result string
                            // goes to the caller's Handler as message 1.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(mActivity);
                                    // 调用支付接口
                                    String result = alipay.pay(ali_request_param);
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };

                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                            // The completion dialog appears two seconds later whether or not the
                            // Alipay call has returned, so the status query depends on the user's
                            // answer.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            database.insert(10003, e.toString(), "得到支付数据解析json字符串失败\"");
            if (mOJRequestFail != null) {
                mOJRequestFail.onRequestFail(105, e.getMessage());
            }
        }

    }

    /**
     * Stops and destroys the WebView and clears the singleton, so the next getInstance builds a
     * new view. The view must not be used after this.
     */
    public void closeView() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        mOpenJoyView = null;
    }

    private void claarWebView() {
    }

    /**
     * Back navigation for the host. If the loading page is still in history, it closes the view
     * and finishes the Activity instead of going back onto it; with no history it also closes.
     */
    public void goBack() {
        if (webView != null) {
            if (webView.canGoBack()) {


                WebBackForwardList list = webView.copyBackForwardList();
                // The scan runs from newest to oldest; finding the loading URL with a null
                // Activity only ends the scan, and a normal goBack follows.
                for (int i = list.getSize() - 1; i >= 0; i--) {
                    if ("http://home.example/treasure/home/loading".equals(list.getItemAtIndex(i).getUrl())) {
                        if (mActivity != null) {
                            closeView();
                            mActivity.finish();
                            return;
                        }
                        break;
                    }
                }
                // isGoBack suppresses host progress callbacks until the page finishes.
                webView.goBack();
                isGoBack = true;

            } else {
                if (mActivity != null) {
                    closeView();
                    mActivity.finish();
                }
            }
        }
    }

    /**
     * Fetches the signed entry URL for targetPath. With no token, or an expired one, it refreshes
     * first and sets mIsResetLoad so the token reply sends this request again.
     */
    private void getInfoUrl() {
        if (TextUtils.isEmpty(mAccessToken) || CommonUtils.isTimeOut(mActivity)) {//判断token是否过期5分钟
            mIsResetLoad = true;
            getUserToken();
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("access_token", mAccessToken);
            map.put("target", targetPath);
            L.e(targetPath);
            mNetUtils.getHttpsContent(mActivity, map, "https://api.example/api/s-s-o/web");
        }
    }

    /**
     * Submits the pay request with the current token and shows a spinner, so it must be called
     * where dialogs may be shown. A missing or expired token triggers a refresh, and the token
     * reply calls this again.
     */
    private void getPayInfo() {
        if (mAccessToken == null || CommonUtils.isTimeOut(mActivity)) {//判断token是否过期5分钟
            mIsPayInfo = true;
            getUserToken();
        } else {
            payMap.put("access_token", mAccessToken);
            mNetUtils.getHttpsContent(mActivity, payMap, "https://api.example/api/bill/pay/on");
            // Any earlier spinner is closed first so only one submit dialog is shown.
            if (null != seletorPay) {
                seletorPay.dismiss();
                seletorPay = null;
            }
            seletorPay = ProgressDialog.show(mActivity, "", "正在操作，请稍后", true);
        }
    }

    /**
     * Reloads the current page after a confirmed payment.
     */
    private void payFinishRefresh() {
        webView.reload();
    }

    /**
     * Non-cancellable prompt. Both buttons run the same status query, so the server's answer
     * decides the outcome, not the button.
     */
    private void showDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("提示");
                builder.setMessage("是否支付完成？");
                builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        seleOrderStau();
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("支付完成", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        seleOrderStau();
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * Queries the status of order_no and shows a spinner. As in getPayInfo, a missing or expired
     * token refreshes first and the query is sent again afterwards.
     */
    private void seleOrderStau() {
        if (mAccessToken == null || CommonUtils.isTimeOut(mActivity)) {
            mIsPayStaus = true;
            getUserToken();
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("access_token", mAccessToken);
            map.put("order_no", order_no);
            L.e(order_no);
            mNetUtils.getHttpsContent(mActivity, map, "https://api.example/api/bill/pay/progress");
            // The old spinner is dismissed before the field is replaced, so it is not left on
            // screen.
            if (null != seletor) {
                seletor.dismiss();
            }
            seletor = ProgressDialog.show(mActivity, "", "正在查询支付状态", true);
        }
    }

    /**
     * Builds the credential request for a user token. Nickname and avatar are sent only when
     * non-empty, and gender only when it is 1 or 2.
     */
    private void getUserToken() {

        HashMap<String, String> map = new HashMap<>();
        map.put("app_id", OpenJoy.APP_ID);
        map.put("app_secret", OpenJoy.APP_SECRET);
        map.put("app_uid", OpenJoy.APP_UID);
        if (!TextUtils.isEmpty(OpenJoy.APP_NICKNAME)) {
            map.put("app_nickname", OpenJoy.APP_NICKNAME);
        }
        if (!TextUtils.isEmpty(OpenJoy.APP_AVATAR)) {
            map.put("app_avatar", OpenJoy.APP_AVATAR);
        }
        if (OpenJoy.APP_GENDER == 1 || OpenJoy.APP_GENDER == 2) {
            map.put("app_gender", "" + OpenJoy.APP_GENDER);
        }
        // A configured password is sent as is; otherwise the password is the md5 of app secret
        // followed by uid.
        if(!TextUtils.isEmpty(OpenJoy.APP_PASEWORD)){
            map.put("password",OpenJoy.APP_PASEWORD);
        }else
            map.put("password", CommonUtils.md5(OpenJoy.APP_SECRET + OpenJoy.APP_UID));
        getToken("https://api.example/api/o-auth2/user/access-token", map);

    }


    private void setListener() {
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        // The hardware back key moves back through WebView history while there is any, and
        // consumes the event; otherwise the host handles it.
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                    webView.goBack(); // goBack()表示返回WebView的上一页面
                    return true;
                }

                return false;
            }

        });


        webView.setWebViewClient(new WebViewClient() {
            // Finishing a page drops loading-page history when due, hides the progress bar, ends
            // the goBack state, runs the one-time reload after a history jump, and passes the page
            // title to the host.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 清除加载页留下的历史记录
                if (isRemoveLoading) {
                    webView.clearHistory();
                    isRemoveLoading = false;
                }
                // This check must come after the isRemoveLoading check. The loading page's own
                // finish only arms the flag, and the next page's finish clears history, so the
                // loading entry cannot be returned to.
                if (isLoadingPage) {
                    isLoadingPage = false;
                    isRemoveLoading = true;
                }
                pb.setVisibility(View.GONE);
                pb.setProgress(0);
                isGoBack = false;
                // A page reached through runBackForward is reloaded once, and clearing the flag
                // first stops the reload from repeating.
                if (isGobackUrl) {
                    isGobackUrl = false;
                    view.reload();
                }
                if (mOJLoadWebViewCallBack != null)
                    mOJLoadWebViewCallBack.onPageFinished(view.getTitle());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is shown at page start only when setProgressStaus allowed it.
                mCurrentHtml = url;
                if (mShowProgress) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                }
                if (mOJLoadWebViewCallBack != null)
                    mOJLoadWebViewCallBack.onPageStarted();
            }

            // Only http and https load inside the WebView. Any other scheme is never loaded here;
            // it is handed to the system when the com.tencent.mm package is installed, otherwise a
            // toast asks the user to install it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.e(url);
                boolean overridden = true;
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    overridden = false;
                } else {
                    if (isWithPackageName("com.tencent.mm")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if(mActivity!=null)
                        try {
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mActivity, "请安装微信", Toast.LENGTH_LONG).show();
                    }
                }
                return overridden;
            }

            // Any load error replaces the page with the bundled error page; the host callback, if
            // set, is told afterwards.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if (mOJLoadWebViewCallBack != null) {
                    view.loadDataWithBaseURL("", getNativePager("error_page.html"), "text/html", "UTF-8", "");
                    mOJLoadWebViewCallBack.onReceivedError(view, errorCode, description, failingUrl);
                } else {
                    view.loadDataWithBaseURL("", getNativePager("error_page.html"), "text/html", "UTF-8", "");
                }
            }

            // Any certificate error cancels the load, so the page does not load.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

        });

    }

    /**
     * Reads a bundled asset as HTML text. A failure to open or read gives an empty or partial
     * string.
     */
    private String getNativePager(String path) {
        String url = "";
        InputStream in = null;
        try {
            in = mActivity.getResources().getAssets().open(path);
            url = convertStreamToString(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return url;
    }

    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine drops line breaks, so lines are joined directly, and "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Takes effect at the next page start; while false, the progress bar is hidden when a load
     * begins.
     */
    public void setProgressStaus(boolean b) {
        mShowProgress = b;
    }

    /**
     * Optional host hook for page start, progress, finish and load errors.
     */
    private OJLoadWebViewCallBack mOJLoadWebViewCallBack;

    public void setLoadWebViewCallBack(OJLoadWebViewCallBack OJLoadWebViewCallBack) {
        this.mOJLoadWebViewCallBack = OJLoadWebViewCallBack;
    }

    public void setShareCallBack(OJShareCallBack OJShareCallBack){
        mOJShareCallBack = OJShareCallBack;
    }
    private OJShareCallBack mOJShareCallBack;

    /**
     * Host hook for request failures and for unparseable pay replies.
     */
    public void setOJRequestFailCallBack(OJRequestFailCallBack ojRequestFailCallBack) {
        this.mOJRequestFail = ojRequestFailCallBack;
    }

    /**
     * Builds the WebView layout and adds it as this view's only child; loading and the entry-URL
     * request start here.
     */
    private void init(String url) {
        View view = WebShow(url);
        addView(view);
    }


    /**
     * 添加WebView和标题
     */
    public View WebShow(String url) {
        // 给布局设置几种参数
        // 第一：布局参数
        // 第二：背景颜色
        RelativeLayout layout = new RelativeLayout(mActivity);
        // 进度条

        pb = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
        // A 4-pixel-high horizontal bar with range 0–100, drawn as a colour clipped from the left
        // in proportion to progress.
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 4);
        pb.setLayoutParams(lp3);
        pb.setMax(100);
        int color = Color.parseColor("#365663");
        ClipDrawable d = new ClipDrawable(new ColorDrawable(Color.parseColor("#ff3f51")), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        pb.setProgressDrawable(d);

        webView = initWebView();
        // Arms the loading-page latch before loading the local page; the latch is read in
        // onPageFinished.
        isLoadingPage = true;
        webView.loadDataWithBaseURL("", getNativePager("compress_loading.html"), "text/html", "UTF-8", "");

        // The real page is loaded later, when the s-s-o/web reply arrives with the entry URL.
        getInfoUrl();

        webView.setBackgroundColor(Color.WHITE);// 设置背景颜色
        RelativeLayout.LayoutParams list_lpara = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 设置参数

        layout.setLayoutParams(list_lpara);// 为布局设置参数
        webView.setLayoutParams(list_lpara);// 为webviewset布局参数

        layout.addView(webView);
        layout.addView(pb);


        return layout;
    }

    /**
     * Appends the utm_source parameter with the app id to the given URL and returns it.
     */
    private String resetHome(String url) {
        L.e(url + "?utm_source=open-" + OpenJoy.APP_ID);
        return url + "?utm_source=open-" + OpenJoy.APP_ID;
    }

    /**
     * 添加WebView和标题
     */
    public View WebShow(String url, String title) {
        // 给布局设置几种参数
        // 第一：布局参数
        // 第二：背景颜色
        LinearLayout layout = new LinearLayout(mActivity);
        // A layout that loads the URL directly, with no loading page and no token exchange; only
        // the WebView is added to the returned layout.
        layout.setOrientation(LinearLayout.VERTICAL);// 设为

        RelativeLayout titleLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.dip2px(mActivity, 49));

        webView = initWebView();
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setBackgroundColor(Color.WHITE);// 设置背景颜色
        LinearLayout.LayoutParams list_lpara = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 设置参数

        tv_title = new TextView(mActivity);
        tv_title.setText("一元夺宝");
        tv_title.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams title_lpara = new RelativeLayout.LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title_lpara.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title_lpara.addRule(RelativeLayout.CENTER_VERTICAL);
        tv_title.setGravity(Gravity.CENTER_VERTICAL);
        tv_title.setTextSize(18);

        tv_close = new TextView(mActivity);
        tv_close.setText("关闭");
        tv_close.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams close_lpara = new RelativeLayout.LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        close_lpara.addRule(RelativeLayout.CENTER_VERTICAL);
        close_lpara.leftMargin = CommonUtils.dip2px(mActivity, 15);
        tv_close.setGravity(Gravity.CENTER_VERTICAL);
        tv_close.setTextSize(16);

        layout.addView(webView, list_lpara);
        return layout;
    }

    /**
     * The WebView must exist and webSettings be set before setWebView, which configures both; the
     * bridge method list is collected afterwards.
     */
    private WebView initWebView() {
        webView = new WebView(mActivity);
        webSettings = webView.getSettings();
        setWebView();
        getAllJsFun();
        return webView;

    }

    @JavascriptInterface
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setWebView() {
        // Uses a hardware layer on API 19 and above and a software layer on API 11 to 18; older
        // versions are left as they are.
        if (Build.VERSION.SDK_INT >= 19) {
            webView
                    .setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBlockNetworkImage(false);
        blockLoadingNetworkImage = true;
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The SDK marker is added to the default user agent rather than replacing it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " OpenJoy SDK/1.3");
        webSettings.setAllowFileAccess(true);
        // Handles file selection and page progress for the WebView.
        webView.setWebChromeClient(new WebChromeClient() {


            // 旧版 WebView 的文件选择回调
            public void openFileChooser(
                    ValueCallback<Uri> uploadMsg, String acceptType) {
                // The openFileChooser overloads are the hooks older WebView versions call. Only
                // one pick is pending at a time, and isLessFive tells onResult to answer with a
                // single Uri.
                if (mUploadMessageFirst == null) {
                    mUploadMessageFirst = uploadMsg;
                    selectImage();
                    isLessFive = true;
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            // onShowFileChooser is used from API 21. Returning true takes ownership of the
            // callback even when a pick is already pending and this request is ignored.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mUploadMessageSecond == null) {
                    mUploadMessageSecond = filePathCallback;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectImage();
                            isFive = true;
                        }
                    });
                }

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, final int newProgress) {

                // Network images are allowed again once loading reaches 100.
                if (newProgress >= 100 && blockLoadingNetworkImage) {
                    // 页面加载完成
                    webSettings.setBlockNetworkImage(false);
                    blockLoadingNetworkImage = false;
                }
                if (mActivity instanceof Activity) {
                    // Activity progress runs from 0 to 10000, so page progress 57 becomes 5700.
                    mActivity.setProgress(newProgress * 100);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.setProgress(newProgress);
                            // At 100 the bar is hidden and reset, so the next load starts from an
                            // empty bar.
                            if (pb.getProgress() == pb.getMax()) { //隐藏进度条
                                pb.setVisibility(View.GONE);
                                pb.setProgress(0);
                            } else {
                                pb.setVisibility(View.VISIBLE);
                            }

                        }
                    });

                }

                // Progress from goBack or a runBackForward jump is not forwarded, so the host only
                // sees progress for forward loads.
                if (!isGoBack && ! isGobackUrl && mOJLoadWebViewCallBack != null)
                    mOJLoadWebViewCallBack.onProgressChanged(newProgress);
            }
        });
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The bridge methods of JsAndAndroid become callable from page script under this object
        // name.
        webView.addJavascriptInterface(new JsAndAndroid(), "hujiaozhuliBridge");

    }

    /**
     * Returns whether external storage is mounted, showing a toast when it is not.
     */
    public final boolean checkSDcard() {
        boolean flag = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!flag) {
            Toast.makeText(mActivity, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * Asks the user for the upload source. Item 0 opens the camera and item 1 the gallery;
     * cancelling answers every pending callback with null.
     */
    private final void selectImage() {

        final String[] selectPicTypeStr = {"照相机", "相册"};

        Dialog builder = new AlertDialog.Builder(mActivity)
                .setItems(selectPicTypeStr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0:
                                        openCarcme();
                                        break;
                                    case 1:
                                        chosePic();
                                        break;
                                }

                                // The compression target is set and its directory created after
                                // the Intent is started; this still comes before onResult, which
                                // needs it.
                                compressPath = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp";

                                File f = new File(compressPath);
                                f.mkdirs();
                                compressPath = compressPath + File.separator + "compress.jpg";

                            }
                        }).create();

        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);

        // Both callbacks are completed with null and cleared; a callback left pending would block
        // later file-chooser requests.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {


                if (mUploadMessageFirst != null) {
                    mUploadMessageFirst.onReceiveValue(null);
                }
                if (mUploadMessageSecond != null) {
                    mUploadMessageSecond.onReceiveValue(null);
                }
                mUploadMessageFirst = null;
                mUploadMessageSecond = null;
            }
        });

        builder.show();
    }

    /**
     * Path and Uri of the current camera shot, read back by afterOpenCamera and onResult.
     */
    String imagePaths;
    Uri cameraUri;

    /**
     * Starts the camera with request code 888, writing to a new timestamped file under the temp
     * directory.
     */
    private void openCarcme() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径
        imagePaths = Environment.getExternalStorageDirectory()
                .getPath() + "/fuiou_wmp/temp/"
                + System.currentTimeMillis() + ".jpg";
        File vFile = new File(imagePaths);
        // A new path gets its parent directory created; a file already at the path is deleted.
        if (!vFile.exists()) {
            File vDirPath = vFile.getParentFile();
            vDirPath.mkdirs();
        } else {
            if (vFile.exists()) {
                vFile.delete();
            }
        }
        // The same Uri goes to the camera as EXTRA_OUTPUT and is later returned to the page.
        cameraUri = Uri.fromFile(vFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                cameraUri);
        mActivity.startActivityForResult(intent, 888);
    }

    /**
     * Registers the shot in the media store and writes a compressed copy to compressPath; the page
     * still gets the original cameraUri.
     */
    private void afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
        FileUtils.compressFile(f.getPath(), compressPath);


    }

    /**
     * Inserts a media-store row pointing at the file, typed as JPEG.
     */
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mActivity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Deletes the previous compressed file, then opens an image picker with request code 889.
     */
    private void chosePic() {

        FileUtils.delFile(compressPath);
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        String IMAGE_UNSPECIFIED = "image/*";
        innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        mActivity.startActivityForResult(wrapperIntent, 889);

    }

    /**
     * Resolves a gallery Uri to a file path and returns a Uri of the compressed copy. Returns
     * null, with a toast, when the query fails or the path is not .png or .jpg in lower or upper
     * case.
     */
    private Uri afterChosePic(Intent data) {
        Uri uri = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = mActivity.managedQuery(data.getData(), proj, null, null, null);

        if (cursor == null) {
            Toast.makeText(mActivity, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
        } else {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            if (path != null && (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg") || path.endsWith(".JPG"))) {
                File newFile = FileUtils.compressFile(path, compressPath);
                uri = Uri.fromFile(newFile);
            } else {
                Toast.makeText(mActivity, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
            }


        }
        return uri;
    }


    /**
     * The host Activity must forward its activity results here. A successful 888 or 889 result
     * completes whichever callback type the pending pick used; any other result answers the
     * pending callback with null.
     */
    @TargetApi(21)
    public void onResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK && (requestCode == 889 || requestCode == 888)) {
            // The static flag is cleared before the callback is answered, so a later result cannot
            // complete the same pick twice.
            if (isLessFive) {
                isLessFive = false;
                if (mUploadMessageFirst != null) {
                    Uri uri = null;
                    if (requestCode == 888) {
                        afterOpenCamera();
                        uri = cameraUri;
                    } else if (requestCode == 889 && intent != null) {

                        uri = intent.getData();

                    }
                    mUploadMessageFirst
                            .onReceiveValue(uri);
                    mUploadMessageFirst = null;

                }
            } else if (isFive) {
                isFive = false;
                if (mUploadMessageSecond != null) {
                    try {
                        Uri[] dataUris = null;
                        if (requestCode == 888) {
                            afterOpenCamera();
                            dataUris = new Uri[]{cameraUri};
                        } else {
                            // A gallery result with no Intent throws here; the catch then sends
                            // null, so the page is still answered.
                            dataUris = new Uri[]{Uri.parse(intent.getDataString())};

                        }


                        if (dataUris != null) {
                            mUploadMessageSecond.onReceiveValue(dataUris);
                            mUploadMessageSecond = null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mUploadMessageSecond.onReceiveValue(null);
                        mUploadMessageSecond = null;
                    }
                }
            }

        } else {
            // Only one pending callback is cancelled per call, checking the older single-Uri one
            // first.
            if (mUploadMessageFirst != null) {
                mUploadMessageFirst.onReceiveValue(null);
                mUploadMessageFirst = null;
            } else if (mUploadMessageSecond != null) {
                mUploadMessageSecond.onReceiveValue(null);
                mUploadMessageSecond = null;
            }
        }
    }


    /**
     * Builds the JSON passed to getAppInfo callbacks: isIntalledWeChat is 1 or 0 depending on
     * whether com.tencent.mm is installed, and bridgeFuncList lists the bridge method names.
     */
    private String mapToString() {
        Map map = new HashMap();
        if (isWithPackageName("com.tencent.mm")) {
            map.put("isIntalledWeChat", 1);
        } else {
            map.put("isIntalledWeChat", 0);
        }
        map.put("bridgeFuncList", funationList);
        return JsonUtil.map2json(map).toString();
    }

    /**
     * Wraps a URL as {"redirect": url} for the page's auth-info callback.
     */
    private String mapToPath(String url) {
        Map<String, Object> map = new HashMap<>();
        map.put("redirect", url);
        return JsonUtil.map2json(map).toString();
    }

    /**
     * Returns whether the package is installed. getPackageInfo throws for an absent package, and
     * each miss writes an error row.
     */
    private boolean isWithPackageName(String packagename) {
        boolean isinstalled = false;
        PackageInfo packageinfo = null;

        try {
            packageinfo = mActivity.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            database.insert(100004, e.toString(), "包管理器为发现");

        }

        if (packageinfo != null) {
            isinstalled = true;
        }

        return isinstalled;
    }

    /**
     * Sends a token request through the shared NetUtils, so the reply reaches the same listener.
     */
    public void getToken(String urls, HashMap<String, String> params) {
        mNetUtils.getHttpsContent(mActivity,params, urls);
    }

    /**
     * Lists every method declared on the bridge class by reflection, in the order
     * getDeclaredMethods gives, which is unspecified. A lookup failure leaves the list null.
     */
    private void getAllJsFun() {
        try {
            Class clazz = Class.forName("com.taltalio.open.treasure.view.OpenJoyView$JsAndAndroid");
            Method methods[] = clazz.getDeclaredMethods();
            funationList = new String[methods.length];
            for (int i = 0; i < methods.length; i++) {
                funationList[i] = methods[i].getName();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            database.insert(10005, e.toString(), "类名未找到");
            L.e("反射失败");
        }

    }

    /**
     * Sends the cached entry URL to the page's updateOpenAuthInfo function as a single-quoted JSON
     * string, on the UI thread.
     */
    private void touChuanUrl() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder callbackFunc = new StringBuilder();
                    callbackFunc.append("javascript:" + "window.makejoy.thirdSpace.updateOpenAuthInfo('" + mapToPath(autoUrl) + "')");
                    if (webView != null) {
                        webView.loadUrl(callbackFunc.toString());
                        // Clearing autoUrl after delivery means a later getOpenAuthInfo fetches a
                        // new URL; it is cleared only when the WebView still exists.
                        autoUrl = "";
                        L.e(callbackFunc.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
