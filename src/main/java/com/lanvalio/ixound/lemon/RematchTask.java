/*
 * Walks the recents table newest first and records, for each entry, which contact its username
 * matches. A matched entry gets rematch "M" plus a display name from a system or app contact, or a
 * network contact's UID plus composed name. An entry with no match gets "U". Phone-number
 * usernames are looked up in system contacts and then in the network contacts table. Other
 * usernames are looked up in the app's contacts table. Entries whose rematch is not the empty
 * string are skipped unless the first parameter asks for a full pass.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

public class RematchTask extends AsyncTask<Boolean, byte[], Boolean> {

	private static final String TAG = RematchTask.class.getName();

	/**
	 * Indexes into READ_RECENTS_PROJECTION; they must stay in step with the order of that array.
	 */
	private static final int RECENT_ID_INDEX = 0;
	private static final int RECENT_USERNAME_INDEX = 1;
	private static final int RECENT_REMATCH_INDEX = 2;

	/**
	 * Index 1 of READ_CONTACTS_PROJECTION, the "displayname" column.
	 */
	private static final int CONTACT_DISPLAYNAME_INDEX = 1;

	private static final String[] READ_RECENTS_PROJECTION = new String[] {
			"_id", "username", "rematch" };

	private static final String[] READ_CONTACTS_PROJECTION = new String[] {
			"_id", "displayname" };

	@Override
	protected Boolean doInBackground(Boolean... params) {
		final long start = System.currentTimeMillis();
		try {
			// rematch all entries if requested
			boolean rematchAll = false;
			// The task may be executed with no arguments; rematchAll then stays false and only
			// entries not yet matched are processed.
			if (params.length > 0)
				rematchAll = params[0];

			boolean res = false;
			final ContentResolver cr = IxoundApplication.getInstance()
					.getContentResolver();

			// Newest entries come first, so the most recent calls are updated earliest in a long
			// pass.
			Cursor recentCur = cr.query(IxoundContract.Recents.CONTENT_URI,
					READ_RECENTS_PROJECTION, null, null,
					"timestamp DESC");
			if (recentCur != null) {
				// On an empty table moveToFirst fails and res stays false, so false means a null
				// cursor or no rows, not a failed lookup.
				if (recentCur.moveToFirst()) {
					while (!recentCur.isAfterLast()) {
						// fetch row info
						int rowId = recentCur.getInt(RECENT_ID_INDEX);
						String userName = recentCur
								.getString(RECENT_USERNAME_INDEX);
						String rematch = recentCur
								.getString(RECENT_REMATCH_INDEX);
						// uri of the recent entry to update
						final Uri rowUri = Uri
								.parse(IxoundContract.Recents.CONTENT_ID_URI_BASE
										+ Integer.toString(rowId));
						// prepare lookup of phone number
						if (!NVXUtils.stringEmpty(userName)) {
							// Phone numbers go through system and network contacts; anything else
							// is treated as a username for the app's own contacts.
							if (NVXPhoneUtils.isPhoneNumber(userName)) {
								// strip off separators and prepare for lookup
								String strippedUsername = PhoneNumberUtils
										.stripSeparators(userName);
								// With an external dial plan, the stripped number is passed
								// through e164replussed so the lookup uses that form.
								if (NVXPhoneUtils.getDefault()
										.isExternDialPlan()) {
									strippedUsername = NVXPhoneUtils
											.getDefault().e164replussed(
													strippedUsername);
								}
								// we only query system contacts if last match
								// was no contact name
								if (NVXUtils.safeEquals(rematch, "")
										|| rematchAll) {
									Uri lookupUri = NVXUtils
											.contentPhoneLookupUri(strippedUsername);
									// A null lookup URI leaves the row untouched, with no "U"
									// written.
									if (lookupUri != null) {
										final Cursor c = cr.query(lookupUri,
												new String[] { "display_name" },
												null, null, null);
										if (c != null) {
											// The finally closes c on every path, including an
											// exception thrown by any of the updates below.
											try {
												if (c.moveToFirst()) {
													String contactName = c
															.getString(c
																	.getColumnIndexOrThrow("display_name"));
													// update row
													ContentValues cv = new ContentValues();
													cv.put("rematch", "M");
													// fill name
													cv.put("rematchname",
															contactName);
													// update
													cr.update(rowUri, cv,
															null, null);
												} else {
													// Set only when a network contact yields a non-empty
													// composed name; it decides whether the row falls
													// through to "U".
													boolean didHit = false;
													// did not hit system
													// contacts, lookup LDAP
													Cursor ldapCur = cr
															.query(IxoundContract.NetworkContacts.CONTENT_URI,
																	NetworkContactManager.matchingProjectionMap,
																	NetworkContactManager
																			.matchingWhere(strippedUsername),
																	null, null);
													if (ldapCur != null) {
														if (ldapCur
																.moveToFirst()) {
															// get contact name
															String cname = NetworkContactManager
																	.compositeName(
																			ldapCur.getString(ldapCur
																					.getColumnIndex("firstname")),
																			ldapCur.getString(ldapCur
																					.getColumnIndex("lastname")));
															// A network row whose composed name is empty counts
															// as a miss and does not write its UID.
															if (!NVXUtils
																	.stringEmpty(cname)) {
																// On a hit, rematch holds the contact's UID instead
																// of "M". Being non-empty, the entry is skipped on
																// later passes unless rematchAll is set.
																didHit = true;
																// prepare uid
																String uid = ldapCur
																		.getString(ldapCur
																				.getColumnIndex("UID"));
																// set row
																ContentValues cv = new ContentValues();
																// set uid
																cv.put("rematch",
																		uid);
																// fill name
																cv.put("rematchname",
																		cname);
																// update
																cr.update(
																		rowUri,
																		cv,
																		null,
																		null);
															}
														}
														// release cursor
														ldapCur.close();
													}
													// check if we did hit
													if (!didHit) {
														// no contact so mark
														// as unknown
														ContentValues cv = new ContentValues();
														// The name is cleared as well, so a name left from
														// an earlier match does not survive a full pass that
														// now finds nothing.
														cv.put("rematch",
																"U");
														// reset name
														cv.put(
																"rematchname",
																"");
														// update
														cr.update(rowUri, cv,
																null, null);
													}
												}
											} finally {
												c.close();
											}
										}
									}
								}
							} else {
								// we only query contacts if last
								// match was no contact name
								if (NVXUtils.safeEquals(rematch, "")
										|| rematchAll) {
									// lookup by username
									final String where = "username LIKE "
											+ DatabaseUtils.sqlEscapeString(userName);
									// The username is quoted with sqlEscapeString and compared
									// with LIKE; only the first returned row is used.
									Cursor contactCursor = cr.query(
											IxoundContract.Contacts.CONTENT_URI,
											READ_CONTACTS_PROJECTION, where,
											null, null);
									if (contactCursor != null) {
										if (contactCursor.moveToFirst()) {
											// fetch contact name
											String contactName = contactCursor
													.getString(CONTACT_DISPLAYNAME_INDEX);
											// set row
											ContentValues cv = new ContentValues();
											cv.put("rematch", "M");
											// fill name
											cv.put("rematchname",
													contactName);
											// update
											cr.update(rowUri, cv, null, null);
										} else {
											// no contact so mark as unknown
											ContentValues cv = new ContentValues();
											// Only rematch is set on this path; rematchname keeps
											// whatever value the row already had.
											cv.put("rematch", "U");
											// update
											cr.update(rowUri, cv, null, null);
										}
										contactCursor.close();
									}
								}
							}
						}
						// next user
						recentCur.moveToNext();
					}
					// Reached only after the whole cursor has been walked, whatever each row's
					// outcome was.
					res = true;
				}
				recentCur.close();
			}
			return res;
		} finally {
			// Runs whether doInBackground returns or throws, so the elapsed time is logged in both
			// cases.
			final long spend = System.currentTimeMillis() - start;
			Log.d(TAG, "Rematch took: " + spend + " ms");
		}
	}

	@Override
	protected void onProgressUpdate(byte[]... values) {

	}

	@Override
	protected void onCancelled() {

	}

	/**
	 * All the work happens in doInBackground; nothing runs here on the UI thread for either
	 * result.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {

		}
	}
}
