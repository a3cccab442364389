package com.ralvavan.dp.reader.widget.pager.gesture;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Gesture handler that bounces the pager back when scrolling out of bounds.
 *
 */
public class BounceGestureHandler extends DelegatingGestureHandler {
	
	/** Ignore the fling after gesture is bounced. */
	private boolean ignoreFling = false;
	/**
	 * Creates a new handler with a delegate gesture receiver.
	 * @param delegate The handler delegate.
	 */
	public BounceGestureHandler(BaseGestureHandler delegate) {
		super(delegate);
	}
	/**
	 * Creates a new handler with a delegate gesture receiver.
	 * @param delegate The handler delegate.
	 * @param timeLimited True if the gesture is time limited.
	 */
	public BounceGestureHandler(BaseGestureHandler delegate, boolean timeLimited) {
		super(delegate, timeLimited);
	}
	
	@Override
	protected void markGestureStart() {
		super.markGestureStart();
		// A bounce marks a gesture start, so the fling that follows the release is swallowed
		// instead of undoing the bounce.
		ignoreFling = true;
	}
	
	
	
	/**
	 * Stops ignoring the fling once no gesture start is marked.
	 */
	@Override
	public boolean beginGesture(GestureType type, Direction direction,
			Constants.Point touchPoint) {
		boolean begin = super.beginGesture(type, direction, touchPoint);
		
		// The base call may clear the mark when the delegate takes a new direction or the timed
		// window runs out; in both cases later flings go through again.
		if (gestureStartTime == -1) {
			ignoreFling = false;
		}
		return begin;
	}
	
	/**
	 * Stops ignoring the fling when an active scroll or a fling ends.
	 */
	@Override
	public boolean endGesture(GestureType type, Direction direction) {
		if ((horizontalScrolling && type == GestureType.ScrollHorizontal
				|| verticalScrolling && type == GestureType.ScrollVertical) 
				|| type == GestureType.Fling) {
			ignoreFling = false;
		}
		return super.endGesture(type, direction);
	}
	
	@Override
	public boolean fling(float velocityX, float velocityY) {
		boolean handled = false;
		// Only one fling is skipped, because the flag is reset on the first one.
		if (!ignoreFling) {
			handled = super.fling(velocityX, velocityY);
		} else {
			ignoreFling = false;
		}
		return handled;
	}
	/**
	 * Bounce the pager when scrolled out of bounds.
	 */
	protected void bounceHorizontal() {
		int bouncing = 0;
		int screen = pager.getCurrentScreen(); 
		int maxScreen = pager.getChildCount();
		if (!pager.isReversed()) {
			// Pulled past the start of the first screen, or past scrollBounds.right on the last
			// one: snap back over 1500 ms.
			if (screen == 0 && pager.getScrollX() < 0)  {
				pager.bounceToScreen(this, 0, 1500);
				bouncing = 1;
			} else if (screen == maxScreen -1 && pager.getScrollX() > scrollBounds.right) {
				pager.bounceToScreen(this, maxScreen - 1, 1500);
				bouncing = 1;
			}
			
		} else {
			// When reversed, the scroll values grow the other way, so every comparison is flipped.
			if (screen == 0 && pager.getScrollX() > 0)  {
				pager.bounceToScreen(this, 0, 1500);
				bouncing = 1;
			} else if (screen == maxScreen - 1 && pager.getScrollX() < scrollBounds.right) {
				pager.bounceToScreen(this, maxScreen - 1, 1500);
				bouncing = 1;
			}
		}
		// The gesture start is marked only when a bounce really began.
		if (bouncing == 1) {
			markGestureStart();
		}
	}
	
	/**
	 * Bounce the pager when scrolled out of bounds.
	 */
	protected void bounceVertical() {
		int bouncing = 0;
		int screen = pager.getCurrentScreen(); 
		int maxScreen = pager.getChildCount();
		if (!pager.isReversed()) {
			if (screen == 0 && pager.getScrollY() < 0)  {
				pager.bounceToScreen(this, 0, 1500);
				bouncing = 1;
			} else if (screen == maxScreen - 1 && pager.getScrollY() > scrollBounds.bottom) {
				pager.bounceToScreen(this, maxScreen - 1, 1500);
				bouncing = 1;
			}
		} else {
			if (screen == 0 && pager.getScrollY() > 0)  {
				pager.bounceToScreen(this, 0, 1500);
				bouncing = 1;
			} else if (screen == maxScreen - 1 && pager.getScrollY() < scrollBounds.bottom) {
				pager.bounceToScreen(this, maxScreen - 1, 1500);
				bouncing = 1;
			}
		}
		if (bouncing == 1) {
			markGestureStart();
		}
	}
	
	@Override
	public boolean isHandledScroll(GestureType type, Direction direction) {
		// gets the scroll bounds
		scrollBounds = pager.getScrollBounds();
		// add a margin of one pager size on each side
		int sign = 1;
		if (pager.isReversed()) {
			sign = -1;
		}
		// Example: a 1080-wide pager gives an allowed range of -1080 to right+1080, so the user
		// may drag one pager size past each end. When reversed the margins are negated.
		int vMargin = pager.getHeight() * sign;
		int hMargin = sign * pager.getWidth();
		
		
		return canScrollWithin(type, direction, new Rect(-hMargin, -vMargin, hMargin + scrollBounds.right, vMargin + scrollBounds.bottom));
	}
	
	@Override
	public void updateScrollBounds() {
		scrollBounds = pager.getScrollBounds();
		
	}
	
	@Override
	public boolean scrollHorizontalBy(MotionEvent e, int offset) {
		int scrollX = pager.getScrollX();
		float inertia = 1f;
		
		if (!pager.isReversed()) {
			// Within the bounds nothing is scrolled here, yet true is still returned, so the base
			// class never calls settleScroll at that point.
			if (scrollX + offset <= 0 || scrollX + offset >= scrollBounds.right) {
				// check if offset will bring the pager out of bounds
				if (offset < 0 && scrollX <= 0 || offset > 0 && scrollX >= scrollBounds.right) {
					// if the pager is already out of bounds, then add pager drag
					inertia = 2f;
				}
				
				pager.scrollBy((int)(offset/inertia), 0);
				
			}
		} else {
			
			// Note the || here where the forward branch uses the mirrored test; this condition
			// decides when reversed steps are applied.
			if (scrollX + offset >= 0 || scrollX + offset <= scrollBounds.right) {
				if (offset > 0 && scrollX >= 0 || offset < 0 && scrollX <= scrollBounds.right) {
					inertia = 2f;
				}
				pager.scrollBy((int)(offset/inertia), 0);
			}
		}
		return true;
	}
	
	@Override
	public boolean scrollVerticalBy(MotionEvent e, int offset) {
		int scrollY = pager.getScrollY();
		float inertia = 1f;

		if (!pager.isReversed()) {
			if ((scrollY + offset) <= 0 || scrollY + offset >= scrollBounds.bottom) {
				if (offset < 0 && scrollY <= 0 || offset > 0 && scrollY >= scrollBounds.bottom) {
					inertia = 2f;
				}
				pager.scrollBy(0, (int) (offset/inertia));
			}
		} else {
			if (scrollY + offset >= 0 || scrollY + offset <= scrollBounds.bottom) {
				if (offset > 0 && scrollY >= 0 || offset < 0 && scrollY <= scrollBounds.bottom) {
					inertia = 2f;
				}
				pager.scrollBy(0, (int) (offset/inertia));
			}
		}
		
		return true;
	}
	
	@Override
	public void settleScroll() {
		// 0: horizontal orientation
		if (pager.getOrientation() == 0) {
			bounceHorizontal();
		}
		// 1: vertical orientation
		if (pager.getOrientation() == 1) {
			bounceVertical();
		}
	}
	
	
	
}
