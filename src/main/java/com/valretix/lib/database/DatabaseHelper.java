/*
 * open creates missing parent directories, opens or creates the file, and compares its stored
 * version with version. When they differ it runs onCreate for a stored 0, or onUpgrade otherwise,
 * inside one transaction and then records the new version. Subclasses override the two empty
 * hooks. Each call to open returns a new Database wrapper around a new connection.
 */
package com.valretix.lib.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * 按路径打开或创建数据库, 并在版本变化时建表或升级
 */
public abstract class DatabaseHelper {
	private static final String TAG = "DatabaseHelper";

	private final String path;
	private final String name;
	private final int version;

	protected DatabaseHelper(String path, String name, int version) {
		this.path = path;
		this.name = name;
		this.version = version;
	}

	/**
	 * @return 打开的数据库, 失败时为null
	 */
	public Database open() {
		SQLiteDatabase db = null;
		try {
			File file = new File(path);
			// openOrCreateDatabase fails when the folder is missing, so it is made first.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			int existingVersion = db.getVersion();
			if (existingVersion != version) {
				db.beginTransaction();
				try {
					if (existingVersion == 0) {
						onCreate(db);
					} else {
						// A lower target version also comes here: stored 3 with version 2 calls
						// onUpgrade(db, 3, 2).
						onUpgrade(db, existingVersion, version);
					}
					// The version is set inside the transaction, so a hook that throws rolls back
					// both its changes and the version, and the next open tries again.
					db.setVersion(version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return new Database(db);
		} catch (Exception e) {
			Log.e(TAG, "Couldn't open " + name + " at " + path, e);
			// The connection is closed on failure so the caller, which gets null, never holds a
			// half-opened database.
			if (db != null) {
				db.close();
			}
			return null;
		}
	}

	protected void onCreate(SQLiteDatabase db) {
	}

	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
