/*
 * Shows one demand order and lets the people involved act on it. On creation it sends the details
 * and share requests for the order number from the intent, parses the details JSON into the nested
 * DemandInfoBean, and fills the header view of a pull-to-refresh list. The order status, and
 * whether the current uid is the publisher, the taker or neither, decide which action buttons and
 * popup items show. Buttons open confirm dialogs that send grab, finish, confirm-complete, cancel
 * or close requests with one shared parameter map. Every response returns through one listener
 * that branches on the request url on the UI thread.
 */
package com.teldelor.weixiao.ui.reward;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hhl.library.FlowTagLayout;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.RewardAdapter;
import com.teldelor.weixiao.adapter.tag.TagAdapter;
import com.teldelor.weixiao.adapter.tag.TagAfterAdapter;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.db.ChatDatabase;
import com.teldelor.weixiao.domian.ChatInfoBean;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.domian.ShareBean;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.CommonUtils;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.MyGridviewView;
import com.teldelor.weixiao.widget.MyPopupWindow;
import com.teldelor.weixiao.widget.ios.ActionSheetDialog;
import com.teldelor.weixiao.widget.ios.AlertDialog;
import com.teldelor.weixiao.widget.ios.IosShare;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户请求的详情
 */
public class DemandDetailsActivity extends BaseActivity implements RequesPath,Constant, CacheType {

    private ImageView iv_back;      //返回
    private TextView title;         //上方的名称
    private LinearLayout ll_caozuo_staus;     //确认服务和操作状态布局
    private RelativeLayout rl_server;       //确认服务
    private LinearLayout ll_demander_staut;  //接受服务和取消之后的状态
    private LinearLayout ll_chat;       //联系发布者
    private TextView unread_chat_number;
    private RelativeLayout rl_call;         //联系对方
    private LinearLayout ll_finish_demand;      //完结
    private LinearLayout ll_evaluation_demand;      //评价
    private LinearLayout ll_again_demand;   //再来一单
    private ImageView iv_demand_info;       //里面的内容
    private XRecyclerView mRecyclerView;
    private RewardAdapter mAdapter;
    private NetUtils mNetUtils;

    /**
     * Sent with every order request on this screen: the common parameters built from the token,
     * plus demand_order_no. onActivityResult rebuilds it after phone binding, so requests sent
     * after that use the token as RequesCode holds it then.
     */
    private HashMap<String,String> map;
    /**
     * With the literals 300 and 400 used in the switches, these are all the statuses this screen
     * reacts to. Any other value leaves every view as it was.
     */
    private static final int ASSISTANT_FINISH = 401;     //助理完成
    private static final int ORDER_CLOSE = 404;      //OrderInfo已关闭
    private static final int ORDER_COMPLETED = 500;      //OrderInfo已作成功
    private static final int REFUNDING = 501;        //OrderInfo正在退款
    private static final int REFUND_SUCCESS = 502;      //OrderInfo退款成功
    /**
     * Set from demand.status each time showStausInfo runs, and read later by showPupwindow and
     * closeDemand. It stays 0 until a details response has been rendered, so before that the popup
     * switch matches no case and its items keep whatever visibility they already have.
     */
    private int currStautCode;      //当前OrderInfo的状态码
    /**
     * Static, so it outlives this activity instance and is shared across instances. parseDemand
     * reassigns it only when a response carries a pics array; when the array is missing, the list
     * from an earlier parse stays.
     */
    public static ArrayList<String> picsPhoto;       //该OrderInfo图片集合
    private MyPopupWindow myPopupWindow;
    private MyPopupWindow myThreePupWin;
    /**
     * Filled only by a successful share response. Until that arrives it is null, and the share
     * menu item hands it to IosShare as it is.
     */
    private ShareBean shareBean;
    /**
     * Current user's id, read from RequesCode in initData. Several methods read it again when it
     * is null or empty before comparing it with the order's uid or supplier_uid.
     */
    private String uid;
    private String order_no;
    /**
     * List position passed in by the caller, or -1 when the extra is missing. parseDemand reports
     * it, together with the parsed status, to SomeDrawable.upDataTaskStaut.
     */
    private int position;
    private RewardBean rewardDetailBean;

    /**
     * Empty means no phone is bound, and confirServer then asks for binding instead of grabbing.
     * It is set from cached or fetched user settings, or from the login screen's result.
     */
    private String phone="";//用户登录手机号
    /**
     * Request code that confirPhone uses to start LoginActivity; onActivityResult matches it to
     * read back the bound phone.
     */
    private final static int REQUESTPHONE = 2;//登录请求的请求码

    /**
     * Replaced by a fresh instance at the start of every parseDemandInfo. Any part missing from a
     * response is therefore null, and setDemandInfo skips or hides that part instead of showing
     * stale data.
     */
    private DemandInfoBean demandInfoBean;

    private LinearLayout ll_demander_address;       //地址布局
    private MyGridviewView gridview;
    private TextView tv_demander_name;      //用户名称
    private TextView tv_demander_time;      //OrderInfo建单时间
    private TextView tv_demander_content;       //用户需要什么
    private FlowTagLayout ft_demander_tags;
    private TextView tv_demander_address;       //用户地址
    /**
     * Backing list for PicAdapter. showDemandInfo sets it only when the parsed demand has a pics
     * list.
     */
    private ArrayList<String> picsData;
    private TextView tv_demander_finistime;     //完成时间
    private TextView tv_demander_money;     //什么结算类型
    private ImageView iv_usericon;
    private TagAdapter<DemandInfoBean.Tags> mDemandTagAdapter;

    private ImageView iv_dengdaiqueren,iv_zhulilaile,iv_gaoding;    //状态
    private TextView tv_dengdaiqueren,tv_zhulilaile,tv_gaodingle;   //状态
    private View v_dengdai_left,v_dengdai_right,v_gaoding_left,
            v_hujiao_right,v_laile_left,v_laile_right;  //进度条

    private LinearLayout ll_demander_progress;      //确认之后的状态
    private RelativeLayout rl_supplier;         //服务传达人
    private ImageView iv_supplier_icon;         //图片
    private TextView tv_supplier_name,tv_demander_cancle;       //名称
    private FlowTagLayout ft_supplier_tags;
    private TagAdapter<DemandInfoBean.Tags> mSupplierTagAdapter;

    private RelativeLayout rl_first,rl_second,rl_evaluation_all,rl_demand_cancel;       //评论第一条
    private TextView tv_evaluation_first,tv_evaluation_second;  //评论内容
    private FlowTagLayout ft_evaluation_firsttags,ft_evaluation_secondtags;     //评论标签 第一条
    private TagAfterAdapter mEvaluationFirAdapter,mEvaluationSecAdapter;
    private boolean isClose=false;

    private String userInfo="";     //用户详情json
    /**
     * Set when pull-to-refresh sends the details request. The details response then ends the
     * refresh header instead of dismissing the progress dialog, and resets the flag.
     */
    private boolean isRefresh=false;
    /**
     * Set just before the photo viewer opens. The next onStart skips the reload it would otherwise
     * send, so returning from a photo keeps the current data.
     */
    private boolean seeBig=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demand_details);
        // initView must run first because initData writes into the views it binds. setListeren
        // must follow initData, since it attaches the response listener to the mNetUtils that
        // initData creates.
        initView();
        // The chat database is used only when a grab succeeds, to store the publisher's avatar and
        // nickname.
        database=new ChatDatabase(this);
        initData();
        setListeren();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        title = (TextView) findViewById(R.id.tv_title);
        ll_caozuo_staus= (LinearLayout) findViewById(R.id.ll_caozuo_staus);
        rl_server= (RelativeLayout) findViewById(R.id.rl_server);
        ll_demander_staut=(LinearLayout)findViewById(R.id.ll_demander_staut);
        ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
        unread_chat_number = (TextView)findViewById(R.id.unread_chat_number);
        rl_call = (RelativeLayout) findViewById(R.id.rl_call);
        ll_finish_demand = (LinearLayout) findViewById(R.id.ll_finish_demand);
        ll_evaluation_demand = (LinearLayout) findViewById(R.id.ll_evaluation_demand);
        ll_again_demand = (LinearLayout) findViewById(R.id.ll_again_demand);
        mRecyclerView = (XRecyclerView) findViewById(R.id.pull_to_refresh_info);
        iv_demand_info = (ImageView) findViewById(R.id.iv_demand_info);
        // A grid with one column, so the list lays its rows out as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        // Only pull-to-refresh is used; loading more is off, so onLoadMore is never expected to do
        // anything.
        mRecyclerView.setLoadingMoreEnabled(false);
        mRecyclerView.setArrowImageView(R.mipmap.pull_refrece_icon);
        // Inflated against the content root so its layout params resolve, but not attached
        // (false). addHeaderView attaches it to the list instead.
        View header = LayoutInflater.from(this).inflate(R.layout.demand_detail_head, (ViewGroup) findViewById(android.R.id.content), false);
        // The header fields live inside the recycler view's header, so they are looked up on this
        // view and not on the activity.
        initHeadView(header);
        mRecyclerView.addHeaderView(header);
        initHeadView(header);
    }



    /**
     * Binds every view of the detail header: demander info, address, pictures, the three-step
     * progress bar with its connector segments, the supplier row, the cancel panel and the two
     * rating rows.
     */
    private void initHeadView(View view){
        tv_demander_name= (TextView) view.findViewById(R.id.tv_demander_name);
        tv_demander_time= (TextView) view.findViewById(R.id.tv_demander_time);
        tv_demander_content= (TextView) view.findViewById(R.id.tv_demander_content);
        ft_demander_tags = (FlowTagLayout) view.findViewById(R.id.ft_demander_tags);

        ll_demander_address= (LinearLayout) view.findViewById(R.id.ll_demander_address);
        tv_demander_address= (TextView) view.findViewById(R.id.tv_demander_address);
        tv_demander_finistime= (TextView)view.findViewById(R.id.tv_demander_finistime);
        tv_demander_money= (TextView)view.findViewById(R.id.tv_demander_money);
        gridview = (MyGridviewView)view.findViewById(R.id.gridview);
        iv_usericon= (ImageView)view.findViewById(R.id.iv_usericon);

        v_hujiao_right= view.findViewById(R.id.v_hujiao_right);
        v_laile_left= view.findViewById(R.id.v_laile_left);
        v_laile_right= view.findViewById(R.id.v_laile_right);
        v_dengdai_left= view.findViewById(R.id.v_dengdai_left);
        v_dengdai_right= view.findViewById(R.id.v_dengdai_right);
        v_gaoding_left= view.findViewById(R.id.v_gaoding_left);

        tv_zhulilaile= (TextView) view.findViewById(R.id.tv_zhulilaile);
        iv_zhulilaile= (ImageView) view.findViewById(R.id.iv_zhulilaile);
        tv_dengdaiqueren= (TextView)view.findViewById(R.id.tv_dengdaiqueren);
        iv_dengdaiqueren= (ImageView) view.findViewById(R.id.iv_dengdaiqueren);
        tv_gaodingle= (TextView)view.findViewById(R.id.tv_gaodingle);
        iv_gaoding= (ImageView) view.findViewById(R.id.iv_gaoding);

        rl_evaluation_all= (RelativeLayout) view.findViewById(R.id.rl_evaluation_all);
        rl_demand_cancel= (RelativeLayout) view.findViewById(R.id.rl_demand_cancel);
        ll_demander_progress= (LinearLayout) view.findViewById(R.id.ll_demander_progress);
        rl_supplier= (RelativeLayout)view.findViewById(R.id.rl_supplier);
        ft_supplier_tags= (FlowTagLayout) view.findViewById(R.id.ft_supplier_tags);
        iv_supplier_icon= (ImageView) view.findViewById(R.id.iv_supplier_icon);
        tv_supplier_name= (TextView)view.findViewById(R.id.tv_supplier_name);
        tv_demander_cancle= (TextView) view.findViewById(R.id.tv_demander_cancle);

        rl_first= (RelativeLayout) view.findViewById(R.id.rl_first);
        rl_second= (RelativeLayout)view.findViewById(R.id.rl_second);
        tv_evaluation_first= (TextView)view.findViewById(R.id.tv_evaluation_first);
        tv_evaluation_second= (TextView)view.findViewById(R.id.tv_evaluation_second);
        ft_evaluation_firsttags = (FlowTagLayout)view.findViewById(R.id.ft_evaluation_firsttags);
        ft_evaluation_secondtags= (FlowTagLayout) view.findViewById(R.id.ft_evaluation_secondtags);
    }

    /**
     * Sets the fixed title, reads the order number and list position from the intent, builds the
     * shared parameter map, attaches the tag adapters, sends the details and share requests, and
     * loads the user's phone from the cache or the server.
     */
    private void initData() {
        title.setText("需求详情");
        iv_back.setVisibility(View.VISIBLE);
        iv_demand_info.setVisibility(View.VISIBLE);
        uid = RequesCode.getUid();
        mNetUtils = new NetUtils(this);
        demandInfoBean = new DemandInfoBean();
        // Every order request carries this value as demand_order_no. If the extra is missing, it
        // is null.
        order_no=getIntent().getStringExtra("DemandDetailsOrder");
        position=getIntent().getIntExtra("POSITION",-1);
        map= SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken());
        map.put("demand_order_no",order_no);

        // Tag adapters are created once and refilled with clearAndAddAll on each render, so the
        // FlowTagLayouts keep the same adapter.
        mDemandTagAdapter = new TagAdapter<DemandInfoBean.Tags>(this);
        ft_demander_tags.setAdapter(mDemandTagAdapter);

        mSupplierTagAdapter = new TagAdapter<DemandInfoBean.Tags>(this);
        ft_supplier_tags.setAdapter(mSupplierTagAdapter);

        // Both requests go out at once. The single response listener tells them apart by url, so
        // the order of their answers does not matter.
        mNetUtils.requestHttpClient("https://api.demo.example/demand/order/info",map);
        mNetUtils.requestHttpClient("https://api.demo.example/demand/share",map);
        // The details response dismisses this dialog when it is not a refresh; the share response
        // leaves it alone.
        SomeDrawable.showProgress(this);
        userInfo= CacheUtil.getString(this,"huowuweixiaoUserInfo");
        if(userInfo!=null && !TextUtils.isEmpty(userInfo)){
            parseUserInfo(userInfo);
        }else{
            // Without a cache, user settings are asked for with a freshly built parameter map
            // rather than map, so that request carries no order number.
            mNetUtils.requestHttpClient("https://api.demo.example/user/setting", SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken()));
        }
    }

    /**
     * 解析用户详情
     * @param result
     */
    private void parseUserInfo(String result) {
        // The raw response is cached only when its code is 0, so an error or malformed answer is
        // asked for again on the next launch. initData reuses this cache and then skips the
        // user/setting request. phone keeps its previous value when data or account is missing.
        // getInt throws when code is absent, and the catch below absorbs that.
        try {
            JSONObject jsonObject=new JSONObject(result);
            int code=jsonObject.getInt("code");
            if(code==0){
                CacheUtil.putString(this,"huowuweixiaoUserInfo",result);
                JSONObject jo=jsonObject.optJSONObject("data");
                if(jo!=null){
                    JSONObject joInfo=jo.optJSONObject("account");
                    if(joInfo!=null){
                        // optString yields an empty string when phone is absent, which
                        // confirServer treats the same as no binding.
                        phone=joInfo.optString("phone");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Chat partner for the unread badge: the taker when the current user published the order,
     * otherwise the publisher. parseDemand sets it to "" when the order has no taker.
     */
    private String fromUid;//聊天对象的uid
    /**
     * Null until a parse finds a non-empty supplier_uid. While it is null, updataUnRead changes
     * nothing.
     */
    private EMConversation conversation;//环信的回话
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setListeren() {
        // The adapter is given null and nothing else is added to it here; what this screen shows
        // comes from the header view.
        mAdapter = new RewardAdapter(this,null);
        mRecyclerView.setAdapter(mAdapter);
        iv_back.setOnClickListener(mOnClickListener);
        iv_demand_info.setOnClickListener(mOnClickListener);
        rl_server.setOnClickListener(mOnClickListener);
        ll_finish_demand.setOnClickListener(mOnClickListener);
        ll_evaluation_demand.setOnClickListener(mOnClickListener);
        ll_again_demand.setOnClickListener(mOnClickListener);
        rl_call.setOnClickListener(mOnClickListener);
        ll_chat.setOnClickListener(mOnClickListener);
        // From here on, every response of mNetUtils, from any of the requests this screen sends,
        // reaches mOnResponseNetFinishListener.
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh sends the details request again with the same shared map. isRefresh
                // tells the response handler to end the pull header.
                mNetUtils.requestHttpClient("https://api.demo.example/demand/order/info",map);
                isRefresh=true;
            }
            @Override
            public void onLoadMore() {
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(DemandDetailsActivity.this,DetailPhotoActivity.class);
                seeBig=true;
                // Only the clicked index goes to the photo screen, under the key "ID".
                intent.putExtra("ID",position);
                startActivity(intent);
            }
        });
    }

    /**
     * Refreshes the unread badge and reloads the order details each time the screen becomes
     * visible, except when coming back from the photo viewer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updataUnRead();
        if(!seeBig){
            mNetUtils.requestHttpClient("https://api.demo.example/demand/order/info",map);
        }
        // Cleared at once, so only the single return from the photo viewer skips the reload.
        seeBig=false;
    }
    /**
     * 更新未读数
     */
    public void updataUnRead(){
        // Does nothing before a conversation exists. A count above 0 is shown as its number; 0
        // hides the badge with INVISIBLE, which keeps its space in the layout.
        if(conversation!=null){
            if (conversation.getUnreadMsgCount() > 0) {
                unread_chat_number.setText(String.valueOf(conversation.getUnreadMsgCount()));
                unread_chat_number.setVisibility(View.VISIBLE);
            } else {
                unread_chat_number.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 设置需求相关的详情
     */
    private void setDemandInfo() {
        // Renders each parsed part that is present. A missing demander, demand or process list
        // leaves those views as they were, but a missing supplier or rating hides its section. For
        // example, an order with no taker yet has no supplier object, so rl_supplier goes GONE.
        if(demandInfoBean.demander!=null){
            MyUniversalCache.displayImage(demandInfoBean.demander.avatar,iv_usericon);
            tv_demander_name.setText(demandInfoBean.demander.nickname);
            mDemandTagAdapter.clearAndAddAll(demandInfoBean.demander.tags);
        }
        // showDemandInfo also runs showStausInfo, so the action buttons are only updated when the
        // response held a demand object.
        if(demandInfoBean.demand!=null){        //设置需求详情
            showDemandInfo();
        }
        if(demandInfoBean.processes!=null){     //设置订单进度详情
            showDemandProcess();
        }
        if(demandInfoBean.supplier!=null){
            rl_supplier.setVisibility(View.VISIBLE);
            MyUniversalCache.displayImage(demandInfoBean.supplier.avatar,iv_supplier_icon);
            tv_supplier_name.setText(demandInfoBean.supplier.nickname);
            mSupplierTagAdapter.clearAndAddAll(demandInfoBean.supplier.tags);
        }else{
            rl_supplier.setVisibility(View.GONE);
        }
        if(demandInfoBean.rating!=null){
            showEvaluationInfo();
        }else {
            rl_evaluation_all.setVisibility(View.GONE);
        }
    }

    /**
     * 显示评论相关的信息
     */
    private void showEvaluationInfo() {
        // Hides both rows first, then shows one row for each of the first two ratings. Entries
        // past index 1 are read by the loop but not shown. For example, three ratings fill
        // rl_first and rl_second, and the third is dropped. An empty list hides the whole section.
        if(demandInfoBean.rating.size()>0){
            rl_first.setVisibility(View.GONE);
            rl_second.setVisibility(View.GONE);
            rl_evaluation_all.setVisibility(View.VISIBLE);
            for(int i=0;i<demandInfoBean.rating.size();i++){
                if(i==0){
                    rl_first.setVisibility(View.VISIBLE);
                    tv_evaluation_first.setText(demandInfoBean.rating.get(i).description);
                    // A new TagAfterAdapter is created each render and set on the layout, so tags
                    // from an earlier render do not carry over.
                    mEvaluationFirAdapter=new TagAfterAdapter(this);
                    ft_evaluation_firsttags.setAdapter(mEvaluationFirAdapter);
                    mEvaluationFirAdapter.clearAndAddAll(demandInfoBean.rating.get(i).tags);
                }else if(i==1){
                    rl_second.setVisibility(View.VISIBLE);
                    tv_evaluation_second.setText(demandInfoBean.rating.get(i).description);
                    mEvaluationSecAdapter=new TagAfterAdapter(this);
                    ft_evaluation_secondtags.setAdapter( mEvaluationSecAdapter);
                    mEvaluationSecAdapter.clearAndAddAll(demandInfoBean.rating.get(i).tags);
                }
            }
        }else {
            rl_evaluation_all.setVisibility(View.GONE);
        }
    }

    /**
     * 显示需求进度
     */
    private void showDemandProcess() {
        // Matches each process entry by its exact name with one of three fixed step names; other
        // names are ignored. enable 1 paints the step icon, label and its connector segments in
        // the progress colors; any other value uses the gray or stroke look.
        Resources res = getResources();
        for(int i=0;i<demandInfoBean.processes.size();i++){
            DemandInfoBean.Process prcess=demandInfoBean.processes.get(i);
            // The first matched step owns the segment to its left (v_hujiao_right) and its own
            // left half (v_laile_left). The next step colors v_laile_right and v_dengdai_left, so
            // each connector is painted by the step it leads into.
            if("助理来了".equals(prcess.name)){
                if(prcess.enable==1){
                    v_hujiao_right.setBackgroundColor(res.getColor(R.color.colorProgressing));
                    v_laile_left.setBackgroundColor(res.getColor(R.color.colorProgressing));
                    tv_zhulilaile.setTextColor(res.getColor(R.color.colorZhuliStau));
                    iv_zhulilaile.setBackgroundResource(R.drawable.zhulilail);
                }else{
                    v_hujiao_right.setBackgroundColor(res.getColor(R.color.colorStork));
                    v_laile_left.setBackgroundColor(res.getColor(R.color.colorStork));
                    tv_zhulilaile.setTextColor(res.getColor(R.color.colorGray));
                    iv_zhulilaile.setBackgroundResource(R.drawable.zhulilaile_normal);
                }
            }else if ("等待确认".equals(prcess.name)){
                // Example: processes [first step enable 1, "等待确认" enable 0] light the path up to
                // the first step and gray the connector into this one.
                if(prcess.enable==1){
                    v_laile_right.setBackgroundColor(res.getColor(R.color.colorProgressing));
                    v_dengdai_left.setBackgroundColor(res.getColor(R.color.colorProgressing));
                    tv_dengdaiqueren.setTextColor(res.getColor(R.color.colorZhuliStau));
                    iv_dengdaiqueren.setBackgroundResource(R.drawable.dengdaiqueren);
                }else{
                    v_laile_right.setBackgroundColor(res.getColor(R.color.colorStork));
                    v_dengdai_left.setBackgroundColor(res.getColor(R.color.colorStork));
                    tv_dengdaiqueren.setTextColor(res.getColor(R.color.colorGray));
                    iv_dengdaiqueren.setBackgroundResource(R.drawable.dengdaiqueren_normal);
                }
            }else if("搞定啦".equals(prcess.name)){
                if(prcess.enable==1){
                    v_gaoding_left.setBackgroundColor(res.getColor(R.color.colorProgressing));
                    v_dengdai_right.setBackgroundColor(res.getColor(R.color.colorProgressing));
                    tv_gaodingle.setTextColor(res.getColor(R.color.colorZhuliStau));
                    iv_gaoding.setBackgroundResource(R.drawable.gaodingli);
                }else{
                    v_gaoding_left.setBackgroundColor(res.getColor(R.color.colorStork));
                    tv_gaodingle.setTextColor(res.getColor(R.color.colorGray));
                    iv_gaoding.setBackgroundResource(R.drawable.gaodingli_normal);
                }
            }
        }
    }

    /**
     * 显示需求详情（上方）
     */
    private void showDemandInfo() {
        // Fills text, pictures, address, creation time, expiry and payment text from the demand,
        // then applies the status rules. The pictures grid is only made visible when pics is
        // non-null; otherwise it keeps its previous visibility.
        DemandInfoBean.Demand demand=demandInfoBean.demand;
        tv_demander_content.setText(demand.demand_message);
        if(demand.pics!=null){
            picsData=demand.pics;
            gridview.setAdapter(new PicAdapter());
            gridview.setVisibility(View.VISIBLE);
        }
        // Both branches show the address row. An empty or missing address shows the placeholder
        // text instead of a blank line.
        if(TextUtils.isEmpty(demand.address)){
            ll_demander_address.setVisibility(View.VISIBLE);
            tv_demander_address.setText("未知");
        }else{
            ll_demander_address.setVisibility(View.VISIBLE);
            tv_demander_address.setText(demand.address);
        }
        // createtime stays the raw string from the server; DateUtil.getStandardDate turns it into
        // the displayed form.
        tv_demander_time.setText(DateUtil.getStandardDate(demand.createtime));
        tv_demander_finistime.setText(demand.expire_time_desc);
        tv_demander_money.setText(demand.pay_type_desc);
        showStausInfo(demand);
    }

    /**
     * Handles only RESULT_OK and only the phone-binding request. It expects data to carry
     * "phone_number".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case REQUESTPHONE:
                    phone=data.getStringExtra("phone_number");
                    // The new map has only the common parameters, so the order number has to be
                    // put back, or later order requests would lack it.
                    map= SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken());
                    map.put("demand_order_no",order_no);
                    break;
            }
        }
    }

    /**
     * Records the status and sets the action bar, progress, supplier and cancel panels for it.
     * Roles are found by comparing uid with ""+demand.uid and ""+demand.supplier_uid. Example: uid
     * "12", publisher "12", taker "34", status 400: the publisher sees the status bar with call
     * and finish, and evaluation and again are hidden. A viewer with uid "56" sees no action bar.
     */
    private void showStausInfo(DemandInfoBean.Demand demand) {
        if(demand!=null){
            currStautCode=demand.status;
            // Statuses outside these cases still update currStautCode, but leave every view as it
            // was.
            switch (demand.status){
                case 300:      //OrderInfo已发布
                    rl_demand_cancel.setVisibility(View.GONE);
                    ll_demander_staut.setVisibility(View.GONE);
                    ll_demander_progress.setVisibility(View.VISIBLE);
                    // At 300 the publisher gets no action bar, while anyone else gets the
                    // confirm-help button.
                    if(uid.equals(""+demand.uid)){
                        rl_server.setVisibility(View.GONE);
                        ll_caozuo_staus.setVisibility(View.GONE);
                    }else{
                        rl_server.setVisibility(View.VISIBLE);
                        ll_caozuo_staus.setVisibility(View.VISIBLE);
                    }
                    break;
                case 400:           //OrderInfo已确认
                    ll_demander_progress.setVisibility(View.VISIBLE);
                    rl_demand_cancel.setVisibility(View.GONE);
                    if (uid.equals("" + demand.uid) || uid.equals(""+demand.supplier_uid)) {      //发布者或接单者
                        ll_demander_staut.setVisibility(View.VISIBLE);
                        rl_server.setVisibility(View.GONE);
                        ll_evaluation_demand.setVisibility(View.GONE);
                        ll_again_demand.setVisibility(View.GONE);
                        rl_call.setVisibility(View.VISIBLE);
                        ll_finish_demand.setVisibility(View.VISIBLE);
                        ll_caozuo_staus.setVisibility(View.VISIBLE);
                    } else {    //非发布者以及接单者
                        rl_server.setVisibility(View.GONE);
                        ll_demander_staut.setVisibility(View.GONE);
                        ll_caozuo_staus.setVisibility(View.GONE);
                    }
                    break;
                case ASSISTANT_FINISH:         //助理完成
                    rl_demand_cancel.setVisibility(View.GONE);
                    ll_demander_progress.setVisibility(View.VISIBLE);
                    // At 401 the taker is checked first and gets call only. The publisher then
                    // gets call and finish, so only the publisher can finish at this step.
                    if(uid.equals(""+demand.supplier_uid)){     //供应商
                        ll_demander_staut.setVisibility(View.VISIBLE);
                        ll_caozuo_staus.setVisibility(View.VISIBLE);
                        rl_call.setVisibility(View.VISIBLE);
                        rl_server.setVisibility(View.GONE);
                        ll_evaluation_demand.setVisibility(View.GONE);
                        ll_again_demand.setVisibility(View.GONE);
                        ll_finish_demand.setVisibility(View.GONE);
                    }else if(uid.equals(""+demand.uid)){        //发布者
                        ll_demander_staut.setVisibility(View.VISIBLE);
                        ll_caozuo_staus.setVisibility(View.VISIBLE);
                        rl_server.setVisibility(View.GONE);
                        ll_evaluation_demand.setVisibility(View.GONE);
                        ll_again_demand.setVisibility(View.GONE);
                        rl_call.setVisibility(View.VISIBLE);
                        ll_finish_demand.setVisibility(View.VISIBLE);
                    }else {     //非发布者以及接单者
                        ll_demander_staut.setVisibility(View.GONE);
                        rl_server.setVisibility(View.GONE);
                        ll_caozuo_staus.setVisibility(View.GONE);
                        ll_evaluation_demand.setVisibility(View.GONE);
                        ll_again_demand.setVisibility(View.GONE);
                        ll_finish_demand.setVisibility(View.GONE);
                    }
                    break;
                case ORDER_COMPLETED:      //OrderInfo已作成功
                    rl_demand_cancel.setVisibility(View.GONE);
                    ll_demander_progress.setVisibility(View.VISIBLE);
                    if(uid.equals(""+demand.uid)||uid.equals(""+demand.supplier_uid)){
                        // is_rated is 0 when the server sends no value (optInt default). Unrated
                        // parties see call, chat and evaluate; rated parties see chat and the
                        // order-again button.
                        if(demand.is_rated==0){     //未评论
                            ll_demander_staut.setVisibility(View.VISIBLE);
                            ll_caozuo_staus.setVisibility(View.VISIBLE);
                            rl_server.setVisibility(View.GONE);
                            rl_call.setVisibility(View.VISIBLE);
                            ll_chat.setVisibility(View.VISIBLE);
                            ll_evaluation_demand.setVisibility(View.VISIBLE);
                            ll_finish_demand.setVisibility(View.GONE);
                            ll_again_demand.setVisibility(View.GONE);
                        }else{      //已评论
                            ll_demander_staut.setVisibility(View.VISIBLE);
                            ll_caozuo_staus.setVisibility(View.VISIBLE);
                            rl_server.setVisibility(View.GONE);
                            rl_call.setVisibility(View.GONE);
                            ll_evaluation_demand.setVisibility(View.GONE);
                            ll_finish_demand.setVisibility(View.GONE);
                            ll_again_demand.setVisibility(View.VISIBLE);
                            if(uid.equals(""+demand.supplier_uid)){
                                ll_chat.setVisibility(View.VISIBLE);
                            }else{
                                ll_chat.setVisibility(View.VISIBLE);
                            }

                        }
                    }else{
                        ll_caozuo_staus.setVisibility(View.GONE);
                    }
                    break;
                case ORDER_CLOSE:             //OrderInfo已被关闭
                    // The closed and refund statuses share one layout: the cancel panel with its
                    // own text, with progress, actions and the supplier row hidden.
                    rl_demand_cancel.setVisibility(View.VISIBLE);
                    ll_demander_progress.setVisibility(View.GONE);
                    ll_caozuo_staus.setVisibility(View.GONE);
                    rl_supplier.setVisibility(View.GONE);
                    tv_demander_cancle.setText("订单已关闭");
                    break;
                case REFUNDING:      //OrderInfo正在退款
                    rl_demand_cancel.setVisibility(View.VISIBLE);
                    ll_demander_progress.setVisibility(View.GONE);
                    ll_caozuo_staus.setVisibility(View.GONE);
                    rl_supplier.setVisibility(View.GONE);
                    tv_demander_cancle.setText("申请退款中...");
                    break;
                case REFUND_SUCCESS:      //OrderInfo退款成功
                    rl_demand_cancel.setVisibility(View.VISIBLE);
                    ll_demander_progress.setVisibility(View.GONE);
                    ll_caozuo_staus.setVisibility(View.GONE);
                    rl_supplier.setVisibility(View.GONE);
                    tv_demander_cancle.setText("已退款");
                    break;
            }
        }
    }

    /**
     * Rebuilds demandInfoBean from a details response. code is read with optInt, so a response
     * without a code counts as 0 and is parsed. A non-zero code shows msg and leaves the bean
     * empty. A JSONException is caught after whatever parts were already parsed, and setDemandInfo
     * then renders what is there.
     */
    private void parseDemandInfo(String result) {
        demandInfoBean= new DemandInfoBean();
        try {
            JSONObject jsonObject=new JSONObject(result);
            int code=jsonObject.optInt("code");
            if(code==0){
                // Each of the five parts is optional. The parsers below only run for parts that
                // are present with the right JSON type.
                jsonObject=jsonObject.optJSONObject("data");
                if(jsonObject!=null){
                    JSONObject joDemand=jsonObject.optJSONObject("demand");
                    if(joDemand!=null){         //解析需求详情
                        parseDemand(joDemand);
                    }
                    JSONObject joDemander=jsonObject.optJSONObject("demander");
                    if(joDemander!=null){      //解析发布者
                        parseDemander(joDemander);
                    }
                    JSONObject joSupplier=jsonObject.optJSONObject("supplier");
                    if(joSupplier!=null){      //接单者
                        parseSupplier(joSupplier);
                    }
                    JSONArray jsonArray=jsonObject.optJSONArray("process");
                    if(jsonArray!=null){        //解析需求进度
                        parseProcess(jsonArray);
                    }
                    jsonArray=jsonObject.optJSONArray("rating");
                    if(jsonArray!=null){        //解析评论详情
                        parseRating(jsonArray);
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
     * 解析接单者详情
     * @param joSupplier
     */
    private void parseSupplier(JSONObject joSupplier) {
        // Reads the taker into the same Demander shape as the publisher. Unlike parseDemander,
        // tags stays null when the response has no tags array.
        DemandInfoBean.Demander  bean=new DemandInfoBean.Demander();
        bean.avatar=joSupplier.optString("avatar");
        bean.nickname=joSupplier.optString("nickname");
        JSONArray jsonArray=joSupplier.optJSONArray("tags");
        if(jsonArray!=null){
            bean.tags=new ArrayList<DemandInfoBean.Tags>();
            for(int i=0;i<jsonArray.length();i++){
                DemandInfoBean.Tags tags=new DemandInfoBean.Tags();
                JSONObject jsonObject=jsonArray.optJSONObject(i);
                tags.tag_id=jsonObject.optString("tag_id");
                tags.tag_name=jsonObject.optString("name");
                tags.color=jsonObject.optString("color");
                bean.tags.add(tags);
            }
        }
        demandInfoBean.supplier=bean;
    }

    /**
     * 解析评论情况
     * @param jsonArray
     */
    private void parseRating(JSONArray jsonArray) {
        // Creates a new list each call, one Rating per array entry, in server order.
        // showEvaluationInfo shows only the first two of them.
        demandInfoBean.rating=new ArrayList<>();
        for(int i=0;i<jsonArray.length();i++){
            DemandInfoBean.Rating bean=new DemandInfoBean.Rating();
            JSONObject jo=jsonArray.optJSONObject(i);
            bean.description=jo.optString("description");
            JSONArray ja=jo.optJSONArray("tags");
            if(ja!=null){  //标签集合
                bean.tags=new ArrayList<>();
                for(int j=0;j<ja.length();j++){
                    DemandInfoBean.Tags tags=new DemandInfoBean.Tags();
                    JSONObject jsonObject=ja.optJSONObject(j);
                    tags.tag_id=jsonObject.optString("tag_id");
                    tags.tag_name=jsonObject.optString("name");
                    tags.color=jsonObject.optString("color");
                    bean.tags.add(tags);
                }
            }
            demandInfoBean.rating.add(bean);
        }
    }

    /**
     * 解析状态详情
     * @param jsonArray
     */
    private void parseProcess(JSONArray jsonArray) {
        // One Process per entry. enable comes from optInt, so a missing value reads as 0 and the
        // step is drawn as not reached.
        demandInfoBean.processes=new ArrayList<>();
        for(int i=0;i<jsonArray.length();i++){
            DemandInfoBean.Process bean=new DemandInfoBean.Process();
            JSONObject jo=jsonArray.optJSONObject(i);
            bean.icon=jo.optString("icon");
            bean.name=jo.optString("name");
            bean.enable=jo.optInt("enable");
            demandInfoBean.processes.add(bean);
        }
    }

    /**
     * 解析发布者
     * @param joDemander
     */
    private void parseDemander(JSONObject joDemander) {
        // tags is always a list, empty when the response has none, so mDemandTagAdapter always
        // receives a list.
        DemandInfoBean.Demander bean=new DemandInfoBean.Demander();
        bean.avatar=joDemander.optString("avatar");
        bean.nickname=joDemander.optString("nickname");
        JSONArray jsonArray=joDemander.optJSONArray("tags");
        bean.tags=new ArrayList<DemandInfoBean.Tags>();
        if(jsonArray!=null){
            for(int i=0;i<jsonArray.length();i++){
                DemandInfoBean.Tags tags=new DemandInfoBean.Tags();
                JSONObject jsonObject=jsonArray.optJSONObject(i);
                tags.tag_id=jsonObject.optString("tag_id");
                tags.tag_name=jsonObject.optString("name");
                tags.color=jsonObject.optString("color");
                bean.tags.add(tags);
            }
        }
        demandInfoBean.demander=bean;
    }

    /**
     * 解析需求详情
     * @param jsonObject
     */
    private void parseDemand(JSONObject jsonObject) {
        // Copies the order fields. Numbers come from optInt (0 when absent) and ids and times stay
        // strings (empty when absent). Besides filling the bean, it reports the status to
        // SomeDrawable, publishes the picture list, and resolves the chat conversation for the
        // unread badge.
        DemandInfoBean.Demand bean=new DemandInfoBean.Demand();
        bean.address=jsonObject.optString("address");
        bean.complete_time=jsonObject.optString("complete_time");
        bean.createtime=jsonObject.optString("createtime");
        bean.demand_message=jsonObject.optString("demand_message");
        bean.demand_order_no=jsonObject.optString("demand_order_no");
        bean.expire_time=jsonObject.optString("expire_time");
        bean.finish_time=jsonObject.optString("finish_time");
        bean.keyword=jsonObject.optString("keyword");
        bean.latitude=jsonObject.optString("latitude");
        bean.longitude=jsonObject.optString("longitude");
        bean.prepaid_fee=jsonObject.optString("prepaid_fee");
        bean.service_scope=jsonObject.optString("service_scope");
        bean.start_time=jsonObject.optString("start_time");
        bean.expire_time=jsonObject.optString("expire_time");
        bean.std_keyword=jsonObject.optString("std_keyword");
        bean.tip_fee=jsonObject.optString("tip_fee");
        bean.type=jsonObject.optInt("type");
        bean.status=jsonObject.optInt("status");
        // Runs during parsing, before anything is rendered, and passes the list position from the
        // intent along with the new status.
        SomeDrawable.upDataTaskStaut(position,bean.status);
        bean.supplier_role=jsonObject.optInt("supplier_role");
        bean.supplier_uid=jsonObject.optString("supplier_uid");
        bean.uid=jsonObject.optString("uid");
        bean.is_rated=jsonObject.optInt("is_rated");
        bean.call_phone=jsonObject.optString("call_phone");
        bean.pay_type_desc=jsonObject.optString("pay_type_desc");
        bean.expire_time_desc=jsonObject.optString("expire_time_desc");
        // Only a real array replaces the picture lists; each entry is read with optString, so
        // non-string entries become their string form or "".
        JSONArray ja=jsonObject.optJSONArray("pics") ;
        if(ja!=null){
            bean.pics=new ArrayList<>();
            for(int i=0;i<ja.length();i++) {
                bean.pics.add(ja.optString(i));
            }
            picsPhoto=bean.pics;
        }
        // optString gives "" for a missing supplier_uid, so this branch means the order has a
        // taker. Example: uid "12", order uid "12", supplier_uid "34" sets fromUid to "34". Any
        // other viewer gets the publisher's id "12".
        if(!TextUtils.isEmpty(""+bean.supplier_uid)){
            if(uid==null||TextUtils.isEmpty(uid)){
                uid=RequesCode.getUid();
            }
            if(uid.equals(""+bean.uid)){
                fromUid= ""+bean.supplier_uid;
            }else{
                fromUid=""+bean.uid;
            }
            // The conversation comes from the chat SDK's chat manager by the partner's id, and the
            // badge is updated right away.
            conversation= EMClient.getInstance().chatManager().getConversation(fromUid);
            updataUnRead();
        }else{
            fromUid="";
        }
        demandInfoBean.demand=bean;
    }

    /**
     * 需求详情数据
     */
    public static class DemandInfoBean{
        Demand demand;
        Demander demander;
        /**
         * The taker reuses the Demander shape (avatar, nickname, tags).
         */
        Demander supplier;
        ArrayList<Process> processes;
        ArrayList<Rating> rating;
        public static class Demander{
            public String avatar;
            public String nickname;
            public ArrayList<Tags> tags;
        }
        /**
         * One tag on a user or a rating. equals and hashCode use tag_id and tag_name only, so two
         * tags that differ only in color compare equal and hash the same. toString also prints
         * color.
         */
        public static class Tags{
            public String tag_id;
            public String tag_name;
            public String color;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Tags tags = (Tags) o;
                return (tag_id != null ? tag_id.equals(tags.tag_id) : tags.tag_id == null) && (tag_name != null ? tag_name.equals(tags.tag_name) : tags.tag_name == null);
            }

            @Override
            public int hashCode() {
                int result = tag_id != null ? tag_id.hashCode() : 0;
                // 31-based combination of the same two fields that equals checks, so equal tags
                // always have equal hashes; a null field adds 0.
                result = 31 * result + (tag_name != null ? tag_name.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                return "Tags{" +
                        "tag_id='" + tag_id + '\'' +
                        ", tag_name='" + tag_name + '\'' +
                        ", color='" + color + '\'' +
                        '}';
            }
        }
        public static class Demand{        //需求详情
            public String address;
            public String complete_time;
            public String createtime;
            public String demand_message;
            public String demand_order_no;
            public String expire_time;
            public String finish_time;
            public String keyword;
            public String latitude;
            public String longitude;
            public String prepaid_fee;
            public String service_scope;
            public String start_time;
            public String expire_time_desc;
            public String std_keyword;
            public String tip_fee;
            public int type;
            /**
             * Order status code that showStausInfo and showPupwindow switch on.
             */
            public int status;
            public int supplier_role;
            public String supplier_uid;
            public String uid;
            public String call_phone;
            public String pay_type_desc;
            /**
             * 0 means not rated yet, which shows the evaluate button for a completed order.
             */
            public int is_rated;
            public ArrayList<String> pics;
        }
        public static class Process{

            public String icon;
            public String name;
            /**
             * 1 marks the step as reached; any other value is drawn as pending.
             */
            public int enable;

        }
        public static class Rating{
            public String description;
            public ArrayList<Tags> tags;
        }
    }
    private ChatDatabase database;

    /**
     * 按钮点击监听事件
     */
    private View.OnClickListener mOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.rl_server:    //确认服务
                    confirServer();
                    break;
                case R.id.ll_chat:      //发起聊天
                    withChat();
                    break;
                case R.id.rl_call:      //打电话
                    withCall();
                    break;
                case R.id.ll_finish_demand:     //确认完成
                    confirmFinish();
                    break;
                case R.id.ll_evaluation_demand:     //评分点击
                    startComment();
                    break;
                case R.id.ll_again_demand:      //继续开启该任务
                    aginOneDemand();
                    break;
                case R.id.ll_orgamana_pup_share:        //分享
                    // shareBean is null if the share response has not arrived yet; IosShare gets
                    // it as it is.
                    new IosShare(DemandDetailsActivity.this,shareBean);
                    hidePopuWindow();
                    break;
                case R.id.ll_orgamana_pup_stop:     //取消服务
                  stopServer();
                    hidePopuWindow();
                    break;
                case R.id.ll_orgamana_pup_close:        //关闭该项目
                    closeDemand();
                    hidePopuWindow();
                    break;
                case R.id.ll_orgamana_pup_complaints:       //投诉
                    // The complaint screen gets this screen's order number under
                    // "DEMAND_ORDER_NO".
                    Intent intent=new Intent(DemandDetailsActivity.this,ComplaintActivity.class);
                    intent.putExtra("DEMAND_ORDER_NO",order_no);
                    startActivity(intent);
                    hidePopuWindow();
                    hidePopuWindow();
                    break;
                case R.id.iv_back:      //返回
                    finish();
                    break;
                case R.id.iv_demand_info:       //里面的内容点击
                    showPupwindow();          //显示下拉框
                    break;
            }
        }
    };

    /**
     * 确认帮忙，未绑定手机号时先去绑定
     */
    private void confirServer(){
        // With a bound phone, confirming sends the grab request with the shared map, logs an
        // analytics event and shows progress. The grab response then opens the chat. Without a
        // phone, the user is sent to bind one first.
        if(phone!=null&&!TextUtils.isEmpty(phone)){
            new AlertDialog(this).builder().setTitle("确认帮忙")
                    .setMsg("对方眼巴巴的等着您出现，确认后请尽快帮忙哦！")
                    .setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mNetUtils.requestHttpClient("https://api.demo.example/demand/order/grab-order", map);
                            MobclickAgent.onEvent(DemandDetailsActivity.this, "TaskWannaHelp");
                            SomeDrawable.showProgress(DemandDetailsActivity.this);
                        }
                    }).setNegativeButton("算了", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        }else {
            confirPhone();
        }

    }

    /**
     * Starts LoginActivity in binding mode ("bingp_hone" true) for a result. onActivityResult
     * picks up the phone under REQUESTPHONE; cancelling leaves phone empty.
     */
    private void confirPhone() {
        new AlertDialog(this).builder().setTitle("绑定手机号")
                .setMsg("为了方便对方联系您，发布悬赏任务需要先绑定手机号")
                .setPositiveButton("去绑定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(DemandDetailsActivity.this, LoginActivity.class);
                        intent.putExtra("bingp_hone",true);
                        startActivityForResult(intent, REQUESTPHONE);
                    }
                }).setNegativeButton("再看看", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();
    }

    /**
     * 关闭项目
     */
    private void closeDemand() {
        // At status 400 only the publisher gets a sheet. It offers to open the chat first, or to
        // send the close request. At 300 the sheet only confirms the close. Any other status shows
        // nothing. A successful close finishes the screen through the response handler.
        if (currStautCode == 400 && demandInfoBean.demand != null && uid.equals("" + demandInfoBean.demand.uid)) {
            new ActionSheetDialog(this).builder().setTitle("请联系对方告知你想要关闭订单哦~")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addSheetItem("联系对方", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            withChat();
                        }
                    })
                    .addSheetItem("联系过了，取消服务", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    mNetUtils.requestHttpClient("https://api.demo.example/demand/order/close", map);
                                    SomeDrawable.showProgress(DemandDetailsActivity.this);
                                }})
                    .show();
        } else if (currStautCode == 300) {
            new ActionSheetDialog(this).builder().setTitle("在等一会马上就有人来帮忙了")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addSheetItem("确认取消", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    mNetUtils.requestHttpClient("https://api.demo.example/demand/order/close", map);
                                    SomeDrawable.showProgress(DemandDetailsActivity.this);
                                }})
                    .show();
        }
    }


    /**
     * 中断服务
     */
    private void stopServer(){
        // Offers a phone call to the other party, or sending the cancel request. The status is not
        // checked here; the popup shows this item only to the taker at 400. A successful cancel
        // finishes the screen.
        new ActionSheetDialog(this).builder().setTitle("请联系对方告知你想要取消服务哦~")
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("联系对方", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        withCall();
                    }
                })
                .addSheetItem("联系过了，取消服务", ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                mNetUtils.requestHttpClient("https://api.demo.example/demand/order/cancel", map);
                                SomeDrawable.showProgress(DemandDetailsActivity.this);
                            }})
                .show();
    }



    /**
     * 显示里面内容下拉框
     */
    private void showPupwindow() {
        // Built once at 196dp wide and reused until hidePopuWindow drops it. Losing focus
        // dismisses it without dropping it.
        if (myPopupWindow == null) {
            myPopupWindow = new MyPopupWindow(this,
                    mOnClickListener, CommonUtils.dip2px(this, 196), LinearLayout.LayoutParams.WRAP_CONTENT);
            myPopupWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        myPopupWindow.dismiss();
                    }
                }
            });
        }

        // Sets the close, complaint and stop items for the current status and role. Example: at
        // 400 with uid equal to supplier_uid, complaint and stop show and close is hidden. At 404
        // all three are hidden.
        switch (currStautCode) {
            case 300:      //OrderInfo已发布
                // uid is read again when it is empty, because the comparison below would otherwise
                // match nothing.
                if (uid == null || TextUtils.isEmpty(uid)) {
                    uid = RequesCode.getUid();
                }
                if (demandInfoBean.demand != null && uid.equals("" + demandInfoBean.demand.uid)) {
                    myPopupWindow.mLlCloseDemand.setVisibility(View.VISIBLE);
                } else {
                    myPopupWindow.mLlCloseDemand.setVisibility(View.GONE);
                }
                myPopupWindow.mLlComplaints.setVisibility(View.GONE);
                myPopupWindow.mLlStopServer.setVisibility(View.GONE);
                break;
            case 400:           //OrderInfo已确认

                // Without a parsed demand, the 400 case leaves all three items as they were.
                if (demandInfoBean.demand != null) {
                    if (uid == null || TextUtils.isEmpty(uid)) {
                        uid = RequesCode.getUid();
                    }
                    if (uid.equals("" + demandInfoBean.demand.uid)) {      //是发布者
                        myPopupWindow.mLlCloseDemand.setVisibility(View.VISIBLE);
                        myPopupWindow.mLlComplaints.setVisibility(View.VISIBLE);
                        myPopupWindow.mLlStopServer.setVisibility(View.GONE);
                    } else {    //非发布者
                        if(uid.equals(""+demandInfoBean.demand.supplier_uid)){
                            myPopupWindow.mLlCloseDemand.setVisibility(View.GONE);
                            myPopupWindow.mLlComplaints.setVisibility(View.VISIBLE);
                            myPopupWindow.mLlStopServer.setVisibility(View.VISIBLE);
                        }else{
                            myPopupWindow.mLlCloseDemand.setVisibility(View.GONE);
                            myPopupWindow.mLlComplaints.setVisibility(View.GONE);
                            myPopupWindow.mLlStopServer.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ASSISTANT_FINISH:         //助理完成
            // These four statuses share one rule: the publisher and the taker may only complain,
            // and anyone else sees none of the three items.
            case ORDER_COMPLETED:      //OrderInfo已作成功
            case REFUNDING:      //OrderInfo正在退款
            case REFUND_SUCCESS:      //OrderInfo退款成功
                if(demandInfoBean.demand!=null){
                    if (uid == null || TextUtils.isEmpty(uid)) {
                        uid = RequesCode.getUid();
                    }
                    if (uid.equals("" + demandInfoBean.demand.uid)||uid.equals(""+demandInfoBean.demand.supplier_uid)) {      //发布者或接单者
                        myPopupWindow.mLlCloseDemand.setVisibility(View.GONE);
                        myPopupWindow.mLlComplaints.setVisibility(View.VISIBLE);
                        myPopupWindow.mLlStopServer.setVisibility(View.GONE);
                    } else {    //非发布者以及接单者
                        myPopupWindow.mLlCloseDemand.setVisibility(View.GONE);
                        myPopupWindow.mLlComplaints.setVisibility(View.GONE);
                        myPopupWindow.mLlStopServer.setVisibility(View.GONE);
                    }
                }


                break;
            case ORDER_CLOSE:             //OrderInfo已被关闭
                myPopupWindow.mLlCloseDemand.setVisibility(View.GONE);
                myPopupWindow.mLlComplaints.setVisibility(View.GONE);
                myPopupWindow.mLlStopServer.setVisibility(View.GONE);
                break;
        }
        // Focusable so the focus listener above can dismiss it, then shown right below the info
        // icon with no offset.
        myPopupWindow.setFocusable(true);
        myPopupWindow.showAsDropDown(iv_demand_info, -CommonUtils.dip2px(this, 0), 0);
        myPopupWindow.update();
    }


    /**
     * 再来一个
     * 重新开启该任务
     */
    private void aginOneDemand() {
        // The publisher is sent to the publish screen. For any user this screen then finishes, as
        // long as order data is loaded; without it, only an error toast shows.
        if(demandInfoBean!=null&&demandInfoBean.demand!=null){
            if(uid==null||TextUtils.isEmpty(uid)){
                uid=RequesCode.getUid();
            }
            if(uid.equals(""+demandInfoBean.demand.uid)){
                Intent intent=new Intent(this,DemandPublishActivity.class);
                startActivity(intent);
            }else if(uid.equals(""+demandInfoBean.demand.supplier_uid)){
            }
            finish();
        }else{
            T.showCenter("出错了");
        }
    }

    /**
     * 开启评论
     */
    private void startComment() {
        // The comment screen gets the order number and a role flag: 1 when the current uid is the
        // publisher, 2 for anyone else. The finish response also calls this after a successful
        // finish.
        if(demandInfoBean!=null&&demandInfoBean.demand!=null){
            Intent intent=new Intent(this,CommentsActivity.class);
            intent.putExtra("ORDER_NO",order_no);
            if(uid.equals(""+demandInfoBean.demand.uid)){       //是发布者
                intent.putExtra("DEMANE_TYOE",1);
            }else{
                intent.putExtra("DEMANE_TYOE",2);
            }
            startActivity(intent);
        }else{
            T.showCenter("出错了");
        }
    }

    /**
     * 隐藏下拉框
     */
    private void hidePopuWindow() {
        // Dismisses the popup and drops it. The next showPupwindow builds a new window and
        // attaches the focus listener again.
        if(myPopupWindow!=null){
            myPopupWindow.dismiss();
            myPopupWindow=null;
        }
    }

    /**
     * 确认完成
     */
    private void confirmFinish(){
        // The publisher sends the finish request, whose success opens the comment screen. The
        // taker sends confirm-complete, whose success reloads the details. Anyone else gets no
        // dialog.
        if(demandInfoBean!=null&&demandInfoBean.demand!=null){
            if(uid.equals(""+demandInfoBean.demand.uid)){       //发布者
                new AlertDialog(this).builder()
                        .setMsg("确认完成后\n请记得按照约定奉上回赠哦~")
                        .setPositiveButton("确认",new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MobclickAgent.onEvent(DemandDetailsActivity.this, "TaskDone");
                                mNetUtils.requestHttpClient("https://api.demo.example/demand/order/finish",map);
                                SomeDrawable.showProgress(DemandDetailsActivity.this);
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            }else if(uid.equals(""+demandInfoBean.demand.supplier_uid)){        //供应商
                new AlertDialog(this).builder()
                        .setMsg("确认完成\n完成后对方将接收到通知，请确认你已经完成哦").setPositiveButton("确认",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(DemandDetailsActivity.this, "TaskUserDone");
                        mNetUtils.requestHttpClient("https://api.demo.example/demand/order/confirm-complete",map);
                        SomeDrawable.showProgress(DemandDetailsActivity.this);
                    }
                }).setNegativeButton("还没有", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                        .show();
            }
        }else{
            T.showCenter("出错了");
        }
    }

    /**
     * 打电话（联系对方）
     */
    private void withCall(){
        // The sheet item shows the order's call_phone, and tapping it starts ACTION_CALL with a
        // tel: uri. ACTION_CALL dials right away on Android rather than opening the dialer, and
        // needs the call-phone permission to do so.
        if(demandInfoBean!=null&&demandInfoBean.demand!=null){
            new ActionSheetDialog(DemandDetailsActivity.this).builder()
                    .setTitle("您确认拨打对方电话")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addSheetItem("拨打" + demandInfoBean.demand.call_phone, ActionSheetDialog.SheetItemColor.Back, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + demandInfoBean.demand.call_phone));
                                    MobclickAgent.onEvent(DemandDetailsActivity.this, "TaskContact");
                                    startActivity(intent);
                                }
                            }
                    ).show();
        }else{
            T.showCenter("出错了");
        }
    }


    /**
     * 跳转至聊天界面
     */
    private void withChat(){
        // The chat partner is the taker when the current user published the order, otherwise the
        // publisher. FROMSOURCE false is passed to SingleChatActivity with that id.
        if(demandInfoBean!=null&&demandInfoBean.demand!=null) {
            String chatUid;
            if (uid.equals("" + demandInfoBean.demand.uid)) {     //发布者
                chatUid="" + demandInfoBean.demand.supplier_uid;
            } else {
                chatUid="" + demandInfoBean.demand.uid;
            }
            Intent intent = new Intent(this, SingleChatActivity.class);
            intent.putExtra("userId", chatUid);
            intent.putExtra("FROMSOURCE",false);
            MobclickAgent.onEvent(this, "TaskIM");
            startActivity(intent);
        }else{
            T.showCenter("出错了");
        }
    }

    /**
     * 网络请求回调方法
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener=new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url,int code) {
            DemandDetailsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if("https://api.demo.example/demand/order/info".equals(url)){         //需求详情
                        // Parse and render run in this order because setDemandInfo reads the bean
                        // that parseDemandInfo just replaced.
                        parseDemandInfo(result);
                        setDemandInfo();
                        if(isRefresh){
                            isRefresh=false;
                            mRecyclerView.refreshComplete();
                        }else {
                            SomeDrawable.dismissProgress(DemandDetailsActivity.this);
                        }
                    }else if("https://api.demo.example/demand/order/grab-order".equals(url)){          //确认服务
                        SomeDrawable.dismissProgress(DemandDetailsActivity.this);
                        try {
                            JSONObject jo = new JSONObject(result);
                            int errorCode = jo.optInt("code");
                            if (errorCode == 0) {
                                jo = jo.optJSONObject("data");
                                // A successful grab needs both the demand and the demander parsed.
                                // The publisher's avatar and nickname are stored in the local chat
                                // table keyed by the publisher's uid, inserted when missing and
                                // updated otherwise. A card built from the response data is then
                                // sent to the publisher, and the chat opens.
                                if (jo != null&&demandInfoBean!=null&&demandInfoBean.demand!=null&&demandInfoBean.demander!=null) {
                                    jo.optString("item_type");
                                    ChatInfoBean bean=database.selecttable(""+demandInfoBean.demand.uid);
                                    if(bean==null){
                                        ChatInfoBean newBean=new ChatInfoBean();
                                        newBean.uid=""+demandInfoBean.demand.uid;
                                        newBean.picUrl=demandInfoBean.demander.avatar;
                                        newBean.nickName=demandInfoBean.demander.nickname;
                                        database.insert(newBean);
                                    }else{
                                        bean.picUrl=demandInfoBean.demander.avatar;
                                        bean.nickName=demandInfoBean.demander.nickname;
                                        database.updatatable(bean);
                                    }
                                    ChatEvent.sendCardJsonObject(""+demandInfoBean.demand.uid,jo);
                                    withChat();
                                }
                            } else {
                                // A refused grab shows the reason and reloads the details, so the
                                // buttons match the order's current status.
                                T.showCenter(jo.optString("msg"));
                                mNetUtils.requestHttpClient("https://api.demo.example/demand/order/info",map);
                                SomeDrawable.showProgress(DemandDetailsActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if("https://api.demo.example/demand/order/confirm-complete".equals(url)){       //接单者确认完成
                        SomeDrawable.dismissProgress(DemandDetailsActivity.this);
                        try {
                            JSONObject jsonObject=new JSONObject(result);
                            if(jsonObject!=null){
                                int errorCode=jsonObject.optInt("code");
                                if(errorCode==0){       //成功返回
                                    // A successful confirm-complete reloads the details so the
                                    // status and buttons move on.
                                    mNetUtils.requestHttpClient("https://api.demo.example/demand/order/info",map);
                                    SomeDrawable.showProgress(DemandDetailsActivity.this);
                                }else{
                                    T.showCenter(jsonObject.optString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if("https://api.demo.example/demand/order/finish".equals(url)){         //任务完成
                        SomeDrawable.dismissProgress(DemandDetailsActivity.this);
                        try {
                            JSONObject jsonObject=new JSONObject(result);
                            if(jsonObject!=null){
                                int errorCode=jsonObject.optInt("code");
                                if(errorCode==0){
                                    // The publisher finished the order, so the rating screen opens
                                    // next.
                                    startComment();
                                }else{
                                    T.showCenter(jsonObject.optString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if("https://api.demo.example/demand/order/cancel".equals(url)){          //中断服务
                        SomeDrawable.dismissProgress(DemandDetailsActivity.this);
                        try {
                            JSONObject jsonObject=new JSONObject(result);
                            if(jsonObject!=null){
                                int errorCode=jsonObject.optInt("code");
                                if(errorCode==0){
                                    // A successful cancel finishes the screen; otherwise the
                                    // server's msg is shown.
                                    finish();
                                    if(rewardDetailBean!=null){
                                        rewardDetailBean.status=300;
                                    }
                                }else{
                                    T.showCenter(jsonObject.optString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if("https://api.demo.example/demand/order/close".equals(url)){           //关闭需求
                        // The screen closes once the close is accepted; a refusal shows the
                        // server's msg and the screen stays.
                        SomeDrawable.dismissProgress(DemandDetailsActivity.this);
                        try {
                            JSONObject jsonObject=new JSONObject(result);
                            if(jsonObject.optInt("code")==0){
                                finish();
                            }else{
                                T.showCenter(jsonObject.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if("https://api.demo.example/demand/share".equals(url)){           //分享
                        // The share request shows no dialog of its own, so nothing is dismissed
                        // here. A non-zero code or missing data leaves shareBean as it was.
                        try {
                            JSONObject jsonObject=new JSONObject(result);
                            if(jsonObject!=null){
                                int errorCode=jsonObject.optInt("code");
                                if(errorCode==0){
                                    jsonObject=jsonObject.optJSONObject("data");
                                    if(jsonObject!=null){
                                        shareBean=new ShareBean();
                                        shareBean.title =jsonObject.optString("title");
                                        shareBean.brief = jsonObject.optString("brief");
                                        shareBean.url = jsonObject.optString("url");
                                        shareBean.icon =  jsonObject.optString("icon");
                                        shareBean.timelineContent=jsonObject.optString("timelineContent");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if("https://api.demo.example/user/setting".equals(url)){     //获取用户信息
                        // parseUserInfo writes the cache when code is 0; the raw text is also kept
                        // in userInfo either way.
                        parseUserInfo(result);
                        userInfo=result;
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            // A failed request ends the progress dialog, and a failed pull-to-refresh its header.
            SomeDrawable.dismissProgress(DemandDetailsActivity.this);
            // Ends a pull-to-refresh only when one is running, and clears the flag so the next
            // details response dismisses the dialog again.
            if(isRefresh){
                isRefresh=false;
                mRecyclerView.refreshComplete();
            }
        }
    };

    /**
     * Feeds the picture grid from picsData, which is read on every call. A null list gives 0
     * cells. Every item reports id 0; the grid click uses the position instead.
     */
    class PicAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return picsData==null?0:picsData.size();
        }

        @Override
        public String getItem(int position) {
            return picsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell and the holder stored in its tag. The image is still loaded
            // on every bind, so a reused cell shows the url for its new position.
            ViewHolder  viewHolder=null;
            if(convertView==null){
                viewHolder=new ViewHolder();
                convertView=View.inflate(DemandDetailsActivity.this,R.layout.item_demand_pic,null);
                viewHolder.iv_demand_pic= (ImageView)convertView.findViewById(R.id.iv_demand_pic);
                convertView.setTag(viewHolder);
            }else{
                viewHolder= (ViewHolder) convertView.getTag();
            }
            String url=getItem(position);
            MyUniversalCache.displayImage(url,viewHolder.iv_demand_pic);
            return convertView;
        }
    }
    /**
     * Caches the cell's image view so recycled cells skip the findViewById lookup.
     */
    class ViewHolder{
        ImageView iv_demand_pic;
    }
}
