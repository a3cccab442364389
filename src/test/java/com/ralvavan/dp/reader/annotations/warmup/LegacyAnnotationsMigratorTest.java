/*
 * Fills the legacy BookmarkDatabase with one issue, one bookmark and one note, then runs
 * LegacyAnnotationsMigrator. It checks that the legacy database is gone and that its rows now live
 * in issue-7's AnnotationsManager. Because BookmarkDatabase keeps its helper and DAO in statics,
 * those are cleared first by reflection, so they are rebuilt on this test's application context.
 */
package com.ralvavan.dp.reader.annotations.warmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.annotations.database.BookmarkDatabase;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.AnnotationsTesting;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LegacyAnnotationsMigratorTest {

    @Test
    public void movesAnIssuesBookmarkAndNoteIntoTheAnnotationStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the legacy helper and its DAO are kept in statics: drop those of an earlier test's app
        for (String name : new String[]{"instance", "issueDao"}) {
            Field field = BookmarkDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        SQLiteDatabase db = BookmarkDatabase.getInstance(context).getWritableDatabase();
        db.execSQL("INSERT INTO BookmarkIssue (IssueId) VALUES (?)", new Object[]{"issue-7"});
        db.execSQL("INSERT INTO Bookmark (articleId, pageId, title, issue) VALUES (?, ?, ?, ?)",
                new Object[]{3, 2, "Cover story", "issue-7"});
        db.execSQL("INSERT INTO BookmarkNote (articleId, pageId, title, text, issue) VALUES (?, ?, ?, ?, ?)",
                new Object[]{5, 4, "Interview", "read again", "issue-7"});

        // Once migrated, the legacy database no longer exists.
        LegacyAnnotationsMigrator.migrateLegacyAnnotations(context);

        assertFalse(BookmarkDatabase.databaseExists(context));
        // A new AnnotationsTesting for issue-7 reads back what the migration stored.
        AnnotationsTesting reader = new AnnotationsTesting(null, "issue-7", null);
        AnnotationsManager manager = reader.manager;
        // Each reference is the row's articleId and pageId values followed by 0: the note's 5 and
        // 4 give 5/4/0, and the bookmark's 3 and 2 give 3/2/0. The note arrives titled Note 1
        // rather than with its old title, Interview, while keeping its text.
        IAnnotation note = manager.getNotes("5/4/0").get(0);
        assertEquals("Note 1", note.getTitle());
        assertEquals("read again", note.getNote());
        assertEquals("Cover story", manager.getBookmark("3/2/0").getTitle());
        // the reader's toggle finds the migrated bookmark and takes it off
        manager.toggleBookmark("3/2/0", "Cover story", "{}");
        assertNull(manager.getBookmark("3/2/0"));
        // Of the two migrated annotations, only the note is left after the bookmark is toggled
        // off.
        assertEquals(1, manager.getBookmarks().size() + manager.getNotes().size());
    }
}
