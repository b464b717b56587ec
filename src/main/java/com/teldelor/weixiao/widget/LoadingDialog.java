/*
 * A loading dialog that shows a caller-supplied layout on a transparent window, with a message in
 * its tips_loading_msg view that defaults to the R.string.loading text.
 */
package com.teldelor.weixiao.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.teldelor.weixiao.R;

public class LoadingDialog extends AlertDialog {
	
	private int layoutResId;
	private String message = null;
	private TextView tips_loading_msg;
	/**
	 * 可设置提示文字message
	 * @param context
	 * @param layoutResID
	 * @param message
	 */
	public LoadingDialog(Context context,int layoutResID,String message) {
		super(context);
		this.layoutResId=layoutResID;
		this.message=message;
	}
	
	/**
	 * 使用方式与Dialog一致，第二个参数为layout id
	 * @param context
	 * @param layoutResID
	 */
	public LoadingDialog(Context context, int layoutResID) {
		
		this(context,layoutResID,context.getResources().getString(R.string.loading));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		// Clearing the window background leaves only the inflated layout visible.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		tips_loading_msg = (TextView) findViewById(R.id.tips_loading_msg);
		tips_loading_msg.setText(message);
	}
	
	/**
	 * Must be called after onCreate, since tips_loading_msg is only looked up there.
	 */
	public void setTitle(String title){
		tips_loading_msg.setText(title);
	}
}
