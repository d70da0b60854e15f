/*
 * Tests RematchTask and RematchOneTask, which find who a recent number or username belongs to.
 * setUp fills three sources: a device contact through the contacts stub, a directory entry in
 * network contacts, and a row in the app's own contacts table. RematchTask rewrites recents rows,
 * while RematchOneTask answers on the EventBus with a RematchEvent. Both run as AsyncTasks, so
 * tests wait with idleUntil, which NetworkContactManagerTest also uses.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.provider.IxoundContract;
import com.lanvalio.stubs.DeviceContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RematchTest {

	private ContentResolver cr;
	/**
	 * Starts at 1000 and each recent() adds 100 before use, so the first row gets 1100 and every
	 * later row is strictly later.
	 */
	private long mTime = 1000;

	/**
	 * Records each RematchEvent as username|rematchname|uid|type; EventBus finds onEvent by its
	 * name, so it stays public.
	 */
	public static class Subscriber {
		public final List<String> events = new ArrayList<String>();

		public void onEvent(NVXEvent.RematchEvent e) {
			events.add(e.username + "|" + e.rematchname + "|" + e.uid + "|" + e.type);
		}
	}

	@Before
	public void setUp() {
		NVXPhoneUtils.getDefault().resetExternals();
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri alice = cr.insert(ContactsContract.Contacts.CONTENT_URI, values("display_name", "Alice Martin"));
		cr.insert(ContactsContract.Data.CONTENT_URI, values("contact_id", alice.getLastPathSegment(),
				"mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "06 12 34 56 78", "data2", "2"));
		cr.insert(IxoundContract.NetworkContacts.CONTENT_URI,
				values("UID", "u42", "firstname", "Bob", "lastname", "Lee", "phonenumber2", "+33698765432"));
		cr.insert(IxoundContract.Contacts.CONTENT_URI, values("username", "carol.s", "displayname", "Carol S"));
	}

	static ContentValues values(String... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			v.put(pairs[i], pairs[i + 1]);
		}
		return v;
	}

	/**
	 * Idles the main looper and sleeps 25 ms up to 200 times, about five seconds, then fails with
	 * timed out if the condition still does not hold.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private Uri recent(String username, String rematch) {
		// Every recent starts with rematchname Old, so a row the task leaves alone still shows
		// Old.
		ContentValues v = values("username", username, "rematch", rematch, "rematchname", "Old", "voip", "sip");
		v.put("timestamp", mTime += 100);
		return cr.insert(IxoundContract.Recents.CONTENT_URI, v);
	}

	private String row(Uri uri) {
		Cursor c = cr.query(uri, new String[] { "rematch", "rematchname", "displayname" }, null, null, null);
		c.moveToFirst();
		String row = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2);
		c.close();
		return row;
	}

	/**
	 * Varargs, so rematch() passes no flag and rematch(true) passes one; it returns once the task
	 * reports FINISHED.
	 */
	private void rematch(Boolean... all) throws InterruptedException {
		RematchTask task = new RematchTask();
		task.execute(all);
		idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void fullRematchNamesRecentsFromDeviceDirectoryAndSkypeContacts() throws Exception {
		Uri alice = recent("0612345678", "U");
		Uri bob = recent("06 98 76 54 32", "");
		Uri unknown = recent("0611111111", "M");
		Uri carol = recent("carol.s", "");
		Uri dave = recent("dave.x", "");
		// Rows read rematch|rematchname|displayname: M marks a name from device or app contacts, a
		// UID marks a directory match, and U marks no match. The unmatched number has its old name
		// cleared, while the unmatched username dave.x keeps Old.
		rematch(true);
		assertEquals("M|Alice Martin|", row(alice));
		assertEquals("u42|Bob Lee|", row(bob));
		assertEquals("U||", row(unknown));
		assertEquals("M|Carol S|", row(carol));
		assertEquals("U|Old|", row(dave));
	}

	@Test
	public void rematchWithoutRematchAllSkipsMarkedRows() throws Exception {
		Uri marked = recent("0612345678", "U");
		Uri carol = recent("carol.s", "U");
		Uri fresh = recent("+33 6 98 76 54 32", "");
		// Without the flag, rows already marked U are left as they were; only the row with an
		// empty mark is looked up.
		rematch();
		assertEquals("U|Old|", row(marked));
		assertEquals("U|Old|", row(carol));
		assertEquals("u42|Bob Lee|", row(fresh));
	}

	@Test
	public void rematchOnePostsTheMatchOrEmptyStrings() throws Exception {
		Subscriber subscriber = new Subscriber();
		EventBus.getDefault().register(subscriber);
		try {
			// Each task is awaited by event count, so events keep the order of this array; the two
			// unknowns and the empty string each yield empty fields.
			String[] numbers = { "06 12 34 56 78", "0698765432", "carol.s", "0611111111", "dave.x", "" };
			for (String number : numbers) {
				new RematchOneTask().execute(number);
				int expected = subscriber.events.size() + 1;
				idleUntil(() -> subscriber.events.size() == expected);
			}
			assertEquals("06 12 34 56 78|Alice Martin|null|LOCAL", subscriber.events.get(0));
			// A directory match carries its UID and NetworkContactManager as type; local matches
			// carry a null uid and type LOCAL.
			assertEquals("0698765432|Bob Lee|u42|NetworkContactManager", subscriber.events.get(1));
			assertEquals("carol.s|Carol S|null|LOCAL", subscriber.events.get(2));
			for (int i = 3; i < numbers.length; i++) {
				assertEquals("|||", subscriber.events.get(i));
			}
		} finally {
			EventBus.getDefault().unregister(subscriber);
		}
	}
}
