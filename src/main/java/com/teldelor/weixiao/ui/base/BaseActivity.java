/*
 * Shared base for the app's screens: onCreate signals app start to the push agent and registers
 * the activity with WeiXiaoApplication, and onDestroy removes it again. onResume and onPause drive
 * the analytics session. onPause also stores the current time through ToolUtil, and a later
 * onResume sends the two launch reports only when ToolUtil.baoshuTime returns true.
 */
package com.teldelor.weixiao.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.ToolUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends FragmentActivity implements RequesPath{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();//友盟推送
		WeiXiaoApplication.addActivity(this);
	}
	
	public void showMainPager(){
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(ToolUtil.baoshuTime(this)){
			reportedEveryApp();
			reportedLaunch();
		}
	}
	
	//上报启动日志
	private void reportedEveryApp(){
		// Builds the common log fields for the current uid, tags them as a launch event and posts
		// them to the log endpoint.
		Map<String, Object> map = SetPublicParam.getInstance().setSomeLogParamObject(this, RequesCode.getUid());
		map.put("log_index", "huowuweixiao");
		map.put("log_type", "launch");
		NetUtils net = new NetUtils(this);
		net.checkinterfaces("https://log.applog.example/", map);
	}
	
	private void reportedLaunch() {
		HashMap<String, String> map = SetPublicParam.getInstance().setSomeParam(this, RequesCode.getToken());
		// On top of the common token parameters, the launch request carries the push registration
		// id of this device.
		map.put("umeng_token", UmengRegistrar.getRegistrationId(this));
		NetUtils mNetUtils = new NetUtils(this);
		mNetUtils.requestHttpClient("https://api.appserver.example/basic/launch", map);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ToolUtil.saveCurrentTime(this);
	}
	
	@Override
	protected void onDestroy() {
		// The activity is dropped from the application's list before super.onDestroy, matching the
		// add in onCreate.
		WeiXiaoApplication.removeActivity(this);
		super.onDestroy();
	}
	
}
