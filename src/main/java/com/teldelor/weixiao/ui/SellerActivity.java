/*
 * Lets the user pick a seller from a suggestion list and returns the choice to the calling screen.
 * onCreate builds the list, sends one request for the suggestions and shows a progress dialog; the
 * listener dismisses it and hands the matching answer to parseSeller. parseSeller fills mData and
 * ticks the row whose seller_id matches the "seller_id" extra. A tap on a row calls chooseSeller,
 * which moves the tick, sets RESULT_OK with the seller's id and name, and finishes.
 */
package com.teldelor.weixiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.SellerAdapter;
import com.teldelor.weixiao.callback.RVItemClickListener;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.SellerBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.SetPublicParam;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择商家：列出推荐的商家，当前商家（extra "seller_id"）打勾，点一行返回 seller_id 和 seller_name。
 */
public class SellerActivity extends BaseActivity implements RequesPath {

    private ImageView iv_back;
    private RecyclerView mRecyclerView;
    private TextView tv_no_seller;
    private SellerAdapter adapter;
    private ArrayList<SellerBean> mData;
    private NetUtils mNetUtils;
    /**
     * The current seller from the calling screen; null when the extra is absent, and then no row
     * is ticked.
     */
    private String sellerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        ((TextView) findViewById(R.id.tv_title)).setText("选择商家");
        tv_no_seller = (TextView) findViewById(R.id.tv_no_seller);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_seller);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        sellerId = getIntent().getStringExtra("seller_id");
        mData = new ArrayList<SellerBean>();
        adapter = new SellerAdapter(this, mData);
        adapter.setRVOnClickListener(new RVItemClickListener() {
            @Override
            public void onClick(View v) {
                // The position tag sits on rl_seller; findViewById also finds the row itself.
                Object obj = v.findViewById(R.id.rl_seller).getTag(R.id.tag_position);
                if (obj != null) {
                    // The tag holds the row's position in mData as an Integer; a row without a tag
                    // is ignored.
                    chooseSeller(mData.get((Integer) obj));
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNetUtils = new NetUtils(this);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
        // Asks for the first 50 suggestions, sending latitude and longitude as empty strings.
        map.put("start", "0");
        map.put("limit", "50");
        map.put("latitude", "");
        map.put("longitude", "");
        mNetUtils.requestHttpClient("http://api.shop.example/mall/seller/suggestion", map);
        SomeDrawable.showProgress(this, "正在加载...");
    }

    private void chooseSeller(SellerBean bean) {
        for (SellerBean b : mData) {
            // Compares by reference, so exactly the chosen bean is marked even if two sellers
            // share an id.
            b.isSelect = b == bean;
        }
        adapter.notifyDataSetChanged();
        Intent intent = new Intent();
        intent.putExtra("seller_id", bean.seller_id);
        intent.putExtra("seller_name", bean.seller_name);
        // The caller reads "seller_id" and "seller_name" from this Intent; leaving by back or
        // iv_back gives no result Intent.
        setResult(RESULT_OK, intent);
        finish();
    }

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is closed for any successful answer, before the url check.
                    SomeDrawable.dismissProgress(SellerActivity.this);
                    if ("http://api.shop.example/mall/seller/suggestion".equals(url)) {
                        parseSeller(result);
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(final String result, final String url, int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    L.e(result + "...." + url);
                    SomeDrawable.dismissProgress(SellerActivity.this);
                }
            });
        }
    };

    private void parseSeller(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // RequesCode.requesSucces decides from the code; when it rejects it, the list is left
            // unchanged.
            if (RequesCode.requesSucces(this, jsonObject.optInt("code"))) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                // Clears only on success, so a missing "data" array gives an empty list and the
                // notice.
                mData.clear();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.optJSONObject(i);
                        SellerBean bean = new SellerBean();
                        bean.seller_id = jo.optString("seller_id");
                        bean.seller_name = jo.optString("seller_name");
                        bean.address = jo.optString("address");
                        bean.distance_string = jo.optString("distance_string");
                        // optString gives "" for a missing id, and equals with a null sellerId is
                        // false, so neither ticks a row.
                        bean.isSelect = bean.seller_id.equals(sellerId);
                        mData.add(bean);
                    }
                }
                // The notice replaces the list when no seller came back.
                tv_no_seller.setVisibility(mData.size() > 0 ? View.GONE : View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
