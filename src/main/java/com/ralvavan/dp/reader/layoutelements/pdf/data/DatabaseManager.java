/*
 * Keeps one DatabaseManager per application context and hands out its bridge's writable database.
 * getInstance is synchronized, so threads that call it at the same time get the same instance. It
 * builds a new instance, with a new bridge, only when none exists yet or the stored context
 * differs from the caller's application context.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;

/**
 * Shares one open annotation database (AnnotationDataBridge) across the application.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final Context context;
	private final AnnotationDataBridge bridge;

	private DatabaseManager(Context context) {
		this.context = context;
		bridge = new AnnotationDataBridge(context);
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DatabaseManager(context.getApplicationContext());
		}
		return instance;
	}

	public SQLiteDatabase getDatabase() {
		return bridge.getWritableDatabase();
	}
}
