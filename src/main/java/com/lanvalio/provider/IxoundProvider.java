/*
 * Keeps call history, contacts, SIP provider settings and network contacts in one SQLite database
 * and serves them through the standard content-provider query, insert, update and delete calls.
 * Each request URI first goes through the static sUriMatcher, which picks one of four tables and
 * says whether a single row id is appended; the same match codes drive the switch in every method.
 * DatabaseHelper creates the tables on first open and rebuilds them empty on a version increase,
 * and every method takes its database from that one helper. Inserts fill in each column the caller
 * leaves out, and an inserted call record may be folded into a matching neighbouring record
 * instead of adding a row. Changes are announced through the content resolver so that cursors
 * returned by query can refresh.
 */
package com.lanvalio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;

import java.util.HashMap;

public class IxoundProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Cursor> {
    /**
     * Log tag, used here only by the upgrade warning.
     */
    private static final String TAG = "IxoundProvider";

    /**
     * These match codes are the only link between URIs and tables: getType, query, insert, update,
     * delete, count and getRecordCount each switch on them, so a new table needs a code, an addURI
     * line in the static block and a case in every switch.
     */
    private static final int RECENTS = 1;
    /**
     * Odd codes stand for a whole table and the even code after each stands for one row of it,
     * addressed by _id in the URI path.
     */
    private static final int RECENT_ID = 2;
    private static final int CONTACTS = 3;
    private static final int CONTACT_ID = 4;
    private static final int SIPPROVIDERS = 5;
    private static final int SIPPROVIDER_ID = 6;
    private static final int NETWORKCONTACTS = 7;
    private static final int NETWORKCONTACT_ID = 8;

    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on the next open, which drops and
     * recreates every table, so all stored rows are lost on such a change.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "ixound.db";
    /**
     * insertRecent queries with this array and then reads columns by the READ_RECENT_* positions
     * below, so the order here and those constants must change together.
     */
    public static final String[] READ_RECENT_PROJECTION = new String[] {
        "_id", // 0
        "username", //1
        "displayname", //2
        "rematchname", //3
        "rematch", //4
        "voip", //5
        "direction", //6
        "timestamp", //7
        "number", //8
        "idid", //9
   };
    /**
     * Each constant is the position of its column in READ_RECENT_PROJECTION, for Cursor getters on
     * a cursor queried with that array.
     */
    public static final int READ_RECENT__ID = 0;
    public static final int READ_RECENT_USERNAME_INDEX = 1;
    public static final int READ_RECENT_DISPLAYNAME_INDEX = 2;
    public static final int READ_RECENT_REMATCHNAME_INDEX = 3;
    public static final int READ_RECENT_REMATCH_INDEX = 4;
    public static final int READ_RECENT_VOIP_INDEX = 5;
    public static final int READ_RECENT_DIRECTION_INDEX = 6;
    public static final int READ_RECENT_TIMESTAMP_INDEX = 7;
    public static final int READ_RECENT_NUMBER_INDEX = 8;
    public static final int READ_RECENT_IDID_INDEX = 9;

    /**
     * Same pairing as for recents: each READ_CONTACT_* index below must equal its column's
     * position here. No query in this class uses this array; it is public for code outside the
     * class.
     */
    public static final String[] READ_CONTACT_PROJECTION = new String[] {
        "_id", // 0
        "username", //1
        "displayname", //2
        "avatar", //3
        "oid", //4
        "availability" //5
   };
    public static final int READ_CONTACT__ID = 0;
    public static final int READ_CONTACT_USERNAME_INDEX = 1;
    public static final int READ_CONTACT_DISPLAYNAME_INDEX = 2;
    public static final int READ_CONTACT_AVATAR_INDEX = 3;
    public static final int READ_CONTACT_OID_INDEX = 4;
    public static final int READ_CONTACT_AVAILABILITY_INDEX = 5;


    /**
     * Column maps for SQLiteQueryBuilder, one per table, filled in the static block. The builder
     * resolves each requested column through the map of the chosen table, so a plain column name
     * missing from a map is rejected by query even if the table has that column.
     */
    private static HashMap<String, String> sRecentsProjectionMap;
    private static HashMap<String, String> sContactsProjectionMap;
    private static HashMap<String, String> sSipProvidersProjectionMap;
    private static HashMap<String, String> sNetworkContactsProjectionMap;

    /**
     * Built once in the static block. Any URI it does not know yields NO_MATCH, and every switch
     * in this class turns that into IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Opens ixound.db lazily: the first getReadableDatabase or getWritableDatabase call creates
     * the file and runs onCreate, or runs onUpgrade when the stored version is lower than
     * DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates all four tables with _id as INTEGER PRIMARY KEY, so SQLite assigns the row ids
         * that the item URIs returned by insert carry. Column names here must agree with the
         * projection maps and with the default-filling insert helpers.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order here matches READ_RECENT_PROJECTION, but insertRecent depends only
            // on the order of that array, not on the table's own order.
            db.execSQL("CREATE TABLE recents ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "username TEXT,"
                    + "displayname TEXT,"
                    + "rematchname TEXT,"
                    + "rematch TEXT,"
                    + "voip TEXT,"
                    + "direction INTEGER,"
                    + "timestamp INTEGER,"
                    + "number INTEGER,"
                    + "idid INTEGER"
                    + ");");
            // availability is the only INTEGER column besides _id; insertContact defaults it to 0
            // and every text column to an empty string.
            db.execSQL("CREATE TABLE contacts ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "username TEXT,"
                    + "displayname TEXT,"
                    + "avatar TEXT,"
                    + "oid TEXT,"
                    + "availability INTEGER"
                    + ");");
            // Apart from _id, only autoupdatenat is INTEGER; tcptransport and mwienabled are TEXT,
            // and insertSipProvider defaults them to an empty string while autoupdatenat defaults
            // to 0.
            db.execSQL("CREATE TABLE sipproviders ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "accountname TEXT,"
                    + "authusername TEXT,"
                    + "autoupdatenat INTEGER,"
                    + "country TEXT,"
                    + "dialplan TEXT,"
                    + "displayname TEXT,"
                    + "domain TEXT,"
                    + "login TEXT,"
                    + "name TEXT,"
                    + "password TEXT,"
                    + "prefix TEXT,"
                    + "proxy TEXT,"
                    + "proxy2 TEXT,"
                    + "registrar TEXT,"
                    + "voicemail TEXT,"
                    + "tcptransport TEXT,"
                    + "mwienabled TEXT"
                    + ");");
            // Phone data is held as four numbered number and label column pairs rather than a
            // separate table, so one row holds at most four numbers.
            db.execSQL("CREATE TABLE networkcontacts ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "companyname TEXT,"
                    + "compositename TEXT,"
                    + "firstname TEXT,"
                    + "headername TEXT,"
                    + "lastname TEXT,"
                    + "sortedname TEXT,"
                    + "sortorder TEXT,"
                    + "timestampz TEXT,"
                    + "phonenumber1 TEXT,"
                    + "phonelabel1 TEXT,"
                    + "phonenumber2 TEXT,"
                    + "phonelabel2 TEXT,"
                    + "phonenumber3 TEXT,"
                    + "phonelabel3 TEXT,"
                    + "phonenumber4 TEXT,"
                    + "phonelabel4 TEXT,"
                    + "UID TEXT"
                    + ");");
        }

        /**
         * Does not migrate anything: after a warning it drops all four tables and calls onCreate,
         * so the database is empty after any version increase.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs first, while the old tables still exist and before anything is dropped.
            LemonDataExchange.getDefault().onUpdateSQL();
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // IF EXISTS keeps each drop from failing when the old database lacks one of the
            // tables.
            db.execSQL("DROP TABLE IF EXISTS recents");
            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS sipproviders");
            db.execSQL("DROP TABLE IF EXISTS networkcontacts");
            onCreate(db);
        }
    }

    /**
     * Set in onCreate and shared by every data method; the helper opens the database file on first
     * use, not when the provider is created.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Only builds the helper and reports success; the database is opened on the first query or
     * write, not here.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Chooses table, column map and default sort from the URI code. For item codes it adds an _id
     * condition from the path, which SQLiteQueryBuilder combines with the caller's selection.
     * Example: recents/42 with selection voip=? runs roughly WHERE (_id=42) AND (voip=?) ORDER BY
     * timestamp DESC.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A fresh builder per call, since each query sets its own tables, map and where clause.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            qb.setTables("recents");
            qb.setProjectionMap(sRecentsProjectionMap);
            orderBy = "timestamp DESC";
            break;
        case RECENT_ID:
            qb.setTables("recents");
            qb.setProjectionMap(sRecentsProjectionMap);
            // UriMatcher returns RECENT_ID only for a path matching recents/#, where # accepts
            // only digits, so this appended segment is numeric.
            qb.appendWhere("_id=" + uri.getPathSegments().get(IxoundContract.Recents.RECENT_ID_PATH_POSITION));
            orderBy = "timestamp DESC";
            break;
            case CONTACTS:
            qb.setTables("contacts");
            qb.setProjectionMap(sContactsProjectionMap);
            // Contacts sort by display name by default; network contacts sort by last then first
            // name, and SIP providers by country then name.
            orderBy = "displayname ASC";
            break;
        case CONTACT_ID:
            qb.setTables("contacts");
            qb.setProjectionMap(sContactsProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(IxoundContract.Contacts.CONTACT_ID_PATH_POSITION));
            orderBy = "displayname ASC";
            break;
            case SIPPROVIDERS:
            qb.setTables("sipproviders");
            qb.setProjectionMap(sSipProvidersProjectionMap);
            orderBy = "country ASC, name ASC";
            break;
        case SIPPROVIDER_ID:
            qb.setTables("sipproviders");
            qb.setProjectionMap(sSipProvidersProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(IxoundContract.SipProviders.SIPPROVIDER_ID_PATH_POSITION));
            orderBy = "country ASC, name ASC";
            break;
            case NETWORKCONTACTS:
            qb.setTables("networkcontacts");
            qb.setProjectionMap(sNetworkContactsProjectionMap);
            orderBy = "lastname ASC, firstname ASC";
            break;
        case NETWORKCONTACT_ID:
            qb.setTables("networkcontacts");
            qb.setProjectionMap(sNetworkContactsProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(IxoundContract.NetworkContacts.NETWORKCONTACT_ID_PATH_POSITION));
            orderBy = "lastname ASC, firstname ASC";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A sort order given by the caller overrides the default
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having is used; the caller's projection, selection and arguments pass
        // through unchanged beside any _id condition.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Directory types answer the table codes and item types answer the row codes; each pair must
     * stay in step with the codes registered in sUriMatcher.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            return "vnd.android.cursor.dir/vnd.lanvalio.recent";
        case RECENT_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.recent";
            case CONTACTS:
            return "vnd.android.cursor.dir/vnd.lanvalio.contact";
        case CONTACT_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.contact";
            case SIPPROVIDERS:
            return "vnd.android.cursor.dir/vnd.lanvalio.sipprovider";
        case SIPPROVIDER_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.sipprovider";
            case NETWORKCONTACTS:
            return "vnd.android.cursor.dir/vnd.lanvalio.networkcontact";
        case NETWORKCONTACT_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.networkcontact";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only table URIs: an item URI such as contacts/5 reaches the default case and throws,
     * since SQLite picks the new row id. Each helper returns the URI of the row that now holds the
     * data.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri r;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            r = insertRecent(uri, initialValues);
            break;
        case CONTACTS:
            r = insertContact(uri, initialValues);
            break;
            case SIPPROVIDERS:
            r = insertSipProvider(uri, initialValues);
            break;
        case NETWORKCONTACTS:
            r = insertNetworkContact(uri, initialValues);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return r;
    }

    /**
     * Works on a copy of the caller's values, then gives every column the caller omitted an empty
     * string, or 0 for autoupdatenat, so no column is left NULL by omission.
     */
    private Uri insertSipProvider(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
            if (sUriMatcher.match(uri) != SIPPROVIDERS) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

        ContentValues values;
           if (initialValues != null) {
               values = new ContentValues(initialValues);
           } else {
               values = new ContentValues();
           }

               // Each check adds a default only when the key is absent; a key the caller set, even
               // to null, is kept as given.
               if (values.containsKey("accountname") == false) {
                   values.put("accountname", "");
               }
               if (values.containsKey("authusername") == false) {
                   values.put("authusername", "");
               }
               if (values.containsKey("autoupdatenat") == false) {
                   values.put("autoupdatenat", 0);
               }
               if (values.containsKey("country") == false) {
                   values.put("country", "");
               }
               if (values.containsKey("dialplan") == false) {
                   values.put("dialplan", "");
               }
                   if (values.containsKey("displayname") == false) {
                       values.put("displayname", "");
                   }
                   if (values.containsKey("domain") == false) {
                       values.put("domain", "");
                   }
                   if (values.containsKey("login") == false) {
                       values.put("login", "");
                   }
                   if (values.containsKey("name") == false) {
                       values.put("name", "");
                   }
                   if (values.containsKey("password") == false) {
                       values.put("password", "");
                   }
                   if (values.containsKey("prefix") == false) {
                       values.put("prefix", "");
                   }
                   if (values.containsKey("proxy") == false) {
                       values.put("proxy", "");
                   }
                   if (values.containsKey("proxy2") == false) {
                       values.put("proxy2", "");
                   }
                   if (values.containsKey("registrar") == false) {
                       values.put("registrar", "");
                   }
                   if (values.containsKey("voicemail") == false) {
                       values.put("voicemail", "");
                   }
                   if (values.containsKey("tcptransport") == false) {
                       values.put("tcptransport", "");
                   }
                   if (values.containsKey("mwienabled") == false) {
                       values.put("mwienabled", "");
                   }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so the positive row id
        // test below is what turns a failed insert into SQLException; on success the change is
        // announced on the new row's URI.
        long rowId = db.insert("sipproviders", "accountname", values);
        if (rowId > 0) {
            Uri sipProviderUri = ContentUris.withAppendedId(IxoundContract.SipProviders.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(sipProviderUri, null);
            return sipProviderUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
        }

    /**
     * Same pattern as insertSipProvider for the contacts table: copy the values, default username,
     * displayname, avatar and oid to an empty string and availability to 0, insert, then return
     * and notify the new row's URI.
     */
    private Uri insertContact(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

        if (values.containsKey("username") == false) {
                values.put("username", "");
            }
        if (values.containsKey("displayname") == false) {
                values.put("displayname", "");
            }
        if (values.containsKey("avatar") == false) {
                values.put("avatar", "");
            }
        if (values.containsKey("oid") == false) {
                values.put("oid", "");
            }
        if (values.containsKey("availability") == false) {
                values.put("availability", 0);
            }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A positive row id means the row exists; anything else ends in the SQLException below.
        long rowId = db.insert("contacts", "username", values);
        if (rowId > 0) {
            Uri contactUri = ContentUris.withAppendedId(IxoundContract.Contacts.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(contactUri, null);
            return contactUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Fills defaults, then either inserts a new call record or merges the call into the closest
     * earlier or later record that recentCursorEquals accepts, raising that record's number. The
     * returned URI names whichever row now holds the call.
     */
    private Uri insertRecent(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != RECENTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        if (values.containsKey("username") == false) {
            values.put("username", "");
        }
        if (values.containsKey("displayname") == false) {
            values.put("displayname", "");
        }
        if (values.containsKey("rematch") == false) {
            values.put("rematch", "");
        }
                if (values.containsKey("rematchname") == false) {
                    values.put("rematchname", "");
                }
                if (values.containsKey("voip") == false) {
                    values.put("voip", "");
                }
                if (values.containsKey("direction") == false) {
                    values.put("direction", 0);
                }
            if (values.containsKey("timestamp") == false) {
                // The default timestamp is in whole seconds: 5123 ms since the epoch becomes 5.
                // Callers passing their own timestamp need the same unit, or the neighbour search
                // and the timestamp sort compare mixed scales.
                values.put("timestamp", System.currentTimeMillis() / 1000);
            }

            // number is set to 1 whatever the caller passed: a new row counts one call, and a
            // merge below replaces it with the neighbour's count plus one.
            values.put("number", 1);
            if (values.containsKey("idid") == false) {
                    values.put("idid", -1);
            }


        // rowId is only set on the insert path; the merge path returns the neighbour's id instead.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = 0;

        // Look for a matching neighbouring call to merge this one into
        boolean merge = false;
        // First neighbour search: rows strictly earlier than the new timestamp, newest first, so
        // the first row of the cursor is the closest earlier record.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("recents");
        qb.setProjectionMap(sRecentsProjectionMap);
        // A row with exactly the same timestamp matches neither this less-than test nor the later
        // greater-than test, so it is never a merge candidate.
        String where = "timestamp<"+values.getAsLong("timestamp");
        Cursor c = qb.query(db, READ_RECENT_PROJECTION, where, null, null, null, "timestamp DESC");

        // An empty result makes moveToFirst false, leaving merge unset so the later-neighbour
        // search runs.
        if ((c != null) && c.moveToFirst()) {
            if (recentCursorEquals(c, values)) {
                merge = true;
            }
        }
        // Only when the closest earlier record does not match is the closest later one tried; that
        // query also sorts newest first, so moveToLast lands on the earliest row after the new
        // timestamp.
        if (!merge) {
          where = "timestamp>"+values.getAsLong("timestamp");
          c.close();
          c = qb.query(db, READ_RECENT_PROJECTION, where, null, null, null, "timestamp DESC");
          if ((c != null) && c.moveToLast()) {
              if (recentCursorEquals(c, values)) {
                  merge = true;
              }
          }
        }

        // Example: rows at 100 with number 2 and at 300 exist. A matching call at 200 merges into
        // the row at 100, which becomes number 3 with timestamp 200; had it matched the row at
        // 300, the timestamp would have stayed 300. The kept timestamp is the later of the two.
        if (merge) {
          values.put("number", c.getInt(READ_RECENT_NUMBER_INDEX) + 1);
          long timestamp = c.getLong(READ_RECENT_TIMESTAMP_INDEX);
          if (timestamp > values.getAsLong("timestamp")) {
            values.put("timestamp", timestamp);
          }
            where = "_id="+c.getInt(READ_RECENT__ID);
            int updated = db.update("recents", values, where , null);
            // If no row was updated, control falls through to the SQLException at the end.
            if (updated > 0) {
                Uri recentUri = ContentUris.withAppendedId(IxoundContract.Recents.CONTENT_ID_URI_BASE, c.getInt(READ_RECENT__ID));
                getContext().getContentResolver().notifyChange(recentUri, null);
                c.close();
                return recentUri;
            }
        }
        else {
          c.close();
          // No matching neighbour was found, so the call becomes a row of its own with number 1.
          rowId = db.insert("recents", "username", values);
            if (rowId > 0) {
                Uri recentUri = ContentUris.withAppendedId(IxoundContract.Recents.CONTENT_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(recentUri, null);
                return recentUri;
            }
        }

        // Reached when the insert returns no positive row id or the merge update changes no row.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Decides whether the cursor's current row is the same call as values. voip must be equal by
     * NVXUtils.safeEquals, then username must pass NVXPhoneUtils match, then direction must be
     * equal or be one DIRECTION_INCOMING and one DIRECTION_OUTGOING. Each test runs only if the
     * one before passed; null values give false.
     */
    private static boolean recentCursorEquals(Cursor cursor, ContentValues values) {
      boolean equals = false;
        if (values != null) {
            // voip is compared first; the username and direction tests run only when it is equal.
            equals = NVXUtils.safeEquals(cursor.getString(READ_RECENT_VOIP_INDEX), values.getAsString("voip"));
          if (equals) {
            equals = NVXPhoneUtils.getDefault().match(cursor.getString(READ_RECENT_USERNAME_INDEX), values.getAsString("username"));
          }
          if (equals) {
            if (cursor.getInt(READ_RECENT_DIRECTION_INDEX) == values.getAsInteger("direction")) {
              equals = true;
            }
            // directions 0 and 1 are treated as the same call
            else if (((cursor.getInt(READ_RECENT_DIRECTION_INDEX) == IxoundContract.Recents.DIRECTION_INCOMING) && (values.getAsInteger("direction") == IxoundContract.Recents.DIRECTION_OUTGOING)) ||
                (((cursor.getInt(READ_RECENT_DIRECTION_INDEX) == IxoundContract.Recents.DIRECTION_OUTGOING) && (values.getAsInteger("direction") == IxoundContract.Recents.DIRECTION_INCOMING)))) {
              equals = true;
            }
            else {
              equals = false;
            }
          }
        }
        return equals;
    }

    /**
     * Same pattern for network contacts: every omitted column, including the four phone number and
     * label pairs and UID, defaults to an empty string. There is no duplicate check, so inserting
     * the same contact twice gives two rows.
     */
    private Uri insertNetworkContact(Uri uri, ContentValues initialValues) {
         // Validate the requested uri
             if (sUriMatcher.match(uri) != NETWORKCONTACTS) {
                 throw new IllegalArgumentException("Unknown URI " + uri);
             }

         ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }


                if (values.containsKey("companyname") == false) {
                    values.put("companyname", "");
                }
                if (values.containsKey("compositename") == false) {
                    values.put("compositename", "");
                }
                if (values.containsKey("firstname") == false) {
                    values.put("firstname", "");
                }
                if (values.containsKey("headername") == false) {
                    values.put("headername", "");
                }
                if (values.containsKey("lastname") == false) {
                    values.put("lastname", "");
                }
                if (values.containsKey("sortedname") == false) {
                    values.put("sortedname", "");
                }
                if (values.containsKey("sortorder") == false) {
                    values.put("sortorder", "");
                }
                if (values.containsKey("timestampz") == false) {
                    values.put("timestampz", "");
                }
                if (values.containsKey("phonenumber1") == false) {
                    values.put("phonenumber1", "");
                }
                if (values.containsKey("phonelabel1") == false) {
                    values.put("phonelabel1", "");
                }
                if (values.containsKey("phonenumber2") == false) {
                    values.put("phonenumber2", "");
                }
                if (values.containsKey("phonelabel2") == false) {
                    values.put("phonelabel2", "");
                }
                if (values.containsKey("phonenumber3") == false) {
                    values.put("phonenumber3", "");
                }
                if (values.containsKey("phonelabel3") == false) {
                    values.put("phonelabel3", "");
                }
                if (values.containsKey("phonenumber4") == false) {
                    values.put("phonenumber4", "");
                }
                if (values.containsKey("phonelabel4") == false) {
                    values.put("phonelabel4", "");
                }
            if (values.containsKey("UID") == false) {
                    values.put("UID", "");
                }

         SQLiteDatabase db = mOpenHelper.getWritableDatabase();
         // On success the new row's URI is built from the network contacts id base and announced.
         long rowId = db.insert("networkcontacts", "lastname", values);
         if (rowId > 0) {
             Uri contactUri = ContentUris.withAppendedId(IxoundContract.NetworkContacts.CONTENT_ID_URI_BASE, rowId);
             getContext().getContentResolver().notifyChange(contactUri, null);
             return contactUri;
         }
         throw new SQLException("Failed to insert row into " + uri);
         }

    /**
     * Besides normal updates, a where of exactly count(*) acts as a query: values and whereArgs
     * are ignored, nothing is written or notified, and the result is the row count of the URI's
     * whole table from getRecordCount, cast to int.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        if ((where != null) && where.equals("count(*)")) {
            count = (int)getRecordCount(uri);
        }
        else {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            if ( null == db ) {
                count = 0;
            }
            else {
                // Table codes update with the caller's where as given; row codes prefix an _id
                // condition from the path. Example: recents/7 with where voip=? runs the update
                // with _id=7 AND voip=?.
                switch (sUriMatcher.match(uri)) {
                    case RECENTS:
                        count = db.update("recents", values, where, whereArgs);
                        break;
                    case RECENT_ID:
                        String recentId = uri.getPathSegments().get(IxoundContract.Recents.RECENT_ID_PATH_POSITION);
                        count = db.update("recents", values, "_id=" + recentId
                                + (where != null ? " AND " + where : ""), whereArgs);
                        break;
                    case CONTACTS:
                        count = db.update("contacts", values, where, whereArgs);
                        break;
                    case CONTACT_ID:
                        String contactId = uri.getPathSegments().get(IxoundContract.Contacts.CONTACT_ID_PATH_POSITION);
                        count = db.update("contacts", values, "_id=" + contactId
                                + (where != null ? " AND " + where : ""), whereArgs);
                        break;
                    case SIPPROVIDERS:
                        count = db.update("sipproviders", values, where, whereArgs);
                        break;
                    case SIPPROVIDER_ID:
                        String sipProviderId = uri.getPathSegments().get(IxoundContract.SipProviders.SIPPROVIDER_ID_PATH_POSITION);
                        count = db.update("sipproviders", values, "_id=" + sipProviderId
                                + (where != null ? " AND " + where : ""), whereArgs);
                        break;
                    case NETWORKCONTACTS:
                        count = db.update("networkcontacts", values, where, whereArgs);
                        break;
                    case NETWORKCONTACT_ID:
                        String networkContactId = uri.getPathSegments().get(IxoundContract.NetworkContacts.NETWORKCONTACT_ID_PATH_POSITION);
                        count = db.update("networkcontacts", values, "_id=" + networkContactId
                                + (where != null ? " AND " + where : ""), whereArgs);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
                }
                // Notifies on the request URI after every matched update, even when no row
                // changed.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    /**
     * Same dispatch as update without the count(*) case. On a table URI a null where is passed
     * straight to SQLiteDatabase.delete, which then removes every row of that table.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case RECENTS:
                count = db.delete("recents", where, whereArgs);
                break;
            case RECENT_ID:
                // Row codes take the id from the path and append the caller's where, if any, after
                // AND, as in update.
                String recentId = uri.getPathSegments().get(IxoundContract.Recents.RECENT_ID_PATH_POSITION);
                count = db.delete("recents", "_id=" + recentId
                        + (where != null ? " AND " + where : ""), whereArgs);
                break;
            case CONTACTS:
                count = db.delete("contacts", where, whereArgs);
                break;
            case CONTACT_ID:
                String contactId = uri.getPathSegments().get(IxoundContract.Contacts.CONTACT_ID_PATH_POSITION);
                count = db.delete("contacts", "_id=" + contactId
                        + (where != null ? " AND " + where : ""), whereArgs);
                break;
            case SIPPROVIDERS:
                count = db.delete("sipproviders", where, whereArgs);
                break;
            case SIPPROVIDER_ID:
                String sipProviderId = uri.getPathSegments().get(IxoundContract.SipProviders.SIPPROVIDER_ID_PATH_POSITION);
                count = db.delete("sipproviders", "_id=" + sipProviderId
                        + (where != null ? " AND " + where : ""), whereArgs);
                break;
            case NETWORKCONTACTS:
                count = db.delete("networkcontacts", where, whereArgs);
                break;
            case NETWORKCONTACT_ID:
                String networkContactId = uri.getPathSegments().get(IxoundContract.NetworkContacts.NETWORKCONTACT_ID_PATH_POSITION);
                count = db.delete("networkcontacts", "_id=" + networkContactId
                        + (where != null ? " AND " + where : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notification is sent whatever the count, including zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the row count of the table behind the URI; an item URI such as contacts/5 still
     * counts the whole table, because the id segment is not used. Same result as getRecordCount,
     * but through the writable database and DatabaseUtils.queryNumEntries.
     */
    public long count(Uri uri) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if ( null == db ) {
            return 0;
        }
        String selectTable = null;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
        case RECENT_ID:
            selectTable = "recents";
            break;
        case CONTACTS:
        case CONTACT_ID:
            selectTable = "contacts";
            break;
        case SIPPROVIDERS:
        case SIPPROVIDER_ID:
            selectTable = "sipproviders";
            break;
            case NETWORKCONTACTS:
            case NETWORKCONTACT_ID:
                selectTable = "networkcontacts";
                break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // queryNumEntries counts every row of the table, with no selection.
        return DatabaseUtils.queryNumEntries(db, selectTable);
    }

    static {
        // With NO_MATCH as the root code, any URI with another authority or path gives NO_MATCH.
        // Each table is registered twice: its plain path for the table code and path/# for the row
        // code.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "recents", RECENTS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "recents/#", RECENT_ID);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "contacts", CONTACTS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "contacts/#", CONTACT_ID);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "sipproviders", SIPPROVIDERS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "sipproviders/#", SIPPROVIDER_ID);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "networkcontacts", NETWORKCONTACTS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "networkcontacts/#", NETWORKCONTACT_ID);

        // Keys and values are identical in each map, so no renaming happens; the maps serve to
        // list which column names query accepts for each table.
        sRecentsProjectionMap = new HashMap<String, String>();
        sRecentsProjectionMap.put("_id", "_id");
        sRecentsProjectionMap.put("username", "username");
        sRecentsProjectionMap.put("displayname", "displayname");
        sRecentsProjectionMap.put("rematchname", "rematchname");
        sRecentsProjectionMap.put("rematch", "rematch");
        sRecentsProjectionMap.put("voip", "voip");
        sRecentsProjectionMap.put("direction", "direction");
        sRecentsProjectionMap.put("timestamp", "timestamp");
        sRecentsProjectionMap.put("number", "number");
        sRecentsProjectionMap.put("idid", "idid");

        sContactsProjectionMap = new HashMap<String, String>();
        sContactsProjectionMap.put("_id", "_id");
        sContactsProjectionMap.put("username", "username");
        sContactsProjectionMap.put("displayname", "displayname");
        sContactsProjectionMap.put("avatar", "avatar");
        sContactsProjectionMap.put("oid", "oid");
        sContactsProjectionMap.put("availability", "availability");

        sSipProvidersProjectionMap = new HashMap<String, String>();
        sSipProvidersProjectionMap.put("_id", "_id");
        sSipProvidersProjectionMap.put("accountname", "accountname");
        sSipProvidersProjectionMap.put("authusername", "authusername");
        sSipProvidersProjectionMap.put("autoupdatenat", "autoupdatenat");
        sSipProvidersProjectionMap.put("country", "country");
        sSipProvidersProjectionMap.put("dialplan", "dialplan");
        sSipProvidersProjectionMap.put("displayname", "displayname");
        sSipProvidersProjectionMap.put("domain", "domain");
        sSipProvidersProjectionMap.put("login", "login");
        sSipProvidersProjectionMap.put("name", "name");
        sSipProvidersProjectionMap.put("password", "password");
        sSipProvidersProjectionMap.put("prefix", "prefix");
        sSipProvidersProjectionMap.put("proxy", "proxy");
        sSipProvidersProjectionMap.put("proxy2", "proxy2");
        sSipProvidersProjectionMap.put("registrar", "registrar");
        sSipProvidersProjectionMap.put("voicemail", "voicemail");
        sSipProvidersProjectionMap.put("tcptransport", "tcptransport");
        sSipProvidersProjectionMap.put("mwienabled", "mwienabled");


        // Lists every networkcontacts column from onCreate; HashMap order is irrelevant, so UID
        // appearing before the phone columns changes nothing.
        sNetworkContactsProjectionMap = new HashMap<String, String>();
        sNetworkContactsProjectionMap.put("_id", "_id");
        sNetworkContactsProjectionMap.put("companyname", "companyname");
        sNetworkContactsProjectionMap.put("compositename", "compositename");
        sNetworkContactsProjectionMap.put("firstname", "firstname");
        sNetworkContactsProjectionMap.put("headername", "headername");
        sNetworkContactsProjectionMap.put("lastname", "lastname");
        sNetworkContactsProjectionMap.put("sortedname", "sortedname");
        sNetworkContactsProjectionMap.put("sortorder", "sortorder");
        sNetworkContactsProjectionMap.put("timestampz", "timestampz");
        sNetworkContactsProjectionMap.put("UID", "UID");
        sNetworkContactsProjectionMap.put("phonenumber1", "phonenumber1");
        sNetworkContactsProjectionMap.put("phonelabel1", "phonelabel1");
        sNetworkContactsProjectionMap.put("phonenumber2", "phonenumber2");
        sNetworkContactsProjectionMap.put("phonelabel2", "phonelabel2");
        sNetworkContactsProjectionMap.put("phonenumber3", "phonenumber3");
        sNetworkContactsProjectionMap.put("phonelabel3", "phonelabel3");
        sNetworkContactsProjectionMap.put("phonenumber4", "phonenumber4");
        sNetworkContactsProjectionMap.put("phonelabel4", "phonelabel4");
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts,
            Cursor args) {
    }

    /**
     * Counts rows with SELECT COUNT(*) through a compiled statement on the readable database. The
     * table name comes from the switch, not from the URI text, and an item URI counts its whole
     * table as in count. update calls this for a where of count(*).
     */
    public long getRecordCount(Uri uri) {
        String tableName = null;
        long count = 0;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
        case RECENT_ID:
            tableName = "recents";
            break;
            case CONTACTS:
        case CONTACT_ID:
            tableName = "contacts";
            break;
        case SIPPROVIDERS:
        case SIPPROVIDER_ID:
            tableName = "sipproviders";
            break;
        case NETWORKCONTACTS:
        case NETWORKCONTACT_ID:
            tableName = "networkcontacts";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String sql = "SELECT COUNT(*) FROM " + tableName;
        // simpleQueryForLong reads the single value of the one-row, one-column result; the
        // statement is closed once that value is held.
        SQLiteStatement statement = db.compileStatement(sql);
        count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }
}
