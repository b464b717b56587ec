/*
 * Renders a list of RewardBean requests as item_help rows with avatar, nickname, time, message,
 * fee, distance and a status label. The numeric status picks both the label text and its
 * background image. The order area is tagged with the request's order number, and a shared
 * listener opens DemandDetailsActivity with it under the "DemandDetailsOrder" extra. The distance
 * text comes from distance_desc when present, otherwise from the raw distance string cut to two
 * decimals. A left-hand icon shows whether the request has pictures.
 */
package com.teldelor.weixiao.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.callback.RVItemClickListener;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.domian.RewardBean;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.teldelor.weixiao.utils.DateUtil;

import java.util.ArrayList;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> implements Constant {
    public Context mContext;
    public Resources mResources;
    public ArrayList<RewardBean> datas = null;
    private RVItemClickListener mRVOnClickListener;

    /**
     * Shared by every row; the order number is read from the tag that onBindViewHolder sets just
     * before attaching this listener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_order:
                    String orderNo = v.getTag().toString();
                    Intent intent = new Intent(mContext, DemandDetailsActivity.class);
                    intent.putExtra("DemandDetailsOrder", orderNo);
                    mContext.startActivity(intent);
                    break;

            }
        }
    };

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rl_order;
        public ImageView iv_avatar;
        public TextView tv_name;
        public TextView tv_time;
        public TextView tv_status;
        public TextView tv_content;
        public TextView tv_money;
        public TextView tv_addres;
        TextView tv_pic_number;

        ImageView iv_photo;

        /**
         * The whole row forwards clicks to the listener captured here, so the adapter's listener
         * must be set before holders are created.
         */
        public ViewHolder(View view, RVItemClickListener rvOnClickListener) {
            super(view);
            rl_order = (RelativeLayout) view.findViewById(R.id.rl_order);
            iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_status = (TextView) view.findViewById(R.id.tv_status);
            tv_content = (TextView) view.findViewById(R.id.tv_content);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_addres = (TextView) view.findViewById(R.id.tv_addres);
            tv_pic_number = (TextView) view.findViewById(R.id.tv_pic_number);
            view.setOnClickListener(rvOnClickListener);
        }
    }

    public HelpAdapter(Context mContext, ArrayList<RewardBean> datas) {
        this.datas = datas;
        this.mContext = mContext;
        // Resources are cached once for the drawable lookups done on every bind.
        mResources = mContext.getResources();
    }


    public void setRVOnClickListener(RVItemClickListener listener) {
        mRVOnClickListener = listener;
    }

    @Override
    public HelpAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_help, viewGroup, false);
        ViewHolder vh = new ViewHolder(view, mRVOnClickListener);
        return vh;
    }

    /**
     * Plain list access; an index outside the list throws as ArrayList does.
     */
    public RewardBean getItem(int position) {
        return datas.get(position);
    }

    @Override
    public void onBindViewHolder(HelpAdapter.ViewHolder viewHolder, int i) {
        RewardBean rewardBean = getItem(i);
        if (null != rewardBean) {
            // The avatar is loaded here only when its URL is non-empty.
            if (!TextUtils.isEmpty(rewardBean.avatar)) {
                MyUniversalCache.displayImage(rewardBean.avatar, viewHolder.iv_avatar);
            }
            viewHolder.tv_name.setText(rewardBean.nickname);
            // Codes 400 and 401 share the green label. Any code not listed leaves the text and
            // background from the recycled view unchanged.
            switch (rewardBean.status) {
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
                case 404:
                    viewHolder.tv_status.setText("订单关闭");
                    viewHolder.tv_status.setBackgroundResource(R.mipmap.label_red);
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
                default:
                    break;
            }
            // Fetches the same item again; the fields below are bound without the empty-avatar
            // check above.
            RewardBean reward = getItem(i);
            MyUniversalCache.displayImage(reward.avatar, viewHolder.iv_avatar);
            viewHolder.tv_name.setText(reward.nickname);
            // This tag is what mOnClickListener turns into the order number extra.
            viewHolder.rl_order.setTag(reward.demand_order_no);
            viewHolder.tv_time.setText(DateUtil.getStandardDate(reward.createtime));
            viewHolder.tv_content.setText(reward.demand_message);
            viewHolder.tv_money.setText(reward.tip_fee_desc);
            viewHolder.rl_order.setOnClickListener(mOnClickListener);

            // A non-empty distance_desc wins; when it is empty and distance is null, the text
            // keeps whatever the recycled view showed.
            if (TextUtils.isEmpty(reward.distance_desc)) {
                if (null != reward.distance) {
                    // Keep at most two digits after the decimal point
                    int endIndex = reward.distance.indexOf(".") < 0 || reward.distance.indexOf(".") + 3 > reward.distance.length() ? reward.distance.length() : reward.distance.indexOf(".") + 3;
                    // Examples: "3.14159" has its dot at index 1, so the end is 4 and the result
                    // is "3.14 km"; for "3.1", 1 + 3 = 4 exceeds the length 3, so the whole string
                    // is kept and gives "3.1 km"; "12" has no dot and gives "12 km".
                    viewHolder.tv_addres.setText(reward.distance.substring(0, endIndex) + " km");
                }
            } else {
                viewHolder.tv_addres.setText(reward.distance_desc);
            }
            Drawable drawable = null;
            // A null or empty picture list selects pic_number; any pictures select
            // pic_number_normal.
            if (null == reward.pics || reward.pics.size() <= 0) {
                drawable = mResources.getDrawable(R.mipmap.pic_number);
            } else {
                drawable = mResources.getDrawable(R.mipmap.pic_number_normal);
            }
            // setCompoundDrawables draws each drawable at its own bounds, so without this the icon
            // would have zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.tv_pic_number.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return null == datas ? 0 : datas.size();
    }
}
