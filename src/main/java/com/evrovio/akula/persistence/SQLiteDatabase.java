/*
 * Lists the database operations the connector uses, with the same names as Android's SQLite calls,
 * so ConnectionFactory can supply a standard or encrypted implementation, or one injected through
 * setConnection.
 */
package com.evrovio.akula.persistence;

import android.content.ContentValues;
import android.database.Cursor;

public interface SQLiteDatabase {
    Cursor query(String entityName, String[] columns, String where, String[] whereArguments, String groupByClause,
    String havingClause, String orderByClause, String limitClause);

    long insertOrThrow(String entityName, String nullColumnHack, ContentValues values);

    int update(String entityName, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String entityName, String whereClause, String[] whereArgs);

    void beginTransaction();

    void execSQL(String statement);

    void setTransactionSuccessful();

    void endTransaction();

    boolean isOpen();

    void close();

    Cursor rawQuery(String sql, String[] selectionArgs);
}
