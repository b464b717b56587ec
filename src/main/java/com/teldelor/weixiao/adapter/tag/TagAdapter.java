/*
 * Feeds an AdapterView with at most five tag chips inflated from tag_item. Data enters only
 * through onlyAddAll, which appends and notifies, or clearAndAddAll, which empties the list and
 * then delegates to onlyAddAll; both ignore a null list. getView inflates a fresh view on every
 * call instead of reusing the recycled one. For DemandInfoBean.Tags items it sets the tag name, a
 * background parsed from the item's color string and white text; any other item type is shown as
 * inflated.
 */
package com.teldelor.weixiao.adapter.tag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mDataList;
    private int n = 0;
    private int[] tagColos = {R.drawable.tag_blue, R.drawable.tag_yellow, R.drawable.tag_red, R.drawable.tag_green};
    private final Resources resoures;

    public TagAdapter(Context context) {
        this.mContext = context;
        this.mDataList = new ArrayList<T>();
        this.resoures = mContext.getResources();

        int random = (int) (Math.random() * 10.0) / 2;
    }


    @Override
    public int getCount() {
        // Caps the visible count at five: seven stored items report 5 and three report 3. Items
        // past the fifth stay stored but are never drawn.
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
        View itemView = from.inflate(R.layout.tag_item, null);
        TextView tvTag = (TextView) itemView.findViewById(R.id.tv_tag);
        T t = mDataList.get(i);

        if (t instanceof DemandDetailsActivity.DemandInfoBean.Tags) {
            String tagName = ((DemandDetailsActivity.DemandInfoBean.Tags) t).tag_name;
            String color = ((DemandDetailsActivity.DemandInfoBean.Tags) t).color;


            tvTag.setText(tagName);
            // Color.parseColor accepts strings such as "#FF0000" or "red" and throws
            // IllegalArgumentException for an unreadable one such as "#GG0000", so each item's
            // color has to be in a format it accepts.
            tvTag.setBackgroundColor(Color.parseColor(color));
            tvTag.setTextColor(resoures.getColor(R.color.colorWhite));
        }

        return itemView;
    }


    /**
     * only add all without clear old data
     *
     * @param list
     */
    public void onlyAddAll(List<T> list) {
        // A null list is ignored, so no redraw is triggered.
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
        // A null list returns before clearing, so the current tags stay in place.
        if (list == null) {
            return;
        }

        mDataList.clear();
        // Clearing first and then delegating means the single notifyDataSetChanged in onlyAddAll
        // covers both the removal and the additions.
        onlyAddAll(list);

    }

    static class ViewHolder {
        TextView textView;
    }

}
