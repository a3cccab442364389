/*
 * Opens or creates the local search database at the given path through SQLiteOpenHelper, building
 * the schema from a class-path SQL script when the file is new. A change of schema version drops
 * the listed triggers, views and tables and rebuilds them from the same script, so any pages
 * indexed before are lost.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class SearchDatabaseHelper extends SQLiteOpenHelper {

	private Context _context;

	public SearchDatabaseHelper(Context context, String zaveDatabasePath) {
        // Schema version 38; when the stored version is lower, SQLiteOpenHelper calls onUpgrade,
        // which wipes and recreates everything.
        super(context, zaveDatabasePath, null, 38);
		_context = context;
	}

	/**
	 * this method will be executed when document has no search index
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		createSchema(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop and recreate
		dropSchema(db);
		onCreate(db);
	}

	private void dropSchema(SQLiteDatabase db) {

		// Triggers and views are dropped before the tables they refer to.
		db.execSQL("DROP TRIGGER IF EXISTS Page_DELETE");
		db.execSQL("DROP TRIGGER IF EXISTS FTSData_INSERT");
		db.execSQL("DROP TRIGGER IF EXISTS FTSData_DELETE");
		db.execSQL("DROP VIEW IF EXISTS FTSData");
		db.execSQL("DROP VIEW IF EXISTS FTSDataView");
		db.execSQL("DROP TABLE IF EXISTS FTSData");
		db.execSQL("DROP TABLE IF EXISTS PageContent");
		db.execSQL("DROP TABLE IF EXISTS Page");
		db.execSQL("DROP TABLE IF EXISTS Layout");
		db.execSQL("DROP TABLE IF EXISTS Indexed");
	}

	private void createSchema(SQLiteDatabase db) {

		try {
			SqlScriptRunner.runScript(_context, db, "com/ralvavan/dp/reader/engine/search/documentDB.sql");
		} catch (IOException e) {
			// A script that cannot be read is only logged, so the database opens without its
			// tables.
			e.printStackTrace();
		}
	}

}
