/*
 * Shows the list of orders the user has accepted, fetched page by page from the accepted-orders
 * endpoint into a pull-to-refresh XRecyclerView. initData sends the first request, and pull-down
 * and load-more call refreshSquare again with other update types. refreshSquare records in
 * refreshStaus which gesture started each request. The success listener reads that flag on the UI
 * thread to stop the right indicator and to clear rows on refresh. parseSquare then appends beans
 * to mData, the list the adapter shows, and merges the prev and next cursors that later page
 * requests send.
 */
package com.teldelor.weixiao.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.HelpAdapter;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.callback.RVItemClickListener;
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
 *
 * 类名：MeHelpFragment
 * 描述：   我帮过的listfragment
 */
public class MeHelpFragment extends BaseHelpFragment implements RequesPath{

    private XRecyclerView mRecyclerview;
    private RelativeLayout rl_tost;
    private HelpAdapter adapter;
    private NetUtils mNetUtils;
    /**
     * Passed to HelpAdapter's constructor and only changed in place (add, clear), so the adapter
     * keeps showing this same list.
     */
    private ArrayList<RewardBean> mData;
    private String token;
    private static final int FULL_AMOUNT_UPDATE = 0;
    private static final int INCREMENTAL_UPDATE = 1;//增量更新
    private static final int UPDATE_SPECIFY_UPDATE = 2;//更新指定的更新
    private static final int DELETE_SPECIFY_UPDATE = 3;//删除指定的
    private static final int HISTORY_UPDATE = 4;//查询历史内容
    private static final int FIRST_REQUEST = 5;//第一次请求
    private static final int PULL_REFRESH = 6;//刷新
    private static final int ON_PULL_REFRESH = 7;//加载更多
    private static final int NORMAL_LOAD = 8;//普通加载
    /**
     * Paging cursors from the server: prev only grows (getMaxPrev) and is sent by
     * INCREMENTAL_UPDATE, next only shrinks (getMinNext) and is sent by HISTORY_UPDATE, and a pull
     * refresh resets both to empty.
     */
    private String prev = "";
    private String next = "";
    /**
     * Page size, sent as count by every paged update type.
     */
    private int count = 20;
    /**
     * Sent by incremental and full updates; history requests send 1 instead.
     */
    private int direction = 2;
    /**
     * One value is shared by all requests, so an answer is handled with whatever flag the most
     * recent refreshSquare call stored.
     */
    private int refreshStaus = NORMAL_LOAD;//刷新标记,6:刷新，7:加载更多,8初次进入的加载
    @Override
    public View initView() {
        View view=View.inflate(activity,R.layout.fragment_me_help,null);
        mRecyclerview = (XRecyclerView) view.findViewById(R.id.recyclerview);
        rl_tost = (RelativeLayout) view.findViewById(R.id.rl_tost);
        return view;
    }

    @Override
    public void initData() {
        super.initData();
        mNetUtils = new NetUtils(activity);
        token = RequesCode.getToken();
        GridLayoutManager gridlayoutmanager = new GridLayoutManager(activity,1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        mRecyclerview.setLayoutManager(layoutManager);
        mRecyclerview.setRefreshProgressStyle(22);
        mRecyclerview.setLoadingMoreProgressStyle(7);
        mRecyclerview.setArrowImageView(R.mipmap.pull_refrece_icon);
        // The first request carries only the public parameters and is flagged NORMAL_LOAD, so its
        // answer dismisses the progress dialog shown next.
        refreshSquare(FIRST_REQUEST,"",NORMAL_LOAD);
        SomeDrawable.showProgress(activity, "玩命加载中...");
        mData = new ArrayList<>();
        adapter = new HelpAdapter(activity,mData);
        //内容区域
        mRecyclerview.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        // NetUtils exists by now because BaseHelpFragment calls setListener only after initData.
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        mRecyclerview.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Pull-down refetches from the top with no cursors and is flagged PULL_REFRESH, so
                // the answer replaces the rows.
                refreshSquare(FIRST_REQUEST,"",PULL_REFRESH);
            }

            @Override
            public void onLoadMore() {
                // Load-more asks for older items with the next cursor and direction 1, flagged
                // ON_PULL_REFRESH so the answer is appended.
                refreshSquare(HISTORY_UPDATE,"",ON_PULL_REFRESH);
            }
        });
        adapter.setRVOnClickListener(new RVItemClickListener() {
            @Override
            public void onClick(View itemview) {
            }
        });
    }

    /**
     * Adds paging fields to the public parameters by update type, sends the request, then stores
     * refresh_status for the response handler. For example HISTORY_UPDATE with next "15" adds
     * next=15, direction=1 and count=20; FIRST_REQUEST and unknown types add nothing.
     */
    private void refreshSquare(int upadate_type,String order_no,int refresh_status){
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(activity,token);
        switch(upadate_type){
            case FIRST_REQUEST:
                break;
            case INCREMENTAL_UPDATE:
                map.put("prev",prev);
                map.put("direction",direction+"");
                map.put("count",count+"");
                break;
            case FULL_AMOUNT_UPDATE:
                map.put("count",count+"");
                map.put("direction",direction+"");
                break;
            case HISTORY_UPDATE:
                map.put("next",next);
                map.put("direction",1+"");
                map.put("count",count+"");
                break;
            default:
                break;
        }
        mNetUtils.requestHttpClient("https://api.app.example/demand/order/accepted", map);
        refreshStaus = refresh_status;
    }
    /**
     * 网络响应界面
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, final int responseCode) {
            // Runs on the UI thread so that views and the adapter's list change there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the accepted-orders answer is handled; answers for any other url are
                    // ignored.
                    if("https://api.app.example/demand/order/accepted".equals(url)){
                        // A refresh clears the old rows and the prev and next cursors before
                        // parsing so the new page replaces them. Load-more and first load append.
                        if (refreshStaus == PULL_REFRESH){//如果是刷新，则需要先清楚所有在加载
                            mData.clear();
                            prev = next = "";
                            mRecyclerview.refreshComplete();
                        }else if (refreshStaus == ON_PULL_REFRESH){
                            mRecyclerview.loadMoreComplete();
                        }else if (refreshStaus == NORMAL_LOAD){
                            SomeDrawable.dismissProgress(activity);
                        }
                        // Runs after the cursor reset, so on a refresh the fresh answer's prev and
                        // next are taken as they are.
                        parseSquare(result);
                        // Checked after parsing, so an empty or failed parse following a refresh
                        // shows the rl_tost placeholder instead of the list.
                        if (mData!=null && mData.size()>0){
                            rl_tost.setVisibility(View.GONE);
                            mRecyclerview.setVisibility(View.VISIBLE);
                        }else{
                            rl_tost.setVisibility(View.VISIBLE);
                            mRecyclerview.setVisibility(View.GONE);
                        }
                        // Redraws the whole list, since appended rows are not reported by
                        // position.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        @Override
        public void onResponseFailure(String result, String url, int responseCode) {
            // The progress dialog is dismissed on every failure; refresh and load-more also get
            // their matching indicator stopped.
            SomeDrawable.dismissProgress(activity);
            if (refreshStaus == PULL_REFRESH){
                mRecyclerview.refreshComplete();
            }else if (refreshStaus == ON_PULL_REFRESH){
                mRecyclerview.loadMoreComplete();
            }
        }
    };

    /**
     * Expects code, msg and data holding prev, next and list. Code 0 merges the cursors and
     * appends one RewardBean per list item to mData. A non-zero code shows msg centred, and
     * missing data during load-more shows a no-more toast.
     */
    private void parseSquare(String result){
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 0){
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null){
                    String prev = jsonObject.optString("prev");
                    String next = jsonObject.optString("next");
                    // Cursors are merged before the list is read, so they change even if an item
                    // later fails to parse.
                    getMaxPrev(prev);
                    getMinNext(next);
                    JSONArray jsonArray = jsonObject.optJSONArray("list");
                    if(jsonArray != null){
                        for(int i = 0;i <jsonArray.length();i++){
                            RewardBean squareListBean = new RewardBean();
                            jsonObject = jsonArray.optJSONObject(i);
                            // demand_order_no and uid use getString, so an item missing either one
                            // throws; the catch below then ends the loop, keeping the rows already
                            // added and dropping the rest.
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
                            // pics is only assigned for a non-empty array; otherwise the bean's
                            // field stays as constructed.
                            if(ja!=null && ja.length()>0){
                                ArrayList<String> pics = new ArrayList<>();
                                for(int j = 0;j <ja.length();j++){
                                    pics.add(ja.optString(j));
                                }
                                squareListBean.pics = pics;
                            }
                            mData.add(squareListBean);
                        }
                    }
                }else{
                    if (refreshStaus == ON_PULL_REFRESH){
                        T.showCenter("没有更多了");
                    }
                }

            }else{
                T.showCenter(jsonObject.optString("msg"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps the smallest next seen (see RewardPager.compareCursor). For example, "20" then "15" keeps "15",
     * and "100" then "99" keeps "99". An empty incoming value never replaces the cursor.
     */
    private void getMinNext(String next){
        // With no stored cursor the incoming one is taken directly, so an empty incoming value
        // here leaves it empty.
        if (TextUtils.isEmpty(this.next)){
            this.next = next;
        }else{
            this.next = !TextUtils.isEmpty(next) && RewardPager.compareCursor(this.next, next)>0?next:this.next;
        }
    }
    /**
     * Keeps the largest prev seen (see RewardPager.compareCursor). It starts empty, so the first answer's
     * prev is always taken. An empty value from the server never lowers it.
     */
    private void getMaxPrev(String prev){
        // Only a positive comparison keeps the stored value, so ties take the incoming one.
        this.prev = RewardPager.compareCursor(this.prev, prev)>0?this.prev:prev;
    }
}
