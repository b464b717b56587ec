/*
 * Tip screen: the user enters an amount and a message for the recipient given by the TOUID,
 * TOAVATAR and TONICKNAME extras, and the commit button posts them to the give-tip endpoint.
 * FormatMoner converts the amount into hundredths before the request is built. The single NetUtils
 * listener closes the progress indicator on the main thread and passes give-tip replies to
 * prasePayPed. That method opens the returned target URL and keeps any card data in jsonObject.
 * sendPayMessage then uses that card and the recipient fields to update the local chat record and
 * send the card into the chat.
 */
package com.teldelor.weixiao.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.db.ChatDatabase;
import com.teldelor.weixiao.domian.ChatInfoBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CommonUtils;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打赏界面
 */
public class ExceptionalActivity extends BaseActivity implements RequesPath{

	public static final String PAY_SUCCES = "com.hjzlimake.pay.succes";
	private ChatDatabase database;
	private ImageView iv_back;
	private Button btn_commit;
	private EditText et_content,et_money;
	private NetUtils mNetUtils;
	private String toUid,toAvatar,toNickName;
	private String token,uid;
	/**
	 * Card data from the last successful give-tip reply. It stays null until prasePayPed stores
	 * one, and sendPayMessage sends it.
	 */
	private JSONObject jsonObject;
	/**
	 * Runs once, 50 ms after initData queues it, so the soft keyboard is toggled and the amount
	 * field focused after the layout is up.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			et_money.requestFocus();
		};
	};
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				case R.id.iv_back:
					finish();
					break;
				case R.id.btn_commit:
					commitHongbao();
					break;
				default:
					break;			
			}
			
		}
	};
	
	private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener(){
		@Override
		public void onResponseSucceed(final String result,final String path, int code) {
			// Replies are handled inside runOnUiThread, so the progress indicator and any toast
			// are touched from the main thread. Only the give-tip path is parsed; any other path
			// just closes the indicator.
			runOnUiThread(new Runnable() {
				public void run() {
					SomeDrawable.dismissProgress(ExceptionalActivity.this);
					if("https://api.appserver.example/service/lucky-money/give-tip".equals(path)){
						prasePayPed(result);
					}
				}
			});
		}

		@Override
		public void onResponseFailure(String result,String path, int code) {
			
			// A failed request only closes the progress indicator; no message is shown here.
			runOnUiThread(new Runnable() {
				public void run() {
					SomeDrawable.dismissProgress(ExceptionalActivity.this);
				}
			});
		}
	};
	
    private void commitHongbao(){
    	// FormatMoner returns 0 for empty or unparsable input, so those cases end at the check
    	// below. For example, "8.8" gives 880.0 and passes, while "" gives 0 and is rejected.
    	double money = FormatMoner(et_money.getText().toString());
    	if(money<=0){
    		T.showCenter("请输入正确的金额");
    		return;
    	}
    	String content = et_content.getText().toString();
    	if(TextUtils.isEmpty(content)){
    		// An empty message falls back to the hint text of the message field.
    		content = et_content.getHint().toString();
    	}
    	// Common parameters come from the token, followed by the recipient fields. The cash value
    	// is the FormatMoner result, so it is in hundredths.
    	HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(ExceptionalActivity.this, token);
    	map.put("tip[to_user][uid]", toUid);
    	map.put("tip[to_user][avatar]", toAvatar);
    	map.put("tip[to_user][nickname]", toNickName);
    	map.put("tip[to_user][uid]", toUid);
    	map.put("tip[content]", content);
    	map.put("tip[cash]", CommonUtils.DoubleToString(money));
    	mNetUtils.requestHttpClient("https://api.appserver.example/service/lucky-money/give-tip", map);
    }
	
    
	/**
	 *  把EdieText里面的钱转化成分为单位
	 * @param money 传进的为元为单位
	 * @return 变为分
	 */
    private double FormatMoner(String money){
    	
    	// Leading or trailing dots are padded before parsing. For example, ".5" becomes "0.5",
    	// then 0.5, then 50.0, and "12." becomes "12.0", then 1200.0. Empty text skips parsing and
    	// returns 0.
    	double number = 0;
    	try {
			if(!TextUtils.isEmpty(money)){
				if(money.startsWith(".")){
					money = "0"+money;
				}
				if(money.endsWith(".")){
					money = money+"0";
				}
				number = Double.valueOf(money);
				number = number*100;
			}
		} catch (NumberFormatException e) {
			// On input such as "1.2.3" the toast is shown and 0 is returned, and commitHongbao
			// then rejects that 0 as well.
			T.showCenter("请输入正确的金额");
		}
    	return number;
    }
    
    private String sendMessage="",item_type = "";
    
    private void prasePayPed(String result){
    	try {
			JSONObject jsonObject = new JSONObject(result);
			// A code of 0 means success, and any other code shows the server's msg. A reply that
			// is not valid JSON is only printed.
			int resultNum = jsonObject.optInt("code");
			if(resultNum==0){
				JSONObject data = jsonObject.optJSONObject("data");
				InnerAndHttp.innerOrHttp(ExceptionalActivity.this, data.optString("target_url"));
				// card_data under extra is optional. When it is present, it replaces jsonObject,
				// item_type and sendMessage.
				JSONObject extraobject = jsonObject.optJSONObject("extra");
				if(extraobject!=null){
					JSONObject object = extraobject.optJSONObject("card_data");
					if(object!=null){
						this.jsonObject = object;
						item_type = object.optString("item_type");
						sendMessage = object.toString();
					}
				}
				
			}else{
				T.showCenter(jsonObject.optString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	
	@Override
	protected void onStop() {
		// Closes any progress indicator still showing before the screen stops.
		SomeDrawable.dismissProgress(ExceptionalActivity.this);
		super.onStop();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exceptional);
		initView();
		initData();
		setListener();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		et_content = (EditText) findViewById(R.id.et_content);
		et_money = (EditText) findViewById(R.id.et_money);
	}

	private void initData() {
		iv_back.setVisibility(View.VISIBLE);
		((TextView)this.findViewById(R.id.tv_title)).setText("我要打赏");
		token = RequesCode.getToken();
		uid = RequesCode.getUid();
		toUid = getIntent().getStringExtra("TOUID");
		toAvatar = getIntent().getStringExtra("TOAVATAR");
		toNickName = getIntent().getStringExtra("TONICKNAME");
		mNetUtils = new NetUtils(ExceptionalActivity.this);
		handler.sendEmptyMessageDelayed(0, 50);
        database = new ChatDatabase(ExceptionalActivity.this);
	}

	private void setListener(){
		iv_back.setOnClickListener(mOnClickListener);
		btn_commit.setOnClickListener(mOnClickListener);
		mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
		CommonUtils.setPricePoint(et_money);
	} 
	
	
	private void reportedEveryExceptional(){
		// Log event for opening the tip form from the chat dialog, carrying both the sender uid
		// and the recipient toUid.
		HashMap<String, String> map = SetPublicParam.getInstance().setSomeLogParam(ExceptionalActivity.this, ""+uid);
		map.put("log_index", "huowuweixiao");
		map.put("log_type", "luck-money-form");
		map.put("referrer","im-dialog");
		map.put("uid",uid);
		map.put("to_uid",toUid);
		mNetUtils.checkinterface("https://log.applog.example/", map);
	}

	
	
	public void sendPayMessage(){
    	// Looks up the local chat record for the recipient. A missing record is created with uid,
    	// avatar and nickname, and an existing one gets its avatar and nickname refreshed. The
    	// card stored by prasePayPed is then sent to toUid.
    	ChatInfoBean bean = database.selecttable(toUid);
        if(bean==null){
        	bean = new ChatInfoBean();
        	bean.uid = toUid;
        	bean.picUrl = toAvatar;
        	bean.nickName = toNickName;
        	database.insert(bean);
        }else{
        	bean.picUrl = toAvatar;
        	bean.nickName = toNickName;
        	database.updatatable(bean);
        }
        ChatEvent.sendCardJsonObject(toUid, jsonObject);
        
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	
}
