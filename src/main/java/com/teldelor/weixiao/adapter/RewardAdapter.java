/*
 * Renders RewardBean records as RecyclerView rows inflated from item_reward, each showing avatar,
 * nickname, a status label, time, demand text, fee, distance and up to three pictures. The adapter
 * reads the list given to its constructor by position. onCreateViewHolder hands the current click
 * listener to each new ViewHolder, which sets it on the row's root view, so setRVOnClickListener
 * has to be called before rows are created. Each bind also stores the row position on rl_reward
 * under R.id.tag_position.
 */
package com.teldelor.weixiao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.callback.RVItemClickListener;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.utils.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RewardAdapter extends RecyclerView.Adapter<RewardAdapter.ViewHolder> implements Constant
{
	public Context mContext;
	public ArrayList<RewardBean> datas = null;
	private RVItemClickListener mRVOnClickListener;

	/**
	 * The list is kept by reference, not copied, so changes to it reach the screen only after the
	 * caller notifies the adapter; a null list gives zero rows.
	 */
	public RewardAdapter(Context context, ArrayList<RewardBean> datas) {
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
		// Only holders created after this call get the listener, because onCreateViewHolder passes
		// it in at construction and existing holders keep the value they were built with.
		this.mRVOnClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
	{
		View converView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_reward, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(converView, mRVOnClickListener);
		return viewHolder;
	}

        /**
         * Reads straight from the list, so a null list or an out-of-range position throws;
         * onBindViewHolder relies on RecyclerView asking only for positions below getItemCount.
         */
        public RewardBean  getItem(int  position){
            return datas.get(position);
        }

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		RewardBean bean = getItem(position);
		// A null entry returns before touching any view, so a recycled row keeps whatever the
		// previous bean put there.
		if (bean == null)
		{
			return;
		}
		// An empty avatar clears iv_avatar and drops a load still running for the row's former bean.
		if (!TextUtils.isEmpty(bean.avatar))
		{
			MyUniversalCache.displayImage(bean.avatar, viewHolder.iv_avatar);
		} else
		{
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.iv_avatar);
			viewHolder.iv_avatar.setImageDrawable(null);
		}
		viewHolder.tv_name.setText(bean.nickname);
		// Each known status code picks both the label text and its background, and 400 and 401
		// share the green label. An unknown code falls to default and changes neither, so a reused
		// row keeps the previous row's label.
		switch (bean.status)
		{
			case 200:
				viewHolder.tv_status.setText("未付款");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.label_red);
				break;
			case 300:
				viewHolder.tv_status.setText("帮帮我");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.label_red);
				break;
			case 400:
			case 401:
				viewHolder.tv_status.setText("有人帮");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.lable_green);
				break;
			case 500:
				viewHolder.tv_status.setText("搞定啦");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.label_yellow);
				break;
			case 501:
				viewHolder.tv_status.setText("退款中...");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.label_red);
				break;
			case 502:
				viewHolder.tv_status.setText("退款成功");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.label_red);
				break;
			case 404:
				viewHolder.tv_status.setText("订单关闭");
				viewHolder.tv_status.setBackgroundResource(R.mipmap.label_red);
				break;

			default:
				break;
		}
		// The position tag lets code that holds only the view read back which row it belongs to.
		viewHolder.rl_reward.setTag(R.id.tag_position, position);
		viewHolder.tv_time.setText( DateUtil.getStandardDate(bean.createtime));
		viewHolder.tv_content.setText(bean.demand_message);
		viewHolder.tv_money.setText(bean.tip_fee_desc);
		// A non-empty distance_desc wins; otherwise the raw distance string is trimmed and
		// suffixed with " km". If both are absent, tv_addres keeps its previous text.
		if (TextUtils.isEmpty(bean.distance_desc))
		{
			if (bean.distance != null)
			{
				// keep at most two decimal places
				int length = bean.distance.indexOf(".") < 0 || bean.distance.indexOf(".") + 3 > bean.distance.length() ? bean.distance.length() : bean.distance.indexOf(".") + 3;
				viewHolder.tv_addres.setText(bean.distance.substring(0, length) + " km");
			}

		} else
		{
			viewHolder.tv_addres.setText(bean.distance_desc);
		}

		if (bean.pics != null && bean.pics.size() > 0)
		{

			// All three slots are hidden first, so a row reused from a bean with more pictures
			// does not keep showing its extra images.
			viewHolder.iv_first.setVisibility(View.INVISIBLE);
			viewHolder.iv_second.setVisibility(View.INVISIBLE);
			viewHolder.iv_third.setVisibility(View.INVISIBLE);
			viewHolder.ll_pics.setVisibility(View.VISIBLE);

			// With five pictures size is 3, and only the first three are shown; with two, iv_third
			// stays invisible.
			int size = bean.pics.size() > 3 ? 3 : bean.pics.size();
			for (int i = 0; i < size; i++)
			{
				if (i == 0)
				{
					viewHolder.iv_first.setVisibility(View.VISIBLE);
					viewHolder.iv_first.setTag(bean.pics.get(i));
					MyUniversalCache.displayImage(bean.pics.get(i), viewHolder.iv_first);
				} else if (i == 1)
				{
					viewHolder.iv_second.setVisibility(View.VISIBLE);
					viewHolder.iv_second.setTag(bean.pics.get(i));
					MyUniversalCache.displayImage(bean.pics.get(i), viewHolder.iv_second);
				} else if (i == 2)
				{

					viewHolder.iv_third.setVisibility(View.VISIBLE);
					viewHolder.iv_third.setTag(bean.pics.get(i));
					MyUniversalCache.displayImage(bean.pics.get(i), viewHolder.iv_third);

				}

			}
		} else
		{
			// GONE removes the picture strip's space entirely, whereas the per-slot INVISIBLE
			// above keeps each slot's space.
			viewHolder.ll_pics.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds every child view once per inflated row, so binding avoids repeated lookups. The
	 * listener goes on the root view, so a tap anywhere on the row reaches it.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public RelativeLayout rl_reward;
		public ImageView iv_avatar;
		public TextView tv_name;
		public TextView tv_time;
		public TextView tv_status;
		public ImageView iv_first;
		public ImageView iv_second;
		public ImageView iv_third;
		public TextView tv_content;
		public TextView tv_money;
		public TextView tv_addres;
		public LinearLayout ll_pics;

		public ViewHolder(View convertView, RVItemClickListener mRVOnClickListener)
		{
			super(convertView);
			rl_reward = (RelativeLayout) convertView.findViewById(R.id.rl_reward);
			iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			iv_first = (ImageView) convertView.findViewById(R.id.iv_first);
			iv_second = (ImageView) convertView.findViewById(R.id.iv_second);
			iv_third = (ImageView) convertView.findViewById(R.id.iv_third);
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			tv_addres = (TextView) convertView.findViewById(R.id.tv_addres);
			ll_pics = (LinearLayout) convertView.findViewById(R.id.ll_pics);
			convertView.setOnClickListener(mRVOnClickListener);
		}
	}

	@Override
	public int getItemCount()
	{
		// A null list reports zero rows rather than throwing.
		return (datas == null) ? 0 : datas.size();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{

			}

		}
	};
}
