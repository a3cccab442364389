/*
 * Extends Page with the pages it shows side by side. addPage gives each page its index in the
 * spread and copies the spread's layout and position to it. The overridden setPosition and
 * setLayout pass later changes on to every page, so the pages stay in step whichever is called
 * first. The size and the x offsets are computed from the pages' sizes, in order.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages shown side by side as one page of the article (a double page, a PDF spread). Its own
 * elements cover all of it; its pages give each part's size and name.
 */
public class Spread extends Page {
    private static final long serialVersionUID = 1L;

    private List<Page> pages = new ArrayList<Page>();

    /**
     * @param size the spread's size, or null to take its pages' (widths added, highest height)
     */
    public Spread(String index, Constants.Size size) {
        super(index, size);
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * Appends a page on the right.
     */
    public void addPage(Page page) {
        // The index is the count before adding: the first page gets 0, the second 1.
        page.setIndexInSpread(pages.size());
        page.setLayout(getLayout());
        page.setPosition(getArticleIndex(), getIndexInArticle());
        pages.add(page);
    }

    @Override
    public void setPosition(int articleIndex, int indexInArticle) {
        super.setPosition(articleIndex, indexInArticle);
        for (Page page : pages) {
            page.setPosition(articleIndex, indexInArticle);
        }
    }

    @Override
    void setLayout(Layout layout) {
        super.setLayout(layout);
        for (Page page : pages) {
            page.setLayout(layout);
        }
    }

    @Override
    public Constants.Size getSize() {
        Constants.Size size = super.getSize();
        // Computed on each call and not stored; pages of 768×1024 and 768×1000 give 1536×1024.
        if (size == null) {
            size = new Constants.Size();
            for (Page page : pages) {
                size.width += page.getSize().width;
                size.height = Math.max(size.height, page.getSize().height);
            }
        }
        return size;
    }

    /**
     * @return where the page at that index starts in the spread: the widths of the pages on its
     * left.
     */
    public double getXPositionForPage(int indexInSpread) {
        double x = 0;
        // Index 2 with two pages 768 wide gives 1536; an index past the last page stops at the
        // total width.
        for (int i = 0; i < indexInSpread && i < pages.size(); i++) {
            x += pages.get(i).getSize().width;
        }
        return x;
    }

    /**
     * @return the index of the page in this spread (the same page object, or the page with the
     * same id), or -1.
     */
    public int getIndexForPage(Page page) {
        for (int i = 0; i < pages.size(); i++) {
            Page spreadPage = pages.get(i);
            // The id test also matches a different Page object that carries the same id.
            if (spreadPage == page || (spreadPage.getIndex() != null && spreadPage.getIndex().equals(page.getIndex()))) {
                return i;
            }
        }
        return -1;
    }
}
