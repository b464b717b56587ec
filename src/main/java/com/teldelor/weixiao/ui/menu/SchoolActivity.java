/*
 * Lets the user search for a school by keyword and hands the chosen school's school_id back to the
 * calling screen. A search from the input field goes through searchSchool, which sends the keyword
 * through NetUtils and shows a progress dialog. The response listener switches to the UI thread,
 * closes the dialog and passes school-query responses to parseSchool. parseSchool rebuilds the
 * shared data list that SchoolAdapter and the row-click handler read, then switches the
 * empty-state layout. Tapping a row finishes the screen with RESULT_OK.
 */
package com.teldelor.weixiao.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.domian.SchoolBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolActivity extends BaseActivity implements RequesPath{

    private ImageView iv_back;
    private TextView tv_title,tv_hint;
    private RelativeLayout rl_no_number;
    private ListView listView;
    private ClearEditText et_content;
    private NetUtils mNetUtils;
    private SchoolAdapter adapter;
    /**
     * The one list of results. parseSchool writes it, and the adapter and the item-click handler
     * read it. It is created in initData, so it must exist before setListener attaches the
     * adapter.
     */
    private ArrayList<SchoolBean> data;
    /**
     * Set in initData; hideKeyboard depends on it being non-null.
     */
    InputMethodManager imm;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv_back:
                    finish();
                    break;
            }
        }
    };

    /**
     * Each callback posts its work with runOnUiThread, so dialog, list and view changes run on the
     * UI thread whatever thread NetUtils calls back on.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener= new NetUtils.OnResponseNetFinishListener() {
        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SomeDrawable.dismissProgress(SchoolActivity.this);
                    // Responses are routed by URL. Only the school query is parsed; any other URL
                    // just closes the progress dialog.
                    if ("http://api.school.example/config/school".equals(url)) {
                        parseSchool(result);
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(final String result, final String url, int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed request leaves the current list and empty-state view as they were.
                    T.showCenter("查询失败");
                    SomeDrawable.dismissProgress(SchoolActivity.this);
                }
            });
        }
    };

    /**
     * Acts only when the body parses and RequesCode.requesSucces accepts its "code". A missing
     * "data" array changes nothing, and malformed JSON is only logged. For example, a "data" array
     * of 3 objects leaves 3 beans, hides rl_no_number and closes the keyboard. An empty array
     * clears the list and shows rl_no_number.
     */
    private void parseSchool(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null && RequesCode.requesSucces(SchoolActivity.this,jsonObject.optInt("code"))) {
                JSONArray jsonArray=jsonObject.optJSONArray("data");
                if (null!=jsonArray) {
                    // Each successful search replaces the earlier results rather than adding to
                    // them.
                    data.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject=jsonArray.optJSONObject(i);
                        SchoolBean schoolBean=new SchoolBean();
                        schoolBean.school_id=jsonObject.optString("school_id");
                        schoolBean.school_name=jsonObject.optString("school_name");
                        schoolBean.provice=jsonObject.optString("provice");
                        schoolBean.city=jsonObject.optString("city");
                        // optInt and optString fall back to 0 and "" when a key is missing or of
                        // the wrong type, so incomplete entries still produce a bean.
                        schoolBean.createtime=jsonObject.optInt("createtime");
                        schoolBean.modifytime=jsonObject.optInt("modifytime");
                        schoolBean.latitude=jsonObject.optString("latitude");
                        schoolBean.longitude=jsonObject.optString("longitude");
                        schoolBean.status=jsonObject.optInt("status");
                        data.add(schoolBean);
                    }
                    // The keyboard is hidden only when results arrived, so after an empty result
                    // the user can keep typing.
                    if (data.size()>0){
                        rl_no_number.setVisibility(View.GONE);
                        hideKeyboard();
                    }else{
                        rl_no_number.setVisibility(View.VISIBLE);
                    }
                    // Called after the rebuild so the adapter's getCount reports the new size.
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school);
        initView();
        // The order matters: initView looks up the views, initData creates NetUtils, data and the
        // adapter, and setListener wires them together. setListener run earlier would dereference
        // null fields.
        initData();
        setListener();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title= (TextView) findViewById(R.id.tv_title);
        tv_hint= (TextView) findViewById(R.id.tv_hint);
        rl_no_number= (RelativeLayout) findViewById(R.id.rl_no_number);
        listView= (ListView) findViewById(R.id.listView);
        et_content= (ClearEditText) findViewById(R.id.et_content);
        et_content.clearFocus();
    }

    private void initData() {
        iv_back.setVisibility(View.VISIBLE);
        tv_title.setText("选择学校");
        mNetUtils=new NetUtils(SchoolActivity.this);
        data=new ArrayList<>();
        adapter=new SchoolAdapter();
        //输入键盘管理器
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the soft keyboard for the window that holds the search field; flags 0 means no extra
     * conditions.
     */
    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
    }

    private void setListener() {
        iv_back.setOnClickListener(mOnClickListener);
        listView .setAdapter(adapter);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);

        // tv_hint is shown only while the field is unfocused and empty; focus or leftover text
        // keeps it hidden.
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){//得到焦点
                    tv_hint.setVisibility(View.GONE);
                }else{//失去焦点
                    if(et_content.getText().length()>0){
                        tv_hint.setVisibility(View.GONE);
                    }else{
                        tv_hint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        et_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This handles both the IME search action and a hardware Enter key. Returning true
                // consumes the key even for blank input. Whitespace-only text is trimmed to empty
                // and sends no request. A hardware Enter comes here on key-down and again on key-up;
                // only key-down searches.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String search_str= et_content.getText().toString().trim();
                    if (null!=search_str&&!TextUtils.isEmpty(search_str)&&(event == null || event.getAction() == KeyEvent.ACTION_DOWN)){
                        searchSchool(search_str);
                    }
                    return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the current list size before data.get, so an
                // index outside the list is ignored.
                if (position>-1&&data!=null&&position<data.size()){
                    SchoolBean schoolBean=data.get(position);
                    if (schoolBean!=null){
                        // The launching intent is reused as the result, so any extras the caller
                        // sent come back together with school_id.
                        Intent intent=getIntent();
                        Bundle bundle=new Bundle();
                        bundle.putString("school_id",schoolBean.school_id);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    private void searchSchool(String keyword) {
        // The shared request parameters and the current token come from SetPublicParam; the
        // keyword is added to the same map.
        HashMap<String,String> hashMap= SetPublicParam.getInstance().setSomeParam(SchoolActivity.this, RequesCode.getToken());
        hashMap.put("keyword",keyword);
        mNetUtils.requestHttpClient("http://api.school.example/config/school",hashMap);
        // The dialog opens right after the request is queued and is closed by either response
        // callback.
        SomeDrawable.showProgress(SchoolActivity.this,"请稍后,正在查询");
    }

    private class SchoolAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Null-safe, so the list shows no rows if data has not been created yet.
            return data==null?0:data.size();
        }

        @Override
        public SchoolBean getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is no view to recycle; its looked-up children
            // are cached in a ViewHolder stored as the tag.
            if (convertView==null){
                viewHolder=new ViewHolder();
                convertView=View.inflate(SchoolActivity.this, R.layout.item_school, null);
                viewHolder.tv_school_name= (TextView) convertView.findViewById(R.id.tv_school_name);
                viewHolder.v1=convertView.findViewById(R.id.v1);
                convertView.setTag(viewHolder);
            }else{
                viewHolder= (ViewHolder) convertView.getTag();
            }
            SchoolBean bean=getItem(position);
            if (bean!=null){
                viewHolder.tv_school_name.setText(bean.school_name);
                // v1 is hidden on the last row and shown on the others. With 3 schools, rows 0 and
                // 1 show it and row 2 hides it. Both branches set visibility because recycled rows
                // keep their old state.
                if (position==data.size()-1){
                    viewHolder.v1.setVisibility(View.GONE);
                }else{
                    viewHolder.v1.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder{
        TextView tv_school_name;
        View v1;
    }

}
