package com.lanvalio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for Android's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric lacks. It keeps contacts and their data rows in an in-memory SQLite database and
 * serves what the app queries: Contacts (plain, by id, CONTENT_FILTER_URI/<name prefix>, lookup
 * URIs as resolved by Contacts.lookupContact, a contact's photo), Data and Phone rows, and
 * PhoneLookup/<number> (numbers matched with PhoneNumberUtils.compare). A contact's lookup key is
 * its id as text.
 *
 * Tests and tries add contacts with insert(Contacts.CONTENT_URI, {display_name}) and their numbers
 * with insert(Data.CONTENT_URI, {contact_id, mimetype = Phone.CONTENT_ITEM_TYPE, data1 = number,
 * data2 = type[, data3 = label]}); register it with
 * Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class DeviceContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int CONTACTS_FILTER = 3;
	private static final int CONTACTS_LOOKUP = 4;
	private static final int CONTACTS_LOOKUP_ID = 5;
	private static final int CONTACT_PHOTO = 6;
	private static final int DATA = 7;
	private static final int DATA_ID = 8;
	private static final int PHONES = 9;
	private static final int PHONE_ID = 10;
	private static final int PHONE_LOOKUP = 11;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sUriMatcher.addURI(a, "contacts", CONTACTS);
		sUriMatcher.addURI(a, "contacts/#", CONTACT_ID);
		sUriMatcher.addURI(a, "contacts/filter", CONTACTS_FILTER);
		sUriMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		sUriMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		sUriMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		sUriMatcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		sUriMatcher.addURI(a, "data", DATA);
		sUriMatcher.addURI(a, "data/#", DATA_ID);
		sUriMatcher.addURI(a, "data/phones", PHONES);
		sUriMatcher.addURI(a, "data/phones/#", PHONE_ID);
		sUriMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	/** photo_id is the contact's photo data row, as in the real provider */
	private static final String PHOTO_ID_SQL = "(SELECT p._id FROM data p WHERE p.contact_id = c._id"
			+ " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' LIMIT 1)";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// The rows live in an in-memory database that is gone with this provider instance, unlike
		// the real contacts provider, which keeps them on disk.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
		// contact_status and contact_presence are always NULL here, while the real provider fills
		// them from status updates.
		mDb.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.display_name AS display_name,"
				+ " CAST(c._id AS TEXT) AS lookup,"
				+ " EXISTS (SELECT 1 FROM data d WHERE d.contact_id = c._id AND d.mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ PHOTO_ID_SQL + " AS photo_id,"
				+ " NULL AS contact_status, NULL AS contact_presence FROM contacts c");
		mDb.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.contact_id AS contact_id,"
				+ " d.mimetype AS mimetype, d.is_primary AS is_primary, d.data1 AS data1, d.data2 AS data2,"
				+ " d.data3 AS data3, d.data15 AS data15, c.display_name AS display_name,"
				+ " CAST(c._id AS TEXT) AS lookup, " + PHOTO_ID_SQL + " AS photo_id"
				+ " FROM data d JOIN contacts c ON c._id = d.contact_id");
		// one row per matching number, _id being the contact's, as PhoneLookup rows are
		mDb.execSQL("CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c._id AS contact_id,"
				+ " d._id AS data_id, c.display_name AS display_name, CAST(c._id AS TEXT) AS lookup,"
				+ PHOTO_ID_SQL + " AS photo_id, 1 AS has_phone_number, d.data1 AS number,"
				+ " d.data2 AS type, d.data3 AS label FROM data d JOIN contacts c ON c._id = d.contact_id"
				+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String view;
		String where = null;
		String[] whereArgs = null;
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			view = "view_contacts";
			break;
		case CONTACT_ID:
			view = "view_contacts";
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case CONTACTS_FILTER: {
			view = "view_contacts";
			// a name matches when one of its words starts with the filter
			String filter = uri.getPathSegments().size() > 2 ? uri.getPathSegments().get(2) : "";
			if (filter.length() > 0) {
				String like = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
				where = "display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\'";
				whereArgs = new String[] { like, "% " + like };
			}
			break;
		}
		case CONTACTS_LOOKUP:
			view = "view_contacts";
			where = "lookup = ?";
			whereArgs = new String[] { uri.getPathSegments().get(2) };
			break;
		case CONTACTS_LOOKUP_ID:
			view = "view_contacts";
			where = "lookup = ? AND _id = ?";
			whereArgs = new String[] { uri.getPathSegments().get(2), uri.getLastPathSegment() };
			break;
		case CONTACT_PHOTO:
			view = "view_data";
			where = "contact_id = ? AND mimetype = ?";
			whereArgs = new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE };
			break;
		case DATA:
			view = "view_data";
			break;
		case DATA_ID:
			view = "view_data";
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case PHONES:
			view = "view_data";
			where = "mimetype = ?";
			whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
			break;
		case PHONE_ID:
			view = "view_data";
			where = "mimetype = ? AND _id = ?";
			whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() };
			break;
		case PHONE_LOOKUP: {
			view = "view_phone_lookup";
			List<String> ids = matchingNumbers(uri.getLastPathSegment());
			StringBuilder in = new StringBuilder("data_id IN (");
			for (int i = 0; i < ids.size(); i++) {
				in.append(i == 0 ? "?" : ",?");
			}
			where = in.append(")").toString();
			whereArgs = ids.toArray(new String[ids.size()]);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		where = DatabaseUtils.concatenateWhere(where, selection);
		if (selectionArgs != null) {
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs);
		}
		Cursor c = mDb.query(view, projection, where, whereArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/**
	 * Ids of the phone data rows whose number matches the given one.
	 */
	private List<String> matchingNumbers(String number) {
		List<String> ids = new ArrayList<String>();
		Cursor c = mDb.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE });
		try {
			while (c.moveToNext()) {
				if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_FILTER:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACT_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case CONTACT_PHOTO:
			return Photo.CONTENT_ITEM_TYPE;
		case DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		case DATA_ID:
			return DatabaseUtils.stringForQuery(mDb, "SELECT mimetype FROM data WHERE _id = ?",
					new String[] { uri.getLastPathSegment() });
		case PHONES:
		case PHONE_LOOKUP:
			return Phone.CONTENT_TYPE;
		case PHONE_ID:
			return Phone.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			// Here a contact row is made straight from the given values. The real provider refuses
			// inserts on Contacts.CONTENT_URI, because it builds aggregate contacts itself from
			// raw contacts.
			result = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					mDb.insertOrThrow("contacts", null, values));
			break;
		case DATA:
			// Here data rows hang on contact_id. The real provider requires raw_contact_id on a
			// Data insert and derives the contact from it.
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
					mDb.insertOrThrow("data", null, values));
			break;
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Every delete throws here, while the real provider deletes contacts and data rows.
		throw new UnsupportedOperationException("The contacts stand-in takes no deletes: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, while the real provider updates contacts and data rows.
		throw new UnsupportedOperationException("The contacts stand-in takes no updates: " + uri);
	}
}
