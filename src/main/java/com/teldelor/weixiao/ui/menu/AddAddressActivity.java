/*
 * Lets the user fill in or edit one address (name, phone, address text and gender) and submits it
 * to the server. initData picks the mode. With an ADDRESS_ID extra it asks the show endpoint for
 * the stored address and fills the form when the reply arrives; without one the form starts blank.
 * The finish button posts the form to the create or update endpoint, depending on whether
 * address_id is set. Every reply comes through the NetUtils listener, which routes on the request
 * URL, dismisses the progress dialog and closes the screen after a successful save. isMan is the
 * gender state, set both by the two gender rows and by the loaded address.
 */
package com.teldelor.weixiao.ui.menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 添加编辑地址
 */
public class AddAddressActivity extends BaseActivity implements RequesPath,View.OnClickListener{
	private ImageView iv_back , iv_sex_woman ,iv_sex_man;
	private LinearLayout ll_sex_woman ,ll_sex_man;
	private TextView  tv_finish;
	private EditText ed_address,et_phone,tv_name;  //详细地址
	/**
	 * Sent as the gender parameter. It starts at 1, so a new address is saved as 1 unless the
	 * woman row is tapped.
	 */
	private int isMan = 1 ;//1 为男 2 为女
	private NetUtils mNetUtils ;
	private String token ;
	/**
	 * Null or empty means create mode. Otherwise it is sent with both the show request and the
	 * update request.
	 */
	private String address_id ; //地址id
	/**
	 * Read only when an address id is present. Any nonzero value turns the screen into a view-only
	 * form with no save button.
	 */
	private int type  ; //非 0 时隐藏保存按钮


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
		// initView must run first because initData uses tv_finish and iv_back. setListeren comes
		// last because mNetUtils is created in initData.
		initView();
		initData();
		setListeren();
	}

	private void initData() {
		mNetUtils = new NetUtils(this) ;
		token = RequesCode.getToken() ;
		address_id = getIntent().getStringExtra("ADDRESS_ID");
        tv_finish.setText("保存");
        tv_finish.setVisibility(View.VISIBLE);
		// Only an existing address is loaded from the server; the progress dialog stays up until
		// the listener handles the show reply.
		if(!TextUtils.isEmpty(address_id)){
			HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(this,token) ;
			map.put("address_id",address_id);
			mNetUtils.requestHttpClient("https://api.campus.example/user/address/show",map);
			SomeDrawable.showProgress(this);
            // TYPE defaults to 0, so the save button stays visible unless the caller passes a
            // nonzero value.
            type = getIntent().getIntExtra("TYPE",0);
            if(type != 0){
                tv_finish.setVisibility(View.GONE);
            }
		}
		iv_back.setVisibility(View.VISIBLE);
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_sex_woman = (ImageView) findViewById(R.id.iv_sex_woman) ;
		iv_sex_man = (ImageView) findViewById(R.id.iv_sex_man) ;
		ll_sex_woman = (LinearLayout) findViewById(R.id.ll_sex_woman) ;
		ll_sex_man = (LinearLayout) findViewById(R.id.ll_sex_man) ;
		ed_address = (EditText) findViewById(R.id.ed_address) ;
		et_phone = (EditText) findViewById(R.id.et_phone) ;
		tv_name = (EditText) findViewById(R.id.tv_name) ;
		tv_finish = (TextView) findViewById(R.id.tv_finsh) ;
		((TextView)findViewById(R.id.tv_title)).setText("编辑地址");
	}

	private void setListeren() {
		iv_back.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
		ll_sex_man.setOnClickListener(this);
		ll_sex_woman.setOnClickListener(this);
		mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_sex_man:
			// The two gender rows act as a pair: each tap stores the value and swaps the check
			// image onto the tapped row.
			isMan = 1 ;
			iv_sex_man.setBackgroundResource(R.mipmap.pay_check);
			iv_sex_woman.setBackgroundResource(R.mipmap.sex_normal);
			break;
		case R.id.ll_sex_woman:
			isMan = 2 ;
			iv_sex_woman.setBackgroundResource(R.mipmap.pay_check);
			iv_sex_man.setBackgroundResource(R.mipmap.sex_normal);
			break ;
		case R.id.iv_back:
			finish();
			break ;
		case R.id.tv_finsh:
			saveAddressInfo() ;
			break ;
		}
	}

	/**
	 * Starts from the shared request parameters and adds the form fields exactly as typed. door is
	 * always empty and is_default is always "0", so saving here never makes the address the
	 * default.
	 */
	private void saveAddressInfo() {
		HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(this,token) ;
		map.put("nickname",tv_name.getText().toString());
		map.put("gender",isMan+"");
		map.put("phone",et_phone.getText().toString());
		map.put("address",ed_address.getText().toString());
		map.put("door","");
		map.put("is_default","0");
		if(TextUtils.isEmpty(address_id)){
			mNetUtils.requestHttpClient("https://api.campus.example/user/address/create",map);
		}else{
			map.put("address_id",address_id);
			mNetUtils.requestHttpClient("https://api.campus.example/user/address/update",map);
		}
		SomeDrawable.showProgress(this);
	}

	private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
		@Override
		public void onResponseSucceed(final String result,final String url,final int code) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
						// Routing depends on these strings matching, character for character, the
						// URLs passed to requestHttpClient.
						if("https://api.campus.example/user/address/show".equals(url)){
							SomeDrawable.dismissProgress(AddAddressActivity.this);
							try {
								JSONObject jsonObject = new JSONObject(result);
								if(jsonObject!=null){
									// A code of 0 means success. Any other code shows the server's
									// msg text instead.
									if(jsonObject.optInt("code") == 0){
										// The data object replaces the outer reply. A gender other
										// than 1 or 2 leaves isMan and both images as they were.
										jsonObject = jsonObject.optJSONObject("data");
										tv_name.setText(jsonObject.optString("nickname"));
										et_phone.setText(jsonObject.optString("phone"));
										ed_address.setText(jsonObject.optString("address"));
										if(jsonObject.optInt("gender") == 1){
											isMan = 1 ;
											iv_sex_man.setBackgroundResource(R.drawable.pay_check);
											iv_sex_woman.setBackgroundResource(R.mipmap.sex_normal);
										}else if(jsonObject.optInt("gender") == 2){
											isMan = 2 ;
											iv_sex_woman.setBackgroundResource(R.drawable.pay_check);
											iv_sex_man.setBackgroundResource(R.mipmap.sex_normal);
										}
									}else {
										T.showCenter(jsonObject.optString("msg"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								T.showCenter("加载失败");
							}
						}else if("https://api.campus.example/user/address/update".equals(url)  || "https://api.campus.example/user/address/create".equals(url)){
							SomeDrawable.dismissProgress(AddAddressActivity.this);
							try {
								JSONObject jsonObject = new JSONObject(result);
								if(jsonObject!=null){
									// Closing returns to the previous screen. AddressListActivity
									// reloads its list in onStart, so the saved address appears
									// there.
									if(jsonObject.optInt("code") == 0){
										finish();
									}else {
										T.showCenter(jsonObject.optString("msg"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								T.showCenter("保存失败");
							}
						}
				}
			});
		}

		@Override
		public void onResponseFailure(String result, String url,int code) {
			// A failed request only removes the progress dialog; no message is shown.
			SomeDrawable.dismissProgress(AddAddressActivity.this);
		}
	};
}
