package lemon.engine;

import com.lanvalio.ixound.lemon.NVXEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * A plain stand-in for the Lemon telephony engine: the dock's SIP and Skype stack and its
 * directory, a host these machines lack. It places no real call. Each command it is sent is kept
 * as "name(arg1, arg2, ...)" (String.valueOf of each argument) in getCommands() and printed to
 * System.out. It holds only the state given through its own calls: connected, Skype signed in,
 * the directory entries (maps with uid, modify_timestamp, firstname, sn, cn, company, cli, mobile,
 * home_phone, telephone_number), admin mode, and a call in progress from a placed call until
 * endCall(). Its reports go out on EventBus as the engine's would: setConnected(true) posts
 * NVXEvent.onConnectEvent and endCall() posts NVXEvent.finishCallEvent.
 * LemonDataExchange creates and uses it; tests and tries steer and read it.
 */
public class LemonEngine {

	private static LemonEngine sInstance;

	private final List<String> mCommands = new ArrayList<String>();
	private final List<Map<String, String>> mDirectory = new ArrayList<Map<String, String>>();
	private boolean mConnected;
	private boolean mSkype;
	private boolean mCallInProgress;
	private boolean mAdminMode;

	public static synchronized LemonEngine getInstance() {
		if (sInstance == null) {
			sInstance = new LemonEngine();
		}
		return sInstance;
	}

	/**
	 * Back to the start state: not connected, no Skype, empty directory, no call, admin mode off,
	 * no command kept.
	 */
	public synchronized void reset() {
		mCommands.clear();
		mDirectory.clear();
		mConnected = false;
		mSkype = false;
		mCallInProgress = false;
		mAdminMode = false;
	}

	// ---------------------------------------------------------------- state given to the engine

	/**
	 * The engine's link to the dock came up (true) or went down. Coming up is reported with
	 * NVXEvent.onConnectEvent.
	 */
	public void setConnected(boolean connected) {
		synchronized (this) {
			mConnected = connected;
		}
		if (connected) {
			EventBus.getDefault().post(new NVXEvent.onConnectEvent());
		}
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	/**
	 * Skype signed in (true) or out.
	 */
	public synchronized void setSkype(boolean skype) {
		mSkype = skype;
	}

	public synchronized boolean hasSkype() {
		return mSkype;
	}

	/**
	 * Adds one entry to the directory; a copy of the map is kept.
	 */
	public synchronized void addDirectoryEntry(Map<String, String> entry) {
		mDirectory.add(new HashMap<String, String>(entry));
	}

	public synchronized boolean hasDirectory() {
		return !mDirectory.isEmpty();
	}

	public synchronized int getDirectoryCount() {
		return mDirectory.size();
	}

	/**
	 * Copies of the directory entries, in the order they were given.
	 */
	public synchronized List<Map<String, String>> getDirectoryEntries() {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : mDirectory) {
			entries.add(new HashMap<String, String>(entry));
		}
		return entries;
	}

	public synchronized boolean callInProgress() {
		return mCallInProgress;
	}

	/**
	 * The call in progress ended, reported with NVXEvent.finishCallEvent.
	 */
	public void endCall() {
		synchronized (this) {
			mCallInProgress = false;
		}
		EventBus.getDefault().post(new NVXEvent.finishCallEvent());
	}

	// ---------------------------------------------------------------- commands

	public synchronized List<String> getCommands() {
		return new ArrayList<String>(mCommands);
	}

	/**
	 * The last command sent, null when none.
	 */
	public synchronized String lastCommand() {
		return mCommands.isEmpty() ? null : mCommands.get(mCommands.size() - 1);
	}

	public synchronized void makeSipCall(String number) {
		record("makeSipCall", number);
		mCallInProgress = true;
	}

	public synchronized void makeSkypeCall(String username) {
		record("makeSkypeCall", username);
		mCallInProgress = true;
	}

	/**
	 * Transfers the call in progress to number over voip ("sip", "skype" or "gsm").
	 */
	public synchronized void transferCall(String number, String voip) {
		record("transferCall", number, voip);
	}

	/**
	 * Adds a second call to number over voip ("sip", "skype" or "gsm") beside the one in progress.
	 */
	public synchronized void addCall(String number, String voip) {
		record("addCall", number, voip);
		mCallInProgress = true;
	}

	/**
	 * A digit typed on the keypad outside a call.
	 */
	public synchronized void notifyDTMF(String digit) {
		record("notifyDTMF", digit);
	}

	/**
	 * The last typed digit was erased outside a call.
	 */
	public synchronized void notifyBackDTMF() {
		record("notifyBackDTMF");
	}

	public synchronized void deleteAllConversations() {
		record("deleteAllConversations");
	}

	public synchronized void tetherUpdateFirmwareMenu() {
		record("tetherUpdateFirmwareMenu");
	}

	/**
	 * Carries out what the home notification of this type offers (3: reboot for the software
	 * update).
	 */
	public synchronized void presentNotified(int type) {
		record("presentNotified", type);
	}

	/**
	 * Flips admin mode and answers the new state.
	 */
	public synchronized boolean testToggleAdminMode() {
		record("testToggleAdminMode");
		mAdminMode = !mAdminMode;
		return mAdminMode;
	}

	private void record(String name, Object... args) {
		StringBuilder command = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				command.append(", ");
			}
			command.append(String.valueOf(args[i]));
		}
		command.append(')');
		mCommands.add(command.toString());
		System.out.println("LemonEngine: " + command);
	}
}
