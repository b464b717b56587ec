/*
 * Shows SellerBean entries as item_sellor_info rows with the shop name, distance, address and a
 * RadioButton that reflects the bean's isSelect flag. The list is held by reference, and the click
 * listener is handed to each ViewHolder at creation and set on the row's root view. Each bind tags
 * rl_seller with its position under R.id.tag_position.
 */
package com.teldelor.weixiao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.callback.RVItemClickListener;
import com.teldelor.weixiao.domian.SellerBean;

import java.util.ArrayList;

public class SellerAdapter extends RecyclerView.Adapter<SellerAdapter.ViewHolder>
{

	public Context mContext;
	public ArrayList<SellerBean> datas = null;
	private RVItemClickListener mRVOnClickListener;

	public SellerAdapter(Context context, ArrayList<SellerBean> datas) {
		this.datas = datas;
		mContext = context;
	}

	/**
	 * 设置Item点击监听
	 * 
	 * @param listener
	 */
	public void setRVOnClickListener(RVItemClickListener listener)
	{
		// Must be called before rows are created, since holders already built keep the listener
		// they were constructed with.
		this.mRVOnClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
	{
		View converView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sellor_info, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(converView, mRVOnClickListener);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		// A null entry returns early and leaves the reused row showing its previous seller.
		SellerBean bean = datas.get(position);
		if (bean == null)
		{
			return;
		}
		viewHolder.tv_shop_name.setText("商家名称: "+bean.seller_name);
		// Concatenating with an empty string makes setText receive text even when distance_string
		// is null; the row then shows the word "null".
		viewHolder.tv_juli.setText(""+bean.distance_string);

		viewHolder.tv_shop_address.setText("商家地址: "+bean.address);
		// The button only mirrors isSelect; nothing here writes back to it, so changing the
		// selection means updating the beans and rebinding.
		viewHolder.cb_pay.setChecked(bean.isSelect);

		viewHolder.rl_seller.setTag(R.id.tag_position, position);

	}

	@Override
	public int getItemCount()
	{
		return (datas == null) ? 0 : datas.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{ 
		public RelativeLayout rl_seller;
		public TextView tv_juli;
		public TextView tv_shop_name;
		public TextView tv_shop_address;
		public RadioButton cb_pay;
		public ViewHolder(View convertView, RVItemClickListener mRVOnClickListener)
		{
			super(convertView); 
			// rl_seller carries the position tag, while the click listener is set on the whole
			// inflated view.
			rl_seller = (RelativeLayout) convertView.findViewById(R.id.rl_seller) ; 
			tv_juli = (TextView) convertView.findViewById(R.id.tv_juli);
			tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
			tv_shop_address = (TextView) convertView.findViewById(R.id.tv_shop_address);
			cb_pay = (RadioButton) convertView.findViewById(R.id.cb_pay); 
			convertView.setOnClickListener(mRVOnClickListener); 
		}
	}
}
