/*
 * Base for the help-list fragments that fixes the setup order: onCreateView builds the layout with
 * initView, then onActivityCreated calls initData and then setListener, so subclasses bind data to
 * views already found and register listeners on objects initData created.
 */
package com.teldelor.weixiao.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldelor.weixiao.ui.menu.HongBaoListActivity;

public abstract class BaseHelpFragment extends Fragment {
	public HongBaoListActivity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a HongBaoListActivity, or this cast throws ClassCastException.
		activity=(HongBaoListActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();// 绑定数据
		setListener();// 设置监听事件
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = this.initView();
		return 	rootView;
	}

	public abstract View initView();

	public void initData() {}

	protected abstract void setListener();

	@Override
	public void onResume() {
		super.onResume();

	}
}
