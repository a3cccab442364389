/*
 * Callback that ReaderViewAbs calls on each listener after recomputing the current article and
 * page.
 */
package com.ralvavan.dp.reader.engine;

public interface PageSelectionListener
{
    public abstract void onPageSelected(ReaderViewAbs view, int articleIndex, int pageIndex, boolean animated, ReaderViewAbs.NavigationType navigationType);
}
