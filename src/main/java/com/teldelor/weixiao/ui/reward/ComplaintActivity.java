/*
 * Shows a complaint form for one order, whose number arrives as the intent extra
 * "DEMAND_ORDER_NO", and sends the complaint text and phone number together with the common
 * request parameters from SetPublicParam to the complaint endpoint. onCreate binds the views, then
 * creates NetUtils and reads the token and order number, then attaches the listeners. A response
 * with code 0 closes the screen. A delayed handler message forces the soft keyboard open and
 * focuses the complaint field.
 */
package com.teldelor.weixiao.ui.reward;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ComplaintActivity extends BaseActivity implements RequesPath {

    private TextView tv_title;
    private TextView tv_finish;
    private ImageView iv_back;
    private RelativeLayout ll_idea;
    private EditText et_idea;
    private EditText et_phone;

    private NetUtils mNetUtils;
    private String token;
    private String order_no;

    /**
     * The order matters: initView must run first because initData uses iv_back and tv_finish, and
     * initData must run before setListeren because it creates the mNetUtils that setListeren
     * attaches the response listener to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        initView();
        initData();
        setListeren();
    }

    private void setListeren() {
        iv_back.setOnClickListener(mOnClickListener);
        tv_finish.setOnClickListener(mOnClickListener);
        mNetUtils.setOnResponseNetFinishListener(new NetUtils.OnResponseNetFinishListener() {
            @Override
            public void onResponseSucceed(final String result, final String url, int requestCode) {
                // The success path runs its progress, toast and finish work through runOnUiThread,
                // so it stays on the main thread whichever thread NetUtils calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SomeDrawable.dismissProgress(ComplaintActivity.this);
                        try {
                            JSONObject js = new JSONObject(result);
                            // optInt falls back to 0 when "code" is absent, so a JSON body with no
                            // code field takes the success branch.
                            int code = js.optInt("code");
                            if (code == 0) {
                                T.showCenter("发送成功");
                                SomeDrawable.dismissProgress(ComplaintActivity.this);
                                finish();
                            } else {
                                // A non-zero code shows the server's msg and leaves the screen
                                // open, so the user can edit the form and submit again.
                                T.showCenter(js.optString("msg"));
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON gets the same failure toast as a
                            // network failure.
                            e.printStackTrace();
                            T.showCenter("发送失败");
                        }
                    }
                });
            }

            @Override
            public void onResponseFailure(String result, String url, int requestCode) {
                // On failure the progress dialog is dismissed and the screen stays open with the
                // entered text.
                SomeDrawable.dismissProgress(ComplaintActivity.this);
                T.showCenter("发送失败");
            }
        });
    }

    private void initData() {
        mNetUtils = new NetUtils(this);
        iv_back.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title)).setText("投诉");
        tv_finish.setText("确定");
        tv_finish.setVisibility(View.VISIBLE);
        // The order number and the token are read once here, and every later submission reuses
        // them.
        order_no = getIntent().getStringExtra("DEMAND_ORDER_NO");
        token = RequesCode.getToken();
        // The 50 ms delayed message 0 reaches the handler below, which opens the keyboard and
        // focuses et_idea.
        handler.sendEmptyMessageDelayed(0, 50);
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_finish = (TextView) findViewById(R.id.tv_finsh);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_idea = (EditText) findViewById(R.id.et_idea);
        et_phone = (EditText) findViewById(R.id.et_phone);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_back://返回
                    finish();
                    break;
                case R.id.tv_finsh://提交状态
                    // The parameter map is built before validation, and an early return simply
                    // drops it.
                    HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(ComplaintActivity.this, token);
                    // The content is checked before the phone. TextUtils.isEmpty only rejects
                    // zero-length text, so input made only of spaces passes.
                    if (TextUtils.isEmpty(et_idea.getText().toString())) {
                        T.show("请输入您要投诉的内容");
                        return;
                    }
                    if (TextUtils.isEmpty(et_phone.getText().toString())) {
                        T.show("请输入您的联系方式");
                        return;
                    }
                    map.put("content", et_idea.getText().toString());
                    map.put("phone", et_phone.getText().toString());
                    map.put("order_no", order_no.toString());
                    mNetUtils.requestHttpClient("http://api.backend.example/bill/after-sale-service/complaint", map);
                    // The progress dialog shown here is dismissed by either response callback in
                    // setListeren.
                    SomeDrawable.showProgress(ComplaintActivity.this);
                    break;
            }
        }
    };

    /**
     * The handler is created with no explicit looper during field initialisation, so it binds to
     * the main thread's looper and can touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard visible until it is hidden explicitly, not only while
            // the field has focus.
            inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
            et_idea.requestFocus();
        }
    };
}
