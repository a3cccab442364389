package com.ralvavan.dp.reader.widget.pager.gesture;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * Locking handler for reader in case the parent object wants the document to stay in 
 * view and restrains right and left navigation.
 *
 */
public class LockedGestureHandler extends BaseGestureHandler {
	
	/**
	 * Constructs the new handler that forbid any scroll.
	 * @param pager The pager to lock.
	 */
	public LockedGestureHandler(PagerLayout pager) {
		super(pager);
		// Default touch handling on the pager is turned off as soon as the handler is built.
		pager.setActivatedDefaultTouchEvent(false);
	}
	
	@Override
	public AVEDocument.NavigationModeType getNavigationMode() {
		return AVEDocument.NavigationModeType.NONE;
	}
	
	@Override
	public ViewGroup getContainerView() {
		return pager;
	}
	
	@Override
	public boolean beginGesture(GestureType type, Direction direction,
			Constants.Point touchPoint) {
		// Every gesture is refused, including taps, so the tap actions never run and no scroll
		// flag is ever set.
		return false;
	}
	
	@Override
	public void updateScrollBounds() {
		// no scroll area
	}
	
	@Override
	public boolean scrollHorizontalBy(MotionEvent e, int dx) {
		// Returning true means the base class never calls settleScroll; the pager never moves.
		return true;
	}
	
	@Override
	public boolean scrollVerticalBy(MotionEvent e, int dy) {
		return true;
	}
	
	@Override
	public void settleScroll() {
		
	}
}
