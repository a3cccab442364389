/*
 * The default overlay holds a single progression view that fills it. The constructor and setModel
 * both hand the page to that view, and release detaches the view's listeners when the page is
 * recycled.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralvavan.dp.reader.model.Page;

/**
 * The reader's default page overlay: the page's progression (download progress, no connection)
 * until enough of the page is there.
 */
@SuppressLint("ViewConstructor")
public class DefaultLayoutPagerPageOverlay extends AbsLayoutPagerPageOverlay {

    private PageProgressionOverlayView progressionView;

    public DefaultLayoutPagerPageOverlay(Context context, Page page) {
        super(context);
        progressionView = new PageProgressionOverlayView(context);
        // MATCH_PARENT on both axes makes the progression view cover the whole page the overlay
        // lies on.
        progressionView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(progressionView);
        // Shows the first page at once, so the overlay is correct before any later setModel call.
        progressionView.setModel(page);
    }

    @Override
    public void setModel(Page page) {
        progressionView.setModel(page);
    }

    @Override
    public void release() {
        // Only the listeners are dropped; the view stays a child of the overlay.
        progressionView.unregisterListeners();
    }
}
