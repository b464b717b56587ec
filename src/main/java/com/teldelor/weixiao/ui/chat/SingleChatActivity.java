/*
 * One-to-one chat screen hosting SingleChatFragment and an emoji panel whose clicks and backspaces
 * edit the fragment's ed_chat field. initData reads the current user from RequesCode and the
 * partner id from the userId extra. onResume then loads the user's profile from the cache or from
 * the user setting endpoint; both paths end in praseUserInfo, which refreshes the fragment's
 * adapter. The red-packet overlay closes with an exit animation. A fragment can register an
 * OnSingleOnActivityResultListen to hear about onStart and activity results, and the static
 * getContext exposes the current instance.
 */
package com.teldelor.weixiao.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.InnerType;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.db.ChatDatabase;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.LocationUtil;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.MaskableFrameLayout;
import com.hyphenate.chat.EMClient;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class SingleChatActivity extends BaseActivity implements InnerType, CacheType, RequesPath,
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener{ 

	private static final int WHAT_EXIT = 3;
	private static final int WHAT_LOCATION = 1;
	private static final String CONTENT_TAG = "content_tag";
	private static final int DOWN_ERROR = 2;
	private boolean isExit = false;
    /**
     * Set to the current instance in initData and returned by getContext. It is cleared when that
     * chat screen is destroyed.
     */
    private static Context sContext;
	/**
	 * Created in initFragment. Emoji input is written into its ed_chat, and its adapter is
	 * refreshed when profile data arrives.
	 */
	public SingleChatFragment contentFragment;
	private boolean fromSource;
	public TextView tv_tishi;
	public LinearLayout ll_face_container;
	public MaskableFrameLayout frm_mask_animated;
	public RelativeLayout recording_hongbao;
	public ImageView iv_avatar;
	public ImageView iv_close_hongbao;
	public TextView tv_from_name,tv_from_content,tv_from_cash;
	
    /**
     * uid comes from RequesCode, and chatUserId is the partner id from the userId intent extra; it
     * is null when that extra is missing.
     */
    public String uid,chatUserId,playMsgId;
    /**
     * Current user's profile, first read from RequesCode in initData and then overwritten by
     * praseUserInfo.
     */
    public String avatar="",nickname="";
    public int gender = 0;
	private String token;
	private ChatDatabase database;
	private NetUtils mNetUtils;
	/**
	 * Only replies from the user setting request are parsed. The launch request uses the same
	 * NetUtils, but its replies and all failures are ignored.
	 */
	private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishLisener = new NetUtils.OnResponseNetFinishListener() {
		@Override
		public void onResponseSucceed(final String result, String url, int code) {
			if("https://api.appserver.example/user/setting".equals(url)){
				praseUserInfo(result);
			}
		}

		@Override
		public void onResponseFailure(String result, String url, int code) {
		}
	};

	/**
	 * 添加位置信息
	 */
	protected LocationManager locationManager;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private OnSingleOnActivityResultListen mOnActivityResultListen;

	/**
	 * Passed to LocationUtil in onResume. WHAT_EXIT clears isExit and DOWN_ERROR shows a download
	 * failure toast; any other what value, including WHAT_LOCATION, falls to default and is
	 * ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_EXIT:
				isExit = false;
				break;
			case DOWN_ERROR:
				T.showCenter("下载新版本失败");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Read only in onResume, where a true value rebuilds the fragments, reloads data once and
	 * resets the flag.
	 */
	private boolean isRefresh = false;

	private void initView(){
		frm_mask_animated = (MaskableFrameLayout) findViewById(R.id.frm_mask_animated);
		recording_hongbao = (RelativeLayout) findViewById(R.id.recording_hongbao);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		iv_close_hongbao = (ImageView) findViewById(R.id.iv_close_hongbao);
		tv_from_name = (TextView) findViewById(R.id.tv_from_name);
		tv_from_content = (TextView) findViewById(R.id.tv_from_content);
		tv_from_cash = (TextView) findViewById(R.id.tv_from_cash);
		tv_tishi = (TextView) findViewById(R.id.tv_tishi);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_chat);
		// initView must run before setListeren, which puts click listeners on the overlay views it
		// finds. initData must also run first, since it creates the NetUtils that setListeren
		// registers on.
		initView();
		initData();
		initFragment();
		ll_face_container = (LinearLayout) findViewById(R.id.ll_face_container);
		setListeren();
	}
	
	private void reportedEveryChat(){
		HashMap<String, String> map = SetPublicParam.getInstance().setSomeLogParam(SingleChatActivity.this, ""+uid);
		map.put("log_index", "huowuweixiao");
		map.put("log_type", "im-dialog");
		// fromSource defaults to true when the FROMSOURCE extra is absent. It picks the referrer
		// value: the chat list or the demand detail screen.
		if(fromSource){
			map.put("referrer", "im-list IM");
		}else{
			map.put("referrer", "demand-detail");
		}
		map.put("uid",""+uid);
		map.put("to_uid",chatUserId);
		mNetUtils.checkinterface("https://log.applog.example/", map);
	}
	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void setListeren() {
		mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishLisener);
		// The close button and a tap anywhere on the overlay do the same thing: slide
		// frm_mask_animated out with hongbao_top_out and hide recording_hongbao when the animation
		// ends. Setting the listener just after startAnimation still catches the end, because the
		// animation runs over later frames.
		iv_close_hongbao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation exitAnmation = AnimationUtils.loadAnimation(SingleChatActivity.this, R.anim.hongbao_top_out);
				frm_mask_animated.startAnimation(exitAnmation);
				exitAnmation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						recording_hongbao.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		});

		recording_hongbao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation exitAnmation = AnimationUtils.loadAnimation(SingleChatActivity.this, R.anim.hongbao_top_out);
				frm_mask_animated.startAnimation(exitAnmation);
				exitAnmation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						recording_hongbao.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		});
	}

	/**
	 * Returns null when no chat screen has passed initData yet, or when the instance that set it
	 * has been destroyed.
	 */
	public static Context getContext() {
        return sContext;
    }
	
	private void initData() {
		token = RequesCode.getToken();
		uid = RequesCode.getUid();
		nickname = RequesCode.getNickname();
		avatar = RequesCode.getAvatar();
		gender = RequesCode.getGender();
		sContext = this;
		mNetUtils = new NetUtils(SingleChatActivity.this);
		chatUserId = getIntent().getStringExtra("userId");
		database = new ChatDatabase(this);
		fromSource = getIntent().getBooleanExtra("FROMSOURCE", true);
	}
	
	

	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		/**
		 * singlechatfragment环信聊天fragment
		 * */
		contentFragment = new SingleChatFragment();
		
		// Both containers get new fragments in one transaction. replace drops whatever was there
		// before, so a second call, as onResume makes when isRefresh is set, swaps in new
		// instances.
		ft.replace(R.id.fl_main_content, contentFragment, CONTENT_TAG);
		ft.replace(R.id.emojicons, EmojiconsFragment.newInstance(false));
		ft.commit();
	}
	
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Emoji clicks are written into the chat input of contentFragment, and both backspace
		// callbacks delete from that same field.
		EmojiconsFragment.input(contentFragment.ed_chat, emojicon);
	}

	public void onEmojiconGridBackspaceClicked() {
		EmojiconsFragment.backspace(contentFragment.ed_chat);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(contentFragment.ed_chat);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // An empty uid or "0" means no logged-in user: log out of the chat client and go to the
        // guide screen. finish() does not end onResume, so it returns right after it.
        if(TextUtils.isEmpty(uid)||"0".equals(uid)){
        	EMClient.getInstance().logout(false);
			startActivity(new Intent(SingleChatActivity.this,GuideActivity.class));
			finish();
			return;
        }
        // A new LocationUtil is created with this screen's handler on every resume.
        new LocationUtil(SingleChatActivity.this, handler);
        // A cached profile under this key is parsed right away. Without one, the profile is
        // requested and the reply reaches praseUserInfo through mOnResponseNetFinishLisener.
        String infoJson = CacheUtil.getString(this, "huowuweixiaoUserInfo");
        if(TextUtils.isEmpty(infoJson)){
        	HashMap<String,String> map = SetPublicParam.getInstance().setSomeParam(this, token);
        	mNetUtils.requestHttpClient("https://api.appserver.example/user/setting", map);
        }else{
        	praseUserInfo(infoJson);
        }
        if(isRefresh){
        	initFragment();
        	initData();
        	isRefresh = false;
        }
        // Sent on every resume. super.onResume may also send its own launch report when
        // ToolUtil.baoshuTime allows it.
        reportedLaunch();
	}

	private void praseUserInfo(String result) {
		try {
        	JSONObject jsonObject = new JSONObject(result);
        	// getInt throws when code is missing or not a number, which ends in the catch. A
        	// non-zero code only logs msg and leaves the profile fields unchanged.
        	int code = jsonObject.getInt("code");
        	if(code==0){
        		JSONObject jo = jsonObject.optJSONObject("data");
        		if(jo!=null){
        			JSONObject joInfo = jo.optJSONObject("info");
        			if(joInfo!=null){
        				avatar = joInfo.optString("avatar");
        				nickname = joInfo.optString("nickname");
        				gender = joInfo.optInt("gender");
        				// The adapter is refreshed only once the fragment and its adapter exist; a
        				// reply that arrives earlier just updates the fields.
        				if(contentFragment!=null&&contentFragment.getAdapter()!=null){
        					contentFragment.getAdapter().refresh();
        				}
        			}
        		}
        	}else{
        		L.e(jsonObject.optString("msg")+".....");
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void reportedLaunch() {
		HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(SingleChatActivity.this, token);
		mNetUtils.requestHttpClient("https://api.appserver.example/basic/launch", map);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Calls hideSomeInfo on the registered listener each time the screen starts; nothing
		// happens before a listener is set.
		if(mOnActivityResultListen!=null)
			mOnActivityResultListen.hideSomeInfo();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded in the order requestCode, data, resultCode, as the interface
		// declares.
		if(mOnActivityResultListen!=null){
			mOnActivityResultListen.ResultSucceed(requestCode, data, resultCode);
		}
	}
	
	public void setSingleOnActivityResultListen(OnSingleOnActivityResultListen listen){
		// Holds a single listener, so a later call replaces the earlier one and null turns
		// forwarding off.
		this.mOnActivityResultListen = listen;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static is cleared only if it still points to this instance. This way an older
		// instance destroyed after a newer one ran initData does not null out the newer one.
		if(sContext==this)
			sContext = null;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Callbacks registered through setSingleOnActivityResultListen: hideSomeInfo runs in onStart
	 * and ResultSucceed runs in onActivityResult.
	 */
	public static interface OnSingleOnActivityResultListen{
		public void hideSomeInfo();
		public void ResultSucceed(int requestCode,Intent data,int resultCode);
	}

}
