/*
 * Inflates the system settings screen from prefs_system; the values are stored in the default
 * preferences.
 */
package com.lanvalio.ixound.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanvalio.ixound.R;

/**
 * System settings: the home screen options HomeFragment reads.
 */
public class SystemPrefFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_system);
	}
}
