/*
 * Builds the provisioning screen from XML, sets the company state as a summary and attaches to the
 * account entry an intent for SipAccountActivity in provisioning mode.
 */
package com.lanvalio.ixound.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;

/**
 * Provisioning settings: the company state, shown only (it is the value the trial check reads), and
 * an entry opening the SIP accounts in their provisioning style.
 */
public class ProvisioningPrefFragment extends PreferenceFragment {
	public final static String COMPANY_STATE = ":ixound:/provisioning/company_state";
	private final static String PROVISIONING_ACCOUNT = "provisioning_account";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_provisioning);
		// Read once, in onCreate; a change to the value while the screen is open does not update
		// it. The key must exist in the XML, or findPreference returns null.
		findPreference(COMPANY_STATE).setSummary(
				IxoundApplication.getPrefs().getString(COMPANY_STATE, ""));

		// SipAccountActivity reads its flags as string extras.
		Intent intent = new Intent(getActivity(), SipAccountActivity.class);
		// The string "true", not a boolean, since the activity reads a string extra.
		intent.putExtra(SipAccountActivity.EXTRA_PROVISIONING, "true");
		findPreference(PROVISIONING_ACCOUNT).setIntent(intent);
	}
}
