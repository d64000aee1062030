/*
 * Opens one SQLite file at a fixed path and stamps it with the version given to the constructor,
 * keeping a single shared handle guarded by the instance lock. getWritableDatabase returns the
 * open handle, else tries a read-write open, and on SQLiteException falls back to a read-only open
 * accepted only when the file already carries the expected version. Subclasses supply
 * onCreateTables and onUpgradeTables; the version stamp here is written without calling either.
 */
package com.valretix.android.service;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public abstract class VersionedSqliteDatabase {

	private static final String TAG = VersionedSqliteDatabase.class.getSimpleName();
	
	private String path;
	private int version;
	private SQLiteDatabase database = null;
	
	protected VersionedSqliteDatabase(String path, int version){
		// A version of 0 or below throws immediately.
		if(version <= 0){
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		this.path = path;
		this.version = version;
	}
	
	private synchronized SQLiteDatabase openDatabase(){
		// Only a handle that is open and writable is reused; a read-only one is replaced by a
		// fresh open.
		if(database != null && database.isOpen() && !database.isReadOnly()){
			return database;
		}
		SQLiteDatabase db = null;
		boolean success = false;
		try{
			//确保数据库目录存在
			File file = new File(path);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			
			final int existingVersion = db.getVersion();
			// A mismatch only rewrites the stored number inside a transaction; no tables are
			// created or migrated here.
			if(existingVersion != version){
				db.beginTransaction();
				try {
					db.setVersion(version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			success = true;
		}finally {
            // On success the previous handle is closed before being replaced; on failure the new
            // handle is closed and the old one kept.
            if (success) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                    }
                }
                database = db;
            } else {
                if (db != null) db.close();
            }
		}
		return database;
	}
	
	private synchronized SQLiteDatabase getWritableDatabase(){
		if(database != null && database.isOpen()){
			return database;
		}
		try{
			return openDatabase();
		}catch(SQLiteException e){
			if(path == null){
				throw e;
			}
			Log.e(TAG, "Couldn't open " + path + " for writing (will try read-only):", e);
		}
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			final int version = db.getVersion();
            // A read-only file cannot be restamped, so a file at version 2 opened for version 3
            // throws.
            if (version != this.version) {
                throw new SQLiteException(
                        "Can't upgrade read-only database from version " + db.getVersion() + " to "
                                + this.version + ": " + path);
            }

            Log.w(TAG, "Opened " + path + " in read-only mode");
            database = db;
            return database;
		}finally{
            // The read-only handle is closed only when it was not adopted as the shared one.
            if (db != null && db != database) db.close();
		}
	}
	
	private synchronized void closeDatabase(){
		if(database != null && database.isOpen()){
			database.close();
			// Clearing the field makes the next getWritableDatabase reopen the file.
			database = null;
		}
	}

	public abstract void onCreateTables();
	
	public abstract void onUpgradeTables();
}
