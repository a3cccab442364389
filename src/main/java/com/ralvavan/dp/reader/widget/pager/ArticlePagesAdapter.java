package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;

import java.util.List;

/**
 * The pages of one article, in the document's best layout, as the views of an article's pager.
 */
public class ArticlePagesAdapter extends BaseAdapter {

	private Context _context;
	private List<Page> _pages;

	public ArticlePagesAdapter(Context context, AVEDocument document, int articleIndex) {
		_context = context;
		_pages = document.getArticle(articleIndex).getLayout(document.getBestLayout(context)).getPages();
	}

	@Override
	public int getCount() {
		return _pages.size();
	}

	@Override
	public Object getItem(int position) {
		return _pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled page view is given the page at the position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutPagerPage view = convertView instanceof LayoutPagerPage ? (LayoutPagerPage) convertView : new LayoutPagerPage(_context);
		view.setPage(_pages.get(position));
		return view;
	}
}
