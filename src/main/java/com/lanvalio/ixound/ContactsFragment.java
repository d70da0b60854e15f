/*
 * Lists device contacts that have a name and a phone number, alphabetically with sticky letter
 * headers, through a CursorLoader whose query is rebuilt from the action-bar search text. Tapping
 * a row resolves the contact by its lookup key, queries its phone rows and opens a QuickView. A
 * spinner, shown only when an LDAP or Skype source exists, posts a SelectContacts event with the
 * chosen index and then snaps back to the "CONTACT" entry. Spinner labels and values are parallel
 * static arrays cached across instances until resetContactSpinner clears them. onCreateView must
 * run before onActivityCreated, which uses the list view it sets.
 */
package com.lanvalio.ixound;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.lanvalio.ixound.dialog.QuickView;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent.SelectContacts;

import de.greenrobot.event.EventBus;

public class ContactsFragment extends Fragment implements OnQueryTextListener,
		LoaderCallbacks<Cursor>, OnActionExpandListener {
	
	private final String TAG = "Contacts Fragment";
	
	/**
	 * Column order must match the index constants below. Column 0 is _ID, which CursorAdapter
	 * requires for row ids.
	 */
	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME,
		Contacts.CONTACT_STATUS,
		Contacts.CONTACT_PRESENCE,
		Contacts.PHOTO_ID,
		Contacts.LOOKUP_KEY,
		};
	  /**
	   * Each constant is a position in CONTACTS_SUMMARY_PROJECTION, so reordering that array means
	   * updating these.
	   */
	  private static final int CONTACTS_DISPLAY_NAME_INDEX = 1;
	  private static final int CONTACTS_STATUS_INDEX = 2;
	  private static final int CONTACTS_PRESENCE_INDEX = 3;
	  private static final int PHOTO_ID_INDEX = 4;
	  private static final int LOOKUP_KEY_INDEX = 5;
	    

	private ContactAdapter mAdapter;
	private Spinner mSpinner;
    /**
     * Current search text, or null when there is no filter; onQueryTextChange maps empty text to
     * null, so this is never "".
     */
    String mCurFilter;
    private String mDisplayName;
    private StickyListHeadersListView mListView;
    /**
     * Position of "CONTACT" in the spinner values; the spinner is always returned to this entry
     * after a pick.
     */
    private int mSpinnerDefaultSelection;

    /** set to true to deactivate the skype service */
	public static boolean sSkypeNotAllowed = false;

    /**
     * Parallel caches: entry i of the values array is the key for label i of the labels array.
     * Both are built from the same Skype and LDAP conditions in the same order and stay until
     * resetContactSpinner.
     */
    private static String[] sSpinnerContactValues = null;
    private static String[] sSpinnerContacts = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.contacts_view, null);
    	if (view != null) {
	        mListView = (StickyListHeadersListView) view.findViewById( R.id.contactList );
	        mListView.setOnItemClickListener(mOnClickListener);
	        
	        mSpinner = (Spinner) view.findViewById(R.id.spinner1);
	        String[] array = getSpinnerContactValues();
	        // With only "CONTACT" available, the spinner is removed from the layout and mSpinner
	        // becomes null, so later code must not assume it exists.
	        if ( array.length < 2 ){ // set the spinner invisible as it is useless
	        	ViewGroup layout = (ViewGroup) view.findViewById(R.id.contacts_container);
	        	layout.removeView(mSpinner);
	        	mSpinner = null;
	        }
	        else {
		        // Labels come from getSpinnerContacts in the same order as array, so spinner
		        // position i stands for value array[i].
		        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
		        		getActivity(), android.R.layout.simple_spinner_dropdown_item, 
		        		getSpinnerContacts() );
		
		        mSpinner.setAdapter(spinnerArrayAdapter);
		        mSpinnerDefaultSelection = 0;
		        // The scan keeps the last match. With the arrays built below, "CONTACT" is always
		        // at 0.
		        for ( int i=0; i<array.length ; ++i ) {
		        	if ( array[i].equals("CONTACT")) {
		        		// the default Android contacts entry is the selection this fragment shows
		        		mSpinnerDefaultSelection = i;
		        	}
		        }
		        
		        mSpinner.setSelection(mSpinnerDefaultSelection);
		        
		        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i,
							long l) {
						// Picking another entry posts its index and resets the selection. That
						// reset calls back with i equal to the default, which is ignored, so it
						// does not loop.
						if ( i != mSpinnerDefaultSelection ) {
							SelectContacts selectContacts = new SelectContacts();
							selectContacts.index = i;
							EventBus.getDefault().post( selectContacts );
							mSpinner.setSelection(mSpinnerDefaultSelection);
						}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
	        }
    	}
        return view;
    }

    @Override
    public void onDestroyView() {
    	// The list view belongs to the destroyed view hierarchy, so the reference is dropped with
    	// it.
    	mListView = null;
    	super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enable menu
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new ContactAdapter( getActivity(), R.layout.contacts_list_row, null );
        
        // Fast scroll takes its section labels and jump positions from ContactAdapter's
        // SectionIndexer methods.
        mListView.setFastScrollEnabled(true);
        mListView.setAdapter(mAdapter);
        

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 is the only loader; initLoader reuses one that survived a configuration
        // change instead of querying again.
        if ( loaderManager != null )
        loaderManager.initLoader(0, null, this );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
    	final MenuItem item;
        
        // The collapse flag lets the search view close, which triggers onMenuItemActionCollapse
        // and clears the filter.
        item = menu.add("Search");
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        
        
        // To prevent NPE's later
        if ( getActivity() != null ) {
        	SearchView sv = new SearchView(getActivity());
        	// Only the "aa" flavor looks up the platform search text field by identifier name and
        	// recolours it.
        	if ( Configurator.productFlavor("aa") ) {
        		// force the search text colour to white
        		int textViewId = sv.getContext().getResources()
        				.getIdentifier("android:id/search_src_text", null, null);
        		TextView textView = (TextView) sv.findViewById(textViewId);
        		textView.setTextColor(Color.WHITE);
        	}
        	sv.setOnQueryTextListener(this);
        	item.setActionView(sv);
        }
        // The expand listener is set even when no action view was attached, because there was no
        // activity.
        item.setOnActionExpandListener(this);
    	
    }

    /**
     * Fetches the tapped row, resolves it to a current contact id through its lookup key, queries
     * that contact's phone rows and passes them to a QuickView. Each failed step only logs and
     * stops.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor)mAdapter.getItem(position);
    	if ( cursor == null ) {
    		Log.d("TAG", "onListItemClick fail to find Cursor at position: " + position );
    	}
    	else {
    		ContentResolver contentResolver = IxoundApplication.getInstance().getContentResolver();

        	// Channel availability is read before building the QuickView and passed to its
        	// constructor.
        	boolean sipAvailable = LemonDataExchange.getDefault().hasSip();
        	boolean skypeAvailable = LemonDataExchange.getDefault().hasSkype();
        	boolean cellularAvailable = LemonDataExchange.getDefault().telephoneAppInfo != null;

    		// Get the detail from the current row.
    		mDisplayName = cursor.getString( CONTACTS_DISPLAY_NAME_INDEX );
    		final String contactStatusStr = cursor.getString(CONTACTS_STATUS_INDEX);
    		final int contactPresenceInt = cursor.getInt(CONTACTS_PRESENCE_INDEX);
    		final long photoId = cursor.getLong(PHOTO_ID_INDEX);
    		final String lookupKey = cursor.getString(LOOKUP_KEY_INDEX);
    		Log.d( "CoF", "(" + mDisplayName + "," + contactStatusStr + ","
    				+ contactPresenceInt + "," + photoId );
    		
    		        // Construct the Contacts content URI.
    		        Uri uri = Contacts.CONTENT_LOOKUP_URI;
    		        if ( uri == null ) {
        	    		Log.d("TAG", "onListItemClick fail to find Contacts.CONTENT_LOOKUP_URI" );   		        	
    		        } else {
    		        	// The lookup key is appended to the lookup URI, and lookupContact resolves
    		        	// it to a contact URI, or null if no contact matches.
    		        	Uri lookupUri = Uri.withAppendedPath(uri, lookupKey );
    			        Uri contactUri = Contacts.lookupContact(contentResolver, lookupUri );
    			        if ( contactUri == null ) {
            	    		Log.d("TAG", "onListItemClick cannot find contact: " + lookupUri );   		        	
    			        }
    			        else {
    			        	// The numeric id parsed from the resolved URI becomes the selection
    			        	// argument of the phone query below.
    			        	long contactId = ContentUris.parseId( contactUri );
			        		// Construct the data row URI.
    		    			uri = Data.CONTENT_URI;
    		    	        if ( uri == null ) {
    		    	        	Log.d(TAG, "onListItemClick Does not support Data.CONTENT_URI");
    		    	        } else {
    		        			/*
    		        			 * query returns a list of <_id,data1,data2,data3>
    		        			 * id is the index of the phone on a given contact
    		        			 * data1 is phone number
    		        			 * data2 is the phone number's type
    		        			 * data3 is the custom phone type i.e. work
    		        			 */
    		        			cursor = contentResolver.query(uri,
    				                    new String[] { CommonDataKinds.Phone._ID,
    				                        CommonDataKinds.Phone.NUMBER,
    				                        CommonDataKinds.Phone.TYPE,
    				                        CommonDataKinds.Phone.LABEL,
    				                        },
    				                    CommonDataKinds.Phone.CONTACT_ID + "=? AND " 
    				                        + Data.MIMETYPE + "='" 
    				                        + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
    				                    new String[]{String.valueOf(contactId)}, null );

				                // cursor now holds the phone-rows query, not the adapter's cursor.
				                // It is closed here once QuickView has read it; the adapter's
				                // cursor is left open.
				                if ( cursor != null ) {
				                	QuickView quickView = new QuickView( getActivity(), sipAvailable, skypeAvailable, cellularAvailable);
				                	quickView.fillWithContactCursor( cursor );
				                	cursor.close();
					                Uri photo = null;
					                // A PHOTO_ID of 0 means no photo, so null is passed. Otherwise
					                // the contact URI, not the photo id, is handed over.
					                if ( photoId != 0 ) {
					                	photo = contactUri;
					                }
					                quickView.recent(null, mDisplayName, "sip", photo );
				                }
    		    	        }
    			        }
    		        }
    	}
    }

	/**
	 * Example: clearing the box gives newText "", which becomes null. If mCurFilter is already
	 * null, it returns without restarting the loader. Typing "an" after "a" stores "an" and
	 * restarts it.
	 */
	@Override
	public boolean onQueryTextChange( String newText ) 
	{
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        if ((mCurFilter == null && newFilter == null) || (mCurFilter != null && mCurFilter
                .equals(newFilter))) {
            return true;
        }
        mCurFilter = newFilter;
        
        // The restart is skipped while the fragment is detached; the stored filter is still used
        // by the next onCreateLoader.
        if ( isAdded() ) {
	        LoaderManager loaderManager = getLoaderManager();
	        if ( loaderManager != null )
	        	getLoaderManager().restartLoader(0, null, this);
        }

        return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on every text change, so submit adds nothing. Returning true
        // reports the event as handled.
        return true;
	}
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only one Loader is used, so the ID is ignored.
        Uri filterUri = Contacts.CONTENT_FILTER_URI;
        
        // Search text is URI-encoded into the filter path, for example "Ann Marie" becomes
        // "Ann%20Marie". Without a filter, or without a filter URI, it falls back to the full
        // contacts URI below.
        Uri baseUri = mCurFilter != null && filterUri != null
        		? Uri.withAppendedPath(filterUri,Uri.encode(mCurFilter))
        		: null;

        //  Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        if ( baseUri == null ) {
        	baseUri = ContactsContract.Contacts.CONTENT_URI;
        }

		// Rows without a name, with an empty name or without a phone number are dropped, so every
		// row reaching alphaHeader has at least one character in its name.
		String selectionClause = 
			  "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
		      + Contacts.HAS_PHONE_NUMBER + "=1) AND ("
		      + Contacts.DISPLAY_NAME + " != '' ))";
         
		// A localized ascending sort keeps names with the same first letter together, which the
		// sticky headers and section lookup rely on.
		String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		return new CursorLoader(getActivity(), baseUri,
				CONTACTS_SUMMARY_PROJECTION, selectionClause, null,
				sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;  // Return true to expand action view
	}

	/**
	 * The filter is cleared and the loader restarted only if a filter was set, so collapsing an
	 * unused search does not query again.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Do something when collapsed
        if( mCurFilter != null )
        {
            mCurFilter = null;
            LoaderManager loaderManager = getLoaderManager();
            if ( loaderManager != null )
            	loaderManager.restartLoader(0, null, this);
        }
		return true;  // Return true to collapse action view
	}

	/**
	 * Returns the raw first character of the row's display name, unnormalized, or '#' when the
	 * cursor or name is null. Callers apply their own case and range handling.
	 */
	private char alphaHeader(Cursor c) {
		char headerChar = '#';
		if( c != null ) {
			String name = c.getString( CONTACTS_DISPLAY_NAME_INDEX );
			if( name != null ) {
				headerChar = name.subSequence(0, 1).charAt(0);
			}
		}
		return headerChar;
	}

	/**
	 * Binds each row's display name and provides one sticky header per first letter, plus section
	 * data for the fast-scroll bar.
	 */
	private class ContactAdapter extends ResourceCursorAdapter
	                implements StickyListHeadersAdapter, SectionIndexer {

	    private LayoutInflater mInflater;
	    /**
	     * Section 0 is '#' for non-letters; sections 1 to 26 are 'A' to 'Z'.
	     */
	    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	        public ContactAdapter(Context context, int resource, Cursor c ) {
	        	super(context, resource, c, 0);
	            mInflater = LayoutInflater.from(context);
	        }

		/**
		 * Only the display name is bound; the other projected columns are read in onListItemClick.
		 */
		@Override
	    public void bindView(View view, Context context, Cursor cursor) {

	        // Show the contact's display name
	        String name = cursor.getString( CONTACTS_DISPLAY_NAME_INDEX );
	        TextView nameView = (TextView) view.findViewById(R.id.RecentsListBigField);
	        nameView.setText(name);
	    }

	    /**
	     * Reuses the holder stored in the view's tag when a recycled view is supplied. Lowercase
	     * ASCII letters are shifted by 32 to uppercase, and anything else outside 'A' to 'Z' shows
	     * '#'. For example 'b' (98) becomes 'B' (66), while a digit or accented letter shows '#'.
	     */
	    @Override
	    public View getHeaderView(int position, View convertView, ViewGroup parent) {
	        HeaderViewHolder holder;
	        if (convertView == null) {
	            holder = new HeaderViewHolder();
	            convertView = mInflater.inflate(R.layout.sticky_header, parent, false);
	            if( convertView != null ) {
	            	holder.text = (TextView) convertView.findViewById(R.id.text);
	            	convertView.setTag(holder);
	            }
	        } else {
	            holder = (HeaderViewHolder) convertView.getTag();
	        }
	        //set header text as first char in name
	        Cursor c = (Cursor)this.getItem(position);
	        char headerChar = alphaHeader(c);
	        if( headerChar >= 'a' && headerChar <= 'z' )
	        	headerChar -= 32;
	        else if ( headerChar < 'A' || headerChar > 'Z' )
	        	headerChar = '#';
	        String header = ""+headerChar;
	        holder.text.setText(header);
	        return convertView;
	    }

	    /**
	     * Must group rows exactly as getHeaderView labels them. 'a' (97) and 'A' (65) both give
	     * 65, and every non-letter gives 35, the code for '#'. So "anna" and "Alex" share one
	     * header.
	     */
	    @Override
	    public long getHeaderId(int position) {
	        //return the upper-cased first character of the name as ID because this is what headers are based upon
	        Cursor c = (Cursor)this.getItem(position);
	    	char chr = alphaHeader(c);
	    	if ( chr >= 'A' && chr <= 'Z' ) return chr;
	    	if ( chr >= 'a' && chr <= 'z' ) return chr-32;
	    	return 35; // '#' in ascii
	    }

	    /**
	     * Starting at the requested section and stepping down, it scans every row for a first
	     * character equal to that section's letter. Section 0 matches digits '0' to '9'. The first
	     * hit is returned, or 0 if nothing matches. Example: section 3 ('C') with no C names but
	     * some B names returns the first 'B' row. Letter matching compares the raw character, so
	     * only uppercase first letters match. The cost is rows times sections.
	     */
	    @Override
	    public int getPositionForSection(int section) {
	    	for ( int i = section; i >= 0; i-- ) {
		    	for ( int j=0; j<this.getCount(); j++ ) {
		    		Cursor c = (Cursor)this.getItem(j);
		    		char alpha = alphaHeader(c);
		    		if ( i == 0 ) {
		    			// For numeric section
		    			for ( int k=0; k<=9; k++ ) {
		    				if ( String.valueOf(alpha).equals(String.valueOf(k))) return j;
		    			}
		    		} else {
			    		if ( String.valueOf(alpha).equals(String.valueOf(mSections.charAt(i))))
			    			return j;
		    		}
		    	}
	    	}
	    	return 0;
	    }

	    /**
	     * Returns section 0 for every position.
	     */
	    @Override
	    public int getSectionForPosition(int position) {
	    	return 0;
	    }

	    /**
	     * Builds 27 one-character labels, "#" then "A" to "Z", matching the indices
	     * getPositionForSection expects.
	     */
	    @Override
	    public Object[] getSections() {
	        String[] sections = new String[mSections.length()];
	        for (int i = 0; i < mSections.length(); i++)
	            sections[i] = String.valueOf(mSections.charAt(i));
	        return sections;
	    }
		
		/**
		 * Caches the header's TextView so recycled header views skip findViewById.
		 */
		class HeaderViewHolder {
			TextView text;
		}
	}
    
	private class PhoneNumber {
		public String number;
		public String type;
		
		public PhoneNumber( String number, String type ) {
			this.number = number;
			this.type = type;
		}
	}

	/**
	 * Routes list clicks to onListItemClick.
	 */
	private final OnItemClickListener mOnClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ContactsFragment.this.onListItemClick((ListView)parent, v, position, id);
		}
	};
	
	/**
	 * Builds the keys once: "CONTACT" always comes first, and "LDAP" comes before "SKYPE" when
	 * both apply. Skype needs hasSkype() and sSkypeNotAllowed to be false. Example: Skype on and
	 * LDAP off gives {"CONTACT","SKYPE"}, a length of 2, so onCreateView shows the spinner.
	 */
	public static String[] getSpinnerContactValues() {
		if( sSpinnerContactValues == null ) {
			boolean skypeAvailable = LemonDataExchange.getDefault().hasSkype() && !sSkypeNotAllowed;
			boolean ldapAvailable = Configurator.isLdap();
			if ( skypeAvailable && ldapAvailable )
				sSpinnerContactValues = new String[] { "CONTACT", "LDAP", "SKYPE" };
			else if ( ldapAvailable )
				sSpinnerContactValues = new String[] { "CONTACT", "LDAP" };
			else if ( skypeAvailable )
				sSpinnerContactValues = new String[] { "CONTACT", "SKYPE" };
			else sSpinnerContactValues = new String[] { "CONTACT" };
		}
		return sSpinnerContactValues;
	}
	   
	/**
	 * Builds the display labels with the same conditions and order as getSpinnerContactValues, so
	 * label i names value i.
	 */
	public static String[] getSpinnerContacts() {
		if( sSpinnerContacts == null ) {
			Resources res = IxoundApplication.getInstance().getResources();
			boolean skypeAvailable = LemonDataExchange.getDefault().hasSkype() && !sSkypeNotAllowed;
			boolean ldapAvailable = Configurator.isLdap();
			if ( skypeAvailable && ldapAvailable )
				sSpinnerContacts = new String[] { 
					res.getString(R.string.title_contacts), 
					res.getString(R.string.ldap_contact_android), 
					res.getString(R.string.title_contacts_skype) 
				};
			else if ( ldapAvailable )
				sSpinnerContacts = new String[] {
					res.getString(R.string.title_contacts), 
					res.getString(R.string.ldap_contact_android) 
				};
			else if ( skypeAvailable )
				sSpinnerContacts = new String[] { 
					res.getString(R.string.title_contacts),
					res.getString(R.string.title_contacts_skype) 
				};
			else sSpinnerContacts = new String[] { res.getString(R.string.title_contacts) };
		}
		return sSpinnerContacts;
	}

	/**
	 * Both caches are cleared together so they are rebuilt in step. Without this, changes to Skype
	 * or LDAP availability or to sSkypeNotAllowed would not show in later spinners.
	 */
	public static void resetContactSpinner() {
		sSpinnerContacts = null;
		sSpinnerContactValues = null;
	}
}
