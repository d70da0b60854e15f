/*
 * Singleton that drives network contact synchronization and matching. It keeps a UTC time stamp of
 * the last sync in shared preferences and a busy flag that blocks a new sync while records are
 * still arriving. restartContactSynchro asks LemonDataExchange for the backend count. checkCount
 * compares that count with the local table on a worker thread, wipes the table and the stamp on
 * mismatch, then starts the sync on the main thread. Each incoming record goes through
 * updateNetworkContact, which hands it to a NetworkContactTask; the record flagged "save" stores
 * the stamp and clears the busy flag. matchingWhere builds the phone-number selection used by
 * RematchOneTask.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class NetworkContactManager {

	public static final String TAG = "NetworkContactManager";

	/**
	 * volatile is required by the double-checked locking in getDefault, so other threads never see
	 * a half-built instance.
	 */
	static private volatile NetworkContactManager defaultInstance = null;

	static private final String TIMESTAMPZ = "com.lanvalio.ixound.NetworkContactManager.TIMESTAMPZ";
	
	/**
	 * Format is fourteen digits plus a literal Z, in UTC, as in the default "19700101000000Z", the
	 * earliest value the formatter can produce.
	 */
	private String mTimeStampZ;
	/**
	 * Set by every updateNetworkContact call and cleared only by stopContactSynchro; while it is
	 * true, startContactSynchro and restartContactSynchro return without doing anything.
	 */
	private boolean mBusy;
	private SimpleDateFormat mFormatter;

	/**
	 * The matching projection is a user oriented projection that include all phone numbers. It is
	 * used in matching methods.
	 */
	public static final String [] matchingProjectionMap = {
			"_id",
			"UID",
			"firstname",
			"lastname",
			"phonenumber1",
			"phonenumber2",
			"phonenumber3",
			"phonenumber4", };
	
	public NetworkContactManager() {
		// Falls back to the epoch stamp when nothing has been stored yet.
		mTimeStampZ = IxoundApplication.getPrefs().getString(TIMESTAMPZ, "19700101000000Z");
	}

	static public NetworkContactManager getDefault() {
		if (defaultInstance == null) {
			synchronized (NetworkContactManager.class) {
				if (defaultInstance == null) {
					defaultInstance = new NetworkContactManager();
				}
			}
		}
		return defaultInstance;
	}

	public void setTimeStamp() {
		// The formatter is only touched on the main thread. A call from another thread reposts
		// itself there, so the stamp changes later, not by the time this method returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mTimeStampZ = getFormatter().format(new Date());
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setTimeStamp();
				}
			});
		}
	}
	
	public void persistTimeStamp() {
		// Storing the stamp is also what ends the busy state of a sync run.
		IxoundApplication.storeInSharedPreference(TIMESTAMPZ, mTimeStampZ);
		stopContactSynchro();
	}
	
	/**
	 * Resets both the field and the stored preference, so a restart after this also begins from
	 * the epoch value.
	 */
	public void clearTimeStamp() {
		mTimeStampZ = "19700101000000Z";
		IxoundApplication.storeInSharedPreference(TIMESTAMPZ, mTimeStampZ);
	}

	public String getTimeStamp() {
		return mTimeStampZ;
	}
	
	/**
	 * Lazy initialization of SimpleDateFormatter
	 */
	private SimpleDateFormat getFormatter() {
		if (mFormatter == null) {
			mFormatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return mFormatter;
	}

	/**
	 * Compares the local network contact count with the backend one; on mismatch all local
	 * network contacts are erased and the time stamp is cleared, then synchronization starts.
	 * 
	 * @param count backend network contact count
	 */
	public void checkCount(int count) {
		// Runs on its own thread because the provider count and delete calls block.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// First get android client side count result
				ContentResolver resolver = IxoundApplication.getInstance().getContentResolver();
				// The local count is got through update() with no values and "count(*)" as the
				// selection; its return value is taken as the number of local rows.
				int nTotalClientCount = resolver.update(IxoundContract.NetworkContacts.CONTENT_URI, null, "count(*)", null);
				Log.d(TAG, "NetworkContact count:" + nTotalClientCount);

				// E.g. backend 120 and local 118: every row is deleted and the stamp goes back to
				// the epoch value, so the next fetch rebuilds the whole table.
				if (nTotalClientCount != count) {
					Log.d(TAG, "NetworkContact count change, erase all");
					resolver.delete(IxoundContract.NetworkContacts.CONTENT_URI, null, null);
					clearTimeStamp();
				}			
				// The sync is started on the main thread whether or not the counts matched; it is
				// skipped there if a run is already busy.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						startContactSynchro();
					}});
			}
		}).start();
	}

	public void restartContactSynchro() {
		// Goes through the count request rather than straight to getNetworkContacts, so the table
		// can be checked first.
		if (mBusy) return;
		// a count + timestamp is necessary here
		LemonDataExchange.getDefault().getNetworkContactsCount();
	}
	
	public void startContactSynchro() {
		if (mBusy ) return;
		LemonDataExchange.getDefault().getNetworkContacts();
	}

	public void contactBusy() {
		mBusy = true;
	}

	public void stopContactSynchro() {
		mBusy = false;
	}
		
	public static String compositeName(String pFirstname, String pLastname) {
		// ("Ann", null) gives "Ann", (null, "Lee") gives " Lee" with a leading space, and two
		// nulls give "".
		String pComposite = "";
		if (pFirstname != null) {
			pComposite += pFirstname;
		}
		if (pLastname != null) {
			pComposite += " " + pLastname ;
		}
		return pComposite;
	}

	
	/**
	 * Map from backend label fields to UI labels
	 */
	public static String localizedLabel(String pLabel) {
		Resources res = IxoundApplication.getInstance().getResources();
		// Any other label, including "default" and null, maps to ldap_label_default.
		if (NVXUtils.safeEquals(pLabel, "mobile")) {
			return res.getString(R.string.ab_mobile);
		} else if (NVXUtils.safeEquals(pLabel, "home")) {
			return res.getString(R.string.ab_home);
		} else if (NVXUtils.safeEquals(pLabel, "work")) {
			return res.getString(R.string.ab_work);
		}
		return res.getString(R.string.ldap_label_default);
	}
	
	/**
	 * Update, Insert the network contact into the database
	 */
	public void updateNetworkContact(Map<String, String> pMap) {
		// Each record marks the run busy; only the record with a true "save" value clears it
		// again, through persistTimeStamp.
		contactBusy();
		
		String save = pMap.get("save");
		String uid = pMap.get("uid");
		String timestampz = pMap.get("modify_timestamp");
		String firstname = pMap.get("firstname");
		// Backend keys differ from column names: "sn" goes to lastname and "cn" to compositename.
		String lastname = pMap.get("sn");
		String composite = pMap.get("cn");
		String company = pMap.get("company");
		String cli = pMap.get("cli");
		String mobile = pMap.get("mobile");
		String homephone = pMap.get("home_phone");
		String telephonenumber = pMap.get("telephone_number");
		
		ContentValues values = new ContentValues();
		values.put("UID", uid);
		values.put("timestampz", timestampz);
		values.put("firstname", firstname);
		values.put("lastname", lastname);
		values.put("compositename", composite);
		values.put("companyname", company);
		// Slots are fixed: 1 is cli as "default", 2 mobile, 3 home and 4 work. An absent field is
		// left out of the values rather than written as null.
		if (cli != null) {
			values.put("phonelabel1", "default");
			cli = PhoneNumberUtils.stripSeparators(cli);
			values.put("phonenumber1", cli);
		}
		if (mobile != null) {
			values.put("phonelabel2", "mobile");
			mobile = PhoneNumberUtils.stripSeparators(mobile);
			values.put("phonenumber2", mobile);
		}
		if (homephone != null) {
			values.put("phonelabel3", "home");
			homephone = PhoneNumberUtils.stripSeparators(homephone);
			values.put("phonenumber3", homephone);
		}
		if (telephonenumber != null) {
			values.put("phonelabel4", "work");
			telephonenumber = PhoneNumberUtils.stripSeparators(telephonenumber);
			values.put("phonenumber4", telephonenumber);
		}
		
		// This flag marks the last record of the run. NetworkContactTask removes it before writing
		// the row and uses it to start a full rematch.
		if (NVXUtils.booleanValue(save)){
			// Use this to trigger rematch according to number at the end of this large transaction time.
			values.put("last_contact", "true");
		}
		Log.v(TAG, "update Network Contact Asynchronously");
		NetworkContactTask updateNetworkContact = new NetworkContactTask();
		// The write happens asynchronously, so persistTimeStamp below may run before this row is
		// stored.
		updateNetworkContact.execute(values);
		
		if (NVXUtils.booleanValue(save)){
			persistTimeStamp();
		}
		
	}
	
	/**
	 * Builds an OR clause over the four phone columns for each form of the number: as dialled
	 * without separators, national, strict E.164, E.164 without its first character, and the input
	 * without a leading '+'. E.g. "+4412345" also adds a test for "4412345" in every column.
	 */
	public static String matchingWhere(String pNumber) {
		String pClause;
		String pFiltered;
		
		// Every value passes through sqlLiteral, so quote characters in a number are escaped
		// inside the clause.
		pFiltered = PhoneNumberUtils.stripSeparators(pNumber);
		pClause = "";
		// First case : we want exact match
		pClause += "phonenumber1 = " + sqlLiteral(pFiltered);
		pClause += " OR phonenumber2 = " + sqlLiteral(pFiltered);
		pClause += " OR phonenumber3 = " + sqlLiteral(pFiltered);
		pClause += " OR phonenumber4 = " + sqlLiteral(pFiltered);
		String pNationalNumber = NVXPhoneUtils.getDefault().convert(pFiltered, NVXPhoneUtils.convertType.NATIONAL, true);
		// A converted form is added only when it differs from the stripped input, which keeps the
		// clause shorter.
		if (!NVXUtils.safeEquals(pFiltered, pNationalNumber)) {
			// if no change, no equals
			pClause += " OR phonenumber1 = " + sqlLiteral(pNationalNumber);
			pClause += " OR phonenumber2 = " + sqlLiteral(pNationalNumber);
			pClause += " OR phonenumber3 = " + sqlLiteral(pNationalNumber);
			pClause += " OR phonenumber4 = " + sqlLiteral(pNationalNumber);
		}
		String pInternationalNumber = NVXPhoneUtils.getDefault().convert(pFiltered, NVXPhoneUtils.convertType.E164STRICT, true);
		if (!NVXUtils.safeEquals(pFiltered, pInternationalNumber)) {
			// if no change, no equals
			pClause += " OR phonenumber1 = " + sqlLiteral(pInternationalNumber);
			pClause += " OR phonenumber2 = " + sqlLiteral(pInternationalNumber);
			pClause += " OR phonenumber3 = " + sqlLiteral(pInternationalNumber);
			pClause += " OR phonenumber4 = " + sqlLiteral(pInternationalNumber);
			// plus variation with no '+'
			String pUnPlussedNumber = pInternationalNumber.substring(1);
			pClause += " OR phonenumber1 = " + sqlLiteral(pUnPlussedNumber);
			pClause += " OR phonenumber2 = " + sqlLiteral(pUnPlussedNumber);
			pClause += " OR phonenumber3 = " + sqlLiteral(pUnPlussedNumber);
			pClause += " OR phonenumber4 = " + sqlLiteral(pUnPlussedNumber);
		}
		if (pFiltered.startsWith("+")) {
			String pUnPlussedNumber = pFiltered.substring(1);
			pClause += " OR phonenumber1 = " + sqlLiteral(pUnPlussedNumber);
			pClause += " OR phonenumber2 = " + sqlLiteral(pUnPlussedNumber);
			pClause += " OR phonenumber3 = " + sqlLiteral(pUnPlussedNumber);
			pClause += " OR phonenumber4 = " + sqlLiteral(pUnPlussedNumber);				
		}
		return pClause;
	}

	private static String sqlLiteral(String pValue) {
		// String.valueOf turns a null into the text "null", which is then quoted like any other
		// value.
		return DatabaseUtils.sqlEscapeString(String.valueOf(pValue));
	}
	
	/**
	 * Unlike matchingProjectionMap, this one also returns the four phone labels.
	 */
	public static final String [] fullProjectionMap = {
		"_id",
		"lastname",
		"firstname",
		"UID",
		"phonenumber1",
		"phonelabel1",
		"phonenumber2",
		"phonelabel2",
		"phonenumber3",
		"phonelabel3",
		"phonenumber4",
		"phonelabel4" };

}
