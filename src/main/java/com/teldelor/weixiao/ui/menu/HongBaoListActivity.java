/*
 * Hosts one of two fragments in fl_content, chosen by the int extra open_order_pager. Type 1 shows
 * HelpMeFragment under the title 我发布的, type 2 shows MeHelpFragment under 我帮助的, and any other value
 * leaves the title and the container untouched. onCreate binds the views, then initData picks up
 * any fragments the FragmentManager restored by tag before changData routes through switchFragment
 * to loadFragment. loadFragment adds or shows the chosen fragment, hides the other one and records
 * the choice in currentFragmentType.
 */
package com.teldelor.weixiao.ui.menu;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.fragment.HelpMeFragment;
import com.teldelor.weixiao.fragment.MeHelpFragment;
import com.teldelor.weixiao.ui.base.BaseActivity;

//根据类型，去调用不同的 显示红包界面
public class HongBaoListActivity extends BaseActivity implements View.OnClickListener, Constant {


	private ImageView iv_back;
	private TextView tv_title;
	private Resources res;
	/**
	 * Stays -1 until loadFragment sets it to 1 or 2, and is written under lastFragmentTag when
	 * state is saved.
	 */
	public int currentFragmentType = -1;
	public static final int HELP_ME_FRAGMENT_TYPE = 1;// 曾经帮助我
	public static final int ME_HELP_FRAGMENT_TYPE = 2;//我曾经帮助

	private HelpMeFragment helpMeFragment;
	private MeHelpFragment meHelpFragment;

	private int typeWai = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hongbao_list);
		initView();
		initData(savedInstanceState);
		setListener();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	private void initData(Bundle savedInstanceState) {

		iv_back.setVisibility(View.VISIBLE);

		res = getResources();

		// A missing extra defaults to 1, so the activity opens on the HelpMeFragment page.
		typeWai = getIntent().getIntExtra("open_order_pager", 1);
		// After a recreation the fragment manager has restored the fragments added before.
		helpMeFragment = (HelpMeFragment) getSupportFragmentManager().findFragmentByTag("zhishi");
		meHelpFragment = (MeHelpFragment) getSupportFragmentManager().findFragmentByTag("wenda");

		changData(typeWai);
	}

	private void setListener() {
		iv_back.setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				this.finish();
				break;

			default:
				break;
		}
	}

	/**
	 * Only the two type constants change anything, so for example a value of 0 leaves the title
	 * empty and no fragment is loaded.
	 */
	private void changData(int typeWei) {
		if (typeWei == HELP_ME_FRAGMENT_TYPE) {
			tv_title.setText("我发布的");
			//frame布局显示
			switchFragment(typeWei);
		} else if (typeWei == ME_HELP_FRAGMENT_TYPE) {
			tv_title.setText("我帮助的");
			switchFragment(typeWei);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lastFragmentTag", currentFragmentType);
	}

	private void switchFragment(int currentFragmentType) {
		switch (currentFragmentType) {
			case HELP_ME_FRAGMENT_TYPE:
				loadFragment(HELP_ME_FRAGMENT_TYPE);
				break;
			case ME_HELP_FRAGMENT_TYPE:
				loadFragment(ME_HELP_FRAGMENT_TYPE);
				break;
		}
	}

	/**
	 * 加载页面
	 */
	private void loadFragment(int currentFragmentType) {

		// Each fragment is added only once, under its tag, and later calls just show it, so its
		// state is kept. The other fragment is hidden, not removed. Any type other than
		// HELP_ME_FRAGMENT_TYPE takes the else branch.
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		if (currentFragmentType == HELP_ME_FRAGMENT_TYPE) {
			if (helpMeFragment == null) {
				helpMeFragment = new HelpMeFragment();
				transaction.add(R.id.fl_content, helpMeFragment, "zhishi");
			} else {
				transaction.show(helpMeFragment);
			}
			if (meHelpFragment != null) {
				transaction.hide(meHelpFragment);
			}
			this.currentFragmentType = HELP_ME_FRAGMENT_TYPE;
		} else {
			if (meHelpFragment == null) {
				meHelpFragment = new MeHelpFragment();
				transaction.add(R.id.fl_content, meHelpFragment, "wenda");
			} else {
				transaction.show(meHelpFragment);
			}

			if (helpMeFragment != null) {
				transaction.hide(helpMeFragment);
			}
			this.currentFragmentType = ME_HELP_FRAGMENT_TYPE;
		}

		// commitAllowingStateLoss lets the transaction run even after the state has been saved, at
		// the cost that the change may not survive a later restore.
		transaction.commitAllowingStateLoss();

	}

}
