/*
 * Shows the details of one finished order. onCreate binds the views, initData creates the shared
 * PayDemailBean and product adapter and posts the order number from the intent to the order-detail
 * endpoint, and setLisener wires the clicks and the network callback. A successful reply is parsed
 * on the UI thread into mBean, which refreshes the product list and then the header views through
 * upUi. mBean is the one piece of state shared by the parser, upUi, the adapter and the call
 * dialog.
 */
package com.teldelor.weixiao.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.PayDemailBean;
import com.teldelor.weixiao.domian.SellerBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.utils.ToolUtil;
import com.teldelor.weixiao.widget.ios.ActionSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFinishActivity extends BaseActivity implements
        RequesPath,Constant{

    private RelativeLayout rl_shou_info;
    private TextView tv_shou_name;
    private TextView tv_shou_address;
    private LinearLayout ll_info;
    private LinearLayout ll_call;
    private TextView tv_money;
    private TextView tv_time;
    private ListView payInfoListView;
    private RelativeLayout rl_send_mer;
    private TextView tv_send_name;
    private RelativeLayout rl_daijin;
    private TextView tv_quan_number;
    private RelativeLayout rl_first;
    private TextView tv_receive;

    /**
     * Routes taps by view id: receive calls SomeDrawable.backMainPager with 0, the call area opens
     * the call dialog, the records link opens a page through InnerAndHttp.startHtml, and back
     * closes the screen.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_receive:
                    SomeDrawable.backMainPager(0);
                    break;
                case R.id.ll_call:
                    withCall();
                    break;
                case R.id.tv_jilu:
                    InnerAndHttp.startHtml(OrderFinishActivity.this,"http://points.shop.example/order/records");
                    break;
                case R.id.iv_back:
                    finish();
                    break;
            }
        }
    };
    private NetUtils mNetUtils;
    /**
     * Holds everything parsed from the detail reply. It is created empty in initData, so getCount
     * and withCall find a bean before the reply arrives, and parseDingDanInfo then fills it in
     * place.
     */
    private PayDemailBean mBean;
    private PayAdapter payAdapter;
    /**
     * Order number taken from the "order_no" intent extra and sent as the request's order_no
     * parameter.
     */
    private String orderNo = "";
    private ImageView iv_back;
    private TextView tv_title;

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            // The parse touches views and the adapter, so it is posted to the UI thread. The
            // progress dialog is dismissed first, so it closes even when parsing returns early.
            OrderFinishActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(OrderFinishActivity.this);
                    // Only the order-detail URL is parsed; any other reply reaching this listener
                    // just closes the progress dialog.
                    if ("http://api.shop.example/bill/order/detail".equals(url)) {
                        parseDingDanInfo(result);
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            SomeDrawable.dismissProgress(OrderFinishActivity.this);
            L.e(result);
            L.e(url);
            L.e(code+"....");
        }
    };

    //拨打电话
    private void withCall() {
        // Gives up with a centered toast when there is no bean, no seller or an empty contact,
        // which holds until a reply carrying a seller object has been parsed.
        if (mBean==null||mBean.seller==null||TextUtils.isEmpty(mBean.seller.contact)){
            T.showCenter("该商家暂无电话");
            return;
        }
        // The call starts only after the user confirms in an action sheet that cannot be
        // cancelled. ACTION_CALL dials directly, so the app needs the CALL_PHONE permission for
        // startActivity to succeed.
        new ActionSheetDialog(this)
                .builder()
                .setTitle("您确认拨打对方电话")
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("拨打" + mBean.seller.contact, ActionSheetDialog.SheetItemColor.Back,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(
                                        Intent.ACTION_CALL, Uri.parse("tel:"
                                        + mBean.seller.contact));
                                startActivity(intent);
                            }
                        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Parses the detail JSON into mBean in place, then calls upUi. A code rejected by
     * RequesCode.requesSucces stops before mBean is touched. The order, seller and product_total
     * objects each replace the old value only when present, and the opt getters return "", 0 or
     * NaN for absent fields instead of throwing.
     */
    private void parseDingDanInfo(String result) {
        L.e(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null ) {
                int code = jsonObject.optInt("code");
                if (!RequesCode.requesSucces(this,code)){
                    return;
                }
                jsonObject = jsonObject.optJSONObject("data");
                if (mBean == null) {
                    mBean = new PayDemailBean();
                }
                if (jsonObject != null) {
                    mBean.card = jsonObject.optString("card");
                    mBean.module = jsonObject.optString("module");
                    mBean.product_detail = jsonObject.optString("product_detail");
                    JSONObject jo = jsonObject.optJSONObject("order");
                    if (jo != null) {
                        PayDemailBean.OrderEntity entity = new PayDemailBean.OrderEntity();
                        entity.order_no = jo.optString("order_no");
                        entity.total_fee = jo.optDouble("total_fee");
                        entity.createtime = jo.optLong("createtime");
                        entity.uid = jo.optString("uid");
                        entity.phone =  jo.optString("phone");
                        entity.address = jo.optString("address");
                        // The receiver's name is read from the "realname" key but stored as
                        // nickname, which upUi shows beside the phone.
                        entity.nickname =  jo.optString("realname");
                        entity.order_service_type =  jo.optInt("order_service_type");
                        mBean.order= entity;
                    }
                    jo = jsonObject.optJSONObject("seller");
                    if (jo != null) {
                        SellerBean entity = new SellerBean();
                        entity.seller_id = jo.optString("seller_id");
                        entity.seller_name = jo.optString("seller_name");
                        entity.contact = jo.optString("contact");
                        entity.distance_string= jo.optString("distance_string");
                        mBean.seller  = entity;
                    }
                    // The product list is rebuilt only when the array has items, so an empty or
                    // missing array keeps the previous rows. The adapter is notified once, after
                    // the whole list is built.
                    JSONArray ja = jsonObject.optJSONArray("products");
                    if (ja!= null&&ja.length()>0) {
                        mBean.products = new ArrayList<PayDemailBean.ProductsEntity>();
                        for (int i=0;i<ja.length();i++){
                            JSONObject productJson = ja.optJSONObject(i);
                            PayDemailBean.ProductsEntity pro = new PayDemailBean.ProductsEntity();
                            pro.name =  productJson.optString("name");
                            pro.num =   productJson.optInt("num");
                            pro.price =  productJson.optDouble("price");
                            mBean.products.add(pro);
                        }
                        payAdapter.notifyDataSetChanged();
                    }
                    jo = jsonObject.optJSONObject("product_total");
                    if (jo != null) {
                        mBean.product_total = new PayDemailBean.ProductTotal();
                        mBean.product_total.cash_txt=jo.optString("cash_txt");
                        mBean.product_total.title=jo.optString("title");
                    }

                }
                // Runs even when "data" was missing, redrawing from whatever mBean already holds.
                upUi();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is shown unless the module is exactly "take_out". In that case the two sections are
     * made visible, and each part is filled only if its object was parsed.
     */
    private void upUi() {
        if (mBean==null||!"take_out".equals(mBean.module)){
            return;
        }
        rl_first.setVisibility(View.VISIBLE);
        ll_info.setVisibility(View.VISIBLE);

        // optString turns a JSON null into the text "null", so that literal counts as no coupon,
        // like an empty string, and shows the unused-coupon label.
        if (mBean.card != null && !TextUtils.isEmpty(mBean.card) && !mBean.card.equals("null")) {
            tv_quan_number.setText("" + mBean.card);
        } else {
            tv_quan_number.setText("未使用优惠券");
        }
        if (mBean.order != null) {
            tv_shou_name.setText("送餐地址: " + mBean.order.nickname +  "     " + mBean.order.phone);
            tv_shou_address.setText("" + mBean.order.address);
            // createtime is in seconds and the formatter takes milliseconds, so it is multiplied
            // by 1000 as a long; for example, 90 becomes 90000.
            String time = DateUtil.getFormatedCurrDateTime(mBean.order.createtime * 1000);
            tv_time.setText("" + time);
        }
        if (mBean.seller!=null){
            tv_send_name.setText(mBean.seller.seller_name);
        }

        if (mBean.product_total != null) {
            String title = mBean.product_total.title;
            String cashTxt=mBean.product_total.cash_txt;
            // The colored range starts at the end of the title and runs to the end of the text.
            // With title "合计" and cash "¥25" the range is 2 to 5, which covers only the cash part.
            String text = title + cashTxt;
            ToolUtil.spannerTextString(tv_money, text, getResources().getColor(R.color.colorMain),title.length(),text.length());
        }
    }

    static class InfoViewHolder {
        public ImageView iv_icon;
        public TextView tv_shop_name;
        public TextView tv_joinnum;
        public TextView tv_pic;
        public RadioButton cb_pay;
        public View line;
    }

    /**
     * Lists mBean.products and reports zero rows until a reply has supplied a non-empty array, so
     * the list never asks getItem for a row while the list is null.
     */
    private class PayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBean == null ||mBean.products==null ? 0 : mBean.products.size();
        }

        @Override
        public PayDemailBean.ProductsEntity getItem(int position) {
            return mBean.products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InfoViewHolder viewHolder;
            // Inflates item_payinfo only when the list offers no recycled row; otherwise it reuses
            // the holder stored in the tag.
            if (convertView == null) {
                viewHolder = new InfoViewHolder();
                convertView = View.inflate(OrderFinishActivity.this, R.layout.item_payinfo, null);
                viewHolder.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
                viewHolder.tv_joinnum = (TextView) convertView.findViewById(R.id.tv_joinnum);

                viewHolder.tv_pic = (TextView) convertView.findViewById(R.id.tv_pic);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (InfoViewHolder) convertView.getTag();
            }
            PayDemailBean.ProductsEntity bean = getItem(position);
            if (bean != null) {
                viewHolder.tv_shop_name.setText(""+bean.name);
                // Only take-out orders show the quantity; both branches format the price the same
                // way.
                if ("take_out".equals(mBean.module)) {
                    viewHolder.tv_joinnum.setText("*"+bean.num);
                    L.e(bean.price+"金额");
                    String pics="" + ToolUtil.formatPicType(bean.price, false) + "元";
                    // The end index is one less than the length, which leaves the trailing 元
                    // uncolored. If the formatted price were "12.50", the text "12.50元" has length
                    // 6 and the range 0 to 5 covers "12.50".
                    ToolUtil.spannerTextString(viewHolder.tv_pic,  pics, getResources().getColor(R.color.colorMain), 0,pics.length()-1);
                }else {
                    String pics="" +ToolUtil.formatPicType(bean.price, false) + "元";
                    ToolUtil.spannerTextString(viewHolder.tv_pic,  pics, getResources().getColor(R.color.colorMain), 0,pics.length()-1);
                }
            }
            return convertView;
        }
    }

    /**
     * The view lookup must come first, because initData uses iv_back, tv_title and the list view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_finish);
        initView();
        initData();
        setLisener();
    }

    private void initView() {
        rl_shou_info = (RelativeLayout) findViewById(R.id.rl_shou_info);
        tv_shou_name = (TextView) findViewById(R.id.tv_shou_name);
        tv_shou_address = (TextView) findViewById(R.id.tv_shou_address);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        ll_call = (LinearLayout) findViewById(R.id.ll_call);

        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_time = (TextView) findViewById(R.id.tv_time);

        rl_send_mer = (RelativeLayout) findViewById(R.id.rl_send_mer);
        tv_send_name = (TextView) findViewById(R.id.tv_send_name);
        rl_daijin = (RelativeLayout) findViewById(R.id.rl_daijin);
        tv_quan_number = (TextView) findViewById(R.id.tv_quan_number);
        rl_first = (RelativeLayout) findViewById(R.id.rl_first);
        tv_receive = (TextView) findViewById(R.id.tv_receive);

        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);

        payInfoListView= (ListView) findViewById(R.id.listView);
    }

    private void initData() {
        iv_back.setVisibility(View.VISIBLE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("订单详情");
        mNetUtils = new NetUtils(this);
        mBean = new PayDemailBean();
        payAdapter = new PayAdapter();
        payInfoListView.setAdapter(payAdapter);
        // getStringExtra returns null when the caller passed no "order_no" extra, and that null is
        // then put into the request map.
        orderNo = getIntent().getStringExtra("order_no");
        HashMap<String,String> map= SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken());
        map.put("order_no",orderNo);
        L.e(map.toString());
        mNetUtils.requestHttpClient("http://api.shop.example/bill/order/detail",map);
        SomeDrawable.showProgress(this,"玩命加载中...");
    }

    /**
     * Uses the NetUtils instance created in initData, so this method must run after initData.
     */
    private void setLisener() {
        tv_receive.setOnClickListener(mOnClickListener);
        ll_call.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);
        findViewById(R.id.tv_jilu).setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
    }

}
