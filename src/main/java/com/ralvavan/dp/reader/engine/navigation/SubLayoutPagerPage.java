/*
 * A pager page hosting a scrollable sub-layout. It creates a SubLayoutContainer as its content,
 * draws its own horizontal and vertical scroll bars over it, and maps the page's markers onto
 * scroll positions. The container reports content changes through updateScrollPosition. That
 * method resizes and moves the bars and, once the container is Loaded, loads and binds markers.
 * onMarkersReady turns each marker's bounds into a start/end range along the scroll axis, and
 * findActiveMarker picks the visible marker whose range holds the current scroll. layoutPending is
 * set by unload and cleared by load and start; it lets onSizeChanged lay the container out again.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class SubLayoutPagerPage extends LayoutPagerPage implements LayoutContainer.LayoutLoadListener, LayoutPagerControl, AFIGenItem {

	/**
	 * True until the first non-zero size lays the container out.
	 */
	private boolean needsSizeInit = true;
	/**
	 * Set on each size change; updateScrollPosition recomputes bar lengths and clears it.
	 */
	private boolean sizeChanged = false;

	private boolean scrollBarVisible = true;
	private boolean alwaysShowScrollBar = false;

	private boolean layoutPending = false;

	private Drawable.Callback scrollBarCallback = new Drawable.Callback() {

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
		}

		@Override
		public void invalidateDrawable(Drawable who) {
			// Bar changes redraw the page only while scroll bars are shown; drawable scheduling is
			// ignored.
			if (scrollBarVisible) {
				invalidate();
			}
		}
	};

	private ScrollBarDrawable horizontalScrollBar;
	private ScrollBarDrawable verticalScrollBar;

	/**
	 * Reused buffer returned by updateChannelMarker; its contents are replaced on each call.
	 */
	private ArrayList<LEMarker> filteredMarkers;

	public SubLayoutPagerPage(Context context) {
		super(context);

		// The boolean picks the orientation: false for the horizontal bar, true for the vertical
		// one.
		horizontalScrollBar = new ScrollBarDrawable(getContext(), false);
		horizontalScrollBar.shownAtStart(false);
		horizontalScrollBar.setCallback(scrollBarCallback);

		verticalScrollBar = new ScrollBarDrawable(getContext(), true);
		verticalScrollBar.shownAtStart(false);
		verticalScrollBar.setCallback(scrollBarCallback);

		filteredMarkers = new ArrayList<LEMarker>();

		// Applies the default always-visible flag to both bars; setPage replaces it with the
		// page's reader setting.
		setAlwaysShowScrollBar(alwaysShowScrollBar);
	}

	/**
	 * Sub-layout pages show no overlay; the shared factory stays for the article pages.
	 */
	@Override
	protected void updateOverlay() {
	}

	@Override
	public void preload(PageDirection pageDirection) {
		// Preloading only records on the container the side the page enters from.
		container.setEntryDirection(pageDirection);
	}

	/**
	 * The sub-layout is preloaded: its page comes in from that side.
	 */
	public void preloadLayout(PageDirection pageDirection) {
		preload(pageDirection);
	}

	/**
	 * The sub-layout is unloaded: its page is left on that side.
	 */
	public void unloadLayout(PageDirection pageDirection) {
		unload(pageDirection);
	}

	/**
	 * The sub-layout is paused.
	 */
	public void pauseLayout() {
		pause();
	}

	/**
	 * The sub-layout is destroyed: so are its page's elements.
	 */
	public void destroyLayout() {
		destroy();
	}

	@Override
	public void load() {
		layoutPending = false;
		// The container is marked dirty before it loads; clearing layoutPending stops a later size
		// change from redoing the post-unload layout.
		container.setLayoutDirty(true);
		// the page's elements load (its gestures go through the sub-layout's own handler)
		container.load();
	}

	@Override
	public void initContainer() {
		// The page listens to the container's load events.
		container = new SubLayoutContainer(getContext());
		container.setLayoutLoadListener(this);
		addView(container);
	}

	@Override
	public void setPage(Page page) {
		super.setPage(page);

		// Needs a non-null page; the bars follow the page's reader settings.
		setAlwaysShowScrollBar(page.getReaderSettings().isSubLayoutScrollBarsAlwaysVisible());
	}

	@Override
	public void onMarkersReady() {
		int size = 0;
		int calculeSize = 0;
		// size is the visible length and calculeSize the scroll range (content length minus
		// visible length) along the page's scroll axis.
		if (((LESubLayoutPageDescription) page).isVertical()) {
			size = this.getMeasuredHeight();
			calculeSize = (int) container.getBounds().size.height - size;
		} else {
			size = this.getMeasuredWidth();
			calculeSize = (int) container.getBounds().size.width - size;
		}

		// ratio uses the content length along the scroll axis; a zero scroll range gives
		// an infinite ratio.
		double ratio = (((LESubLayoutPageDescription) page).isVertical() ? container.getBounds().size.height
				: container.getBounds().size.width) / calculeSize;

		// Each channel's markers are ranged and ordered separately.
		Enumeration<String> markersKeys = markersByChannel.keys();
		while (markersKeys.hasMoreElements()) {
			String key = markersKeys.nextElement();
			ArrayList<LEMarker> markers = markersByChannel.get(key);

			// Calculus marker ref positions
			for (LEMarker marker : markers) {
				if (((LESubLayoutPageDescription) page).isVertical()) {
					// Order position is the raw content coordinate; start and end map the marker's
					// span from content length into the scroll range.
					marker.setOrderPosition((int) marker.getBounds().origin.y);

					// E.g. content height 3000 and view 1000 give range 2000; a marker at y 600,
					// height 300, gets start 600/3000*2000 = 400 and end 900/3000*2000 = 600.
					int start = (int) (marker.getBounds().origin.y / container.getBounds().size.height * calculeSize);
					marker.setStartPosition(start);

					int end = (int) ((marker.getBounds().origin.y + marker.getBounds().size.height) / container.getBounds().size.height * calculeSize);
					marker.setEndPosition(end);
				} else {
					marker.setOrderPosition((int) marker.getBounds().origin.x);

					int start = (int) (marker.getBounds().origin.x / container.getBounds().size.width * calculeSize);
					marker.setStartPosition(start);

					int end = (int) ((marker.getBounds().origin.x + marker.getBounds().size.width) / container.getBounds().size.width * calculeSize);
					marker.setEndPosition(end);
				}
			}

			// The pass below compares neighbours in this sorted order.
			Collections.sort(markers);

			// Fix markers start & end position
			for (int iMarker = 0; iMarker + 1 < markers.size(); iMarker++) {
				LEMarker markerCurrent = markers.get(iMarker);
				LEMarker markerNext = markers.get(iMarker + 1);

				// fix markerCurrent position Scrolling top : if distance between start position and scrollview top is
				// less than the size of the scrollview,
				// set marker start position to top of the scrollview
				if (iMarker == 0) {
					// With ratio 1.5 and size 1000, a first marker starting at 400 gives 600 <
					// 1000, so its range starts at 0.
					if (markerCurrent.getStartPosition() * ratio < size) {
						markerCurrent.setStartPosition(0);
					}
				}

				// Neighbours closer than one visible length meet at the rounded midpoint; e.g. end
				// 600 and next start 1200 with size 1000 both become 900.
				if (markerCurrent.getEndPosition() + size > markerNext.getStartPosition()) {
					float mean = (markerCurrent.getEndPosition() + markerNext.getStartPosition()) / 2f;
					markerCurrent.setEndPosition((int) (mean + 0.5f));
					markerNext.setStartPosition((int) (mean + 0.5f));
				}
				// The last pair also extends the final marker to the end of the range when it lies
				// within one visible length of it.
				if (iMarker + 2 == markers.size()) {
					// fix markerNext position Scrolling bottom : if next marker end position is less than the size
					// of the scrollview from the end of document, set position to end of document
					if (calculeSize - markerNext.getEndPosition() * ratio < size) {
						markerNext.setEndPosition(calculeSize);
					}
				}
			}
		}
	}

	@Override
	protected LEMarker findActiveMarker(String channelKey) {
		// The container's origin goes negative as content scrolls, so negating it gives the scroll
		// offset, divided below by the container scale.
		int offsetY = (int) -container.getBounds().origin.y;
		int offsetX = (int) -container.getBounds().origin.x;

		double scroll = (((LESubLayoutPageDescription) page).isVertical()) ? offsetY : offsetX;

		scroll /= container.getScale();

		LEMarker currentMarker = null;
		ArrayList<LEMarker> filteredChannelMarkers = updateChannelMarker(channelKey);

		// A lone visible marker is active whatever the scroll; otherwise the first one whose range
		// holds the scroll wins, or null if none does.
		if (filteredChannelMarkers.size() == 1) {
			currentMarker = filteredChannelMarkers.get(0);
		}

		for (int iMarker = 0; iMarker < filteredChannelMarkers.size() && currentMarker == null; iMarker++) {
			if (filteredChannelMarkers.get(iMarker).getStartPosition() <= scroll
					&& filteredChannelMarkers.get(iMarker).getEndPosition() >= scroll) {
				currentMarker = filteredChannelMarkers.get(iMarker);
			}
		}

		return currentMarker;
	}

	private ArrayList<LEMarker> updateChannelMarker(String channelKey) {
		ArrayList<LEMarker> channelMarkers = markersByChannel.get(channelKey);

		filteredMarkers.clear();

		// Only markers with a visible area are kept.
		for (LEMarker marker : channelMarkers) {
			if (marker.hasVisibleArea()) {
				filteredMarkers.add(marker);
			}
		}

		return filteredMarkers;

	}

	private void updateScrollBarSizes(Constants.Rect bounds) {
		// Bar length is view length squared over content length; e.g. width 1000 and content 4000
		// give 0.25 * 1000 = 250. Zero-size bounds leave the bars unchanged.
		if (bounds.size.width > 0 && bounds.size.height > 0) {
			if (horizontalScrollBar != null) {
				double scaleX = 1.0f * getWidth() / bounds.size.width;
				int newWidth = (int) ((scaleX) * getWidth() + 0.5);
				horizontalScrollBar.setSize(newWidth);
			}
			if (verticalScrollBar != null) {
				double scaleY = 1.0f * getHeight() / bounds.size.height;
				int newHeight = (int) ((scaleY) * getHeight() + 0.5);
				verticalScrollBar.setSize(newHeight);
			}
		}
	}

	public void setShowScrollBar(boolean show) {
		scrollBarVisible = show;
	}

	public void setAlwaysShowScrollBar(boolean alwaysShowScrollBar) {
		this.alwaysShowScrollBar = alwaysShowScrollBar;
		horizontalScrollBar.setAlwaysVisible(alwaysShowScrollBar);
		verticalScrollBar.setAlwaysVisible(alwaysShowScrollBar);
	}

	@Override
	public ComponentStateType getComponentStateType() {
		return container.getComponentStateType();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		horizontalScrollBar.setMaxRight(getWidth());
		horizontalScrollBar.setMaxBottom(getHeight());
		verticalScrollBar.setMaxRight(getWidth());
		verticalScrollBar.setMaxBottom(getHeight());

		sizeChanged = true;

		// Parent bounds follow every size change, but a full layout happens only on the first
		// non-zero size or after an unload.
		container.setParentBounds(new Constants.Rect(0, 0, w, h));

		if (w != 0 && h != 0 && (needsSizeInit || layoutPending)) {
			needsSizeInit = false;
			container.layoutInRect(new Constants.Rect(0, 0, w, h));
			container.setTransparentBackground(true);

			// Posted so the layout request and reveal run after this size callback returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					container.requestLayout();
					container.setVisibility(VISIBLE);
				}
			});
		}
	}

	@Override
	public void updateModel(Object model) {
		setPage((Page) model);
	}

	public void updateScrollPosition(Constants.Rect bounds) {
		// Bar lengths are recomputed the first time or after a size change.
		if (!horizontalScrollBar.isSizeReady() || sizeChanged == true) {
			updateScrollBarSizes(bounds);
			sizeChanged = false;
		}

		// A bar shorter than the view means the content overflows; its value is the fraction
		// scrolled, e.g. origin.x -1500 with content 4000 and width 1000 gives 1500/3000 = 0.5.
		if (horizontalScrollBar.getSize() < getWidth()) {
			int pageX = (int) (bounds.size.width - getWidth());
			horizontalScrollBar.setCurrentValue(-((float) bounds.origin.x) * 1 / pageX, true);
		} else {
			horizontalScrollBar.hide();
		}

		if (verticalScrollBar.getSize() < getHeight()) {
			int pageY = (int) (bounds.size.height - getHeight());
			verticalScrollBar.setCurrentValue(-((float) bounds.origin.y) * 1 / pageY, true);
		} else {
			verticalScrollBar.hide();
		}

		refreshIfLoaded();
	}

	protected void refreshIfLoaded() {
		// Markers are loaded once while none exist, and bound only when the container is Loaded
		// and has layout elements.
		if (container.getComponentStateType() == ComponentStateType.Loaded) {
			if (markersByChannel == null) {
				loadMarkers();
			}

			if (getLayoutContainer().getLayoutElements().isEmpty() == false && markersByChannel != null) {
				bindChannelMarkers();
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (scrollBarVisible) {
			// The canvas is restored after the page's own drawing, so the bars draw in the
			// untouched canvas state.
			canvas.save();
			super.onDraw(canvas);
			canvas.restore();
			drawScrollBars(canvas);
		} else {
			super.onDraw(canvas);
		}
	}

	protected void drawScrollBars(Canvas canvas) {
		verticalScrollBar.draw(canvas);
		horizontalScrollBar.draw(canvas);
	}

	@Override
	public void onPagerScrolled(Pager pager, int oldScreen, int newScreen, int oldX, int newX, int totalWidth,
			int screenWidth, int currentOffset) {
	}

	@Override
	public void setFactorScale(double scale) {
		// Updates are off and layout frozen while scaling; the finally block re-enables updates
		// and reloads the container even if scaling throws.
		try {
			container.setUpdatesEnabled(false);
			container.freezeLayout();
			super.setFactorScale(scale);
		} finally {
			container.setUpdatesEnabled(true);
			container.load();
		}
	}

	@Override
	public void unload(PageDirection pageDirection) {
		super.unload(pageDirection);

		// Marks that the container must be laid out again on the next non-zero size change.
		layoutPending = true;
	}

	@Override
	public void start() {
		super.start();

		layoutPending = false;
	}

	public LayoutContainer.ScrollPermitListener getOnLayoutContainerScrollPermit() {
		return container.getOnLayoutContainerScrollPermit();
	}

	public void setOnLayoutContainerScrollPermit(LayoutContainer.ScrollPermitListener onLayoutContainerScrollPermit) {
		container.setOnLayoutContainerScrollPermit(onLayoutContainerScrollPermit);
	}

}
