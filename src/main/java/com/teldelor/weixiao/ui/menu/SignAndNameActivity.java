/*
 * Edits either the user's nickname or signature, chosen by the "NameAndSgin" extra ("name" or
 * "sgin") and prefilled from "CONTENT". initdata shows the matching layout, fills the field and
 * posts a 50 ms delayed message; the handler then toggles the soft keyboard and focuses that field
 * with the cursor at the end. The finish action sends the text as "nickname" or "signature" to the
 * settings-update URL, returns it as "content" with RESULT_OK and closes. The NetUtils success
 * listener shows the server's outcome in a toast.
 */
package com.teldelor.weixiao.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个性签名
 *
 */
public class SignAndNameActivity extends BaseActivity implements RequesPath{

	private ImageView iv_back,iv_clean;
	private TextView tv_title,tv_finsh,tv_number;
	private EditText et_sgin,et_name;
	/**
	 * name holds the editing mode from the intent; token is read once in initdata and reused for
	 * the update request.
	 */
	private String name,token;
	private RelativeLayout rl_sgin,rl_name;
	/**
	 * Message codes telling the handler which field to focus.
	 */
	private final static  int WHAT_NAME=0;
	private final static int WHAT_SGIN=1;
	private NetUtils mNetUtil;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_back:
					finish();
					break;
				case R.id.tv_finsh:
					// The launching intent is reused, so the caller gets its own extras back plus
					// "content".
					Intent intent=getIntent();
			        Bundle bundle=new Bundle();
					HashMap<String,String> map= SetPublicParam.getInstance().setSomeParam(SignAndNameActivity.this,token);
					// If the mode is neither value, only the shared parameters are sent and no
					// "content" extra is returned.
					if ("name".equals(name)){
						bundle.putString("content",et_name.getText().toString());
						map.put("nickname", et_name.getText().toString());
					}else if ("sgin".equals(name)){
						bundle.putString("content",et_sgin.getText().toString());
						map.put("signature",et_sgin.getText().toString());
					}
					// The request is queued, the result set and the activity finished without
					// waiting for the server's answer.
					mNetUtil.requestHttpClient("http://api.campus-service.example/user/setting/update", map);
					intent.putExtras(bundle);
			        setResult(RESULT_OK, intent);
			        finish();
					break;
				case R.id.iv_clean:
					et_name.setText("");
					et_name.setFocusable(true);
					et_name.setFocusableInTouchMode(true);
					et_name.requestFocus();
					et_name.findFocus();
					// 没有 break，继续执行 rl_sgin 的处理
				case R.id.rl_sgin:
					et_sgin.setFocusable(true);
					et_sgin.requestFocus();
					et_sgin.findFocus();
					break;
			}  
		}
	};
	/**
	 * Runs from the delayed message posted in initdata. toggleSoftInput flips the keyboard's
	 * current state before the chosen field takes focus.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InputMethodManager imm = (InputMethodManager) SignAndNameActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			switch (msg.what) {
			case WHAT_NAME:
				et_name.requestFocus();
				et_name.setSelection(et_name.length());
				break;
			case WHAT_SGIN:
				et_sgin.requestFocus();
				et_sgin.setSelection(et_sgin.length());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sgin);
		initview();
		initdata();
		setListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();

	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void setListener() {
		iv_back.setOnClickListener(mOnClickListener);
		tv_finsh.setOnClickListener(mOnClickListener);
		rl_sgin.setOnClickListener(mOnClickListener);
		iv_clean.setOnClickListener(mOnClickListener);
		mNetUtil.setOnResponseNetFinishListener(new NetUtils.OnResponseNetFinishListener() {
			@Override
			public void onResponseSucceed(String result, String url, int code) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonObject;
						// A body that is not valid JSON is dropped without a message.
						try { jsonObject=new JSONObject(result); } catch (JSONException e) { return; }
						int code=jsonObject.optInt("code");
						// A "code" of 0 shows a completion toast; any other code shows the
						// server's "msg" text.
						if (code==0) {
							T.showCenter("保存完成");
						}else{
							T.showCenter(jsonObject.optString("msg"));
						}
					}
				});
			}

			@Override
			public void onResponseFailure(String result, String url, int code) {

			}
		});
		et_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The finish button appears on the first edit. The watchers are added in
				// setListener after initdata, so the prefilled text does not reveal it.
				tv_finsh.setVisibility(View.VISIBLE);
			}
		});
		et_sgin.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				tv_finsh.setVisibility(View.VISIBLE);
				// Counts characters for display only; for example, 12 characters set the hint to
				// "12/40".
				tv_number.setHint(s.length()+"/40");
			}
		});
	}

	private void initdata() {
		
		mNetUtil=new NetUtils(SignAndNameActivity.this);
		tv_title.setVisibility(View.VISIBLE);
		iv_back.setVisibility(View.VISIBLE);
		token= RequesCode.getToken();
		// If this extra is missing or unrecognised, neither layout is shown and no focus message
		// is posted.
		name=getIntent().getStringExtra("NameAndSgin");
		String ContentString = getIntent().getStringExtra("CONTENT");
		if("name".equals(name)){
			rl_name.setVisibility(View.VISIBLE);
			tv_title.setText("姓名");
			et_name.setText(ContentString);
			et_name.setSelection(et_name.length());
			// Seeds the counter from the prefilled text, since the watchers are not attached yet.
			tv_number.setHint(et_name.getText().length()+"/40");
			et_name.setFocusable(true);
			handler.sendEmptyMessageDelayed(WHAT_NAME, 50);
			et_name.setInputType(InputType.TYPE_CLASS_TEXT);
		}else if ("sgin".equals(name)){
			rl_sgin.setVisibility(View.VISIBLE);
			tv_title.setText("个性签名");
			et_sgin.setText(ContentString);
			et_sgin.setSelection(et_sgin.length());
			tv_number.setHint(et_sgin.getText().length()+"/40");
			et_sgin.setFocusable(true);
			// The signature field accepts several lines, while the name field is a single line of
			// plain text.
			et_sgin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			handler.sendEmptyMessageDelayed(WHAT_SGIN, 50);
		}
	}

	private void initview() {
		rl_sgin=(RelativeLayout) findViewById(R.id.rl_sgin);
		tv_number=(TextView) findViewById(R.id.tv_number);
		et_sgin=(EditText) findViewById(R.id.et_sgin);
		rl_name=(RelativeLayout) findViewById(R.id.rl_name);
		iv_clean=(ImageView) findViewById(R.id.iv_clean);
		et_name=(EditText) findViewById(R.id.et_name);
		tv_finsh=(TextView) findViewById(R.id.tv_finsh);
		tv_title=(TextView) findViewById(R.id.tv_title);
		iv_back=(ImageView) findViewById(R.id.iv_back);
	}

}
