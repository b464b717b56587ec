/*
 * Sends analytics events to a fixed logging endpoint. Each method starts from the shared fields
 * that SetPublicParam builds for a uid, adds a fixed log_index, an event-specific log_type and its
 * own fields, then posts the map. Flat string maps go through checkinterface, while maps with
 * Object values, some holding nested maps, go through checkinterfaces.
 */
package com.teldelor.weixiao.event;

import android.content.Context;

import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.utils.SetPublicParam;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点统计类
 */
public class LogNumber implements RequesPath {
    /**
     * Created lazily from the first context passed to any method, then shared by all later calls;
     * contexts passed afterwards are not used for it.
     */
    private static NetUtils mNetUtils;

    //登陆的时候
    public static void reportedLoaginApp(Context mContext, String type, String uid) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        // uid + "" turns a null uid into the text "null" for the shared params, while the uid
        // entry put below keeps the raw value.
        HashMap<String, String> lMap = SetPublicParam.getInstance().setSomeLogParam(mContext, uid + "");
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "login");
        lMap.put("type", type);
        lMap.put("role", "customer");
        lMap.put("uid", uid);
        mNetUtils.checkinterface("http://log.example/", lMap);
    }

    //登陆失败
    public static void reportedLoaginFailApp(Context mContext, String type) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        // Passes "0" as the uid, since this call has no uid parameter.
        HashMap<String, String> lMap = SetPublicParam.getInstance().setSomeLogParam(mContext, "0");
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "login-fail");
        lMap.put("type", type);
        mNetUtils.checkinterface("http://log.example/", lMap);
    }


    //统计
    public static void reportedYYKQClick(Context mContext) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        // Uses the Object map although nothing is nested. The uid comes from the current account
        // via RequesCode.getUid, which is empty when no account is stored.
        Map<String, Object> lMap = SetPublicParam.getInstance().setSomeLogParamObject(mContext, RequesCode.getUid());
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "treasure-entrance-click");
        lMap.put("referrer", "home");
        mNetUtils.checkinterfaces("http://log.example/", lMap);
    }

    //激活应用
    public static void FirstInitApp(Context mContext) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        // Like the launch event below, reads the uid from the current account, so it is empty
        // before login.
        HashMap<String, String> lMap = SetPublicParam.getInstance().setSomeLogParam(mContext, RequesCode.getUid());
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "activation");
        mNetUtils.checkinterface("http://log.example/", lMap);
    }

    //启动应用
    public static void EventInitApp(Context mContext) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        HashMap<String, String> lMap = SetPublicParam.getInstance().setSomeLogParam(mContext, RequesCode.getUid());
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "launch");
        mNetUtils.checkinterface("http://log.example/", lMap);
    }


    /**
     * 发送聊天消息
     */
    public static void reportedSendMessageApp(Context mContext, String referrer, String uid, String toUid,
                                              String type, String item_type, String sub_type, String length) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        // The shared params get uid "0". Sender and receiver go in as uid and to_uid, and the
        // message details go in a nested map under "message".
        Map<String, Object> lMap = SetPublicParam.getInstance().setSomeLogParamObject(mContext, "0");
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "im-send");
        lMap.put("referrer", referrer);
        lMap.put("uid", uid);
        lMap.put("to_uid", toUid);

        HashMap<String, String> iMap = new HashMap<>();
        iMap.put("type", type);
        iMap.put("item_type", item_type);
        iMap.put("sub_type", sub_type);
        iMap.put("length", length);

        lMap.put("message", iMap);
        mNetUtils.checkinterfaces("http://log.example/", lMap);
    }

    /**
     * 分享支付订单
     */
    public static void reportedSharePayApp(Context mContext, String order_no, String uid, String service,
                                           String pay_type, String auto, String platform) {
        if (mNetUtils == null) mNetUtils = new NetUtils(mContext);
        Map<String, Object> lMap = SetPublicParam.getInstance().setSomeLogParamObject(mContext, "0");
        lMap.put("log_index", "huowuweixiao");
        lMap.put("log_type", "order-share-pay");

        HashMap<String, String> iMap = new HashMap<>();
        // order_no goes on the top-level map, while uid, service, pay_type and auto go in the
        // nested map under "order".
        lMap.put("order_no", order_no);
        iMap.put("uid", uid);
        iMap.put("service", service);
        iMap.put("pay_type", pay_type);
        iMap.put("auto", auto);

        lMap.put("order", iMap);
        lMap.put("to_platform", platform);
        mNetUtils.checkinterfaces("http://log.example/", lMap);
    }


}
