/*
 * Restricts settings to the four PreferenceFragment classes below. On newer Android,
 * PreferenceActivity refuses any fragment name that isValidFragment does not accept.
 */
package com.lanvalio.ixound.preferences;

import android.preference.PreferenceActivity;

/**
 * Settings: shows the one screen named by EXTRA_SHOW_FRAGMENT. Every caller also sends
 * EXTRA_NO_HEADERS, so no header list is built.
 */
public class MainPreference extends PreferenceActivity {

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return SystemPrefFragment.class.getName().equals(fragmentName)
				|| SipPrefFragment.class.getName().equals(fragmentName)
				|| ProvisioningPrefFragment.class.getName().equals(fragmentName)
				|| SkypeAccountPrefFragment.class.getName().equals(fragmentName);
	}
}
