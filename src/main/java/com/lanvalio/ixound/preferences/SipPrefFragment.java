/*
 * Inflates the SIP settings screen from prefs_sip and adds no code of its own.
 */
package com.lanvalio.ixound.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanvalio.ixound.R;

/**
 * SIP settings: an entry opening the SIP accounts.
 */
public class SipPrefFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_sip);
	}
}
