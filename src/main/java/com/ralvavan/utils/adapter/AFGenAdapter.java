/*
 * Feeds an AdapterView from a caller's list: getCount and getItem read the list, and getView
 * reuses or builds a row view and pushes the item into it. The list is held, not copied, so its
 * changes show once the widget is told the data changed.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Generic list adapter: one row per item of a list, each row a view of the given class (built
 * through its (Context) constructor) that is handed its item with {@link AFIGenItem#updateModel}.
 * Rows are recycled, so a recycled view is bound again with the item of its new position.
 */
public class AFGenAdapter<T> extends BaseAdapter {

    private Context _context;
    private List<T> _items;
    private Class<? extends AFIGenItem> _itemClass;

    public AFGenAdapter(Context context, List<T> items, Class<? extends AFIGenItem> itemClass) {
        _context = context;
        _items = items;
        _itemClass = itemClass;
    }

    @Override
    public int getCount() {
        // A null list counts as no rows.
        return _items == null ? 0 : _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is reused only if it is an instance of the item class; otherwise a new
        // one is built.
        if (view == null || !_itemClass.isInstance(view)) {
            view = createItemView();
        }
        ((AFIGenItem) view).updateModel(getItem(position));
        return view;
    }

    private View createItemView() {
        try {
            Constructor<? extends AFIGenItem> constructor = _itemClass.getDeclaredConstructor(Context.class);
            // setAccessible lets non-public (Context) constructors be used; a missing constructor
            // or one that throws ends in the IllegalStateException below.
            constructor.setAccessible(true);
            return (View) constructor.newInstance(_context);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build a " + _itemClass.getName() + " from a Context", e);
        }
    }
}
