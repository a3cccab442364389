/*
 * Factory through which a pager page gets its overlay, given the page shown.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;

import com.ralvavan.dp.reader.model.Page;

/**
 * Makes the view a LayoutPagerPage lays over its page.
 */
public interface PageOverlayFactory {

    AbsLayoutPagerPageOverlay createOverlay(Context context, Page page);
}
