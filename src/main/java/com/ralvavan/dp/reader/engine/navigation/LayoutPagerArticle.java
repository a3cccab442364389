/*
 * Shows one article of the document. setArticle picks either a Pager over the article's pages,
 * when its best layout has more than one page, or a single LayoutPagerPage. Only the chosen view
 * is kept as a child. The lifecycle calls and state queries are forwarded to it according to
 * _multiPage, so setArticle must run before them. In multi-page mode, where the pager starts and
 * where unload leaves it depend on the paging mode. Mode 1 goes to the first or last page; other
 * modes restore a saved page when article sessions are saved.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.dp.reader.widget.pager.ArticlePagesAdapter;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;

@SuppressLint("ViewConstructor")
public class LayoutPagerArticle extends FrameLayout implements LayoutPagerControl, AFIGenItem
{

	private AVEDocument _document;
	private Article _article;
	private LayoutPagerPage _singlePage;
	private Pager _pager;
	private ArticlePagesAdapter _pagerAdapter;
	/**
	 * True until load attaches the external listeners that setArticle detached; each setArticle
	 * sets it again, so they are added once per adapter.
	 */
	private boolean _listenersPending;
	private boolean _multiPage;
	private ContentIndexController _pagerListener;
	private PageDirection _edge;
	/**
	 * Pager page recorded by unload and destroy; unload reloads around it when article sessions
	 * are saved.
	 */
	private int _savedPage;
	private int _pagerIndex;
	/**
	 * Read only in paging mode 1: true starts the article at its first page, false at its last.
	 */
	private boolean _atStart;
	private PagerLayout.ArticleListener _pageChangeListener;
	
	public LayoutPagerArticle(Context context, AVEDocument document, ContentIndexController pagerListener,
			PagerLayout.ArticleListener pageChangeListener) {
		super(context);
		_document = document;
		_multiPage = false;
		_listenersPending = true;
		_edge = PageDirection.LEFT;
		_savedPage = 0;
		_atStart = true;
		_pagerListener = pagerListener;
		_pageChangeListener = pageChangeListener;
		this.buildViews();
	}

	public void buildViews()
	{
		_singlePage = new LayoutPagerPage(getContext());
		_singlePage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
        
        AVEDocument.NavigationModeType navigationMode = _document.getArticleNavigation();
        // Disabled swiping overrides the document's article navigation mode.
        if (!_document.isSwipeEnabled()){
            navigationMode = AVEDocument.NavigationModeType.NONE;
        }
        
		_pager = new Pager(getContext(), navigationMode);

		// Paging mode 0 is the vertical, elastic mode; setArticle makes every other mode
		// horizontal with elasticity off.
		if (_document.getPagingMode() == 0)
			_pager.applyElasticMode(DelegatingGestureHandler.ElasticMode.ELLASTIC);

		_pager.setPagerType(PagerType.PagerPages);
		_pager.setForceClearEventWell(true);
		_pager.setMarginViews(Pixels.convertPixelsToDips(getContext(), 12));
		_pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Internal listener that keeps the article's current page in step with the pager;
		// setArticle never removes it, unlike the external listeners.
		_pager.addArticleListener(new PagerLayout.ArticleListener() {
			
			@Override
			public void onPageChanged(PagerLayout pager, int pageNumber, GestureReceiver pagerGestureListener) {
				if (_article != null) {
					_article.setCurrentPage(getContext(), _article.getPage(getContext(), pageNumber));
				}
			}

			@Override
			public void onPageChanging(PagerLayout pager, int pageNumber, GestureReceiver pagerGestureListener) {
				
			}
		});

	}

	@Override
	public int getPagerIndex()
	{
		return _pagerIndex;
	}

	@Override
	public void setPagerIndex(int pagerIndex)
	{
		_pagerIndex = pagerIndex;
	}

	public void setAtStart(boolean atStart)
	{
		_atStart = atStart;
	}

	public void setArticle(Article article)
	{
		_article = article;

		// Only one of _pager and _singlePage is a child at a time.
		removeAllViews();
		
		// The cast requires the view's context to be an Activity.
		LayoutDescription bestLayout = _document.getBestLayout((Activity) getContext());

		if (_article.getLayout(bestLayout).getPages().size() > 1)
		{
			_multiPage = true;
			// Used by the adapter and for the saved-page lookup; indexOf gives -1 if the
			// document's list lacks the article.
			int articleIndex = _document.getArticles().indexOf(_article);
			
			if (_document.getPagingMode() == 0) {
				_pager.setOrientation(LinearLayout.VERTICAL);
				_pager.setInversedReading(false);
			} else {
				_pager.setOrientation(LinearLayout.HORIZONTAL);
				_pager.setElasticEnabled(false);
				// Right-to-left reading inverts the horizontal order and forces snapping in the
				// end direction.
				if (!_document.isRightToLeftMode()) {
					_pager.setInversedReading(false);
				} else {
					_pager.setInversedReading(true);
					_pager.setForceSnapEndDirection(true);
				}
			}

			// External listeners are detached while the adapter is replaced and are attached again
			// only in load, so they miss the page changes made during setup.
			_pager.removeArticleListener(_pageChangeListener);
			_pager.removeIndexListener(_pagerListener);
			_listenersPending = true;

			_pagerAdapter = new ArticlePagesAdapter(getContext(), _document, articleIndex);
			_pager.setAdapter(_pagerAdapter, false);
			_pager.unloadAllLayouts();

			// With 6 pages in paging mode 1, _atStart false gives 5. Other modes use the saved
			// page when sessions are saved and state exists, and 0 otherwise.
			int startPage = 0;
			if (_document.getPagingMode() != 1) {

				if (_document.isArticleSessionSaved()) {
					ReaderStateManager state = ReaderStateManager.getCurrent();
					if (state != null) {
						startPage = state.getArticlePageIndex(articleIndex);
					}
					else {
						startPage = 0;
					}
				}
			}
			else {
				if (_atStart) {
					startPage = 0;
				}
				else {
					startPage = _article.getLayout(bestLayout).getPages().size() - 1;
				}
			}
			// The article's current page is set before the pager moves, so both point at the start
			// page.
			_article.setCurrentPage(getContext(), _article.getPage(getContext(), startPage));
			_pager.setCurrentScreen(startPage, false);
			_pager.loadPagesAround(startPage);

			addView(_pager);
		}
		else
		{
			// The single-page case uses page 0, so the layout must hold at least one page.
			Page page = (Page) _article.getLayout(bestLayout).getPages().get(0);
			_article.setCurrentPage(getContext(), page);
			_multiPage = false;
			_singlePage.setPage((Page) _article.getLayout(bestLayout).getPages().get(0));
			addView(_singlePage);
		}

	}

	@Override
	public ComponentStateType getComponentStateType()
	{
		if (_multiPage)
		{
			return _pager.getCurrentLayoutPager().getComponentStateType();
		}
		else
		{
			return _singlePage.getComponentStateType();
		}
	}

	@Override
	public void start()
	{
		if (!_multiPage)
		{
			_singlePage.start();
		}
		else
		{
			// In multi-page mode the pager starts its current layout (startCurrentLayout).
			_pager.startCurrentLayout();
		}
	}

	@Override
	public void prepare()
	{
		if (!_multiPage)
		{
			_singlePage.prepare();
		}
		else
		{
			_pager.prepareCurrentLayout();
		}
	}

	@Override
	public void release()
	{
		if (!_multiPage)
		{
			_singlePage.release();
		}
		else
		{
			_pager.releaseCurrentLayout();
		}
	}

	@Override
	public LayoutContainer getLayoutContainer()
	{
		if (_multiPage)
		{
			if (_pager.getCurrentLayoutPager() != null)
			{
				return _pager.getCurrentLayoutPager().getLayoutContainer();
			}
			else
			{
				// Null while the pager has no current layout; onPagerStateChanged then forwards
				// nothing.
				return null;
			}
		}
		else
		{
			return _singlePage.getLayoutContainer();
		}
	}

	@Override
	public Pager getPager()
	{
		if (_multiPage)
		{
			return _pager;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void preload(PageDirection edge)
	{
		_edge = edge;
		if (!_multiPage)
		{
			_singlePage.preload(edge);
		}
		else
		{
			// The multi-page case passes the edge to the pager's layout at offset 0, which the
			// pager preloads only if its model was just added or it was destroyed.
			_pager.preloadLayoutAt(0, edge);
		}
	}

	@Override
	public void load()
	{
		if (!_multiPage)
		{
			_singlePage.load();
		}
		else
		{
			_pager.preloadAdjacentLayouts();
			// The pager's event well is put first to receive events while the article is active;
			// unload removes it again.
			EventWellLayout.forContext(getContext()).addReceiverFirst(_pager.getPagerLayoutEventWell());
			_pager.loadCurrentLayout();
			// Listeners are added at most once per setArticle, even if load runs again after
			// unload.
			if (_listenersPending) {
				_listenersPending = false;
				_pager.addArticleListener(_pageChangeListener);
				_pager.addIndexListener(_pagerListener);
			}
		}
	}

	@Override
	public void pause()
	{
		if (!_multiPage)
		{
			_singlePage.pause();
		}
		else
		{
			_pager.pauseAllLayouts();
		}
	}

	@Override
	public void unload(PageDirection edge)
	{
		if (!_multiPage)
		{
			_singlePage.unload(edge);
		}
		else
		{
			// The neighbours at -1 and 1 are dropped and the current layout kept; the position is
			// then reset for the next visit.
			_savedPage = _pager.getCurrentPage();
			_pager.unloadAllLayouts();
			_pager.removeLayoutAt(-1);
			_pager.removeLayoutAt(1);
			
			if (_document.getPagingMode() == 1) {
				// In paging mode 1 an edge of RIGHT parks the pager on the last page and any other
				// edge on the first, and the article's current page follows.
				if (edge == PageDirection.RIGHT) {
					_pager.goToLastPage();
					_article.setCurrentPage(getContext(), _article.getLastPage(getContext()));
				} else {
					_pager.goToFirstPage();
					_article.setCurrentPage(getContext(), _article.getFirstPage(getContext()));
				}
			} else {
				// Other modes reload around the page just saved when sessions are saved, and
				// otherwise rewind to the first page.
				if (_document.isArticleSessionSaved()) {
					_pager.loadPagesAround(_savedPage);
					_article.setCurrentPage(getContext(), _article.getPage(getContext(), _savedPage));
				} else {
					_pager.goToFirstPage();
					_article.setCurrentPage(getContext(), _article.getFirstPage(getContext()));
				}
			}
			// Undoes the addReceiverFirst done in load.
			EventWellLayout.forContext(getContext()).removeReceiver(_pager.getPagerLayoutEventWell());
		}
	}

	@Override
	public void destroy()
	{
		if (!_multiPage)
		{
			_singlePage.destroy();
		}
		else
		{
			// Unlike unload, destroy removes the layout at 0 as well and always rewinds to the
			// first page.
			_savedPage = _pager.getCurrentPage();
			_pager.removeLayoutAt(-1);
			_pager.removeLayoutAt(0);
			_pager.removeLayoutAt(1);
			_pager.goToFirstPage();
		}
	}

	@Override
	public void setLayoutPagerLoadListener(ModelLoadListener loadListener)
	{
		if (!_multiPage)
		{
			_singlePage.setLayoutPagerLoadListener(loadListener);
		}
		else
		{
			// In multi-page mode only the pager's current layout receives the listener.
			_pager.getCurrentLayoutPager().setLayoutPagerLoadListener(loadListener);
		}
	}

	@Override
	public void updateModel(Object model)
	{
		setArticle((Article) model);
	}

	@Override
	public void onPagerStateChanged(Pager pager, int nextLayoutPagerIndex,int loadingLayoutPagerIndex, int cancelLayoutPagerIndex, int removedLayoutPagerIndex,
			int deletedLayoutPagerIndex, int pagerIndexTop, int pagerIndexBottom)
    {
		LayoutContainer lc = getLayoutContainer();
		if(lc != null) {
			lc.onPagerStateChanged(pager, nextLayoutPagerIndex, loadingLayoutPagerIndex, cancelLayoutPagerIndex, removedLayoutPagerIndex, deletedLayoutPagerIndex, pagerIndexTop, pagerIndexBottom);
		}
    }

	@Override
	public void setFactorScale(double factorScale) {
		if (!_multiPage) {
			_singlePage.setFactorScale(factorScale);
		} else {
			_pager.setFactorScale(factorScale);
		}
		
	}

	/**
	 * Does nothing; both children fill this view through the MATCH_PARENT params set in
	 * buildViews.
	 */
	@Override
	public void layoutInRect(Constants.Rect rect) {
	}
}
