/*
 * Tests ActionManager.handleClick for each click type, and the detail dialog that comes before the
 * action when show_detail is set. product() builds a Product from JSON with Gson, then sets
 * click_type_object to a JSON string whose single key picks the action. The outcome of each action
 * is read from Robolectric's started services and activities, the callback, newly shown windows,
 * or the events the stub server got.
 */
package com.valretix.android.ad.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.view.TabButton;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClickActionTest {
	/**
	 * The JSON supplies the fields the click types read: package, name, APK URL, request id, and a
	 * detail with id ad701 and a target page. With showDetail the detail id becomes ad702, so the
	 * dialog test's server events are told apart from those for ad701.
	 */
	private static Product product(String clickType, boolean showDetail) {
		Product product = new Gson().fromJson("{\"id\":\"7\",\"product_package\":\"com.valretix.demo.game\","
				+ "\"product_name\":\"Star Runner\",\"product_url\":\"http://127.0.0.1:18080/apk/demo.apk\","
				+ "\"request_id\":\"req-7\",\"ad_info_detail\":{\"ad_info_id\":\"ad701\",\"ad_name\":\"Star Runner\","
				+ "\"ad_pic_url\":\"http://127.0.0.1:18080/img/icon.png\",\"ad_target\":\"http://www.example.com/7\"}}",
				Product.class);
		product.click_type_object = clickType;
		product.ad_info_detail.show_detail = showDetail;
		if (showDetail) {
			product.ad_info_detail.ad_info_id = "ad702";
		}
		return product;
	}

	/**
	 * Services and activities started by handleClick are looked for on this application's shadow.
	 */
	private static Application app() {
		return (Application) AdPlugin.getInstance().getApplicationContext();
	}

	@Test
	public void eachClickTypeDoesItsAction() throws Exception {
		final Activity activity = SdkHost.initialize();
		ActionManager actions = ActionManager.getInstance();

		// inner_install_manage starts a service whose action extra is action_download; peeking
		// leaves that service in the queue.
		actions.handleClick(product("{\"inner_install_manage\":{\"file_md5\":\"demo-md5\","
				+ "\"product_package\":\"com.valretix.demo.game\"}}", false), null);
		assertEquals("action_download", shadowOf(app()).peekNextStartedService().getStringExtra("action"));

		// direct_url with an empty value opens the detail's ad_target page with ACTION_VIEW.
		actions.handleClick(product("{\"direct_url\":\"\"}", false), null);
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/7", browser.getDataString());

		final ArrayList<String> results = new ArrayList<String>();
		// user_action passes its value to the callback before handleClick returns: the list holds
		// open_shop with no wait.
		actions.handleClick(product("{\"user_action\":\"open_shop\"}", false), new ActionManager.ActionCallback() {
			@Override
			public void onResult(String result) {
				results.add(result);
			}
		});
		assertEquals("[open_shop]", results.toString());

		// start_app has no assert of its own; inner_url must open a WebView in some window.
		actions.handleClick(product("{\"start_app\":{\"package_name\":\"com.valretix.demo.game\"}}", false), null);
		actions.handleClick(product("{\"inner_url\":\"\"}", false), null);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SdkHost.findInWindows(activity, WebView.class) != null;
			}
		});
		// A mail link in the page is the SDK's to handle, not the page's to load.
		WebView page = SdkHost.findInWindows(activity, WebView.class);
		// A true return means the WebView does not load the mailto link itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com"));
		// ad_list opens a ListView window.
		actions.handleClick(product("{\"ad_list\":\"\"}", false), null);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SdkHost.findInWindows(activity, ListView.class) != null;
			}
		});
		// Event types 21 to 24 for ad701 must each reach the server once the actions above have
		// run; each is waited for in turn.
		for (String event : new String[]{"eventtype=21", "eventtype=22", "eventtype=23", "eventtype=24"}) {
			SdkHost.waitFor(SdkHost.serverGot(event + " aid=ad701"));
		}
	}

	@Test
	public void detailDialogRunsTheActionOnlyOnOk() throws Exception {
		final Activity activity = SdkHost.initialize();
		// With show_detail set, the direct_url action waits behind a dialog instead of opening the
		// page.
		ActionManager.getInstance().handleClick(product("{\"direct_url\":\"\"}", true), null);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TabButton button = SdkHost.findInWindows(activity, TabButton.class);
				// The dialog is recognised by a TabButton in a window whose view tree shows the
				// product name.
				return button != null && SdkHost.findText(button.getRootView(), "Star Runner") != null;
			}
		});
		View root = SdkHost.findInWindows(activity, TabButton.class).getRootView();
		// Before OK is pressed, event 23 for ad702 has not been sent, which ties that event to the
		// press.
		assertFalse(SdkHost.serverGot("eventtype=23 aid=ad702").call());
		okButton(root).performClick();
		SdkHost.waitFor(SdkHost.serverGot("eventtype=23 aid=ad702"));
		// Dismissed, the dialog leaves the window manager once its hide animation is over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final View dialog = root;
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A root view with no parent has left the window manager.
				return dialog.getParent() == null;
			}
		});
	}

	/** The dialog's OK button: the TabButton that is not the cancel button (id 14). */
	private static View okButton(View view) {
		// Depth-first in child order: the first TabButton whose id is not 14 is returned.
		if (view instanceof TabButton && view.getId() != 14) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = okButton(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		// Null when the subtree has no such button; the caller's performClick then fails the test.
		return null;
	}
}
