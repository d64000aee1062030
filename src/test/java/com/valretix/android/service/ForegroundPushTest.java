/*
 * Drives a foreground push through the whole SDK under Robolectric, with every wait done by
 * SdkHost.waitFor polling a Callable. The first push must reach the ad server and make the app
 * broadcast one install-shortcut intent for "Block Puzzle". The test then registers the Launcher
 * provider and a launcher package owning its authority, installs the advertised package and
 * announces it. That must produce one uninstall and a second install broadcast. Finally a Wi-Fi
 * network is made active, a second push is sent, and the test waits until the ad's file is
 * recorded and present on disk.
 */
package com.valretix.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/**
 * On its own: the shortcut broadcast goes through the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundPushTest {
	@Test
	public void foregroundPushAddsAShortcutRestoredOnInstallThenDownloadsOnWifi() throws Exception {
		SdkHost.initialize();
		final Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		AdPlugin.getInstance().push("push_1");
		// serverGot splits on spaces and needs both tokens in the same event line, in any order.
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad503"));
		// The count must equal the number given, so a duplicate broadcast keeps this false and the
		// wait ends in SdkHost's 20 s timeout instead of passing.
		SdkHost.waitFor(shortcutBroadcasts(app, "com.android.launcher.action.INSTALL_SHORTCUT", 1));

		// The app gets installed while the home screen shows its shortcut: the shortcut is made anew.
		Robolectric.setupContentProvider(Launcher.class, "com.valretix.launcher.settings");
		// Describes a launcher package that owns the same authority setupContentProvider
		// registered, guarded by the launcher READ_SETTINGS permission, and installs it into the
		// shadow package manager.
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.valretix.launcher";
		ProviderInfo favorites = new ProviderInfo();
		favorites.authority = "com.valretix.launcher.settings";
		favorites.readPermission = "com.android.launcher.permission.READ_SETTINGS";
		launcher.providers = new ProviderInfo[]{favorites};
		shadowOf(app.getPackageManager()).installPackage(launcher);
		// The package manager learns of the package before the broadcast is sent, so anything
		// handling ACTION_PACKAGE_ADDED can already look it up.
		SdkHost.install("com.valretix.demo.puzzle");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.valretix.demo.puzzle")));
		SdkHost.waitFor(shortcutBroadcasts(app, "com.android.launcher.action.UNINSTALL_SHORTCUT", 1));
		// The install count is cumulative over the test: one from the first push plus the re-made
		// shortcut gives 2.
		SdkHost.waitFor(shortcutBroadcasts(app, "com.android.launcher.action.INSTALL_SHORTCUT", 2));

		// On Wi-Fi the next push, the least shown ad, downloads in the background.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected TYPE_WIFI network, marked available by the true argument, replaces the
		// shadow's active network for the rest of the test.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AdPlugin.getInstance().push("push_1");
		SdkHost.waitFor(SdkHost.serverGot("eventtype=27 aid=ad502"));
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both a record for the md5 and the file at its path are required, so a record
				// saved before the file is written does not end the wait.
				ServiceDatabase.DownloadRecord record = ServiceDatabase.getDownloadByMd5("racer-md5");
				return record != null && new java.io.File(record.path).exists();
			}
		});
	}

	/** Whether the app broadcast the shortcut action for "Block Puzzle" that many times. */
	private static Callable<Boolean> shortcutBroadcasts(final Application app, final String action, final int times) {
		// Returned as a Callable so waitFor re-reads the list on each poll; getBroadcastIntents
		// keeps every intent the app has sent, so counts only grow.
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int count = 0;
				for (Intent intent : shadowOf(app).getBroadcastIntents()) {
					// Intents with another action or another EXTRA_SHORTCUT_NAME are ignored.
					if (action.equals(intent.getAction())
							&& "Block Puzzle".equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
						count++;
					}
				}
				return count == times;
			}
		};
	}

	/** The home screen's favorites, as a launcher shares them: it shows every shortcut asked for. */
	public static final class Launcher extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Ignores uri, projection and selection and always returns one row titled with the
			// first selection argument, so whatever title is asked for appears present;
			// selectionArgs must be non-null and non-empty or this throws.
			MatrixCursor cursor = new MatrixCursor(new String[]{"title", "iconResource"});
			cursor.addRow(new Object[]{selectionArgs[0], null});
			return cursor;
		}

		/**
		 * Type lookups, inserts, deletes and updates change nothing and report null or 0 rows.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
