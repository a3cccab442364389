/*
 * Records where a named place sits: the article index and the page index within that article.
 * Marker and collection anchors also need the layout element id and the index inside it, which are
 * set after construction. Fields are only read back by getters; nothing here resolves the anchor
 * to a page.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A named place of the document: a page, a marker inside a sub-layout, or an index of an images
 * collection.
 */
public class Anchor implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum AnchorType {
        Page, SublayoutMarker, ImgCollectionContentIndex
    }

    private String name;
    /**
     * Page is the default, but the constructor always overwrites it with its argument, so a null
     * argument leaves the type null.
     */
    private AnchorType anchorType = AnchorType.Page;
    private int articleIndex;
    private int pageIndexInArticle;
    private String layoutElementID;
    /**
     * Stays 0, and layoutElementID stays null, unless their setters are called.
     */
    private int indexInLayoutElement;

    public Anchor(String name, AnchorType anchorType, int articleIndex, int pageIndexInArticle) {
        this.name = name;
        this.anchorType = anchorType;
        this.articleIndex = articleIndex;
        this.pageIndexInArticle = pageIndexInArticle;
    }

    public String getName() {
        return name;
    }

    public AnchorType getAnchorType() {
        return anchorType;
    }

    public int getArticleIndex() {
        return articleIndex;
    }

    public int getPageIndexInArticle() {
        return pageIndexInArticle;
    }

    public String getLayoutElementID() {
        return layoutElementID;
    }

    public void setLayoutElementID(String layoutElementID) {
        this.layoutElementID = layoutElementID;
    }

    public int getIndexInLayoutElement() {
        return indexInLayoutElement;
    }

    public void setIndexInLayoutElement(int indexInLayoutElement) {
        this.indexInLayoutElement = indexInLayoutElement;
    }
}
