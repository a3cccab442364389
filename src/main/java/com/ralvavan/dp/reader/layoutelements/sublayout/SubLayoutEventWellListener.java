package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes gestures on to child handlers, keeping the handler that took a horizontal or vertical
 * scroll until that gesture ends.
 */
public class SubLayoutEventWellListener extends LayoutElementGestureHandler<LESubLayout> {

	/**
	 * Handlers are tried in list order; the first one to accept a gesture wins.
	 */
	List<GestureReceiver> handlers;
	private GestureReceiver verticalTarget;
	private GestureReceiver horizontalTarget;

	public SubLayoutEventWellListener(LESubLayout element) {

		super(element);
		handlers = new ArrayList<GestureReceiver>();
	}

	@Override
	public boolean endGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
		boolean handled = false;
		if (gestureType == GestureReceiver.GestureType.ScrollHorizontal && horizontalTarget != null) {
			/* Si un geste dans un sens est commencé, nous redispatchons dans le même sens */
			handled = horizontalTarget.endGesture(gestureType, direction);
			// Cleared after the end so the next scroll looks again for a handler.
			horizontalTarget = null;
		} else if (gestureType == GestureReceiver.GestureType.ScrollVertical && verticalTarget != null) {
			/* Si un geste dans un sens est commencé, nous redispatchons dans le même sens */
			handled = verticalTarget.endGesture(gestureType, direction);
			verticalTarget = null;
		} else {
			/* sinon, nous redispatchons aux gestureListener de l'élément */
			for (int i = 0; !handled && i < handlers.size(); i++) {
				handled = handlers.get(i).endGesture(gestureType, direction);
			}
		}
		return handled;
	}

	@Override
	public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point point) {
		boolean handled = false;
		// Children are asked only if this element's own handler accepts the gesture first.
		handled = super.beginGesture(gestureType, direction, point);
		if (handled) {
			// Reset so the result reflects whether some child took the gesture.
			handled = false;
			for (int i = 0; !handled && i < handlers.size(); i++) {
				GestureReceiver handler = handlers.get(i);
				// With a scroll direction of 0 no child is ever asked, so only Scale can still be
				// handled below.
				if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
					handled = handler.beginGesture(gestureType, direction, point);
					if (handled) {
						if (gestureType == GestureReceiver.GestureType.ScrollHorizontal) {
							horizontalTarget = handler;
						}
						if (gestureType == GestureReceiver.GestureType.ScrollVertical) {
							verticalTarget = handler;
						}
					}
				}
			}

			// A fling counts as handled only when one child holds both scroll directions.
			if (gestureType == GestureReceiver.GestureType.Fling && horizontalTarget == verticalTarget && horizontalTarget != null) {
				handled = true;
			}
			if (gestureType.equals(GestureReceiver.GestureType.DoubleTap)) {
			}
			// Le Scale n'est géré que si aucun handler ne l'a géré
			if (gestureType.equals(GestureReceiver.GestureType.Scale) && !handled) {
				// Scale is claimed only when scrolling is enabled and the description allows scale
				// gestures.
				handled = getLayoutElement().getLayoutElementDescription().getScrollDirection() == 0 ? false : getLayoutElement().getLayoutElementDescription().isScaleGestureEnable();
			}
		}
		return handled;
	}

	/**
	 * Runs the gesture start of the parent handler only, without dispatching to the child handlers.
	 */
	public boolean beginGestureOnSelf(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point point) {
		// Skips the child dispatch and leaves both scroll targets untouched.
		return super.beginGesture(gestureType, direction, point);
	}

	@Override
	public GestureReceiver.GestureResult scrollHorizontal(MotionEvent e, float distanceX) {
		/*
		 * lorsque l'on scroll, ce n'est plus le layoutContainer qui reçoit l'information SCROLL mais bien le layoutElement qui ne redispatch pas au layoutContainer dans lequel il se trouve le geste mais reste maître de ce qu'il possède, ici, ses childs.
		 */
		GestureReceiver.Direction direction = distanceX < 0 ? GestureReceiver.Direction.Right : GestureReceiver.Direction.Left;
		GestureReceiver.GestureResult gestureResult = GestureReceiver.GestureResult.NotHandled;
		// Once a target is set, other children are not tried even if it refuses this direction.
		if (horizontalTarget != null) {
			if (horizontalTarget.isHandledScroll(GestureReceiver.GestureType.ScrollHorizontal, direction)) {
				gestureResult = horizontalTarget.scrollHorizontal(e, distanceX);
			}
		} else {
			if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
				boolean found = false;
				// Stops at the first child that accepts the direction; if none does, the result
				// stays NotHandled.
				for (int i = 0; !found && i < handlers.size(); i++) {
					GestureReceiver handler = handlers.get(i);
					found = handler.isHandledScroll(GestureReceiver.GestureType.ScrollHorizontal, direction);
					gestureResult = found ? handler.scrollHorizontal(e, distanceX) : gestureResult;
				}
			}
		}
		return gestureResult;
	}

	@Override
	public GestureReceiver.GestureResult scrollVertical(MotionEvent e, float distanceY) {
		/*
		 * lorsque l'on scroll, ce n'est plus le layoutContainer qui reçoit l'information SCROLL mais bien le layoutElement qui ne redispatch pas au layoutContainer dans lequel il se trouve le geste mais reste maître de ce qu'il possède, ici, ses childs.
		 */
		GestureReceiver.Direction direction = distanceY < 0 ? GestureReceiver.Direction.Bottom : GestureReceiver.Direction.Top;
		GestureReceiver.GestureResult gestureResult = GestureReceiver.GestureResult.NotHandled;
		if (verticalTarget != null) {
			if (verticalTarget.isHandledScroll(GestureReceiver.GestureType.ScrollVertical, direction)) {
				gestureResult = verticalTarget.scrollVertical(e, distanceY);
			}
		} else {
			if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
				boolean found = false;
				for (int i = 0; !found && i < handlers.size(); i++) {
					GestureReceiver handler = handlers.get(i);
					found = handler.isHandledScroll(GestureReceiver.GestureType.ScrollVertical, direction);
					gestureResult = found ? handler.scrollVertical(e, distanceY) : gestureResult;
				}
			}
		}
		return gestureResult;
	}

	@Override
	public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
		// Always accepts scrolls so the parent hands every scroll to this element.
		return true;
	}

	@Override
	public boolean fling(float velocityX, float velocityY) {
		boolean handled = false;
		if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
			// The horizontal target takes priority when both are set.
			if (horizontalTarget != null) {
				handled = horizontalTarget.fling(velocityX, velocityY);
			} else if (verticalTarget != null) {
				handled = verticalTarget.fling(velocityX, velocityY);
			}
		}
		return handled;
	}

	@Override
	public GestureReceiver.GestureResult scale(float focusX, float focusY, float scaleFactor) {
		GestureReceiver.GestureResult gestureResult = GestureReceiver.GestureResult.DispatchNotHandled;
		if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0 && getLayoutElement().getLayoutElementDescription().isScaleGestureEnable()) {
			// Scale is handed on to the container's listener rather than to the children.
			gestureResult = getLayoutElement().getCurrentLayoutContainer().getEventWellListener().scale(focusX, focusY, scaleFactor);
		}
		return gestureResult;
	}

	public void addHandler(GestureReceiver handler, boolean addAtTheBeginning) {
		// Duplicates are ignored, so adding a handler twice does not change its position.
		if (!handlers.contains(handler)) {
			if (addAtTheBeginning) {
				handlers.add(0, handler);
			} else {
				handlers.add(handler);
			}
		}
	}

	public void removeHandler(GestureReceiver handler) {
		if (handlers.contains(handler)) {
			handlers.remove(handler);
		}
	}
}
