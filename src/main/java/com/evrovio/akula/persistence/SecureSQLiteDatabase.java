/*
 * Implements the SQLiteDatabase interface by forwarding every call to a SQLCipher database, so
 * callers can swap it for the plain version. The constructor loads the native libraries and opens
 * the file writable with the key, so the object can be used as soon as it exists and stays open
 * until close.
 */
package com.evrovio.akula.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovio.akula.AK;

import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * A database encrypted with SQLCipher, opened with its key when it is made; a wrong key throws
 * net.sqlcipher.database.SQLiteException.
 */
class SecureSQLiteDatabase implements SQLiteDatabase {

	private final net.sqlcipher.database.SQLiteDatabase database;

	SecureSQLiteDatabase(String databaseName, int databaseVersion, String key) {
		// The native SQLCipher libraries must be loaded before any database is opened, and AK.init
		// must already have run so that the context exists.
		net.sqlcipher.database.SQLiteDatabase.loadLibs(AK.getContext());
		// Tables are created by the connectors, so the helper has nothing to create or upgrade.
		database = new SQLiteOpenHelper(AK.getContext(), databaseName, null, databaseVersion) {
			@Override
			public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase(key);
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

	/**
	 * Transactions follow the Android pattern: begin, mark successful, then end; ending without
	 * marking rolls the changes back.
	 */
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
