/*
 * Groups one article's Layout objects and answers page queries in three steps. It chooses a layout
 * description for the context's orientation through LayoutDescription.getBestLayout, finds the
 * Layout using it, then indexes its pages. Adding a layout or setting the index pushes the article
 * back into each Layout, which renumbers its pages with the article index. The owning document and
 * the current page are transient, so a deserialized article has neither until they are set again.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An article of the document: its pages in each of the document's layouts. Its page queries take
 * a context, whose screen orientation chooses the layout.
 */
public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private int index;
    private List<Layout> layouts = new ArrayList<Layout>();
    private transient AVEDocument document;
    private transient Page currentPage;

    public Article(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the article's index in its document.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Re-stamps every page of every layout with the new index, since pages keep the index they
     * were given when placed.
     */
    void setIndex(int index) {
        this.index = index;
        for (Layout layout : layouts) {
            layout.setArticle(this);
        }
    }

    public List<Layout> getLayouts() {
        return layouts;
    }

    public void addLayout(Layout layout) {
        layouts.add(layout);
        layout.setArticle(this);
    }

    /**
     * @return the article's pages in that layout, or null when it has none there.
     */
    public Layout getLayout(LayoutDescription layoutDescription) {
        for (Layout layout : layouts) {
            // Compares by identity, so the description must be the very object the layout holds.
            if (layout.getLayoutDescription() == layoutDescription) {
                return layout;
            }
        }
        return null;
    }

    /**
     * @return the article's layout made for the screen's orientation, else its first one.
     */
    public LayoutDescription getBestLayout(Context context) {
        List<LayoutDescription> descriptions = new ArrayList<LayoutDescription>();
        for (Layout layout : layouts) {
            descriptions.add(layout.getLayoutDescription());
        }
        return LayoutDescription.getBestLayout(descriptions, context);
    }

    /**
     * @return the page at that index in the best layout, or null when there is none.
     */
    public Page getPage(Context context, int index) {
        Layout layout = getLayout(getBestLayout(context));
        if (layout == null || index < 0 || index >= layout.getPages().size()) {
            return null;
        }
        return layout.getPages().get(index);
    }

    public Page getFirstPage(Context context) {
        return getPage(context, 0);
    }

    public Page getLastPage(Context context) {
        Layout layout = getLayout(getBestLayout(context));
        // Asks getPage for size - 1, which is -1 on an empty layout and so also yields null.
        return layout == null ? null : getPage(context, layout.getPages().size() - 1);
    }

    /**
     * @return the number of pages of the article (in its first layout).
     */
    public int getNbrTotalPages() {
        // Counts the first layout only, whatever the orientation, so it can differ from the count
        // getPage works with in another orientation.
        return layouts.isEmpty() ? 0 : layouts.get(0).getPages().size();
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    /**
     * Remembers the page the reader shows in this article.
     */
    public void setCurrentPage(Context context, Page page) {
        this.currentPage = page;
    }

    AVEDocument getDocument() {
        return document;
    }

    void setDocument(AVEDocument document) {
        this.document = document;
    }
}
