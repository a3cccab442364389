/*
 * Lets the base adapter make or reuse each row. Then, for a newly made PagedArticleItem, it hands
 * over the stack bar first and binds the item at that position second.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.List;

/**
 * The stack bar's adapter: an article item it makes is first given the stack bar, which sizes its
 * pages and routes its gestures and clicks, and is then bound to its article.
 */
public class ItemAdapter<T> extends AFGenAdapter<T>
{
	private StackBar stackBar;

	public ItemAdapter(Context context, List<T> items, Class<? extends AFIGenItem> itemClass, StackBar stackBar)
	{
		super(context, items, itemClass);
		this.stackBar = stackBar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// A row returned as the recycled convertView passes through untouched here. Only a fresh
		// PagedArticleItem gets the stack bar and then its model, and other view types are left to
		// the base adapter.
		if (view != convertView && view instanceof PagedArticleItem)
		{
			((PagedArticleItem) view).setStackBarController(stackBar);
			((AFIGenItem) view).updateModel(getItem(position));
		}
		return view;
	}
}
