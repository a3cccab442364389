package com.ralvavan.dp.reader.widget.pager.gesture;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.utils.DeviceUtils;

/**
 * Default gesture receiver implementation for the pager. This class allows
 * fast prototyping of new types of handlers and increases reuse.
 * <p>Orientation values of the pager: 0 is horizontal, 1 is vertical.
 */
public abstract class BaseGestureHandler implements GestureReceiver {
	
	
	/** The reference to the pager managed. */
	protected PagerLayout pager;
	/** The double tap event handler. */
	private Runnable doubleTapAction;
	/** the single tap event handler.*/
	private Runnable singleTapAction;
	
	/** True if horizontal scrolling is active. */
	protected boolean horizontalScrolling;
	/** True if vertical scrolling is active. */
	protected boolean verticalScrolling;
	/** Cached scroll bounds. */
	protected Rect scrollBounds = new Rect();
	/**
	 * Set to true in the constructor; nothing shown in this class sets it to false.
	 */
	private boolean scrollEnabled;
	/**
	 * Default constructor. Construct the receiver attached to the pager,
	 * with scrolling enabled.
	 * @param pagerLayout The pager.
	 */
	public BaseGestureHandler(PagerLayout pagerLayout) {
		this.pager = pagerLayout;
		scrollEnabled = true;
	}
	
	/**
	 * @return the container pager.
	 */
	public PagerLayout getPager() {
		return pager;
	}
	
	/**
	 * set the action to execute on double tap.
	 * @param doubleTap the double tap runnable
	 */
	public void setDoubleTapAction(Runnable doubleTap) {
		this.doubleTapAction = doubleTap;
	}
	
	/**
	 * set the action to execute on single tap.
	 * @param singleTap the single tap runnable
	 */
	public void setSingleTapAction(Runnable singleTap) {
		this.singleTapAction = singleTap;
	}
	

	@Override
	public boolean isContainsGesture(Constants.Point touchPoint) {
		return true;
	}
	
	@Override
	public boolean beginGesture(GestureType type, Direction direction, Constants.Point touchPoint) {
		boolean handled = false;
		// retrieves bounds for scrolling
		scrollBounds = pager.getScrollBounds();
		// note the scrolling along the pager orientation
		if (type == GestureType.ScrollHorizontal && pager.getOrientation() == 0
				|| type == GestureType.ScrollVertical && pager.getOrientation() == 1) {
			
			if (type == GestureType.ScrollHorizontal && pager.getOrientation() == 0) {
				// operate as usual
				horizontalScrolling = true;
			}
			if (type == GestureType.ScrollVertical && pager.getOrientation() == 1) {
				// operate as usual
				verticalScrolling = true;
			}
			// The flag is set before isHandledScroll runs, so a scroll along the orientation stays
			// active even if it cannot move; handled is then still false.
			if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) {
				// starting a scroll, needs to see if there are something to scroll here.
				if (isHandledScroll(type, direction)) {
					updateScrollBounds();
					handled = true; 
				}
			}

			
		} 
		// a scroll across an active scroll is consumed
		if (type == GestureType.ScrollHorizontal && verticalScrolling
				|| type == GestureType.ScrollVertical && horizontalScrolling) {
				handled = true; 
				
		}
		if (type == GestureType.DoubleTap && doubleTapAction != null) {
			handled = true;
			// Tap actions are posted, not run, so they execute after the current touch dispatch
			// has finished.
			pager.post(doubleTapAction);

		}
		if (type == GestureType.SingleTapUpConfirmed && singleTapAction != null) {
			handled = true;
			pager.post(singleTapAction);

		}
		
		
		return handled;

	}

	@Override
	public boolean endGesture(GestureType type, Direction direction) {
		boolean handled = false;
		if (type == GestureType.ScrollHorizontal && pager.getOrientation() == 0) {
			settleScroll();
			handled = true;
		}
		if (type == GestureType.ScrollVertical && pager.getOrientation() == 1) {
			settleScroll();
			handled = true;
		} 
		// Any scroll end clears both flags, even one across the orientation that never set them.
		if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) {
			horizontalScrolling = false;
			verticalScrolling = false;
		}
		return handled;
	}
	
	@Override
	public GestureResult scale(float originalScale, float newScale,
			float touchScale) {
		return GestureResult.NotHandled;
	}
	
	@Override
	public GestureResult scrollHorizontal(MotionEvent event, float distance) {
		boolean result = false;
		if (pager.getOrientation() == 0 && scrollEnabled) {
			// The distance is cut to an int, so steps smaller than one pixel are dropped.
			result = scrollHorizontalBy(event, (int)distance);
			// A scroll step that is refused settles the pager at once and reports
			// DispatchNotHandled.
			if (!result) {
				settleScroll();
			}
		} 
		return result ? GestureResult.Handled :  GestureResult.DispatchNotHandled;
		
	}
	
	@Override
	public GestureResult scrollVertical(MotionEvent event, float distance) {
		boolean result = false;
		if (pager.getOrientation() == 1 && scrollEnabled) {
			
			result = scrollVerticalBy(event, (int)distance);
			if (!result) {
				settleScroll();
			}
		} 
		return result ? GestureResult.Handled :  GestureResult.DispatchNotHandled;
	}
	
	@Override
	public boolean fling(float velocityX, float velocityY) {
		return false;
	}
	

	/**
	 * Test if the pager scrolling is possible in the specified direction. If so, the pager can handle the
	 * event.
	 * @param type Type of gesture. Should be Scroll Horizontal or Vertical.
	 * @param direction the direction of the scrolling.
	 * @param pageScrollBounds optional set of bounds for scrolling. If null, the bounds of the pager are taken.
	 * @return true if the gesture will scroll the pager in the specified direction
	 */
	public boolean canScrollWithin(GestureType type, Direction direction, Rect pageScrollBounds) {
		boolean scrollable = false;
		int currentScroll = pager.getScrollX();
		if (type == GestureType.ScrollVertical) {
			currentScroll = pager.getScrollY();
		}
		// In full screen the position tests are skipped, and only the scroll bounds decide.
		boolean childReached = pager.isFullScreen();
		int[] loc = new int[2];
		pager.getLocationOnScreen(loc);
		Point displaySize = DeviceUtils.getDisplaySize(pager.getContext());
		
		if (pageScrollBounds == null) {
			pageScrollBounds = pager.getScrollBounds();
		}
		
		
		if (! pager.isReversed()) {
			if (pager.getOrientation() == 1) {
				if (type == GestureType.ScrollVertical) {
					if (direction == Direction.Top) {
						// can't  scroll if the current is last: we can't go higher
						if (currentScroll < pageScrollBounds.bottom
								&& (childReached || displaySize.y >= pager.getHeight() 
									|| displaySize.y + 2 >= pager.getHeight() + loc[1])) {
							scrollable = true;
						}
					} else if (direction == Direction.Bottom) {
						// ensure the scroll is not at the first page
						if (currentScroll > pageScrollBounds.top && (childReached || loc[1] >= 0)) {
							scrollable = true;
						}
					}
				}	
			} else {
				if (type == GestureType.ScrollHorizontal) {
					if (direction == Direction.Left) {
						// can't scroll if the current is last: we can't go higher
						if (currentScroll < pageScrollBounds.right
								&& (childReached || displaySize.x >= pager.getWidth() 
									|| displaySize.x + 1 >= pager.getWidth() + loc[0])) {
							scrollable = true;
						}
					} else if (direction == Direction.Right) {
						// ensure the scroll is not at the first page
						if (currentScroll > pageScrollBounds.left && (childReached || loc[0] >= 0)) {
							scrollable = true;
						}
					}
				}	
			}
			
		} else {
			if (pager.getOrientation() == 1) {
				if (type == GestureType.ScrollVertical) {
					if (direction == Direction.Top) {
						if (currentScroll < pageScrollBounds.top) {
							scrollable = true;
						}
					} else if (direction == Direction.Bottom) {
						if (currentScroll > pageScrollBounds.bottom) {
							scrollable = true;
						}
					}
				}	
			} else {
				if (type == GestureType.ScrollHorizontal) {
					if (direction == Direction.Left) {
						if (currentScroll < pageScrollBounds.left) {
							scrollable = true;
						}
					} else if (direction == Direction.Right) {
						if (currentScroll > pageScrollBounds.right) {
							scrollable = true;
						}
					}
				}	
			}
		}
		return scrollable;
	}
	
	/**
	 * Test if the pager scrolling is possible in the specified direction. If so, the pager can handle the
	 * event. test if the scrolling can be done within the bounds of the pager. To have advanced scrolling
	 * modes, override {@link PagerLayout#getScrollBounds()} and handle {@link PagerLayout#getOrientation()}.
	 * <p> The handler is responsible to keep the scrollBound updated in {@link #updateScrollBounds()} and return
	 * the handling of the scroll. {@link #canScrollWithin(GestureType, Direction, Rect)} gives a helper method for it.
	 * @param type Type of gesture. Should be Scroll Horizontal or Vertical.
	 * @param direction the direction of the scrolling.
	 * @return true if the gesture will scroll the pager in the specified direction
	 */
	@Override
	public boolean isHandledScroll(GestureType type, Direction direction) {
		return canScrollWithin(type, direction, scrollBounds);
	}
	
	/**
	 * Update the bound that can be scrolled. 
	 * <p> The handler is responsible to keep the scrollBound updated in {@link #updateScrollBounds()} and return
	 * the handling of the scroll. {@link #canScrollWithin(GestureType, Direction, Rect)} gives a helper method for it.
	 */
	public abstract void updateScrollBounds();

	/**
	 * Called when horizontally scrolling. This method should operate on the container scrolling.
	 * @param e MotionEvent that is "scrolling"
	 * @param dx amount to move in the x direction
	 * @return true the scrolling is handled.
	 */
	public abstract boolean scrollHorizontalBy(MotionEvent e, int dx);
	
	
	/**
	 * Called when vertically scrolling. This method should operate on the container scrolling.
	 * @param e MotionEvent that is "scrolling"
	 * @param dy amount to move in the y direction
	 * @return true the scrolling is handled.
	 */
	public abstract boolean scrollVerticalBy(MotionEvent e, int dy);


	/**
	 * Called when the scrolling is finished. The handler should ensure the pager settle a valid
	 * position within the pages.
	 */
	public abstract void settleScroll();


	/**
	 * @return the navigation mode that support the mode.
	 */
	public abstract AVEDocument.NavigationModeType getNavigationMode();


	/**
	 * @return The parent container of the view (supports swipe)
	 */
	public abstract ViewGroup getContainerView();
}
