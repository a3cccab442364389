package com.ralvavan.dp.reader.annotations.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * The abstract class for managing bookmark in the database.
 */
public abstract class BookmarkBase implements Comparable {

    /**
     * The field and column names are crossed: pageId is stored in the "articleId" column and
     * articleId in "pageId". The getters swap them back, so getPageId returns the value stored
     * under "pageId".
     */
    @DatabaseField(index = true, columnName = "articleId")
    protected Integer pageId = 0;
    @DatabaseField(index = true, columnName = "pageId")
    protected Integer articleId = 0;
    @DatabaseField(index = true, columnName = "articleName")
    private String articleName = "";
    @DatabaseField(index = true, columnName = "pageName")
    private String pageName = "";
    @DatabaseField(columnName = "title")
    protected String title = "";
    // the issue whose collections hold this row
    @DatabaseField(foreign = true, columnName = "issue")
    protected BookmarkIssue issue;

    /**
     * Casts without a check, so comparing against anything that is not a BookmarkBase throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object bookmark) {
        return compareByPosition((BookmarkBase) bookmark);
    }

    public int getPageId() {
        return articleId;
    }

    public int getArticleId() {
        return pageId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Equality uses only the two ids. Title, names and note text are ignored. hashCode is not
     * overridden, so hash-based collections will not match equal bookmarks.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof BookmarkBase) {
            BookmarkBase bOb = (BookmarkBase) o;
            result = (pageId == null ? bOb.pageId == null : pageId.equals(bOb.pageId))
                    && (articleId == null ? bOb.articleId == null : articleId.equals(bOb.articleId));
        }
        return result;
    }

    /**
     * Compares the position of this bookmark with another one.
     *
     * @param bookmark The bookmark to compare to.
     * @return -1, 0 or 1 depending whether it is located before or after the current bookmark.
     */
    public int compareByPosition(BookmarkBase bookmark) {
        // Orders by pageId first and by articleId when the pageIds match. Either being null on the
        // compared path throws NullPointerException. compareTo can return any sign-carrying int,
        // not only -1, 0 or 1.
        if (pageId == null ? bookmark.pageId == null : pageId.equals(bookmark.pageId)) {
            return articleId.compareTo(bookmark.articleId);
        } else {
            return pageId.compareTo(bookmark.pageId);
        }
    }
}
