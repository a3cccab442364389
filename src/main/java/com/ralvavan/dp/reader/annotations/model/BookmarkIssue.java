package com.ralvavan.dp.reader.annotations.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An issue entry holding its bookmarks and bookmark notes in the database.
 */
@DatabaseTable(tableName = "BookmarkIssue")
public class BookmarkIssue {

    /**
     * Both collections are eager, so loading an issue also loads all of its bookmarks and notes,
     * found through their "issue" column.
     */
    @ForeignCollectionField(eager = true, columnName = "bookmarks")
    private ForeignCollection<Bookmark> bookmarks;
    @ForeignCollectionField(eager = true, columnName = "bookmarkNotes")
    private ForeignCollection<BookmarkNote> bookmarkNotes;
    /**
     * The issue id is the primary key, so saving an issue with an existing id refers to that same
     * row.
     */
    @DatabaseField(id = true, columnName = "IssueId")
    private String issueId;

    public ForeignCollection<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public ForeignCollection<BookmarkNote> getBookmarkNotes() {
        return bookmarkNotes;
    }

    public String getIssueId() {
        return issueId;
    }

}
