/*
 * Passes each call straight on to the wrapped SQLiteDatabase; the only added logic is choosing the
 * execSQL overload.
 */
package com.valretix.lib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLiteDatabase的简单封装
 */
public class Database {
	private final SQLiteDatabase database;

	public Database(SQLiteDatabase database) {
		this.database = database;
	}

	public Cursor rawQuery(String sql, String[] args) {
		return database.rawQuery(sql, args);
	}

	/**
	 * @return 新行的rowid, 出错时为-1
	 */
	public long insert(String table, ContentValues values) {
		return database.insert(table, null, values);
	}

	/**
	 * 出错时抛出异常
	 */
	public void add(String table, ContentValues values) {
		// Unlike insert, which returns -1, a failed row here throws SQLException.
		database.insertOrThrow(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return database.update(table, values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		return database.delete(table, where, args);
	}

	public void execSQL(String sql, Object[] args) {
		// Null args go to the one-argument execSQL, because SQLiteDatabase rejects a null bind
		// array.
		if (args == null) {
			database.execSQL(sql);
		} else {
			database.execSQL(sql, args);
		}
	}

	/**
	 * After close, every other call on this wrapper fails.
	 */
	public void close() {
		database.close();
	}
}
