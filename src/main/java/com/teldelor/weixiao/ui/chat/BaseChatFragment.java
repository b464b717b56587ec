/*
 * Base for the chat fragments. onCreate keeps the host cast to SingleChatActivity, onCreateView
 * returns the subclass's initView, and initData runs once the host activity has been created.
 */
package com.teldelor.weixiao.ui.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the chat fragment: the host must be a SingleChatActivity.
 */
public abstract class BaseChatFragment extends Fragment {
	public SingleChatActivity chatActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException when the host is another activity. chatActivity stays
		// null until onCreate has run.
		chatActivity = (SingleChatActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	public abstract View initView();

	public void initData() {}
}
