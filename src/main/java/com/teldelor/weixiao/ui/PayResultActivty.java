/*
 * Shows the result of a payment. onCreate binds the views, initdata reads the order number and
 * attaches an empty list to the adapter, and setListener wires the clicks, registers the network
 * callback and then posts the order number to the pay-after endpoint. A successful reply is parsed
 * on the UI thread into the product title line and a fresh list that the adapter reads through
 * mData. A failure only closes the progress dialog.
 */
package com.teldelor.weixiao.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayResultActivty extends BaseActivity implements  RequesPath,Constant{

    private ImageView iv_back;
    private TextView tv_buy;
    private TextView title;
    private TextView tv_jilu;
    private TextView tv_number;
    private ListView listview;
    private PayAdapter adapter;
    /**
     * Rows shown by PayAdapter; the list starts empty and parseInfo replaces it rather than
     * appending to it.
     */
    private ArrayList<ResultEntity> mData;
    private NetUtils mNetUtils;
    private String orderNo;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_buy:
                     SomeDrawable.backMainPager(0);
                    break;
                case R.id.tv_jilu:
                    startHml();
                    break;
                case R.id.iv_back:
                   finish();
                    break;
            }
        }
    };

    private void startHml() {
        InnerAndHttp.startHtml(this,"http://points.shop.example/order/records");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        initview();
        initdata();
        setListener();
    }

    private void initview() {
        iv_back= (ImageView) findViewById(R.id.iv_back);
        tv_buy= (TextView) findViewById(R.id.tv_buy);
        title= (TextView) findViewById(R.id.tv_title);
        tv_jilu= (TextView) findViewById(R.id.tv_jilu);
        tv_number= (TextView) findViewById(R.id.tv_number);
        listview= (ListView) findViewById(R.id.listview);
    }
    private void initdata() {
        iv_back.setVisibility(View.VISIBLE);
        title.setText("支付完成");
        // Null when the caller passed no "order_no" extra; setListener sends it as the request's
        // order_no parameter.
        orderNo = getIntent().getStringExtra("order_no");
        mData=new ArrayList<>();
        adapter=new PayAdapter();
      mNetUtils=new NetUtils(this);
        listview.setAdapter(adapter);
    }

    private void setListener() {
        iv_back.setOnClickListener(mOnClickListener);
        tv_buy.setOnClickListener(mOnClickListener);
        tv_jilu.setOnClickListener(mOnClickListener);
        // The listener is registered before the request below is issued, so the reply finds a
        // handler waiting.
        mNetUtils.setOnResponseNetFinishListener(new NetUtils.OnResponseNetFinishListener() {
            @Override
            public void onResponseSucceed(final String result, String url, int code) {
                // Parsing writes to views and notifies the adapter, so it runs on the UI thread.
                PayResultActivty.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SomeDrawable.dismissProgress(PayResultActivty.this);
                        parseInfo(result);
                    }
                });
            }

            @Override
            public void onResponseFailure(String result, String url, int code) {
                // A failure also moves to the UI thread, but only to close the dialog; no retry or
                // message follows.
                PayResultActivty.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SomeDrawable.dismissProgress(PayResultActivty.this);
                    }
                });
            }
        });
        HashMap<String,String> map= SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken());
        map.put("order_no",orderNo);
        mNetUtils.requestHttpClient("https://api.shop.example/bill/pay/after",map);

    }
    /**
     * Stops when RequesCode.requesSucces rejects the code. Otherwise the product title is shown
     * even when the array is missing. The list is swapped for a new one only when the array has
     * items, so an empty array keeps the old rows.
     */
    private void parseInfo(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null ) {
                int code = jsonObject.optInt("code");
                if (!RequesCode.requesSucces(this,code)){
                    return;
                }
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    String info = jsonObject.optString("product_title");
                    tv_number.setText(""+info);
                    JSONArray ja = jsonObject.optJSONArray("products");
                    if (ja!= null&&ja.length()>0) {
                        mData = new ArrayList<ResultEntity>();
                        for (int i=0;i<ja.length();i++){
                            JSONObject productJson = ja.optJSONObject(i);
                            ResultEntity pro = new ResultEntity();
                            pro.name =  productJson.optString("name");
                            pro.num =   productJson.optInt("num");
                            pro.price =  productJson.optDouble("price");
                            mData.add(pro);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Row model for PayAdapter, filled by parseInfo from each product's name, num and price keys;
     * absent keys become "", 0 and NaN.
     */
    class ResultEntity{
        public String name;
        public double price;
        public int num;
    }
    public static class ProductsEntity   {
        public String name;
        public double price;
        public int num;
    }
    /**
     * Keeps a row's views in its tag; getView looks up and fills only the name, count and price
     * views.
     */
    static class InfoViewHolder {
        public ImageView iv_icon;
        public TextView tv_shop_name;
        public TextView tv_joinnum;
        public TextView tv_pic;
        public RadioButton cb_pay;
        public View line;
    }

    /**
     * Reads the mData field on every call, so replacing the list in parseInfo and then notifying
     * is enough to show the new rows. With zero rows the list never calls getItem.
     */
    private class PayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public ResultEntity getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InfoViewHolder viewHolder;
            // Inflates a row only when none is recycled; otherwise it reuses the holder from the
            // tag.
            if (convertView == null) {
                viewHolder = new InfoViewHolder();
                convertView = View.inflate(PayResultActivty.this, R.layout.item_payinfo, null);
                viewHolder.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
                viewHolder.tv_joinnum = (TextView) convertView.findViewById(R.id.tv_joinnum);
                viewHolder.tv_pic = (TextView) convertView.findViewById(R.id.tv_pic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (InfoViewHolder) convertView.getTag();
            }
            ResultEntity bean = getItem(position);
            if (bean != null) {
                viewHolder.tv_shop_name.setText(""+bean.name);
                // The count is shown as "x" plus the number, so num 2 gives "x2", and the price as
                // "￥" plus the formatted amount.
                viewHolder.tv_joinnum.setText("x"+bean.num);
                String  pics = "￥"+ToolUtil.formatPicType(bean.price, false);
                viewHolder.tv_pic.setText(pics);
                viewHolder.tv_joinnum.setTextColor(getResources().getColor(R.color.colorFront));
            }
            return convertView;
        }
    }
}
