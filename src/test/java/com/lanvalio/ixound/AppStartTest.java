/*
 * Robolectric start-up check of the launcher path. It stores one recent call, marks the engine as
 * connected and builds MainActivity from the package's launch intent. It then posts a
 * message-count notification over EventBus and polls the view tree under the container until the
 * recent's display name and the formatted notification appear.
 */
package com.lanvalio.ixound;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.provider.IxoundContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import lemon.engine.LemonEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		// The engine singleton and the notification cache are static, so without this reset state
		// from an earlier test could fill the home screen.
		LemonEngine.getInstance().reset();
		LemonDataExchange.notifCache.clear();
	}

	@Test
	public void launcherShowsHomeScreenWithRecentAndEngineNotification() throws Exception {
		ContentValues recent = new ContentValues();
		recent.put("username", "0123456789");
		recent.put("displayname", "Alice Martin");
		recent.put("voip", "sip");
		recent.put("direction", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(IxoundContract.Recents.CONTENT_URI, recent);
		LemonEngine.getInstance().setConnected(true);

		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// Proves the manifest's launcher entry resolves to MainActivity before the activity is
		// built from that same intent.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

		NVXEvent.HomeNotifEvent notif = new NVXEvent.HomeNotifEvent();
		notif.type = 1;
		notif.text = "3";
		EventBus.getDefault().post(notif);
		List<String> texts = new ArrayList<String>();
		// Polls up to 40 rounds of looper idle plus a 25 ms sleep, about one second, and stops
		// early once the name shows up, because the recents rows need more than one looper pass to
		// appear.
		for (int i = 0; i < 40 && !texts.contains("Alice Martin"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			// Cleared each round, so the list reflects only the latest view tree and not texts
			// from earlier passes.
			texts.clear();
			collectTexts(controller.get().findViewById(R.id.container), texts);
		}
		assertTrue(texts.toString(), texts.contains("Alice Martin"));
		// The expected string is the plural message resource formatted with 3, which matches the
		// "3" posted as the notification text.
		assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication()
				.getString(R.string.notification_you_have_messages, 3)));
		controller.pause().stop().destroy();
	}

	/**
	 * Depth-first walk that appends each TextView's text in child order and recurses into every
	 * ViewGroup.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
