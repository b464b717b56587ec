/*
 * Shows a seller's product list under a banner carousel, inside a recycler view that supports
 * pull-to-refresh and load-more. Loading runs as a chain: the constructor asks for a suggested
 * seller, parseSeller stores the first one and then requests its products, and parseFood fills the
 * list and stores the next-page cursor. All three requests share one NetUtils listener, which
 * routes each reply by its URL on the UI thread and counts down the replies a refresh still waits
 * for. A Handler message with what 3 advances the banner every three seconds, and the page
 * lifecycle and touch events stop and restart it.
 */
package com.teldelor.weixiao.base.pagerimple;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.BannerAdapter;
import com.teldelor.weixiao.adapter.FoodAdapter;
import com.teldelor.weixiao.base.BasePager;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.BannerBean;
import com.teldelor.weixiao.domian.FoodBean;
import com.teldelor.weixiao.domian.SellerBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.SellerActivity;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPager extends BasePager implements RequesPath,Constant{

    private XRecyclerView mRecyclerView;
    private NetUtils mNetUtils;
    private ArrayList<BannerBean> bannerData;
    private ArrayList<FoodBean> foodData;
    private ViewPager banner_viewpager;
    private RadioGroup point_rg;
    public SellerBean sellerBean;

    /**
     * Paging cursor sent as the start parameter; "0" means the first page, and later values come
     * from the extra.next field of each product reply.
     */
    private String mNextPage = "0";
    /**
     * Number of replies still expected before the pull-to-refresh spinner is closed; onRefresh
     * sets it to 2, and it is zero outside a refresh.
     */
    private int mRefreshCount;
    /**
     * True while a load-more request is pending; parseFood then appends instead of replacing, and
     * the reply handlers clear it.
     */
    private boolean isLoadMore = false;
    private XRecyclerView.LoadingListener mLoadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            // A pull-to-refresh restarts paging and reloads both the banner config and the product
            // list, or the seller if none is chosen yet.
            mNextPage = "0";
            mNetUtils.requestHttpClient("http://api.shop.example/config/layout",SetPublicParam.getInstance().setSomeParam(mainActivity, RequesCode.getToken()));
            initNetData();
            // Two requests were just sent, so the spinner closes after the second reply of any
            // kind arrives.
            mRefreshCount = 2;
        }

        @Override
        public void onLoadMore() {
            // Sent with the cursor left by the previous product reply, so the next page is
            // appended to the list.
            isLoadMore = true;
            initNetData();
        }
    };

    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {

        @Override
        public void onResponseSucceed(final String result, final String url, final int code) {
            // Replies are handled on the UI thread because every branch touches views.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(mainActivity);
                    // Any reply counts toward the refresh, whatever its URL; for example, with 2
                    // pending, one success and one failure bring the count to 0 and close the
                    // spinner.
                    if (mRefreshCount>0) {
                        mRefreshCount--;
                        if (mRefreshCount==0) {
                            mRecyclerView.refreshComplete();
                        }
                    }
                    // Each URL maps to one parser; a reply for any other URL only closes the
                    // progress dialog.
                    if ("http://api.shop.example/config/layout".equals(url)) {
                        paresBanner(result);
                    }else if ("http://api.shop.example/mall/product/recommend".equals(url)) {
                        parseFood(result);
                        if (isLoadMore) {
                            mRecyclerView.loadMoreComplete();
                            isLoadMore = false;
                        }
                    }else if ("http://api.shop.example/mall/seller/suggestion".equals(url)) {
                        parseSeller(result);
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(final String result,final String url,final int code) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    L.e(result+"...."+url+"。。。。。"+code);
                    SomeDrawable.dismissProgress(mainActivity);
                    if (mRefreshCount>0) {
                        mRefreshCount--;
                        if (mRefreshCount==0) {
                            mRecyclerView.refreshComplete();
                        }
                    }
                    // A failed page load still ends the load-more state, so another scroll can
                    // retry.
                    if (isLoadMore) {
                        mRecyclerView.loadMoreComplete();
                        isLoadMore = false;
                    }
                }
            });
        }
    };
    /**
     * Field initializers run after the base constructor, which has already called childView, so
     * foodData here is the list created there and the adapter shares that same list.
     */
    private FoodAdapter mAdapter = new FoodAdapter(mainActivity, foodData, this);
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_title:
                    openSendShop();
                    break;
            }
        }
    };

    /**
     * Opens the seller picker with the current seller id, or an empty string when none is set;
     * request code 3 is the one onActivtyFinish handles.
     */
    private void openSendShop() {
        String sellerId = "";
        if (sellerBean!=null) {
            sellerId = sellerBean.seller_id;
        }
        Intent intent = new Intent(mainActivity, SellerActivity.class);
        intent.putExtra("seller_id", sellerId);
        mainActivity.startActivityForResult(intent,3);
    }

    public FoodPager(MainActivity mainActivity) {
        super(mainActivity);
        // mRecyclerView was assigned in childView during super(), so it is usable here; the
        // listeners are registered before firstInitData sends the first request so that its reply
        // gets routed.
        mRecyclerView.setAdapter(mAdapter);
        setListener();
        firstInitData();
    }

    @Override
    public void onStartPager() {
        MobclickAgent.onPageStart("FoodPager");
        // Restarts the carousel only when banners have been loaded; otherwise parseBanner starts
        // it when they arrive.
        if (!bannerData.isEmpty()) {
            mHandler.sendEmptyMessageDelayed(3,3000);
        }
    }

    @Override
    public void onPageEnd() {
        MobclickAgent.onPageEnd("FoodPager");
        // Stops the carousel while the page is hidden.
        mHandler.removeMessages(3);
    }

    @Override
    public void onActivtyFinish(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result replaces the seller; a cancelled picker leaves the seller and
        // the list untouched.
        if(resultCode==mainActivity.RESULT_OK){
            switch (requestCode){
                case 3:   //选择店铺返回
                    if (sellerBean==null) {
                        sellerBean = new SellerBean();
                    }
                    sellerBean.seller_id = data.getStringExtra("seller_id");
                    sellerBean.seller_name = data.getStringExtra("seller_name");
                    iv_title.setText(""+sellerBean.seller_name);
                    // A new seller restarts paging, and since isLoadMore is false, the reply
                    // replaces the list.
                    mNextPage = "0";
                    initNetData();
                    break;
            }
        }
    }

    private void parseSeller(String result) {
        L.e(result);
        // Only the first suggestion fills an empty seller; once a seller is set, later suggestion
        // replies are ignored.
        if (sellerBean==null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject!=null) {
                    if (RequesCode.requesSucces(mainActivity,jsonObject.optInt("code"))) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray!=null&&jsonArray.length()>0) {
                            // The request asks for limit 1, so only the first entry is used.
                            jsonObject = jsonArray.optJSONObject(0);
                            if (jsonObject!=null) {
                                sellerBean = new SellerBean();
                                sellerBean.seller_id = jsonObject.optString("seller_id");
                                sellerBean.seller_name = jsonObject.optString("seller_name");
                                iv_title.setText(sellerBean.seller_name);
                                // Now that a seller exists, initNetData requests its products
                                // instead of asking for a seller again.
                                initNetData();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseFood(String result) {
        L.e(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject!=null) {
                if (RequesCode.requesSucces(mainActivity,jsonObject.optInt("code"))) {
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    // An empty data array leaves the list empty on a first page and untouched on a
                    // further page; the cursor below is updated either way.
                    if (jsonArray!=null&&jsonArray.length()>0) {
                        if (foodData==null) {
                            foodData = new ArrayList<FoodBean>();
                        }
                        // A first page or a refresh replaces the list; a load-more reply appends
                        // to it.
                        if (!isLoadMore) {
                            foodData.clear();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            FoodBean bean = new FoodBean();
                            JSONObject jo = jsonArray.optJSONObject(i);
                            bean.product_no = jo.optString("product_no");
                            bean.product_title = jo.optString("product_title");
                            bean.product_desc = jo.optString("product_desc");
                            bean.cover_shot = jo.optString("cover_shot");
                            bean.price = jo.optDouble("price");
                            bean.show_price = jo.optString("show_price");
                            bean.order_service_type = jo.optInt("order_service_type");
                            foodData.add(bean);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else if (!isLoadMore) {
                        foodData.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    // The cursor for the next load-more comes from extra.next in the reply.
                    jsonObject = jsonObject.optJSONObject("extra");
                    mNextPage = jsonObject.optString("next");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void paresBanner(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Unlike the other parsers, this one checks success directly as a code of exactly 0.
            if (jsonObject!=null&&jsonObject.optInt("code")==0) {
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject!=null) {
                    JSONArray jsonArray = jsonObject.optJSONArray("carousel");
                    // An empty or missing carousel leaves the current banners and dots in place.
                    if (jsonArray!=null&&jsonArray.length()>0) {
                        parseBanner(jsonArray);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("json 异常");
        }
    }

    private int mSelectIndex;
    private void parseBanner(JSONArray jsonArray) {
        // Pages, dots and data are cleared together so that dot indices line up with banner
        // positions.
        banner_viewpager.removeAllViews();
        point_rg.removeAllViews();
        bannerData.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            BannerBean bean = new BannerBean();
                bean.title = jsonObject.optString("title");
                bean.link_url = jsonObject.optString("link_url");
                bean.image_url = jsonObject.optString("image_url");
                bean.brief = jsonObject.optString("brief");
                bean.offline = jsonObject.optString("offline");
            bannerData.add(bean);
            // Adds one dot per banner together with its index, which onPageSelected later matches
            // against position modulo the banner count.
            SomeDrawable.addDot(mainActivity,i,point_rg);
        }
        banner_viewpager.setAdapter(new BannerAdapter(mainActivity,bannerData));
        // Starts far from position 0 so the user can also swipe backward; for example, 3 banners
        // give 10000/3 = 3333. bannerData is non-empty here because paresBanner only calls this
        // method with a non-empty array.
        mSelectIndex = 10000/bannerData.size();
        banner_viewpager.setCurrentItem(mSelectIndex);
        // Starts auto-advance; the handler removes pending what-3 messages before reposting, so at
        // most one stays queued.
        mHandler.sendEmptyMessageDelayed(3,3000);
    }

    /**
     * Drives the carousel: each what-3 message moves forward one page and schedules the next one
     * three seconds later.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 3:
                    // Dropping queued messages first keeps touch and lifecycle restarts from
                    // stacking several timers.
                    mHandler.removeMessages(3);
                    banner_viewpager.setCurrentItem(banner_viewpager.getCurrentItem()+1);
                    mHandler.sendEmptyMessageDelayed(3,3000);
                    break;
            }
        }
    };

    private void firstInitData() {
        // The first load needs a seller before products can be requested.
        requestShop();
    }

    private void requestShop() {
        HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(mainActivity, RequesCode.getToken());
        // Asks for one seller, starting at index 0, with empty coordinates.
        map.put("start","0");
        map.put("limit","1");
        map.put("latitude","");
        map.put("longitude","");
        L.e(map.toString());
        mNetUtils.requestHttpClient("http://api.shop.example/mall/seller/suggestion",map);

    }

    private void setListener() {
        mRecyclerView.setLoadingListener(mLoadingListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        iv_title.setOnClickListener(mOnClickListener);
        banner_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Positions 0 and 9999 are treated as the ends of the range and jump back toward
                // the middle; 10000 % 9999 is 1, so the second branch lands at mSelectIndex + 1.
                if (position==0) {
                    banner_viewpager.setCurrentItem(mSelectIndex);
                } else if (position==9999) {
                    banner_viewpager.setCurrentItem(mSelectIndex + 10000 % position);
                } else {
                    // Any other position checks position modulo the banner count in the dot group;
                    // for example, position 3334 with 3 banners checks 1.
                    point_rg.check(position % bannerData.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Holding the carousel pauses auto-advance, and lifting or cancelling the touch resumes it
        // after three seconds.
        banner_viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mHandler.removeMessages(3);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandler.sendEmptyMessageDelayed(3,3000);
                        break;
                }
                // Returning false lets the ViewPager still handle the swipe.
                return false;
            }
        });

    }

    /**
     * Called from the base constructor before this class's field initializers run, so it creates
     * the recycler view, the network helper and both lists itself.
     */
    @Override
    public View childView() {
        View view = View.inflate(mainActivity, R.layout.pager_food,null);
        mRecyclerView = (XRecyclerView)view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new GridLayoutManager(mainActivity,1);
        layoutManager = new LinearLayoutManager(mainActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.mipmap.pull_refrece_icon);

        // The banner and its dots live in a recycler header, so they scroll with the list.
        View headView = LayoutInflater.from(mainActivity).inflate(R.layout.pager_food_head, (ViewGroup) view.findViewById(android.R.id.content), false);
        mRecyclerView.addHeaderView(headView);

        mNetUtils = new NetUtils(mainActivity);
        bannerData = new ArrayList<BannerBean>();
        foodData = new ArrayList<>();

        // Shows the title-bar title, which holds the seller name and opens the seller picker when
        // tapped.
        iv_title.setVisibility(View.VISIBLE);
        initHeadView(headView);
        return view;
    }


    private void initHeadView(View headView) {
        banner_viewpager = (ViewPager) headView.findViewById(R.id.banner_viewpager);
        point_rg = (RadioGroup) headView.findViewById(R.id.point_rg);
    }

    /**
     * Loads the banner config; products load through the seller chain instead.
     */
    @Override
    public void initData() {
        mNetUtils.requestHttpClient("http://api.shop.example/config/layout",SetPublicParam.getInstance().setSomeParam(mainActivity, RequesCode.getToken()));
    }

    private void initNetData() {
        // With no seller yet, the seller is requested first, and parseSeller triggers the product
        // request afterward.
        if(sellerBean == null){
            requestShop();
        }else {
            Map<String, String> map = SetPublicParam.getInstance().setSomeParam(mainActivity, RequesCode.getToken());
            // Requests pages of 10 products for the chosen seller, starting at the current cursor.
            map.put("start", mNextPage);
            map.put("limit", "10");
            map.put("seller_id", sellerBean.seller_id);
            L.e(map.toString() + "??????");
            mNetUtils.requestHttpClient("http://api.shop.example/mall/product/recommend", map);
        }
    }
}
