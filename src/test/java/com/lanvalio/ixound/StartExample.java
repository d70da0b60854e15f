/*
 * Launches the app's launcher activity the way a home screen would, then reports what it shows.
 * start() registers the device contacts stub under the contacts authority and resolves the launch
 * intent from the package manager. It builds and sets up that activity, then pumps the main looper
 * for about a second so that posted work settles. Finally it walks the window's view tree,
 * printing visible non-empty texts, and renders the decor view into a PNG under target in the
 * working directory.
 */
package com.lanvalio.ixound;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.stubs.DeviceContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: resolves the launcher from the manifest's MAIN/LAUNCHER
 * intent and starts it under Robolectric, with the device contacts stand-in in place of Android's
 * contacts provider. Prints the texts the home screen shows and writes target/start.png.
 * Run with README's start command; the normal test run skips it (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Registered before the activity starts, so any contacts query the launcher makes at
		// startup reaches the stub instead of finding no provider.
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// The class comes from the resolved intent's component, so the example follows whatever
		// activity the manifest marks as MAIN/LAUNCHER; with no launch intent the getComponent()
		// call throws.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Twenty rounds of idling with 50 ms sleeps give roughly a second for background threads
		// to post results back to the main looper and for those results to be handled.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getName() + "; the home screen shows:");
		printTexts(root);
		// Sized to the decor view as laid out by setup(); drawing into it relies on the native
		// graphics mode declared on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("user.dir"), "target/start.png");
		// Creates the target directory when it is absent, so the output stream below can be
		// opened.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/**
	 * Depth-first walk in child order. A view that is not VISIBLE returns at once, which also
	 * skips its whole subtree, and empty texts are left out so only readable text is printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
