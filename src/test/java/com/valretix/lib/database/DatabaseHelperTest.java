/*
 * Checks DatabaseHelper on a path whose folders do not exist yet. Version 1 creates the table. A
 * second helper at version 2 then opens the same file, keeps the row and runs only onUpgrade with
 * 1>2. Helper appends each callback to ran, so the calls and their count can be asserted.
 */
package com.valretix.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	static final class Helper extends DatabaseHelper {
		/**
		 * An empty string means no callback ran for that instance.
		 */
		String ran = "";

		Helper(String path, int version) {
			super(path, "test", version);
		}

		@Override
		protected void onCreate(SQLiteDatabase db) {
			ran += "create;";
			db.execSQL("CREATE TABLE t (v TEXT)");
		}

		@Override
		protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			ran += "upgrade " + oldVersion + ">" + newVersion + ";";
		}
	}

	@Test
	public void createsInNewFolderThenUpgrades() {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sub/dir/test.db").getPath();
		Helper first = new Helper(path, 1);
		Database db = first.open();
		ContentValues values = new ContentValues();
		values.put("v", "kept");
		db.add("t", values);
		db.close();
		// The first database is closed beforehand, so this helper opens a file already at version
		// 1.
		Helper second = new Helper(path, 2);
		Database again = second.open();
		assertNotNull(again);
		Cursor c = again.rawQuery("SELECT v FROM t", null);
		c.moveToFirst();
		assertEquals("kept", c.getString(0));
		c.close();
		assertEquals("create;", first.ran);
		assertEquals("upgrade 1>2;", second.ran);
		// An insert into a table that does not exist gives -1 rather than throwing.
		assertEquals(-1, again.insert("missing_table", values));
	}
}
