package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

import java.util.List;

/**
 * Container for a scrollable sub-layout inside a page; it scrolls on its own and blocks taps
 * through TapBlockingGestureHandler.
 */
public class SubLayoutContainer extends LayoutContainer {

	protected TapBlockingGestureHandler wellListener;

	public SubLayoutContainer(Context context) {
		super(context);
		usesOwnScroller = true;
		wellListener = new TapBlockingGestureHandler(this);
		transitionMode = 0;
		setActivatedParallaxAnimation(false);
	}

	@Override
	public void onLayoutReset() {
		super.onLayoutReset();
	}

	@Override
	public GestureReceiver getEventWellListener() {
		return wellListener;
	}

	/**
	 * Cache and state clearing are no-ops, so content stays in place across resets.
	 */
	@Override
	protected void clearCachedLayout() {
		// do nothing
	}

	@Override
	protected void clearLayoutState() {
		// Do nothing
	}

	@Override
	protected void skipContentLayout() {
		// Do nothing
	}

	@Override
	public void onContentLayoutChanged() {
		super.onContentLayoutChanged();

		// The parent is always a SubLayoutPagerPage here; its scroll bars follow every content
		// change, from the content's bounds (where it is and how big).
		if (getParent() != null) {
			((SubLayoutPagerPage) getParent()).updateScrollPosition(getBounds());
		}
	}

	@Override
	protected void setLayoutElements(List<LayoutElement<?>> layoutElements) {
		// Elements are ignored until a page description is set, because layoutContent reads it.
		if (pageDescription != null) {
			super.setLayoutElements(layoutElements);
			onContentLayoutChanged();
		}
	}

	@Override
	public void layoutContent() {
		Constants.Rect rectToFill = parentBounds;

		offsetX = 0;
		offsetY = 0;

		// Mode 1 fits inside the page with no maximised scale; modes 2 and 4 fill the bounds; any
		// other mode fits with a maximised scale.
		switch (pageDescription.getPageContentMode()) {
			case 1:
				fitRectToPage(new Constants.Rect(0, 0, pageDescription.getSize().width, pageDescription.getSize().height),
						rectToFill, false);
				break;

			case 2:
			case 4:
				fitRectToBounds(new Constants.Rect(0, 0, pageDescription.getSize().width, pageDescription.getSize().height),
						rectToFill);
				break;
			default:
				fitRectToPage(new Constants.Rect(0, 0, pageDescription.getSize().width, pageDescription.getSize().height),
						rectToFill, true);
				break;
		}

		updateLayoutBounds();
	}

	/**
	 * Fit a rect (sourceRect) to the page (restrictionRect)
	 */
	public void fitRectToPage(Constants.Rect sourceRect, Constants.Rect restrictionRect, boolean maximizeScale) {
		// Fills the bounds when the sub-layout scrolls along its own axis and the page is
		// relatively longer along that axis; otherwise it fits inside.
		double contentWidth = sourceRect.size.width;
		double contentHeight = sourceRect.size.height;

		double pageWidth = restrictionRect.size.width;
		double pageHeight = restrictionRect.size.height;

		scale = 1.0;

		// If the layout is horizontal and the aspect ratio of the restriction rect is
		// lower than the aspect ratio of the source rect, fit the source rect to the bounds
		if ((pageDescription instanceof LESubLayoutPageDescription)
				&& (Math.round(pageWidth / pageHeight * 100) / 100.0f < Math.round(contentWidth / contentHeight * 100) / 100.0f)
				&& !((LESubLayoutPageDescription) pageDescription).isVertical()) {
			fitRectToBounds(sourceRect, restrictionRect);
		}
		// If the layout is vertical and the aspect ratio of the restriction rect is
		// greater than the aspect ratio of the source rect, fit the source rect to the bounds
		else if ((pageDescription instanceof LESubLayoutPageDescription)
				&& (Math.round(pageWidth / pageHeight * 100) / 100.0f > Math.round(contentWidth / contentHeight * 100) / 100.0f)
				&& ((LESubLayoutPageDescription) pageDescription).isVertical()) {
			fitRectToBounds(sourceRect, restrictionRect);
		} else {
			fitRectInBounds(sourceRect, restrictionRect, maximizeScale);
		}
	}

	@Override
	public double getMaxScale() {
		// Zoom is capped at five times.
		return 5.;
	}

	@Override
	public void setTransparentBackground(boolean transparent) {
		// The argument is ignored; the background is always transparent.
		backgroundView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void setPage(Page page) {
		super.setPage(page);
	}

}
