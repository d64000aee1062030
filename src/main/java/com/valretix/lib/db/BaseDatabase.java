/*
 * Wraps SQLiteOpenHelper for a database in the app's private storage. onCreate and onUpgrade are
 * final and forward to hooks subclasses override. getDatabase opens the writable database lazily,
 * once, and every caller then shares that single Database.
 */
package com.valretix.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valretix.lib.database.Database;

/**
 * 应用私有目录下的数据库, 建表和升级交给子类
 */
public abstract class BaseDatabase extends SQLiteOpenHelper {
	private Database database;

	protected BaseDatabase(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		onCreateTables(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgradeTables(db, oldVersion, newVersion);
	}

	protected void onCreateTables(SQLiteDatabase db) {
	}

	protected void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized Database getDatabase() {
		if (database == null) {
			// The first call may create or upgrade the tables; if opening throws, database stays
			// null and the next call tries again.
			database = new Database(getWritableDatabase());
		}
		return database;
	}
}
