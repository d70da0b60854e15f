/*
 * Shows every row of the contacts table through loader 0 and a two-line cursor adapter. The source
 * spinner only moves the user elsewhere: picking another entry posts SelectContacts and snaps
 * back. A tap reads the Skype name from the row and hands it to LemonDataExchange, choosing a call
 * or an in-call action from CallManager.callActive.
 */
package com.lanvalio.ixound;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent.SelectContacts;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Skype contacts list (the contacts table), by display name with each contact's availability,
 * under ContactsFragment's source spinner. A tap places a Skype call to that contact, or during a
 * call sends it the in-call action.
 */
public class SkypeSimpleFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Order must match the *_INDEX constants below.
	 */
	private static final String[] SKYPE_PROJECTION = {
		IxoundContract.Contacts._ID,
		IxoundContract.Contacts.COLUMN_NAME_USERNAME,
		IxoundContract.Contacts.COLUMN_NAME_DISPLAYNAME,
		IxoundContract.Contacts.COLUMN_NAME_AVAILABILITY
	};
	/**
	 * Column positions in SKYPE_PROJECTION; reordering the projection without these breaks both
	 * bindView and onListItemClick.
	 */
	private static final int SKYPE_USERNAME_INDEX = 1;
	private static final int SKYPE_DISPLAYNAME_INDEX = 2;
	private static final int SKYPE_AVAILABILITY_INDEX = 3;

	private ResourceCursorAdapter mAdapter;
	private Spinner mSpinner;
	private int mSpinnerDefaultSelection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.skype_contacts_view, container, false);
		mSpinner = (Spinner) view.findViewById(R.id.spinner1);
		mSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, ContactsFragment.getSpinnerContacts()));
		// This list stands for the Skype entry, else the directory's
		List<String> values = Arrays.asList(ContactsFragment.getSpinnerContactValues());
		// For example, values {"LDAP","SKYPE"} give 1, and without "SKYPE" the position of "LDAP"
		// is used.
		mSpinnerDefaultSelection = values.contains("SKYPE") ? values.indexOf("SKYPE") : values.indexOf("LDAP");
		mSpinner.setSelection(mSpinnerDefaultSelection);
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// As in ContactsFragment: another source is posted, and the spinner snaps back
				if (i != mSpinnerDefaultSelection) {
					SelectContacts selectContacts = new SelectContacts();
					selectContacts.index = i;
					EventBus.getDefault().post(selectContacts);
					// Resetting fires onItemSelected again with the default index, which the test
					// above ignores, so this does not loop.
					mSpinner.setSelection(mSpinnerDefaultSelection);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indexed directly by the availability code of a contact row.
		final String[] availability = getResources().getStringArray(R.array.skype_availability);
		// Starts with no cursor and flags 0; the loader supplies and replaces the cursor.
		mAdapter = new ResourceCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, 0) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// A contact with no display name shows its Skype name
				String name = cursor.getString(SKYPE_DISPLAYNAME_INDEX);
				if (NVXUtils.stringEmpty(name)) {
					name = cursor.getString(SKYPE_USERNAME_INDEX);
				}
				((TextView) view.findViewById(android.R.id.text1)).setText(name);
				// Codes outside the SkypeContactState range show as the "none" state
				int state = cursor.getInt(SKYPE_AVAILABILITY_INDEX);
				if (state < 0 || state >= availability.length) {
					// SkypeContactStateNone must itself be a valid index of the availability
					// array, or the setText below fails.
					state = IxoundContract.Contacts.SkypeContactStateNone;
				}
				((TextView) view.findViewById(android.R.id.text2)).setText(availability[state]);
			}
		};
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's item is the list cursor moved to that position, so the reads below are for
		// the tapped row.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		if (cursor != null) {
			String username = cursor.getString(SKYPE_USERNAME_INDEX);
			String displayname = cursor.getString(SKYPE_DISPLAYNAME_INDEX);
			// During a call the Skype flag is set, so the channel is "skype"; whether the call is
			// transferred or added depends on CallManager.inCallAction.
			if (CallManager.callActive()) {
				LemonDataExchange.getDefault().makeInCallAction(username, displayname, false, true,
						LemonDataExchange.DialType.ADDRESS_BOOK);
			} else {
				LemonDataExchange.getDefault().makeSkypeCall(username, displayname);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// There is no selection, so every contacts row is loaded, sorted by the provider's default
		// order; CursorLoader reloads it when the table changes.
		return new CursorLoader(getActivity(), IxoundContract.Contacts.CONTENT_URI, SKYPE_PROJECTION,
				null, null, IxoundContract.Contacts.DEFAULT_SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader owns the cursors, so swapCursor is used rather than changeCursor, which would
		// close the old one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}
}
