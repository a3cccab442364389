/*
 * Routes gestures to an LESlice: single taps are forwarded to handleTap, double taps are consumed,
 * and scrolls are never claimed.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class SliceGestureListener extends LayoutElementGestureHandler<LESlice> {
	
	public SliceGestureListener(LESlice layoutElement) {
		super(layoutElement);
	}
	@Override
	public boolean beginGesture(GestureReceiver.GestureType type, GestureReceiver.Direction direction, Constants.Point p) {
		// Only gestures the base handler accepts are considered, and of those only DoubleTap and
		// SingleTapUp are reported as handled; any other type returns false.
		boolean handled = super.beginGesture(type, direction, p);
		if (handled) {
			handled = false;
			if (type.equals(GestureReceiver.GestureType.DoubleTap)) {
				handled = true;
			} else if (type.equals(GestureReceiver.GestureType.SingleTapUp)) {
				getLayoutElement().handleTap(p);
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean isHandledScroll(GestureReceiver.GestureType type, GestureReceiver.Direction direction) {
		return false;
	}

}
