/*
 * Base for reader views that track the current article and page and tell page listeners when the
 * position changes. Subclasses supply goToArticlePage and the current-index getters. isAtIndex,
 * called through the ContentIndexController contract, shifts the current pair into the previous
 * one, rereads it from the subclass, classifies the move with computeNavigationType and notifies
 * every listener. goToPage and showArticlePage both route through performGoTo.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.ContentIndexController;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.crashlytics.android.Crashlytics;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ReaderViewAbs extends FrameLayout implements ContentIndexController {

    public enum NavigationType {
        NONE,
        FORWARDARTICLE,
        BACKWARDARTICLE,
        FORWARDPAGE,
        BACKWARDPAGE,
        SEEKTO
    }

    protected AVEDocument document;
    protected NavigationType navigationType = NavigationType.NONE;
    /**
     * Both pairs start at -1, meaning no position yet, so the first isAtIndex reports SEEKTO.
     */
    protected int articleIndex = -1;
    protected int pageIndex = -1;
    protected int previousArticleIndex = -1;
    protected int previousPageIndex = -1;

    private CopyOnWriteArrayList<PageSelectionListener> pageListeners = new CopyOnWriteArrayList<PageSelectionListener>();

    public ReaderViewAbs(Context context, AVEDocument document) {
        super(context);
        this.document = document;
    }

    /**
     * Adds a listener only once, so repeated adds do not cause duplicate notifications.
     */
    public void addPageListener(PageSelectionListener pageListener) {
        if (!pageListeners.contains(pageListener))
            pageListeners.add(pageListener);
    }

    public void removePageListener(PageSelectionListener pageListener) {
        pageListeners.remove(pageListener);
    }

    /**
     * Article checks come before page checks, so (2, 5) to (3, 0) is FORWARDARTICLE whatever the
     * page. (2, 5) to (2, 6) is FORWARDPAGE, and (2, 5) to (4, 0) falls through to SEEKTO. An
     * unchanged pair is NONE, and no previous position at all is SEEKTO.
     */
    protected NavigationType computeNavigationType() {
        NavigationType type = NavigationType.NONE;

        if (previousArticleIndex < 0 && previousPageIndex < 0) {
            return NavigationType.SEEKTO;
        } else if (pageIndex == previousPageIndex && articleIndex == previousArticleIndex) {
            return NavigationType.NONE;
        } else if (articleIndex == previousArticleIndex + 1) {
            return NavigationType.FORWARDARTICLE;
        } else if (articleIndex == previousArticleIndex - 1) {
            return NavigationType.BACKWARDARTICLE;
        } else if (pageIndex == previousPageIndex + 1 && articleIndex == previousArticleIndex) {
            return NavigationType.FORWARDPAGE;
        } else if (pageIndex == previousPageIndex - 1 && articleIndex == previousArticleIndex) {
            return NavigationType.BACKWARDPAGE;
        }

        return NavigationType.SEEKTO;
    }

    /**
     * Calls every listener with the given values, then records article and page as Crashlytics
     * keys, which attaches them to later crash reports.
     */
    protected void notifyPageSelected(int article, int page, boolean isCurrentPage, NavigationType navigationType) {
        if (pageListeners.size() > 0) {
            for (PageSelectionListener listener : pageListeners) {
                listener.onPageSelected(this, article, page, isCurrentPage, navigationType);
            }
        }

        Crashlytics.setInt("articleIndex", article);
        Crashlytics.setInt("pageIndex", page);
    }

    /**
     * The listener's boolean is whether a gesture receiver was passed in.
     */
    @Override
    public void isAtIndex(Pager pager, int index, GestureReceiver gestureReceiver) {
        previousArticleIndex = articleIndex;
        previousPageIndex = pageIndex;
        articleIndex = getCurrentArticleIndex();
        pageIndex = getCurrentPageIndex();
        navigationType = computeNavigationType();
        notifyPageSelected(articleIndex, pageIndex, gestureReceiver != null, navigationType);
    }

    /**
     * What a go-to hands on to the views that extend performGoTo; the reader's own go-tos give
     * none.
     */
    public interface GoToListener {
    }

    /**
     * Goes to the page of the article, animated or not. Views that extend it call it first and
     * then tell their own listeners.
     */
    protected void performGoTo(int articleIndex, int pageIndex, boolean animate, GoToListener listener) {
        goToArticlePage(articleIndex, pageIndex, animate);
    }

    /**
     * Animated or instant depending on animate, with no GoToListener.
     */
    public void goToPage(int articleIndex, int pageIndex, boolean animate) {
        performGoTo(articleIndex, pageIndex, animate, null);
    }

    /**
     * Shows the page of the article at once, without animating there.
     */
    public void showArticlePage(int articleIndex, int pageIndex) {
        performGoTo(articleIndex, pageIndex, false, null);
    }

    public abstract void goToArticlePage(int index, int pageIndex, boolean animate);

    public abstract int getCurrentArticleIndex();

    public abstract int getCurrentPageIndex();
}
