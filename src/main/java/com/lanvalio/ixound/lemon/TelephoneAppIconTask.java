/*
 * Scans launcher activities in the background for the stock dialer activity or the Google dialer
 * activity and keeps the first one found. On the UI thread its ResolveInfo is then published to
 * LemonDataExchange's shared telephoneAppInfo field. When neither activity is present, that shared
 * field keeps its previous value.
 */
package com.lanvalio.ixound.lemon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.lanvalio.ixound.tools.NVXUtils;

import java.util.List;

public class TelephoneAppIconTask extends AsyncTask<Void, String, Boolean> {

	Context mContext;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on the UI
	 * thread.
	 */
	ResolveInfo mInfo;

	public TelephoneAppIconTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean found = false;
		// --------------------------------
		// query all applications
		// --------------------------------
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		// Restricts the query to activities that appear in the launcher.
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = mContext.getPackageManager();
		if (pm != null) {
			// --------------------------------
			// check all apps
			// --------------------------------
			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
			// Both names are checked for each entry, so whichever appears first in the returned
			// list wins and the loop stops there.
			for (ResolveInfo app : apps) {
				// Entries without activityInfo are skipped, since the name compared below lives
				// there.
				if (app.activityInfo != null) {
					// --------------------------------
					// check for stock app
					// --------------------------------
					if (NVXUtils.safeEquals(app.activityInfo.name,
							"com.android.contacts.activities.DialtactsActivity")) {
						mInfo = app;
						found = true;
						break;
					}
					// --------------------------------
					// check for google dialer app
					// --------------------------------
					else if (NVXUtils
							.safeEquals(
									app.activityInfo.name,
									"com.google.android.dialer.extensions.GoogleDialtactsActivity")) {
						mInfo = app;
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	@Override
	protected void onProgressUpdate(String... values) {

	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			LemonDataExchange.getDefault().telephoneAppInfo = this.mInfo;
		}
	}

}
