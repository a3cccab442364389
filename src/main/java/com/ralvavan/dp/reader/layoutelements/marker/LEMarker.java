/*
 * Draws a layout element filled with its description's color and tracks whether it is loaded. From
 * the parent's visible rectangles it computes the part of itself that is visible, in its own
 * coordinates. It runs two action lists, one on enter and one on leave, but only while loaded. A
 * request that arrives while loaded but with no description is remembered and replayed by
 * setLayoutElementDescription. Markers sort by orderPosition through compareTo.
 */
package com.ralvavan.dp.reader.layoutelements.marker;

import android.content.Context;
import android.graphics.Rect;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

public class LEMarker extends LayoutElement<LEMarkerDescription> implements
		Comparable {

	private int orderPosition;
	private int startPosition;
	private int endPosition;

	private boolean pendingEnterActions = false;
	private boolean pendingLeaveActions = false;

	private boolean loaded;
	private Rect visibleRect;

	@Override
	public int compareTo(Object o) {
		return compareByOrder((LEMarker) o);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////CONSTRUCTOR
	// ////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////

	public LEMarker(Context context) {
		super(context);
		// All three positions stay at -1 until their setters are called, so unordered markers
		// compare below any marker with a non-negative order.
		this.orderPosition = -1;
		this.startPosition = -1;
		this.endPosition = -1;
		this.loaded = false;
		this.visibleRect = new Rect();
	}

	@Override
	public void onPreload() {
		setBackgroundColor(_layoutElementDescription.getColor());

		// Content is marked Loaded right after the color is set, because no other content is
		// fetched.
		setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);
	}

	@Override
	public void onLoad() {
		loaded = true;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onUnload() {
		loaded = false;
	}

	@Override
	public void onDestroy() {
		// After this, enter or leave requests made while loaded are stored as pending instead of
		// run.
		_layoutElementDescription = null;
	}

	@Override
	public LayoutElementGestureHandler<?> getEventWellListener() {
		return null;
	}

	@Override
	protected long onComputeMemorySize() {
		return 0;
	}

	@Override
	public void onParentVisibleRectChange(Constants.Rect parentVisibleScreenRect,
			Constants.Rect parentVisibleContentRect) {
		super.onParentVisibleRectChange(parentVisibleScreenRect,
				parentVisibleContentRect);

		// Each edge is clamped to the element's own bounds and rounded by adding 0.5 and
		// truncating. For example, a parent screen origin x of 50, a bounds origin x of 30, a
		// parent content width of 100 and a bounds width of 80 give left = max(0, 20) = 20 and
		// right = min(20 + 100, 80) = 80.
		final int visibleRectLeft = (int) (Math.max(0.0, parentVisibleScreenRect.origin.x
				+ -_bounds.origin.x) + 0.5);
		final int visibleRectTop = (int) (Math.max(0.0, parentVisibleScreenRect.origin.y
				+ -_bounds.origin.y) + 0.5);
		final int visibleRectRight = (int) (Math.min(parentVisibleScreenRect.origin.x
				+ -_bounds.origin.x
				+ parentVisibleContentRect.size.width,
				_bounds.size.width) + 0.5);
		final int visibleRectBottom = (int) (Math.min(parentVisibleScreenRect.origin.y
				+ -_bounds.origin.y
				+ parentVisibleContentRect.size.height,
				_bounds.size.height) + 0.5);

		visibleRect.set(visibleRectLeft, visibleRectTop, visibleRectRight,
				visibleRectBottom);
	}

	/**
	 * Rect.isEmpty is true when right <= left or bottom <= top, so a marker pushed out of the
	 * parent's view reports no visible area.
	 */
	public boolean hasVisibleArea() {
		return !visibleRect.isEmpty();
	}

	/**
	 * When not loaded the call does nothing and is not queued, so only calls made while loaded can
	 * become pending.
	 */
	public void performEnterActions() {
		if (loaded) {
			if (_layoutElementDescription != null) {
				pendingEnterActions = false;
				for (AveActionDescription tmpAction : _layoutElementDescription
						.getAllAveActions()) {
					performOnAveAction(tmpAction);
				}
			} else {
				pendingEnterActions = true;
			}
		}
	}

	/**
	 * Follows the same loaded and pending rules as performEnterActions, but runs the onLeaveMarker
	 * list.
	 */
	public void performLeaveActions() {
		if (loaded) {
			if (_layoutElementDescription != null) {
				pendingLeaveActions = false;
				for (AveActionDescription tmpAction : _layoutElementDescription
						.getOnLeaveMarkerActions()) {
					performOnAveAction(tmpAction);
				}
			} else {
				pendingLeaveActions = true;
			}
		}
	}

	@Override
	public void setLayoutElementDescription(
			LayoutElementDescription layoutElementDescription) {
		// The super call must come first so the replayed actions see the new description. If the
		// new description is null, both flags stay set.
		super.setLayoutElementDescription(layoutElementDescription);
		if (pendingEnterActions) {
			performEnterActions();
		}
		if (pendingLeaveActions) {
			performLeaveActions();
		}
	}

	public int getOrderPosition() {
		return orderPosition;
	}

	public void setOrderPosition(int orderPos) {
		this.orderPosition = orderPos;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPos) {
		this.startPosition = startPos;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPos) {
		this.endPosition = endPos;
	}

	/**
	 * Equal orderPosition values compare as 0, so markers with the same order keep no defined
	 * relative order when sorted.
	 */
	public int compareByOrder(LEMarker another) {
		return new Integer(orderPosition).compareTo(another
				.getOrderPosition());
	}

}
