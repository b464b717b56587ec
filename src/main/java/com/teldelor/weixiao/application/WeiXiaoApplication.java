/*
 * Sets up process-wide services when the app starts: crash reporting, a shared network helper, the
 * image loader, the instant-messaging client, a one-time activation report and push-click
 * handling, in the order onCreate calls them. A static self-reference and a static list of open
 * activities are exposed through static accessors for other code. A listener on the network helper
 * turns a successful account response into the AccountBean that setAccountInfo and getAccountInfo
 * share. Cached login JSON can also be parsed back into a LoginBean, with a nested user object
 * copied into its data.
 */
package com.teldelor.weixiao.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.domian.LoginBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.im.DefaultHXSDKModel;
import com.teldelor.weixiao.event.im.HXSDKModel;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.ParseUtils;
import com.teldelor.weixiao.utils.PhoneInfo;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.ToolUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXiaoApplication extends Application implements Constant, CacheType, RequesPath {
    /**
     * Assigned in onCreate and null before it, so getInstance and initImageLoader only work once
     * onCreate has run.
     */
    private static WeiXiaoApplication mApplication;
    /**
     * Live activities; created lazily by getArrayList and addActivity, and reset to an empty list
     * at the start of onCreate.
     */
    private static ArrayList<BaseActivity> mArrayList;
    /**
     * Shared network helper whose success callback is attached in setListener.
     */
    private NetUtils mNetUtils;
    /**
     * Created in initHX in every process, even where the messaging client itself is not
     * initialised.
     */
    private HXSDKModel hxModel;
    //用户信息
    private AccountBean mAccount;

    public static WeiXiaoApplication getInstance() {
        return mApplication;
    }

    /**
     * Never returns null; the list is created on first call if onCreate has not made one yet.
     */
    public static ArrayList<BaseActivity> getArrayList() {
        if (mArrayList == null)
            mArrayList = new ArrayList<>();
        return mArrayList;
    }

    /**
     * Null is ignored, but duplicates are not checked, so adding the same activity twice stores it
     * twice.
     */
    public static void addActivity(BaseActivity activity) {
        if (activity != null) {
            if (mArrayList == null) {
                mArrayList = new ArrayList<>();
            }
            mArrayList.add(activity);
        }
    }

    /**
     * True only when the activity was found and removed (first match by equals); null input or a
     * never-created list gives false.
     */
    public static boolean removeActivity(BaseActivity activity) {
        if (activity != null && mArrayList != null) {
            return mArrayList.remove(activity);
        }
        return false;
    }

    public void setAccountInfo(AccountBean mAccount) {
        this.mAccount = mAccount;
    }

    public AccountBean getAccountInfo() {
        return this.mAccount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces any list built earlier through the static accessors, so activities added before
        // this point are dropped.
        mArrayList = new ArrayList<>();
        initBug();
        // Must precede initImageLoader, which is static and reads mApplication for its context.
        mApplication = this;
        mNetUtils = new NetUtils(this);
        initImageLoader();
        setListener();
        initData();
        initHX();
        //激活上报
        reportedFirstApp();
        //友盟
        uMengdNotification();
    }

    //bug收集框架
    private void initBug() {
        // The last argument turns Bugly's debug mode off.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
    }

    private void initHX() {
        // Android can run an app in several processes and each one runs onCreate; comparing the
        // current process name with the package name limits messaging setup to the main process.
        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        if (hxModel == null)
            hxModel = new DefaultHXSDKModel(this);
        // 只在主进程中初始化环信
        if (processAppName != null && processAppName.equalsIgnoreCase(this.getPackageName())) {
            EMOptions options = new EMOptions();
            // Contact invitations are left for the app to accept rather than accepted
            // automatically.
            options.setAcceptInvitationAlways(false);
            EMClient.getInstance().init(this, options);

            EMClient.getInstance().setDebugMode(true);
        }
    }

    /**
     * Scans the running processes for the given pid and returns its process name, or null if none
     * matches. The label lookup result is discarded; it only serves as a check, because if
     * getApplicationInfo throws for that name (for example a sub-process named "package:push" that
     * is not itself a package name), the exception is swallowed and the loop ends with null, so
     * initHX skips messaging setup there.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = this.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    pm.getApplicationLabel(pm.getApplicationInfo(
                            info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    private void setListener() {
        mNetUtils.setOnResponseNetFinishListener(new NetUtils.OnResponseNetFinishListener() {
            @Override
            public void onResponseSucceed(String result, String requestUrl, int resultCode) {
                // Only the account endpoint is handled; other successful responses and every
                // failure are ignored here.
                if ("http://api.sample.example/auth/account".equals(requestUrl)) {
                    parseAccount(result);
                }
            }

            @Override
            public void onResponseFailure(String result, String requestUrl, int resultCode) {
            }
        });
    }

    //解析登录信息
    private void parseAccount(String result) {
        L.e(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Only code 0 with a data object replaces mAccount; any other reply, or malformed JSON
            // caught below, leaves the previous account untouched.
            if (jsonObject != null && jsonObject.optInt("code") == 0) {
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    // A fresh bean is built each time; missing string fields become "" and missing
                    // numbers 0 through the opt getters.
                    mAccount = new AccountBean();
                    mAccount.uid = jsonObject.optString("uid");
                    mAccount.token = jsonObject.optString("token");
                    mAccount.auth_code = jsonObject.optString("auth_code");
                    mAccount.gender = jsonObject.optInt("gender");
                    mAccount.mrcert = jsonObject.optInt("mrcert");
                    mAccount.location = jsonObject.optString("location");
                    mAccount.nickname = jsonObject.optString("nickname");
                    mAccount.level = jsonObject.optInt("level");
                    mAccount.signature = jsonObject.optString("signature");
                    mAccount.cash = jsonObject.optString("cash");
                    mAccount.inflation_cash = jsonObject.optString("inflation_cash");
                    mAccount.frozen_cash = jsonObject.optString("frozen_cash");
                    mAccount.drawal = jsonObject.optString("drawal");
                    mAccount.createtime = jsonObject.optLong("createtime");
                    mAccount.avatar = jsonObject.optString("avatar");
                    mAccount.status = jsonObject.optInt("status");
                    mAccount.birth_date = jsonObject.optString("birth_date");
                    mAccount.height = jsonObject.optString("height");
                    mAccount.weight = jsonObject.optString("weight");
                    mAccount.skills = jsonObject.optString("skills");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initData() {
    }

    public HXSDKModel getHXModel() {
        return hxModel;
    }

    //第一次启动app上传激活数据
    private void reportedFirstApp() {
        // The flag defaults to false, so a fresh install sends the device-init request and the
        // activation log once, then stores true. The flag is written right after both requests are
        // issued, without waiting for their replies.
        boolean isFirstActiveApp = CacheUtil.getBoolean(this, "first_activate", false);
        if (!isFirstActiveApp) {
            deviceInit();
            // Starts from the shared log parameters for the current uid, then adds the index and
            // type that mark this entry as an activation.
            Map<String, Object> map = SetPublicParam.getInstance().setSomeLogParamObject(this, RequesCode.getUid());
            //设置其他参数
            map.put("log_index", "sampleapp");
            map.put("log_type", "activation");
            //日志服务器
            mNetUtils.checkinterfaces("http://log.sample.example/", map);
            CacheUtil.putBoolean(this, "first_activate", true);
        }
    }

    private void deviceInit() {
        mNetUtils = new NetUtils(this);
        // Starts from the shared request parameters and adds the MAC address.
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this);
        map.put("mac", PhoneInfo.getLocalMacAddress(this));
        // The signature input is IMEI, MAC and version name joined by commas, e.g. "a", "b" and
        // "1.0" give "a,b,1.0". That string is passed through ToolUtil.reverse, salted and
        // MD5-hashed.
        String sign = PhoneInfo.getIMEIInfo(this) + "," +
                PhoneInfo.getLocalMacAddress(this) + "," +
                PhoneInfo.getVersionName(this);
        map.put("sign", ToolUtil.md5(ToolUtil.reverse(sign) + "YOUR_SIGN_SALT"));
        mNetUtils.requestHttpClient("http://api.sample.example/auth/device/init", map);
    }

    private void uMengdNotification() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // The default launchApp brings the app up first; the path is handled 2000 ms later on a
        // Handler tied to the calling thread's looper.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, final UMessage msg) {
                super.launchApp(context, msg);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String path = "";
                        // Extras are optional; with none, or with an empty action value, the click
                        // only opens the app.
                        Map<String, String> map = msg.extra;
                        if (map != null) {
                            // 只检查第一个附加字段
                            Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
                            if (iter.hasNext()) {
                                Map.Entry entry = iter.next();
                                if ("action".equals(entry.getKey().toString()))
                                    path = entry.getValue().toString();
                            }
                            if (!TextUtils.isEmpty(path))
                                InnerAndHttp.innerOrHttp(WeiXiaoApplication.getInstance(), path, true);
                        }
                    }
                }, 2000);
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

    }

    /**
     * 初始化imageloader
     */
    public static void initImageLoader() {
        // Static, and uses mApplication as its context, so it needs onCreate to have set that
        // field first. Images are cached under the app's own cache directory at the given subpath.
        File cacheDir = StorageUtils.getOwnCacheDirectory(mApplication,
                "hwwx/imageloader/Cache");// 获取到缓存的目录地址
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mApplication)
                .memoryCacheExtraOptions(480, 800)
                // 线程池内加载的数量
                .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
                // 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(
                        new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100)
                // 自定义缓存路径
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                 .imageDownloader(new BaseImageDownloader(mApplication, 5 * 1000, 30 * 1000)) // connectTimeout
                // (5 s), readTimeout (30 s)超时时间
                .build();// 开始构建
        ImageLoader.getInstance().init(config);
    }

    /**
     * Reads cached login JSON. When it parses and its data has uid 0, the account is rebuilt from
     * the nested user object. userType is set to 1 on every bean that parses, whether or not data
     * was rebuilt.
     */
    private void AgainObtain() {
        String useinfo = CacheUtil.getString(this, "huowuweixiaoLoadUserInfo");
        if (!TextUtils.isEmpty(useinfo)) {
            LoginBean bean = ParseUtils.parseJson(useinfo, LoginBean.class);
            if (bean != null) {
                // A bean without data skips the rebuild; only uid 0 triggers it, e.g. a cached
                // reply whose data holds uid 0 and a user_info object with uid 42 ends with
                // data.uid 42.
                if (bean.data != null && bean.data.uid == 0) {
                    parseWeixinBean(useinfo, bean);
                }
                bean.userType = 1;
            }
        }
    }

    /**
     * Copies the nested user object into a new DataEntity only when code is 0, data is present,
     * is_binding is true and user_info exists; otherwise the bean is left as it was.
     */
    private void parseWeixinBean(String useinfo, LoginBean bean) {
        try {
            JSONObject json = new JSONObject(useinfo);

            if (json != null && json.optInt("code") == 0) {
                json = json.optJSONObject("data");
                if (json != null && json.optBoolean("is_binding")) {

                    JSONObject js = json.optJSONObject("user_info");
                    // The token sits beside user_info in data, not inside it, so it is read from
                    // the outer object.
                    String token = json.optString("token");
                    if (js != null) {
                        int uid = js.optInt("uid");
                        String phone = js.optString("phone");
                        int gender = js.optInt("gender");
                        int mrcert = js.optInt("mrcert");

                        String location = js.optString("location");
                        String nickname = js.optString("nickname");
                        int level = js.optInt("level");
                        String signature = js.optString("signature");
                        String cash = js.optString("cash");
                        String inflation_cash = js.optString("inflation_cash");
                        String frozen_cash = js.optString("frozen_cash");
                        String drawal = js.optString("drawal");
                        int createtime = js.optInt("createtime");
                        String modifytime = js.optString("modifytime");

                        int status = js.optInt("status");
                        String avatar = js.optString("avatar");
                        String birth_date = js.optString("birth_date");
                        String height = js.optString("height");
                        String weight = js.optString("weight");
                        String skills = js.optString("skills");
                        String pay_passwd = js.optString("pay_passwd");
                        String invite_cash = js.optString("invite_cash");
                        // Fields the cached JSON does not carry are passed as 0 to the
                        // constructor.
                        LoginBean.DataEntity data = new LoginBean.DataEntity(avatar, birth_date, cash, createtime, drawal, 0, frozen_cash, gender, inflation_cash, 0, invite_cash, level,
                                mrcert, nickname, phone, 0, signature, status, token, uid, 0);

                        // Code is set to 0 only on the path where data was replaced, so the bean
                        // reads as a successful login.
                        bean.code = 0;
                        bean.data = data;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
