/*
 * Downloads a SIP provider list over HTTP from a URL kept in preferences, with a built-in default.
 * The SipProviders table is rebuilt from it only when the SHA-1 hash of the text differs from the
 * hash saved last time. The text is cut into brace-delimited objects by a regex, and Gson parses
 * each into a string map. Each enabled object's keys are mapped to column names and inserted as a
 * row. start() lazily creates one shared instance. onPostExecute saves the new hash after a
 * rebuild and clears that instance, since an AsyncTask object can execute only once.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SipProviderTask extends AsyncTask<Void, byte[], Boolean> {

	private static final String TAG = "SipProvider";

	/**
	 * JSON keys read from each provider object; doInBackground maps each to a column, e.g. TCP to
	 * "tcptransport" and MWI to "mwienabled".
	 */
	private static final String COUNTRY = "Country";
	private static final String DIALPLAN = "Dialplan";
	private static final String DOMAIN = "Domain";
	private static final String NAME = "Name";
	private static final String PREFIX = "Prefix";
	private static final String PROXY = "Proxy";
	private static final String TCP = "TCP";
	private static final String MWI = "MWI";
	private static final String USERAUTHNAME = "UserAuthName";
	private static final String AUTOUPDATENAT = "AutoUpdateNat";
	private static final String PROXY2 = "Proxy2";
	private static final String REGISTRAR = "Registrar";
	private static final String VOICEMAIL = "Voicemail";

	// disable and debug flags
	private static final String DISABLE = "Disable";
	private static final String DEBUG = "DEBUG";

	/**
	 * The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map of String to
	 * String rather than an untyped map.
	 */
	private final Type mapType = new TypeToken<Map<String, String>>() {
	}.getType();

	/**
	 * volatile together with the double-checked lock in getDefault makes a thread see either null
	 * or a fully built instance.
	 */
	private static volatile SipProviderTask defaultInstance = null;

	private static SipProviderTask getDefault() {
		if (defaultInstance == null) {
			synchronized (SipProviderTask.class) {
				if (defaultInstance == null) {
					defaultInstance = new SipProviderTask();
				}
			}
		}
		return defaultInstance;
	}

	public static void start() {
		final SipProviderTask task = getDefault();
		// Only a task not currently RUNNING is executed. Because onPostExecute nulls
		// defaultInstance, a call after completion gets a fresh PENDING instance.
		if (!task.getStatus().equals(Status.RUNNING)) {
			task.execute();
		}
	}

	/**
	 * Computed in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
	 * UI thread.
	 */
	private String hash;

	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute " + this);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean res = false;
		Log.i(TAG, "doInBackground " + this);
		String url = IxoundApplication.getPrefs().getString(":ixound:/sip/provider_url", "https://developer.example/data/ixound/android/providers.i18n");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try {
			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// process input stream
			StringBuilder text = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			String line;
			// readLine drops line breaks, so lines are joined with nothing between them; the hash
			// is taken over this joined text.
			while ((line = rd.readLine()) != null) {
				text.append(line);
			}
			String data = text.toString();
			// hash data
			this.hash = NVXUtils.sha1Hash(data);
			String oldhash = IxoundApplication.getPrefs().getString(
					":ixound:/sip/provider", "");
			// An unchanged hash leaves the table alone and res false, so onPostExecute does not
			// rewrite the stored hash.
			if (!NVXUtils.safeEquals(hash, oldhash)) {
				final ContentResolver cr = IxoundApplication.getInstance()
						.getContentResolver();
				// Every existing row is deleted first, so providers dropped from the list vanish
				// after the rebuild.
				cr.delete(IxoundContract.SipProviders.CONTENT_URI, null, null);
				// Matches a "{", then one or more characters other than "{", up to the first "}".
				// For example, [{"Name":"A"},{"Name":"B"}] yields two matches, one per flat
				// object.
				String patternStr = "\\{[^\\{]+\\}";
				Pattern pattern = Pattern.compile(patternStr);
				Matcher matcher = pattern.matcher(data);
				Gson gson = new Gson();
				// fetch entries
				while (matcher.find()) {
					ContentValues cv = new ContentValues();
					final Map<String, String> map = gson.fromJson(
							matcher.group(), mapType);
					// ignore disabled providers
					boolean disabled = NVXUtils.booleanValue(map.get(DISABLE));
					// A disabled object produces no row, so it is absent from the table after the
					// rebuild.
					if (disabled) {
						// debug flag is read but not used
						NVXUtils.booleanValue(map.get(DEBUG));
					} else {
						// prepare values
						String value;
						// A key missing from the object leaves its column out of cv rather than
						// putting null.
						value = map.get(COUNTRY);
						if (value != null) {
							cv.put("country", value);
						}
						value = map.get(DIALPLAN);
						if (value != null) {
							cv.put("dialplan", value);
						}
						value = map.get(DOMAIN);
						if (value != null) {
							cv.put("domain", value);
						}
						value = map.get(NAME);
						if (value != null) {
							cv.put("name", value);
						}
						value = map.get(PREFIX);
						if (value != null) {
							cv.put("prefix", value);
						}
						value = map.get(PROXY);
						if (value != null) {
							cv.put("proxy", value);
						}
						value = map.get(VOICEMAIL);
						if (value != null) {
							cv.put("voicemail", value);
						}
						value = map.get(TCP);
						if (value != null) {
							cv.put("tcptransport", value);
						}
						value = map.get(MWI);
						if (value != null) {
							cv.put("mwienabled", value);
						}
						value = map.get(USERAUTHNAME);
						if (value != null) {
							cv.put("authusername", value);
						}
						value = map.get(AUTOUPDATENAT);
						if (value != null) {
							cv.put("autoupdatenat", value);
						}
						value = map.get(PROXY2);
						if (value != null) {
							cv.put("proxy2", value);
						}
						value = map.get(REGISTRAR);
						if (value != null) {
							cv.put("registrar", value);
						}

						cr.insert(IxoundContract.SipProviders.CONTENT_URI, cv);
					}
				}
				// Set even when no object matched the pattern, in which case the table is left
				// empty and the hash is still saved.
				res = true;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Releases the client's connections whether the request succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		// A protocol or IO error is caught with res still false, so no hash is saved and the next
		// start() downloads and compares again.
		return res;
	}

	@Override
	protected void onProgressUpdate(byte[]... values) {

	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// --------------------------------
			// store the hash on success
			// --------------------------------
			SharedPreferences.Editor e = IxoundApplication.getPrefs().edit();
			e.putString(":ixound:/sip/provider", this.hash);
			e.commit();
		}
		// Cleared for both results, so the next start() always builds a new task.
		defaultInstance = null;
	}
}
