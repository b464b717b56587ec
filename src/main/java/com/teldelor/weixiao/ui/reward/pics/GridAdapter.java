/*
 * Grid for a demand post, read straight from Bimp's static lists. It shows one cell per decoded
 * picture, plus an add cell when fewer than 8 pictures are chosen.
 */
package com.teldelor.weixiao.ui.reward.pics;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teldelor.weixiao.R;

/**
 * 发布需求的图片格子：选中的图片，后面跟一个“添加”格子（不满8张时）。
 */
public class GridAdapter extends BaseAdapter {

    private final Context mContext;

    public GridAdapter(Context context) {
        mContext = context;
    }

    /** Decodes the paths of Bimp.drr not yet in Bimp.bmp, then redraws the grid. */
    public void update() {
        // Bimp.max counts the paths already decoded, so only new ones are decoded. For example
        // with 3 paths and max 1, indexes 1 and 2 are decoded and max becomes 3.
        while (Bimp.max < Bimp.drr.size()) {
            Bimp.bmp.add(Bimp.revitionImageSize(Bimp.drr.get(Bimp.max)));
            Bimp.max++;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 3 bitmaps there are 4 cells, the last being the add cell. With 8 or more there are
        // exactly 8 cells and no add cell.
        return Bimp.bmp.size() < 8 ? Bimp.bmp.size() + 1 : 8;
    }

    @Override
    public Object getItem(int position) {
        return position < Bimp.bmp.size() ? Bimp.bmp.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_published_grid, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_grid_image);
        // The cell just past the last bitmap is the add cell.
        if (position < Bimp.bmp.size()) {
            image.setImageBitmap((Bitmap) getItem(position));
        } else {
            image.setImageResource(android.R.drawable.ic_input_add);
        }
        return convertView;
    }
}
