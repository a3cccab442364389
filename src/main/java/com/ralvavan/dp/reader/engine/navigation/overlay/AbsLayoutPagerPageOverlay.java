/*
 * Base of the views laid over pager pages: one overlay is reused across pages through setModel and
 * torn down by release.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.Page;

/**
 * A view laid over a page of a pager. A page keeps its overlay and hands it each new page it shows
 * through setModel; release is called when the page is recycled and drops the overlay.
 */
public abstract class AbsLayoutPagerPageOverlay extends FrameLayout {

    public AbsLayoutPagerPageOverlay(Context context) {
        super(context);
    }

    /**
     * Called on each page change while the overlay is kept, not only at creation.
     */
    public abstract void setModel(Page page);

    public abstract void release();
}
