/*
 * Defines the SQLite schema of the local store; SQLiteOpenHelper runs onCreate once, when the file
 * doesn't exist yet, and the Repository subclasses name these table constants.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local annotation database: the annotations, and the reference and application caches the
 * synchronization reads.
 */
public class AnnotationDataBridge extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "annotations.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * this one is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_ANNOTATIONS = "annotations";
	public static final String TABLE_REFERENCE_CACHES = "reference_caches";
	public static final String TABLE_APPLICATION_CACHES = "application_caches";

	public AnnotationDataBridge(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id holds SqlAnnotationMapper's composite key and item_id the annotation's own id;
		// reference holds the path, selection four comma-separated floats, and deleted 0 or 1.
		db.execSQL("CREATE TABLE " + TABLE_ANNOTATIONS + " (id TEXT PRIMARY KEY, item_id TEXT, ref_id TEXT, user_id TEXT,"
				+ " type INTEGER, reference TEXT, title TEXT, note TEXT, text TEXT, metadata TEXT, color INTEGER,"
				+ " selection TEXT, creation_date INTEGER, modification_date INTEGER, deleted INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_REFERENCE_CACHES + " (id TEXT PRIMARY KEY, app_id TEXT, user_id TEXT, ref_id TEXT,"
				+ " modification_date INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_APPLICATION_CACHES + " (id TEXT PRIMARY KEY, synchronization_date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
