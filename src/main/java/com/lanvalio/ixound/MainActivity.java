/*
 * Inflates the main layout and places HomeFragment in its container.
 */
package com.lanvalio.ixound;

import android.os.Bundle;

/**
 * The launcher: shows the home screen.
 */
public class MainActivity extends NVXBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// After a recreate the FragmentManager restores HomeFragment by itself; replacing it again
		// would swap the restored one for a fresh one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commit();
		}
	}
}
