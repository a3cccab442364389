/*
 * Implements GestureReceiver for one layout element. It claims a gesture only when the point lies
 * inside the element's on-screen rect and the element accepts user interaction, is shown and is
 * not blocking gestures. On a single tap it runs the element's on-tap actions and then reports
 * that they ran. Every other gesture callback declines, and subclasses can override them.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Handler for layoutelement gestures
 */
public abstract class LayoutElementGestureHandler<T extends LayoutElement<?>> implements GestureReceiver {

	protected T _layoutElement;

	public LayoutElementGestureHandler(T theLE){
		_layoutElement = theLE;
	}

	public T getLayoutElement(){
		return _layoutElement;
	}
	
	public void setLayoutElement(T layoutElement) {
		_layoutElement = layoutElement;
	}

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        // The null check comes first, so the later getters never run on a null element. Each
        // further condition runs only if the ones before it passed.
        return _layoutElement != null && _layoutElement.getRectInScreenPhone().contains(point)
                && getLayoutElement().getLayoutElementDescription().isUserInteractionEnable()
                && getLayoutElement().isShown()
                && !getLayoutElement().isBlockGesture();
    }

	@Override
	public boolean beginGesture(GestureType gestureType, Direction direction, Constants.Point point) {
        boolean isMatching = isContainsGesture(point);

        // Any gesture type that starts inside the element is claimed, not just taps, even when no
        // tap action runs.
        if (isMatching) {

            // --> Manage tap gestures
            if (gestureType.equals(GestureType.SingleTapUp)) {
                // If there are "OnTap" gen-actions ..
                if (_layoutElement.getNumberOfTimesOnTapActionsShouldBeExecuted() > 0 &&
                        !_layoutElement.getOnTapActions().isEmpty()) {
                    // .. Execute tap  .. (launch the AV actions)
                    _layoutElement.performOnAveActions(_layoutElement.getOnTapActions());
                    // Runs only when the element's count for on-tap actions is above zero and its
                    // on-tap action list is not empty.
                    _layoutElement.onTapActionExecuted();
                }
            }

        }

		return isMatching;
	}

    @Override
	public boolean endGesture(GestureType gestureType, Direction direction) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean fling(float velocityX, float velocityY) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public GestureResult scale(float focusX, float focusY, float scaleFactor) {
		return GestureResult.NotHandled;
	}

	/** {@inheritDoc} */
	@Override
	public GestureResult scrollHorizontal(MotionEvent e, float incrementX) {
		return GestureResult.NotHandled;
	}

	/** {@inheritDoc} */
	@Override
	public GestureResult scrollVertical(MotionEvent e, float incrementY) {
		return GestureResult.NotHandled;
	}

	@Override
	public String toString() {
		return "(" + getClass() + ", LEid: " + getLayoutElement().getLayoutElementDescription().getID() + ")";
	}
}
