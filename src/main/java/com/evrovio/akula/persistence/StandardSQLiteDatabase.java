/*
 * Forwards the SQLiteDatabase interface to Android's built-in SQLite with no encryption, matching
 * the SQLCipher version method for method so that either can back the store. The file is opened
 * writable in the constructor and stays open until close.
 */
package com.evrovio.akula.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrovio.akula.AK;

/**
 * A plain, unencrypted database over android.database.sqlite, opened when it is made.
 */
class StandardSQLiteDatabase implements SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase database;

	/**
	 * Needs AK.init first, since the helper is given AK.getContext; the file is placed in that
	 * app's database directory.
	 */
	StandardSQLiteDatabase(String databaseName, int databaseVersion) {
		// Tables are created by the connectors, so the helper has nothing to create or upgrade.
		database = new SQLiteOpenHelper(AK.getContext(), databaseName, null, databaseVersion) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public Cursor query(String entityName, String[] columns, String where, String[] whereArguments,
			String groupByClause, String havingClause, String orderByClause, String limitClause) {
		return database.query(entityName, columns, where, whereArguments, groupByClause, havingClause,
				orderByClause, limitClause);
	}

	/**
	 * insertOrThrow throws on a constraint failure instead of returning -1, which is what the
	 * plain insert would do.
	 */
	public long insertOrThrow(String entityName, String nullColumnHack, ContentValues values) {
		return database.insertOrThrow(entityName, nullColumnHack, values);
	}

	public int update(String entityName, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(entityName, values, whereClause, whereArgs);
	}

	public int delete(String entityName, String whereClause, String[] whereArgs) {
		return database.delete(entityName, whereClause, whereArgs);
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void execSQL(String statement) {
		database.execSQL(statement);
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	public void close() {
		database.close();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}
}
