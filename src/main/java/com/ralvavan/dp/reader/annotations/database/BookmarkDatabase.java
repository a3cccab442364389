/*
 * Manages the SQLite file holding the Bookmark, BookmarkNote and BookmarkIssue tables through
 * ORMLite. getInstance hands out one shared helper. Its onCreate builds the three tables, and
 * onUpgrade drops them all and rebuilds them, so stored bookmarks do not survive a schema version
 * change. The issue DAO is created lazily on the helper's connection source and cached in a static
 * field that every instance shares. The static helpers check for and delete the database file by
 * name without opening it.
 */
package com.ralvavan.dp.reader.annotations.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.annotations.model.Bookmark;
import com.ralvavan.dp.reader.annotations.model.BookmarkIssue;
import com.ralvavan.dp.reader.annotations.model.BookmarkNote;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class BookmarkDatabase extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "AFbookmarks.db";
    // current version of the database schema
    private static final int DATABASE_VERSION = 22;

    // cached DAOs for the bookmark tables
    private static BookmarkDao<Bookmark, String> bookmarkDao = null;
    private static BookmarkDao<BookmarkNote, String> noteDao = null;
    /**
     * Static, so the first instance that asks creates it and all later instances reuse it.
     */
    private static BookmarkDao<BookmarkIssue, String> issueDao = null;

    private static BookmarkDatabase instance = null;

    /**
     * @param context The current application context.
     * @return True if the BookmarkDatabase exists on host, false otherwise.
     */
    public static boolean databaseExists(Context context) {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * @param context The current application context.
     *                If the BookmarkDatabase exists, then it will be deleted.
     */
    public static void deleteDatabaseFile(Context context) {
        // deleteDatabase is only called when the file is present.
        if (databaseExists(context)) {
            context.deleteDatabase(DATABASE_NAME);
        }
    }

    public BookmarkDatabase(Context context) {
        // Raising DATABASE_VERSION makes the open helper call onUpgrade on the next open, which
        // wipes all bookmark data.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper on the first call and keeps that call's context; contexts passed on later
     * calls are ignored.
     */
    public static BookmarkDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource source) {
        try {
            // A failure on any table is printed and the tables after it are not created.
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, BookmarkNote.class);
            TableUtils.createTable(connectionSource, BookmarkIssue.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource source, int oldVer, int newVer) {
        try {
            // In case of change in the DB scheme, drop and recreate all tables :

            //noinspection CaughtExceptionImmediatelyRethrown
            try {
                // The true argument tells ORMLite to ignore drop errors such as a missing table.
                // The inner catches only rethrow, so any SQLException still skips the remaining
                // steps and lands in the outer catch.
                TableUtils.dropTable(connectionSource, Bookmark.class, true);
            } catch (SQLException e) {
                throw e;
            }
            try {
                TableUtils.dropTable(connectionSource, BookmarkNote.class, true);
            } catch (SQLException e) {
                throw e;
            }
            try {
                TableUtils.dropTable(connectionSource, BookmarkIssue.class, true);
            } catch (SQLException e) {
                throw e;
            }
            // The single-argument onCreate of OrmLiteSqliteOpenHelper leads back to the
            // two-argument onCreate above, which rebuilds the tables.
            onCreate(sqLiteDatabase);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public BookmarkDao<BookmarkIssue, String> getBookmarkIssueDao() {
        if (issueDao == null) {
            issueDao = new BookmarkDao<BookmarkIssue, String>(connectionSource, BookmarkIssue.class);
        }
        return issueDao;
    }
}
