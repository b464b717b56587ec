package com.teldelor.weixiao.adapter.tag;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chip adapter that colours each chip by position from the selector drawables in tagColos. The
 * tag's own colour field plays no part in the background.
 */
public class TagOptiinalAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mDataList;
    private int n = 0;
    private int[] tagColos = {R.drawable.tag_blue_selector,
                              R.drawable.tag_green_selector,
                              R.drawable.tag_red_selector,
                              R.drawable.tag_yellow_selector};
    private final Resources resoures;

    public TagOptiinalAdapter(Context context) {
        this.mContext = context;
        this.mDataList = new ArrayList<T>();
        this.resoures = mContext.getResources();


        int random = (int) (Math.random() * 10.0) / 2;
    }


    @Override
    public int getCount() {
        // A maximum of five chips is shown regardless of list size.
        return mDataList.size() <= 5 ? mDataList.size() : 5;
    }

    @Override
    public Object getItem(int i) {
        return mDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater from = LayoutInflater.from(mContext);
        // Each call inflates a new layout without a parent instead of reusing convertView.
        View itemView = from.inflate(R.layout.tag_item_optiinal, null);
        TextView tv = (TextView) itemView.findViewById(R.id.tv_tag);

        T item = mDataList.get(i);
        String tag_name = null;
        String color = null;
        if (item instanceof DemandDetailsActivity.DemandInfoBean.Tags) {
            tag_name = ((DemandDetailsActivity.DemandInfoBean.Tags) item).tag_name;
            color = ((DemandDetailsActivity.DemandInfoBean.Tags) item).color;

            tv.setText(tag_name);

           // cycle the background through the selector drawables by position
           int bgColor = (n + i ) % tagColos.length;
                if (bgColor>4) {
                    bgColor -=4;
                }
                if (bgColor > 4) {
                    bgColor %= 4;
                }
            // With four drawables and n at 0, positions 0 to 4 get indices 0, 1, 2, 3, 0.
            tv.setBackgroundResource(tagColos[bgColor]);

        }

        return itemView;
    }


    /**
     * only add all without clear old data
     *
     * @param list
     */
    public void onlyAddAll(List<T> list) {
        // A null list is skipped and no notify is sent.
        if (list == null) {
            return;
        }
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * clear old data then add all new data
     *
     * @param list
     */
    public void clearAndAddAll(List<T> list) {
        // Null returns early, keeping the existing tags.
        if (list == null) {
            return;
        }

        mDataList.clear();
        onlyAddAll(list);

    }

    static class ViewHolder {
        TextView textView;
    }

    /**
     * The new array takes effect only as rows are next drawn, since nothing is notified. It needs
     * at least one entry, because the index is taken modulo its length.
     */
    public void changColor(int[] newColor) {
        this.tagColos = newColor;
    }


}
