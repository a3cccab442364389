/*
 * Moves bookmarks and notes from a legacy bookmark database into the annotations repository and
 * then deletes the legacy database file. Nothing happens if that database does not exist. For each
 * issue, bookmarks become BOOKMARK annotations and notes become NOTE annotations with numbered
 * titles. A ReferenceCaches record is then saved for the issue. All records share one timestamp
 * and an empty user id. The file is deleted only after the whole loop completes, so an exception
 * thrown during the loop leaves the database in place.
 */
package com.ralvavan.dp.reader.annotations.warmup;

import android.content.Context;

import com.ralvavan.dp.reader.AppResources.StringResources;
import com.ralvavan.dp.reader.annotations.database.BookmarkDatabase;
import com.ralvavan.dp.reader.annotations.model.Bookmark;
import com.ralvavan.dp.reader.annotations.model.BookmarkIssue;
import com.ralvavan.dp.reader.annotations.model.BookmarkNote;
import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.ReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;

import java.util.List;
import java.util.UUID;

public class LegacyAnnotationsMigrator
{
    public static void migrateLegacyAnnotations(Context appContext)
    {
        // Without a legacy database there is nothing to migrate.
        if (!BookmarkDatabase.databaseExists(appContext))
            return;

        // All legacy issues are loaded up front, together with their bookmarks and notes.
        List<BookmarkIssue> issues = BookmarkDatabase.getInstance(appContext).getBookmarkIssueDao().queryAll();

        AnnotationDataBridge bridge = new AnnotationDataBridge(appContext.getApplicationContext());
        IAnnotationsEntities entities = new AnnotationsEntities(bridge);

        // One timestamp serves as both creation and modification date for every migrated record.
        long now = System.currentTimeMillis();
        for (BookmarkIssue issue:issues)
        {

            for (Bookmark bookmark:issue.getBookmarks())
            {
                Annotation annotation = new Annotation();
                annotation.setType(AnnotationTypeEnum.BOOKMARK);
                // The path has the form articleId/pageId/0, so article 12, page 3 gives "12/3/0"
                // and the bookmark id "BOOKMARK#12/3/0".
                annotation.setPath(String.format("%d/%d/0", bookmark.getArticleId(), bookmark.getPageId()));
                // The id AnnotationsManager gives a bookmark and finds it by.
                annotation.setId("BOOKMARK#" + annotation.getPath());
                annotation.setTitle(bookmark.getTitle());
                annotation.setIssueId(issue.getIssueId());
                annotation.setModificationDate(now);
                annotation.setCreationDate(now);
                annotation.setUserId("");

                entities.getAnnotationRepository().save(annotation);
            }

            // The counter restarts at 1 for each issue.
            int i = 0;
            for (BookmarkNote note:issue.getBookmarkNotes())
            {
                i++;
                Annotation annotation = new Annotation();
                annotation.setType(AnnotationTypeEnum.NOTE);
                annotation.setPath(String.format("%d/%d/0", note.getArticleId(), note.getPageId()));
                // Notes have no path-based id, so each gets a random UUID.
                annotation.setId(UUID.randomUUID().toString());
                // The title is the localized note label plus the counter, so the third note of an
                // issue ends in " 3".
                annotation.setTitle(appContext.getResources().getString(StringResources.afdpreaderengine_annotation_note) + " " + i);
                annotation.setNote(note.getText());
                annotation.setIssueId(issue.getIssueId());
                annotation.setModificationDate(now);
                annotation.setCreationDate(now);
                annotation.setUserId("");

                entities.getAnnotationRepository().save(annotation);
            }

            // Records the issue under this app's package name, with the same timestamp and an
            // empty user id.
            ReferenceCaches rc = new ReferenceCaches();
            rc.setModificationDate(now);
            rc.setAppId(appContext.getApplicationContext().getPackageName());
            rc.setRefId(issue.getIssueId());
            rc.setUserId("");
            entities.getReferenceCachesRepository().save(rc);
        }

        // no backup in case of failure for now.
        BookmarkDatabase.deleteDatabaseFile(appContext);
    }

}
