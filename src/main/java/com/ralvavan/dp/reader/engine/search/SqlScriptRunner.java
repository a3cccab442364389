/*
 * Loads a SQL script from the class-path, splits it into statements and runs them on a SQLite
 * database, by default inside one transaction so a failing statement rolls back the whole script.
 * Each runner returns the number of non-blank statements executed.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SqlScriptRunner {

	public static int runScript(Context context, SQLiteDatabase db, String filePath) throws IOException {
		return runScript(context, db, filePath, true);
	}

	public static int runScript(Context context, SQLiteDatabase db, String filePath, boolean inTransaction) throws IOException {
		byte[] fileData = readResource(context, filePath);
		String script = new String(fileData, "UTF-8");
		// A statement ends at a semicolon followed by optional whitespace and two line-break
		// characters, as in ;\n\n, so statements need a blank line between them; a semicolon
		// followed by a single line break stays inside the statement.
		String[] stmts = script.split(";(\\s)*[\n\r][\n\r]");
		if (inTransaction) {
			return runScriptInTransaction(db, stmts);
		} else {
			return executeStatements(db, stmts);
		}
	}

	public static int runScriptInTransaction(SQLiteDatabase db, String[] stmts) {
		int count = 0;
		db.beginTransaction();
		try {
			count = executeStatements(db, stmts);
			db.setTransactionSuccessful();
		} finally {
			// Without setTransactionSuccessful, an exception from execSQL makes endTransaction
			// roll back every statement already run.
			db.endTransaction();
		}
		return count;
	}

	public static int executeStatements(SQLiteDatabase db, String[] stmts) {
		int count = 0;
		for (String stmt : stmts) {
			stmt = stmt.trim();
			// Blank pieces, such as text after the last separator, are skipped and not counted.
			if (stmt.length() > 0) {
				db.execSQL(stmt);
				count++;
			}
		}
		return count;
	}

	public static int copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies in 4096-byte chunks until read returns -1 and returns the byte total; neither
		// stream is closed here.
		byte[] buff = new byte[4096];
		int total = 0;
		for (;;) {
			int len = in.read(buff);
			if (len == -1) break;
			out.write(buff, 0, len);
			total += len;
		}
		return total;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		copyStream(in, buff);
		return buff.toByteArray();
	}

	public static byte[] readResource(Context context, String filePath) throws IOException {
		ClassLoader cl = context.getClassLoader();
		// The path is resolved by the context's class loader, so the script must be on the
		// class-path, not in assets.
		InputStream in = cl.getResourceAsStream(filePath);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

}
