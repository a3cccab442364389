/*
 * Exercises AnnotationsManager against the local annotation database through AnnotationsTesting.
 * Bookmarks toggle on and off by path, and notes are listed per page and in document order. Each
 * change is checked again through a freshly opened manager, which proves it reached the store.
 */
package com.ralvavan.dp.reader.model.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsManagerTest {

    @Test
    public void bookmarksAPageAndRemovesIt() {
        AnnotationsTesting reader = new AnnotationsTesting(null, "issue-1", "reader@example.org");

        // The first toggle on a path without a bookmark creates one; the same call again deletes
        // it.
        reader.manager.toggleBookmark("0/2/0", "Page 3", "{\"globalIndex\":3}");

        assertEquals("Page 3", reader.manager.getBookmark("0/2/0").getTitle());
        assertNull(reader.manager.getBookmark("0/3/0"));
        // The stored bookmark is read back by its three path numbers; its id joins the type and
        // the path.
        IAnnotation stored = AnnotationsTesting.reopen("issue-1", "reader@example.org").getBookmark(0, 2, 0);
        assertEquals("BOOKMARK#0/2/0", stored.getId());
        assertEquals(AnnotationTypeEnum.BOOKMARK, stored.getType());
        // another issue's reader doesn't see it
        assertEquals(0, AnnotationsTesting.reopen("issue-2", "reader@example.org").getBookmarks().size());

        reader.manager.toggleBookmark("0/2/0", "Page 3", "{\"globalIndex\":3}");

        assertNull(reader.manager.getBookmark("0/2/0"));
        // Listeners heard the initial load, then the creation, then the deletion, in that order.
        assertEquals(Arrays.asList("loaded", "BOOKMARK/New", "BOOKMARK/Deleted"), reader.events);
        assertEquals(0, AnnotationsTesting.reopen("issue-1", "reader@example.org").getBookmarks().size());
    }

    @Test
    public void listsAPagesTitledNotesWithoutItsBookmark() {
        AnnotationsTesting reader = new AnnotationsTesting(null, "issue-1", "");
        AnnotationsManager manager = reader.manager;
        manager.save(manager.createNote("1/0/1", "Second", "b", "{}"));
        manager.save(manager.createNote("1/0/1", "First", "a", "{}"));
        manager.save(manager.createNote("1/0/2", "Other page", "c", "{}"));
        // The untitled note counts in the total of four but not in the per-page list, which holds
        // only the two titled notes on 1/0/1.
        manager.save(manager.createNote("1/0/1", null, "untitled", "{}"));
        manager.toggleBookmark("1/0/1", "Page", "{}");

        assertEquals(2, manager.getNotes("1/0/1").size());
        assertEquals(4, manager.getNotes().size());
        // all but the bookmark, by place in the document
        assertEquals("1/0/2", manager.getAnnotationsAndNotes().get(3).getPath());
        assertEquals(4, AnnotationsTesting.reopen("issue-1", "").getNotes().size());
    }
}
