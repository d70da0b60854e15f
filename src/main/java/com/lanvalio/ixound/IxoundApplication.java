/*
 * Starts the app and holds the one Application object that the rest of the code reaches through
 * getInstance and getPrefs. onCreate keeps this instance first, so that Configurator,
 * LemonDataExchange and the dialer lookup can already use the context and the preferences. The two
 * store helpers write one value each to the default preferences.
 */
package com.lanvalio.ixound;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.TelephoneAppIconTask;

/**
 * The application: loads the build flavor, links to the engine and looks for the phone's dialer
 * at start, and gives every part the app context and its default preferences.
 */
public class IxoundApplication extends Application {

	private static IxoundApplication sInstance;

	/**
	 * Null until onCreate has run, so getPrefs and the store helpers must not be called before
	 * then.
	 */
	public static IxoundApplication getInstance() {
		return sInstance;
	}

	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(sInstance);
	}

	public static void storeInSharedPreference(String key, String value) {
		// commit writes at once, so a read that follows sees the value; its boolean result is
		// dropped.
		getPrefs().edit().putString(key, value).commit();
	}

	public static void storeInSharedPreference(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the calls below, because each of them can reach the context or the
		// preferences through the static accessors.
		sInstance = this;
		Configurator.loadResources(this);
		// The engine is heard from the start, before any screen opens
		LemonDataExchange.getDefault();
		new TelephoneAppIconTask(this).execute();
	}
}
