/*
 * Tests NetworkContactManager: the directory sync that copies engine entries into the network
 * contacts table, its kept modify stamp, the number-matching where clause, and the name and label
 * helpers. setUp resets the engine and NVXPhoneUtils' externals, stops any running synchro and
 * clears the stamp, so each test starts with no stamp and no sync in flight. Results are read back
 * through the provider with column(), and asynchronous work is awaited with RematchTest.idleUntil.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.provider.IxoundContract;
import com.lanvalio.stubs.DeviceContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import lemon.engine.LemonEngine;

import static com.lanvalio.ixound.lemon.RematchTest.idleUntil;
import static com.lanvalio.ixound.lemon.RematchTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkContactManagerTest {

	/**
	 * The shared-preferences key where the manager persists its stamp, read directly to see what
	 * was saved.
	 */
	private static final String STAMP_KEY = "com.lanvalio.ixound.NetworkContactManager.TIMESTAMPZ";

	private ContentResolver cr;

	@Before
	public void setUp() {
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		LemonEngine.getInstance().reset();
		NVXPhoneUtils.getDefault().resetExternals();
		NetworkContactManager.getDefault().stopContactSynchro();
		NetworkContactManager.getDefault().clearTimeStamp();
	}

	private static Map<String, String> entry(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Joins one column's values from the matching rows with commas, in cursor order; it returns
	 * null when no row matches, which the no-match assertion relies on.
	 */
	private String column(String column, String where) {
		Cursor c = cr.query(IxoundContract.NetworkContacts.CONTENT_URI, new String[] { column }, where, null, null);
		String values = null;
		while (c.moveToNext()) {
			values = (values == null ? "" : values + ",") + c.getString(0);
		}
		c.close();
		return values;
	}

	private String storedStamp() {
		return IxoundApplication.getPrefs().getString(STAMP_KEY, null);
	}

	@Test
	public void synchroErasesOnMismatchStoresEntriesKeepsStampAndRematches() throws Exception {
		// The rematch that follows the sync searches device contacts too, so the stub is put in
		// place for it.
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		// Two rows whose UIDs the directory does not send; the sync erases them, leaving only u42.
		cr.insert(IxoundContract.NetworkContacts.CONTENT_URI, values("UID", "stale1", "phonenumber1", "0698765432"));
		cr.insert(IxoundContract.NetworkContacts.CONTENT_URI, values("UID", "stale2"));
		// A recent holding the same mobile in international form, which the rematch after the sync
		// links to u42.
		ContentValues recent = values("username", "+33 6 98 76 54 32", "voip", "sip");
		Uri recentUri = cr.insert(IxoundContract.Recents.CONTENT_URI, recent);
		LemonEngine.getInstance().addDirectoryEntry(entry("uid", "u42", "modify_timestamp", "20240101120000Z",
				"firstname", "Bob", "sn", "Lee", "cn", "Bob Lee", "mobile", "06 98 76 54 32"));

		NetworkContactManager.getDefault().restartContactSynchro();
		// The recent's rematch turning to u42 is the last step of the chain, so waiting on it also
		// covers the store and the stamp.
		idleUntil(() -> {
			Cursor c = cr.query(recentUri, new String[] { "rematch" }, null, null, null);
			c.moveToFirst();
			String rematch = c.getString(0);
			c.close();
			return "u42".equals(rematch);
		});
		assertEquals("u42", column("UID", null));
		assertEquals("0698765432", column("phonenumber2", null));
		assertEquals(NetworkContactManager.getDefault().getTimeStamp(), storedStamp());
		// The stamp is the sync time, not the entry's modify_timestamp, so it sorts after it.
		assertTrue(storedStamp().compareTo("20240101120000Z") > 0);
	}

	@Test
	public void updateNetworkContactStoresThenUpdatesByUidAndKeepsStampOnSave() throws Exception {
		NetworkContactManager manager = NetworkContactManager.getDefault();
		// Without a save key the update below leaves the persisted stamp at the zero value.
		manager.setTimeStamp();
		manager.updateNetworkContact(entry("uid", "u1", "firstname", "Ann", "sn", "Lee", "cli", "01 40 00 00 00",
				"mobile", "06 12 34 56 78"));
		idleUntil(() -> "Ann".equals(column("firstname", null)));
		assertEquals("19700101000000Z", storedStamp());

		// The second update for u1 changes the same row instead of adding one, and fields it lacks
		// keep their values: cli stays in phonenumber1, and the mobile in phonenumber2 labelled
		// mobile.
		manager.updateNetworkContact(entry("uid", "u1", "firstname", "Anne", "sn", "Lee", "save", "true"));
		idleUntil(() -> "Anne".equals(column("firstname", null)));
		assertEquals("u1", column("UID", null));
		assertEquals("0140000000", column("phonenumber1", null));
		assertEquals("0612345678", column("phonenumber2", null));
		assertEquals("mobile", column("phonelabel2", null));
		assertEquals(manager.getTimeStamp(), storedStamp());

		// equal counts keep the rows
		manager.checkCount(1);
		// Sleeping and then idling gives any work checkCount started time to finish before the row
		// is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("u1", column("UID", null));

		// the stamp is UTC, as the directory's modify_timestamp
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			// A new manager leaves the singleton's stamp alone; the default zone is switched to a
			// non-UTC one and restored in finally so later tests see the original.
			NetworkContactManager fresh = new NetworkContactManager();
			fresh.setTimeStamp();
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Parsed as UTC, the stamp must lie within a minute of now; one written in local time
			// would be off by the zone's offset.
			assertTrue(Math.abs(utc.parse(fresh.getTimeStamp()).getTime() - System.currentTimeMillis()) < 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void matchingWhereFindsNationalAndInternationalForms() {
		// The same kinds of number are stored in different forms and columns: national,
		// international with a plus, and country code without a plus.
		cr.insert(IxoundContract.NetworkContacts.CONTENT_URI, values("UID", "fr", "phonenumber3", "0612345678"));
		cr.insert(IxoundContract.NetworkContacts.CONTENT_URI, values("UID", "gb", "phonenumber1", "+442079460958"));
		cr.insert(IxoundContract.NetworkContacts.CONTENT_URI, values("UID", "fr2", "phonenumber4", "33698765432"));
		assertEquals("fr", column("UID", NetworkContactManager.matchingWhere("+33 6 12 34 56 78")));
		assertEquals("fr", column("UID", NetworkContactManager.matchingWhere("06.12.34.56.78")));
		assertEquals("gb", column("UID", NetworkContactManager.matchingWhere("00 44 20 7946 0958")));
		// The national form finds the row stored as 33698765432, so the clause also matches the
		// country-code form without a plus.
		assertEquals("fr2", column("UID", NetworkContactManager.matchingWhere("06 98 76 54 32")));
		assertNull(column("UID", NetworkContactManager.matchingWhere("0611111111")));
	}

	@Test
	public void compositeNameAndLocalizedLabel() {
		// Joins with a space, drops it when the last name is null but keeps it before a lone last
		// name, and gives an empty string when both are null.
		assertEquals("Ann Lee", NetworkContactManager.compositeName("Ann", "Lee"));
		assertEquals("Ann", NetworkContactManager.compositeName("Ann", null));
		assertEquals(" Lee", NetworkContactManager.compositeName(null, "Lee"));
		assertEquals("", NetworkContactManager.compositeName(null, null));

		Context app = RuntimeEnvironment.getApplication();
		// Known labels map to their address book strings; anything else, null included, gives the
		// default directory label.
		assertEquals(app.getString(R.string.ab_mobile), NetworkContactManager.localizedLabel("mobile"));
		assertEquals(app.getString(R.string.ab_home), NetworkContactManager.localizedLabel("home"));
		assertEquals(app.getString(R.string.ab_work), NetworkContactManager.localizedLabel("work"));
		assertEquals(app.getString(R.string.ldap_label_default), NetworkContactManager.localizedLabel("default"));
		assertEquals(app.getString(R.string.ldap_label_default), NetworkContactManager.localizedLabel(null));
	}
}
