/*
 * Robolectric tests of InCallActivity. Each test resets the static call and contact state, routes
 * ContactsContract to the DeviceContactsProvider stub, opens the activity with an optional
 * "option" extra and drives its tabs. It then checks the engine command, the started ACTION_CALL
 * intent or the dialogs that result. Keypad input goes through touch events on keys looked up by
 * name, and asynchronous lists are awaited by polling with looper idles.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.TelephoneAppIconTask;
import com.lanvalio.provider.IxoundContract;
import com.lanvalio.stubs.DeviceContactsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import lemon.engine.LemonEngine;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The in-call screen (InCallActivity): its tabs, keypad, recents, contacts, Skype contacts and QuickView. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
	/**
	 * Every InCallActivity built by open; tearDown pauses, stops and destroys each one.
	 */
	private final List<ActivityController<InCallActivity>> controllers = new ArrayList<>();
	private final LemonEngine engine = LemonEngine.getInstance();
	private ContentResolver resolver;
	private InCallActivity activity;

	@Before
	public void setUp() throws Exception {
		engine.reset();
		// background tasks (rematch after a call) run in place, so none outlives the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IxoundApplication.getPrefs().edit().clear().commit();
		// These static fields outlive each activity, so a cached number, an in-call action or a
		// spinner choice from an earlier test would change which tab, text or command this test
		// sees.
		CallManager.cachedNumber = "";
		CallManager.previousNumber = "";
		CallManager.getDefault().inCallAction = 0;
		ContactsFragment.resetContactSpinner();
		LemonDataExchange.getDefault().telephoneAppInfo = null;
		// Registers the stub provider under the contacts authority, so contact and phone inserts
		// here, and the activity's own queries, reach it.
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		resolver = IxoundApplication.getInstance().getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<InCallActivity> c : controllers) {
			c.pause().stop().destroy();
		}
		LemonDataExchange.getDefault().telephoneAppInfo = null;
	}

	/**
	 * With no option the activity opens on its default tab, which holds the RecentsFragment.
	 */
	private InCallActivity open(String option) {
		Intent intent = new Intent(IxoundApplication.getInstance(), InCallActivity.class);
		if (option != null) {
			intent.putExtra("option", option);
		}
		ActivityController<InCallActivity> c = Robolectric.buildActivity(InCallActivity.class, intent).setup();
		controllers.add(c);
		idle();
		activity = c.get();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of a 50 ms sleep and a looper idle, about five seconds; the final
		// assert turns a timeout into a test failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Fragment shown() {
		return activity.getFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Adds the contact, then one phone data row per number, with the type taken from the prefix:
	 * "06" gives mobile, "07" custom and anything else work, so "01 23 45 67 89" is a work number.
	 */
	private long contact(String name, String... numbers) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, cv));
		for (String number : numbers) {
			ContentValues data = new ContentValues();
			data.put(Phone.CONTACT_ID, id);
			data.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			data.put(Phone.NUMBER, number);
			data.put(Phone.TYPE, number.startsWith("06") ? Phone.TYPE_MOBILE : number.startsWith("07") ? Phone.TYPE_CUSTOM : Phone.TYPE_WORK);
			resolver.insert(ContactsContract.Data.CONTENT_URI, data);
		}
		return id;
	}

	/**
	 * Storing a SIP login is what makes the keypad and recents calls go to the engine as
	 * makeSipCall.
	 */
	private void sipAccount() {
		ContentValues cv = new ContentValues();
		cv.put(IxoundContract.SipProviders.COLUMN_NAME_LOGIN, "me");
		resolver.insert(IxoundContract.SipProviders.CONTENT_URI, cv);
	}

	private void recent(String username, String voip, long timestamp) {
		ContentValues cv = new ContentValues();
		cv.put("username", username);
		cv.put("voip", voip);
		cv.put("direction", IxoundContract.Recents.DIRECTION_INCOMING);
		cv.put("timestamp", timestamp);
		resolver.insert(IxoundContract.Recents.CONTENT_URI, cv);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter with no view to reuse, so it can be read even
		// when the row is off screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tapRow(ListView list, int position) {
		// Passes the real row view and the adapter's id, since item-click handlers can read
		// either.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	// ---- keypad touches
	private void touch(int id, int action) {
		View v = activity.findViewById(id);
		// A bare event at time 0 and position 0,0 is enough for the key's touch handling.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		idle();
	}

	private void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN);
		touch(id, MotionEvent.ACTION_UP);
	}

	private void type(String digits) {
		for (char d : digits.toCharArray()) {
			// Maps '#' to "hash" and '*' to "star", so '5' resolves to keypad_5_button and '#' to
			// keypad_hash_button.
			String key = d == '#' ? "hash" : d == '*' ? "star" : String.valueOf(d);
			press(activity.getResources().getIdentifier("keypad_" + key + "_button", "id", activity.getPackageName()));
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// ---- QuickView
	private static AlertDialog quickView() {
		// The latest dialog has to exist and be showing, or the test fails here.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	private static List<String> numbers(AlertDialog dialog) {
		ListView list = dialog.findViewById(R.id.list);
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			numbers.add(((TextView) row(list, i).findViewById(R.id.text1)).getText().toString());
		}
		return numbers;
	}

	private static String startedCall() {
		Intent intent = shadowOf(IxoundApplication.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// Returns the part after the scheme, so "tel:0612345678" gives "0612345678".
		return intent.getData().getSchemeSpecificPart();
	}

	@Test
	public void optionsSelectTabAndActionAndEventsClose() throws Exception {
		// CONTACT, KEYBOARD and FORWARD select tabs 2, 1 and 0 and set the in-call action to 2, 3
		// and 1 respectively.
		String[] options = { InCallActivity.CONTACT, InCallActivity.KEYBOARD, InCallActivity.FORWARD };
		int[] tabs = { 2, 1, 0 };
		int[] actions = { 2, 3, 1 };
		Class<?>[] fragments = { ContactsFragment.class, KeypadFragment.class, RecentsFragment.class };
		for (int i = 0; i < options.length; i++) {
			open(options[i]);
			assertEquals(tabs[i], activity.getActionBar().getSelectedNavigationIndex());
			assertEquals(actions[i], CallManager.getDefault().inCallAction);
			assertTrue(fragments[i].isInstance(shown()));
		}
		// the tab survives a recreate
		controllers.get(1).recreate();
		idle();
		activity = controllers.get(1).get();
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertTrue(shown() instanceof KeypadFragment);

		// A DismissInCallEvent finishes every open instance, and ending an engine call finishes
		// the screen and resets the in-call action to 0.
		EventBus.getDefault().post(new NVXEvent.DismissInCallEvent());
		for (ActivityController<InCallActivity> c : controllers) {
			assertTrue(c.get().isFinishing());
		}
		open(InCallActivity.CONTACT);
		engine.makeSipCall("0100000000");
		engine.endCall();
		assertTrue(activity.isFinishing());
		assertEquals(0, CallManager.getDefault().inCallAction);
	}

	@Test
	public void keypadFormatsAndCalls() throws Exception {
		open(InCallActivity.KEYBOARD);
		type("0612345678");
		// Ten digits show as five space-separated pairs, yet the call carries the bare digits and
		// the field empties after the call.
		assertEquals("06 12 34 56 78", text(R.id.phoneNumber));
		press(R.id.keypad_call_button);
		assertEquals("0612345678", startedCall());
		assertEquals("", text(R.id.phoneNumber));
	}

	@Test
	public void keypadEngineEventsAndServiceCode() throws Exception {
		open(InCallActivity.KEYBOARD);
		type("0612345678");
		// ResetNumberEvent clears the field, and CallWithCurrentNumberEvent places the typed
		// number as if the call key were pressed.
		EventBus.getDefault().post(new NVXEvent.ResetNumberEvent());
		assertEquals("", text(R.id.phoneNumber));
		type("0612345678");
		EventBus.getDefault().post(new NVXEvent.CallWithCurrentNumberEvent());
		assertEquals("0612345678", startedCall());
		assertEquals("", text(R.id.phoneNumber));
		// the admin service code goes to the engine and clears the number
		type("##236466633**");
		assertEquals("testToggleAdminMode()", engine.lastCommand());
		assertEquals("", text(R.id.phoneNumber));
	}

	@Test
	public void keypadRules() throws Exception {
		contact("Alice", "0612345678");
		open(InCallActivity.KEYBOARD);
		// delete, then long press 0 for +
		type("123");
		// One clear press removes the last digit, "123" becoming "12", and tells the engine; a
		// long press on clear empties the field.
		press(R.id.keypad_clear_button);
		assertEquals("12", text(R.id.phoneNumber));
		assertEquals("notifyBackDTMF()", engine.lastCommand());
		activity.findViewById(R.id.keypad_clear_button).performLongClick();
		// A long press on 0 that follows a touch-down gives "+" instead of "0".
		touch(R.id.keypad_0_button, MotionEvent.ACTION_DOWN);
		activity.findViewById(R.id.keypad_0_button).performLongClick();
		assertEquals("+", text(R.id.phoneNumber));
		activity.findViewById(R.id.keypad_clear_button).performLongClick();

		// the matched name shows for the displayed number only
		type("0612345678");
		waitFor(() -> text(R.id.phoneMatch).equals("Alice"));
		// A rematch for a different username must not show its name, so the match field empties.
		NVXEvent.RematchEvent other = new NVXEvent.RematchEvent();
		other.username = "06 00";
		other.rematchname = "Bob";
		EventBus.getDefault().post(other);
		assertEquals("", text(R.id.phoneMatch));

		// a call, then an empty call tap recalls the number, and redial gives the last call
		sipAccount();
		press(R.id.keypad_call_button);
		assertEquals("makeSipCall(0612345678)", engine.lastCommand());
		// The field is empty after a call, so this second tap brings back the last number and
		// keeps it in CallManager.cachedNumber.
		press(R.id.keypad_call_button);
		assertEquals("06 12 34 56 78", text(R.id.phoneNumber));
		assertEquals("06 12 34 56 78", CallManager.cachedNumber); // kept for the next view
		activity.findViewById(R.id.keypad_clear_button).performLongClick();
		press(R.id.keypad_redial_button);
		assertEquals("06 12 34 56 78", text(R.id.phoneNumber));

		// during the call the call key sends the in-call action (keyboard: add a call)
		activity.findViewById(R.id.keypad_clear_button).performLongClick();
		type("0698765432");
		// While the call is up, the call key adds the typed number to it over sip rather than
		// placing a new call.
		press(R.id.keypad_call_button);
		assertEquals("addCall(0698765432, sip)", engine.lastCommand());
	}

	@Test
	public void recentsCallQuickViewAndDeleteAll() throws Exception {
		contact("Alice", "06 12 34 56 78", "01 23 45 67 89");
		// Newest first: the sip recent at 2000 comes before the skype recent at 1000.
		recent("0612345678", "sip", 2000);
		recent("bob.skype", "skype", 1000);
		open(null);
		ListView list = ((RecentsFragment) shown()).getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("06 12 34 56 78", ((TextView) row(list, 0).findViewById(R.id.RecentsListBigField)).getText().toString());
		assertEquals("skype: Unknown", ((TextView) row(list, 1).findViewById(R.id.RecentsListSmallField)).getText().toString());

		// The skype row's button places a skype call, and during that call the sip row's button
		// adds a call.
		row(list, 1).findViewById(R.id.recent_call_button).performClick();
		assertEquals("makeSkypeCall(bob.skype)", engine.lastCommand());
		// during that call, the sip row's button adds a call over sip
		row(list, 0).findViewById(R.id.recent_call_button).performClick();
		assertEquals("addCall(0612345678, sip)", engine.lastCommand());

		// Tapping the sip row opens QuickView with the contact's name and both of its numbers.
		tapRow(list, 0);
		AlertDialog dialog = quickView();
		assertEquals("Alice", ((TextView) dialog.findViewById(R.id.contact_displayname)).getText().toString());
		assertEquals(2, numbers(dialog).size());
		dialog.dismiss();

		// The menu item, confirmed with the positive button, empties the recents table and tells
		// the engine.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.button1));
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Cursor c = resolver.query(IxoundContract.Recents.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals("deleteAllConversations()", engine.lastCommand());
	}

	@Test
	public void contactsHeadersSearchAndQuickView() throws Exception {
		contact("alice", "0611111111");
		contact("Bob", "0622222222", "01 22 22 22 22");
		contact("bernard", "0633333333");
		contact("Zoe", "0644444444");
		contact("Nophone");
		open(InCallActivity.CONTACT);
		ContactsFragment fragment = (ContactsFragment) shown();
		StickyListHeadersListView sticky = fragment.getView().findViewById(R.id.contactList);
		StickyListHeadersAdapter adapter = sticky.getAdapter();
		// Five contacts are inserted but only four rows appear, because the contact without a
		// phone number is left out.
		waitFor(() -> adapter.getCount() == 4);
		StringBuilder headers = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View header = adapter.getHeaderView(i, null, sticky);
			headers.append(((TextView) header.findViewById(R.id.text)).getText());
		}
		// Headers are uppercase first letters in name order regardless of case, so the rows for
		// "alice", "Bob", "bernard" and "Zoe" give "ABBZ".
		assertEquals("ABBZ", headers.toString());

		// The query "b" keeps the two names starting with b.
		fragment.onQueryTextChange("b");
		waitFor(() -> adapter.getCount() == 2);

		ListView list = sticky.getWrappedList();
		tapRow(list, 1); // Bob, after bernard
		AlertDialog dialog = quickView();
		assertEquals("Bob", ((TextView) dialog.findViewById(R.id.contact_displayname)).getText().toString());
		assertEquals(2, numbers(dialog).size());
	}

	@Test
	public void skypeContactsSpinnerAndTaps() throws Exception {
		engine.setSkype(true);
		ContentValues cv = new ContentValues();
		cv.put("username", "bob.skype");
		cv.put("displayname", "Bob");
		cv.put("availability", IxoundContract.Contacts.SkypeContactStateOnline);
		resolver.insert(IxoundContract.Contacts.CONTENT_URI, cv);
		contact("Alice", "0612345678");

		open(InCallActivity.CONTACT);
		// With Skype enabled, the contacts tab opens on Skype contacts; spinner entry 0 swaps in
		// device contacts and entry 1 swaps back.
		assertTrue(shown() instanceof SkypeSimpleFragment);
		// the spinner's entries, in both lists: device contacts first, then Skype
		((Spinner) shown().getView().findViewById(R.id.spinner1)).setSelection(0);
		idle();
		assertTrue(shown() instanceof ContactsFragment);
		((Spinner) shown().getView().findViewById(R.id.spinner1)).setSelection(1);
		idle();
		assertTrue(shown() instanceof SkypeSimpleFragment);

		ListView list = ((SkypeSimpleFragment) shown()).getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The online availability value is shown as "Online"; the first tap calls the contact and
		// a second tap during that call adds them to it.
		assertEquals("Online", ((TextView) row(list, 0).findViewById(android.R.id.text2)).getText().toString());
		tapRow(list, 0);
		assertEquals("makeSkypeCall(bob.skype)", engine.lastCommand());
		// during that call, a tap adds the contact to it
		tapRow(list, 0);
		assertEquals("addCall(bob.skype, skype)", engine.lastCommand());

		// forward mode offers no Skype contacts: the contacts tab has no source spinner
		open(InCallActivity.FORWARD);
		activity.getActionBar().setSelectedNavigationItem(2);
		idle();
		assertTrue(shown() instanceof ContactsFragment);
		assertEquals(null, shown().getView().findViewById(R.id.spinner1));
	}

	@Test
	public void quickViewChannelsRepeatsAndCellular() throws Exception {
		// Registers a launcher activity so TelephoneAppIconTask can fill telephoneAppInfo, which
		// the cellular channel needs.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.contacts";
		dialer.activityInfo.name = "com.android.contacts.activities.DialtactsActivity";
		shadowOf(IxoundApplication.getInstance().getPackageManager()).addResolveInfoForIntent(launcher, dialer);
		new TelephoneAppIconTask(IxoundApplication.getInstance()).execute();
		waitFor(() -> LemonDataExchange.getDefault().telephoneAppInfo != null);

		sipAccount();
		engine.setSkype(true);
		// Five stored numbers for one contact must appear as three QuickView rows.
		contact("Bob", "06 22 22 22 22", "0622222222", "01 22 22 22 22", "07 22 22 22 22", "0722222222");
		open(null);
		activity.getActionBar().setSelectedNavigationItem(2);
		idle();
		StickyListHeadersListView sticky = shown().getView().findViewById(R.id.contactList);
		waitFor(() -> sticky.getAdapter().getCount() == 1);

		tapRow(sticky.getWrappedList(), 0);
		AlertDialog dialog = quickView();
		// the repeats (same number, same label, also a custom type with no label) are dropped
		assertEquals(3, numbers(dialog).size());
		ViewGroup track = dialog.findViewById(R.id.track);
		// With a SIP account, Skype enabled and the telephone app info set, the channel track
		// holds three choices.
		assertEquals(3, track.getChildCount()); // sip, skype, cellular

		// the chosen channel places the call and closes the dialog
		track.getChildAt(1).performClick();
		tapRow(dialog.findViewById(R.id.list), 0);
		assertEquals("makeSkypeCall(0622222222)", engine.lastCommand());
		assertFalse(dialog.isShowing());

		tapRow(sticky.getWrappedList(), 0);
		dialog = quickView();
		((ViewGroup) dialog.findViewById(R.id.track)).getChildAt(2).performClick();
		tapRow(dialog.findViewById(R.id.list), 1);
		assertEquals("0122222222", startedCall());
	}
}
