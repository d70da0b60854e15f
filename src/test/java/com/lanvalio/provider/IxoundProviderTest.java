/*
 * Drives IxoundProvider through the Robolectric ContentResolver. It covers insert, query, update,
 * delete and count on the four tables, and how a new recent call folds into a neighbouring row. It
 * also covers the "count(*)" update sentinel, getType, the rejection of URIs no pattern matches,
 * and the upgrade of a version-6 database file. setUp also clears the NVXPhoneUtils externals,
 * because an extern dial plan left by another test changes how numbers match.
 */
package com.lanvalio.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.lemon.NetworkContactManager;
import com.lanvalio.ixound.tools.NVXPhoneUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IxoundProviderTest {

	private ContentResolver cr;

	@Before
	public void setUp() {
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		NVXPhoneUtils.getDefault().resetExternals();
	}

	/**
	 * Takes alternating key/value arguments. Any Number is stored as a long and everything else is
	 * cast to String, so values("username", "x", "direction", 0) gives username="x" and
	 * direction=0L. A value of any other type throws ClassCastException, and an odd argument count
	 * runs past the array end.
	 */
	static ContentValues values(Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Number) {
				v.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
			} else {
				v.put((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		return v;
	}

	/**
	 * The provider treats the where text "count(*)" as a request for the table's row count and
	 * returns that number instead of updating. With null values nothing is written.
	 */
	private int count(Uri uri) {
		return cr.update(uri, null, "count(*)", null);
	}

	private Uri recent(String username, int direction, long timestamp) {
		return recent(username, "sip", direction, timestamp);
	}

	private Uri recent(String username, String voip, int direction, long timestamp) {
		return cr.insert(IxoundContract.Recents.CONTENT_URI,
				values("username", username, "voip", voip, "direction", direction, "timestamp", timestamp));
	}

	@Test
	public void fourTablesInsertQueryUpdateDeleteAndCount() {
		// Each row pairs a table URI with its item-URI base. The column array below names a text
		// column of each table in the same order.
		Uri[][] tables = {
				{ IxoundContract.Recents.CONTENT_URI, IxoundContract.Recents.CONTENT_ID_URI_BASE },
				{ IxoundContract.Contacts.CONTENT_URI, IxoundContract.Contacts.CONTENT_ID_URI_BASE },
				{ IxoundContract.SipProviders.CONTENT_URI, IxoundContract.SipProviders.CONTENT_ID_URI_BASE },
				{ IxoundContract.NetworkContacts.CONTENT_URI, IxoundContract.NetworkContacts.CONTENT_ID_URI_BASE } };
		String[] column = { "username", "username", "login", "UID" };
		ShadowContentResolver shadow = shadowOf(cr);
		for (int t = 0; t < tables.length; t++) {
			Uri item = cr.insert(tables[t][0], values(column[t], "first"));
			// The first id is 1, which shows each table starts empty in this test.
			assertEquals(tables[t][1] + "1", item.toString());
			// An insert notifies the new item's URI, so it is the last one the shadow resolver
			// recorded.
			assertEquals(item, shadow.getNotifiedUris().get(shadow.getNotifiedUris().size() - 1).uri);
			cr.insert(tables[t][0], values(column[t], "second"));
			assertEquals(2, count(tables[t][0]));

			assertEquals(1, cr.update(item, values(column[t], "changed"), null, null));
			Cursor c = cr.query(item, null, null, null, null);
			c.moveToFirst();
			assertEquals(1, c.getCount());
			assertEquals("changed", c.getString(c.getColumnIndexOrThrow(column[t])));
			c.close();
			c = cr.query(tables[t][0], null, column[t] + "=?", new String[] { "second" }, null);
			assertEquals(1, c.getCount());
			c.close();

			assertEquals(1, cr.delete(item, null, null));
			assertEquals(1, count(tables[t][0]));
			// A delete on the table URI with no selection removes every remaining row, which is
			// one here.
			assertEquals(1, cr.delete(tables[t][0], null, null));
			assertEquals(0, count(tables[t][0]));
		}
	}

	@Test
	public void recentsMergeOnlyWithMatchingNeighbours() {
		Uri first = recent("0612345678", 0, 1000);
		// the same number in another form, 1 next to 0: one row, the later timestamp kept
		assertEquals(first, recent("+33 6 12 34 56 78", 1, 1100));
		// an older call merges into its newer neighbour
		assertEquals(first, recent("06 12 34 56 78", 0, 900));
		// missed calls stay apart from 0 and 1, and merge among themselves
		Uri missed = recent("0612345678", 2, 1200);
		assertNotEquals(first, missed);
		assertEquals(missed, recent("0612345678", 2, 1250));
		// only neighbours merge; another voip never does
		Uri later = recent("0612345678", 0, 1300);
		assertNotEquals(first, later);
		assertNotEquals(later, recent("0612345678", "skype", 0, 1400));

		Cursor c = cr.query(IxoundContract.Recents.CONTENT_URI,
				new String[] { "timestamp", "number", "direction" }, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getLong(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(2)).append(' ');
		}
		c.close();
		// Without a sort order, rows come newest first, and the number column counts the calls
		// merged into each row. The first row took the calls at 1000, 1100 and 900, so it shows
		// 1100:3:0, keeping direction 0. The two missed calls give 1250:2:2.
		assertEquals("1400:1:0 1300:1:0 1250:2:2 1100:3:0 ", rows.toString());
	}

	@Test
	public void countSentinelItemUrisTypesAndUnknownUris() {
		Uri alice = recent("alice", 0, 1000);
		recent("bob", 0, 2000);
		// count(*) counts the whole table, also on an item URI, and changes nothing
		assertEquals(2, cr.update(alice, values("username", "zed"), "count(*)", null));
		// On an item URI a selection is added to the id condition. Alice's row never has username
		// "bob", so nothing is updated, queried or deleted by these selections.
		assertEquals(0, cr.update(alice, values("username", "zed"), "username=?", new String[] { "bob" }));
		Cursor c = cr.query(alice, null, "username=?", new String[] { "alice" }, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(0, cr.delete(alice, "username=?", new String[] { "bob" }));

		assertEquals(IxoundContract.Recents.CONTENT_TYPE, cr.getType(IxoundContract.Recents.CONTENT_URI));
		assertEquals(IxoundContract.Recents.CONTENT_ITEM_TYPE, cr.getType(alice));
		assertEquals(IxoundContract.Contacts.CONTENT_TYPE, cr.getType(IxoundContract.Contacts.CONTENT_URI));
		assertEquals(IxoundContract.Contacts.CONTENT_ITEM_TYPE,
				cr.getType(Uri.withAppendedPath(IxoundContract.Contacts.CONTENT_URI, "3")));
		assertEquals(IxoundContract.SipProviders.CONTENT_TYPE, cr.getType(IxoundContract.SipProviders.CONTENT_URI));
		assertEquals(IxoundContract.SipProviders.CONTENT_ITEM_TYPE,
				cr.getType(Uri.withAppendedPath(IxoundContract.SipProviders.CONTENT_URI, "3")));
		assertEquals(IxoundContract.NetworkContacts.CONTENT_TYPE, cr.getType(IxoundContract.NetworkContacts.CONTENT_URI));
		assertEquals(IxoundContract.NetworkContacts.CONTENT_ITEM_TYPE,
				cr.getType(Uri.withAppendedPath(IxoundContract.NetworkContacts.CONTENT_URI, "3")));

		// A non-numeric last segment matches no pattern, so every operation throws. So does an
		// insert on an item URI.
		Uri unknown = Uri.parse("content://" + IxoundContract.AUTHORITY + "/recents/alice");
		assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> cr.insert(unknown, values("username", "x")));
		assertThrows(IllegalArgumentException.class, () -> cr.insert(alice, values("username", "x")));
		assertThrows(IllegalArgumentException.class, () -> cr.update(unknown, values("username", "x"), null, null));
		assertThrows(IllegalArgumentException.class, () -> count(unknown));
		assertThrows(IllegalArgumentException.class, () -> cr.delete(unknown, null, null));
		// The rejected calls changed nothing: both rows are still there.
		assertEquals(2, count(IxoundContract.Recents.CONTENT_URI));
	}

	@Test
	public void upgradeRebuildsTablesAfterTellingLemonDataExchange() {
		// Writes a version-6 database at the path the provider opens. Its recents table lacks the
		// current columns and holds one row. It also stores a network-contact timestamp and a SIP
		// provider preference, so the upgrade's effect on each can be seen.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("ixound.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY, username TEXT)");
		old.execSQL("INSERT INTO recents (username) VALUES ('old')");
		old.setVersion(6);
		old.close();
		NetworkContactManager.getDefault().setTimeStamp();
		NetworkContactManager.getDefault().persistTimeStamp();
		IxoundApplication.storeInSharedPreference(":ixound:/sip/provider", "5d41402abc4b2a76");

		// The table is rebuilt empty, with exactly the READ_RECENT_PROJECTION columns, so the old
		// row is not carried over.
		Cursor c = cr.query(IxoundContract.Recents.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		assertEquals(IxoundProvider.READ_RECENT_PROJECTION.length, c.getColumnCount());
		c.close();
		assertEquals(0, count(IxoundContract.NetworkContacts.CONTENT_URI));
		// The upgrade puts the timestamp back to its epoch form and removes the stored SIP
		// provider preference.
		assertEquals("19700101000000Z", NetworkContactManager.getDefault().getTimeStamp());
		assertFalse(IxoundApplication.getPrefs().contains(":ixound:/sip/provider"));
	}
}
