/*
 * Builds the Skype account screen from XML and shows the sign-in state as the summary of one
 * entry.
 */
package com.lanvalio.ixound.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

/**
 * Skype account settings: whether Skype is signed in.
 */
public class SkypeAccountPrefFragment extends PreferenceFragment {
	private final static String SKYPE_STATE = "skype_state";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_skype_account);
		// hasSkype is asked once, in onCreate, so a sign-in that happens while the screen is open
		// is not shown until it is reopened.
		findPreference(SKYPE_STATE).setSummary(LemonDataExchange.getDefault().hasSkype()
				? R.string.prefs_skype_signed_in : R.string.prefs_skype_signed_out);
	}
}
