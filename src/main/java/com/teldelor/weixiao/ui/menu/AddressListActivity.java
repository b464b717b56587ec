/*
 * Shows the user's saved addresses as swipeable rows and lets the user add, edit or delete them.
 * When opened with ISSELECT, it also lets the user pick one address and hand it back to the
 * caller. Every onStart fetches the list again, so returning from AddAddressActivity refreshes it.
 * parseAddressList replaces mData and tells the adapter. All row controls report to this
 * activity's onClick, which tells rows apart by view tags: the address id for delete and edit, and
 * the list position for the row body. The network listener routes on the request URL. A successful
 * delete closes the open swipe row and requests the list again. openedSwipeLayout tracks the row
 * currently swiped open.
 */
package com.teldelor.weixiao.ui.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有地址的活动
 */
public class AddressListActivity extends BaseActivity implements RequesPath,View.OnClickListener,Constant{
    private ListView listView;
    private ImageView iv_back ;
    private AddressListAdapter adapter ;
    private ArrayList<AddressBean> mData ;
    private RelativeLayout rl_add_address ;
    private NetUtils mNetUtils ;
    private String token ;
    private LinearLayout ll_data ;
    /**
     * Set from the ISSELECT extra. When false, tapping a row body does nothing.
     */
    private boolean isSelect = false ; //如果是true 需要点击地址 返回地址信息
    /**
     * Set from the ISHAVESELECT extra. When true, getView highlights every row whose is_default is
     * 1.
     */
    private boolean isHaveSelect = false ; //如果为true 需要把默认地址的条目变化背景颜色
    private Resources res ;
    /**
     * The row that last reported being swiped open, or null once it closes. The swipe listener and
     * the delete reply handler share it.
     */
    private SwipeLayout openedSwipeLayout ;

    public SwipeLayout.OnSwipeChangeListener onSwipeChangeListener = new SwipeLayout.OnSwipeChangeListener() {

        @Override
        public void onOpen(SwipeLayout swipeLayout) {
            // Remembered so that the next touch on a different row, or a successful delete, can
            // close this row.
            openedSwipeLayout = swipeLayout ;
        }

        @Override
        public void onDown(SwipeLayout swipeLayout) {
            // A touch on another row closes the previously open one, so two rows are not left open
            // together. A touch on the open row itself is ignored.
            if(openedSwipeLayout != null && openedSwipeLayout != swipeLayout){
                openedSwipeLayout.close();
            }
        }

        @Override
        public void onClose(SwipeLayout swipeLayout) {
            // Clearing here stops later code from closing a row that is already shut.
            openedSwipeLayout = null ;
        }
    };

    @Override
    protected void onStart() {
        // onStart runs after onCreate, so the network helper, token and listener already exist.
        // Because it runs again on each return to this screen, the list is refreshed after adding
        // or editing.
        super.onStart();
        HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(this,token);
        mNetUtils.requestHttpClient("https://api.campus.example/user/address/listing",map);
        SomeDrawable.showProgress(this);
    }

    //解析地址列表
    private void parseAddressList(String result) {
        // A new list is built only when the reply code is 0. On any other code, or on unparsable
        // JSON, mData and the rows stay as they were.
        try {
            JSONObject jsonObject = new JSONObject(result) ;
            if(jsonObject!=null){
                if(jsonObject.optInt("code") == 0 ){
                    // The adapter reads the mData field on each call, so assigning a new list here
                    // is what swaps the rows.
                    mData = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    JSONObject jo = null ;
                    // A missing data array leaves mData empty, which leads to the hidden-list
                    // branch below.
                    if(jsonArray != null){
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AddressBean bean = new AddressBean() ;
                            jo = jsonArray.optJSONObject(i) ;
                            bean.address_id = jo.optString("address_id") ;
                            bean.address = jo.optString("address");
                            bean.createtime = jo.optString("createtime") ;
                            bean.is_default = jo.optInt("is_default") ;
                            bean.nickname = jo.optString("nickname") ;
                            bean.gender = jo.optInt("gender") ;
                            bean.phone = jo.optString("phone") ;
                            bean.door = jo.optString("door") ;
                            bean.modifytime = jo.optString("modifytime") ;
                            bean.uid = jo.optString("uid") ;
                            mData.add(bean) ;
                        }
                    }
                    // For example, two entries in data give a size of 2, so the container and list
                    // are shown and redrawn. Zero entries hide both views.
                    if(mData.size() > 0){
                        ll_data.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }else{
                        ll_data.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    }
                }else{
                    T.showCenter(jsonObject.optString("msg"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        // Same order as the add screen: views first, then data and helpers, then the listeners
        // that use them.
        initView();
        initData();
        setListener();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back) ;
        listView = (ListView) findViewById(R.id.listview) ;
        rl_add_address = (RelativeLayout) findViewById(R.id.rl_add_address) ;
        ll_data = (LinearLayout) findViewById(R.id.ll_data) ;
        ((TextView)findViewById(R.id.tv_title)).setText("编辑地址");
    }

    private void initData() {
        isSelect = getIntent().getBooleanExtra("ISSELECT",false);
        isHaveSelect = getIntent().getBooleanExtra("ISHAVESELECT",false);
        mData = new ArrayList<>() ;
        mNetUtils = new NetUtils(this) ;
        iv_back.setVisibility(View.VISIBLE);
        token = RequesCode.getToken();
        // Attached before any data arrives; the empty list gives a count of 0 until the first
        // listing reply.
        adapter = new AddressListAdapter() ;
        listView.setAdapter(adapter);
        res = getResources() ;
    }

    private void setListener() {
        iv_back.setOnClickListener(this);
        rl_add_address.setOnClickListener(this);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
    }

    @Override
    public void onClick(View v) {
        AddressBean addressBean = null ;
        switch (v.getId()){
            case R.id.rl_add_address:
                // An empty id makes startAddAdress leave out the extra, so the add screen opens in
                // create mode.
                startAddAdress("");
                break ;
            case R.id.rl_address_content://设置默认
                if(isSelect){
                    // The position comes from the tag set in getView. It is checked against the
                    // size because mData may have been replaced by a reload since the row was
                    // bound.
                    int position = (int) v.getTag() ;
                    if(position < mData.size()){
                        addressBean = mData.get(position) ;
                    }
                    if(addressBean != null){
                        HashMap<String,String> defaultMap = SetPublicParam.getInstance().setSomeParam(this,token) ;
                        defaultMap.put("address_id",addressBean.address_id);
                        // The set-default request is fired without waiting: the activity finishes
                        // right away, and the listener has no branch for this URL.
                        mNetUtils.requestHttpClient("https://api.campus.example/user/address/set-default",defaultMap);
                        Intent intent = new Intent() ;
                        intent.putExtra("address_id",addressBean.address_id);
                        intent.putExtra("address_address",addressBean.address);
                        intent.putExtra("address_name",addressBean.nickname);
                        intent.putExtra("address_phone",addressBean.phone);
                        // The caller receives the id, address text, name and phone of the tapped
                        // row with RESULT_OK.
                        setResult(RESULT_OK,intent);
                    }
                    // Finishes even when no bean was found; in that case no result is set.
                    finish();
                }
                break ;
            case R.id.iv_updat_address://编辑地址
                // The tag holds the address id, so the add screen opens in edit mode for that
                // address.
                startAddAdress(v.getTag().toString());
                break ;
            case R.id.tv_item_delete:
                HashMap<String,String> map =  SetPublicParam.getInstance().setSomeParam(this,token) ;
                // The address id comes from the delete button's tag. The reply handler below
                // reloads the list when the delete succeeds.
                map.put("address_id",v.getTag().toString());
                mNetUtils.requestHttpClient("https://api.campus.example/user/address/destroy",map);
                break ;
            case R.id.iv_back:
                finish();
                break ;
        }
    }

    private void startAddAdress(String address_id){
        Intent intent = new Intent(AddressListActivity.this,AddAddressActivity.class) ;
        // Only a non-empty id is passed, which is how AddAddressActivity tells edit from create.
        if(!TextUtils.isEmpty(address_id)){
            intent.putExtra("ADDRESS_ID",address_id) ;
        }
        startActivity(intent);
    }

    class AddressListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Guards against a null list, although initData always assigns one before the adapter
            // is attached.
            return mData == null ? 0 : mData.size() ;
        }

        @Override
        public AddressBean getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder hold = null ;
            AddressBean bean ;
            // A new row is inflated only when there is no recycled view. Listeners are attached
            // once per inflated row because this activity handles all taps and the tags identify
            // the data.
            if(convertView == null){
                convertView = View.inflate(AddressListActivity.this, R.layout.item_address_swipe,null) ;
                hold = new ViewHolder() ;
                hold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                hold.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
                hold.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                hold.tv_item_delete = (TextView) convertView.findViewById(R.id.tv_item_delete);
                hold.iv_updat_address = (ImageView) convertView.findViewById(R.id.iv_updat_address);
                hold.view_line = convertView.findViewById(R.id.view_line);
                hold.rl_address_content = (RelativeLayout) convertView.findViewById(R.id.rl_address_content);
                hold.tv_item_delete.setOnClickListener(AddressListActivity.this);
                hold.rl_address_content.setOnClickListener(AddressListActivity.this);
                hold.iv_updat_address.setOnClickListener(AddressListActivity.this);
                convertView.setTag(hold);
                // The item layout's root must be a SwipeLayout for this cast to succeed. Each new
                // row reports its open and close events to the shared listener.
                SwipeLayout swipeLayout = (SwipeLayout) convertView ;//需要强转
                swipeLayout.setOnSwipeChangeListener(onSwipeChangeListener);
            }else{
                hold = (ViewHolder) convertView.getTag() ;
            }
            bean = getItem(position) ;
            // A gender of 1 gets the 先生 suffix. Every other value, including 0 from a missing
            // field, gets 女士.
            if(bean.gender == 1){
                hold.tv_name.setText(bean.nickname+"  先生");
            }else{
                hold.tv_name.setText(bean.nickname+"  女士");
            }
            hold.tv_phone.setText(bean.phone);
            hold.tv_address.setText(bean.address);
            // Tags are reset on every bind; otherwise a recycled row would still carry the
            // previous address's id and position.
            hold.tv_item_delete.setTag(bean.address_id);
            hold.iv_updat_address.setTag(bean.address_id);
            // The divider is hidden under the last row only. With three addresses, position 2
            // hides it and positions 0 and 1 show it.
            if(position == (mData.size() -1)){
                hold.view_line.setVisibility(View.GONE);
            }else{
                hold.view_line.setVisibility(View.VISIBLE);
            }
            hold.rl_address_content.setTag(position);
            // Colours and icons are set in every branch so that a recycled row does not keep the
            // highlight of the row it showed before.
            if(isHaveSelect){
                if(bean.is_default == 1){
                    hold.tv_name.setTextColor(res.getColor(R.color.colorWhite));
                    hold.tv_phone.setTextColor(res.getColor(R.color.colorWhite));
                    hold.tv_address.setTextColor(res.getColor(R.color.colorWhite));
                    hold.iv_updat_address.setImageResource(R.mipmap.update_address_white);
                    hold.rl_address_content.setBackgroundColor(res.getColor(R.color.colorLine));
                }
                else {
                    hold.tv_name.setTextColor(res.getColor(R.color.colorFront));
                    hold.tv_phone.setTextColor(res.getColor(R.color.colorFront));
                    hold.tv_address.setTextColor(res.getColor(R.color.colorGray));
                    hold.iv_updat_address.setImageResource(R.mipmap.update_address);
                    hold.rl_address_content.setBackgroundColor(res.getColor(R.color.colorWhite));
                }
            }else {
                hold.tv_name.setTextColor(res.getColor(R.color.colorFront));
                hold.tv_phone.setTextColor(res.getColor(R.color.colorFront));
                hold.tv_address.setTextColor(res.getColor(R.color.colorGray));
                hold.iv_updat_address.setImageResource(R.mipmap.update_address);
                hold.rl_address_content.setBackgroundColor(res.getColor(R.color.colorWhite));
            }
            return convertView;
        }

        class ViewHolder{
            public TextView tv_name , tv_phone ,tv_address ,tv_item_delete;
            public ImageView iv_updat_address ;
            public View  view_line ;
            public RelativeLayout rl_address_content ;
        }
    }


    private Handler handler = new Handler() ;
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener  = new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result ,final String url,final int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A listing reply, from onStart or from a reload after delete, goes straight
                    // to parseAddressList.
                    if("https://api.campus.example/user/address/listing".equals(url)){
                        SomeDrawable.dismissProgress(AddressListActivity.this);
                        parseAddressList(result);
                    }else if("https://api.campus.example/user/address/destroy".equals(url)){
                        try {
                            SomeDrawable.dismissProgress(AddressListActivity.this);
                            final JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject!=null){
                                if(jsonObject.optInt("code") == 0){
                                    T.showCenter("删除成功");
                                    // The row whose delete button was tapped is the one swiped
                                    // open, so it is closed before the list reloads, unless the
                                    // user closed it while the reply was on its way.
                                    if(openedSwipeLayout != null){
                                        openedSwipeLayout.close();
                                    }
                                    // The list is fetched again so the deleted row disappears; the
                                    // progress dialog stays until the listing reply arrives.
                                    HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(AddressListActivity.this,token);
                                    mNetUtils.requestHttpClient("https://api.campus.example/user/address/listing",map);
                                    SomeDrawable.showProgress(AddressListActivity.this,"请稍后") ;
                                }else {
                                    T.showCenter(jsonObject.optString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            // Posted to the UI thread, like the success path, before the progress dialog is
            // dismissed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(AddressListActivity.this);
                }
            });
        }
    };

    //地址实体类
    class AddressBean{
        /**
         * Each field is filled from the JSON key of the same name in parseAddressList. Missing
         * keys give empty strings or 0.
         */
        public String address_id ;
        public String door ; //门牌号
        public String address ; //地址名字
        public String createtime ; //创建时间
        public int is_default ; //是否是默认地址   如果为 0 则不是    1  为默认地址
        public String nickname ;  //地址人的名字
        public int gender ;  //地址人的性别
        public String phone ; //地址人的电话号码
        public String modifytime ; //修改时间
        public String uid ;
    }
}
