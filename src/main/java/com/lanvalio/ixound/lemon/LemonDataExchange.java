/*
 * Wraps LemonEngine in one lazily built instance that the screens call for calls, engine commands
 * and the directory sync. Every placed call ends in placed, which records an outgoing recent,
 * stores the redial number and starts RematchTask. EventBus handlers keep notifCache and start the
 * directory sync on connection. getNetworkContactsCount hands the count to NetworkContactManager,
 * and getNetworkContacts then feeds it the changed entries.
 */
package com.lanvalio.ixound.lemon;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import lemon.engine.LemonEngine;

/**
 * The app's link to the Lemon telephony engine, the dock's SIP and Skype stack and its directory.
 * Calls and commands are handed on to the engine; cellular calls go to the phone's dialer. It
 * follows the engine's notifications in notifCache and, on connection, starts the directory
 * sync of NetworkContactManager. The context is taken from IxoundApplication at each use.
 */
public class LemonDataExchange {

	public static final String TAG = "LemonDataExchange";

	/**
	 * Where the number of a call was picked.
	 */
	public enum DialType {DIALER, CALL_LIST, ADDRESS_BOOK}

	/**
	 * Built once by getDefault; the lock and volatile together stop two threads from each making
	 * an instance, which would register two subscribers.
	 */
	static private volatile LemonDataExchange defaultInstance = null;

	/**
	 * The engine's home notifications, type code to text, kept from the HomeNotifEvent and
	 * RemoveHomeNotifEvent received, so HomeFragment can replay what it missed while paused.
	 */
	public static SparseArray<String> notifCache = new SparseArray<String>();

	/**
	 * The phone's dialer, set by TelephoneAppIconTask; null when there is none.
	 */
	public ResolveInfo telephoneAppInfo;

	private final LemonEngine mEngine;

	private LemonDataExchange() {
		mEngine = LemonEngine.getInstance();
		// Events posted before the first getDefault are not caught, which is why IxoundApplication
		// creates the instance at start.
		EventBus.getDefault().register(this);
	}

	static public LemonDataExchange getDefault() {
		if (defaultInstance == null) {
			synchronized (LemonDataExchange.class) {
				if (defaultInstance == null) {
					defaultInstance = new LemonDataExchange();
				}
			}
		}
		return defaultInstance;
	}

	public void onEvent(NVXEvent.HomeNotifEvent event) {
		// A second notification of the same type replaces the text, so the cache keeps one entry
		// per type.
		notifCache.put(event.type, event.text);
	}

	public void onEvent(NVXEvent.RemoveHomeNotifEvent event) {
		notifCache.remove(event.type);
	}

	/**
	 * The engine is connected: LDAP is on when it has a directory, and then the directory sync
	 * (count check, then entries) starts.
	 */
	public void onEvent(NVXEvent.onConnectEvent event) {
		Configurator.setOptionnalLdap(mEngine.hasDirectory());
		// Read right after the update above, so the sync starts only when Configurator reports
		// LDAP on after this connection.
		if (Configurator.isLdap()) {
			NetworkContactManager.getDefault().restartContactSynchro();
		}
	}

	// ------------------------------------------------------------------------------------ state

	public boolean isConnected() {
		return mEngine.isConnected();
	}

	public boolean hasSkype() {
		return mEngine.hasSkype();
	}

	/**
	 * True when Android's sticky dock state says the device sits in a dock.
	 */
	public boolean isDock() {
		// Passing a null receiver registers nothing and returns the current sticky dock intent, or
		// null when none has been broadcast.
		Intent dock = IxoundApplication.getInstance().registerReceiver(null,
				new IntentFilter(Intent.ACTION_DOCK_EVENT));
		// A missing extra defaults to UNDOCKED and so counts as not docked.
		return dock != null && dock.getIntExtra(Intent.EXTRA_DOCK_STATE,
				Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED;
	}

	/**
	 * True when a SIP account exists: a sipproviders row with a login (templates have none).
	 */
	public boolean hasSip() {
		return sipAccountValue(IxoundContract.SipProviders.COLUMN_NAME_LOGIN) != null;
	}

	public boolean isProvisioning() {
		// The same key as ProvisioningPrefFragment.COMPANY_STATE; a missing value reads as "" and
		// so as not provisioning.
		return !NVXUtils.stringEmpty(IxoundApplication.getPrefs().getString(
				":ixound:/provisioning/company_state", ""));
	}

	public boolean presentProvisioningWizard() {
		return !isProvisioning();
	}

	/**
	 * The given column of the first SIP account row, null when there is no account.
	 */
	private String sipAccountValue(String column) {
		String value = null;
		// login<>'' leaves out empty logins and, because a NULL comparison is never true in SQL,
		// NULL ones too. No order is given, so "first" is whichever account the provider returns
		// first.
		Cursor cursor = IxoundApplication.getInstance().getContentResolver().query(
				IxoundContract.SipProviders.CONTENT_URI, new String[] { column },
				IxoundContract.SipProviders.COLUMN_NAME_LOGIN + "<>?", new String[] { "" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = NVXUtils.string(cursor.getString(0), "");
			}
			cursor.close();
		}
		return value;
	}

	// ------------------------------------------------------------------------------------ calls

	/**
	 * An ordinary call: over the SIP account when there is one, else over the phone's dialer.
	 * direct is set for a call placed at once (long press); both place it the same way, as no
	 * choice is offered before an ordinary call.
	 */
	public void makeCall(String number, String displayname, boolean direct, DialType dialType) {
		// hasSip runs a provider query on each call, so a newly saved account takes effect on the
		// next call.
		if (hasSip()) {
			makeSipCall(number, displayname, dialType);
		} else {
			cellularCall(number, displayname);
		}
	}

	public void makeSipCall(String number, String displayname, DialType dialType) {
		// Converted once, so the engine and the recent get the same text.
		String dialled = dialable(number);
		mEngine.makeSipCall(dialled);
		placed(dialled, displayname, "sip");
	}

	public void makeSkypeCall(String username, String displayname) {
		String dialled = dialable(username);
		mEngine.makeSkypeCall(dialled);
		placed(dialled, displayname, "skype");
	}

	/**
	 * Hands the number to the phone's dialer (Intent.ACTION_CALL).
	 */
	public void makeCellularCall(String number, DialType dialType) {
		cellularCall(number, null);
	}

	private void cellularCall(String number, String displayname) {
		String dialled = dialable(number);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dialled, null));
		// Needed because the activity is started from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			IxoundApplication.getInstance().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No dialer for " + dialled);
			// Returning here means a call the dialer could not take leaves no recent and no redial
			// number.
			return;
		}
		placed(dialled, displayname, "gsm");
	}

	/**
	 * An ordinary number during a call: over SIP when there is an account, else cellular.
	 */
	public void makeInCallAction(String number, DialType dialType) {
		// No display name and neither channel flag, so the channel is chosen by hasSip.
		makeInCallAction(number, null, false, false, dialType);
	}

	/**
	 * Sends number to the engine, during a call, as the action CallManager.inCallAction names:
	 * 1 (forward) transfers the call to it (transferCall); 2 (contact) and 3 (keyboard), where
	 * the number is picked from the contacts or typed on the keypad, add a call to it (addCall),
	 * as does 0 when the in-call screen was opened with no action. sip and skype choose the
	 * channel; with neither it is an ordinary number.
	 */
	public void makeInCallAction(String number, String displayname, boolean sip, boolean skype,
			DialType dialType) {
		String voip;
		if (sip) {
			voip = "sip";
		} else if (skype) {
			voip = "skype";
		} else {
			voip = hasSip() ? "sip" : "gsm";
		}
		String dialled = dialable(number);
		// Only 1 transfers; every other value, including 0, 2 and 3, goes to addCall.
		if (CallManager.getDefault().inCallAction == 1) {
			mEngine.transferCall(dialled, voip);
		} else {
			mEngine.addCall(dialled, voip);
		}
		// The recent records the channel actually used, for example "gsm" when there is no SIP
		// account.
		placed(dialled, displayname, voip);
	}

	/**
	 * Calls the voicemail number of the SIP account; nothing without one.
	 */
	public void callVoicemail() {
		String voicemail = sipAccountValue(IxoundContract.SipProviders.COLUMN_NAME_VOICEMAIL);
		if (NVXUtils.stringEmpty(voicemail)) {
			Log.w(TAG, "No voicemail number");
			return;
		}
		// Always goes through SIP and makeSipCall, so the recent is recorded as "sip".
		makeSipCall(voicemail, null, DialType.DIALER);
	}

	/**
	 * A tap on a home notification: 1 calls voicemail, 3 asks the engine to reboot for the
	 * software update.
	 */
	public void presentNotified(int type) {
		// Every other type is ignored.
		if (type == 1) {
			callVoicemail();
		} else if (type == 3) {
			mEngine.presentNotified(type);
		}
	}

	private String dialable(String number) {
		// Strings that are not phone numbers, such as Skype names or SIP addresses, pass
		// unchanged; phone numbers are converted as landline numbers.
		if (NVXPhoneUtils.isPhoneNumber(number)) {
			return NVXPhoneUtils.getDefault().dialableNumber(number, NVXPhoneUtils.convertType.LANDLINE);
		}
		return number;
	}

	/**
	 * A placed call: an outgoing recent (merged by the provider with a repeat), the redial
	 * number (phone numbers only: a Skype name or SIP address leaves it as it was), and a
	 * rematch to name the new recent.
	 */
	private void placed(String number, String displayname, String voip) {
		ContentValues values = new ContentValues();
		values.put(IxoundContract.Recents.COLUMN_NAME_USERNAME, number);
		values.put(IxoundContract.Recents.COLUMN_NAME_DISPLAYNAME, NVXUtils.string(displayname, ""));
		values.put(IxoundContract.Recents.COLUMN_NAME_DIRECTION, IxoundContract.Recents.DIRECTION_OUTGOING);
		values.put(IxoundContract.Recents.COLUMN_NAME_VOIP, voip);
		IxoundApplication.getInstance().getContentResolver().insert(IxoundContract.Recents.CONTENT_URI, values);
		if (NVXPhoneUtils.isPhoneNumber(number)) {
			// Written with commit, so a redial right after sees this number.
			IxoundApplication.storeInSharedPreference("ixoundLastNumberRedial", number);
		}
		// Started after the insert, so the task finds the new recent.
		new RematchTask().execute();
	}

	// --------------------------------------------------------------------------- engine commands

	public void notifyDTMF(String digit) {
		mEngine.notifyDTMF(digit);
	}

	public void notifyBackDTMF() {
		mEngine.notifyBackDTMF();
	}

	public void deleteAllConversations() {
		mEngine.deleteAllConversations();
	}

	public void tetherUpdateFirmwareMenu() {
		mEngine.tetherUpdateFirmwareMenu();
	}

	/**
	 * Flips admin mode, held by the engine, and returns the new state.
	 */
	public boolean testToggleAdminMode() {
		return mEngine.testToggleAdminMode();
	}

	public void clearMissedCallsIndicator() {
		// Also posted so other subscribers hear of it; this instance's own handler removes the
		// same key again, which changes nothing.
		notifCache.remove(4);
		NVXEvent.RemoveHomeNotifEvent event = new NVXEvent.RemoveHomeNotifEvent();
		event.type = 4;
		EventBus.getDefault().post(event);
	}

	// -------------------------------------------------------------------------------- directory

	/**
	 * Hands the engine's directory count to the count check, which then starts the sync.
	 */
	public void getNetworkContactsCount() {
		NetworkContactManager.getDefault().checkCount(mEngine.getDirectoryCount());
	}

	/**
	 * Stamps the sync and hands each directory entry modified after the previous stamp to
	 * updateNetworkContact, the last one with "save" = "true" so the batch is saved. Stamps are
	 * yyyyMMddHHmmss'Z' texts, so they compare as strings.
	 */
	public void getNetworkContacts() {
		NetworkContactManager manager = NetworkContactManager.getDefault();
		// Must be read before setTimeStamp; read afterwards, it would be the new stamp and every
		// entry would be filtered out.
		String lastStamp = manager.getTimeStamp();
		manager.setTimeStamp();
		List<Map<String, String>> modified = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : mEngine.getDirectoryEntries()) {
			// The test is strictly greater, so an entry stamped exactly at the previous stamp is
			// skipped; a missing stamp becomes "", which never compares greater, so it is never
			// passed on.
			if (NVXUtils.string(entry.get("modify_timestamp"), "").compareTo(lastStamp) > 0) {
				modified.add(entry);
			}
		}
		for (int i = 0; i < modified.size(); i++) {
			Map<String, String> entry = modified.get(i);
			// With three changed entries, only the one at index 2 gets "save"; with none,
			// updateNetworkContact is never called and nothing is saved.
			if (i == modified.size() - 1) {
				entry.put("save", "true");
			}
			manager.updateNetworkContact(entry);
		}
	}

	/**
	 * The tables are about to be dropped (called from the provider's onUpgrade, while the
	 * database opens, so the provider is not used here): the directory stamp and the stored
	 * provider-list hash are cleared so both are fetched again.
	 */
	public void onUpdateSQL() {
		// Uses only NetworkContactManager and preferences, not the provider, since the database is
		// still opening.
		NetworkContactManager.getDefault().clearTimeStamp();
		IxoundApplication.getPrefs().edit().remove(":ixound:/sip/provider").commit();
	}
}
