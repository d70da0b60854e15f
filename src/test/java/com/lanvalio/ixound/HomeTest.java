/*
 * Robolectric tests of the home screen. Each test starts MainActivity with cleared preferences and
 * a connected engine, drives it through EventBus notification events, recent-call rows and home
 * buttons, and follows the intents it starts into the settings or wizard screens. Helpers idle the
 * main looper after every action so that posted work has run before the asserts. Every controller
 * is recorded so tearDown can close it.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.ProvisioningPrefFragment;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;
import com.lanvalio.ixound.preferences.SystemPrefFragment;
import com.lanvalio.ixound.wizard.ProvisioningWizardActivity;
import com.lanvalio.provider.IxoundContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import lemon.engine.LemonEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Home screen (launcher + HomeFragment), its notification taps, recents and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Preference key of the company state; tests store, clear or remove it to reach each
	 * provisioning branch.
	 */
	private static final String COMPANY_STATE = ":ixound:/provisioning/company_state";
	/**
	 * Holds every controller the tests build, including settings screens opened by prefs, so
	 * tearDown closes all of them.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private ActivityController<MainActivity> home;
	private MainActivity activity;

	@Before
	public void setUp() {
		LemonEngine.getInstance().reset();
		// background tasks (rematch after a call) run in place, so none outlives the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LemonDataExchange.notifCache.clear();
		// Clears stored preferences so a company state or home option from an earlier test can't
		// change what this one sees.
		IxoundApplication.getPrefs().edit().clear().commit();
		LemonEngine.getInstance().setConnected(true);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			c.close();
		}
	}

	/**
	 * Builds and sets up the activity, records it for teardown and drains the looper before
	 * returning the instance.
	 */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	/**
	 * Must run before any helper that reads activity; it creates the home screen with no intent
	 * extras.
	 */
	private void start() {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		controllers.add(home);
		idle();
		activity = home.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Posts the event and idles, so the home screen has applied it before the caller reads
	 * notifTexts.
	 */
	private static void notif(int type, String text) {
		NVXEvent.HomeNotifEvent event = new NVXEvent.HomeNotifEvent();
		event.type = type;
		event.text = text;
		EventBus.getDefault().post(event);
		idle();
	}

	/**
	 * Reads the text view of each row under notifParentLayout in child order; the asserts rely on
	 * that order.
	 */
	private List<String> notifTexts() {
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.notifParentLayout);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			texts.add(((TextView) parent.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}

	/**
	 * Clicks every row whose text matches exactly, so a non-matching text clicks nothing and
	 * leaves no started activity.
	 */
	private void tap(String text) {
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.notifParentLayout);
		for (int i = 0; i < parent.getChildCount(); i++) {
			TextView view = (TextView) parent.getChildAt(i).findViewById(R.id.text);
			if (view.getText().toString().equals(text)) {
				view.performClick();
			}
		}
		idle();
	}

	/**
	 * Each call removes one intent from the shadow's queue, so calls have to match the starts one
	 * for one and in order.
	 */
	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Presses the negative button of the newest alert dialog; the flows under test move on from
	 * that button.
	 */
	private void clickDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Opens the settings a home intent asks for and returns the screen it shows. */
	private PreferenceFragment prefs(Intent intent, Class<?> screen) {
		// Checks that the intent targets MainPreference, then opens it and takes its first
		// fragment to compare with the expected screen.
		assertEquals(MainPreference.class.getName(), intent.getComponent().getClassName());
		PreferenceFragment fragment = (PreferenceFragment) open(MainPreference.class, intent)
				.getFragmentManager().getFragments().get(0);
		assertEquals(screen, fragment.getClass());
		return fragment;
	}

	/** Taps a settings entry and returns what it started. */
	private static Intent click(PreferenceFragment fragment, int position) {
		// Clicks by list position with a null view and id 0, then returns whatever the fragment's
		// activity started, which can be null.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		list.performItemClick(null, position, 0);
		idle();
		return shadowOf(fragment.getActivity()).getNextStartedActivity();
	}

	@Test
	public void notificationsShowRemoveAndReplay() {
		start();
		notif(1, "any");
		// Type 1 with a non-numeric text shows the generic one-message string, "1" shows the
		// singular form and "4" shows the plural form formatted with 4.
		assertEquals(Arrays.asList(activity.getString(R.string.notification_you_have_a_message)), notifTexts());
		notif(1, "1");
		assertEquals(Arrays.asList(activity.getString(R.string.notification_you_have_1_message)), notifTexts());
		notif(1, "4");
		notif(2, "Update ready");
		assertEquals(Arrays.asList("Update ready", activity.getString(R.string.notification_you_have_messages, 4)),
				notifTexts());
		// Removing type 1 leaves only the type 2 row, and the assert runs with no looper idle
		// after the post.
		NVXEvent.RemoveHomeNotifEvent remove = new NVXEvent.RemoveHomeNotifEvent();
		remove.type = 1;
		EventBus.getDefault().post(remove);
		assertEquals(Arrays.asList("Update ready"), notifTexts());

		// A notification posted while home is paused must still show once it resumes.
		home.pause();
		notif(7, "Alert");
		home.resume();
		idle();
		assertTrue(notifTexts().contains("Alert"));
	}

	@Test
	public void notificationTapsOpenTheirScreens() {
		start();
		// Type 2 opens the system settings screen and type 8 opens the provisioning wizard while
		// the company state is unset.
		notif(2, "Update");
		tap("Update");
		prefs(next(), SystemPrefFragment.class);

		notif(8, "Provisioning");
		tap("Provisioning");
		Intent wizard = next();
		assertEquals(ProvisioningWizardActivity.class.getName(), wizard.getComponent().getClassName());
		assertTrue(open(ProvisioningWizardActivity.class, wizard).getFragmentManager().getFragments()
				.get(0) instanceof ProvisioningPrefFragment);

		// The same row is tapped again after the state is set, and now the tap shows the
		// trial-period dialog; its negative button leads to the provisioning settings, whose state
		// summary reads the stored value.
		IxoundApplication.storeInSharedPreference(COMPANY_STATE, "restricted");
		tap("Provisioning");
		assertEquals(activity.getString(R.string.provisioning_trial_period),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialog();
		assertEquals("restricted", prefs(next(), ProvisioningPrefFragment.class).findPreference(COMPANY_STATE)
				.getSummary());

		// Type 12 shows a dialog first; its negative button starts the system tether settings
		// screen.
		notif(12, "Tether");
		tap("Tether");
		clickDialog();
		Intent tether = next();
		assertEquals("com.android.settings.TetherSettings", tether.getComponent().getClassName());
		// Feeds RESULT_OK back as if the tether screen had returned, which must send the engine
		// command and then open the system settings.
		shadowOf(activity).receiveResult(tether, Activity.RESULT_OK, null);
		idle();
		assertEquals("tetherUpdateFirmwareMenu()", LemonEngine.getInstance().lastCommand());
		prefs(next(), SystemPrefFragment.class);

		// A stored SIP account with voicemail "888" makes a tap on the one-message notification
		// start a SIP call to that number.
		ContentValues account = new ContentValues();
		account.put("login", "me");
		account.put("voicemail", "888");
		activity.getContentResolver().insert(IxoundContract.SipProviders.CONTENT_URI, account);
		notif(1, "1");
		tap(activity.getString(R.string.notification_you_have_1_message));
		assertTrue(LemonEngine.getInstance().lastCommand(), LemonEngine.getInstance().lastCommand().startsWith("makeSipCall(888"));
	}

	/**
	 * Inserts one recent row; the timestamp decides which rows are newest and in what order they
	 * are listed.
	 */
	private static void recent(String username, String name, String voip, int direction, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("displayname", name);
		values.put("voip", voip);
		values.put("direction", direction);
		values.put("timestamp", timestamp);
		IxoundApplication.getInstance().getContentResolver().insert(IxoundContract.Recents.CONTENT_URI, values);
	}

	@Test
	public void homeRecentsShowTheThreeNewestAndCallBack() throws Exception {
		// Five rows for four peers: the two skype rows for one user collapse into one entry shown
		// with "(2)", and the oldest peer falls outside the three newest.
		recent("0611111111", "Old", "gsm", 0, 100);
		recent("bob", "Bob", "sip", 1, 200);
		recent("alice", "Alice", "skype", 2, 300);
		recent("alice", "Alice", "skype", 2, 310);
		recent("0622222222", "Carol", "gsm", 0, 400);
		start();
		android.app.ListFragment recents = (android.app.ListFragment) activity.getFragmentManager()
				.findFragmentById(R.id.homeRecentFragment);
		ListView list = recents.getListView();
		// Polls up to 200 times with 20 ms sleeps, about four seconds, until the adapter exists
		// and holds three rows.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) {
			Thread.sleep(20);
			idle();
		}
		// Rows run newest first; with this data direction 0 shows the out icon, 2 the missed icon
		// and 1 the in icon.
		String[][] expected = { { "Carol", "", "out" }, { "Alice", "(2)", "missed" }, { "Bob", "", "in" } };
		int[] icons = { R.drawable.ic_recents_out, R.drawable.ic_recents_missed, R.drawable.ic_recents_in };
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.RecentsListBigField)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.RecentsListRepeatField)).getText().toString());
			assertEquals(icons[i], shadowOf(((android.widget.ImageView) row.findViewById(R.id.dir_icon)).getDrawable())
					.getCreatedFromResId());
		}
		// Row 1 is a skype entry and row 2 a sip entry, each handled by the engine, while the gsm
		// row 0 starts an ACTION_CALL intent with a tel: URI from the application context.
		list.performItemClick(null, 1, 0);
		assertTrue(LemonEngine.getInstance().lastCommand(), LemonEngine.getInstance().lastCommand().startsWith("makeSkypeCall(alice"));
		list.performItemClick(null, 2, 0);
		assertTrue(LemonEngine.getInstance().lastCommand(), LemonEngine.getInstance().lastCommand().startsWith("makeSipCall(bob"));
		list.performItemClick(null, 0, 0);
		Intent call = shadowOf(IxoundApplication.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0622222222", call.getDataString());

		// a recreate keeps one recents list
		home.recreate();
		idle();
		// After a recreate exactly one HomeRecentsFragment exists, so the restored fragment and a
		// new one are not both present.
		assertEquals(1, home.get().getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof HomeRecentsFragment).count());
	}

	/** Taps a home screen button, found by its tag. */
	private void button(String tag) {
		// Searches by tag under the container, which is why the button tags are public constants
		// on HomeFragment.
		activity.findViewById(R.id.container).findViewWithTag(tag).performClick();
		idle();
	}

	@Test
	public void settingsScreensOpenAndHomeOptionsTakeEffect() {
		// With Skype enabled and the company state set to "active", the SIP button opens the
		// provisioning settings, where the state is shown but can't be selected.
		LemonEngine.getInstance().setSkype(true);
		IxoundApplication.storeInSharedPreference(COMPANY_STATE, "active");
		start();
		button(HomeFragment.SIP_BUTTON);
		PreferenceFragment provisioning = prefs(next(), ProvisioningPrefFragment.class);
		Preference state = provisioning.findPreference(COMPANY_STATE);
		assertEquals("active", state.getSummary());
		assertFalse(state.isSelectable());
		// Entry 1 of the provisioning screen opens the SIP account screen with EXTRA_PROVISIONING
		// set to "true".
		Intent account = click(provisioning, 1);
		assertEquals(SipAccountActivity.class.getName(), account.getComponent().getClassName());
		assertEquals("true", account.getStringExtra(SipAccountActivity.EXTRA_PROVISIONING));

		// Once the company state is removed, the same button opens the plain SIP settings instead,
		// and their account entry passes no provisioning extra.
		IxoundApplication.getPrefs().edit().remove(COMPANY_STATE).commit();
		button(HomeFragment.SIP_BUTTON);
		account = click(prefs(next(), SipPrefFragment.class), 0);
		assertEquals(SipAccountActivity.class.getName(), account.getComponent().getClassName());
		assertNull(account.getStringExtra(SipAccountActivity.EXTRA_PROVISIONING));

		button(HomeFragment.SKYPE_BUTTON);
		assertEquals(activity.getString(R.string.prefs_skype_signed_in),
				prefs(next(), SkypeAccountPrefFragment.class).findPreference("skype_state").getSummary());

		notif(2, "Update");
		assertTrue(activity.findViewById(R.id.homeRecentLayout) != null);
		tap("Update");
		// Home is paused while entries 0 and 1 of the system settings are clicked; after resume
		// the recents layout and the notifications must be gone, and a new type 2 notification
		// must stay hidden.
		home.pause();
		PreferenceFragment system = prefs(next(), SystemPrefFragment.class);
		click(system, 0);
		click(system, 1);
		home.resume();
		idle();
		assertNull(activity.findViewById(R.id.homeRecentLayout));
		assertTrue(notifTexts().isEmpty());
		notif(2, "Update");
		assertTrue(notifTexts().isEmpty());
	}
}
