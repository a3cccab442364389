/*
 * Hosts a horizontally paged strip of article previews with a title indicator along its bottom,
 * and animates its own height between several states. setStackBarDescription turns articles and
 * their pages into models that feed the paged view's adapter; page changes and finished animations
 * rebuild the indicator labels from the laid-out children. expand, collapse and hide each run
 * their own height animation, and each is allowed only from particular states. The flags opened,
 * closed, idle and reopenPending are set as those animations start and end, so the next call knows
 * which move is allowed. A click on an indicator label scrolls to its article, and a click on the
 * indicator's expand button calls toggle.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator.IndicatorItem;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator.PagedArticleIndicator;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.utils.AnimationMultiple;

import java.util.ArrayList;
import java.util.List;

/**
 * The stackbar layout.
 */
public class StackBar extends FrameLayout implements PagedView.OnPagedViewChangeListener, View.OnClickListener, AnimationMultiple.AnimationMultipleListener
{
	/**
	 * Overlay placed above the paged view; after setData the paged view is its single receiver.
	 */
	public EventWellLayout						eventLayout;
	private PagedViewEventWell					pagedView;
	private PagedArticleIndicator				indicator;

	/**
	 * The same list instance is handed to the adapter, so setData changes it in place rather than
	 * replacing it.
	 */
	private List<PagedArticleModel>				items;
	private ItemAdapter<PagedArticleModel>		adapter;

	private AnimationMultiple					expandAnimation;
	private AnimationMultiple					collapseAnimation;
	private AnimationMultiple					hideAnimation;
	/**
	 * Set when the expand animation ends; cleared when collapse or hide starts.
	 */
	private boolean								opened;
	/**
	 * Set when the collapse animation ends; cleared when expand or hide starts.
	 */
	private boolean								closed;
	/**
	 * True at construction and after a hide animation ends; cleared when expand or collapse
	 * starts.
	 */
	private boolean								idle;
	/**
	 * Set when hide starts from the closed state, so the next expand call collapses instead and
	 * returns to the closed height.
	 */
	private boolean								reopenPending;

	private ItemClickListener					clickListener;

	private StackBarDescription					description;

	public interface ItemClickListener
	{
		void onPagedItemClick(View view, int l, int p);
	}

	/**
	 * Constructor.
	 * @param context
	 */
	public StackBar(Context context)
	{
		super(context);
		initAnimations();
		initViews();
	}

	/**
	 * Initialize the views.
	 */
	protected void initViews()
	{
		opened = false;
		closed = false;
		reopenPending = false;
		idle = true;

		this.setBackgroundColor(0xff000000);

		items = new ArrayList<PagedArticleModel>();
		adapter = new ItemAdapter<PagedArticleModel>(getContext(), items, PagedArticleItem.class, this);

		this.indicator = new PagedArticleIndicator(getContext(), this);
		// Bottom gravity keeps the indicator along the lower edge whatever the stackbar height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		indicator.setLayoutParams(lp);

		this.pagedView = new PagedViewEventWell(getContext());
		pagedView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		pagedView.setOnPageChangeListener(this);
		pagedView.setAdapter(adapter);
		pagedView.setGravity(Gravity.CENTER);
		pagedView.setOrientation(LinearLayout.HORIZONTAL);

		eventLayout = new EventWellLayout(getContext());
		eventLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		eventLayout.addReceiver(pagedView);

		// FrameLayout draws later children on top, so the event layout overlays the paged view and
		// the indicator sits above both.
		this.addView(pagedView);
		this.addView(eventLayout);
		this.addView(indicator);
	}

	/**
	 * Intialize the animation(s).
	 */
	protected void initAnimations()
	{
		expandAnimation = new AnimationMultiple();
		expandAnimation.addAnimationMultipleListener(this);
		hideAnimation = new AnimationMultiple();
		hideAnimation.addAnimationMultipleListener(this);
		collapseAnimation = new AnimationMultiple();
		collapseAnimation.addAnimationMultipleListener(this);
	}

	/**
	 * Set the stackbar description
	 * @param layoutDescription
	 */
	public void setStackBarDescription(LayoutDescription layoutDescription, List<Article> articles, boolean useOnlyFirstPage)
	{
		StackBarDescription description = (StackBarDescription) layoutDescription.getBrowseBar();
		// Models are rebuilt only when a different description object arrives; passing the same
		// instance, even with other articles, leaves the data untouched.
		if (this.description == null || this.description != description)
		{
			this.description = description;

			// Each page of the paged view is one article: its width plus the gap plus a further
			// 40, e.g. 300 wide with a 20 gap gives 360.
			this.pagedView.setPageSize(this.description.getArticleWidth() + this.description.getArticleGap() + 40);

			List<PagedArticleModel> articlesModel = new ArrayList<PagedArticleModel>();
			for (Article article : articles)
			{
				PagedArticleModel articleModel = new PagedArticleModel();

				List<PagedPageModel> pagesModel = new ArrayList<PagedPageModel>();
				for (Page page : article.getLayout(layoutDescription).getPages())
				{
					// With useOnlyFirstPage only the page at index 0 in its article is kept; an
					// article without such a page gets an empty page list.
					if (!useOnlyFirstPage || (useOnlyFirstPage && page.getIndexInArticle() == 0))
					{
						PagedPageModel pageModel = new PagedPageModel(page);
						pageModel.setPreviewFilePath(page.getPreviewFilePath());
						pageModel.setArticleIndex(page.getArticleIndex());
						pageModel.setIndexInArticle(page.getIndexInArticle());
						pageModel.setPageGap(this.description.getPageGap());
						pagesModel.add(pageModel);
					}
				}

				articleModel.setPages(pagesModel);
				articleModel.setTitle(article.getTitle());
				articleModel.setArticleGap(this.description.getArticleGap());
				articlesModel.add(articleModel);
			}

			// Update the adapter
			this.setData(articlesModel);
		}
	}

	/**
	 * Gets the stackbar description.
	 * @return the stackbar description.
	 */
	public StackBarDescription getStackBarDescription()
	{
		return this.description;
	}

	/**
	 * Set the data to display.
	 * @param model
	 */
	private void setData(List<PagedArticleModel> model)
	{
		// Receivers are reset to the paged view alone before the adapter is told about the new
		// items.
		eventLayout.clearReceivers();
		eventLayout.addReceiver(pagedView);
		items.clear();
		items.addAll(model);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Open the stackbar.
	 */
	protected void animateExpand(int toHeight)
	{
		if (expandAnimation.isAnimationRunning())
			expandAnimation.stopAnimation();

		// Both animated values run from the current height to the target; only the first one
		// drives the height in onAnimationMultipleChanged.
		expandAnimation.startAnimation(getHeight(), toHeight, getHeight(), toHeight, 350);
	}

	/**
	 * Close the stackbar.
	 */
	protected void animateCollapse(int toHeight)
	{
		if (collapseAnimation.isAnimationRunning())
			collapseAnimation.stopAnimation();

		collapseAnimation.startAnimation(getHeight(), toHeight, getHeight(), toHeight, 350);
	}

	/**
	 * Hide the stackbar.
	 */
	protected void animateHide(int fromHeight)
	{
		if (hideAnimation.isAnimationRunning())
			hideAnimation.stopAnimation();

		// Runs from the given height down to zero; hide passes the current layout height.
		hideAnimation.startAnimation(fromHeight, 0.0F, fromHeight, 0.0F, 350);
	}

	/**
	 * Set the top margin of the stackbar.
	 * 
	 * @param margin The margin to apply.
	 */
	public void setTopMargin(int margin)
	{
		// Applied as top padding, which expand adds into its target height.
		this.setPadding(getPaddingLeft(), margin, getPaddingRight(), getPaddingBottom());
	}

	/**
	 * Set the selected article and page.
	 * 
	 * @param articlePosition
	 *            The selected article.
	 * @param pagePosition
	 *            The selected page.
	 */
	public void setPosition(int articlePosition, int pagePosition)
	{
		// The paged view moves to the article before its item view is looked up; if the lookup
		// gives null or another view type, the page position is dropped.
		pagedView.jumpToPage(articlePosition);
		View view = pagedView.getPageView(articlePosition);
		if (view != null && view instanceof PagedArticleItem)
			((PagedArticleItem) view).setPosition(pagePosition);
	}

	/**
	 * Is the stackbar closed ?
	 * 
	 * @return
	 */
	public boolean isClosed()
	{
		return this.closed;
	}

	/**
	 * Is the stackbar idle ?
	 * 
	 * @return
	 */
	public boolean isIdle()
	{
		return this.idle;
	}

	/**
	 * Toggle the expand/collapse of the stackbar.
	 */
	public void toggle()
	{
		// Only a finished expand or collapse is toggled; while idle or during an animation nothing
		// happens.
		if (opened)
			collapse();
		else if (closed)
			expand();
	}

	/**
	 * Expand the stackbar.
	 */
	public void expand()
	{
		// After a hide from the closed state, expand restores the closed height through collapse
		// instead of expanding.
		if (reopenPending)
		{
			reopenPending = false;
			collapse();
		}
		else if (getLayoutParams() != null)
		{
			// Allowed only from idle or closed and while no expand is running; opened becomes true
			// only when the animation ends.
			if ((idle || closed) && (expandAnimation == null || !expandAnimation.isAnimationRunning()))
			{
				idle = false;
				closed = false;
				indicator.setFullScreen(true);
				// The target height stacks top padding, article height, the indicator's fixed
				// height and the page gap, e.g. 10 + 400 + 107 + 20 = 537.
				animateExpand(getPaddingTop() + description.getArticleHeight() + indicator.getHeightFixed() + description.getPageGap());
			}
		}
	}

	/**
	 * Collapse the stackbar.
	 */
	public void collapse()
	{
		if (getLayoutParams() != null)
		{
			// Allowed only from idle or opened; closed is set when this animation ends.
			if ((idle || opened) && (collapseAnimation == null || !collapseAnimation.isAnimationRunning()))
			{
				opened = false;
				idle = false;
				indicator.setFullScreen(false);
				Rect rect = new Rect();
				((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				animateCollapse(rect.bottom + 1);
			}
		}
	}

	/**
	 * Hide the stackbar.
	 */
	public void hide()
	{
		if (getLayoutParams() != null)
		{
			if ((opened || closed) && (hideAnimation == null || !hideAnimation.isAnimationRunning()))
			{
				// Remember the closed state so the next expand returns to it.
				if (closed)
					reopenPending = true;
				opened = false;
				closed = false;
				animateHide(getLayoutParams().height);
			}
		}
	}

	/**
	 * Set the stackbar height.
	 */
	private void setHeight(int height)
	{
		// Layout params must already exist; expand, collapse and hide check for them before
		// starting an animation.
		getLayoutParams().height = height;
		this.requestLayout();
	}

	/**
	 * Update the indicator component.
	 */
	protected void updateIndicator()
	{
		List<IndicatorItem> indicatorItems = new ArrayList<IndicatorItem>();
		// Every child of the paged view is cast to PagedArticleItem.
		for (int index = 0; index < pagedView.getChildCount(); index++)
		{
			PagedArticleItem item = (PagedArticleItem) pagedView.getChildAt(index);

			// Horizontal start of the item's pager within the paged view, e.g. item left 360,
			// pager left 10 and padding 5 give 375.
			int left = item.getLeft() + item.getPager().getLeft() + item.getPaddingLeft();
			int width = item.getPager().getWidth();

			IndicatorItem indicatorItem = new IndicatorItem();
			indicatorItem.setTitle(item.getModel().getTitle());
			indicatorItem.setLeft(left);
			indicatorItem.setWidth(width);
			indicatorItem.setModel(item.getModel());
			indicatorItems.add(indicatorItem);
		}

		indicator.setItems(indicatorItems);
	}

	/**
	 * Set the stackbar item click listener.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void setOnClickStackBarListener(ItemClickListener listener)
	{
		clickListener = listener;
	}

	/**
	 * Get the stackbar item click listener.
	 * 
	 * @return The listener.
	 */
	public final ItemClickListener getOnClickStackBarListener()
	{
		return clickListener;
	}

	/**
	 * Dispatch the event when an item is clicked.<br/>
	 * {@link ItemClickListener}
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	protected void dispatchItemClick(final View view, final int position, final int id)
	{
		if (clickListener != null)
		{
			// The listener runs later on the UI thread through this view's message queue, after
			// the current event handling returns.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					clickListener.onPagedItemClick(view, position, id);
				}
			});
		}
	}

	@Override
	public void onPageChanged(PagedView view, int oldPosition, int newPosition)
	{
		// Labels are rebuilt from the children's positions after each page change.
		updateIndicator();
	}

	@Override
	public void onScrollStarted(PagedView view)
	{}

	@Override
	public void onScrollEnded(PagedView view)
	{}

	@Override
	public void onClick(View v)
	{
		// Indicator labels carry their article model as tag, and the click scrolls to the article
		// index of its first page, which must exist; the expand button carries the string tag that
		// toggles.
		if (v.getTag() instanceof PagedArticleModel)
			this.pagedView.scrollToPage(((PagedPageModel) ((PagedArticleModel) v.getTag()).getPages().get(0)).getArticleIndex());
		else if (v.getTag().equals("ActionFullScreenExpand"))
			this.toggle();
	}

	@Override
	public void onAnimationMultipleStarted(Object animated)
	{}

	@Override
	public void onAnimationMultipleChanged(Object animated, float[] values)
	{
		// The first animated value becomes the new height in pixels, truncated to an int.
		setHeight((int) values[0]);
	}

	@Override
	public void onAnimationMultipleEnded(Object animated)
	{
		// The finished animation is identified by reference to set the state it leads to, and the
		// indicator is then rebuilt for the new height.
		if (animated == expandAnimation)
			opened = true;
		else if (animated == hideAnimation)
			idle = true;
		else if (animated == collapseAnimation)
			closed = true;
		updateIndicator();
	}

	@Override
	public void onAnimationMultipleStopped(Object animated)
	{}
}
