/*
 * Resolves one username or phone number to a display name off the main thread, then reports it as
 * an NVXEvent.RematchEvent on the EventBus. For a phone number it tries the device phone lookup
 * first, then the network contact table through NetworkContactManager.matchingWhere. Anything else
 * is looked up by username in the app's contact table. The fields carry the results from
 * doInBackground to onPostExecute. An event is posted for every run, with empty strings when
 * nothing matched.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import de.greenrobot.event.EventBus;

public class RematchOneTask extends AsyncTask<String, Void, Boolean> {

    private String mUsername;
    private String mMatching;
    private String mType;
    private String mUid;

	private static final String[] READ_CONTACTS_PROJECTION = {
		"_id",
		"displayname"            
	};
	private static final int CONTACT_DISPLAYNAME_INDEX = 1;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean match = false;
            Cursor cursor;
            // Stays "LOCAL" unless the network contact step is the one that matches.
            mType = "LOCAL";
            if (params.length > 0) {
            	mUsername = params[0];
            	// An empty username ends the lookup early, which leads to an all-empty event.
            	if (NVXUtils.stringEmpty(mUsername)) {
            		return false;
            	}
            	if (NVXPhoneUtils.getDefault().isExternDialPlan()) {
            		// The rewritten value replaces mUsername, so it is also what the event reports
            		// as username.
            		mUsername = NVXPhoneUtils.getDefault().e164replussed(mUsername);
            	}
            	ContentResolver resolver = IxoundApplication.getInstance().getContentResolver();
            	if (NVXPhoneUtils.isPhoneNumber(mUsername)){
            		// looking for phone number, first try in local database
            		String phone = PhoneNumberUtils.stripSeparators(mUsername);
            		// A null lookup URI skips the device step and goes straight to the network
            		// contacts.
            		Uri lookupUri = NVXUtils.contentPhoneLookupUri(phone); 
            		if (lookupUri != null) {
            			cursor = resolver.query(lookupUri, new String [] {"display_name" }, null , null , null );
            			if (cursor != null) {
            				if (cursor.moveToFirst()) { 
            					int nameIndex = cursor.getColumnIndexOrThrow("display_name");
            					mMatching = cursor.getString(nameIndex);
            					match = true;
            				}
            				cursor.close();
            			}
            		}
            		// The if(!match) doesn't represent a alternative case, it represent a step who need to be done if previous
            		// one haven't find matching or had any success.
            		if (!match) {
	            		// Passes mUsername, not the stripped phone, since matchingWhere strips
	            		// separators itself.
	            		cursor = resolver.query(IxoundContract.NetworkContacts.CONTENT_URI, NetworkContactManager.matchingProjectionMap, NetworkContactManager.matchingWhere(mUsername), null, null);
	            		// A null cursor means the query failed
	            		if (cursor != null ) {
	            			if ( cursor.moveToFirst() ) { 
		            			int idx = cursor.getColumnIndex("firstname");
		            			String pFirst = cursor.getString(idx);
		            			idx = cursor.getColumnIndex("lastname");
		            			String pLast = cursor.getString(idx);
		            			// Only the first matching row is used; a row with no first or last
		            			// name yields "" and counts as no match.
		            			mMatching = NetworkContactManager.compositeName(pFirst, pLast); 
		            			if (!NVXUtils.stringEmpty(mMatching)) {
		            				match = true;
		            				idx = cursor.getColumnIndex("UID");
		            				mUid = cursor.getString(idx);
		            				mType = "NetworkContactManager";
		            			}
	            			}
	            			cursor.close();
	            		}
            		}
                } else {
                	// default alternative is to look into contact table to perform match
                	String where = "username LIKE ?";
                	String[] whereArgs = new String[] { String.valueOf(mUsername) };
                	cursor = resolver.query(IxoundContract.Contacts.CONTENT_URI, READ_CONTACTS_PROJECTION, where, whereArgs, null);
                	if (cursor != null) {
                		if (cursor.moveToFirst()) {
                			mMatching = cursor.getString(CONTACT_DISPLAYNAME_INDEX);
                			match = true;
                		}
                		cursor.close();
                	}
                }
            	return match;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
           	// An event is posted even on failure, so listeners always get an answer. On a local
           	// match uid stays null, because only the network step sets mUid.
           	NVXEvent.RematchEvent pEvent = new NVXEvent.RematchEvent();
           	
            if (result) {
            	pEvent.username = mUsername;
            	pEvent.rematchname = mMatching;
            	pEvent.uid = mUid;
            	pEvent.type = mType;
            } else {
            	pEvent.username = "";
            	pEvent.rematchname = "";
            	pEvent.uid = "";
            	pEvent.type = "";
            }
            EventBus.getDefault().post(pEvent);
        }
}
