/*
 * Lists sipproviders rows through loader 0. The style chooses the query, how rows are drawn and
 * whether SipProviderTask runs, and a tap pushes SipWizardFragment on the back stack. Style and
 * template names come from the setters before the fragment is added, and are carried through a
 * recreate by the saved state.
 */
package com.lanvalio.ixound.sip;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;
import com.lanvalio.ixound.SipWizardFragment;
import com.lanvalio.ixound.lemon.SipProviderTask;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import java.util.ArrayList;

/**
 * List of sipproviders rows. Styles 0 (accounts) and 1 (sign-in) show the SIP accounts, the rows
 * with a login. Styles 3 (new account), 4 (provisioning) and 5 (cache template) show the provider
 * templates, the rows without a login, narrowed to the comma-separated template names when some
 * are given; they also fetch the provider list. A tap opens SipWizardFragment on the row.
 */
public class SipAccountListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "SipList";

	/**
	 * Bundle keys for the style and template names, written in onSaveInstanceState and read back
	 * in onCreate.
	 */
	private static final String STATE_STYLE = "style";
	private static final String STATE_TEMPLATE = "template";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	private static final String[] SIP_PROJECTION = {
		IxoundContract.SipProviders._ID,
		IxoundContract.SipProviders.COLUMN_NAME_NAME,
		IxoundContract.SipProviders.COLUMN_NAME_COUNTRY,
		IxoundContract.SipProviders.COLUMN_NAME_LOGIN,
		IxoundContract.SipProviders.COLUMN_NAME_DISPLAYNAME
	};
	/**
	 * Column positions in SIP_PROJECTION; bindView reads by position, so both must change
	 * together.
	 */
	private static final int SIP_NAME_INDEX = 1;
	private static final int SIP_COUNTRY_INDEX = 2;
	private static final int SIP_LOGIN_INDEX = 3;
	private static final int SIP_DISPLAYNAME_INDEX = 4;

	/**
	 * 0, the accounts view, unless setStyle or the saved state says otherwise.
	 */
	private int mStyle = 0;
	private String mMultiTemplate = "";
	private ResourceCursorAdapter mAdapter;

	/**
	 * Set before the fragment is added; kept across a recreate by onSaveInstanceState.
	 */
	public void setStyle(int style) {
		mStyle = style;
	}

	/**
	 * Comma-separated provider names, e.g. "Alpha,Beta"; empty shows every template.
	 */
	public void setMultiTemplate(String template) {
		mMultiTemplate = NVXUtils.string(template, "");
	}

	/**
	 * Styles 3 and above list the templates rather than the accounts.
	 */
	private boolean showsTemplates() {
		// Any value below 3, including 2, which is not named among the styles, lists the accounts.
		return mStyle >= 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A recreated fragment is rebuilt without the setters having been called, so only
			// these saved values restore the style and names.
			mStyle = savedInstanceState.getInt(STATE_STYLE, mStyle);
			mMultiTemplate = savedInstanceState.getString(STATE_TEMPLATE, mMultiTemplate);
		}
		// The task only rewrites the table when the list changed; the loader shows the new rows.
		if (showsTemplates()) {
			// Runs on every onCreate of a template style, including after a recreate.
			SipProviderTask.start();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_STYLE, mStyle);
		outState.putString(STATE_TEMPLATE, mMultiTemplate);
	}

	/**
	 * The adapter starts with no cursor; loader 0 supplies it and reloads when the table changes.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ResourceCursorAdapter(getActivity(), R.layout.sip_account_list_row, null, 0) {
			@Override
			public void bindView(View v, Context context, Cursor c) {
				String big;
				String small;
				if (showsTemplates()) {
					big = c.getString(SIP_NAME_INDEX);
					small = c.getString(SIP_COUNTRY_INDEX);
				} else {
					// An account shows its display name, else its login, above its provider.
					big = c.getString(SIP_DISPLAYNAME_INDEX);
					if (NVXUtils.stringEmpty(big)) {
						big = c.getString(SIP_LOGIN_INDEX);
					}
					small = c.getString(SIP_NAME_INDEX);
				}
				((TextView) v.findViewById(R.id.sip_row_name)).setText(big);
				((TextView) v.findViewById(R.id.sip_row_detail)).setText(small);
			}
		};
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "cell " + position + " row " + id);
		SipWizardFragment wizard = new SipWizardFragment();
		Bundle args = new Bundle();
		// The row's _id, which CursorAdapter takes from the _id column, the first in
		// SIP_PROJECTION.
		args.putLong(SipWizardFragment.ARG_ROW_ID, id);
		wizard.setArguments(args);
		// The back stack entry lets the wizard's Save pop back to this list.
		getFragmentManager().
		beginTransaction().
		replace(R.id.container, wizard, SipAccountActivity.SIP_WIZARD_TAG).
		addToBackStack(null).
		commit();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection;
		ArrayList<String> selectionArgs = new ArrayList<String>();
		if (showsTemplates()) {
			selection = "(" + IxoundContract.SipProviders.COLUMN_NAME_LOGIN + " IS NULL OR "
					+ IxoundContract.SipProviders.COLUMN_NAME_LOGIN + "=?)";
			// Arguments must follow the order of the placeholders: this "" first, then one name
			// per "?" in the IN list.
			selectionArgs.add("");
			// One parameter per template name, e.g. "Alpha, Beta" gives name IN (?,?).
			StringBuilder names = new StringBuilder();
			for (String name : mMultiTemplate.split(",")) {
				name = name.trim();
				// Blank pieces are skipped, so "Alpha,,Beta," still gives two names.
				if (name.length() > 0) {
					names.append(names.length() == 0 ? "?" : ",?");
					selectionArgs.add(name);
				}
			}
			// With no names the IN clause is left out and every template is listed.
			if (names.length() > 0) {
				selection += " AND " + IxoundContract.SipProviders.COLUMN_NAME_NAME + " IN (" + names + ")";
			}
		} else {
			// As in LemonDataExchange.sipAccountValue, this leaves out both empty and NULL logins,
			// so only accounts are listed.
			selection = IxoundContract.SipProviders.COLUMN_NAME_LOGIN + "<>?";
			selectionArgs.add("");
		}
		// CursorLoader watches the URI, so a row inserted by SipProviderTask or the wizard shows
		// up without a manual reload.
		return new CursorLoader(getActivity(), IxoundContract.SipProviders.CONTENT_URI, SIP_PROJECTION,
				selection, selectionArgs.toArray(new String[selectionArgs.size()]),
				IxoundContract.SipProviders.DEFAULT_SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
