/*
 * Supplies the parent Pager with one LayoutPagerArticle per article of the document, reusing
 * recycled views where it can. The navigator and listener are handed to a view only when it is
 * created, so setNavigator and setListener must be called before the first getView to reach every
 * view.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.engine.navigation.ContentIndexController;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerArticle;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;

public class ArticlePagerAdapter extends BaseAdapter {

	private AVEDocument _document;
	private ContentIndexController _navigator;
	private PagerLayout.ArticleListener _listener;

	public ArticlePagerAdapter(AVEDocument document) {
		_document = document;
	}

	public void setNavigator(ContentIndexController navigator) {
		_navigator = navigator;
	}

	public void setListener(PagerLayout.ArticleListener listener) {
		_listener = listener;
	}
	
	@Override
	public int getCount() {
		return _document.getArticles().size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; getView reads the article straight from the document by
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutPagerArticle view;
		if (convertView == null) {
			view = new LayoutPagerArticle(parent.getContext(), _document, _navigator, _listener);			
		} else {
			// A recycled view keeps the navigator and listener it was built with; only its index,
			// start flag and article are reset below.
			view = (LayoutPagerArticle)convertView;
		}
		view.setPagerIndex(position);
		Article article = _document.getArticles().get(position);
		// The cast requires that this adapter is only attached to a Pager.
		Pager pager = (Pager)parent;
		int nextIndex = pager.getNextScreenIndex();
		// Compares against the page being moved to, or the current page when getNextScreenIndex is
		// -1. For example, with current page 3 and no pending move, position 2 gives -1 and false,
		// while 3 or 4 give true.
		view.setAtStart((position - (nextIndex == -1 ? pager.getCurrentPage() : nextIndex)) >= 0);
		view.setArticle(article);
		return view;
	}

}
