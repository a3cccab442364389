package com.ralvavan.dp.reader.widget.pager.gesture;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.elastic.ElasticScroller;
import com.ralvavan.utils.SafeHandler;

/**
 * Delegating handler. Let the main delegated control the gesture decisions
 * on one way and deals with the other (this or delegate) if the delegated decided
 * against it.
 */
public abstract class DelegatingGestureHandler extends BaseGestureHandler implements ElasticScroller {

	/** The main handler. */
	private BaseGestureHandler delegate;
	/** The last direction validated by the delegate. */ 
	protected Direction gestureDirection = Direction.None;
	/** Handler created through SafeHandler. */
	protected Handler handler = SafeHandler.getInstance().createHandler();
	/** Elapsed realtime of the marked gesture start in milliseconds, or -1 if none. */
	protected long gestureStartTime = -1;
	/** True if the gesture is time limited. */
	protected boolean timeLimited;
	
	/**
	 * Mark the gesture start.  
	 */
	protected void markGestureStart() {
		gestureStartTime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Creates a new handler with a delegate gesture receiver.
	 * @param delegate The handler delegate.
	 */
	public DelegatingGestureHandler(BaseGestureHandler delegate) {
		super(delegate.getPager());
		this.delegate  = delegate;
	}
	
	
	/**
	 * Creates a new handler with a delegate gesture receiver.
	 * @param delegate The handler delegate.
	 * @param timeLimited True if the gesture is time limited.
	 */
	public DelegatingGestureHandler(BaseGestureHandler delegate, boolean timeLimited) {
		super(delegate.getPager());
		this.timeLimited = timeLimited;
		this.delegate  = delegate;
	}


	@Override
	public ViewGroup getContainerView() {
		return delegate.getContainerView();
	}
	
	@Override
	public AVEDocument.NavigationModeType getNavigationMode() {
		return delegate.getNavigationMode();
	}
	
	@Override
	public boolean isContainsGesture(Constants.Point touchPoint) {
		return delegate.isContainsGesture(touchPoint);
	}
	
	@Override
	public boolean beginGesture(GestureType type, Direction direction, Constants.Point touchPoint) {
		// The delegate always sees the gesture first; this handler's own scroll logic runs only
		// when the delegate declines it.
		boolean delegateGesture = delegate.beginGesture(type, direction, touchPoint);
		// if the gesture is from the delegate & is the other direction
		if (delegateGesture && gestureDirection != direction) {
			// then we know it's validated
			gestureDirection = direction;
			// A direction the delegate accepts clears any pending timed start, so a later fallback
			// to this handler is not timed from an old mark.
			gestureStartTime = -1;
		}
		if (!delegateGesture) {
			delegateGesture = super.beginGesture(type, direction, touchPoint);
			// The timing check runs only if a start was marked; -1 means no mark, so the check is
			// skipped.
			if (delegateGesture && timeLimited && gestureStartTime > 0) {
				// the gesture start is time limited: time the gesture validation.
				long tick = SystemClock.elapsedRealtime();
				long diff = tick - gestureStartTime;
				// Example: marked at 10000 ms, begun at 10800 ms gives 800, so the gesture is
				// refused; at 12500 ms, 2500 clears the mark and the gesture is accepted.
				if (diff > 2000) {
					// if pause  > 2s  ignore
					gestureStartTime = -1;
				} else if (diff > 700) {
					// pause between 0.7s and 2s: stop scrolling
					horizontalScrolling = false;
					// Both flags are cleared so endGesture and the scroll calls go back to the
					// delegate instead of this handler.
					verticalScrolling = false;
					// mark as invalid gesture
					delegateGesture = false;
					gestureStartTime = -1;
				}
			}
		}
		
		
		
		return delegateGesture;

	}

	@Override
	public boolean endGesture(GestureType type, Direction direction) {
		boolean delegateGesture = false;
		// Only a scroll that this handler started is ended here, which runs settleScroll; anything
		// else belongs to the delegate.
		if (horizontalScrolling && type == GestureType.ScrollHorizontal
				|| verticalScrolling && type == GestureType.ScrollVertical) {
			delegateGesture = super.endGesture(type, direction);
		} else {
			delegateGesture = delegate.endGesture(type, direction);
		}
		return delegateGesture;
	}
	
	@Override
	public GestureResult scale(float originalScale, float newScale,
			float touchScale) {
		return delegate.scale(originalScale, newScale, touchScale);
	}
	
	@Override
	public GestureResult scrollHorizontal(MotionEvent event, float distance) {
		GestureResult handled = GestureResult.NotHandled;
		// Once this handler owns a horizontal scroll, the delegate gets no more steps until
		// endGesture clears the flag.
		if (horizontalScrolling) {
			// they start scrolling: don't pass the rest
			handled = super.scrollHorizontal(event, distance);
		} else {
			// let the delegators decided
			handled = delegate.scrollHorizontal(event, distance);
		}
		return handled;
	}
	
	@Override
	public GestureResult scrollVertical(MotionEvent event, float distance) {
		GestureResult handled = GestureResult.NotHandled;
		// Same ownership rule as the horizontal case, keyed on verticalScrolling.
		if (verticalScrolling) {
			// they start scrolling: don't pass the rest
			handled = super.scrollVertical(event, distance);
		} else {
			// let the delegators decided
			handled = delegate.scrollVertical(event, distance);
		}
		
		return handled;
	}
	
	@Override
	public boolean fling(float velocityX, float velocityY) {
		return delegate.fling(velocityX, velocityY);
	}


}
