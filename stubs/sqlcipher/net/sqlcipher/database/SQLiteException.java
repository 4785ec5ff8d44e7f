/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException, which cannot be had here (see
 * README). Thrown by the stand-in SQLiteOpenHelper when a database is opened with another key.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLiteException(String message) {
		super(message);
	}
}
