/*
 * Lists the demand orders the user published and pages through them with a cursor. initData sends
 * the first request, setListener wires pull-to-refresh and load-more, and refreshSquare sends each
 * later request while recording in refreshStaus how its answer must be handled. The listener reads
 * that status on the main thread to clear, append or end the progress dialog, then parseSquare
 * turns the JSON list into RewardBeans in mData and getMinNext keeps the cursor for the next
 * history request. An empty list shows rl_tost instead of the recycler view.
 */
package com.teldelor.weixiao.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.HelpAdapter;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.fragment.base.BaseHelpFragment;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：HelpMeFragment
 * 描述：我发布的listfragment，与 MeHelpFragment（我帮过的）相同，只是请求 demand/order/published
 */
public class HelpMeFragment extends BaseHelpFragment implements RequesPath {

    private static final String URL = "https://api.app.example/demand/order/published";
    /**
     * FIRST_REQUEST and HISTORY_UPDATE choose which parameters refreshSquare sends; the three
     * status values below choose how the answer is handled.
     */
    private static final int FIRST_REQUEST = 5;//第一次请求
    private static final int HISTORY_UPDATE = 4;//查询历史内容
    private static final int PULL_REFRESH = 6;//刷新
    private static final int ON_PULL_REFRESH = 7;//加载更多
    private static final int NORMAL_LOAD = 8;//普通加载
    private XRecyclerView mRecyclerview;
    private RelativeLayout rl_tost;
    private HelpAdapter adapter;
    private NetUtils mNetUtils;
    private ArrayList<RewardBean> mData;
    /**
     * Paging cursor sent as "next" on load-more; holds the smallest "next" seen so far.
     */
    private String next = "";
    /**
     * Page size sent as "count" with each history request only.
     */
    private int count = 20;
    private int refreshStaus = NORMAL_LOAD;

    @Override
    public View initView() {
        View view = View.inflate(activity, R.layout.fragment_me_help, null);
        mRecyclerview = (XRecyclerView) view.findViewById(R.id.recyclerview);
        rl_tost = (RelativeLayout) view.findViewById(R.id.rl_tost);
        return view;
    }

    @Override
    public void initData() {
        super.initData();
        mNetUtils = new NetUtils(activity);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerview.setRefreshProgressStyle(22);
        mRecyclerview.setLoadingMoreProgressStyle(7);
        mRecyclerview.setArrowImageView(R.mipmap.pull_refrece_icon);
        // The request goes out before mData and the adapter exist; NetUtils posts its answer to
        // the main thread, so it runs only after initData returns.
        refreshSquare(FIRST_REQUEST, NORMAL_LOAD);
        SomeDrawable.showProgress(activity, "玩命加载中...");
        mData = new ArrayList<>();
        adapter = new HelpAdapter(activity, mData);
        mRecyclerview.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        mRecyclerview.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                refreshSquare(FIRST_REQUEST, PULL_REFRESH);
            }

            @Override
            public void onLoadMore() {
                refreshSquare(HISTORY_UPDATE, ON_PULL_REFRESH);
            }
        });
    }

    private void refreshSquare(int upadate_type, int refresh_status) {
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(activity, RequesCode.getToken());
        // First and pull-to-refresh requests send just the public parameters; load-more adds the
        // cursor, direction "1" and count.
        if (upadate_type == HISTORY_UPDATE) {
            map.put("next", next);
            map.put("direction", "1");
            map.put("count", count + "");
        }
        mNetUtils.requestHttpClient(URL, map);
        // Set right after sending; the answer is handled later on the main thread, so the listener
        // still sees this value.
        refreshStaus = refresh_status;
    }

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, final int responseCode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // NetUtils passes the url back exactly as given, so a plain equals with URL
                    // picks this fragment's answers.
                    if (URL.equals(url)) {
                        // Pull-to-refresh clears the list so the new answer replaces it; load-more
                        // leaves it, so parsed items are appended.
                        if (refreshStaus == PULL_REFRESH) {
                            mData.clear();
                            mRecyclerview.refreshComplete();
                        } else if (refreshStaus == ON_PULL_REFRESH) {
                            mRecyclerview.loadMoreComplete();
                        } else if (refreshStaus == NORMAL_LOAD) {
                            SomeDrawable.dismissProgress(activity);
                        }
                        parseSquare(result);
                        // Chooses between the list and the empty notice after parsing, so a
                        // refresh that returns nothing shows the notice.
                        if (mData.size() > 0) {
                            rl_tost.setVisibility(View.GONE);
                            mRecyclerview.setVisibility(View.VISIBLE);
                        } else {
                            rl_tost.setVisibility(View.VISIBLE);
                            mRecyclerview.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(String result, String url, int responseCode) {
        }
    };

    private void parseSquare(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Code 0 is success; any other code shows the server's "msg" and leaves mData as it
            // was.
            if (jsonObject.optInt("code") == 0) {
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    // The cursor is updated even on a pull-to-refresh, through getMinNext.
                    getMinNext(jsonObject.optString("next"));
                    JSONArray jsonArray = jsonObject.optJSONArray("list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RewardBean bean = new RewardBean();
                            jsonObject = jsonArray.optJSONObject(i);
                            // getString throws on a missing "demand_order_no" or "uid"; the catch
                            // below then stops the loop, and beans already added stay in mData.
                            bean.demand_order_no = jsonObject.getString("demand_order_no");
                            bean.uid = jsonObject.getString("uid");
                            bean.createtime = jsonObject.optString("createtime");
                            bean.tip_fee = jsonObject.optString("tip_fee");
                            bean.tip_fee_desc = jsonObject.optString("tip_fee_desc");
                            bean.status = jsonObject.optInt("status");
                            bean.demand_message = jsonObject.optString("demand_message");
                            bean.type = jsonObject.optInt("type");
                            bean.supplier_role = jsonObject.optInt("supplier_role");
                            bean.address = jsonObject.optString("address");
                            bean.expire_time = jsonObject.optString("expire_time");
                            bean.start_time = jsonObject.optString("start_time");
                            bean.finish_time = jsonObject.optString("finish_time");
                            bean.supplier_uid = jsonObject.optString("supplier_uid");
                            bean.service_scope = jsonObject.optString("service_scope");
                            bean.latitude = jsonObject.optString("latitude");
                            bean.longitude = jsonObject.optString("longitude");
                            bean.distance = jsonObject.optString("distance");
                            bean.distance_desc = jsonObject.optString("distance_desc");
                            bean.nickname = jsonObject.optString("nickname");
                            bean.avatar = jsonObject.optString("avatar");
                            bean.keyword = jsonObject.optString("keyword");
                            bean.std_keyword = jsonObject.optString("std_keyword");
                            bean.prepaid_fee = jsonObject.optString("prepaid_fee");
                            // pics is set only for a non-empty array; otherwise bean.pics keeps
                            // whatever RewardBean starts with.
                            JSONArray ja = jsonObject.optJSONArray("pics");
                            if (ja != null && ja.length() > 0) {
                                ArrayList<String> pics = new ArrayList<>();
                                for (int j = 0; j < ja.length(); j++) {
                                    pics.add(ja.optString(j));
                                }
                                bean.pics = pics;
                            }
                            mData.add(bean);
                        }
                    }
                } else if (refreshStaus == ON_PULL_REFRESH) {
                    T.showCenter("没有更多了");
                }
            } else {
                T.showCenter(jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares as strings: with next "20" and a new "15", "20".compareTo("15") > 0, so the cursor
     * becomes "15"; with "9" and "10", "9" is greater as text, so "10" is kept.
     */
    private void getMinNext(String next) {
        if (TextUtils.isEmpty(this.next)) {
            this.next = next;
        } else {
            this.next = this.next.compareTo(next) > 0 ? next : this.next;
        }
    }
}
