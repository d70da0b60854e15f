/*
 * Keeps every subclass registered on EventBus only between onResume and onPause, so a
 * ClearActivityEvent finishes just the activities that are resumed.
 */
package com.lanvalio.ixound;

import android.app.Activity;

import com.lanvalio.ixound.lemon.NVXEvent;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's activities: each one is on EventBus while resumed, so its onEvent handlers
 * are reached.
 */
public class NVXBaseActivity extends Activity {

	public void onEvent(NVXEvent.ClearActivityEvent event) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		// Paired with the register in onResume, so the activity is on the bus at most once and
		// never after it stops being shown.
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
}
