/*
 * Binds a list of FoodBean items into item_food rows of a RecyclerView, filling the picture, name,
 * description and price. Each row's buy button is tagged with its adapter position and shares one
 * click listener. That listener looks the item up again and hands it, together with the seller id
 * of the owning FoodPager, to MainActivity.initDataZhaoCeng. A whole-row click goes to the
 * RVItemClickListener, which must be set before rows are created, because each holder captures it
 * in its constructor.
 */
package com.teldelor.weixiao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.pagerimple.FoodPager;
import com.teldelor.weixiao.callback.RVItemClickListener;
import com.teldelor.weixiao.domian.FoodBean;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.ui.MainActivity;

import java.util.ArrayList;

public class FoodAdapter extends RecyclerView.Adapter<FoodAdapter.ViewHolder> {
    public Context mContext;
    public ArrayList<FoodBean> datas = null;
    private RVItemClickListener mRVOnClickListener;
    private FoodPager mPager;

    /**
     * One listener instance is shared by every buy button; the row is identified only through the
     * tag_position tag.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag(R.id.tag_position);
            switch (v.getId()) {
                case R.id.tv_food_buy:
                    // Acts only when the tag is present and the context is a MainActivity;
                    // otherwise the click is ignored.
                    if (null != obj && mContext instanceof MainActivity) {
                        String seller_id = "";
                        // The seller id stays empty unless the pager and its sellerBean are both
                        // present.
                        if (null != mPager && null != mPager.sellerBean) {
                            seller_id = mPager.sellerBean.seller_id;
                        }
                        ((MainActivity) mContext).initDataZhaoCeng(datas.get((Integer) obj), seller_id);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout ll_title;
        public ImageView iv_food_icon;
        public TextView tv_food_title;
        public TextView tv_food_name;
        public TextView tv_food_content;
        public TextView tv_food_pic;
        public TextView tv_food_buy;
        public RelativeLayout rl_ranking;

        /**
         * Whole-row clicks go to the listener passed in here, so calling setRVOnClickListener
         * later affects only holders created afterwards.
         */
        public ViewHolder(View view, RVItemClickListener rvOnClickListener) {
            super(view);
            ll_title = (LinearLayout) view.findViewById(R.id.ll_title);
            iv_food_icon = (ImageView) view.findViewById(R.id.iv_food_icon);
            tv_food_title = (TextView) view.findViewById(R.id.tv_food_title);
            tv_food_name = (TextView) view.findViewById(R.id.tv_food_name);
            tv_food_content = (TextView) view.findViewById(R.id.tv_food_content);
            tv_food_pic = (TextView) view.findViewById(R.id.tv_food_pic);
            tv_food_buy = (TextView) view.findViewById(R.id.tv_food_buy);
            view.setOnClickListener(rvOnClickListener);
        }
    }

    public FoodAdapter(Context mContext, ArrayList<FoodBean> datas, FoodPager foodPager) {
        this.datas = datas;
        this.mContext = mContext;
        mPager = foodPager;
    }


    /**
     * Must be called before the RecyclerView creates its first holders for rows to receive the
     * listener.
     */
    public void setRVOnClickListener(RVItemClickListener listener) {
        mRVOnClickListener = listener;
    }

    @Override
    public FoodAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_food, viewGroup, false);
        ViewHolder vh = new ViewHolder(view, mRVOnClickListener);
        return vh;
    }


    @Override
    public void onBindViewHolder(FoodAdapter.ViewHolder viewHolder, int i) {
        FoodBean foodBean = datas.get(i);
        if (null != foodBean) {
            MyUniversalCache.displayImage(foodBean.cover_shot, viewHolder.iv_food_icon);
            viewHolder.tv_food_name.setText(foodBean.product_title);
            viewHolder.tv_food_content.setText(foodBean.product_desc);
            viewHolder.tv_food_pic.setText(foodBean.show_price);
            // The tag is rewritten on every bind because holders are recycled; the stored index is
            // the position at bind time and is read back in mOnClickListener.
            viewHolder.tv_food_buy.setTag(R.id.tag_position, i);
            // Tag and listener are set only for non-null entries, so a null entry leaves the row's
            // views as they were last bound.
            viewHolder.tv_food_buy.setOnClickListener(mOnClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return null == datas ? 0 : datas.size();
    }
}
