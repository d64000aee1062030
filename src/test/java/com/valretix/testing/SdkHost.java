/*
 * Harness shared by the SDK tests. It keeps static state across tests in one JVM: an AdServer on
 * the default port (started by server(), dropped by stopServer), one ServiceController for
 * ValretixService, and one temporary SD card folder. initialize chains server(), activity(),
 * ValretixAd.initialize and waitFor. waitFor polls a condition and, between polls, idles the main
 * looper and feeds started service intents through runServices. Conditions are Callables, so each
 * is re-evaluated on every poll.
 */
package com.valretix.testing;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.android.ValretixAd;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.android.service.ValretixService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part in tests: what Android and the ad server would do. Starts the stand-in ad
 * server, mounts external storage, creates the activity, hands started service intents to
 * ValretixService and lets the main looper run.
 */
public final class SdkHost {
	/**
	 * Static, so it outlives each test; server and stopServer guard it with the class lock.
	 */
	private static AdServer server;
	/**
	 * Created from the first started intent and reused for every later one.
	 */
	private static ServiceController<ValretixService> service;
	/**
	 * Grows with every startCommand and is never reset, so start ids keep increasing across tests.
	 */
	private static int startId;
	private static Path sdcard;

	private SdkHost() {
	}

	/**
	 * buildApk runs before start, so the APK file exists before any request can ask for it.
	 */
	public static synchronized AdServer server() throws Exception {
		if (server == null) {
			server = new AdServer(AdServer.DEFAULT_PORT, new File("stubs/adserver/data"), System.out);
			server.buildApk();
			server.start();
		}
		return server;
	}

	/**
	 * Whether the list holds the item, asked each time the condition is checked.
	 */
	public static Callable<Boolean> contains(final Collection<?> list, final Object item) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.contains(item);
			}
		};
	}

	/**
	 * The SDK's broadcasts of these actions, as "action:md5", in the order they come.
	 */
	public static List<String> broadcasts(String... actions) {
		// Filled by a receiver that runs on the main looper, so it grows only as the looper is
		// idled, for example by waitFor.
		final List<String> received = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The receiver is never unregistered and keeps recording while the app context lives.
		AdPlugin.getInstance().getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction() + ":" + intent.getStringExtra("md5"));
			}
		}, filter);
		return received;
	}

	/**
	 * Whether the stand-in printed an event line holding each of the fields ("eventtype=2 aid=ad1").
	 */
	public static Callable<Boolean> serverGot(final String fields) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Goes through server(), so after stopServer this reads a freshly started server's
				// events rather than a null one.
				for (String event : server().events()) {
					// Every requested token must appear in one event line, in any order. For
					// example, "eventtype=2 aid=ad1" matches "event eventtype=2 aid=ad1 pid=7" but
					// not two lines that each hold one token.
					if (Arrays.asList(event.split(" ")).containsAll(Arrays.asList(fields.split(" ")))) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/**
	 * The ad server goes away; the next server() call brings it back.
	 */
	public static synchronized void stopServer() {
		if (server != null) {
			// Cleared so that the next server() call builds and starts a new server from the
			// default data folder, with an empty event list.
			server.stop();
			server = null;
		}
	}

	/**
	 * What the device does when the user installs these apps: the SDK's package manager knows them.
	 */
	public static void install(String... packageNames) {
		for (String packageName : packageNames) {
			PackageInfo installed = new PackageInfo();
			installed.packageName = packageName;
			// Only the package name is filled in; the rest of PackageInfo stays empty.
			shadowOf(AdPlugin.getInstance().getApplicationContext().getPackageManager()).installPackage(installed);
		}
	}

	/**
	 * The first view of the type in the windows the activity's window manager holds.
	 */
	public static <T extends View> T findInWindows(Activity activity, Class<T> type) {
		// Searches each root view the window manager holds, in the order it gives them, so views
		// in added windows are covered as well as the activity's own.
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View root : wm.getViews()) {
			T found = find(root, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		// A match must itself be VISIBLE, yet children of an invisible group are still searched,
		// unlike in findText.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The visible TextView under view that shows the text, or null.
	 */
	public static TextView findText(View view, String text) {
		// Returns at any view that is not visible, so nothing under a hidden parent is found.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the characters of the CharSequence, so styled text with the same
		// characters matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Activity activity() throws Exception {
		return activity(Activity.class);
	}

	public static <T extends Activity> T activity(Class<T> type) throws Exception {
		// The device's SD card outlives each test's app, as it outlives an app's run.
		if (sdcard == null) {
			// The folder is made once; the environment is pointed at it on every call so each test
			// sees the same files.
			sdcard = Files.createTempDirectory("sdcard");
		}
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric raises the manifest's targetSdkVersion (23) to its own lowest; a device keeps it.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 23;
		// setup runs the activity through its start-up lifecycle before the window is marked
		// visible by hand.
		T activity = Robolectric.buildActivity(type).setup().get();
		// What the window manager does for a shown activity: its window becomes visible.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Runs whatever start-up posted to the main looper before the activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * ValretixAd.initialize with the demo app key, waiting for onInitializeFinish and for the start
	 * sync to settle: the block rates saved and the function config (pause allowed, as the
	 * stand-in's configapp says) in the service.
	 */
	public static Activity initialize() throws Exception {
		// Started first so the SDK's first requests find a listening server.
		server();
		Activity activity = activity();
		// Each test is a new start of the app, as in a new process: the SDK's start-once flag goes.
		Field started = ValretixAd.class.getDeclaredField("initStarted");
		started.setAccessible(true);
		// The target is null because the field is static.
		started.setBoolean(null, false);
		final boolean[] finished = new boolean[1];
		ValretixAd.initialize(activity, "demo_appkey", new ValretixAd.InitializeListener() {
			@Override
			public void onInitializeFinish() {
				finished[0] = true;
			}
		});
		// Ends only when the listener has fired, a function config with allowDownloadPause is
		// stored, and block_config is in the valretix_sp preferences; if any stays missing,
		// waitFor times out.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ServiceDatabase.FunctionConfig config = ServiceDatabase.getFunctionConfig();
				return finished[0] && config != null && config.allowDownloadPause
						&& AdPlugin.getInstance().getApplicationContext()
								.getSharedPreferences("valretix_sp", Context.MODE_PRIVATE).contains("block_config");
			}
		});
		return activity;
	}

	/**
	 * Runs every intent the SDK started: the first creates the service.
	 */
	public static ValretixService runServices() {
		Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		Intent intent;
		// getNextStartedService removes each intent it returns, so this drains them all, including
		// any started while earlier ones were handled.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				// onCreate runs once, with the first intent; every intent, the first included,
				// then gets its own startCommand.
				service = Robolectric.buildService(ValretixService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// Null when no intent has ever been started.
		return service == null ? null : service.get();
	}

	/**
	 * Lets the main looper and the SDK's threads run until the condition holds (20 s at most).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one that already holds returns at once, without
		// idling anything.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Skipped while AdPlugin has no application context, so waitFor also works before the
			// SDK is set up.
			if (AdPlugin.getInstance().getApplicationContext() != null) {
				runServices();
			}
			// The pause lets the SDK's and the server's own threads progress between polls.
			Thread.sleep(20);
		}
	}
}
