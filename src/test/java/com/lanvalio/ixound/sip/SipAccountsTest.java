/*
 * Serves a JSON provider list from a local HttpServer whose URL is stored in the provider_url
 * preference, and drives SipProviderTask and SipAccountActivity against it. The handler holds each
 * answer until the release latch opens, which lets a test see the activity before its fetch
 * completes. One test walks from the settings entry through template narrowing, the wizard's save,
 * editing and a recreate. The other checks when a fetch replaces the SipProviders table, using the
 * provider hash preference as the sign of a stored list.
 */
package com.lanvalio.ixound.sip;

import android.app.Fragment;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.SipProviderTask;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.provider.IxoundContract;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lemon.engine.LemonEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SIP accounts (SipAccountActivity, the wizard) and the provider list download, against a list
 * served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SipAccountsTest {

	/**
	 * Four entries: Gamma is disabled and Delta belongs to another country; Alpha's domain and
	 * voicemail are what a new account copies.
	 */
	private static final String LIST_A = "[{\"Name\":\"Alpha\",\"Country\":\"FR\",\"Domain\":\"alpha.example\",\"Voicemail\":\"888\"},"
			+ "{\"Name\":\"Beta\",\"Country\":\"FR\",\"Proxy\":\"beta.example\"},"
			+ "{\"Name\":\"Gamma\",\"Country\":\"FR\",\"Disable\":\"true\"},"
			+ "{\"Name\":\"Delta\",\"Country\":\"DE\"}]";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread swaps in another
	 * list.
	 */
	private volatile String body = LIST_A;
	/** The server answers once released, so a list can show before its fetch ends. */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		LemonEngine.getInstance().reset();
		// Nulling the static instance makes each test start a new SipProviderTask instead of
		// reusing one left by an earlier test.
		ReflectionHelpers.setStaticField(SipProviderTask.class, "defaultInstance", null);
		// Port 0 lets the system choose a free port, read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/providers.i18n", exchange -> {
			try {
				// Waits at most five seconds, so the handler still answers if the latch is never
				// counted down.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The task reads the list URL from this preference, so it is stored before any fetch
		// starts.
		IxoundApplication.storeInSharedPreference(":ixound:/sip/provider_url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/providers.i18n");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void newAccountFromFetchedTemplateIsListedAndGivesSip() throws Exception {
		assertFalse(LemonDataExchange.getDefault().hasSip());
		// SIP settings' new-account entry, its list narrowed to a template
		Intent settings = new Intent(app, MainPreference.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SipPrefFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		Fragment sipSettings = Robolectric.buildActivity(MainPreference.class, settings).setup().get()
				.getFragmentManager().getFragments().get(0);
		((ListView) sipSettings.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 0);
		// The click starts an activity instead of showing anything, so its intent is taken from
		// the shadow and extended. The template names Beta, Alpha and Gamma with uneven spacing;
		// Gamma is disabled, so only Alpha and Beta show.
		Intent intent = shadowOf(sipSettings.getActivity()).getNextStartedActivity()
				.putExtra(SipAccountActivity.EXTRA_TEMPLATE, "Beta, Alpha,Gamma");
		ActivityController<SipAccountActivity> controller = Robolectric.buildActivity(SipAccountActivity.class, intent).setup();
		// While the server holds its answer, the list is empty.
		waitForRows(controller, Arrays.<String>asList(), false);
		release.countDown();
		// Fetched, narrowed to the template, without the disabled entry.
		ListView list = waitForRows(controller, Arrays.asList("Alpha|FR", "Beta|FR"), true);

		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		View wizard = wizardView(controller);
		wizard.findViewById(R.id.sip_wizard_save).performClick();
		// A save with an empty login stores no account.
		assertEquals(0, accounts().size());
		setText(wizard, R.id.sip_wizard_login, "alice");
		setText(wizard, R.id.sip_wizard_password, "secret");
		setText(wizard, R.id.sip_wizard_displayname, "Alice");
		wizard.findViewById(R.id.sip_wizard_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A complete save closes the wizard fragment.
		assertNull(controller.get().getFragmentManager().findFragmentByTag(SipAccountActivity.SIP_WIZARD_TAG));
		// The account copies the template's server fields.
		assertEquals(Arrays.asList("alice|secret|Alice|Alpha|alpha.example|888"), accounts());
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(SipAccountActivity.class, new Intent(app, SipAccountActivity.class)).setup();
		// A plain start lists the saved accounts as display name|provider name.
		list = waitForRows(controller, Arrays.asList("Alice|Alpha"), false);
		assertTrue(LemonDataExchange.getDefault().hasSip());

		// Editing the account updates its row.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		wizard = wizardView(controller);
		assertEquals("alice", ((EditText) wizard.findViewById(R.id.sip_wizard_login)).getText().toString());
		setText(wizard, R.id.sip_wizard_displayname, "Alice M");
		wizard.findViewById(R.id.sip_wizard_save).performClick();
		assertEquals(Arrays.asList("alice|secret|Alice M|Alpha|alpha.example|888"), accounts());
		waitForRows(controller, Arrays.asList("Alice M|Alpha"), false);

		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		// Home finishes the activity.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();

		// The wizard opened on its own keeps what was typed across a recreate.
		controller = Robolectric.buildActivity(SipAccountActivity.class, new Intent(app, SipAccountActivity.class)
				.putExtra(SipAccountActivity.EXTRA_WIZARD, "true")).setup();
		setText(wizardView(controller), R.id.sip_wizard_login, "bob");
		// The recreate saves and restores instance state, and the typed login must come back.
		controller.recreate();
		assertEquals("bob", ((EditText) wizardView(controller).findViewById(R.id.sip_wizard_login)).getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void providerListReplacesTableOnlyWhenNewAndFetched() throws Exception {
		// Tasks run in place here, so each fetch's background work is done before fetch() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Released at once, as this test needs no held answer.
		release.countDown();
		ContentValues old = new ContentValues();
		old.put("name", "Old");
		app.getContentResolver().insert(IxoundContract.SipProviders.CONTENT_URI, old);

		fetch();
		// The first fetch replaces the table: Old is gone and disabled Gamma is not stored.
		assertEquals(Arrays.asList("Delta", "Alpha", "Beta"), names());

		// The same list again changes nothing.
		ContentValues marker = new ContentValues();
		marker.put("name", "Marker");
		app.getContentResolver().insert(IxoundContract.SipProviders.CONTENT_URI, marker);
		fetch();
		// An unchanged list matches the stored hash, so the table, Marker included, is left as it
		// is.
		assertEquals(Arrays.asList("Marker", "Delta", "Alpha", "Beta"), names());

		// A failed fetch of a new list leaves the table as it was.
		body = "[{\"Name\":\"Omega\"}]";
		// With the server stopped the fetch fails, and the new body is never delivered.
		server.stop(0);
		fetch();
		assertEquals(Arrays.asList("Marker", "Delta", "Alpha", "Beta"), names());
	}

	/**
	 * Starts the task, then idles once so results it posted to the main looper are applied.
	 */
	private static void fetch() {
		SipProviderTask.start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the list shows the rows and, when fetched, the task has stored its hash.
	 */
	private ListView waitForRows(ActivityController<SipAccountActivity> controller, List<String> expected, boolean fetched)
			throws InterruptedException {
		ListView list = null;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			list = (ListView) controller.get().findViewById(android.R.id.list);
			// An empty hash preference means the fetch has not stored its list yet; when fetched
			// is false this check is skipped.
			boolean stored = !fetched || !IxoundApplication.getPrefs().getString(":ixound:/sip/provider", "").isEmpty();
			// Otherwise each round sleeps 50 ms, up to 100 rounds, and the assertions after the
			// loop report the last state seen.
			if (list != null && list.getAdapter() != null && rows(list).equals(expected) && stored) {
				break;
			}
			Thread.sleep(50);
		}
		assertNotNull(list);
		assertEquals(expected, rows(list));
		return list;
	}

	/**
	 * Builds each row from the adapter rather than reading the list's children, so rows outside
	 * the visible area count too.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.sip_row_name)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.sip_row_detail)).getText());
		}
		return rows;
	}

	private static View wizardView(ActivityController<SipAccountActivity> controller) {
		// Idling first lets a pending fragment transaction show the wizard before it is looked up
		// by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get().getFragmentManager().findFragmentByTag(SipAccountActivity.SIP_WIZARD_TAG).getView();
	}

	private static void setText(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	private List<String> accounts() {
		List<String> rows = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(IxoundContract.SipProviders.CONTENT_URI,
				new String[] {"login", "password", "displayname", "name", "domain", "voicemail"}, "login<>?", new String[] {""}, null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
					+ c.getString(4) + "|" + c.getString(5));
		}
		c.close();
		return rows;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Every name in cursor order, templates and accounts alike.
		Cursor c = app.getContentResolver().query(IxoundContract.SipProviders.CONTENT_URI, new String[] {"name"}, null, null, null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}
}
