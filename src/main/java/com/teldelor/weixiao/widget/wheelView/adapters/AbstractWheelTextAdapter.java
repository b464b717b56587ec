package com.teldelor.weixiao.widget.wheelView.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Text items of a WheelView. Each item is built from itemResource, its text shown in the TextView
 * itemTextResource (set by setItemTextResource). The item at currentItem is drawn at maxsize sp,
 * the others at minsize sp. getTestViews gives the item TextViews built so far, so the screen can
 * resize them.
 */
public abstract class AbstractWheelTextAdapter {
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    private int currentItem;
    private int maxsize;
    private int minsize;
    private ArrayList<View> textViews = new ArrayList<View>();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource,
                                       int currentItem, int maxsize, int minsize) {
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.currentItem = currentItem;
        this.maxsize = maxsize;
        this.minsize = minsize;
        inflater = LayoutInflater.from(context);
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int textViewResId) {
        itemTextResourceId = textViewResId;
    }

    public ArrayList<View> getTestViews() {
        return textViews;
    }

    /**
     * The view of item index, built anew or bound into convertView; null for an index out of range.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView textView = (TextView) view.findViewById(itemTextResourceId);
        if (!textViews.contains(textView)) textViews.add(textView);
        CharSequence text = getItemText(index);
        textView.setText(text == null ? "" : text);
        textView.setTextSize(index == currentItem ? maxsize : minsize);
        return view;
    }
}
