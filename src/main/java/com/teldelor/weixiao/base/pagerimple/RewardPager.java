/*
 * Drives the bounty-task tab: a single-column XRecyclerView of RewardBean rows, loaded page by
 * page from the demand/order/square endpoint. Each request goes through refreshSquare, which picks
 * the paging parameters and records in refreshStaus how the reply should be applied. The shared
 * NetUtils callback then, on the UI thread, clears or appends to mData and stops the matching pull
 * or load-more indicator. parseSquare adds the rows and merges the prev and next cursors. The
 * title bar's right-hand text opens the publish screen, and tapping a row opens that task's
 * details.
 */
package com.teldelor.weixiao.base.pagerimple;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.RewardAdapter;
import com.teldelor.weixiao.base.BasePager;
import com.teldelor.weixiao.callback.RVItemClickListener;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.teldelor.weixiao.ui.reward.DemandPublishActivity;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*    主界面之悬赏界面
*/
public class RewardPager extends BasePager implements RequesPath, Constant {
    /**
     * Request kinds for refreshSquare; each one decides which paging fields go into the request.
     */
    private static final int FULL_AMOUNT_UPDATE = 0;   //全部刷新
    private static final int INCREMENTAL_UPDATE = 1;   //增量更新
    private static final int UPDATE_SPECIFY_UPDATE = 2; //更新指定位置
    private static final int DELETE_SPECIFY_UPDATE = 3; //删除指定位置
    private static final int HISTORY_UPDATE = 4;        //向上滚动，加载更多
    private static final int FIRST_REQUEST = 5;         //第一次拉取初始数据

    /**
     * Values for refreshStaus. The response callback reads them to decide whether to clear the
     * list and which indicator to stop.
     */
    private static final int PULL_REFRESH = 6;  //下拉刷新
    private static final int ON_PULL_REFRESH = 7; //上拉加载更多
    private static final int NORMAL_LOAD=8;     //正常加载
    public ArrayList<RewardBean> mData;
    public RewardAdapter adapter;
    private RelativeLayout rl_tost;
    /**
     * Paging cursors from the server. prev keeps the largest value seen and next keeps the
     * smallest, and load-more sends next. Both start empty and are reset to empty on
     * pull-to-refresh.
     */
    private String prev = "";
    private String next = "";
    /**
     * Page size sent as count. direction 2 is sent for incremental and full updates, while history
     * requests send "1" instead.
     */
    private int count = 20;
    private int direction = 2;
    private XRecyclerView mRecyclerView;
    private NetUtils mNetUtils;

    private int refreshStaus=NORMAL_LOAD;

    /**
     * setListener uses mRecyclerView, tv_right and mNetUtils, which childView assigns, so it
     * relies on childView having run inside the super constructor.
     */
    public RewardPager(MainActivity activity) {
        super(activity);
        setListener();
    }

    @Override
    public View childView() {
        View view = View.inflate(mainActivity, R.layout.pager_reward, null);
        mRecyclerView = (XRecyclerView) view.findViewById(R.id.recyclerview);
        rl_tost= (RelativeLayout) view.findViewById(R.id.rl_tost);
        // A span count of one lays the items out as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, 1);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.mipmap.pull_refrece_icon);
        mNetUtils = new NetUtils(mainActivity);

        tv_right.setVisibility(View.VISIBLE);
        tv_title.setVisibility(View.VISIBLE);
        tv_right.setText("发布");
        tv_title.setText("悬赏任务");
        return view;
    }

    @Override
    public void onStartPager() {
        MobclickAgent.onPageStart("RewardPager");
    }

    @Override
    public void onPageEnd() {
        MobclickAgent.onPageEnd("RewardPager");
    }

    private void setListener() {
        // The list and the adapter are created once. Later loads change mData in place and call
        // notifyDataSetChanged, so the adapter keeps the same list object.
        mData = new ArrayList<RewardBean>();
        adapter = new RewardAdapter(mainActivity, mData);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.startActivity(new Intent(mainActivity, DemandPublishActivity.class));
            }
        });
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLoadingListener(mLoadingListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        adapter.setRVOnClickListener(new RVItemClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stores each row's index under tag_position; a view without that tag
                // is ignored. The index is looked up in the current mData.
                Object obj=v.getTag(R.id.tag_position);
                if(obj!=null){
                    RewardBean squareListBean=mData.get((Integer)obj);
                    Intent i=new Intent(mainActivity,DemandDetailsActivity.class);
                    i.putExtra("DemandDetailsOrder",squareListBean.demand_order_no);
                    i.putExtra("POSITION",(Integer)obj);
                    mainActivity.startActivity(i);
                }

            }
        });
    }

    @Override
    public void initData() {
        // The first load sends no cursors. NORMAL_LOAD makes the reply append to mData without
        // clearing it.
        refreshSquare(FIRST_REQUEST, "", NORMAL_LOAD);
        SomeDrawable.showProgress(mainActivity, "正在加载...");
    }

    @Override
    public void refresh() {
        super.refresh();
        // Same request as the pull gesture, so the reply clears the list and the cursors before
        // parsing.
        refreshSquare(FIRST_REQUEST, "", PULL_REFRESH);
    }

    //分页拉取数据
    private void refreshSquare(int refreshType, String order_no, int refresh_status) {
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(mainActivity, RequesCode.getToken());
        // FIRST_REQUEST sends only the public parameters. INCREMENTAL_UPDATE adds prev, direction
        // and count; FULL_AMOUNT_UPDATE adds count and direction; HISTORY_UPDATE adds the next
        // cursor with direction "1". Any other type adds nothing.
        if (refreshType != FIRST_REQUEST) {
            if (refreshType == INCREMENTAL_UPDATE) {
                map.put("prev", prev);
                map.put("direction", direction + "");
                map.put("count", count + "");
            } else if (refreshType == FULL_AMOUNT_UPDATE) {
                map.put("count", count + "");
                map.put("direction", direction + "");
            } else if (refreshType == HISTORY_UPDATE) {
                map.put("next", next);
                map.put("direction", "1");
                map.put("count", count + "");
            }
        }
        mNetUtils.requestHttpClient("http://api.campus-service.example/demand/order/square", map);
        // The callback reads this to handle the reply; only the status of the latest request is
        // kept.
        refreshStaus=refresh_status;
    }


    private XRecyclerView.LoadingListener mLoadingListener = new XRecyclerView.LoadingListener() {

        @Override
        public void onRefresh() {
            refreshSquare(FIRST_REQUEST, "", PULL_REFRESH);
        }

        @Override
        public void onLoadMore() {
            // Load-more sends the stored next cursor, and the reply is appended.
            refreshSquare(HISTORY_UPDATE, "", ON_PULL_REFRESH);
        }
    };

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils
            .OnResponseNetFinishListener() {

        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("http://api.campus-service.example/demand/order/square".equals(url)) {
                        SomeDrawable.dismissProgress(mainActivity);
                        // Pull-to-refresh clears the list and the prev and next cursors before
                        // parsing, so the new first page replaces the old rows. Load-more appends.
                        if (refreshStaus == PULL_REFRESH) {
                            mData.clear();
                            prev = next = "";
                            mRecyclerView.refreshComplete();
                        }else if(refreshStaus == ON_PULL_REFRESH) {
                            mRecyclerView.loadMoreComplete();
                        }else if(refreshStaus==NORMAL_LOAD){
                            SomeDrawable.dismissProgress(mainActivity);
                        }
                        // Parsing happens after any clear, and the adapter is then refreshed once
                        // for each reply.
                        parseSquare(result);
                        adapter.notifyDataSetChanged();
                    }

                }
            });

        }

        // A failure finishes the progress and the refresh or load-more indicator, so the list can
        // be pulled or scrolled again.
        @Override
        public void onResponseFailure(String result, String url, int code) {
            L.e(url + "...." + result + "...." + code);
            SomeDrawable.dismissProgress(mainActivity);
            if (refreshStaus == PULL_REFRESH) {
                mRecyclerView.refreshComplete();
            } else if (refreshStaus == ON_PULL_REFRESH) {
                mRecyclerView.loadMoreComplete();
            }
        }
    };

    //解析数据
    private void parseSquare(String result) {
        L.e(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt gives 0 when code is missing, so a body without code is treated as success.
            if (jsonObject.optInt("code") == 0) {
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    String prev = jsonObject.optString("prev");
                    String next = jsonObject.optString("next");
                    // The cursors are merged before the list is read, so they advance even if a
                    // row later fails to parse.
                    getMaxPrev(prev);
                    getMinNext(next);

                    JSONArray jsonArray = jsonObject.optJSONArray("list");
                    if (jsonArray != null) {
                        // The placeholder layout is hidden as soon as any list array arrives, even
                        // an empty one.
                        rl_tost.setVisibility(View.GONE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RewardBean squareListBean = new RewardBean();
                            jsonObject = jsonArray.optJSONObject(i);
                            // demand_order_no and uid use getString, so a row missing either one
                            // throws. Rows already added stay in mData and the rest of the page is
                            // dropped.
                            squareListBean.demand_order_no = jsonObject.getString("demand_order_no");
                            squareListBean.uid = jsonObject.getString("uid");
                            squareListBean.createtime = jsonObject.optString("createtime");
                            squareListBean.tip_fee = jsonObject.optString("tip_fee");
                            squareListBean.tip_fee_desc = jsonObject.optString("tip_fee_desc");
                            squareListBean.status = jsonObject.optInt("status");
                            squareListBean.demand_message = jsonObject.optString("demand_message");
                            squareListBean.type = jsonObject.optInt("type");
                            squareListBean.supplier_role = jsonObject.optInt("supplier_role");
                            squareListBean.address = jsonObject.optString("address");
                            squareListBean.expire_time = jsonObject.optString("expire_time");
                            squareListBean.start_time = jsonObject.optString("start_time");
                            squareListBean.finish_time = jsonObject.optString("finish_time");
                            squareListBean.supplier_uid = jsonObject.optString("supplier_uid");
                            squareListBean.service_scope = jsonObject.optString("service_scope");
                            squareListBean.latitude = jsonObject.optString("latitude");
                            squareListBean.longitude = jsonObject.optString("longitude");
                            squareListBean.distance = jsonObject.optString("distance");
                            squareListBean.distance_desc = jsonObject.optString("distance_desc");
                            squareListBean.nickname = jsonObject.optString("nickname");
                            squareListBean.avatar = jsonObject.optString("avatar");
                            squareListBean.keyword = jsonObject.optString("keyword");
                            squareListBean.std_keyword = jsonObject.optString("std_keyword");
                            squareListBean.prepaid_fee = jsonObject.optString("prepaid_fee");

                            JSONArray ja = jsonObject.optJSONArray("pics");
                            // pics stays unset when the array is missing or empty.
                            if (ja != null && ja.length() > 0) {
                                ArrayList<String> pics = new ArrayList<String>();
                                for (int j = 0; j < ja.length(); j++) {
                                    pics.add(ja.optString(j));
                                }
                                squareListBean.pics = pics;
                            }
                            mData.add(squareListBean);
                        }
                    }
                }
            } else {
                // On this branch jsonObject is still the top-level body, so msg is read from it.
                T.showCenter(jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the smaller of the stored and incoming next cursor (see compareCursor). An empty
     * stored value takes the incoming one. An empty incoming value never replaces a stored one.
     */
    private void getMinNext(String next) {  //取较小的一个字符串，第一次数据为空的情况下，取后台返回数据
        if(TextUtils.isEmpty(this.next)){
            this.next=next;
            return;
        }
        // Example: stored "120", incoming "95". compareCursor gives 3 - 2 = 1, so next becomes
        // "95". With an incoming "", the stored "120" stays.
        this.next = (TextUtils.isEmpty(next) || compareCursor(this.next, next) <= 0 ? this.next : next);
    }

    /**
     * Keeps the larger of the stored and incoming prev cursor (see compareCursor). The initial ""
     * loses to any non-empty value.
     */
    private void getMaxPrev(String prev) { //取较大的一个字符串
        // Example: stored "99", incoming "100". compareCursor returns 2 - 3 = -1, so prev becomes
        // "100". Equal values also take the incoming one.
        this.prev = (compareCursor(this.prev, prev) > 0 ? this.prev : prev);
    }

    /** Numeric cursors compare by value, so "99" is smaller than "100"; others in string order. */
    public static int compareCursor(String a, String b) {
        // The length rule applies only when both strings are all digits and their lengths differ,
        // so "0099" ranks above "100". Equal lengths or any non-digit fall back to
        // String.compareTo, where "a9" ranks above "a10" because the characters are compared one
        // by one.
        return TextUtils.isDigitsOnly(a) && TextUtils.isDigitsOnly(b) && a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
    }


}
