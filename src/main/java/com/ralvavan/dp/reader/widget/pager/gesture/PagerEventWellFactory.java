/*
 * Maps a navigation mode to a gesture handler, with the locked handler as the fallback.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * Makes the gesture handler a pager gets for a navigation mode: SCROLL and SWIPE drag the pages
 * and settle on one (SWIPE reporting its own mode), NONE locks the pager on its page.
 */
public class PagerEventWellFactory {

	public static BaseGestureHandler create(PagerLayout pager, AVEDocument.NavigationModeType navigationMode) {
		if (navigationMode == AVEDocument.NavigationModeType.SCROLL) {
			return new ScrollNavigation(pager);
		} else if (navigationMode == AVEDocument.NavigationModeType.SWIPE) {
			// SWIPE reuses the scroll behaviour through an anonymous subclass that only reports
			// SWIPE as its mode.
			return new ScrollNavigation(pager) {
				@Override
				public AVEDocument.NavigationModeType getNavigationMode() {
					return AVEDocument.NavigationModeType.SWIPE;
				}
			};
		}
		// Every other mode gets the locked handler, null included, since the checks use ==.
		return new LockedGestureHandler(pager);
	}
}
