/*
 * Extends the browse bar settings with the four sizes of the stack layout, fixed at construction.
 */
package com.ralvavan.dp.reader.model.gui;

/**
 * A browse bar showing each article as a stack of its pages: article and gap sizes, in pixels.
 */
public class StackBarDescription extends BrowseBarDescription {
    private static final long serialVersionUID = 1L;

    private int articleWidth;
    private int articleHeight;
    private int articleGap;
    private int pageGap;

    /**
     * There are no setters, so the sizes can only be set here; the inherited visibility and colour
     * keep their setters.
     */
    public StackBarDescription(int articleWidth, int articleHeight, int articleGap, int pageGap) {
        this.articleWidth = articleWidth;
        this.articleHeight = articleHeight;
        this.articleGap = articleGap;
        this.pageGap = pageGap;
    }

    public int getArticleWidth() {
        return articleWidth;
    }

    public int getArticleHeight() {
        return articleHeight;
    }

    public int getArticleGap() {
        return articleGap;
    }

    public int getPageGap() {
        return pageGap;
    }
}
