/*
 * Shows the three newest recent calls under the home screen, read from the IxoundContract recents
 * provider through a CursorLoader sorted by timestamp descending. onActivityCreated creates the
 * adapter without a cursor and starts the loader; the loader callbacks then swap cursors into the
 * adapter, which formats each row and caps the count at three. Tapping a row places a call through
 * LemonDataExchange chosen by the row's voip value. The index constants must match the column
 * positions in RECENT_PROJECTION.
 */
package com.lanvalio.ixound;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

public class HomeRecentsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "HRF";
    private HomeRecentsAdapter mAdapter;

    /**
     * Positions within RECENT_PROJECTION; rematch at position 4 has no constant. Reordering the
     * projection requires changing these.
     */
    private static final int RECENT_USERNAME_INDEX = 1;
    private static final int RECENT_DISPLAYNAME_INDEX = 2;
    private static final int RECENT_REMATCHNAME_INDEX = 3;
    private static final int RECENT_VOIP_INDEX = 5;
    private static final int RECENT_DIRECTION_INDEX = 6;
    private static final int RECENT_TIMESTAMP_INDEX = 7;
    private static final int RECENT_NUMBER_INDEX = 8;
    
    /**
     * Includes _id, which CursorAdapter requires.
     */
    private static final String[] RECENT_PROJECTION = new String[] {
    	"_id",
    	"username",
    	"displayname",
    	"rematchname",
        "rematch",
        "voip",
        "direction",
        "timestamp",
        "number"
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the list adapter connect data
        // and back to the views that display them.
        mAdapter = new HomeRecentsAdapter(getActivity(),
        		R.layout.home_recents_list_row, 
                null);
        setListAdapter(mAdapter);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            loaderManager.initLoader(0, null, this);
        }
        
        // Replaces the default divider with a 1-pixel line in the recents divider colour.
        ListView listview = getListView();
        if (listview != null) {
            ColorDrawable divider = new ColorDrawable(
                    getResources().getColor(R.color.recents_list_divider_color));
            listview.setDivider(divider);
            listview.setDividerHeight(1);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i(TAG, "cell " + position);

        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            // On a cursor adapter getItem returns the shared cursor moved to that position, so the
            // reads below must happen right away.
            Cursor cursor = (Cursor) adapter.getItem(position);
            String voip = cursor.getString(RECENT_VOIP_INDEX);
            String username = cursor.getString(RECENT_USERNAME_INDEX);
            String name = cursor.getString(RECENT_REMATCHNAME_INDEX);
            // The name prefers rematchname and falls back to displayname when it is empty.
            if (NVXUtils.stringEmpty(name)) {
                name = cursor.getString(RECENT_DISPLAYNAME_INDEX);
            }

            // "skype" calls through Skype, "sip" through SIP, and any other value, null included,
            // through makeCall with false.
            if (NVXUtils.safeEquals(voip, "skype")) {
                LemonDataExchange.getDefault().makeSkypeCall(username, name);
            } else if (NVXUtils.safeEquals(voip, "sip")) {
                LemonDataExchange.getDefault().makeSipCall(username, name,
                        LemonDataExchange.DialType.CALL_LIST);
            } else {
                LemonDataExchange.getDefault().makeCall(username, name, false,
                        LemonDataExchange.DialType.CALL_LIST);
            }
        }
    }

    /**
     * Redraws the rows from the current cursor without running a new query.
     */
    public void reloadData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds recents rows into home_recents_list_row, which ResourceCursorAdapter inflates for new
     * rows.
     */
    private class HomeRecentsAdapter extends ResourceCursorAdapter {

        public HomeRecentsAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Big text is the best available name; small text is the username, reformatted when it
            // looks like a phone number.
            String bigField = cursor.getString(RECENT_REMATCHNAME_INDEX);
            if (NVXUtils.stringEmpty(bigField)) {
                bigField = cursor.getString(RECENT_DISPLAYNAME_INDEX);
            }

            String smallField = cursor.getString(RECENT_USERNAME_INDEX);
            boolean isNumber = NVXPhoneUtils.isPhoneNumber(smallField);
            if (isNumber) {
                String phoneNumber = PhoneNumberUtils.stripSeparators(smallField);
                // For the "aa" flavour the stored e164_support preference chooses format over
                // national conversion; every other flavour uses national conversion.
                if (Configurator.productFlavor("aa")) {
                    boolean enableE164 = NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(
                            ":system:/ep/sip/e164_support", ""));
                    if(enableE164) {
                        smallField = NVXPhoneUtils.getDefault().format(phoneNumber);
                    } else {
                        smallField = NVXPhoneUtils.getDefault().convert(phoneNumber,
                                NVXPhoneUtils.convertType.NATIONAL, false);
                    }
                } else {
                    smallField = NVXPhoneUtils.getDefault().convert(phoneNumber,
                            NVXPhoneUtils.convertType.NATIONAL, false);
                }
            }

            // With no name at all the username moves to the big field and the small field shows
            // unknown_capitalized.
            if (NVXUtils.stringEmpty(bigField)) {
                bigField = smallField;
                smallField = getResources().getString(
                        R.string.unknown_capitalized);
            }

            String voip = cursor.getString(RECENT_VOIP_INDEX);
            // Skype rows get a prefix, e.g. user1 becomes "skype: user1"; as this runs after the
            // swap above, a nameless Skype row shows the prefix before the unknown text.
            if (NVXUtils.safeEquals(voip, "skype")) {
                smallField = voip + ": " + smallField;
            }

            TextView textViewBig = (TextView) view
                    .findViewById(R.id.RecentsListBigField);
            textViewBig.setText(bigField);

            TextView textViewSmall = (TextView) view
                    .findViewById(R.id.RecentsListSmallField);
            textViewSmall.setText(smallField);

            // The number column holds a repeat count; only counts above 1 are shown, e.g. 3 as
            // "(3)".
            int repeatCount = cursor.getInt(RECENT_NUMBER_INDEX);
            TextView textViewRepeat = (TextView) view
                    .findViewById(R.id.RecentsListRepeatField);
            if (repeatCount > 1) {
                textViewRepeat.setText("(" + repeatCount + ")");
            } else {
                textViewRepeat.setText("");
            }

            long datetime = cursor.getLong(RECENT_TIMESTAMP_INDEX);
            // Stored in seconds and scaled to milliseconds for getDate, e.g. 1000 becomes 1000000.
            datetime *= 1000;

            TextView textViewDate = (TextView) view
                    .findViewById(R.id.RecentsListDateField);
            textViewDate.setText(NVXUtils.getDate(datetime));

            /*
             * the direction: 1 received, 2 missed, anything else outgoing
             */
            int type = cursor.getInt(RECENT_DIRECTION_INDEX);
            if (type == IxoundContract.Recents.DIRECTION_INCOMING) {
            	ImageView image = (ImageView) view.findViewById(R.id.dir_icon);
                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_recents_in));
            } else if (type == IxoundContract.Recents.DIRECTION_MISSED) {
            	ImageView image = (ImageView) view.findViewById(R.id.dir_icon);
                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_recents_missed));
            } else {
            	ImageView image = (ImageView) view.findViewById(R.id.dir_icon);
                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_recents_out));
            }
        }

        /**
         * Caps the list at three rows however many the cursor holds; with the newest-first sort
         * these are the three latest calls.
         */
        @Override
        public int getCount() {
            int count = super.getCount();
            if (count > 3) {
                count = 3;
            }
            return count;
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection, so every recents row is queried; the three-row limit comes only from
		// getCount.
		return new CursorLoader(
            getActivity(),
            IxoundContract.Recents.CONTENT_URI,
            RECENT_PROJECTION,
            null,
            null,
            "timestamp DESC"
        );
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open; closing it is up to the loader that owns it.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor, so the list stops
		// reading it.
		mAdapter.swapCursor(null);
	}
}
