/*
 * Owns an ordered page list for one LayoutDescription and keeps each page told of its layout and
 * position. A position combines the article's index with the page's slot in the list. It is set
 * when a page is appended, and set again for all pages when the article is attached.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An article's pages in one layout of the document.
 */
public class Layout implements Serializable {
    private static final long serialVersionUID = 1L;

    private LayoutDescription layoutDescription;
    private List<Page> pages = new ArrayList<Page>();
    private transient Article article;

    public Layout(LayoutDescription layoutDescription) {
        this.layoutDescription = layoutDescription;
    }

    public LayoutDescription getLayoutDescription() {
        return layoutDescription;
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * Appends a page (or a spread) and places it: its article and its index in the article.
     */
    public void addPage(Page page) {
        page.setLayout(this);
        // The slot is the size before adding, so the first page gets 0. With no article yet, the
        // article index is 0 until setArticle corrects it.
        page.setPosition(article != null ? article.getIndex() : 0, pages.size());
        pages.add(page);
    }

    Article getArticle() {
        return article;
    }

    void setArticle(Article article) {
        this.article = article;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setPosition(article.getIndex(), i);
        }
    }
}
