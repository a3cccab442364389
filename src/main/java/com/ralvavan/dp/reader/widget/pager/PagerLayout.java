/*
 * A ViewGroup that shows each child as a full-size page, laid end to end along one axis with
 * marginViews pixels between pages, and moves between pages by scrolling its own content. During a
 * drag, touch events scroll the content within the pages' extent. On release, a fling faster than
 * 700 px/s moves one page; otherwise the pager snaps to the nearest page. scrollToScreen starts a
 * Scroller animation and tells ArticleListeners the page is changing; computeScroll steps that
 * animation, and when it ends it commits pendingScreen as currentScreen and reports that the page
 * has settled. With inversed reading, pages lie at negative offsets, so their scroll positions are
 * negative too.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.EventListenerList;

import java.util.EventListener;

public class PagerLayout extends ViewGroup {
	/**
	 * The single listener that receives every scroll change through notifyScrolled; null means
	 * nobody is told.
	 */
	protected PagerLayoutListener scrollListener;

	public interface PagerLayoutListener
	{
		/**
		 * oldX and oldY are the scroll position where the last scrollToScreen began, not the
		 * previous frame; the previous frame's position arrives in the last two parameters.
		 */
		void onPagerScrolled(int oldX, int oldY, int x, int y, int oldScaleX, int oldScaleY);
	}

	/**
	 * bounds is the area the pages cover, and scrollBounds runs from 0 to the last page's left and
	 * top; updateScrollBounds refreshes both after each layout.
	 */
	protected Rect bounds, scrollBounds;
	protected Scroller scroller;
	/**
	 * The handler behind the page move in progress. It is set when a move starts and cleared once
	 * listeners have been told the page settled.
	 */
	protected GestureReceiver gestureReceiver;

	/**
	 * Scroll position at the start of the last animated move, passed as the origin of each scroll
	 * notification.
	 */
	private int startScrollX, startScrollY;

	/**
	 * Last touch point seen; ACTION_MOVE overwrites it after each scroll step, so each step's
	 * delta is measured from the previous event.
	 */
	protected float downX;
	protected float downY;

	private boolean snapEnableWhenScaled;
	/**
	 * Read by bounceToScreen: when false, bounces take no time.
	 */
	private boolean elasticEnabled = true;

	/**
	 * Told when the pager starts moving to another page (onPageChanged) and when it has settled on
	 * it (onPageSettled); origin is the gesture handler that moved it, or null.
	 */
	public interface ArticleListener extends EventListener {
		public void onPageChanged(PagerLayout view, int whichScreen, GestureReceiver origin);

		public default void onPageChanging(PagerLayout view, int whichScreen, GestureReceiver origin) {
		}

		public default void onPageSettled(PagerLayout view, int whichScreen, GestureReceiver origin) {
		}
	}

	protected EventListenerList listenerList = new EventListenerList();

	protected int touchSlop;
	protected int maximumVelocity;
	/**
	 * Index of the settled page; every setter clamps it to 0..childCount-1.
	 */
	protected int currentScreen;
	/**
	 * Pixel gap between pages. Page n sits at n*(size+margin): with width 1080 and margin 20, page
	 * 2 is at scroll 2200.
	 */
	protected int marginViews;

	protected int orientation;
	/**
	 * When true, pages are laid out toward negative coordinates, so page n's scroll offset is
	 * -(n*(size+margin)).
	 */
	protected boolean inversedReading;
	protected boolean activatedDefaultTouchEvent;

	/**
	 * REST until a drag passes the touch slop, SCROLLING until ACTION_UP or ACTION_CANCEL.
	 */
	protected int touchState = TOUCH_STATE_REST;

	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_STATE_SCROLLING = 1;

	protected VelocityTracker velocityTracker;
	/**
	 * Target of the page animation in progress, or -1 when there is none.
	 */
	protected int pendingScreen = -1;

	public PagerLayout(Context context) {
		super(context);
		init();
	}

	public PagerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		startScrollX = 0;
		startScrollY = 0;
		snapEnableWhenScaled = true;

		bounds = new Rect(0, 0, 0, 0);
		scrollBounds = new Rect();
		// The interpolator factor of 2 makes page moves slow down more sharply toward their end.
		scroller = new Scroller(getContext(), new DecelerateInterpolator(2.0f));

		ViewConfiguration configuration = ViewConfiguration.get(getContext());

		// A finger must travel more than this distance before a move counts as a drag.
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();

		orientation = LinearLayout.HORIZONTAL;
		inversedReading = false;
		marginViews = 0;

		activatedDefaultTouchEvent = true;
	}

	public void setMarginViews(int value){
		marginViews = value;
	}

	public int getMarginViews(){
		return marginViews;
	}

	/**
	 * Layout depends on orientation, so a change requests a new layout.
	 */
	public void setOrientation(int orientation) {
		if (this.orientation != orientation) {
			this.orientation = orientation;
			requestLayout();
		}
	}

	public int getOrientation() {
		return orientation;
	}

	public void setInversedReading(boolean inversedReading) {
		this.inversedReading = inversedReading;
		requestLayout();
	}

	public boolean isInversedReading() {
		return inversedReading;
	}

	/**
	 * Same as isInversedReading, under the name the gesture handlers use.
	 */
	public boolean isReversed() {
		return inversedReading;
	}

	/**
	 * True when the pager covers the whole display, so where it sits on screen never keeps it from
	 * scrolling.
	 */
	public boolean isFullScreen() {
		Point displaySize = DeviceUtils.getDisplaySize(getContext());
		return getWidth() >= displaySize.x && getHeight() >= displaySize.y;
	}

	public Scroller getScroller() {
		return scroller;
	}

	public int getMaximumVelocity() {
		return maximumVelocity;
	}

	/**
	 * A running animation is aborted before the scroller is replaced. A new Scroller starts
	 * finished, so the next computeScroll commits any pending screen.
	 */
	public void setScrollerInterpolator(Interpolator interpolator) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		scroller = new Scroller(getContext(), interpolator);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Re-derives the scroll for currentScreen from the new size so the same page stays in
		// view: screen 3, width 800, margin 10 gives 2430, or -2430 when inversed.
		int currentScrollX = 0;
		int currentScrollY = 0;

		if (!inversedReading){
			if (orientation == LinearLayout.HORIZONTAL){
				currentScrollX = (currentScreen * w) + (currentScreen*marginViews);
			}
			else{
				currentScrollY = (currentScreen * h) + (currentScreen*marginViews);
			}
		}
		else{
			if (orientation == LinearLayout.HORIZONTAL){
				currentScrollX = -((currentScreen * w) + (currentScreen*marginViews));
			}
			else{
				currentScrollY = -((currentScreen * h) + (currentScreen*marginViews));
			}
		}
		scrollTo(currentScrollX, currentScrollY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each child is measured with the pager's own exact specs, so every page is exactly as
		// large as the pager.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ViewSwitcher can only be used in EXACTLY mode.");
		}

		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ViewSwitcher can only be used in EXACTLY mode.");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected void updateScrollBounds()
	{
		// With no children, both rects keep their previous values.
		int count = getChildCount();
		if (count > 0) {
			View lastChild = getChildAt(count - 1);
			scrollBounds.left = 0;
			scrollBounds.top = 0;

			// The last page's left and top are the largest scroll offsets on the normal path; with
			// inversed reading these values are zero or negative.
			scrollBounds.right = lastChild.getLeft();
			scrollBounds.bottom = lastChild.getTop();

			if (!inversedReading){
				bounds.left = 0;
				bounds.top = 0;
				bounds.right = lastChild.getRight();
				bounds.bottom = lastChild.getBottom();
			}
			else{
				// With inversed reading the pages extend leftward or upward, so the covered area
				// runs from the last page to the pager's own width and height.
				bounds.left = lastChild.getLeft();
				bounds.top = lastChild.getTop();
				bounds.right = getWidth();
				bounds.bottom = getHeight();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		// GONE children are skipped and take no space. Each laid-out page advances the offset by
		// its size plus the margin: widths 1000 with margin 20 give lefts 0, 1020 and 2040, or 0,
		// -1020 and -2040 when inversed.
		int offsetX = 0;
		int offsetY = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();
				if (!inversedReading){
					if (orientation == LinearLayout.HORIZONTAL){
						child.layout(offsetX, 0, offsetX + childWidth, child.getMeasuredHeight());
						offsetX += childWidth + marginViews;
					}
					else{
						child.layout(0, offsetY, child.getMeasuredWidth(),offsetY + childHeight);
						offsetY += childHeight + marginViews;
					}
				}
				else{
					if (orientation == LinearLayout.HORIZONTAL){
						child.layout(-offsetX, 0, -offsetX + childWidth, child.getMeasuredHeight());
						offsetX += childWidth + marginViews;
					}
					else{
						child.layout(0, -offsetY, child.getMeasuredWidth(),-offsetY + childHeight);
						offsetY += childHeight + marginViews;
					}
				}
			}
		}

		// Runs after every layout, so getBounds and getScrollBounds follow the pages' current
		// positions.
		updateScrollBounds();
	}

	public Rect getBounds() {
		return bounds;
	}

	public Rect getScrollBounds() {
		return scrollBounds;
	}

	/**
	 * Set this value to false when this view needs to handle events differently,
	 * or true to use the default behaviour. When set to false, onTouchEvent
	 * handles nothing and returns false.
	 */
	public void setActivatedDefaultTouchEvent(boolean value) {
		activatedDefaultTouchEvent = value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!activatedDefaultTouchEvent) {
			// Returning false leaves the event unconsumed, so the view does not receive the rest
			// of the gesture.
			return false;
		}

		// Every event, the down included, feeds the velocity tracker that ACTION_UP reads.
		trackVelocity(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		int dx = 0;
		int dy = 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = x;
			downY = y;
			// A new touch starts at rest; a drag begins only once ACTION_MOVE passes the slop.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(x - downX);
			int yDiff = (int) Math.abs(y - downY);
			boolean xMoved = xDiff > touchSlop;
			boolean yMoved = yDiff > touchSlop;

			// Only movement along the pager's axis starts a drag; movement across it is ignored.
			// Once scrolling, the state stays until the finger lifts.
			if ((xMoved && orientation == LinearLayout.HORIZONTAL)
					|| (yMoved && orientation == LinearLayout.VERTICAL)) {
				touchState = TOUCH_STATE_SCROLLING;
			}

			if (touchState == TOUCH_STATE_SCROLLING) {
				// A positive delta means the finger moved left or up, which scrolls toward later
				// pages on the normal path.
				int deltaY = (int) (downY - y);
				int deltaX = (int) (downX - x);
				downX = x;
				downY = y;

				int scrollX = getScrollX();
				int scrollY = getScrollY();

				if (!inversedReading){
					if (orientation == LinearLayout.HORIZONTAL){
						// The scroll is clamped to 0..lastChild.right-width. With width 1000, last
						// right 3040, scrollX 2000 and deltaX 100, only 40 px remain, so dx is 40.
						if (deltaX < 0) {
							if (scrollX > 0) {
								dx = Math.max(-scrollX, deltaX);
							}
						}
						else if (deltaX > 0) {
							final int availableToScroll = getChildAt(getChildCount() - 1).getRight()- scrollX - getWidth();

							if (availableToScroll > 0) {
								dx = Math.min(availableToScroll, deltaX);
							}
						}
					}
					else{
						if (deltaY < 0) {
							if (scrollY > 0) {
								dy = Math.max(-scrollY, deltaY);
							}
						}
						else if (deltaY > 0) {
							final int availableToScroll = getChildAt(getChildCount() - 1).getBottom()- scrollY - getHeight();

							if (availableToScroll > 0) {
								dy = Math.min(availableToScroll, deltaY);
							}
						}
					}
				}
				else{
					// With inversed reading the allowed range is lastChild.left..0. With last left
					// -2040, scrollX -2000 and deltaX -100, only -40 remains, so dx is -40.
					if (orientation == LinearLayout.HORIZONTAL){
						if (deltaX < 0) {
							final int availableToScroll = getChildAt(getChildCount() - 1).getLeft()- scrollX;

							if (availableToScroll < 0) {
								dx = Math.max(availableToScroll, deltaX);
							}
						}
						else if (deltaX > 0) {
							if (scrollX < 0) {
								dx = Math.min(-scrollX, deltaX);
							}
						}
					}
					else{
						if (deltaY < 0) {
							final int availableToScroll = getChildAt(getChildCount() - 1).getTop()- scrollY;

							if (availableToScroll < 0) {
								dy = Math.max(availableToScroll, deltaY);
							}
						}
						else if (deltaY > 0) {
							if (scrollY < 0) {
								dy = Math.min(-scrollY, deltaY);
							}
						}
					}
				}

				// dx and dy stay 0 at a limit, so dragging past the first or last page does not
				// move the content.
				scrollBy(dx, dy);
			}

			break;

		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = this.velocityTracker;
				// Velocities come out in pixels per second, capped at the system's maximum fling
				// velocity.
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);

				int velocityX = (int) velocityTracker.getXVelocity();
				int velocityY = (int) velocityTracker.getYVelocity();
				int desiredScreen = -1;

				if (!inversedReading){
					if (orientation == LinearLayout.HORIZONTAL){
						// Positive velocityX means the finger moved right, which goes back a page
						// on the normal path. No page exists before the first one or after the
						// last, so those flings fall through to the snap.
						if (velocityX > 700
								&& currentScreen > 0) {
							desiredScreen = currentScreen - 1;
						} else if (velocityX < -700
								&& currentScreen < getChildCount() - 1) {
							desiredScreen = currentScreen + 1;
						}						
					}
					else{
						if (velocityY > 700
								&& currentScreen > 0) {
							desiredScreen = currentScreen -1;
						} else if (velocityY < -700
								&& currentScreen < getChildCount() - 1) {
							desiredScreen = currentScreen + 1;
						}						
					}
				}
				else {
					// With inversed reading the directions are swapped: a rightward fling moves
					// forward.
					if (orientation == LinearLayout.HORIZONTAL){
						if (velocityX < -700
								&& currentScreen > 0) {
							desiredScreen = currentScreen - 1;
						} else if (velocityX > 700
								&& currentScreen < getChildCount() - 1) {
							desiredScreen = currentScreen + 1;
						}						
					}
					else{
						if (velocityY < -700
								&& currentScreen > 0) {
							desiredScreen = currentScreen - 1;
						} else if (velocityY > 700
								&& currentScreen < getChildCount() - 1) {
							desiredScreen = currentScreen + 1;
						}						
					}
				}
				if (desiredScreen != -1) {
					scrollToScreen(desiredScreen);
				} else {
					// A slow release settles on whichever page is mostly in view.
					snapToNearestScreen();
				}

				// After a drag the tracker is released; trackVelocity obtains a new one on the
				// next event.
				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
			}

			touchState = TOUCH_STATE_REST;

			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag is dropped without snapping, so the content stays where it was
			// dragged.
			touchState = TOUCH_STATE_REST;
			break;
		}

		return true;
	}

	public void snapToNearestScreen() {
		snapToNearestScreen(null);
	}

	/**
	 * Adding half a page and then dividing by the page stride rounds to the nearest page: width
	 * 1000, margin 20 and scrollX 1600 give (1600+500)/1020 = 2. With inversed reading the negated
	 * scroll is used. A zero size, such as before layout, does nothing.
	 */
	public void snapToNearestScreen(GestureReceiver source) {
		if (!inversedReading){
			if (orientation == LinearLayout.HORIZONTAL){
				int width = getWidth();
				if (width > 0) {
					scrollToScreen(source, (getScrollX() + (width / 2)) / (width + marginViews),1000L);
				}
			}
			else{
				int height = getHeight();
				if (height > 0) {
					scrollToScreen(source, (getScrollY() + (height / 2)) / (height + marginViews),1000L);
				}
			}
		}
		else{
			if (orientation == LinearLayout.HORIZONTAL){
				int width = getWidth();
				if (width > 0) {
					scrollToScreen(source,(-getScrollX() + (width / 2)) / (width + marginViews),1000L);
				}
			}
			else{
				int height = getHeight();
				if (height > 0) {
					scrollToScreen(source,(-getScrollY() + (height / 2)) / (height + marginViews),1000L);
				}
			}
		}
	}

	/**
	 * Settles on the given screen at the end of a drag.
	 */
	public void snapToScreen(GestureReceiver source, int whichScreen) {
		scrollToScreen(source, whichScreen);
	}

	/**
	 * Settles on the screen nearest to the current scroll at the end of a drag.
	 */
	public void snapToDestination(GestureReceiver source) {
		snapToNearestScreen(source);
	}

	/**
	 * Brings a pager pulled past its first or last screen back onto it, over the given time for
	 * one screen; with elastic scrolling off it goes back at once.
	 */
	public void bounceToScreen(GestureReceiver source, int whichScreen, long fixedScrollTime) {
		// With elastic scrolling off the duration is 0, so the pager jumps straight back.
		scrollToScreen(source, whichScreen, elasticEnabled ? fixedScrollTime : 0);
	}

	public void scrollToScreen( int whichScreen) {
		scrollToScreen(null, whichScreen, 1000L);
	}

	public void scrollToScreen(int whichScreen, long fixedScrollTime ) {
		scrollToScreen(null, whichScreen, fixedScrollTime);
	}

	public void scrollToScreen(GestureReceiver source, int whichScreen ) {
		scrollToScreen(source, whichScreen, 1000L);
	}
	/**
	 * Requests are ignored while an animation runs, so a second request during a page move is
	 * dropped. The target is clamped, listeners hear of a change only when it differs from
	 * currentScreen, and the animation's length scales with the distance travelled.
	 */
	public void scrollToScreen(GestureReceiver source, int whichScreen, long fixedScrollTime) {
		if (!scroller.isFinished()) {
			return;
		}

		this.gestureReceiver = source;
		// With no children, min gives -1 and max lifts it to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		pendingScreen = whichScreen;

		if (pendingScreen != currentScreen){
			onPageChanged(source, pendingScreen);
		}

		int startX = 0;
		int startY = 0;
		int dx = 0;
		int dy = 0;
		int duration = 0;

		if (!inversedReading){
			if (orientation == LinearLayout.HORIZONTAL){
				startX = getScrollX();

				// The distance to the target's offset sets the duration in proportion to
				// fixedScrollTime: width 1000, margin 0, scrollX 400 and target 1 give dx 600 and
				// 0.6*1000 = 600 ms.
				dx = (whichScreen * getWidth()) + (whichScreen*marginViews) - getScrollX();
				duration = (int) (((Math.abs(dx) / (float) getWidth())) * fixedScrollTime);
			}
			else{
				startY = getScrollY();

				dy = (whichScreen * getHeight()) + (whichScreen*marginViews) - getScrollY();
				duration = (int) (((Math.abs(dy) / (float) getWidth())) * fixedScrollTime);
			}
		}
		else{
			if (orientation == LinearLayout.HORIZONTAL){
				startX = getScrollX();

				dx =-((whichScreen * getWidth()) + (whichScreen*marginViews) ) - getScrollX();
				duration = (int) (((Math.abs(dx) / (float) getWidth())) * fixedScrollTime);
			}
			else{
				startY = getScrollY();

				dy =-((whichScreen * getHeight()) + (whichScreen*marginViews) ) - getScrollY();
				duration = (int) (((Math.abs(dy) / (float) getWidth())) * fixedScrollTime);
			}
		}

		// Recorded so that each scroll notification during this move carries its starting point.
		startScrollX = getScrollX();
		startScrollY = getScrollY();

		scroller.startScroll(startX, startY, dx, dy, duration);
		// The redraw triggers computeScroll, which steps the animation.
		invalidate();
	}

	/**
	 * Hooks that subclasses can override; the base versions only dispatch to ArticleListeners.
	 */
	protected void onPageChanged(GestureReceiver source, int screen)
	{
		dispatchScreenChangeStart(source, screen);
	}

	protected void onPageSettled(GestureReceiver source, int screen)
	{
		dispatchScreenChangeEnd(source, screen);
	}

	@Override
	public void computeScroll() {
		// Each frame scrolls to the scroller's position and posts another redraw until it
		// finishes. After that, a pending different page becomes currentScreen and is reported
		// settled, while a target equal to the current page is cleared without notice.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
		else{
			if (pendingScreen != currentScreen && pendingScreen != -1)
			{
				currentScreen = Math.max(0,
						Math.min(pendingScreen, getChildCount() - 1));
				onPageSettled(gestureReceiver, currentScreen);
				pendingScreen = -1;
			}
			// The pending screen is already the current one: just clear it
			else if (pendingScreen == currentScreen && pendingScreen != -1)
			{
				pendingScreen = -1;
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The start of the last animated move is passed as the old position; l and t are the new
		// position, and oldl and oldt the previous one.
		notifyScrolled(startScrollX, startScrollY, l, t, oldl, oldt);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	public void setCurrentScreen(int currentScreen) {
		setCurrentScreen(currentScreen, true);
	}

	/**
	 * Jumps to the page at once, with no animation. With notify, both the change and the settle
	 * are reported right away with a null origin. The scroller and pendingScreen are left
	 * untouched.
	 */
	public void setCurrentScreen(int currentScreen,boolean notify) {
		this.currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));

		if (notify){
			onPageChanged(null, this.currentScreen);
		}

		int newX = 0;
		int newY = 0;

		if (!inversedReading){
			if (orientation == LinearLayout.HORIZONTAL){
				// Same offset rule as layout: screen 2, width 1000, margin 20 gives 2040, or -2040
				// when inversed.
				newX = this.currentScreen * getWidth() + (this.currentScreen*marginViews);
			}
			else{
				newY = this.currentScreen * getHeight() + (this.currentScreen*marginViews);
			}
		}
		else{
			if (orientation == LinearLayout.HORIZONTAL){
				newX = -(this.currentScreen * getWidth() + (this.currentScreen*marginViews));
			}
			else{
				newY = -(this.currentScreen * getHeight() + (this.currentScreen*marginViews));
			}			
		}
		scrollTo(newX, newY);

		if (notify){
			onPageSettled(null, this.currentScreen);	
		}

		invalidate();
	}

	public void addArticleListener(ArticleListener listener) {
		listenerList.add(ArticleListener.class, listener);
	}

	public void removeArticleListener(ArticleListener listener) {
		listenerList.remove(ArticleListener.class, listener);
	}

	public void setOnScrollListener(PagerLayoutListener scrollListener){
		this.scrollListener = scrollListener;
	}

	public void dispatchScreenChangeStart(GestureReceiver source, int screen) {
		// The origin is stored before listeners run so computeScroll can pass it to onPageSettled
		// when the animation ends.
		this.gestureReceiver = source;
		for (ArticleListener l : listenerList
				.getListeners(ArticleListener.class)) {
			l.onPageChanged(this, screen, source);
		}
	}

	public void dispatchScreenChangeEnd(GestureReceiver source, int screen) {
		for (ArticleListener l : listenerList
				.getListeners(ArticleListener.class)) {
			l.onPageSettled(this, screen, source);
		}
		// Cleared only after every listener has been told the page settled.
		this.gestureReceiver = null;
	}

	public void trackVelocity(MotionEvent ev) {
		// The tracker is obtained lazily and kept until a drag ends or recycleVelocityTracker
		// runs.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	public VelocityTracker getVelocityTracker() {
		return velocityTracker;
	}

	/**
	 * Forgets the drag that just settled: where it went down and the movements tracked for its
	 * velocity, so the next drag starts afresh.
	 */
	public void resetGestureOffset() {
		downX = 0;
		downY = 0;
		recycleVelocityTracker();
	}

	public void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	public void notifyScrolled(int oldX, int oldY, int x, int y, int oldScaleX,
			int oldScaleY) {
		// Scroll changes are dropped when no listener is set.
		if (scrollListener != null){
			scrollListener.onPagerScrolled(oldX, oldY, x, y, oldScaleX,
					oldScaleY);
		}
	}

	/**
	 * Lets the pager spring back when pulled past its first or last screen (the default), or not.
	 */
	public void setElasticEnabled(boolean elasticEnabled) {
		this.elasticEnabled = elasticEnabled;
	}

	/**
	 * Subclasses turn scrolling off in their own states; the pager itself always scrolls.
	 */
	public boolean isScrollDisabled() {
		return false;
	}

	/**
	 * Enables or disables the snapping when the view is scaled.
	 */
	public void setSnapEnableWhenScaled(boolean value){
		this.snapEnableWhenScaled = value;
	}

	public boolean isSnapEnabledWhenScaled(){
		return this.snapEnableWhenScaled;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Any page animation is stopped. pendingScreen stays set, so the next computeScroll still
		// commits it as the current screen.
		if (!scroller.isFinished()) 
		{
			scroller.abortAnimation();
		}
	}
}
