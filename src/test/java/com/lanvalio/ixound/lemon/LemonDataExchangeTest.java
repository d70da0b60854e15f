/*
 * Exercises LemonDataExchange against the LemonEngine singleton, the app's content provider and
 * the EventBus. It covers placing calls over SIP, Skype or the cellular dialer, in-call actions,
 * home notifications, the database upgrade and the directory sync into network contacts. setUp
 * resets the shared state every test depends on: the engine, the static notification cache, the
 * in-call action and the LDAP option. Assertions read back what reached the engine through
 * lastCommand(), what reached Android as a started ACTION_CALL activity, and which rows the
 * provider holds.
 */
package com.lanvalio.ixound.lemon;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.MainActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange.DialType;
import com.lanvalio.provider.IxoundContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import lemon.engine.LemonEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LemonDataExchangeTest {

	private Application app;
	private ContentResolver resolver;
	private LemonEngine engine;
	private LemonDataExchange lde;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// A process-wide singleton; reset() clears commands and directory entries left by earlier
		// tests.
		engine = LemonEngine.getInstance();
		engine.reset();
		// background tasks (rematch after a call) run in place, so none outlives the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// notifCache is static and outlives each test, so it is emptied before every one.
		LemonDataExchange.notifCache.clear();
		// 0 is the resting value; the in-call test sets 1 to 3 to choose how makeInCallAction
		// routes.
		CallManager.getDefault().inCallAction = 0;
		// LDAP starts off; the directory test checks that app.onCreate() and a connection turn it
		// on.
		Configurator.setOptionnalLdap(false);
		lde = LemonDataExchange.getDefault();
	}

	@Test
	public void placedCallsReachEngineOrDialerAndRecordMergingRecents() throws Exception {
		// The login makes this row an account, and its voicemail 888 is what callVoicemail dials
		// later.
		addSipAccount("alice", "888");
		// The engine receives the number normalised from +33 6 12 34 56 78 to 0612345678: the
		// country prefix becomes a leading 0 and the spaces go.
		lde.makeSipCall("+33 6 12 34 56 78", "Ann Lee", DialType.CALL_LIST);
		assertEquals("makeSipCall(0612345678)", engine.lastCommand());
		assertTrue(CallManager.callActive());
		engine.endCall();
		assertFalse(CallManager.callActive());
		// The provider merges a call only into an older row (timestamps in whole seconds)
		Thread.sleep(1100);
		// The national form with spaces normalises to the same 0612345678, so this call merges
		// into the first row, whose count becomes 2.
		lde.makeSipCall("06 12 34 56 78", "Ann Lee", DialType.DIALER);
		lde.makeSkypeCall("echo123", "Echo");
		assertEquals("makeSkypeCall(echo123)", engine.lastCommand());
		// redial keeps the last phone number, not the Skype name
		assertEquals("0612345678", IxoundApplication.getPrefs().getString("ixoundLastNumberRedial", null));
		lde.callVoicemail();
		assertEquals("makeSipCall(888)", engine.lastCommand());
		// A cellular call goes to Android as an ACTION_CALL intent rather than to the engine, but
		// still updates the redial preference.
		lde.makeCellularCall("+33 1 23 45 67 89", DialType.ADDRESS_BOOK);
		assertDialled("0123456789");
		assertEquals("0123456789", IxoundApplication.getPrefs().getString("ixoundLastNumberRedial", null));

		// Keyed by username, voip type and display name, with the merge count as value; five
		// placed calls give four rows because the two calls to 0612345678 merged.
		Map<String, Integer> recents = new HashMap<String, Integer>();
		Cursor c = resolver.query(IxoundContract.Recents.CONTENT_URI,
				new String[] { "username", "voip", "number", "direction", "displayname" }, null, null, null);
		while (c.moveToNext()) {
			assertEquals(IxoundContract.Recents.DIRECTION_OUTGOING, c.getInt(3));
			recents.put(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(4), c.getInt(2));
		}
		c.close();
		assertEquals(4, recents.size());
		assertEquals(Integer.valueOf(2), recents.get("0612345678|sip|Ann Lee"));
		assertEquals(Integer.valueOf(1), recents.get("echo123|skype|Echo"));
		// Voicemail and cellular calls are stored with an empty display name, so their keys end in
		// an empty field.
		assertEquals(Integer.valueOf(1), recents.get("888|sip|"));
		assertEquals(Integer.valueOf(1), recents.get("0123456789|gsm|"));
	}

	@Test
	public void makeCallGoesOverSipOnlyWithAnAccount() {
		// A provider template has no login: it is no account
		addSipAccount("", "");
		// The template row alone leaves hasSip false.
		assertFalse(lde.hasSip());
		// With no account, makeCall falls back to the dialer: the engine gets no command and an
		// ACTION_CALL intent is started.
		lde.makeCall("06 12 34 56 78", null, false, DialType.DIALER);
		assertNull(engine.lastCommand());
		assertDialled("0612345678");

		// A second row with a login turns hasSip on even though the template row stays.
		addSipAccount("alice", "");
		assertTrue(lde.hasSip());
		lde.makeCall("06 12 34 56 78", null, true, DialType.DIALER);
		assertEquals("makeSipCall(0612345678)", engine.lastCommand());
		// The SIP call started no dialer intent.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void inCallActionIsTheOneInCallActionNames() {
		// Each value picks a routing: 1 transfers and 2 and 3 add a call. The call type in the
		// command follows the arguments: gsm for the two-argument form, skype and sip for the flag
		// combinations used here.
		CallManager.getDefault().inCallAction = 1;
		lde.makeInCallAction("06 12 34 56 78", DialType.DIALER);
		assertEquals("transferCall(0612345678, gsm)", engine.lastCommand());
		CallManager.getDefault().inCallAction = 2;
		lde.makeInCallAction("echo123", "Echo", false, true, DialType.ADDRESS_BOOK);
		assertEquals("addCall(echo123, skype)", engine.lastCommand());
		CallManager.getDefault().inCallAction = 3;
		lde.makeInCallAction("0612345678", null, true, false, DialType.CALL_LIST);
		assertEquals("addCall(0612345678, sip)", engine.lastCommand());
	}

	@Test
	public void homeReplaysCachedNotificationsAndDropsRemovedOnes() {
		// The engine is marked connected before the notification events are posted.
		engine.setConnected(true);
		post(4, "2 missed calls");
		post(7, "Storm alert");
		// Removing type 7 drops it from notifCache, so the home screen built afterwards has
		// nothing to replay for it.
		NVXEvent.RemoveHomeNotifEvent remove = new NVXEvent.RemoveHomeNotifEvent();
		remove.type = 7;
		EventBus.getDefault().post(remove);
		assertNull(LemonDataExchange.notifCache.get(7));

		// MainActivity is created only after the events, so what it shows comes from replaying
		// notifCache, not from live events.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = texts(controller.get().findViewById(R.id.container), new ArrayList<String>());
		assertTrue(texts.toString(), texts.contains("2 missed calls"));
		assertFalse(texts.contains("Storm alert"));

		// Clearing missed calls removes the type 4 entry from the cache and, once the looper
		// idles, from the live home screen.
		lde.clearMissedCallsIndicator();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(LemonDataExchange.notifCache.get(4));
		texts = texts(controller.get().findViewById(R.id.container), new ArrayList<String>());
		assertFalse(texts.contains("2 missed calls"));
		// Takes the activity through the rest of its lifecycle before the test ends.
		controller.pause().stop().destroy();
	}

	@Test
	public void databaseUpgradeClearsDirectoryStampAndProviderHash() {
		NetworkContactManager manager = NetworkContactManager.getDefault();
		// Sets and persists a directory stamp and stores a provider hash, so the upgrade has
		// something to clear.
		manager.setTimeStamp();
		manager.persistTimeStamp();
		IxoundApplication.storeInSharedPreference(":ixound:/sip/provider", "abc");
		// An older database makes the provider upgrade it on first use
		SQLiteOpenHelper old = new SQLiteOpenHelper(app, "ixound.db", null, 6) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening the helper writes the database file at version 6 with only a bare recents table.
		old.getWritableDatabase();
		old.close();

		// This query is the provider's first use, so it runs the upgrade; the upgraded recents
		// table starts empty.
		assertEquals(0, count(IxoundContract.Recents.CONTENT_URI));
		// The stamp falls back to the zero value, so the next directory sync is not limited by an
		// old stamp.
		assertEquals("19700101000000Z", manager.getTimeStamp());
		assertFalse(IxoundApplication.getPrefs().contains(":ixound:/sip/provider"));
	}

	@Test
	public void directoryEntriesReachNetworkContactsOnConnection() throws Exception {
		// Two directory entries wait in the engine; it hands them over when the app asks for
		// network contacts.
		engine.addDirectoryEntry(entry("u1", "20240101120000Z", "Ann", "06 12 34 56 78"));
		engine.addDirectoryEntry(entry("u2", "20240102120000Z", "Bob", "01 23 45 67 89"));
		// the app starts afresh, and the engine connects before any screen is opened
		EventBus.getDefault().unregister(lde);
		ReflectionHelpers.setStaticField(LemonDataExchange.class, "defaultInstance", null);
		app.onCreate();
		// Connecting starts the first sync with no prior stamp, so both entries are stored.
		engine.setConnected(true);
		assertTrue(Configurator.isLdap());
		waitFor("u2");

		// Rows map UID to firstname|phonenumber2; the mobile lands in phonenumber2 with its spaces
		// removed.
		Map<String, String> rows = networkContacts();
		assertEquals(2, rows.size());
		assertEquals("Ann|0612345678", rows.get("u1"));
		assertEquals("Bob|0123456789", rows.get("u2"));

		// A later sync sends only the entries modified after the stamp kept by the last one
		engine.addDirectoryEntry(entry("u3", "20000101000000Z", "Old", "0111111111"));
		engine.addDirectoryEntry(entry("u4", "20990101000000Z", "New", "0222222222"));
		// The stamp kept by the first sync is the sync time, later than u3's modify_timestamp and
		// earlier than u4's. Only u4 is stored, and the table grows from 2 to 3 rows.
		LemonDataExchange.getDefault().getNetworkContacts();
		waitFor("u4");
		rows = networkContacts();
		assertEquals(3, rows.size());
		assertNull(rows.get("u3"));
	}

	/**
	 * Inserts a SipProviders row; an empty login makes it a template, and a non-empty one counts
	 * as an account for hasSip.
	 */
	private void addSipAccount(String login, String voicemail) {
		ContentValues values = new ContentValues();
		values.put("name", "Example SIP");
		values.put("login", login);
		values.put("voicemail", voicemail);
		resolver.insert(IxoundContract.SipProviders.CONTENT_URI, values);
	}

	/**
	 * Takes the next started activity, so each check consumes one intent; with none started, the
	 * getAction() call throws.
	 */
	private void assertDialled(String number) {
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + number, dial.getDataString());
	}

	/**
	 * The type is the cache key that RemoveHomeNotifEvent and clearMissedCallsIndicator later
	 * remove by.
	 */
	private static void post(int type, String text) {
		NVXEvent.HomeNotifEvent event = new NVXEvent.HomeNotifEvent();
		event.type = type;
		event.text = text;
		EventBus.getDefault().post(event);
	}

	/**
	 * Collects every TextView's text depth-first, hidden and empty ones included, appending to the
	 * list passed in and returning it.
	 */
	private static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	/**
	 * Builds a directory entry with the keys the sync reads; sn is always Lee.
	 */
	private static Map<String, String> entry(String uid, String stamp, String firstname, String mobile) {
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("uid", uid);
		entry.put("modify_timestamp", stamp);
		entry.put("firstname", firstname);
		entry.put("sn", "Lee");
		entry.put("mobile", mobile);
		return entry;
	}

	private int count(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Keyed by UID, so a duplicated UID would keep only its last row.
	 */
	private Map<String, String> networkContacts() {
		Map<String, String> rows = new HashMap<String, String>();
		Cursor c = resolver.query(IxoundContract.NetworkContacts.CONTENT_URI,
				new String[] { "UID", "firstname", "phonenumber2" }, null, null, null);
		while (c.moveToNext()) {
			rows.put(c.getString(0), c.getString(1) + "|" + c.getString(2));
		}
		c.close();
		return rows;
	}

	/** Idles the main looper while the sync's worker thread and tasks run, until uid is stored. */
	private void waitFor(String uid) throws InterruptedException {
		// Up to 200 rounds of 20 ms, about four seconds, before the final assertion fails.
		for (int i = 0; i < 200 && !networkContacts().containsKey(uid); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(networkContacts().containsKey(uid));
	}
}
