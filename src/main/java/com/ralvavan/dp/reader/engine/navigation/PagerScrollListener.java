/*
 * Callbacks a Pager sends while scrolling and when its pages change state.
 */
package com.ralvavan.dp.reader.engine.navigation;

/**
 * Told by a Pager while it scrolls between its pages, and when the pages it holds change state.
 * Both do nothing unless overridden, since listeners each want only one of them.
 */
public interface PagerScrollListener {

    /**
     * The indices and offset are passed through as the pager computes them; a listener that wants
     * only state changes leaves this empty.
     */
    default void onPagerScrolled(Pager pager, int pageIndex, int scrollState, int newPFirstVisibleItem, int newFirstVisibleItem,
            int oldFirstVisibleItem, int oldFirstVisibleItemLeft, int offset) {
    }

    default void onPagerStateChanged(Pager pager, int nextLayoutPagerIndex, int loadingLayoutPagerIndex, int cancelLayoutPagerIndex,
            int removedLayoutPagerIndex, int deletedLayoutPagerIndex, int pagerIndexTop, int pagerIndexBottom) {
    }
}
