/*
 * Shows the recent-calls table as a list loaded through a CursorLoader, newest first, and the
 * inner adapter binds each row into a name, a secondary line, a repeat count, a date and a
 * direction icon. Each row's call button carries a Holder tag that is refreshed on every bind, and
 * onClick reads it to place a SIP, cellular or Skype call, or an in-call action when a call is
 * already active. A tap opens a QuickView dialog filled from a network-contact lookup or from the
 * platform contacts provider. A long press dials directly, and the options menu deletes all
 * recents and conversations after confirmation.
 */
package com.lanvalio.ixound;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvalio.ixound.dialog.QuickView;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NetworkContactManager;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.provider.IxoundContract;

public class RecentsFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener,  View.OnClickListener{

	private static final String TAG = "Rcnt";
	/**
	 * Created in onActivityCreated, so it is null before that; reloadData checks for this.
	 */
	private RecentsAdapter mAdapter;

	/**
	 * Order must match the *_INDEX constants below; "number" is read as a repeat count, not a
	 * phone number.
	 */
	private static final String[] RECENT_PROJECTION = {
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

	/**
	 * Positions in RECENT_PROJECTION; reordering the projection means updating these together.
	 */
	private static final int RECENT_USERNAME_INDEX = 1;
	private static final int RECENT_DISPLAYNAME_INDEX = 2;
	private static final int RECENT_REMATCHNAME_INDEX = 3;
	private static final int RECENT_REMATCH_INDEX = 4;
	private static final int RECENT_VOIP_INDEX = 5;
	private static final int RECENT_DIRECTION_INDEX = 6;
	private static final int RECENT_TIMESTAMP_INDEX = 7;
	private static final int RECENT_NUMBER_INDEX = 8;

	/**
	 *
	 * Custom adapter used to provide suitable information in the ListView.
	 *
	 */
	private class RecentsAdapter extends ResourceCursorAdapter
	{			
		/**
		 * Flag 0 means the adapter registers no content observer and never requeries itself; new
		 * data arrives only through swapCursor from the loader callbacks.
		 */
		public RecentsAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c, 0);
		}
		
		/**
		 * Runs for each visible row, often with a recycled view, so every text, tag and enabled
		 * state is set on every path here; skipping one would leave values from another row on
		 * screen.
		 */
		@Override
		public void bindView(View v, Context ctxt, Cursor c)
		{
	        String username = c.getString(RECENT_USERNAME_INDEX);
	        String voip = c.getString(RECENT_VOIP_INDEX);
	            
	        // normal display
	        String displayname = c.getString(RECENT_REMATCHNAME_INDEX);
	        // A rematched contact name wins, and the stored display name is only the fallback;
	        // both may be empty, which is handled further down.
	        if(NVXUtils.stringEmpty(displayname)) {
	            displayname = c.getString(RECENT_DISPLAYNAME_INDEX);
	        }
	            
			View callButton = v.findViewById(R.id.recent_call_button);
	        callButton.setOnClickListener(RecentsFragment.this);
	        
	        /* Tag allows you to store additional information used later in button action */
			RecentsFragment.Holder callHolder = (RecentsFragment.Holder)callButton.getTag();
	        // A recycled row already has a Holder, which is updated in place so onClick always
	        // sees this row's values.
	        if (callHolder == null) {
	        	// The Holder gets the raw username before the display formatting below, so the
	        	// call button dials the stored value, not the formatted text.
	        	callHolder = new RecentsFragment.Holder(username, displayname, voip);
	        	callButton.setTag(callHolder);
	        }
	        else {
	            callHolder.username = username;
	            callHolder.displayname = displayname;
	            callHolder.voip = voip;
	        }

			// Both checks use the unformatted username, and the same values drive the enabled
			// state below.
			boolean isPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
			boolean isUri = NVXUtils.isUriValid(username);
			
	        if(isPhoneNumber) {
	        	// format number
	        	String reformatValue = PhoneNumberUtils.stripSeparators(username);
	    	    // For the "aa" flavor, a boolean preference string chooses full formatting through
	    	    // format(); if it is off, and for every other flavor, the number is converted to
	    	    // NATIONAL form.
	    	    if(Configurator.productFlavor("aa")) {
	    	        String properties = IxoundApplication.getPrefs().getString(":system:/ep/sip/e164_support", "");
	    	        if(NVXUtils.booleanValue(properties)) {
	    	        	username = NVXPhoneUtils.getDefault().format(reformatValue);
	    	        }
	    	        else {
	    	        	username = NVXPhoneUtils.getDefault().convert(reformatValue, NVXPhoneUtils.convertType.NATIONAL, false);
	    	        }
	            }
	    	    else {
	    			username = NVXPhoneUtils.getDefault().convert(reformatValue, NVXPhoneUtils.convertType.NATIONAL, false);
	    	    }
	        }

			View imageButton = callButton.findViewById(R.id.call_row_button_icon);
	        // Phone numbers and Skype entries are always callable, and other values are callable
	        // only if they are valid URIs. The button and its icon are both set on every path
	        // because rows are recycled.
	        if(!isPhoneNumber) {
	        	if(NVXUtils.safeEquals(voip, "skype")) {
	        		callButton.setEnabled(true);
	        		imageButton.setEnabled(true);
				}
	        	else if(!isUri) {
	        		callButton.setEnabled(false);
	        		imageButton.setEnabled(false);
				}
	        	else {
	        		callButton.setEnabled(true);
	        		imageButton.setEnabled(true);
				}
	        }
			else {
	    		callButton.setEnabled(true);
	    		imageButton.setEnabled(true);
			}
			
	        // With no name at all, the username moves to the big field and the small field shows
	        // the unknown label; for example, an empty name and username "0123" give big "0123"
	        // and small the unknown label.
	        if(NVXUtils.stringEmpty(displayname)) {
	        	displayname = username;
	        	username = RecentsFragment.this.getResources().getString(R.string.unknown_capitalized);
	        }            	
	        
            // This runs after the swap above, so a nameless Skype row shows "skype: " followed by
            // the unknown label.
            if(NVXUtils.safeEquals(voip, "skype")) {
                username = voip + ": " + username;
            }
	        
			TextView text = (TextView) v.findViewById(R.id.RecentsListBigField);
			text.setText(displayname);
			
			text = (TextView) v.findViewById(R.id.RecentsListSmallField);
			text.setText(username);
	        
	        // For example, a value of 3 shows "(3)", while 1 or 0 clears the field so a recycled
	        // row keeps no old count.
	        int repeat = c.getInt(RECENT_NUMBER_INDEX);
			text = (TextView) v.findViewById(R.id.RecentsListRepeatField);
	        if (repeat > 1) {
	        	text.setText("(" + repeat + ")");
	        } else {
	        	text.setText(""); // remove the string if 1 call only
			}
	        
	        // The column holds seconds and NVXUtils.getDate receives milliseconds; for example,
	        // 1,000 becomes 1,000,000.
	        long timestamp = c.getLong(RECENT_TIMESTAMP_INDEX) * 1000L;
	        text = (TextView) v.findViewById(R.id.RecentsListDateField);
	        text.setText(NVXUtils.getDate(timestamp));
        
        
			// direction: 1 = incoming, 2 = missed, otherwise outgoing
			int dir = c.getInt(RECENT_DIRECTION_INDEX);
			if (dir == IxoundContract.Recents.DIRECTION_INCOMING) {

				ImageView imageDir = (ImageView) v.findViewById(R.id.dir_icon);
				imageDir.setImageDrawable(RecentsFragment.this.getResources().getDrawable(
						R.drawable.ic_recents_in));

			} else if (dir == IxoundContract.Recents.DIRECTION_MISSED) {

				ImageView imageDir = (ImageView) v.findViewById(R.id.dir_icon);
				imageDir.setImageDrawable(RecentsFragment.this.getResources().getDrawable(
						R.drawable.ic_recents_missed));

			} else {

				ImageView imageDir = (ImageView) v.findViewById(R.id.dir_icon);
				imageDir.setImageDrawable(RecentsFragment.this.getResources().getDrawable(
						R.drawable.ic_recents_out));

			}
		}
		
	}
	
	/**
	 * Per-row call data stored as the call button's tag, rewritten by bindView and read by
	 * onClick.
	 */
	private class Holder {
		public Holder(String un, String dn, String v) {
			username = un;
			displayname = dn;
			voip = v;
		}
		
		String username;
		String displayname;
		String voip;
	}


	@Override
	public void onActivityCreated(Bundle icicle)
	{
		super.onActivityCreated(icicle);
		setHasOptionsMenu(true);
		// The adapter starts with no cursor, and the loader started below fills it through
		// onLoadFinished.
		mAdapter = new RecentsAdapter(getActivity(), R.layout.recents_list_row, null);
		setListAdapter(mAdapter);
		// Id 0 is the only loader here, and onCreateLoader ignores the id.
		getLoaderManager().initLoader(0, null, this);
		ListView listView = getListView();
		ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.recents_list_divider_color));
		
        listView.setBackgroundColor(getResources().getColor(R.color.background_color));
		listView.setDivider(color);
		listView.setDividerHeight(1);
		listView.setOnItemLongClickListener(this);

        // clear missed call indicator
        LemonDataExchange.getDefault().clearMissedCallsIndicator();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);

		// android.R.id.button1 serves as this item's id, and onOptionsItemSelected matches on it.
		MenuItem del = menu.add(Menu.NONE, android.R.id.button1, 0, R.string.menu_delete);
		del.setIcon(android.R.drawable.ic_menu_delete);
		del.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Capability flags start from the global SIP, Skype and cellular state and are narrowed by the
	 * kind of username. Contact details then come from a network contact by UID or from platform
	 * contacts matched by phone number, and both feed the QuickView.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.i(TAG, "cell " + position);

		boolean hasSip = LemonDataExchange.getDefault().hasSip();
		boolean hasSkype = LemonDataExchange.getDefault().hasSkype();
		boolean hasCellular = LemonDataExchange.getDefault().telephoneAppInfo != null;

		// CursorAdapter.getItem returns the adapter's own cursor moved to this position, so it is
		// read here but not closed.
		Cursor cursor = (Cursor)this.getListAdapter().getItem(position);
		String voip = cursor.getString(RECENT_VOIP_INDEX);
		QuickView dialog;
		Cursor quickViewCursor = null;
		Uri photoUri = null;

		// get information from cursor
		String username = cursor.getString(RECENT_USERNAME_INDEX);
		String name = cursor.getString(RECENT_REMATCHNAME_INDEX);
		String idString = cursor.getString(RECENT_REMATCH_INDEX);
		if(NVXUtils.stringEmpty(name)) {
			name = cursor.getString(RECENT_DISPLAYNAME_INDEX);
		}
		boolean isPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
		boolean isUri = NVXUtils.isUriValid(username);

		// A rematch id marks a network contact unless it is empty or one of the markers "M" or
		// "U"; the lookup uses it only when the username is a phone number.
		boolean networkContact = !NVXUtils.stringEmpty(idString) && !NVXUtils.safeEquals(idString, "M") && !NVXUtils.safeEquals(idString, "U");

		// For non-number rows no cursor or photo is fetched, so the dialog gets only the row's own
		// data.
		if(!isPhoneNumber) {
			hasCellular = false; // disable cellular for uri
			if(NVXUtils.safeEquals(voip, "skype"))
				hasSip = false; // hide lemon button
            else if(!isUri) {
            	hasSip = false; // hide lemon button
            }
		} else if(networkContact) {
			/*
			 * Network contact
			 */
			String where = "UID=?";
			ContentResolver r = getActivity().getContentResolver();
			// The UID-filtered network-contact cursor goes to fillWithNetworkContact below and is
			// closed there.
			quickViewCursor = r.query(IxoundContract.NetworkContacts.CONTENT_URI, 
					NetworkContactManager.fullProjectionMap, 
					where, new String[]{idString}, null);
		} else {
            /* Phone number */
    	    if(NVXPhoneUtils.getDefault().isExternDialPlan()) {
                // The rewritten username is also what dialog.recent receives below.
                username = NVXPhoneUtils.getDefault().e164replussed(username);
            }

	        ContentResolver cr = IxoundApplication.getInstance().getContentResolver();
	        // When no lookup URI can be built, no contact data is fetched and name keeps the value
	        // from the recents row.
	        Uri requestUri = NVXUtils.contentPhoneLookupUri(username);
	        if(requestUri != null) {
	        	Cursor cur = cr.query(
	        			requestUri,
	        			new String[]{
	        					ContactsContract.PhoneLookup.DISPLAY_NAME,
	        					ContactsContract.PhoneLookup.LOOKUP_KEY,
	        					ContactsContract.PhoneLookup.PHOTO_ID
	        			},
	        			null, null, null);
	        	
	        	if (cur!= null) {
	        		// Only the first matching contact is used, and its DISPLAY_NAME replaces the
	        		// name from the recents row.
	        		if (cur.moveToFirst()) {
	        			int nameIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
	        			name = cur.getString(nameIdx);
	
	        			int lookupIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);
	        			String lookupKey = cur.getString(lookupIdx);
	
	        			int photoIdIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID);
	        			long photoId = cur.getLong(photoIdIdx);
	        			photoUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI;
	        			if(photoUri != null) {
		        			Uri uri = Uri.withAppendedPath(photoUri, lookupKey);
		        			// The lookup key resolves to the current contact URI, whose numeric id
		        			// then selects that contact's phone rows from the Data table; a null
		        			// result skips the rest.
		        			photoUri = ContactsContract.Contacts.lookupContact(cr, uri);
		        			// From here photoUri holds the contact URI, not a photo URI; it is
		        			// kept for the dialog only when PHOTO_ID is nonzero and cleared below
		        			// otherwise.
		        			if(photoUri != null) {
		        				long contactId = ContentUris.parseId(photoUri);

		        				uri = ContactsContract.Data.CONTENT_URI;
	        					if(uri != null) {
	        						quickViewCursor = cr.query  (
		                					uri, 
		                					new String[]{
		                							ContactsContract.Data._ID,
		                							ContactsContract.CommonDataKinds.Phone.NUMBER,
		                							ContactsContract.CommonDataKinds.Phone.TYPE,
		                							ContactsContract.CommonDataKinds.Phone.LABEL}, 
		                					"contact_id=? AND mimetype='vnd.android.cursor.item/phone_v2'",
		                					new String[]{String.valueOf(contactId)},
		                					null);
						        	if(quickViewCursor != null) {
							        	// An empty phone result is closed and dropped, so the
							        	// dialog is never filled from an empty cursor.
							        	if(!quickViewCursor.moveToFirst()) {
						        			quickViewCursor.close();
						        			quickViewCursor = null;
							        	}
			        				}
		
									// no picture, return null to use default
					        		if (photoId == 0)
					        			photoUri = null;
	        					}
		        			}
	        			}
	        		}
	        		
	        		// Closed whenever the query returned a cursor, whether or not it had a row.
	        		cur.close();
	        	}
	        }
		}

		dialog = new QuickView(getActivity(), hasSip, hasSkype, hasCellular);

		if (quickViewCursor!= null) {
			if(networkContact) { 
				// filled network contact cursor
				dialog.fillWithNetworkContact(quickViewCursor);
			}
			else {
				// filled contact cursor
				dialog.fillWithContactCursor(quickViewCursor);
			}
			// The cursor is closed right after filling, so a fill method must read what it needs
			// during that call.
			quickViewCursor.close();
		}

		// The name passed here may be the contacts DISPLAY_NAME rather than the one stored with
		// the recent.
		dialog.recent(username, name, voip, photoUri);
	}


    /**
     * Dials the stored username through makeCall with the CALL_LIST type, but only for numbers or
     * URIs and only when no call is active; otherwise it returns false, reporting the press as not
     * consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean result = false;
    	Cursor cursor = (Cursor)this.getListAdapter().getItem(position);
        
        String username = cursor.getString(RECENT_USERNAME_INDEX);

        String name = cursor.getString(RECENT_REMATCHNAME_INDEX);
        if(NVXUtils.stringEmpty(name)) {
            name = cursor.getString(RECENT_DISPLAYNAME_INDEX);
        }
        
        boolean isPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
        boolean isUri = NVXUtils.isUriValid(username); 
        
        if (isUri || isPhoneNumber) {
        	if (!CallManager.callActive()) {
                LemonDataExchange.getDefault().makeCall(username, name, true, LemonDataExchange.DialType.CALL_LIST);
                result = true;
        	}
        }

        return result;	
    }

	/**
	 * Dispatches on the row's Holder: "sip" goes to makeSipCall, "skype" goes to makeSkypeCall,
	 * and any other voip value goes to makeCall. While a call is active, each becomes
	 * makeInCallAction instead, with its two flags set to (true, false) for SIP, (false, false)
	 * for cellular and (false, true) for Skype.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.recent_call_button)
		{
			RecentsFragment.Holder holder = (RecentsFragment.Holder)v.getTag();
			if(!NVXUtils.safeEquals(holder.voip, "skype")) {
				if(NVXUtils.safeEquals(holder.voip, "sip")) { // sip account
					if(CallManager.callActive()) {
						// Change sip call
						LemonDataExchange.getDefault().makeInCallAction(holder.username, holder.displayname, true, false, LemonDataExchange.DialType.CALL_LIST);
					}
					else {
						LemonDataExchange.getDefault().makeSipCall(holder.username, holder.displayname, LemonDataExchange.DialType.CALL_LIST);
					}
				}
				else { // cellular
			        if(CallManager.callActive())
			            // transfer if cellular capable
			            LemonDataExchange.getDefault().makeInCallAction(holder.username, holder.displayname, false, false, LemonDataExchange.DialType.CALL_LIST);
			        else
			            LemonDataExchange.getDefault().makeCall(holder.username, holder.displayname, false, LemonDataExchange.DialType.CALL_LIST);
				}
			}
			else { // skype
		        if(CallManager.callActive())
		            LemonDataExchange.getDefault().makeInCallAction(holder.username, holder.displayname, false, true, LemonDataExchange.DialType.CALL_LIST);
		        else
		            LemonDataExchange.getDefault().makeSkypeCall(holder.username, holder.displayname);
			}
		}
	}

	/**
	 * Redraws the rows from the current cursor without requerying, since fresh rows come through
	 * the loader; it does nothing before the adapter exists.
	 */
	public void reloadData()
	{
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
    	// No selection, so every recents row is loaded, newest first.
    	return new CursorLoader(getActivity(), 
    		IxoundContract.Recents.CONTENT_URI, 
    		RECENT_PROJECTION, 
    		null, null, 
    		"timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
    	// swapCursor does not close the old cursor; the loader owns and closes it.
    	mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    	// Drops the adapter's reference before the loader closes the cursor, so the list stops
    	// reading it.
    	mAdapter.swapCursor(null);
    }

    
	/**
	 * 
	 * Option menu: delete all recents.
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    
		switch (item.getItemId()) {
		case android.R.id.button1:
			if (getActivity() != null) {
				// Deletion runs only from the positive button; the negative button has no listener
				// and just dismisses the dialog.
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_recents)
					.setMessage(R.string.recents_clear_all)
					.setPositiveButton(R.string.Clear, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	// db change will reload recents list
	                		IxoundApplication.getInstance().getContentResolver().delete(IxoundContract.Recents.CONTENT_URI,
	                			null, null);

	                		// delete all conversations
	                		LemonDataExchange.getDefault().deleteAllConversations();
		                }
		            })
					.setNegativeButton(R.string.dismiss, null)
					.show();
			}
			// The item counts as handled even when no activity is attached and no dialog is shown.
			result = true;
			break;
		default: 
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
}
