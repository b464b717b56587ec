/*
 * Shows one reward order's counterpart, message and tip, and either collects a new rating for it
 * or displays the rating already given. onCreate sends an order-info request, and its reply fills
 * demandInfoBean through the parse methods. showData then branches on demand.is_rated: unrated
 * orders fetch the optional tags, and rated ones fetch the stored rating. Replies from mNetUtils
 * come back through mOnResponseNetFinishListener, which matches on the request URL and runs its
 * work on the UI thread. The user's image choice sets score, tag taps rebuild tagIds, and
 * commitComment posts both with the order number, closing the screen when the server answers code
 * 0.
 */
package com.teldelor.weixiao.ui.reward;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hhl.library.FlowTagLayout;
import com.hhl.library.OnTagSelectListener;
import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.tag.TagAfterAdapter;
import com.teldelor.weixiao.adapter.tag.TagOptiinalAdapter;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request URLs are written inline, and the response listener matches them by string equality, so a
 * request URL and its branch in the listener must be changed together.
 */
public class CommentsActivity extends BaseActivity implements RequesPath {
    private ImageView iv_backe, iv_geili, iv_chaping, iv_usericon;
    private TextView tv_finish, tv_name, tv_content, tv_money, tv_prompt;
    /**
     * token and uid are read once in initData, and order_no comes from the ORDER_NO intent extra;
     * supplier and demander hold the tip strings from the optional-tags reply, which updataTag
     * puts in tv_prompt.
     */
    private String token, uid, order_no, supplier, demander;
    private DemandDetailsActivity.DemandInfoBean demandInfoBean;
    private NetUtils mNetUtils;
    private FlowTagLayout ft_comments_tags, ft_comments_tags_after;
    /**
     * Null until iv_geili or iv_chaping is tapped, then "5" or "1"; commitComment refuses to send
     * while it is empty.
     */
    private String score;
    /**
     * demanderTag and supplierTag collect the optional tags, and the optional-tags reply appends
     * to them; TagAfter is rebuilt by pareseRatingShow for the already-rated view.
     */
    ArrayList<DemandDetailsActivity.DemandInfoBean.Tags> demanderTag, supplierTag, TagAfter;
    /**
     * Holds the tag_id values of the currently selected optional tags; the select listener clears
     * and refills it on each change, so it mirrors the selection instead of accumulating taps.
     */
    private ArrayList<String> tagIds;
    public static final int DEMANDER_INFO = 1;
    public static final int SUPPLIER_INFO = 2;
    private TagOptiinalAdapter<DemandDetailsActivity.DemandInfoBean.Tags> mCommentsTagAdapter;
    private TagAfterAdapter<DemandDetailsActivity.DemandInfoBean.Tags> mCommentsTagAfterAdapter;
    /**
     * Shared click handler for the back arrow, the finish text and the two rating images; the
     * images act as a pair, where selecting one deselects the other.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_geili:
                    iv_chaping.setSelected(false);
                    iv_geili.setSelected(true);
                    score = "5";
                    break;
                case R.id.iv_chaping:
                    iv_chaping.setSelected(true);
                    iv_geili.setSelected(false);
                    score = "1";
                    break;
                case R.id.iv_back:
                    finish();
                    break;
                case R.id.tv_finsh:
                    //完成
                    commitComment();
                    break;
            }
        }
    };

    /**
     * Checks that a score was picked, then builds the common parameter map from SetPublicParam and
     * adds order_no, score and the selected tag ids before posting; the reply lands in the
     * rating/store branch of the response listener.
     */
    private void commitComment() {
        if (TextUtils.isEmpty(score)) {
            T.showCenter("请选择一个评价");
        } else {
            HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam
                    (CommentsActivity.this, token);
            map.put("order_no", order_no);
            map.put("score", score);
            // Joins tagIds with commas: ["3","7","9"] gives "3,7,9", a single id gives just that
            // id, and no selection sends an empty string, so tags are optional.
            String tag = "";
            for (int i = 0; i < tagIds.size(); i++) {
                if (i == 0) {
                    tag += tagIds.get(0);
                } else {
                    tag = tag + "," + tagIds.get(i);
                }
            }
            map.put("tag_ids", tag);
            // Sent with checkinterface, while the other three requests here use requestHttpClient.
            mNetUtils.checkinterface("https://api.rewardapp.example/demand/rating/store", map);
            // This progress is dismissed by the rating/store branch or by onResponseFailure.
            SomeDrawable.showProgress(CommentsActivity.this);
        }
    }

    /**
     * Routes each reply by comparing url with the four literal request URLs; a URL that matches
     * none of them gets no handling.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, final int code) {
            // Posted with runOnUiThread so the view and adapter updates happen on the main thread,
            // whatever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Optional-tags reply: code 0 is success, extra.tips carries the two prompt
                    // strings, and data carries a demander list and a supplier list of tags; only
                    // the supplier entries keep a color.
                    if ("https://api.rewardapp.example/demand/rating/optional-tags".equals(url)) {
                        SomeDrawable.dismissProgress(CommentsActivity.this);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int errorCode = jsonObject.optInt("code");
                            if (errorCode == 0) {
                                JSONObject js = jsonObject.optJSONObject("extra");
                                if (js != null) {
                                    js = js.optJSONObject("tips");
                                    if (js != null) {
                                        demander = js.optString("demander");//提示
                                        supplier = js.optString("supplier");//提示
                                    }
                                }
                                JSONObject json = jsonObject.optJSONObject("data");
                                if (json != null) {
                                    JSONArray jsonArray = json.optJSONArray("demander");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            DemandDetailsActivity.DemandInfoBean.Tags tags = new
                                                    DemandDetailsActivity.DemandInfoBean.Tags();
                                            JSONObject jo = jsonArray.optJSONObject(i);
                                            tags.tag_name = jo.optString("name");
                                            tags.tag_id = jo.optString("tag_id");
                                            demanderTag.add(tags);
                                        }
                                    }
                                    jsonArray = json.optJSONArray("supplier");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            DemandDetailsActivity.DemandInfoBean.Tags tags = new
                                                    DemandDetailsActivity.DemandInfoBean.Tags();
                                            JSONObject jo = jsonArray.optJSONObject(i);
                                            tags.tag_name = jo.optString("name");
                                            tags.tag_id = jo.optString("tag_id");
                                            tags.color = jo.optString("color");
                                            supplierTag.add(tags);
                                        }
                                    }
                                    // Refreshes after both lists are filled, so updataTag can pick
                                    // the list that matches the current user's side of the order.
                                    updataTag();  //刷新显示标签
                                }
                            } else {
                                // A non-zero code shows the server's msg text and leaves the tag
                                // lists untouched.
                                T.showCenter(jsonObject.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("https://api.rewardapp.example/demand/order/info".equals(url)) {
                        //需求详情
                        // The progress from initData ends here; showData shows it again for the
                        // request it sends.
                        SomeDrawable.dismissProgress(CommentsActivity.this);
                        // parseDemandInfo must run first, because showData and updataTag both read
                        // demandInfoBean.demand, and updataTag returns early while it is null.
                        parseDemandInfo(result);
                        showData();  //显示数据
                        updataTag();
                    } else if ("https://api.rewardapp.example/demand/rating/store".equals(url)) {
                        //提交评价
                        SomeDrawable.dismissProgress(CommentsActivity.this);
                        try {
                            JSONObject jo = new JSONObject(result);
                            int errorCode = jo.optInt("code");
                            if (errorCode == 0) {
                                // Code 0 closes the screen; any other code keeps it open and shows
                                // the server's msg, so the user can tap finish again.
                                finish();
                            } else {
                                T.showCenter(jo.optString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("https://api.rewardapp.example/demand/rating/show".equals(url)) {
                        SomeDrawable.dismissProgress(CommentsActivity.this);
                        // The stored rating is parsed and shown in the already-rated layout that
                        // showData made visible before sending this request.
                        pareseRatingShow(result);
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            // A failure only dismisses the progress, for each of the four requests; no message is
            // shown and no state is reset, so after a failed store the chosen score and tags stay
            // in place for another tap on finish.
            SomeDrawable.dismissProgress(CommentsActivity.this);
        }
    };

    /**
     * 解析 rating/show 的返回
     */
    private void pareseRatingShow(String result) {
        // Turns the stored rating into a read-only view: the matching image, a fixed prompt in
        // tv_prompt, and the saved tags in the after-rating adapter.
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject == null) {
                return;
            }
            int code = jsonObject.optInt("code");
            if (code == 0) {
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    // Scores above 2 map to iv_geili and the rest to iv_chaping: a stored 5
                    // selects iv_geili, while 2 or 1 selects iv_chaping. The chosen image is
                    // disabled so taps do not change it.
                    if (jsonObject.optInt("score") > 2) {
                        iv_geili.setSelected(true);
                        iv_geili.setEnabled(false);
                        iv_geili.setVisibility(View.VISIBLE);
                    } else {
                        iv_chaping.setSelected(true);
                        iv_chaping.setEnabled(false);
                        iv_chaping.setVisibility(View.VISIBLE);
                    }
                    tv_prompt.setText("评价过Ta了，你对Ta的印象是");
                    JSONArray jsonArray = jsonObject.optJSONArray("tags");
                    // A missing or empty tags array leaves the after-rating adapter as it was;
                    // otherwise TagAfter is rebuilt and replaces the adapter's contents.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        TagAfter = new ArrayList<DemandDetailsActivity.DemandInfoBean.Tags>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            DemandDetailsActivity.DemandInfoBean.Tags tags = new DemandDetailsActivity
                                    .DemandInfoBean.Tags();
                            JSONObject jo = jsonArray.optJSONObject(i);
                            // A null entry still adds an empty Tags object, so list positions stay
                            // aligned with the array.
                            if (jo != null) {
                                tags.color = jo.optString("color");
                                tags.tag_name = jo.optString("name");
                                tags.tag_id = jo.optString("tag_id");
                            }
                            TagAfter.add(tags);
                        }
                        mCommentsTagAfterAdapter.clearAndAddAll(TagAfter);
                    }
                }

            } else {
                T.showCenter(jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from demandInfoBean, then starts the second request, whose kind depends on
     * demand.is_rated; when demand is null only the name and avatar step can run.
     */
    private void showData() {
        if (demandInfoBean != null) {
            if (demandInfoBean.demander != null) {
                // When the current user posted the demand, the counterpart is the supplier, so the
                // supplier's nickname and avatar are shown; otherwise the demander's are shown.
                if (demandInfoBean.demand.uid.equals(RequesCode.getUid())) {
                    tv_name.setText(demandInfoBean.supplier.nickname);
                    MyUniversalCache.displayImage(demandInfoBean.supplier.avatar, iv_usericon);
                } else {
                    tv_name.setText(demandInfoBean.demander.nickname);
                    MyUniversalCache.displayImage(demandInfoBean.demander.avatar, iv_usericon);
                }
            }
            if (demandInfoBean.demand != null) {
                tv_content.setText(demandInfoBean.demand.demand_message);
                double money = 0;
                try {
                    // tip_fee is divided by 100, so "1250" becomes 12.5 and the text shows 12.5;
                    // an empty or non-numeric value throws, and money stays 0, shown as 0.0.
                    money = Double.valueOf(demandInfoBean.demand.tip_fee) / 100;
                } catch (Exception e) {

                }
                tv_money.setText("打赏 " + money + " 元");
                // is_rated 0 shows the selectable tag layout and the finish button and fetches the
                // optional tags; any other value hides them and fetches the stored rating for this
                // order and the current uid.
                if (demandInfoBean.demand.is_rated == 0) {    //未评价
                    ((TextView) findViewById(R.id.tv_title)).setText("评价订单");
                    ft_comments_tags.setVisibility(View.VISIBLE);  //选择标签
                    ft_comments_tags_after.setVisibility(View.GONE);
                    tv_finish.setVisibility(View.VISIBLE);
                    //获取标签
                    mNetUtils.requestHttpClient("https://api.rewardapp.example/demand/rating/optional-tags", SetPublicParam.getInstance().setSomeParam
                            (CommentsActivity.this, token));
                    SomeDrawable.showProgress(CommentsActivity.this);
                    iv_geili.setVisibility(View.VISIBLE);
                    iv_chaping.setVisibility(View.VISIBLE);
                } else {//已评价，show item
                    tv_finish.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.tv_title)).setText("已评价");
                    ft_comments_tags.setVisibility(View.GONE);
                    ft_comments_tags_after.setVisibility(View.VISIBLE);
                    HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam
                            (CommentsActivity.this, token);
                    map.put("order_no", order_no);
                    map.put("rating_uid", "" + uid);
                    mNetUtils.requestHttpClient("https://api.rewardapp.example/demand/rating/show", map);
                    SomeDrawable.showProgress(CommentsActivity.this);
                }
            }
        }
    }

    /**
     * 解析demand信息
     */
    private void parseDemand(JSONObject jsonObject) {
        // Copies the demand object field by field; missing strings become empty through optString
        // and missing ints become 0 through optInt, so a reply without is_rated is treated as
        // unrated.
        DemandDetailsActivity.DemandInfoBean.Demand bean = new DemandDetailsActivity.DemandInfoBean.Demand();
        bean.address = jsonObject.optString("address");
        bean.complete_time = jsonObject.optString("complete_time");
        bean.createtime = jsonObject.optString("createtime");
        bean.demand_message = jsonObject.optString("demand_message");
        bean.demand_order_no = jsonObject.optString("demand_order_no");
        bean.expire_time = jsonObject.optString("expire_time");
        bean.finish_time = jsonObject.optString("finish_time");
        bean.keyword = jsonObject.optString("keyword");
        bean.latitude = jsonObject.optString("latitude");
        bean.longitude = jsonObject.optString("longitude");
        bean.prepaid_fee = jsonObject.optString("prepaid_fee");
        bean.service_scope = jsonObject.optString("service_scope");
        bean.start_time = jsonObject.optString("start_time");
        bean.expire_time = jsonObject.optString("expire_time");
        bean.std_keyword = jsonObject.optString("std_keyword");
        bean.tip_fee = jsonObject.optString("tip_fee");

        bean.type = jsonObject.optInt("type");
        bean.status = jsonObject.optInt("status");
        bean.supplier_role = jsonObject.optInt("supplier_role");
        bean.supplier_uid = jsonObject.optString("supplier_uid");
        bean.uid = jsonObject.optString("uid");
        bean.is_rated = jsonObject.optInt("is_rated");
        bean.call_phone = jsonObject.optString("call_phone");
        bean.pay_type_desc = jsonObject.optString("pay_type_desc");
        bean.expire_time_desc = jsonObject.optString("expire_time_desc");
        // pics stays unset when the array is absent; when it is present, its entries are copied in
        // order.
        JSONArray ja = jsonObject.optJSONArray("pics");
        if (ja != null) {
            bean.pics = new ArrayList<String>();
            for (int i = 0; i < ja.length(); i++) {
                bean.pics.add(ja.optString(i));
            }
        }
        // Replaces demand on the shared demandInfoBean that showData and updataTag read.
        demandInfoBean.demand = bean;
    }

    /**
     * Calls each section parser only when its key is present, so a section left out keeps whatever
     * demandInfoBean already held. A non-zero code shows msg and parses nothing, and a malformed
     * body is only logged; in both cases showData then sees the bean as it was before.
     */
    private void parseDemandInfo(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    //demand
                    JSONObject joDemand = jsonObject.optJSONObject("demand");
                    if (joDemand != null) {
                        parseDemand(joDemand);
                    }
                    JSONObject joDemander = jsonObject.optJSONObject("demander");
                    if (joDemander != null) {
                        parseDemander(joDemander);
                    }
                    JSONObject joSupplier = jsonObject.optJSONObject("supplier");
                    if (joSupplier != null) {
                        parseSupplier(joSupplier);
                    }
                    JSONArray jsonArray = jsonObject.optJSONArray("process");
                    if (jsonArray != null) {
                        parseProcess(jsonArray);
                    }
                    jsonArray = jsonObject.optJSONArray("rating");
                    if (jsonArray != null) {
                        parseRating(jsonArray);
                    }
                }
            } else {
                T.showCenter(jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Supplier data reuses the Demander bean type; unlike parseDemander, tags stays unset when the
     * array is missing.
     */
    private void parseSupplier(JSONObject joSupplier) {
        DemandDetailsActivity.DemandInfoBean.Demander bean = new DemandDetailsActivity.DemandInfoBean.Demander();
        bean.avatar = joSupplier.optString("avatar");
        bean.nickname = joSupplier.optString("nickname");
        JSONArray jsonArray = joSupplier.optJSONArray("tags");
        if (jsonArray != null) {
            bean.tags = new ArrayList<DemandDetailsActivity.DemandInfoBean.Tags>();
            for (int i = 0; i < jsonArray.length(); i++) {
                DemandDetailsActivity.DemandInfoBean.Tags tags = new DemandDetailsActivity.DemandInfoBean.Tags();
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                tags.tag_id = jsonObject.optString("tag_id");
                tags.tag_name = jsonObject.optString("name");
                bean.tags.add(tags);
            }
        }
        demandInfoBean.supplier = bean;
    }

    /**
     * Builds a new rating list on each call, with one entry per array element holding its
     * description and optional tags.
     */
    private void parseRating(JSONArray jsonArray) {
        demandInfoBean.rating = new ArrayList<DemandDetailsActivity.DemandInfoBean.Rating>();
        for (int i = 0; i < jsonArray.length(); i++) {
            DemandDetailsActivity.DemandInfoBean.Rating bean = new DemandDetailsActivity.DemandInfoBean.Rating();
            JSONObject jo = jsonArray.optJSONObject(i);
            bean.description = jo.optString("description");
            JSONArray ja = jo.optJSONArray("tags");
            if (ja != null) {
                bean.tags = new ArrayList<DemandDetailsActivity.DemandInfoBean.Tags>();
                for (int j = 0; j < ja.length(); j++) {
                    DemandDetailsActivity.DemandInfoBean.Tags tags = new DemandDetailsActivity.DemandInfoBean.Tags();
                    JSONObject jsonObject = ja.optJSONObject(j);
                    tags.tag_id = jsonObject.optString("tag_id");
                    tags.tag_name = jsonObject.optString("name");
                    bean.tags.add(tags);
                }
            }
            demandInfoBean.rating.add(bean);
        }
    }

    /**
     * Rebuilds processes from the array, keeping the icon, name and enable flag of each step in
     * array order.
     */
    private void parseProcess(JSONArray jsonArray) {
        demandInfoBean.processes = new ArrayList<DemandDetailsActivity.DemandInfoBean.Process>();
        for (int i = 0; i < jsonArray.length(); i++) {
            DemandDetailsActivity.DemandInfoBean.Process bean = new DemandDetailsActivity.DemandInfoBean.Process();
            JSONObject jo = jsonArray.optJSONObject(i);
            bean.icon = jo.optString("icon");
            bean.name = jo.optString("name");
            bean.enable = jo.optInt("enable");
            demandInfoBean.processes.add(bean);
        }

    }

    private void parseDemander(JSONObject joDemander) {
        DemandDetailsActivity.DemandInfoBean.Demander bean = new DemandDetailsActivity.DemandInfoBean.Demander();
        bean.avatar = joDemander.optString("avatar");
        bean.nickname = joDemander.optString("nickname");
        JSONArray jsonArray = joDemander.optJSONArray("tags");
        // The list is created even when the array is missing, so demander.tags is non-null after
        // this runs.
        bean.tags = new ArrayList<DemandDetailsActivity.DemandInfoBean.Tags>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                DemandDetailsActivity.DemandInfoBean.Tags tags = new DemandDetailsActivity.DemandInfoBean.Tags();
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                tags.tag_id = jsonObject.optString("tag_id");
                tags.tag_name = jsonObject.optString("name");
                bean.tags.add(tags);
            }
        }
        demandInfoBean.demander = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initView must bind the views before initData touches tv_finish,
        // iv_backe and the tag layouts, and setListeren needs mNetUtils, which initData creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        initView();
        initData();
        setListeren();
    }

    private void initView() {
        // iv_backe is bound to R.id.iv_back, the id that the click handler's back case tests.
        iv_backe = (ImageView) findViewById(R.id.iv_back);
        iv_geili = (ImageView) findViewById(R.id.iv_geili);  //给力
        iv_chaping = (ImageView) findViewById(R.id.iv_chaping);   //差评
        iv_usericon = (ImageView) findViewById(R.id.iv_usericon);
        tv_finish = (TextView) findViewById(R.id.tv_finsh);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        ft_comments_tags = (FlowTagLayout) findViewById(R.id.ft_comments_tags);
        ft_comments_tags_after = (FlowTagLayout) findViewById(R.id.ft_comments_tags_after);
    }

    /**
     * Reads token and uid, creates the empty tag and id lists that the listeners later fill, binds
     * both tag adapters, and sends the order-info request that starts the flow.
     */
    private void initData() {
        iv_backe.setVisibility(View.VISIBLE);
        tv_finish.setText("完成");
        mNetUtils = new NetUtils(this);
        token = RequesCode.getToken();
        uid = RequesCode.getUid();
        demanderTag = new ArrayList<DemandDetailsActivity.DemandInfoBean.Tags>();
        supplierTag = new ArrayList<DemandDetailsActivity.DemandInfoBean.Tags>();
        tagIds = new ArrayList<String>();
        demandInfoBean = new DemandDetailsActivity.DemandInfoBean();
        // ORDER_NO is sent as demand_order_no for the order info and as order_no for the rating
        // requests.
        order_no = getIntent().getStringExtra("ORDER_NO");
        mCommentsTagAdapter = new TagOptiinalAdapter<DemandDetailsActivity.DemandInfoBean.Tags>(this);
        ft_comments_tags.setTagCheckedMode(2);  //多选
        ft_comments_tags.setAdapter(mCommentsTagAdapter);
        mCommentsTagAfterAdapter = new TagAfterAdapter<DemandDetailsActivity.DemandInfoBean.Tags>(this);
        ft_comments_tags_after.setAdapter(mCommentsTagAfterAdapter);//显示item标签
        HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam
                (CommentsActivity.this, token);
        map.put("demand_order_no", order_no);
        mNetUtils.requestHttpClient("https://api.rewardapp.example/demand/order/info", map);
        SomeDrawable.showProgress(CommentsActivity.this);
    }

    private void setListeren() {
        iv_backe.setOnClickListener(mOnClickListener);
        tv_finish.setOnClickListener(mOnClickListener);
        iv_geili.setOnClickListener(mOnClickListener);
        iv_chaping.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        // Each change reports every selected position; the handler rebuilds tagIds from them and
        // skips items that are not Tags, so an empty selection leaves tagIds empty.
        ft_comments_tags.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                tagIds.clear();
                if (selectedList != null && selectedList.size() > 0) {
                    for (Integer i : selectedList) {
                        if (parent.getAdapter().getItem(i) instanceof DemandDetailsActivity.DemandInfoBean.Tags) {
                            String selecTag = ((DemandDetailsActivity.DemandInfoBean.Tags) parent.getAdapter()
                                    .getItem(i)).tag_id;
                            tagIds.add(selecTag);
                        }
                    }

                }
            }
        });
    }

    /**
     * Picks the tag list and tip string that fit the current user: the demand's poster rates the
     * supplier, and the supplier rates the demander. A user who is neither gets no tags and no
     * change to the prompt.
     */
    private void updataTag() {
        if (demandInfoBean == null || demandInfoBean.demand == null) {
            return;
        }
        if (demandInfoBean.demand.uid.equals(RequesCode.getUid())) {
            // onlyAddAll is used here, while the after-rating adapter is filled with
            // clearAndAddAll.
            mCommentsTagAdapter.onlyAddAll(supplierTag);
            tv_prompt.setText(supplier);
        } else if (demandInfoBean.demand.supplier_uid.equals(RequesCode.getUid())) {
            mCommentsTagAdapter.onlyAddAll(demanderTag);
            tv_prompt.setText(demander);
        }
    }
}
