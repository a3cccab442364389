/*
 * Action of code TYPE_GO_TO_ARTICLE. All three page references start unset (null ids, index 0) and
 * are filled by setters. Nothing here checks which combination is set.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to a page: by single page id, or by article id and page index, or (no article id) by the
 * page number in the document's PDF.
 */
public class AveActionGoToArticle extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String articleID;
    /**
     * Defaults to 0.
     */
    private int pageIndex;
    private String singlePageId;

    public AveActionGoToArticle() {
        super(TYPE_GO_TO_ARTICLE);
    }

    public String getArticleID() {
        return articleID;
    }

    /**
     * It is spelled setArticleId while the getter is getArticleID; both use the same field.
     */
    public void setArticleId(String articleID) {
        this.articleID = articleID;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getSinglePageId() {
        return singlePageId;
    }

    public void setSinglePageId(String singlePageId) {
        this.singlePageId = singlePageId;
    }
}
