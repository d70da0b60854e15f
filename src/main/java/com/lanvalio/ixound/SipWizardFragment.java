/*
 * Edits one sipproviders row through the content resolver. onCreate copies the whole row into
 * mRow, onCreateView fills the fields from it, and onClick writes the fields back. isAccount, read
 * from mRow, decides between update and insert. mRow is loaded once and is not reread after a
 * save.
 */
package com.lanvalio.ixound;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

/**
 * Login, password and display name of a SIP account. Opened on a template (a sipproviders row
 * without a login), Save stores a new account row that copies the template's server fields; opened
 * on an account, Save updates that row. With no row, Save stores an account with no server fields.
 * A save with an empty login stores nothing, since a row without a login is a template.
 */
public class SipWizardFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "SipWizard";

	/**
	 * Fragment argument: the sipproviders row id (long) the wizard works on.
	 */
	public static final String ARG_ROW_ID = "com.lanvalio.ixound.sipwizard.ROW_ID";

	/**
	 * Every column of the row opened, empty when there is none.
	 */
	private ContentValues mRow = new ContentValues();
	/**
	 * Stays -1 when there are no arguments or no id, and then onCreate runs no query and mRow
	 * stays empty.
	 */
	private long mRowId = -1;

	private EditText mLogin;
	private EditText mPassword;
	private EditText mDisplayName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mRowId = args.getLong(ARG_ROW_ID, -1);
		}
		if (mRowId >= 0) {
			Uri uri = ContentUris.withAppendedId(IxoundContract.SipProviders.CONTENT_ID_URI_BASE, mRowId);
			Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
			if (c != null) {
				// An id with no row leaves mRow empty, so the wizard behaves as with no row: the
				// provider name is blank and Save inserts.
				if (c.moveToFirst()) {
					// Copies every column, _id included; the insert path in onClick removes _id
					// again.
					DatabaseUtils.cursorRowToContentValues(c, mRow);
				}
				c.close();
			}
		}
	}

	/**
	 * An account row has a login; a template row has none.
	 */
	private boolean isAccount() {
		return !NVXUtils.stringEmpty(mRow.getAsString(IxoundContract.SipProviders.COLUMN_NAME_LOGIN));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sip_wizard, container, false);
		((TextView) v.findViewById(R.id.sip_wizard_provider)).setText(
				mRow.getAsString(IxoundContract.SipProviders.COLUMN_NAME_NAME));
		mLogin = (EditText) v.findViewById(R.id.sip_wizard_login);
		mPassword = (EditText) v.findViewById(R.id.sip_wizard_password);
		mDisplayName = (EditText) v.findViewById(R.id.sip_wizard_displayname);
		// An account opens with its values; the views restore what was typed after a recreate.
		if (savedInstanceState == null && isAccount()) {
			mLogin.setText(mRow.getAsString(IxoundContract.SipProviders.COLUMN_NAME_LOGIN));
			mPassword.setText(mRow.getAsString(IxoundContract.SipProviders.COLUMN_NAME_PASSWORD));
			mDisplayName.setText(mRow.getAsString(IxoundContract.SipProviders.COLUMN_NAME_DISPLAYNAME));
		}
		v.findViewById(R.id.sip_wizard_save).setOnClickListener(this);
		return v;
	}

	/**
	 * Save: stores the account, then goes back to the list, or closes the screen when the wizard
	 * was opened on its own.
	 */
	@Override
	public void onClick(View v) {
		String login = mLogin.getText().toString().trim();
		// A login made only of spaces trims to empty, so nothing is stored and the screen stays
		// open.
		if (login.length() == 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(IxoundContract.SipProviders.COLUMN_NAME_LOGIN, login);
		// The password and display name are stored as typed, without trimming, and may be empty.
		cv.put(IxoundContract.SipProviders.COLUMN_NAME_PASSWORD, mPassword.getText().toString());
		cv.put(IxoundContract.SipProviders.COLUMN_NAME_DISPLAYNAME, mDisplayName.getText().toString());

		ContentResolver cr = getActivity().getContentResolver();
		if (isAccount()) {
			// Only the three typed columns change; the server columns of the account stay as they
			// were.
			cr.update(ContentUris.withAppendedId(IxoundContract.SipProviders.CONTENT_ID_URI_BASE, mRowId), cv, null, null);
		} else {
			// The template's server fields (proxy, domain, voicemail ...) go with the new account.
			ContentValues account = new ContentValues(mRow);
			// Without this the insert would carry the template's own id; the template row stays,
			// ready for further accounts.
			account.remove(IxoundContract.SipProviders._ID);
			// Applied after the copy, so the typed login replaces the template's empty one and the
			// new row counts as an account.
			account.putAll(cv);
			cr.insert(IxoundContract.SipProviders.CONTENT_URI, account);
		}
		Log.i(TAG, "saved " + login);

		FragmentManager fm = getFragmentManager();
		// When opened from SipAccountListFragment, which adds it to the back stack, popping
		// returns to the list.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			getActivity().finish();
		}
	}
}
