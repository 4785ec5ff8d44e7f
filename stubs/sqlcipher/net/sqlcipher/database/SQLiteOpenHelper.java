/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (see README). SQLCipher's
 * native code cannot run on the JVM, so this opens the database with Android's own SQLite and
 * checks the key against the digest kept in the file: a new file takes the key it is first opened
 * with, another key throws SQLiteException. It encrypts no pages.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final int version;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Opens a fresh handle on every call and never calls onOpen, unlike SQLCipher, which reuses
	 * its open database and calls onOpen.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String key) {
		SQLiteDatabase db = new SQLiteDatabase(context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null));
		try {
			db.checkKey(key);
		} catch (SQLiteException e) {
			db.close();
			throw e;
		}
		int current = db.getVersion();
		if (current != version) {
			db.beginTransaction();
			try {
				if (current == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, current, version);
				}
				db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return db;
	}
}
