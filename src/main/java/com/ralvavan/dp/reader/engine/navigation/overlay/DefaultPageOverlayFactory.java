package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;

import com.ralvavan.dp.reader.model.Page;

/**
 * Factory giving the default overlay for page in Reader
 */

public class DefaultPageOverlayFactory implements PageOverlayFactory
{
    /**
     * Each call returns a new overlay for the given page.
     */
    @Override
    public AbsLayoutPagerPageOverlay createOverlay(Context context, Page page)
    {
        return new DefaultLayoutPagerPageOverlay(context, page);
    }
}
