/*
 * BaseAdapter over one untyped list holding the folders and clips handed to setItems, in that
 * order. Every cell is a ClippingFileItem that renders whichever object sits at its position
 * through updateModel. New cells go once through the optional init listener, while recycled cells
 * skip it, but every cell gets the current height on each getView, so setItemHeight reaches
 * recycled cells too.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the clippings' grid: the folders, then the clips, of the directory shown.
 */
public class ClippingAdapter extends BaseAdapter {

    /**
     * Told of each new cell, to set its colours and drawables.
     */
    public interface OnInitClippingItemListener {
        public void onInitClippingItem(ClippingFileItem item);
    }

    private final Context context;
    /**
     * Object-typed because it mixes ClippingDirectory and ClippingClip: for example, 2 folders and
     * 3 clips give folders at positions 0 and 1 and clips at 2 to 4.
     */
    private final List<Object> items = new ArrayList<Object>();
    private int itemHeight = AbsListView.LayoutParams.WRAP_CONTENT;
    private OnInitClippingItemListener onInitClippingItemListener;

    public ClippingAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<ClippingDirectory> directories, List<ClippingClip> clippings) {
        // Cleared first, so each call replaces the content rather than appending to it.
        items.clear();
        items.addAll(directories);
        items.addAll(clippings);
        notifyDataSetChanged();
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
        notifyDataSetChanged();
    }

    /**
     * Only affects cells created afterwards; cells that already exist are not initialized again.
     */
    public void setOnInitClippingItemListener(OnInitClippingItemListener listener) {
        this.onInitClippingItemListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setItems changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a cell this adapter made earlier, or null when the grid has none to
        // reuse.
        ClippingFileItem item = (ClippingFileItem) convertView;
        if (item == null) {
            item = new ClippingFileItem(context);
            if (onInitClippingItemListener != null) {
                onInitClippingItemListener.onInitClippingItem(item);
            }
        }
        item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        item.updateModel(items.get(position));
        return item;
    }
}
