/*
 * Pager adapter over one article's pages that shows them in LayoutPagerPage views instead of its
 * base class's sub-layout views.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;

/**
 * The pages of one article, in the document's best layout, as the views of an article's pager.
 */
public class ArticlePagesAdapter extends LayoutPagerAdapter {

	public ArticlePagesAdapter(Context context, AVEDocument document, int articleIndex) {
		// The page list is looked up once, for the layout getBestLayout picks for this context,
		// and the base class keeps it.
		super(context, document.getArticle(articleIndex).getLayout(document.getBestLayout(context)).getPages());
	}

	/**
	 * A recycled page view is given the page at the position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view of any other type, or no view at all, gets a new LayoutPagerPage.
		LayoutPagerPage view = convertView instanceof LayoutPagerPage ? (LayoutPagerPage) convertView : new LayoutPagerPage(_context);
		view.setPage((Page) getItem(position));
		return view;
	}
}
