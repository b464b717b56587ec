/*
 * Runs the payment step for one order, whose number arrives as the intent extra "PayOrderNO". On
 * creation it requests the order's pay info, and the response fills a PayInfo with the order
 * number, total fee and wallet cash, shows the amounts divided by 100, and shows or hides the
 * offline and wallet rows. Taps on the three payment rows update the isYue, isWeixin and isMeet
 * flags. The pay button sends payReques, which derives cash_pay and pay_type from those flags. One
 * shared response listener routes each reply by its URL; the bill/pay reply goes to prasePayPed,
 * which reports a wallet payment, finishes the screen, or builds a WeChat PayReq. A receiver
 * registered in onCreate and unregistered in onDestroy finishes the screen when the
 * "com.taltalio.wxpay.succes" broadcast arrives.
 */
package com.teldelor.weixiao.ui.reward;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemandPayActivity extends BaseActivity implements RequesPath, Constant {
    private TextView tv_need_pay;
    private TextView tv_qianbao_yue;
    private ImageView iv_back;

    private RelativeLayout rl_yue_pay;//余额支付布局
    private ImageView iv_yue_pay;
    private RelativeLayout rl_weixin_pay;//微信支付布局
    private ImageView iv_weixin_pay;
    private RelativeLayout rl_meet_pay;//线下支付布局
    private ImageView iv_meet_pay;
    private Button btn_pay;

    private int selecting = 0x00;

    /**
     * Wallet can be combined with WeChat when the balance is below the total; offline clears both
     * of the other flags.
     */
    private boolean isYue = false, isWeixin = false, isMeet = false;
    //是否使用了余额， 是否使用微信支付， 是否使用线下支付
    private double needPayMoner = 0.0;//订单需要支付的金额
    private double qianBaoYue = 0.0;//钱包余额
    private String token, uid;

    private NetUtils mNetUtils;
    private String pay_order_no;
    /**
     * payInfo stays null until the pay info reply is parsed. Until then normalSeleting and
     * changeYueStaus do nothing, and payReques sends no order_no.
     */
    private PayInfo payInfo;
    private IWXAPI api;
    private LinearLayout ll_currmeet;

    private WxPaySuccesBroadCastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demand_pay);
        initView();
        initData();
        setListeren();
        initReceiver();
    }

    /**
     * The receiver is registered at runtime for the whole life of the activity; the matching
     * unregister is in onDestroy.
     */
    private void initReceiver() {
        receiver = new WxPaySuccesBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.taltalio.wxpay.succes");
        registerReceiver(receiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        // Clearing the field after unregistering keeps a second onDestroy pass from unregistering
        // twice, which would throw.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("支付订单");
        iv_back = (ImageView) findViewById(R.id.iv_back);

        tv_need_pay = (TextView) findViewById(R.id.tv_need_pay);
        tv_qianbao_yue = (TextView) findViewById(R.id.tv_qianbao_yue);

        rl_yue_pay = (RelativeLayout) findViewById(R.id.rl_yue_pay);
        iv_yue_pay = (ImageView) findViewById(R.id.iv_yue_pay);
        rl_weixin_pay = (RelativeLayout) findViewById(R.id.rl_weixin_pay);
        ll_currmeet = (LinearLayout) findViewById(R.id.ll_currmeet);
        iv_weixin_pay = (ImageView) findViewById(R.id.iv_weixin_pay);
        rl_meet_pay = (RelativeLayout) findViewById(R.id.rl_meet_pay);
        iv_meet_pay = (ImageView) findViewById(R.id.iv_meet_pay);
        btn_pay = (Button) findViewById(R.id.btn_pay);
    }

    private void initData() {
        // The IWXAPI is created and registered here so that prasePayPed can hand it a PayReq
        // later.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        mNetUtils = new NetUtils(this);
        iv_back.setVisibility(View.VISIBLE);
        token = RequesCode.getToken();
        uid = RequesCode.getUid();

        pay_order_no = getIntent().getStringExtra("PayOrderNO");
        L.e(pay_order_no + ">>>>>");
        // The pay info request is the common parameters plus order_no. Its reply arrives in the
        // bill/pay/info branch of the shared listener, which also dismisses this progress dialog.
        HashMap<String, String> baseMap = SetPublicParam.getInstance().setSomeParam(this, token);
        baseMap.put("order_no", pay_order_no);
        mNetUtils.requestHttpClient("http://api.backend.example/bill/pay/info", baseMap);
        SomeDrawable.showProgress(DemandPayActivity.this);
    }

    private void setListeren() {
        iv_back.setOnClickListener(mOnClickListener);
        rl_yue_pay.setOnClickListener(mOnClickListener);
        rl_weixin_pay.setOnClickListener(mOnClickListener);
        rl_meet_pay.setOnClickListener(mOnClickListener);
        btn_pay.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_back://返回
                    finish();
                    break;
                case R.id.rl_yue_pay://余额支付
                    changeYueStaus();
                    break;
                case R.id.rl_weixin_pay://微信支付
                    changeWeixinStaus();
                    break;
                case R.id.rl_meet_pay://面谈支付
                    changeMeetStaus();
                    break;
                // payReques reads isYue and isMeet itself, so whatever the user selected is
                // carried by the flags. The empty string passed here is sent as pay_passwd.
                case R.id.btn_pay://支付
                    if (isYue) {//如果是余额支付
                        payReques("");
                    } else {//微信支付和线下支付
                        payReques("");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replies are told apart only by comparing the url with the exact string passed to
     * requestHttpClient, so each endpoint string here must match its request exactly.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int requestCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(DemandPayActivity.this);
                    if ("http://api.backend.example/bill/pay/info".equals(url)) {//获取需支付的信息
                        try {
                            JSONObject jo = new JSONObject(result);
                            // getInt throws if "code" is missing, and the catch below swallows
                            // that exception, leaving the screen with its progress dismissed and
                            // no pay info.
                            int code = jo.getInt("code");
                            if (code == 0) {
                                JSONObject json = jo.optJSONObject("data");
                                if (json != null) {
                                    double needPay = json.optDouble("cash");
                                    payInfo = new PayInfo();
                                    payInfo.order_no = json.optString("order_no");
                                    payInfo.total_fee = json.optDouble("total_fee");
                                    JSONObject jsonObject = json.optJSONObject("wallet");
                                    payInfo.walletCash = jsonObject.optDouble("cash");
                                    String pay_order_no = json.optString("order_no");
                                    // Amounts are shown divided by 100 as doubles. For example, a
                                    // total_fee of 1250 is shown as ￥12.5, and a walletCash of 300
                                    // as ￥3.0.
                                    tv_qianbao_yue.setText("账户余额(￥" + (payInfo.walletCash / 100) + ")");
                                    tv_need_pay.setText("￥" + (payInfo.total_fee / 100));
                                    // optBoolean returns false when the key is missing, so the
                                    // offline row is shown only when the server sends true.
                                    boolean offline_pay = json.optBoolean("offline_pay");
                                    if (offline_pay) {//可以面谈
                                        ll_currmeet.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_currmeet.setVisibility(View.GONE);
                                    }
                                    // This runs after payInfo is set, so the wallet row's
                                    // visibility reflects the balance just received.
                                    normalSeleting();
                                }
                            } else {
                                T.showCenter(jo.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("http://api.backend.example/bill/pay".equals(url)) {//返回支付信息
                        SomeDrawable.dismissProgress(DemandPayActivity.this);
                        prasePayPed(result);
                    } else if ("http://api.backend.example/user/wallet/pwd-enable".equals(url)) {//判断是否设置了支付密码
                        try {
                            JSONObject jo = new JSONObject(result);
                            int code = jo.getInt("code");
                            if (code == 0) {
                                JSONObject json = jo.optJSONObject("data");
                                if (json != null) {
                                    int enable = json.getInt("enable");
                                    if (enable == 1) {
                                        showInputPwd();
                                    } else {
                                        showSetPwd();
                                    }
                                }
                            } else {
                                T.showCenter(jo.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(String result, String url, int requestCode) {

        }
    };

    private void showSetPwd() {

    }

    /**
     * 解析微信支付请求回来的信息
     * @param result json
     */
    private void prasePayPed(String result) {
        // For code 0 with data, pay_passwd 1 leads to password input. Otherwise a non-empty
        // water_id means the wallet covered the payment, and an empty water_id means data carries
        // WeChat parameters. Code 0 without data is treated as fully paid and closes the screen.
        // Code 11 passes the server msg to showResetPwd, and any other code only shows the msg.
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONObject jo = jsonObject.optJSONObject("data");//空则表示支付全部用钱包钱支付
                if (jo != null) {
                    int pay_passwd = jo.optInt("pay_passwd");//1 需要填写支付密码 0 不需要
                    String water_id = jo.optString("water_id");//流水id
                    // optInt gives 0 when pay_passwd is absent, so a reply without that key never
                    // asks for a password.
                    if (1 == pay_passwd) {
                        showInputPwd();
                    } else {
                        if (!TextUtils.isEmpty(water_id)) {
                            T.showCenter("使用余额支付成功");
                        } else {
                            String appId = jo.optString("appId");
                            String partnerid = jo.optString("partnerid");
                            String nonceStr = jo.optString("nonceStr");
                            String packageValue = jo.optString("package");
                            String prepay_id = jo.optString("prepay_id");
                            String timeStamp = jo.optString("timeStamp");
                            String paySign = jo.optString("paySign");
                            // The JSON keys map onto the PayReq fields: partnerid becomes
                            // partnerId, prepay_id becomes prepayId, package becomes packageValue
                            // and paySign becomes sign. After sendReq the outcome comes back
                            // through the broadcast handled by WxPaySuccesBroadCastReceiver, not
                            // through this method.
                            PayReq req = new PayReq();
                            req.appId = appId;
                            req.partnerId = partnerid;
                            req.prepayId = prepay_id;
                            req.nonceStr = nonceStr;
                            req.timeStamp = timeStamp;
                            req.packageValue = packageValue;
                            req.sign = paySign;
                            req.extData = "app data"; // optional
                            api.sendReq(req);
                        }
                    }
                } else {// 先关闭当前界面去摘取订单界面
                    T.showCenter("支付成功");
                    finishDemand();//支付成功结束当前界面
                }
            } else if (code == 11) {//重置密码
                showResetPwd(jsonObject.optString("msg"));
            } else if (code == 12) {
                T.showCenter(jsonObject.optString("msg"));

            } else {
                T.showCenter(jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付成功结束界面
     */
    private void finishDemand() {
        finish();
    }

    private void showInputPwd() {

    }

    private void showResetPwd(String msg) {
    }

    /**
     * 查询是否设置了支付密码
     */
    private void isSetPwd() {
        // Only the common parameters are sent; the reply is handled in the pwd-enable branch of
        // the shared listener.
        mNetUtils.requestHttpClient("http://api.backend.example/user/wallet/pwd-enable",
                SetPublicParam.getInstance().setSomeParam(this, token));
    }

    /**
     * 请求支付信息（微信支付或者余额支付信息）
     */
    private void payReques(String pwd) {
        // Example: wallet plus WeChat sends cash_pay=1 and pay_type=1, and offline sends
        // cash_pay=0 and pay_type=5. Wallet alone also sends pay_type=1, because only isMeet
        // switches the type. ticket_ids is always empty.
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, token);
        if (payInfo != null) {
            map.put("order_no", payInfo.order_no);//订单号
        }
        if (isYue) {//余额支付
            map.put("cash_pay", "1");//是否使用余额支付
        } else {
            map.put("cash_pay", "0");//是否使用余额支付
        }
        map.put("ticket_ids", "");
        if (isMeet) {//线下支付
            map.put("pay_type", "5");
        } else {
            map.put("pay_type", "1");//微信支付
        }
        map.put("pay_passwd", pwd);
        mNetUtils.requestHttpClient("http://api.backend.example/bill/pay", map);
        // This progress dialog is dismissed when the bill/pay reply reaches the shared listener.
        SomeDrawable.showProgress(DemandPayActivity.this, "正在支付");
    }

    /***钱包余额的状态选择*/
    private void normalSeleting() {
        // With a wallet balance of zero or less the wallet row is hidden whatever isMeet holds;
        // any positive balance shows it.
        if (payInfo != null) {
            if (payInfo.walletCash <= 0) {//没钱就隐藏钱包支付
                if (isMeet) {//使用了线下支付，就隐藏钱包支付
                    rl_yue_pay.setVisibility(View.GONE);
                } else {
                    rl_yue_pay.setVisibility(View.GONE);
                }
            } else {
                rl_yue_pay.setVisibility(View.VISIBLE);
            }

        }
    }

    /**改变余额状态*/
    private void changeYueStaus() {
        // Example: with a total of 1000 and a wallet of 400, choosing wallet also selects WeChat
        // and clears offline, so both pay together. With a total of 1000 and a wallet of 1500,
        // wallet is chosen alone.
        if (payInfo != null) {
            if (!isYue) {//如果余额支付没有被选
                if (payInfo.total_fee > payInfo.walletCash) {//不够支付所有余额
                    iv_yue_pay.setBackgroundResource(R.mipmap.seleter_pay);
                    iv_weixin_pay.setBackgroundResource(R.mipmap.seleter_pay);
                    iv_meet_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
                    isMeet = false;
                    isYue = true;
                    isWeixin = true;
                } else {
                    iv_yue_pay.setBackgroundResource(R.mipmap.seleter_pay);
                    iv_meet_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
                    iv_weixin_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
                    isWeixin = false;
                    isMeet = false;
                    isYue = true;
                }
            } else {//如果余额支付已经被选
                // Deselecting works only when the balance is short, and WeChat stays selected.
                // When the wallet covers the total, tapping it again keeps it selected.
                if (payInfo.total_fee > payInfo.walletCash) {//不够支付所有余额
                    iv_yue_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
                    isYue = false;
                }
            }
        }
    }

    private void changeWeixinStaus() {
        // Tapping an already selected WeChat row does nothing. Selecting WeChat drops the wallet
        // only when the wallet could have paid the whole total; otherwise any wallet selection
        // stays, giving the combined mode.
        if (!isWeixin) {
            iv_weixin_pay.setBackgroundResource(R.mipmap.seleter_pay);
            iv_meet_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
            if (payInfo != null && payInfo.total_fee <= payInfo.walletCash) {//够支付所有余额
                iv_yue_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
                isYue = false;
            }
            isMeet = false;
            isWeixin = true;
        }
    }

    /**改变线下状态*/
    private void changeMeetStaus() {
        // Offline is exclusive: it clears both the wallet and WeChat flags and icons, and tapping
        // it again while selected does nothing.
        if (!isMeet) {
            iv_meet_pay.setBackgroundResource(R.mipmap.seleter_pay);

            iv_weixin_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
            iv_yue_pay.setBackgroundResource(R.mipmap.seleter_pay_noral);
            isWeixin = false;
            isYue = false;
            isMeet = true;
        }
    }

    /**
     * Holds the amounts exactly as the server sent them, in the units that are divided by 100 for
     * display. ticket is never assigned in this class.
     */
    private class PayInfo {
        public String order_no;
        public double total_fee;
        public double walletCash;
        public List<?> ticket;
    }

    class WxPaySuccesBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // abortBroadcast has an effect only when the broadcast was sent as ordered; in that
            // case receivers of lower priority do not get it.
            abortBroadcast();
            finishDemand();
        }
    }

    /**
     * Builds a tracking record whose nested "demand" map copies the order fields from
     * SomeDrawable.getPublisInfo when that returns non-null, and posts it through checkinterfaces.
     */
    private void reportedEveryDemandPay() {
        Map<String, Object> hashMap = SetPublicParam.getInstance().setSomeLogParamObject(this, "" + uid);
        hashMap.put("log_index", "huowuweixiao");
        hashMap.put("log_type", "demand-paying");
        hashMap.put("referrer", "demand-detail");
        HashMap<String, String> map = new HashMap<>();
        DemandPublishActivity.PublishSuccessDemand bean = SomeDrawable.getPublisInfo();
        if (bean != null) {
            map.put("order_no", bean.demand_order_no);
            map.put("uid", bean.uid);
            map.put("tip_fee", bean.tip_fee);
            map.put("prepaid_fee", bean.prepaid_fee);
            map.put("status", bean.status);
            map.put("createtime", bean.createtime);
        }
        map.put("supplier_uid", "0");

        // The pay_type code is built from the flags: wallet gives "9", WeChat appends "1" and
        // offline replaces everything with "5". So wallet plus WeChat gives "91", WeChat alone
        // gives "1", and no selection leaves it empty.
        String payType = "";
        if (isYue) {
            payType = "9";
        }
        if (isWeixin) {
            payType = payType + "1";
        }
        if (isMeet) {
            payType = "5";
        }
        map.put("pay_type", payType);
        hashMap.put("demand", map);
        mNetUtils.checkinterfaces("http://log.tracking.example/", hashMap);
    }
}
