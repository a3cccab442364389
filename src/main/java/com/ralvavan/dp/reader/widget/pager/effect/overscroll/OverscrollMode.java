/*
 * Constant holder that exposes elastic overscroll under this package.
 */
package com.ralvavan.dp.reader.widget.pager.effect.overscroll;

import com.ralvavan.dp.reader.widget.pager.elastic.ElasticScroller;

/**
 * The overscroll effects a pager can apply at its ends.
 */
public final class OverscrollMode {

    /**
     * The same constant as ElasticScroller.ElasticMode.ELLASTIC, not a separate value.
     */
    public static final ElasticScroller.ElasticMode ELLASTIC = ElasticScroller.ElasticMode.ELLASTIC;

    private OverscrollMode() {
    }
}
