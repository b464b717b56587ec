/*
 * Supplies up to five tag chips inflated from tag_item_exaluation. The list only changes through
 * onlyAddAll and clearAndAddAll, and each change is followed by notifyDataSetChanged. getView
 * inflates a new view on every call. For DemandInfoBean.Tags items it fills in the name, a
 * background parsed from the item's color string and white text; other item types are returned as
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

public class TagAfterAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mDataList;
    private int n = 0;
    private int[] tagColos = {R.drawable.tag_blue, R.drawable.tag_yellow, R.drawable.tag_red, R.drawable.tag_green};
    private final Resources resoures;

    public TagAfterAdapter(Context context) {
        this.mContext = context;
        this.mDataList = new ArrayList<T>();
        this.resoures = mContext.getResources();

        int random = (int) (Math.random() * 10.0) / 2;
    }


    @Override
    public int getCount() {
        // Reports at most five rows: with eight stored tags the view asks for positions 0 to 4
        // only.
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
    public View getView(int i, View convertView, ViewGroup parent) {
        LayoutInflater from = LayoutInflater.from(mContext);
        View itemView = from.inflate(R.layout.tag_item_exaluation, null);
        TextView tv = (TextView) itemView.findViewById(R.id.tv_tag);

        T item = mDataList.get(i);
        String tag_name = null;
        String color = null;
        if (item instanceof DemandDetailsActivity.DemandInfoBean.Tags) {
            tag_name = ((DemandDetailsActivity.DemandInfoBean.Tags) item).tag_name;
            color = ((DemandDetailsActivity.DemandInfoBean.Tags) item).color;

            tv.setText(tag_name);

            // Color.parseColor throws IllegalArgumentException when the string is not a color
            // format it accepts, such as "#GG0000".
            tv.setBackgroundColor(Color.parseColor(color));
            tv.setTextColor(resoures.getColor(R.color.colorWhite));

        }

        return itemView;
    }


    /**
     * only add all without clear old data
     *
     * @param list
     */
    public void onlyAddAll(List<T> list) {
        if (list == null) {
            return;
        }
        // Appends in the given order and keeps duplicates; the notify then makes the attached view
        // re-read getCount and redraw.
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * clear old data then add all new data
     *
     * @param list
     */
    public void clearAndAddAll(List<T> list) {
        // A null list leaves the existing tags untouched instead of emptying them.
        if (list == null) {
            return;
        }

        mDataList.clear();
        // The notify inside onlyAddAll runs after both the clear and the add, so the view redraws
        // once with the new contents.
        onlyAddAll(list);

    }

    static class ViewHolder {
        TextView textView;
    }

}
