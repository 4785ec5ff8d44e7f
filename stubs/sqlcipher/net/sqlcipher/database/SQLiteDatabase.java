/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (see README): the calls hand on
 * to Android's own SQLite. The key is kept as a SHA-256 digest in a table of its own inside the
 * file, and "PRAGMA rekey = '...'", through rawQuery or execSQL, replaces that digest. It encrypts
 * no pages.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	/** Only named in SQLiteOpenHelper's constructor; SQLite's default cursors are used. */
	public interface CursorFactory {
	}

	private static final String KEY_TABLE = "sqlcipher_stand_in_key";
	private static final String DIGEST_COLUMN = "digest";
	private static final Pattern REKEY = Pattern.compile(
			"\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

	private final android.database.sqlite.SQLiteDatabase database;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/** SQLCipher loads its native libraries here; the stand-in has none. */
	public static void loadLibs(Context context) {
	}

	/** Takes the key for a file that has none yet, and refuses any other key. */
	void checkKey(String key) {
		database.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (" + DIGEST_COLUMN + " TEXT NOT NULL)");
		Cursor cursor = database.query(KEY_TABLE, new String[] { DIGEST_COLUMN }, null, null, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put(DIGEST_COLUMN, digest(key));
				database.insertOrThrow(KEY_TABLE, null, values);
			} else if (!cursor.getString(0).equals(digest(key))) {
				throw new SQLiteException("file is not a database");
			}
		} finally {
			cursor.close();
		}
	}

	private boolean rekey(String sql) {
		Matcher matcher = REKEY.matcher(sql);
		if (!matcher.matches()) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(DIGEST_COLUMN, digest(matcher.group(1).replace("''", "'")));
		database.update(KEY_TABLE, values, null, null);
		return true;
	}

	private static String digest(String key) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	int getVersion() {
		return database.getVersion();
	}

	void setVersion(int version) {
		database.setVersion(version);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return database.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void execSQL(String sql) {
		if (!rekey(sql)) {
			database.execSQL(sql);
		}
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
		if (rekey(sql)) {
			return new MatrixCursor(new String[0]);
		}
		return database.rawQuery(sql, selectionArgs);
	}
}
