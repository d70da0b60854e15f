package com.lanvalio.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines constants for accessing the data used by IxoundProvider.
 * These constants include
 * <ul>
 * <li>
 * URI definition for
 * each table that can be accessed
 * managed by the provider.
 * <li>
 * Mappings from each
 * column name to a SQL expression. This provides the name mapping used in the database for a column, to
 * the name that a user of IxoundProvider would use to access the column.
 * <li>
 * MIME definitions for Content Providers, which provide
 * each table.
 * </ul>
 * Each contract class implements the interface {@link android.provider.BaseColumns} to inherit a special field
 * called {@link android.provider.BaseColumns#_ID}, which some Android components such as {@link android.widget.Adapter} can use to return
 * the primary key from the retrieved rows.
 */
public class IxoundContract {
    /**
     * Every CONTENT_URI and CONTENT_ID_URI_BASE below is built from this authority, so changing it
     * changes the URI of every table at once.
     */
    public static final String AUTHORITY = "com.lanvalio.provider.Ixound";
    
    /**
     * Holds only constants and nested table classes, so it is never instantiated.
     */
    private IxoundContract() {
    }

	/**
	 * This class defines parameters for the table "contacts". 
	 */
	public static final class Contacts implements BaseColumns {
		/**
		 * Name of the SQL table itself. It is kept separate from the path in CONTENT_URI, although
		 * the text is the same.
		 */
		public static final String TABLE_NAME = "contacts";
		
		private static final String PATH_CONTACTS = "/contacts";
		/**
		 * The trailing slash makes CONTENT_ID_URI_BASE end just before the id, so a caller can
		 * append the number as text, e.g. ".../contacts/" + 42.
		 */
		private static final String PATH_CONTACT_ID = "/contacts/";
		
		public static final int CONTACT_ID_PATH_POSITION = 1;
		
		/**
		 * Each table class declares its own copy of the scheme, so the four copies must be kept
		 * identical.
		 */
		private static final String SCHEME = "content://";
		
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_CONTACTS);
        
        /**
         * The content URI base for a single contact. Callers must
         * append a numeric contact id to this Uri to retrieve a contact
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_CONTACT_ID);
        
        /**
         * The content URI match pattern for a single contact, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_CONTACT_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of contacts.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvalio.contact";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single contact.
         */        
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lanvalio.contact";
        
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
        public static final String COLUMN_NAME_OID = "oid";
        public static final String COLUMN_NAME_AVATAR = "avatar";
        /**
         * The SkypeContactState integer codes below, 0 to 8, are declared alongside this column.
         */
        public static final String COLUMN_NAME_AVAILABILITY = "availability";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_DISPLAYNAME + " ASC";
        
        // Skype's contacts availability
        public static final int SkypeContactStateNone = 0;
        
    	// Offline
        public static final int SkypeContactStateOffline = 1;
        // Skypeout phone
        public static final int SkypeContactStateSkypeOut = 2;
        // (Offline but Voice Mail)
        public static final int SkypeContactStateOfflineButVmAble = 3;
        // Invisible mode
        public static final int SkypeContactStateInvisible = 4;
        // Skype blocked
        public static final int SkypeContactStateBlocked = 5;
        // Do not disturb
        public static final int SkypeContactStateDoNotDisturb = 6;
        // Away
        public static final int SkypeContactStateAway = 7;
        // Online
        public static final int SkypeContactStateOnline = 8;
        
        /**
		 * This utility class cannot be instantiated
		 */
		private Contacts() {}
	}
	
	/**
	 * This class defines parameters for the table "recents". 
	 */
	public static final class Recents implements BaseColumns {
        /**
         * Name of the SQL table itself. It is kept separate from the path in CONTENT_URI, although
         * the text is the same.
         */
        public static final String TABLE_NAME = "recents";
        
        private static final String PATH_RECENTS = "/recents";
        /**
         * The trailing slash makes CONTENT_ID_URI_BASE end just before the id, so a caller can
         * append the number as text, e.g. ".../recents/" + 7.
         */
        private static final String PATH_RECENT_ID = "/recents/";
        
        /**
         * Index into the URI's path segments where the recent id sits. For .../recents/7 the
         * segments are ["recents", "7"], so position 1 yields "7".
         */
        public static final int RECENT_ID_PATH_POSITION = 1;
        
        private static final String SCHEME = "content://";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_RECENTS);
        
        /**
         * The content URI base for a single recent. Callers must
         * append a numeric recent id to this Uri to retrieve a recent
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_RECENT_ID);
        
        /**
         * The content URI match pattern for a single recent, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_RECENT_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of recents.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvalio.recent";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single recent.
         */        
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lanvalio.recent";
        
        // Timestamp column name
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        // Direction column name
        public static final String COLUMN_NAME_DIRECTION = "direction";
        /**
         * Integer codes declared beside COLUMN_NAME_DIRECTION. Missed is a third value of its own,
         * not a flag added to incoming.
         */
        public static final int DIRECTION_OUTGOING = 0;
        public static final int DIRECTION_INCOMING = 1;
        public static final int DIRECTION_MISSED = 2;
        // IDID column name
        public static final String COLUMN_NAME_IDID = "idid";
        // VOIP column name
        public static final String COLUMN_NAME_VOIP = "voip";
        // Username column name
        public static final String COLUMN_NAME_USERNAME = "username";
        // Number column name
        public static final String COLUMN_NAME_NUMBER = "number";
        // Displayname column name
        public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
        // Rematch column name
        public static final String COLUMN_NAME_REMATCH = "rematch";
        // RematchName column name
        public static final String COLUMN_NAME_REMATCHNAME = "rematchname";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_TIMESTAMP + " DESC";
        
		/**
		 * This utility class cannot be instantiated
		 */
        private Recents() {}
    }

	/**
	 * This class defines parameters for the table "networkcontacts". 
	 */
	public static final class NetworkContacts implements BaseColumns {
        /**
         * Name of the SQL table itself. It is kept separate from the path in CONTENT_URI, although
         * the text is the same.
         */
        public static final String TABLE_NAME = "networkcontacts";
        
        private static final String PATH_NETWORKCONTACTS = "/networkcontacts";
        private static final String PATH_NETWORKCONTACT_ID = "/networkcontacts/";
        
        /**
         * Index into the URI's path segments where the network contact id sits. For
         * .../networkcontacts/3 the segments are ["networkcontacts", "3"], so position 1 yields
         * "3".
         */
        public static final int NETWORKCONTACT_ID_PATH_POSITION = 1;
        
        private static final String SCHEME = "content://";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_NETWORKCONTACTS);
        
        /**
         * The content URI base for a single networkcontact. Callers must
         * append a numeric networkcontact id to this Uri to retrieve a networkcontact
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_NETWORKCONTACT_ID);
        
        /**
         * The content URI match pattern for a single networkcontact, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_NETWORKCONTACT_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of networkcontacts.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvalio.networkcontact";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single networkcontact.
         */        
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lanvalio.networkcontact";
        
        /**
         * Stored as its own column, separate from the other tables' timestamp column names.
         */
        public static final String COLUMN_NAME_TIMESTAMPZ = "timestampz";
        /**
         * This is the only column name here spelled in upper case. Keep the exact text, since it
         * is the name callers pass in projections and selections.
         */
        public static final String COLUMN_NAME_UID = "UID";
        public static final String COLUMN_NAME_SORTORDER = "sortorder";
        public static final String COLUMN_NAME_HEADERNAME = "headername";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_COMPANYNAME = "companyname";
        /**
         * Phone data comes as four numbered label columns and four numbered number columns. Adding
         * a fifth slot means adding both a phonelabel5 and a phonenumber5 column.
         */
        public static final String COLUMN_NAME_PHONELABEL1 = "phonelabel1";
        public static final String COLUMN_NAME_PHONELABEL2 = "phonelabel2";
        public static final String COLUMN_NAME_PHONELABEL3 = "phonelabel3";
        public static final String COLUMN_NAME_PHONELABEL4 = "phonelabel4";
        public static final String COLUMN_NAME_PHONENUMBER1 = "phonenumber1";
        public static final String COLUMN_NAME_PHONENUMBER2 = "phonenumber2";
        public static final String COLUMN_NAME_PHONENUMBER3 = "phonenumber3";
        public static final String COLUMN_NAME_PHONENUMBER4 = "phonenumber4";
        public static final String COLUMN_NAME_COMPOSITENAME = "compositename";
        public static final String COLUMN_NAME_SORTEDNAME = "sortedname";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_LASTNAME + " ASC, " + COLUMN_NAME_FIRSTNAME + " ASC";
        
		/**
		 * This utility class cannot be instantiated
		 */
        private NetworkContacts() {}
    }

	/**
	 * This class defines parameters for the table "sipproviders". 
	 */
	public static final class SipProviders implements BaseColumns {
        /**
         * Name of the SQL table itself. It is kept separate from the path in CONTENT_URI, although
         * the text is the same.
         */
        public static final String TABLE_NAME = "sipproviders";
        
        private static final String PATH_SIPPROVIDERS = "/sipproviders";
        private static final String PATH_SIPPROVIDER_ID = "/sipproviders/";
        
        /**
         * Index into the URI's path segments where the SIP provider id sits. For
         * .../sipproviders/5 the segments are ["sipproviders", "5"], so position 1 yields "5".
         */
        public static final int SIPPROVIDER_ID_PATH_POSITION = 1;
        
        private static final String SCHEME = "content://";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SIPPROVIDERS);
        
        /**
         * The content URI base for a single sipprovider. Callers must
         * append a numeric sipprovider id to this Uri to retrieve a sipprovider
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_SIPPROVIDER_ID);
        
        /**
         * The content URI match pattern for a single sipprovider, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_SIPPROVIDER_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of sipproviders.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvalio.sipprovider";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single sipprovider.
         */        
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lanvalio.sipprovider";
        
        /**
         * "name" and "country" together form DEFAULT_SORT_ORDER, so renaming either column also
         * changes the default sort.
         */
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
        public static final String COLUMN_NAME_COUNTRY = "country";
        public static final String COLUMN_NAME_LOGIN = "login";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_AUTH_USERNAME = "authusername";
        public static final String COLUMN_NAME_ACCOUNTNAME = "accountname";
        public static final String COLUMN_NAME_DIALPLAN = "dialplan";
        public static final String COLUMN_NAME_PREFIX = "prefix";
        public static final String COLUMN_NAME_PROXY = "proxy";
        public static final String COLUMN_NAME_DOMAIN = "domain";
        public static final String COLUMN_NAME_REGISTRAR = "registrar";
        public static final String COLUMN_NAME_TCP_TRANSPORT = "tcptransport";
        public static final String COLUMN_NAME_PROXY2 = "proxy2";
        public static final String COLUMN_NAME_VOICEMAIL = "voicemail";
        public static final String COLUMN_NAME_AUTO_UPDATE_NAT = "autoupdatenat";
        public static final String COLUMN_NAME_MWI_ENABLED = "mwienabled";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_COUNTRY + " ASC, " + COLUMN_NAME_NAME + " ASC";
        
		/**
		 * This utility class cannot be instantiated
		 */
        private SipProviders() {}
    }
}
