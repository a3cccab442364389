/*
 * Reacts to gestures on an LEVideo once the base handler accepts them. A confirmed single tap runs
 * the FinishedMedia actions after an error, starts playback or opens full screen when the video is
 * not playing visibly, and toggles the controls once prepared. A double tap opens full screen when
 * allowed. Any other accepted gesture is claimed only if it is SingleTapUp, and an unaccepted one
 * refreshes the element's bounds. Scrolls are never handled.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import java.util.List;

public class LEVideoGestureHandler extends LayoutElementGestureHandler<LEVideo> {

	public LEVideoGestureHandler(LEVideo layoutElement) {
		super(layoutElement);
	}

	@Override
	public boolean beginGesture(GestureReceiver.GestureType gestValue, GestureReceiver.Direction dirValue, Constants.Point position) {
		boolean handled = super.beginGesture(gestValue, dirValue, position);
		if (handled) {
			LEVideo v = getLayoutElement();

			if (gestValue == GestureReceiver.GestureType.SingleTapUpConfirmed) {
				// Display Controller
				if (v.hasError()) {
					LEVideoDescription videoDescription = (LEVideoDescription) v.getLayoutElementDescription();
					List<AveActionDescription> actions = videoDescription.getAveActions(AveActionDescription.TriggerType.FinishedMedia);
					for (AveActionDescription action : actions) {
						v.performOnAveAction(action);
					}
				}
				if (!v.isPlayingVisible()) {
					v.setAllowedStart(true);
					if (!v.getLayoutElementDescription().isFullScreenOnly()) {

						// An already prepared video is not reloaded; the tap only toggles its
						// controls below.
						if (!v.isPrepared()) {
							v.schedulePlayback();
						}
					} else {
						v.openFullScreen();
					}
				}

				if (v.isPrepared()) v.toggleControls();
				handled = true;
			}
			else if (gestValue == GestureReceiver.GestureType.DoubleTap) {
				// go to Fullscreen
				if (v.getLayoutElementDescription().isCanGoFullScreen()) {
					v.openFullScreen();
					handled = true;
				} else {
					handled = false;
				}
			}
			else {
				handled = gestValue == GestureReceiver.GestureType.SingleTapUp;
			}
		} else {

			// Update the layout element bounds
			getLayoutElement().updateBounds();
		}

		return handled;
	}

	@Override
	public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
		return false;
	}
}
