/*
 * Shows the About screen. It sets the title, shows the app name followed by the version name from
 * PhoneInfo, and makes the back button visible. The back button closes the screen, and the
 * agreement text opens a web page through InnerAndHttp.startHtml. initView must look up the views
 * before initData and setListeren use them.
 */
package com.teldelor.weixiao.ui.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.utils.PhoneInfo;

/**
 * 关于页面
 */
public class HWAboutActivity extends BaseActivity implements RequesPath,Constant{

	private static final int DOWN_ERROR = 1;
	private RelativeLayout rl_about;
	private TextView tv_title, tv_banben,tv_xieyi;
	private ImageView  iv_back ;
	private RelativeLayout rl_updata;
	private RelativeLayout rl_help, rl_idea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hw_about);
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

	private void setListeren() {
		// Only the back button and the agreement text respond to taps.
		iv_back.setOnClickListener(mOnClickListener);
		tv_xieyi.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_xieyi:
				InnerAndHttp.startHtml(HWAboutActivity.this,"http://points.campus.example/doc/duty");
				break;
			case R.id.iv_back:
				finish();
				break ;
			}
		}
	};

	private void initData() {
		tv_title.setText("关于我们");
		// The version name is appended after "V". For example, a version name of 1.2 shows as 校园助手
		// V1.2.
		tv_banben.setText("校园助手 V"+PhoneInfo.getVersionName(this));
		iv_back.setVisibility(View.VISIBLE);
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_banben = (TextView) findViewById(R.id.tv_banben);
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
		iv_back = (ImageView) findViewById(R.id.iv_back) ;
	}

}
