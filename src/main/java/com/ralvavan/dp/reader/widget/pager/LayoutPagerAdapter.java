/*
 * Base adapter over a list of pages that hands out SubLayoutPagerPage views; a subclass can change
 * the view type and keep the count, item and id logic.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.engine.navigation.SubLayoutPagerPage;
import com.ralvavan.dp.reader.model.Page;

import java.util.List;

/**
 * The pages of a sub-layout as the views of its pager. The list is the caller's, read as it is at
 * each call.
 */
public class LayoutPagerAdapter extends BaseAdapter {

	protected Context _context;
	private List<Page> _pages;

	public LayoutPagerAdapter(Context context, List<Page> pages) {
		_context = context;
		_pages = pages;
	}

	@Override
	public int getCount() {
		return _pages.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list throws the List's IndexOutOfBoundsException.
		return _pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it does not follow a page if the list changes order.
		return position;
	}

	/**
	 * A recycled page view is given the page at the position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// instanceof is false for null, so when no view can be recycled a new one is made.
		SubLayoutPagerPage view = convertView instanceof SubLayoutPagerPage ? (SubLayoutPagerPage) convertView : new SubLayoutPagerPage(_context);
		view.setPage(_pages.get(position));
		return view;
	}
}
