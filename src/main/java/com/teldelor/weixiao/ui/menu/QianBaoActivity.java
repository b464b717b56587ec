/*
 * Wallet screen showing the balance, a pageable list of transactions and a withdraw entry. Each
 * onStart sends three requests through one NetUtils: the password-enabled flag, the balance, and
 * page 1 of the listing. One shared listener tells the responses apart by URL and handles them on
 * the UI thread. On the first onStart only, a progress dialog is shown with count set to 3, and
 * hideProgress dismisses it once count is decremented to zero. Pulling up at the end of the list
 * requests the page in pnPage and appends it to mData, which WalletAdapter reads directly.
 */
package com.teldelor.weixiao.ui.menu;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.TradeInfoBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.utils.ParseUtils;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.MyRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QianBaoActivity extends BaseActivity implements RequesPath {

    private ImageView iv_back;
    private TextView tv_title;
    private MyRelativeLayout rl_chongzhi;
    private MyRelativeLayout rl_tixian;
    private PullToRefreshListView list_qianbao;
    private RelativeLayout rl_tost;
    private TextView tv_qiannumber;
    private String token;
    private NetUtils mNetUtils;
    /**
     * Common parameters, built once in initData and reused for the password-enabled and balance
     * requests.
     */
    private HashMap<String, String> baseMap;
    private LinearLayout ll_caozuo;
    private WalletAdapter adapter;
    /**
     * 设置监听
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_tixian:
                    // Withdrawal hands a fixed web address to InnerAndHttp.innerOrHttp.
                    InnerAndHttp.innerOrHttp(QianBaoActivity.this, "https://points.campusapp.example/wallet/withdrawal");
                    break;
                case R.id.iv_back:
                    finish();
                    break;

            }
        }
    };
    /**
     * Set on mNetUtils in setListener, so it receives the responses to all three request kinds.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            QianBaoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The balance arrives as cash in hundredths and is shown divided by 100, so
                    // cash 1234 displays 12.34. ll_caozuo becomes visible only when a data object
                    // is present.
                    if ("https://api.campusapp.example/user/wallet/get".equals(url)) {//余额
                        hideProgress();
                        JSONObject jo;
                        try {
                            jo = new JSONObject(result);
                            // getInt throws when code is missing; that case is caught below and
                            // only logged. hideProgress has already run above the try, so the
                            // dialog count still drops.
                            int code = jo.getInt("code");
                            if (code == 0) {
                                JSONObject json = jo.optJSONObject("data");
                                if (json != null) {
                                    double balance = json.getDouble("cash");
                                    tv_qiannumber.setText("" + balance/100);
                                    ll_caozuo.setVisibility(View.VISIBLE);
                                }
                            } else {
                                T.showCenter(jo.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("https://api.campusapp.example/user/wallet/listing".equals(url)) {//交易信息
                        hideProgress();
                        // A null bean or a nonzero code only ends the pull animation. pnPage is
                        // then left unchanged, so the next pull asks for the same page again.
                        TradeInfoBean bean = ParseUtils.parseJson(result, TradeInfoBean.class);
                        if (bean != null && bean.code == 0) {
                            // Page 1 replaces the mData reference, which is enough for the adapter
                            // because it reads the field on every call. The list is shown and
                            // rl_tost hidden only when the page has rows.
                            if (pnPage == 1) {
                                mData = bean.data;
                                if (mData != null && mData.size() > 0) {
                                    list_qianbao.setVisibility(View.VISIBLE);
                                    rl_tost.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // Later pages are appended to the list that page 1 set, so this
                                // branch relies on a page-1 response having arrived first.
                                mData.addAll(bean.data);
                                adapter.notifyDataSetChanged();
                                list_qianbao.onRefreshComplete();
                            }
                            // Advances only after a successful page, so after page 1 loads, pnPage
                            // is 2 and the next pull sends pn=2.
                            pnPage++;
                        } else {
                            list_qianbao.onRefreshComplete();
                        }

                    } else if ("https://api.campusapp.example/user/wallet/pwd-enable".equals(url)) {//密码是否启用
                        hideProgress();
                        JSONObject jo;
                        try {
                            jo = new JSONObject(result);
                            int code = jo.getInt("code");
                            if (code == 0) {
                                JSONObject json = jo.optJSONObject("data");
                                if (json != null) {
                                    int enable = json.getInt("enable");
                                    // Stores the enable flag as returned.
                                    pwdType = enable;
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
        public void onResponseFailure(String result, String url, int failureCode) {
            // Failures close the dialog directly instead of going through count, and stop any
            // pull-up animation.
            SomeDrawable.dismissProgress(QianBaoActivity.this);
            list_qianbao.onRefreshComplete();
        }
    };
    private ArrayList<TradeInfoBean.TradeEntity> mData;
    private Handler handler = new Handler();

    /**
     * Each success response for the three URLs calls this. With count starting at 3, the third
     * such response reaches zero and dismisses the dialog.
     */
    private void hideProgress() {
        count--;
        if (count == 0) {
            SomeDrawable.dismissProgress(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qianbao);

        initView();
        initData();
        setListener();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
private int pwdType;
    @Override
    protected void onStart() {
        super.onStart();
        mNetUtils.requestHttpClient("https://api.campusapp.example/user/wallet/pwd-enable", baseMap);
        mNetUtils.requestHttpClient("https://api.campusapp.example/user/wallet/get", baseMap);
        pnPage = 1;
        requestData();//交易信息

        // isOpen makes only the first onStart show the dialog and arm count; later onStarts reload
        // with no dialog.
        if(isOpen){
            count = 3;//三个请求都返回后关闭进度条
            SomeDrawable.showProgress(this);
            isOpen=false;
        }

    }

    private boolean isOpen = true;

    private void requestData() {
        // A fresh map is built for each page, carrying pn and a page size of 20 on top of the
        // common parameters.
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, token);
        map.put("pn", pnPage + "");
        map.put("count", "20");
        mNetUtils.requestHttpClient("https://api.campusapp.example/user/wallet/listing", map);
    }

    private int count = 0;

    private void setListener() {
        iv_back.setOnClickListener(mOnClickListener);
        rl_chongzhi.setOnClickListener(mOnClickListener);
        rl_tixian.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        list_qianbao.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData();
            }
        });
    }

    private int pnPage = 1;

    /**
     * Must run before setListener and onStart, which both use mNetUtils created here.
     */
    private void initData() {
        token = RequesCode.getToken();
        // PULL_FROM_END means only a pull at the bottom of the list triggers a load; the labels
        // below belong to that end.
        list_qianbao.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        list_qianbao.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        list_qianbao.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        list_qianbao.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        adapter = new WalletAdapter();

        list_qianbao.setAdapter(adapter);
        baseMap = SetPublicParam.getInstance().setSomeParam(this, token);
        mNetUtils = new NetUtils(this);
        tv_title.setText("钱包");
        iv_back.setVisibility(View.VISIBLE);

    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_caozuo = (LinearLayout) findViewById(R.id.ll_caozuo);
        tv_qiannumber = (TextView) findViewById(R.id.tv_qiannumber);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rl_chongzhi = (MyRelativeLayout) findViewById(R.id.rl_chongzhi);
        rl_tost = (RelativeLayout) findViewById(R.id.rl_tost);

        rl_tixian = (MyRelativeLayout) findViewById(R.id.rl_tixian);
        list_qianbao = (PullToRefreshListView) findViewById(R.id.list_qianbao);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Reads mData on every call; getCount returns 0 while mData is null, so the list is empty
     * before page 1 arrives.
     */
    private class WalletAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public TradeInfoBean.TradeEntity getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no recycled view, and caches its three TextViews
            // in a ViewHolder stored as the view's tag.
            if (convertView==null){
                holder=new ViewHolder();
                convertView=View.inflate(QianBaoActivity.this,R.layout.item_waller,null);
                holder.tv_type= (TextView) convertView.findViewById(R.id.tv_type);
                holder.tv_number= (TextView) convertView.findViewById(R.id.tv_number);
                holder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder) convertView.getTag();
            }
            TradeInfoBean.TradeEntity item=getItem(position);
            holder.tv_type.setText(""+item.item_title);
            holder.tv_time.setText(DateUtil.getFormatedDateTime(item.createtime));//createtime

            // item_type "1" is shown as income with a plus sign in colorLine; any other value,
            // null included, gets a minus sign in colorMain. cash is a string in hundredths, so
            // "250" shows as +2.5, and a non-numeric or null value throws from parseDouble.
            if("1".equals(item.item_type)){
                holder.tv_number.setText("+"+Double.parseDouble(item.cash)/100);
                holder.tv_number.setTextColor(getResources().getColor(R.color.colorLine));
            }else{
                holder.tv_number.setText("-"+Double.parseDouble(item.cash)/100);
                holder.tv_number.setTextColor(getResources().getColor(R.color.colorMain));
            }

            return convertView;
        }
    }

    static class ViewHolder {
        TextView tv_type;
        TextView tv_number;
        TextView tv_time;
    }
}
