/*
 * Runs the checkout screen for one order, whose number arrives as the "order_no" intent extra.
 * onCreate loads the order from the pay-info endpoint; parseDingDanInfo fills the shared mBean,
 * and upUi draws it. Balance, coin, coupon and payment-tool choices update flags that
 * changePayMoney uses to recompute the amount due. commitPay posts the choices, and parseCommitPay
 * starts whichever payment SDK the server named, or goes straight to a progress query. All network
 * replies come through one listener that picks a parser by request URL, so each endpoint string
 * must match exactly between the request and the dispatch.
 */
package com.teldelor.weixiao.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.PayDemailBean;
import com.teldelor.weixiao.domian.PayResult;
import com.teldelor.weixiao.domian.SellerBean;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.ui.menu.AddressListActivity;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.utils.ToolUtil;
import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDetailsActivity extends BaseActivity implements RequesPath , Constant{

    private RelativeLayout rl_shou_info;
    private TextView tv_shou_name;
    private TextView tv_shou_address;
    private LinearLayout ll_pay_type;
    private TextView tv_pay_type;
    private TextView tv_pay_type_pic;
    private RelativeLayout rl_send_mer;
    private TextView tv_send_name;
    private TextView tv_all_pic;

    private TextView tv_all_shop_title;
    private TextView tv_no_address;
    private RelativeLayout rl_yue;
    private RadioButton cb_yue;
    private TextView tv_yue;
    private TextView tv_pay;
    private RelativeLayout rl_baobi;
    private TextView tv_qiangbi;
    private RadioButton cb_qiangbi;
    private TextView tv_pay_bi;
    private RelativeLayout rl_daijin;
    private TextView tv_quan_number;
    private RelativeLayout rl_first;
    private TextView tv_receive;
    private TextView tv_all_money;
    private TextView tv_title;
    private ImageView iv_back;
    private ListView payInfoListView;
    private NetUtils mNetUtils;
    /**
     * Holds all server data for the order. It is created in initData and filled in place by
     * parseDingDanInfo and onActivityResult, and both adapters read it directly.
     */
    private PayDemailBean mBean;
    private PayAdapter payAdapter;
    private PayToolAdapter payToolAdapter;

    private IWXAPI api;

    /**
     * Shared click handler. Tapping the balance or coin row flips its flag and calls setChecked,
     * which fires mOnCheckedChangeListener when the state changes; that listener sets the flag
     * again and recomputes the total.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_receive:
                    commitPay();
                    break;
                case R.id.rl_shou_info:
                    openAddress();
                    break;
                case R.id.rl_daijin:
                    openYouhuiQuan();
                    break;
                case R.id.rl_yue:
                    isYueStaue = !isYueStaue;
                    cb_yue.setChecked(isYueStaue);
                    break;
                case R.id.rl_baobi:
                    isBaoBiStaue = !isBaoBiStaue;
                    cb_qiangbi.setChecked(isBaoBiStaue);
                    break;
                case R.id.iv_back:
                    finish();
                    break;
            }
        }
    };
    /**
     * Lists the payment tools from mBean.pay_tools; a tap on a row is handled by
     * mOnItemClickListener.
     */
    private ListView tool_listView;
    private LinearLayout ll_shou_address;
    /**
     * Last shown name line and address, captured after an address is picked and written back to
     * the views when the input-address request succeeds.
     */
    private String lastNickName;
    private String lastAddress;
    /**
     * Order number from the launching intent, sent with the info, address and commit requests and
     * passed on to the result screen.
     */
    private String orderNo="";
    /**
     * Coupon card id returned by the coupon page. It is empty until a coupon is chosen and is sent
     * as "ticket_ids" on commit.
     */
    private String ticketId="";
    /**
     * Clearing isAddress stops onResume from reloading the order when the address picker returns,
     * so a fresh pick is not overwritten by a server refresh. The result comes back to
     * onActivityResult under request code 2.
     */
    private void openAddress() {
        isAddress = false;
        Intent intent = new Intent(PayDetailsActivity.this, AddressListActivity.class);
        intent.putExtra("ISSELECT", true);
        PayDetailsActivity.this.startActivityForResult(intent, 2);
    }

    /**
     * Opens the coupon page in WebActivity with request code 1, passing the built URL under the
     * "requestType" extra. isYouhui is cleared so the return trip does not trigger a reload in
     * onResume.
     */
    private void openYouhuiQuan() {
        isYouhui = false;
        Intent intent = new Intent(PayDetailsActivity.this, WebActivity.class);
        String path="http://points.shop.example/card/records?";
        // The base path ends with "?", so order_no goes on with no separator. For example, order
        // "A1" and card "7" give "...?order_no=A1&card_id=7", while card "7" alone gives
        // "...?card_id=7".
        if(mBean!=null&&mBean.order!=null&&!TextUtils.isEmpty(mBean.order.order_no)){
            path+="order_no="+mBean.order.order_no;
        }
        if(!TextUtils.isEmpty(ticketId)){
            if(path.endsWith("?")){
                path+="card_id="+ticketId;
            }else {
                path+="&card_id="+ticketId;
            }
        }
        L.e(path + "");
        intent.putExtra("requestType", path);
        startActivityForResult(intent, 1);
    }

    /**
     * Receives the result of IAppPay.startPay. It only logs the code, the sign value and the info
     * string; it does not navigate or refresh the order.
     */
    private IPayResultCallback mIPayResultCallback = new IPayResultCallback() {
        @Override
        public void onPayResult(int resultCode, String signValue, String resultInfo) {
            L.e("爱贝支付成功" + resultCode + ">>>>>" + signValue + "<<<<<" + resultInfo);
        }
    };

    /**
     * Builds the pay request from the current selections and posts it; the reply is handled by
     * parseCommitPay. Nothing happens while mBean is null.
     */
    private void commitPay() {
        if (mBean != null) {
            HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
            if(mBean.order!=null){
                map.put("order_no", mBean.order.order_no);
            }
            // Balance and coin use are sent as "1" or "0" from the flags that the check boxes
            // keep.
            map.put("cash_pay", isYueStaue ? "1" : "0");
            map.put("treasure_coin_pay", isBaoBiStaue ? "1" : "0");
            map.put("ticket_ids", ticketId);
            // pay_type is sent only if a tool is selected and the index is still inside the
            // current list, for example after pay_tools was replaced by a later reload.
            if(currPayType!=-1&&mBean.pay_tools!=null&&currPayType<mBean.pay_tools.size()){
                map.put("pay_type", mBean.pay_tools.get(currPayType).pay_type);
            }
            // Take-out orders need both a delivery address and a seller. If either is missing, a
            // toast is shown and the method returns before any request or progress dialog.
            if(TAKE_OUT.equals(mBean.module)){
                if(mBean.order == null||mBean.order.address == null||TextUtils.isEmpty(mBean.order.address)){
                    T.showCenter("请先填写送餐地址");
                    return;
                }
                if(mBean.seller == null||TextUtils.isEmpty(mBean.seller.seller_id)){
                    T.showCenter("请选择粥店");
                    return;
                }
                map.put("seller_id", mBean.seller.seller_id);
            }
            MobclickAgent.onEvent(this, "HomeBeingPay");
            L.e(map.toString());
            // The progress dialog opened next is closed when the listener gets a reply, success or
            // failure.
            mNetUtils.requestHttpClient("http://api.shop.example/bill/pay", map);
            SomeDrawable.showProgress(this, "提交订单中...");
            if (mBean.order != null && mBean.log_setting ==null) {
            }
        }
    }

    /**
     * Reads the commit reply. On success, the fields inside "data" decide the route, checked in
     * this order: transid, a browser target, appId, then ali_request_param. If none of them is
     * present, or "data" is missing entirely, the order is treated as paid and selectStatu asks
     * the server for its state.
     */
    private void parseCommitPay(String result) {
        L.e(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null && RequesCode.requesSucces(this,jsonObject.optInt("code"))) {
                jsonObject = jsonObject.optJSONObject("data");
                if(jsonObject == null){
                    T.show("支付完成");
                   // Paid with no external step, so the progress query alone decides where to go
                   // next.
                   SomeDrawable.sendHongBao();
                    selectStatu();
                    return;
                }
                String  transid = jsonObject.optString("transid");
                String  target = jsonObject.optString("target");
                String  appId = jsonObject.optString("appId");
                final String  ali_request_param = jsonObject.optString("ali_request_param");

                // A transid means the IAppPay SDK. The payment string is built from the transid
                // and the app id, and the reply's "code" is passed as the last argument.
                if(transid!=null&&!TextUtils.isEmpty(transid)){
                    String payParams  = "transid=" +transid + "&appid=" + "YOUR_IAPPPAY_APP_ID";
                    int icode = jsonObject.optInt("code");
                    IAppPay.startPay(this, payParams, mIPayResultCallback , icode);
                }else if(!TextUtils.isEmpty(target)&&"browser".equals(target)){
                    String redirect_url = jsonObject.optString("redirect_url");
                    Uri uri = Uri.parse(redirect_url);
                    Intent loader = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(loader);
                }else   if (appId != null && !TextUtils.isEmpty(appId)) {//微信支付
                    String  partnerid = jsonObject.optString("partnerid");
                    String  nonceStr = jsonObject.optString("nonceStr");
                    final String packageValue = jsonObject.optString("package");
                    String  prepay_id = jsonObject.optString("prepay_id");
                    String  timeStamp = jsonObject.optString("timeStamp");
                    String  paySign = jsonObject.optString("paySign");
                    PayReq req = new PayReq();
                    req.appId = appId;
                    req.partnerId = partnerid;
                    req.prepayId = prepay_id;
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.packageValue = packageValue;
                    req.sign = paySign;
                    req.extData = "app data";
                    api.sendReq(req);
                } else if (!TextUtils.isEmpty(ali_request_param)) {
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(PayDetailsActivity.this);
                            String result = alipay.pay(ali_request_param);

                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }else {
                    T.show("支付完成");
                    selectStatu();
                }



            } else {
                // A failed code shows the server's message; RequesCode.requesSucces receives the
                // code and the activity so it can do its own handling.
                T.showCenter(jsonObject.optString("msg"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showCenter("出错了");
        }
    }

    /**
     * Runs on the main thread and turns the payment string posted by the pay thread into PayResult
     * to read its status. On success it opens PayResultActivty with orderNo and closes this
     * screen; the other statuses only show a toast and leave the screen open for another try.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(PayDetailsActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(PayDetailsActivity.this, PayResultActivty.class);
                        intent.putExtra("order_no", orderNo);
                        startActivity(intent);
                        finish();
                        finish();

                    } else {
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(PayDetailsActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(PayDetailsActivity.this, "支付失败"+resultStatus, Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * Flags read by onResume. isFirst skips the reload on the first resume, because initData has
     * already requested the data. isYouhui and isAddress are cleared while the coupon page or
     * address picker is open.
     */
    private boolean isFirst = false;
    private boolean isYouhui = true;
    private boolean isAddress = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst ) {
            if( isYouhui && isAddress) {
                selectStatu();
            }
        }
        isFirst = true;
        isYouhui = true;
        isAddress = true;
    }

    /**
     * Reads order_no from the intent again, not from orderNo. The reply goes through the progress
     * branch of the response listener, which navigates according to mBean.module.
     */
    private void selectStatu() {
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
        map.put("order_no",getIntent().getStringExtra("order_no"));
        mNetUtils.requestHttpClient("http://api.shop.example/bill/pay/progress", map);
        SomeDrawable.showProgress(this, "查询订单信息");
    }

    /**
     * Fills mBean from the pay-info reply, section by section. Each object section replaces its
     * entity only when present, and products and pay_tools are replaced only when they are
     * non-empty arrays, so a missing section keeps earlier data. upUi runs after any successful
     * code, even when "data" is absent.
     */
    private void parseDingDanInfo(String result) {
        L.e(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null && RequesCode.requesSucces(this,jsonObject.optInt("code"))) {
                jsonObject = jsonObject.optJSONObject("data");
                if(mBean ==null){
                    mBean = new PayDemailBean();
                }
                if(jsonObject !=null){
                    mBean.ticket_num = jsonObject.optInt("ticket_num");
                    mBean.module = jsonObject.optString("module");
                    mBean.product_detail = jsonObject.optString("product_detail");
                        JSONObject jo = jsonObject.optJSONObject("order");
                        if(jo!=null){
                            PayDemailBean.OrderEntity entity = new PayDemailBean.OrderEntity();
                             entity.order_no =  jo.optString("order_no");
                             entity.total_fee =  jo.optDouble("total_fee");
                             entity.createtime = jo.optLong("createtime");
                             entity.uid =  jo.optString("uid");
                             entity.phone = jo.optString("phone");
                             entity.address = jo.optString("address");
                             // The display name comes from the "realname" field.
                             entity.nickname = jo.optString("realname");
                             entity.order_service_type =  jo.optInt("order_service_type");
                            mBean.order = entity;
                      }
                    jo = jsonObject.optJSONObject("seller");
                    if(jo!=null){
                        SellerBean entity = new SellerBean();
                        entity.seller_id =    jo.optString("seller_id");
                        entity.seller_name = jo.optString("seller_name");
                        entity.distance_string = jo.optString("distance_string");
                        mBean.seller = entity;
                    }

                    JSONArray ja = jsonObject.optJSONArray("products");
                    if(ja!=null&&ja.length()>0){
                        mBean.products = new ArrayList<>();
                        for (int i = 0; i <ja.length() ; i++) {
                            JSONObject productJson = ja.optJSONObject(i);
                            PayDemailBean.ProductsEntity pro = new PayDemailBean.ProductsEntity();
                            pro.name =productJson.optString("name");
                            pro.num =productJson.optInt("num");
                            pro.price =productJson.optDouble("price");
                            mBean.products.add(pro);
                        }
                        // The adapters read mBean.products and mBean.pay_tools directly, so they
                        // are told to refresh once the new lists are in place.
                        payAdapter.notifyDataSetChanged();
                    }

                    ja = jsonObject.optJSONArray("pay_tools");
                    if(ja!=null&&ja.length()>0){
                        mBean.pay_tools = new ArrayList<>();
                        for (int i = 0; i <ja.length() ; i++) {
                            JSONObject toolJson = ja.optJSONObject(i);
                            PayDemailBean.PayToolsEntity payTool = new PayDemailBean.PayToolsEntity();
                            payTool.name =toolJson.optString("name");
                            payTool.icon =toolJson.optString("icon");
                            payTool.pay_type =toolJson.optString("pay_type");
                            payTool.pay_name =toolJson.optString("pay_name");
                            payTool.call_app =toolJson.optBoolean("call_app");
                            payTool.selected =toolJson.optBoolean("selected");
                            mBean.pay_tools.add(payTool);
                        }
                        L.e(mBean.pay_tools.size()+">>>>>");
                        payToolAdapter.notifyDataSetChanged();
                    }


                    jo = jsonObject.optJSONObject("product_caption");
                    if(jo!=null){
                        mBean.product_caption = new PayDemailBean.CaptionEntity();
                        mBean.product_caption.remark = jo.optString("remark");
                        mBean.product_caption.cash_txt = jo.optString("cash_txt");
                        mBean.product_caption.title = jo.optString("title");
                    }

                     jo = jsonObject.optJSONObject("log_setting");
                    if(jo!=null){
                        mBean.log_setting = new PayDemailBean.LogSetting();
                        mBean.log_setting.pay_type = jo.optString("pay_type");
                        mBean.log_setting.service = jo.optString("service");
                        mBean.log_setting.kefu_uid = jo.optString("kefu_uid");
                        mBean.log_setting.auto = jo.optBoolean("auto");
                    }
                      jo = jsonObject.optJSONObject("product_total");
                    if(jo!=null){
                        mBean.product_total = new PayDemailBean.ProductTotal();
                        mBean.product_total.cash_txt = jo.optString("cash_txt");
                        mBean.product_total.title = jo.optString("title");
                    }
                    jo = jsonObject.optJSONObject("balance");
                    if(jo!=null){
                        mBean.balance = new PayDemailBean.BalanceEntity();
                        mBean.balance.remark = jo.optString("remark");
                        mBean.balance.cash = jo.optDouble("cash");
                        mBean.balance.selected = jo.optBoolean("selected");
                        mBean.balance.disabled = jo.optBoolean("disabled");
                        mBean.balance.title= jo.optString("title");
                    }
                    jo = jsonObject.optJSONObject("treasure_coin");
                    if(jo!=null){
                        mBean.treasure_coin = new PayDemailBean.TreasureEntity();
                        mBean.treasure_coin.remark = jo.optString("remark");
                        // The coin count comes from "num" and is stored in the cash field, which
                        // changePayMoney treats as a number of coins.
                        mBean.treasure_coin.cash = jo.optInt("num");
                        mBean.treasure_coin.selected = jo.optBoolean("selected");
                        mBean.treasure_coin.disabled = jo.optBoolean("disabled");
                        mBean.treasure_coin.title= jo.optString("title");
                    }

                }
                upUi();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String TAKE_OUT = "take_out";
    /**
     * Draws mBean into the views. Take-out orders show the address, seller and coupon rows; other
     * modules hide them. The order_service_type switch runs afterwards, so codes 16 and 18 hide
     * the address row and 17 shows it, whatever the module. The balance and coin rows are visible
     * only when their "disabled" field is true.
     */
    private void upUi() {
        if (mBean != null) {
            if(TAKE_OUT.equals(mBean.module)){
                rl_shou_info.setVisibility(View.VISIBLE);
                rl_send_mer.setVisibility(View.VISIBLE);
                rl_daijin.setVisibility(View.VISIBLE);
                // The hint stays in view whenever the seller name is empty or the seller section
                // was not sent.
                tv_send_name.setHint("获取失败");
                if(mBean.order!=null){
                    if (mBean.order.address != null && !TextUtils.isEmpty(mBean.order.address)){
                        ll_shou_address.setVisibility(View.VISIBLE);
                        tv_no_address.setVisibility(View.GONE);
                        tv_shou_name.setText("送餐地址: " + mBean.order.nickname + "     " + mBean.order.phone);
                        tv_shou_address.setText("" + mBean.order.address);
                    }else {
                        ll_shou_address.setVisibility(View.GONE);
                        tv_no_address.setVisibility(View.VISIBLE);
                    }
                }
              if(mBean.seller!=null){
                  tv_send_name.setText(mBean.seller.seller_name);
              }
            }else {
                rl_shou_info.setVisibility(View.GONE);
                rl_send_mer.setVisibility(View.GONE);
                rl_daijin.setVisibility(View.GONE);
            }

            if (mBean.product_total != null) {
                tv_all_shop_title.setText("" + mBean.product_total.title);
                tv_all_pic.setText("" + mBean.product_total.cash_txt);
            }
            if (mBean.order != null) {
                switch (mBean.order.order_service_type) {
                    case 16:
                    case 18:
                        rl_shou_info.setVisibility(View.GONE);
                        break;
                    case 17:
                        rl_shou_info.setVisibility(View.VISIBLE);
                        tv_shou_name.setText("送餐地址: " + mBean.order.nickname + "     " + mBean.order.phone);
                        tv_shou_address.setText("" + mBean.order.address);
                        break;
                }
                // Shows total_fee through ToolUtil.formatPicType. The coupon code divides the same
                // field by 100, so it is held in hundredths of the unit shown.
                tv_all_money.setText(ToolUtil.formatPicType(mBean.order.total_fee, false) + "元");//原价
            }
            if (mBean.balance != null) {
                if(mBean.balance.disabled){
                    rl_yue.setVisibility(View.VISIBLE);
                    tv_yue.setText("" + mBean.balance.remark);
                    cb_yue.setChecked(mBean.balance.selected);
                }else {
                    rl_yue.setVisibility(View.GONE);
                }
            }else {
                rl_yue.setVisibility(View.GONE);
            }
            if (mBean.treasure_coin != null) {
                if(mBean.treasure_coin.disabled){
                    rl_baobi.setVisibility(View.VISIBLE);
                    tv_qiangbi.setText("" + mBean.treasure_coin.remark);
                    cb_qiangbi.setChecked(mBean.treasure_coin.selected);
                }else {
                    rl_baobi.setVisibility(View.GONE);
                }
            }else {
                rl_baobi.setVisibility(View.GONE);
            }
            // The coupon row shows the count of usable tickets, or a none-available message when
            // ticket_num is zero or less.
            String daijin = null;
            if (mBean.ticket_num > 0) {
                daijin = "可用代金券" + mBean.ticket_num + "张";
            } else {
                daijin = "暂无可用代金券";
            }
            tv_quan_number.setText(daijin);
        }


    }

    /**
     * One listener serves every request that mNetUtils makes. Success is moved onto the UI thread,
     * the progress dialog is closed, and the reply is sent to a handler chosen by comparing the
     * request URL with each endpoint string.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            PayDetailsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(PayDetailsActivity.this);
                    if ("http://api.shop.example/bill/pay/info".equals(url)) {
                        parseDingDanInfo(result);
                    } else if("http://api.shop.example/bill/pay".equals(url)){
                        parseCommitPay(result);
                    }else if("http://api.shop.example/bill/pay/progress".equals(url)){
                        // Progress reply: code 0 means the order is paid. Take-out opens the
                        // result screen; the other known modules do their own refresh or toast and
                        // close; any other module just closes. A nonzero code shows the server
                        // message and keeps the screen open.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if( jsonObject!=null&& jsonObject.optInt("code") == 0){
                                if(mBean!=null) {
                                    if (TAKE_OUT.equals(mBean.module)) {
                                        Intent intent = new Intent(PayDetailsActivity.this, PayResultActivty.class);
                                        intent.putExtra("order_no", orderNo);
                                        startActivity(intent);
                                        finish();
                                        finish();

                                    } else if ("user_demand".equals(mBean.module)) {//发布需求
                                        SomeDrawable.refreReward(2);
                                        T.showCenter("发布成功");
                                        finish();
                                    } else if ("lucky_money".equals(mBean.module)) {
                                        SomeDrawable.sendHongBao();
                                        finish();
                                    }else {
                                        finish();
                                    }
                                }
                            }else {
                                T.showCenter(jsonObject.optString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else if ("http://api.shop.example/bill/pay/input-address".equals(url)){
                        // The address was already drawn in onActivityResult. On success this
                        // redraws from lastAddress and lastNickName, and shows the empty-address
                        // state when lastAddress is empty.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject != null && RequesCode.requesSucces(PayDetailsActivity.this,jsonObject.optInt("code"))) {
                                if(jsonObject.optJSONObject("data") !=null){
                                    if(TextUtils.isEmpty(lastAddress)){
                                        ll_shou_address.setVisibility(View.GONE);
                                        tv_no_address.setVisibility(View.VISIBLE);
                                    }else {
                                        ll_shou_address.setVisibility(View.VISIBLE);
                                        tv_no_address.setVisibility(View.GONE);
                                    }
                                    tv_shou_address.setText(lastAddress);
                                    tv_shou_name.setText(lastNickName);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            SomeDrawable.dismissProgress(PayDetailsActivity.this);
            L.e(result);
            L.e(url);
            L.e(code+"....");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_detail);
        initView();
        initData();
        setLisener();
        initWX();
    }

    private void initWX() {
        // Creates the WeChat API object and registers the app id. parseCommitPay needs this object
        // for WeChat payments.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    private void initView() {
        rl_shou_info = (RelativeLayout) findViewById(R.id.rl_shou_info);
        tv_shou_name = (TextView) findViewById(R.id.tv_shou_name);
        tv_shou_address = (TextView) findViewById(R.id.tv_shou_address);
        tv_no_address = (TextView) findViewById(R.id.tv_no_address);
        ll_shou_address = (LinearLayout) findViewById(R.id.ll_shou_address);
        ll_pay_type = (LinearLayout) findViewById(R.id.ll_pay_type);
        tv_pay_type = (TextView) findViewById(R.id.tv_pay_type);
        tv_pay_type_pic = (TextView) findViewById(R.id.tv_pay_type_pic);
        rl_send_mer = (RelativeLayout) findViewById(R.id.rl_send_mer);
        tv_send_name = (TextView) findViewById(R.id.tv_send_name);
        tv_all_pic = (TextView) findViewById(R.id.tv_all_pic);
        tv_all_shop_title = (TextView) findViewById(R.id.tv_all_shop_title);
        rl_yue = (RelativeLayout) findViewById(R.id.rl_yue);
        cb_yue = (RadioButton) findViewById(R.id.cb_yue);
        tv_yue = (TextView) findViewById(R.id.tv_yue);
        tv_pay = (TextView) findViewById(R.id.tv_pay);
        rl_baobi = (RelativeLayout) findViewById(R.id.rl_baobi);
        tv_qiangbi = (TextView) findViewById(R.id.tv_qiangbi);
        cb_qiangbi = (RadioButton) findViewById(R.id.cb_qiangbi);
        tv_pay_bi = (TextView) findViewById(R.id.tv_pay_bi);
        rl_daijin = (RelativeLayout) findViewById(R.id.rl_daijin);
        tv_quan_number = (TextView) findViewById(R.id.tv_quan_number);
        rl_first = (RelativeLayout) findViewById(R.id.rl_first);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        tv_all_money = (TextView) findViewById(R.id.tv_all_money);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        payInfoListView = (ListView) findViewById(R.id.listView);
        tool_listView = (ListView) findViewById(R.id.tool_listView);
    }

    /**
     * Creates the network helper, an empty mBean and both adapters, then requests the order info.
     * The reply is handled by parseDingDanInfo.
     */
    private void initData() {
        iv_back.setVisibility(View.VISIBLE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("支付页面");
        mNetUtils = new NetUtils(this);
        mBean = new PayDemailBean();
        payAdapter = new PayAdapter();
        payToolAdapter = new PayToolAdapter();
        payInfoListView.setAdapter(payAdapter);
        tool_listView.setAdapter(payToolAdapter);
        orderNo = getIntent().getStringExtra("order_no");
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
        map.put("order_no",orderNo);
        L.e(map.toString());
        mNetUtils.requestHttpClient("http://api.shop.example/bill/pay/info", map);
        SomeDrawable.showProgress(this, "玩命加载中...");
    }

    /**
     * Both check boxes share one change listener that tells them apart by view id.
     */
    private void setLisener() {
        rl_baobi.setOnClickListener(mOnClickListener);
        cb_qiangbi.setOnCheckedChangeListener(mOnCheckedChangeListener);
        rl_daijin.setOnClickListener(mOnClickListener);
        rl_yue.setOnClickListener(mOnClickListener);
        tv_receive.setOnClickListener(mOnClickListener);
        rl_shou_info.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);
        tool_listView.setOnItemClickListener(mOnItemClickListener);
        cb_yue.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String getData = data.getStringExtra("youhuiinfo");
                    updateYouhuiQuan(getData);
                    // Clearing the flag again here keeps the onResume that follows from reloading
                    // the order and wiping out the chosen coupon.
                    isYouhui = false;
                    break;
                case 2:
                     isAddress = false;
                    if (TextUtils.isEmpty(data.getStringExtra("address_address"))) {//显示无地址状态
                        ll_shou_address.setVisibility(View.GONE);
                        tv_no_address.setVisibility(View.VISIBLE);
                    }else {
                        // mBean and its order may not exist yet if the info reply has not arrived,
                        // so they are created before the picked address is stored.
                        if(mBean ==null){
                            mBean = new PayDemailBean();
                        }
                        if(mBean.order==null){
                            mBean.order = new PayDemailBean.OrderEntity();
                        }
                        mBean.order.address = data.getStringExtra("address_address");
                        mBean.order.phone = data.getStringExtra("address_phone");
                        mBean.order.nickname = data.getStringExtra("address_name");

                        ll_shou_address.setVisibility(View.VISIBLE);
                        tv_no_address.setVisibility(View.GONE);
                        tv_shou_address.setText(data.getStringExtra("address_address"));
                    }
                    // The name line is set in both branches, so after an empty pick it still shows
                    // the picked name and phone; it is then saved in lastNickName for the
                    // input-address reply.
                    tv_shou_name.setText("送餐地址: " + data.getStringExtra("address_name") + "     " + data.getStringExtra("address_phone"));
                     lastNickName = tv_shou_name.getText().toString();
                    lastAddress = tv_shou_address.getText().toString();

                    HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
                     map.put("address_id", "" + data.getStringExtra("address_id"));
                    map.put("order_no", "" + orderNo);
                    mNetUtils.requestHttpClient("http://api.shop.example/bill/pay/input-address", map);
                    break;
            }
        }
    }

    private double youHuiMoney = 0;
    /**
     * Parses the coupon JSON. A non-empty card_id sets youHuiMoney to the coupon cash; an empty
     * one clears it. The row shows the coupon name, or the ticket count text when there is no
     * name. For sale_type 1 with total_fee 1000 and cash 300, the label gets 700/100 = 7.0, but
     * changePayMoney then overwrites the same view. Bad JSON is only logged.
     */
    private void updateYouhuiQuan(String getData) {
        try {
            JSONObject jsonObject = new JSONObject(getData);
            if (jsonObject != null) {
                ticketId = jsonObject.optString("card_id");
                String name = "";
                double cash = 0;
                int sale_type = 0;
                if(!TextUtils.isEmpty(ticketId)) {
                    name  = jsonObject.optString("name");
                    cash  = jsonObject.optDouble("cash");
                    youHuiMoney = cash;
                    jsonObject.optString("discount");
                    sale_type  = jsonObject.optInt("sale_type");
                }else {
                    youHuiMoney = 0;
                }

                String daijin = null;
                if (mBean.ticket_num > 0) {
                    daijin = "可用代金券" + mBean.ticket_num + "张";
                } else {
                    daijin = "暂无可用代金券";
                }
                if (TextUtils.isEmpty(name)) {
                    name = daijin;
                }
                tv_quan_number.setText(name);
                double yue = 0;
                if(sale_type ==1&&mBean!=null&&mBean.order!=null){
                    yue =  mBean.order.total_fee - cash;
                }
                if(!(yue>0)) {
                    yue = 0;
                }
                tv_all_money.setText( yue/100+"" );
            }else {
                youHuiMoney = 0;
            }
            changePayMoney();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private double selectYue = 0;
    private double selectBi = 0;
    /**
     * Computes the amount still due, in hundredths: total_fee, minus the coupon, minus coins worth
     * 100 each, minus balance, with each step capped so the amount never goes below zero. Example:
     * 250 with 5 coins uses 3 coins and leaves 0. The same 250 with 1 coin leaves 150, and a
     * balance of 100 then leaves 50 due.
     */
    private void changePayMoney() {
        if(mBean!=null){
            double payMoney = 0;
            if(mBean.order!=null){
                payMoney =  mBean.order.total_fee;
            }
            payMoney -=  youHuiMoney;

            if(isBaoBiStaue&&mBean.treasure_coin!=null){
                int sd = (int) (payMoney / 100);
                L.e("sd="+sd);
                if(mBean.treasure_coin.cash>sd){
                    // A coin covers any leftover part of 100, so 250 needs 3 coins while 200 needs
                    // exactly 2.
                    selectBi =  (payMoney % 100==0) ?   sd :sd + 1;
                }else {
                    selectBi =  mBean.treasure_coin.cash;
                }
                tv_pay_bi.setText((int) selectBi  + "个");
            }else {
                selectBi = 0;
                tv_pay_bi.setText("");
            }
            payMoney = Math.max(0, payMoney - selectBi*100);


            if(isYueStaue&&mBean.balance!=null){
                String money = null;
                // If the balance is more than what is left, only the remainder is taken; otherwise
                // the whole balance is used.
                if(mBean.balance.cash>payMoney){
                   money = ToolUtil.formatPicType(payMoney, false);
                    selectYue = payMoney;
                }else {
                    selectYue = mBean.balance.cash;
                    money = ToolUtil.formatPicType(selectYue, false);
                }
                tv_pay.setText("￥" + money);
            }else {
                selectYue = 0;
                tv_pay.setText("");
            }
            payMoney -= selectYue;

            tv_all_money.setText( ToolUtil.formatPicType(payMoney, false));
        }
    }

    /**
     * Keeps the flags in step with the check boxes and recomputes the amount on every change,
     * whether from a tap or from setChecked in code.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.cb_yue:
                    isYueStaue = b;
                    changePayMoney();
                    break;
                case R.id.cb_qiangbi:
                    isBaoBiStaue = b;
                    changePayMoney();
                    break;
            }
        }
    };

    /**
     * Builds a sorted, "&"-joined list of the payment methods in use: coupons when youHuiMoney is
     * above zero, coin, balance, and the pay_name of each selected tool. For example, coin and
     * balance give "balance&coin".
     */
    private String getZhifuFangShi(){
        String s = "";
        ArrayList<String> arr = new ArrayList<>();
        if(youHuiMoney>0){
            arr.add("coupons");
        }
        if(isBaoBiStaue){
            arr.add("coin");
        }
        if(isYueStaue){
            arr.add("balance");
        }
        if(mBean!=null&&mBean.pay_tools!=null){
            for (int i = 0; i < mBean.pay_tools.size(); i++) {
                if(mBean.pay_tools.get(i).selected){
                    arr.add(mBean.pay_tools.get(i).pay_name);
                }
            }
        }
        Collections.sort(arr);
        for (int i = 0; i < arr.size(); i++) {
            s+=arr.get(i)+"&";
        }
        L.e(s.substring(0, s.length()-1));
        return s.substring(0,s.length()-1);
    }

    private boolean isOpenInfo = false;
    private boolean isYueStaue = false;
    private boolean isBaoBiStaue = false;

    /**
     * Lists the order's products. Take-out rows also show "*count"; every row shows the price
     * coloured over all but its trailing unit character.
     */
    private class PayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBean != null&&mBean.products != null ? mBean.products.size() : 0;
        }

        @Override
        public PayDemailBean.ProductsEntity getItem(int i) {
            return mBean.products.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            InfoViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new InfoViewHolder();
                convertView = View.inflate(PayDetailsActivity.this, R.layout.item_payinfo, null);
                viewHolder.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
                viewHolder.tv_joinnum = (TextView) convertView.findViewById(R.id.tv_joinnum);
                viewHolder.tv_pic = (TextView) convertView.findViewById(R.id.tv_pic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (InfoViewHolder) convertView.getTag();
            }
            final PayDemailBean.ProductsEntity bean = getItem(position);
            if (bean != null) {
                viewHolder.tv_shop_name.setText("" + bean.name);
                if(TAKE_OUT.equals(mBean.module)){

                    viewHolder.tv_joinnum.setText("*" + bean.num);

                    String pics = ToolUtil.formatPicType(bean.price, false) + "元";
                    ToolUtil.spannerTextString(viewHolder.tv_pic,pics ,getResources().getColor(R.color.colorMain),0,pics.length()-1 );
                }else {
                    String pics = ToolUtil.formatPicType(bean.price, false) + "元";
                    ToolUtil.spannerTextString(viewHolder.tv_pic,pics ,getResources().getColor(R.color.colorMain),0,pics.length()-1 );
                }
            }


            return convertView;
        }
    }

    /**
     * One holder type serves both adapters. The product rows fill the three text fields; the tool
     * rows fill the icon, name, radio button and divider.
     */
    static class InfoViewHolder {
        public TextView tv_shop_name;
        public TextView tv_joinnum;
        public TextView tv_pic;
        public ImageView iv_icon;
        public RadioButton cb_pay;
        public View line;
    }

    /**
     * Lists the payment tools with icon, name and a radio button that follows each tool's selected
     * flag. Drawing a selected row also sets currPayType, so the index sent by commitPay follows
     * the server's default until the user taps another row.
     */
    private class PayToolAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBean != null&&mBean.pay_tools != null ? mBean.pay_tools.size() : 0;
        }

        @Override
        public PayDemailBean.PayToolsEntity getItem(int i) {
            return mBean.pay_tools.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            InfoViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new InfoViewHolder();
                convertView = View.inflate(PayDetailsActivity.this, R.layout.item_pay_tool, null);
                viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolder.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_tool_name);
                viewHolder.cb_pay = (RadioButton) convertView.findViewById(R.id.cb_pay);
                viewHolder.line = convertView.findViewById(R.id.line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (InfoViewHolder) convertView.getTag();
            }
            final PayDemailBean.PayToolsEntity bean = getItem(position);
            if (bean != null) {
                MyUniversalCache.displayImage(bean.icon,viewHolder.iv_icon);
                viewHolder.tv_shop_name.setText("" + bean.name);
                viewHolder.cb_pay.setChecked(bean.selected);
                if(bean.selected){
                    currPayType = position;
                }
            }
            // The divider is hidden under the last tool only.
            if(position ==  mBean.pay_tools.size()-1){
                viewHolder.line.setVisibility(View.GONE);
            }else {
                viewHolder.line.setVisibility(View.VISIBLE);
            }


            return convertView;
        }
    }

    private double showAll = 0;
    /**
     * Moves the selection to the tapped tool by clearing the old tool's flag and setting the new
     * one, then redraws the list. Tapping the tool that is already selected does nothing.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(currPayType!=position&&mBean!=null&&mBean.pay_tools!=null) {
                if(currPayType>=0) {
                    mBean.pay_tools.get(currPayType).selected = false;
                }
                currPayType = position;
                mBean.pay_tools.get(currPayType).selected = true;
                payToolAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Index into mBean.pay_tools of the selected tool; -1 means none has been chosen or drawn yet.
     */
    private int currPayType = -1;
}
