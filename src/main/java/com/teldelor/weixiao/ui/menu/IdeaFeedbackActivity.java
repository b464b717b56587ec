/*
 * Collects feedback text and a contact number and posts them to the feedback endpoint. initData
 * creates the NetUtils, reads the token and posts a message that runs 50 ms later; that message
 * sets et_idea to multi-line input, toggles the soft keyboard and focuses the field. A tap on
 * tv_finsh checks that both fields are non-empty, then builds the request from SetPublicParam's
 * common parameters plus content and phone, sends it and shows a progress dialog. The listener
 * registered in setListeren dismisses the dialog, finishes the activity when the JSON code is 0,
 * and otherwise passes the server's msg to T.showCenter.
 */
package com.teldelor.weixiao.ui.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将意见解提交给后台
 */
public class IdeaFeedbackActivity extends BaseActivity implements RequesPath {

    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_finish;
    private RelativeLayout ll_idea;
    private EditText et_idea;
    private EditText et_phone;
    private String token;
    /**
     * Runs once, for the empty message initData sends with a 50 ms delay; the message itself is
     * ignored. toggleSoftInput flips the keyboard's current state instead of forcing it open.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            et_idea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            //申请获取焦点
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            et_idea.requestFocus();
        }
    };
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    finish();
                    break;
                // A tap on the surrounding layout only makes the field focusable and moves the
                // cursor to the end of the existing text.
                case R.id.ll_idea:
                    et_idea.setFocusable(true);
                    et_idea.setSelection(et_idea.getText().length());
                    break;
                case R.id.tv_finsh:
                    // The map is built before validation and uses the token read once in initData.
                    HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(IdeaFeedbackActivity.this,token);
                    // Content is checked before phone, so when both are empty only the content
                    // prompt appears. Each break leaves without sending anything.
                    if(TextUtils.isEmpty(et_idea.getText().toString())){
                        T.showCenter("大侠，请提出您宝贵的意见");
                        break;
                    }
                    map.put("content", et_idea.getText().toString());
                    if(TextUtils.isEmpty(et_phone.getText().toString())){
                        T.showCenter("大侠，请留下您的联系方式");
                        break;
                    }
                    map.put("phone", et_phone.getText().toString());
                    mNetUtils.requestHttpClient("https://api.campusapp.example/basic/feedback/create", map);
                    // The dialog opened here is closed by the response listener on both the
                    // success and the failure path.
                    SomeDrawable.showProgress(IdeaFeedbackActivity.this, "发送您的意见");
                    break;

            }
        }
    };
    private NetUtils mNetUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idea_feedback);

        initView();
        initData();
        setListeren();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_finish = (TextView) findViewById(R.id.tv_finsh);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        ll_idea = (RelativeLayout) findViewById(R.id.ll_idea);
        et_idea = (EditText) findViewById(R.id.et_idea);
        et_phone= (EditText) findViewById(R.id.et_phone);
    }

    private void initData() {
        mNetUtils = new NetUtils(this);
        tv_title.setText("意见反馈");
        tv_finish.setText("发送");
        iv_back.setVisibility(View.VISIBLE);
        tv_finish.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(0, 50);

        // Read once; every later send reuses this copy.
        token = RequesCode.getToken();

    }

    private void setListeren() {
        iv_back.setOnClickListener(mOnClickListener);
        ll_idea.setOnClickListener(mOnClickListener);
        tv_finish.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(new NetUtils.OnResponseNetFinishListener() {
            @Override
            public void onResponseSucceed(final String result, String url, int code) {
                // The dialog is dismissed on the callback's thread, while the JSON is parsed
                // inside runOnUiThread.
                SomeDrawable.dismissProgress(IdeaFeedbackActivity.this);
                IdeaFeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject js = new JSONObject(result);
                            // This local code is the body's "code" field, not the callback's code
                            // parameter. optInt returns 0 when the field is missing, so such a
                            // body is treated as success and the page closes.
                            int code=js.optInt("code");
                            if(code==0){
                                T.showCenter("发送成功");
                                finish();
                            }else{
                                T.showCenter(js.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onResponseFailure(String result, String url, int failureCode) {
                SomeDrawable.dismissProgress(IdeaFeedbackActivity.this);
                T.showCenter("发送失败");
            }
        });
    }


}
