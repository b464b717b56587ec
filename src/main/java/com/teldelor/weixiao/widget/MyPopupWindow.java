/*
 * A popup window that inflates a menu layout with four option containers, sends their clicks to
 * one caller-supplied listener and closes itself when its background is tapped. Width comes from
 * the caller, height always fills the parent, and the background is transparent.
 */
package com.teldelor.weixiao.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teldelor.weixiao.R;

public class MyPopupWindow extends PopupWindow {

	// 选项的容器
	public LinearLayout mLlShare, mLlStopServer, mLlCloseDemand, mLlComplaints;
	// 选项里面的TextView
	public TextView tv_shar, tv_pop_1, tv_pop_2;
	// 这是popupwindow中的布局
	private View mPupWindowView;

	/**
	 * width sets the popup width. height is not used: the height always fills the parent.
	 */
	public MyPopupWindow(Activity activity, View.OnClickListener itemClick, int width,
			int height) {
		super(activity);
		mPupWindowView = LayoutInflater.from(activity).inflate(
				R.layout.pupwin_mana_three, null);

		mLlShare=(LinearLayout) mPupWindowView.findViewById(R.id.ll_orgamana_pup_share);
		mLlStopServer=(LinearLayout) mPupWindowView.findViewById(R.id.ll_orgamana_pup_stop);
		mLlCloseDemand=(LinearLayout) mPupWindowView.findViewById(R.id.ll_orgamana_pup_close);
		mLlComplaints=(LinearLayout) mPupWindowView.findViewById(R.id.ll_orgamana_pup_complaints);

		// 设置按钮监听
		if (itemClick != null) {
			mLlShare.setOnClickListener(itemClick);
			mLlStopServer.setOnClickListener(itemClick);
			mLlCloseDemand.setOnClickListener(itemClick);
			mLlComplaints.setOnClickListener(itemClick);
		}
		this.setContentView(mPupWindowView);
		this.setWidth(width);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置透明背景
		this.setBackgroundDrawable(new ColorDrawable(00000000));
		// 点击布局时关闭弹窗
		mPupWindowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MyPopupWindow.this.mPupWindowView.isShown()) {
					MyPopupWindow.this.dismiss();
				}
			}
		});
	}
	
}
