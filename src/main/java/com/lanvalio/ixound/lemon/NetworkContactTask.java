/*
 * Writes one network contact row on a background thread. The row is looked up by UID, updated in
 * place if found and inserted otherwise. Two control keys in the values, "images" and
 * "last_contact", are read and removed before the write. After a successful write of the record
 * flagged last_contact, onPostExecute starts a RematchTask with true.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.provider.IxoundContract;

public class NetworkContactTask extends AsyncTask<ContentValues, String, Boolean> {

    private static final String TAG = NetworkContactTask.class.getName();

    private String mUsername;
    
    private boolean requestImages;
    /**
     * Set only from the "last_contact" value of the current record, so it is true just for the
     * record that ends a sync run.
     */
    private boolean requestRematchAll; // new contact arriving rematch all.

    private static final String[] READ_NETWORK_CONTACT_PROJECTION = {
		"_id",
		"UID"            
	};

	/**
	 * Column positions in READ_NETWORK_CONTACT_PROJECTION; they must change together with that
	 * array.
	 */
	private static final int READ_NETWORK_CONTACT__ID = 0;
	private static final int READ_NETWORK_CONTACT_UID = 1;

        @Override
        protected Boolean doInBackground(ContentValues... params) {
            Cursor cursor;
            if (params.length > 0) {
            	ContentValues values = params[0];
            	Boolean images = values.getAsBoolean("images");
            	if (images != null) {
            		requestImages = images;
            	}
            	// "images" is removed even when absent, so it is never written with the row.
            	values.remove("images");
            	
            	Boolean lastContact = values.getAsBoolean("last_contact");
            	if (lastContact != null) {
            		requestRematchAll = lastContact;
            		values.remove("last_contact");
            	} else {
            		requestRematchAll = false;
            	}
            	
            	String pWhere = "UID=?";
            	// A missing UID becomes the text "null" as the selection argument, rather than a
            	// null argument.
            	String[] pWhereArgs = new String[] { String.valueOf(values.getAsString("UID")) };
            	Context context = IxoundApplication.getInstance();
            	cursor = context.getContentResolver().query(IxoundContract.NetworkContacts.CONTENT_URI, READ_NETWORK_CONTACT_PROJECTION, pWhere, pWhereArgs, null);

            	// No cursor means the query failed; an empty cursor means the contact is new
            	if (cursor == null) {
            		return false;
            	} else if (cursor.moveToFirst()) {
            		// Only the first row with this UID is updated, using its _id appended to
            		// CONTENT_ID_URI_BASE.
            		int id = cursor.getInt(READ_NETWORK_CONTACT__ID);
            		Log.v(TAG, "Update Contact");
            		Uri updateUri = Uri.parse(IxoundContract.NetworkContacts.CONTENT_ID_URI_BASE + Integer.toString(id));
            		context.getContentResolver().update(updateUri, values, null, null);
            	} else {
            		context.getContentResolver().insert(IxoundContract.NetworkContacts.CONTENT_URI, values);
            		Log.v(TAG, "add Contact");
            	}
            	cursor.close();
            	// True after either path; the result of update or insert is not checked.
            	return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (requestImages) {
                }
                if (requestRematchAll) {
                	RematchTask task = new RematchTask();
                	task.execute(true);
                }
            }
        }
}
