/*
 * Writes legacy rows with raw SQL into BookmarkDatabase's three tables and reads them back through
 * its BookmarkIssue DAO. The DAO must attach the Bookmark and BookmarkNote rows to their issue
 * through the issue column, which matches the issue's IssueId. It also checks that databaseExists
 * reports the database once it has been opened for writing.
 */
package com.ralvavan.dp.reader.annotations.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.annotations.model.BookmarkIssue;
import com.ralvavan.dp.reader.annotations.model.BookmarkNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    @Test
    public void keepsAnIssuesBookmarkAndNote() {
        Context context = RuntimeEnvironment.getApplication();
        BookmarkDatabase database = BookmarkDatabase.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        // The issue row is what queryAll returns. The bookmark and note rows below name issue-7 in
        // their issue column so that they are grouped under it.
        db.execSQL("INSERT INTO BookmarkIssue (IssueId) VALUES (?)", new Object[]{"issue-7"});
        db.execSQL("INSERT INTO Bookmark (articleId, pageId, title, issue) VALUES (?, ?, ?, ?)",
                new Object[]{3, 2, "Cover story", "issue-7"});
        db.execSQL("INSERT INTO BookmarkNote (articleId, pageId, title, text, issue) VALUES (?, ?, ?, ?, ?)",
                new Object[]{5, 4, "Interview", "read again", "issue-7"});
        assertTrue(BookmarkDatabase.databaseExists(context));

        List<BookmarkIssue> issues = database.getBookmarkIssueDao().queryAll();

        assertEquals(1, issues.size());
        BookmarkIssue issue = issues.get(0);
        assertEquals("issue-7", issue.getIssueId());
        assertEquals(1, issue.getBookmarks().size());
        assertEquals("Cover story", issue.getBookmarks().iterator().next().getTitle());
        // the columns are crossed: "articleId" holds the page, "pageId" the article
        assertEquals(2, issue.getBookmarks().iterator().next().getPageId());
        BookmarkNote note = issue.getBookmarkNotes().iterator().next();
        assertEquals("read again", note.getText());
        // The note's articleId comes back as the 5 written to its articleId column.
        assertEquals(5, note.getArticleId());
    }
}
