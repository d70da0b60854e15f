/*
 * Activity whose content is the provisioning preference fragment placed in a blank container,
 * titled with the provisioning settings title.
 */
package com.lanvalio.ixound.wizard;

import android.os.Bundle;

import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.preferences.ProvisioningPrefFragment;

/**
 * Provisioning wizard, shown while the company state is unset: its one step is the provisioning
 * settings.
 */
public class ProvisioningWizardActivity extends NVXBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.prefs_provisioning_title);
		setContentView(R.layout.activity_menu_blank);
		// Only on first creation: after a recreate the fragment manager restores the fragment, and
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.container, new ProvisioningPrefFragment()).commit();
		}
	}
}
