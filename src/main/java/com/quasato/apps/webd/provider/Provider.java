/*
 * Exposes a local SQLite database of HTTP request records, connections, uids, capture details and
 * per-app byte counts through Android's ContentProvider interface. Each call matches its URI
 * against the static UriMatcher and picks a table. For an entry URI it also adds a filter on the
 * id taken from the path, then builds and runs the statement through QueryBuilder. Table URIs rely
 * on the caller's selection, while entry URIs test entry_id, or app_uid for app stats. Changes are
 * announced through notifyUriChanged, so cursors returned by query can requery. The nested
 * DatabaseHelper owns the schema and is created in onCreate, which must run before any other call.
 */
package com.quasato.apps.webd.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.quasato.apps.webd.utils.Logger;
import com.quasato.apps.webd.utils.QueryBuilder;

public class Provider extends ContentProvider {
    /**
     * Created in onCreate and used by every CRUD method to open the database, so those methods
     * assume onCreate has already run.
     */
    DatabaseHelper dbHelper;
    private String TAG = "Provider";
    /**
     * Maps content URIs to the Path codes. The constructor argument -1 is what match returns for a
     * URI no pattern fits, and that value falls to each switch's default branch.
     */
    private final static UriMatcher URI_MATCHER = new UriMatcher(-1);

    static {
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_HTTP, ProviderContract.Path.HTTP_TABLE);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_HTTP + "/*", ProviderContract.Path.HTTP_TABLE_ENTRY);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_CONNECTIONS, ProviderContract.Path.CONNECTIONS_TABLE);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_CONNECTIONS + "/*", ProviderContract.Path.CONNECTIONS_TABLE_ENTRY);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_CAPTURE_INFOS, ProviderContract.Path.CAPTURE_INFO_TABLE);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_CAPTURE_INFOS + "/*", ProviderContract.Path.CAPTURE_INFO_TABLE_ENTRY);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_APP_STATS, ProviderContract.Path.APP_STATS_TABLE);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_APP_STATS + "/*", ProviderContract.Path.APP_STATS_TABLE_ENTRY);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_UIDS, ProviderContract.Path.UIDS_TABLE);
        URI_MATCHER.addURI(ProviderContract.Path.AUTHORITY, ProviderContract.Path.URI_UIDS + "/*", ProviderContract.Path.UIDS_TABLE_ENTRY);
    }

    /**
     * Tells the ContentResolver that data under uri changed, without asking for a network sync.
     * Cursors whose notification URI is uri or an ancestor of it are told to reload. Locking on
     * the provider instance serializes these calls when several binder threads change data at
     * once.
     */
    private void notifyUriChanged(Uri uri) {
        synchronized (this) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
    }

    /**
     * Removes rows from the matched table and returns the count QueryBuilder.delete reports, or -1
     * when no database could be opened. Table URIs delete whatever the caller's selection picks.
     * An unmatched URI throws before notifyUriChanged, so observers hear only about matched
     * deletes, including ones that removed zero rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        String entryId;

        final QueryBuilder queryBuilder = new QueryBuilder();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            // -1 marks the missing database, kept apart from 0, which means a delete ran but
            // matched nothing.
            result = -1;
        } else {
            int match = URI_MATCHER.match(uri);
            switch (match) {
                case ProviderContract.Path.CAPTURE_INFO_TABLE:
                    result = queryBuilder.table(ProviderContract.CaptureInfoContract.TABLE_NAME)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;
                case ProviderContract.Path.CAPTURE_INFO_TABLE_ENTRY:
                    // Entry deletes match the entry id in the last path segment, as queries and
                    // updates do, and also apply the caller's selection, so a selection that
                    // excludes the row deletes nothing.
                    entryId = uri.getLastPathSegment();
                    result = queryBuilder.table(ProviderContract.CaptureInfoContract.TABLE_NAME)
                            .where(ProviderContract.CaptureInfoContract.COLUMN_ENTRY_ID + "=?", entryId)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;
                case ProviderContract.Path.APP_STATS_TABLE:
                    result = queryBuilder.table(ProviderContract.AppStatsContract.TABLE_NAME)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;
                case ProviderContract.Path.APP_STATS_TABLE_ENTRY:
                    // App stats rows are keyed by app_uid, so the last segment is compared with
                    // that column instead of entry_id.
                    entryId = uri.getLastPathSegment();
                    result = queryBuilder.table(ProviderContract.AppStatsContract.TABLE_NAME)
                            .where(ProviderContract.AppStatsContract.COLUMN_APP_ID + "=?", entryId)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;
                case ProviderContract.Path.CONNECTIONS_TABLE:
                    result = queryBuilder.table(ProviderContract.ConnectionsContract.TABLE_NAME).where(selection, selectionArgs).delete(db);
                    break;
                case ProviderContract.Path.CONNECTIONS_TABLE_ENTRY:
                    entryId = uri.getLastPathSegment();
                    result = queryBuilder.table(ProviderContract.ConnectionsContract.TABLE_NAME)
                            .where(ProviderContract.ConnectionsContract.COLUMN_ENTRY_ID + "=?", entryId)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;
                case ProviderContract.Path.UIDS_TABLE:
                    result = queryBuilder.table(ProviderContract.UidsContract.TABLE_NAME).where(selection, selectionArgs).delete(db);
                    break;
                case ProviderContract.Path.UIDS_TABLE_ENTRY:
                    entryId = uri.getLastPathSegment();
                    result = queryBuilder.table(ProviderContract.UidsContract.TABLE_NAME)
                            .where(ProviderContract.UidsContract.COLUMN_ENTRY_ID + "=?", entryId)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;
                // No table below declares entry_id unique, so an entry delete removes every row
                // that carries that id, not just one.
                case ProviderContract.Path.HTTP_TABLE_ENTRY:
                    entryId = uri.getLastPathSegment();
                    result = queryBuilder.table(ProviderContract.HttpContract.TABLE_NAME)
                            .where(ProviderContract.HttpContract.COLUMN_ENTRY_ID + "=?", entryId)
                            .where(selection, selectionArgs)
                            .delete(db);
                    break;

                case ProviderContract.Path.HTTP_TABLE:
                    result = queryBuilder.table(ProviderContract.HttpContract.TABLE_NAME).where(selection, selectionArgs).delete(db);
                    break;

                default:
                    throw new UnsupportedOperationException("Unkown uri: " + uri);
            }

            // Runs after the delete has executed, so observers that requery already see the rows
            // gone.
            notifyUriChanged(uri);
        }

        return result;
    }

    /**
     * Returns the MIME type for a URI: the dir type for a table path and the item type for a
     * single entry. An unmatched URI throws instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (URI_MATCHER.match(uri)) {
            case ProviderContract.Path.HTTP_TABLE:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_HTTP_DIR;
                break;
            case ProviderContract.Path.HTTP_TABLE_ENTRY:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_HTTP;
                break;
            case ProviderContract.Path.CONNECTIONS_TABLE:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_CONNECTIONS_DIR;
                break;
            case ProviderContract.Path.CONNECTIONS_TABLE_ENTRY:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_CONNECTIONS;
                break;
            case ProviderContract.Path.UIDS_TABLE:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_UIDS_DIR;
                break;
            case ProviderContract.Path.UIDS_TABLE_ENTRY:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_UIDS;
                break;
            case ProviderContract.Path.CAPTURE_INFO_TABLE:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_CAPTURE_INFO_DIR;
                break;
            case ProviderContract.Path.CAPTURE_INFO_TABLE_ENTRY:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_CAPTURE_INFO;
                break;
            case ProviderContract.Path.APP_STATS_TABLE:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_APPSTATS_DIR;
                break;
            case ProviderContract.Path.APP_STATS_TABLE_ENTRY:
                type = ProviderContract.ContentTypes.CONTENT_TYPE_APPSTATS;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    /**
     * Inserts values into the table that a table URI names. It returns the entry URI built from
     * the values' own entry_id, or app_uid for app stats, not from the row id SQLite assigned.
     * Entry URIs are not accepted here and throw like unknown ones. When no database is open, the
     * input URI is returned unchanged. insertOrThrow raises on a NOT NULL violation, so http and
     * capture-info rows need app_uid and entry_id, and capture-info rows also need is_secured.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            result = uri;
        } else {
            int match = URI_MATCHER.match(uri);
            // values must be non-null, because toString is called on it before any branch runs.
            Logger.debug(TAG, "database insert content(s) >>> " + values.toString());
            switch (match) {
                // The capture-info and app-stats branches do not call notifyUriChanged, unlike the
                // connections, uids and http branches. Observers of those two URIs therefore
                // receive no notification from an insert.
                case ProviderContract.Path.CAPTURE_INFO_TABLE:
                    db.insertOrThrow(ProviderContract.CaptureInfoContract.TABLE_NAME, null, values);
                    result = ProviderContract.CaptureInfoContract.buildEntryUri(values.getAsString(ProviderContract.CaptureInfoContract.COLUMN_ENTRY_ID));
                    break;
                case ProviderContract.Path.APP_STATS_TABLE:
                    // AppStats has UNIQUE(app_uid) ON CONFLICT IGNORE, so inserting an app that
                    // already has a row keeps the old row and its byte count without raising. The
                    // returned URI still points at that app.
                    db.insertOrThrow(ProviderContract.AppStatsContract.TABLE_NAME, null, values);
                    result = ProviderContract.AppStatsContract.buildAppUri(values.getAsString(ProviderContract.AppStatsContract.COLUMN_APP_ID));
                    break;
                case ProviderContract.Path.CONNECTIONS_TABLE:
                    db.insertOrThrow(ProviderContract.ConnectionsContract.TABLE_NAME, null, values);
                    notifyUriChanged(uri);
                    result = ProviderContract.ConnectionsContract.buildEntryUri(values.getAsString(ProviderContract.ConnectionsContract.COLUMN_ENTRY_ID));
                    break;
                case ProviderContract.Path.UIDS_TABLE:
                    // The uids table also ignores a second row with the same app_uid. The returned
                    // URI is still built from the entry_id in values, whichever row the table
                    // kept.
                    db.insertOrThrow(ProviderContract.UidsContract.TABLE_NAME, null, values);
                    notifyUriChanged(uri);
                    result = ProviderContract.UidsContract.buildEntryUri(values.getAsString(ProviderContract.UidsContract.COLUMN_ENTRY_ID));
                    break;
                case ProviderContract.Path.HTTP_TABLE:
                    db.insertOrThrow(ProviderContract.HttpContract.TABLE_NAME, null, values);
                    notifyUriChanged(uri);
                    result = ProviderContract.HttpContract.buildEntryUri(values.getAsString(ProviderContract.HttpContract.COLUMN_ENTRY_ID));
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return result;
    }

    /**
     * Only constructs the helper. The database file is opened or created on the first
     * getReadableDatabase or getWritableDatabase call, which is when DatabaseHelper.onCreate or
     * onUpgrade runs. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Builds a filter for each URI and runs it with the caller's projection and sort order. Entry
     * URIs use only the id from the path and ignore selection and selectionArgs, whereas delete
     * applies both. Returns null when no database is open and throws for unmatched URIs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;
        String entryId;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            result = null;
        } else {
            QueryBuilder queryBuilder = new QueryBuilder();

            switch (URI_MATCHER.match(uri)) {
                case ProviderContract.Path.HTTP_TABLE_ENTRY:
                    entryId = ProviderContract.HttpContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.HttpContract.TABLE_NAME);
                    queryBuilder.where(ProviderContract.HttpContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;
                case ProviderContract.Path.HTTP_TABLE:
                    queryBuilder.table(ProviderContract.HttpContract.TABLE_NAME)
                            .where(selection, selectionArgs);
                    break;
                case ProviderContract.Path.CONNECTIONS_TABLE:
                    queryBuilder.table(ProviderContract.ConnectionsContract.TABLE_NAME).where(selection, selectionArgs);
                    break;
                case ProviderContract.Path.CONNECTIONS_TABLE_ENTRY:
                    queryBuilder.table(ProviderContract.ConnectionsContract.TABLE_NAME);
                    queryBuilder.where(ProviderContract.ConnectionsContract.COLUMN_ENTRY_ID + "=?", ProviderContract.ConnectionsContract.getEntryId(uri));
                    break;
                case ProviderContract.Path.UIDS_TABLE:
                    queryBuilder.table(ProviderContract.UidsContract.TABLE_NAME)
                            .where(selection, selectionArgs);
                    break;
                case ProviderContract.Path.UIDS_TABLE_ENTRY:
                    entryId = ProviderContract.UidsContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.UidsContract.TABLE_NAME);
                    queryBuilder.where(ProviderContract.UidsContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;
                case ProviderContract.Path.CAPTURE_INFO_TABLE:
                    queryBuilder.table(ProviderContract.CaptureInfoContract.TABLE_NAME).where(selection, selectionArgs);
                    break;
                case ProviderContract.Path.CAPTURE_INFO_TABLE_ENTRY:
                    entryId = ProviderContract.CaptureInfoContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.CaptureInfoContract.TABLE_NAME);
                    queryBuilder.where(ProviderContract.CaptureInfoContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;
                case ProviderContract.Path.APP_STATS_TABLE:
                    queryBuilder.table(ProviderContract.AppStatsContract.TABLE_NAME).where(selection, selectionArgs);
                    break;
                case ProviderContract.Path.APP_STATS_TABLE_ENTRY:
                    // App stats entries are looked up by app_uid rather than entry_id, so the path
                    // segment is compared with that column.
                    String id = ProviderContract.AppStatsContract.getAppUid(uri);
                    queryBuilder.table(ProviderContract.AppStatsContract.TABLE_NAME);
                    queryBuilder.where(ProviderContract.AppStatsContract.COLUMN_APP_ID + "=?", id);
                    break;
                default:
                    throw new UnsupportedOperationException("Unkown uri: " + uri);
            }

            result = queryBuilder.query(db, projection, sortOrder);
            assert getContext() != null;
            // The cursor watches the requested URI with its descendants. A later notifyUriChanged
            // on that URI or on an entry beneath it therefore lets loaders requery.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return result;
    }

    /**
     * Writes values to the rows chosen by the URI and the caller's selection, and returns
     * QueryBuilder.update's count, or -1 when no database is open. Entry URIs add an id test that
     * the selection narrows further, while table URIs rely on the selection alone. An unmatched
     * URI does not throw here, unlike the other methods. The default branch is empty, so control
     * goes on to the shared where and update with no table set. Observers are notified after every
     * update that reaches the database.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // values is dereferenced while building the log text, so a null ContentValues fails before
        // the database is opened.
        Logger.info(TAG, "update(uri=" + uri +
                ", values=" + values.toString() +
                ")");
        int result;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            result = -1;
        } else {
            String entryId;
            int match = URI_MATCHER.match(uri);
            QueryBuilder queryBuilder = new QueryBuilder();
            switch (match) {
                case ProviderContract.Path.HTTP_TABLE_ENTRY:
                    entryId = ProviderContract.HttpContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.HttpContract.TABLE_NAME)
                            .where(ProviderContract.HttpContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;
                case ProviderContract.Path.CONNECTIONS_TABLE_ENTRY:
                    entryId = ProviderContract.ConnectionsContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.ConnectionsContract.TABLE_NAME).
                            where(ProviderContract.ConnectionsContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;
                case ProviderContract.Path.CAPTURE_INFO_TABLE_ENTRY:
                    entryId = ProviderContract.CaptureInfoContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.CaptureInfoContract.TABLE_NAME)
                            .where(ProviderContract.CaptureInfoContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;
                // Writing a positive bytes_transfered through this URI fires the update_byte_count
                // trigger. The trigger adds the written value to the old one instead of replacing
                // it.
                case ProviderContract.Path.APP_STATS_TABLE_ENTRY:
                    entryId = ProviderContract.AppStatsContract.getAppUid(uri);
                    queryBuilder.table(ProviderContract.AppStatsContract.TABLE_NAME)
                            .where(ProviderContract.AppStatsContract.COLUMN_APP_ID + "=?", entryId);
                    break;
                case ProviderContract.Path.UIDS_TABLE_ENTRY:
                    entryId = ProviderContract.UidsContract.getEntryId(uri);
                    queryBuilder.table(ProviderContract.UidsContract.TABLE_NAME)
                            .where(ProviderContract.UidsContract.COLUMN_ENTRY_ID + "=?", entryId);
                    break;

                // Table URIs choose the table only.
                case ProviderContract.Path.CONNECTIONS_TABLE:
                    queryBuilder.table(ProviderContract.ConnectionsContract.TABLE_NAME);
                    break;
                case ProviderContract.Path.UIDS_TABLE:
                    queryBuilder.table(ProviderContract.UidsContract.TABLE_NAME);
                    break;
                case ProviderContract.Path.HTTP_TABLE:
                    queryBuilder.table(ProviderContract.HttpContract.TABLE_NAME);
                    break;
                case ProviderContract.Path.CAPTURE_INFO_TABLE:
                    queryBuilder.table(ProviderContract.CaptureInfoContract.TABLE_NAME);
                    break;
                case ProviderContract.Path.APP_STATS_TABLE:
                    queryBuilder.table(ProviderContract.AppStatsContract.TABLE_NAME);
                    break;
                //nothing to do;
                default:
            }

            // The caller's selection is added after any entry test on the same builder, so both
            // restrict which rows change.
            result = queryBuilder
                    .where(selection, selectionArgs)
                    .update(db, values);

            notifyUriChanged(uri);
        }

        return result;
    }

    /**
     * Holds the schema of five tables and the byte-count trigger. SQLiteOpenHelper calls onCreate
     * for a new database file, and calls onUpgrade when the version passed to the constructor
     * rises above the stored one.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        String databaseName;

        /**
         * Holds one row of request and response detail per capture. app_uid, entry_id and
         * is_secured are required; entry_id is not unique, so an entry URI addresses every row
         * that shares an id.
         */
        private static final String CREATE_CAPTURE_TABLE = "CREATE TABLE " + ProviderContract.CaptureInfoContract.TABLE_NAME + " (" +
                ProviderContract.CaptureInfoContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ProviderContract.CaptureInfoContract.COLUMN_APP_ID + " INTEGER NOT NULL," +
                ProviderContract.CaptureInfoContract.COLUMN_AVAILABLE_SSL_CIPHERS + " TEXT," + //ssl
                ProviderContract.CaptureInfoContract.COLUMN_ENTRY_ID + " TEXT NOT NULL," +
                ProviderContract.CaptureInfoContract.COLUMN_IS_SECURED + " INTEGER NOT NULL," +
                ProviderContract.CaptureInfoContract.COLUMN_CLIENT_COMPRESSION_CODE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_SERVER_COMPRESSION_CODE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_CLIENT_RESOURCE_PATH + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_SERVER_RESOURCE_PATH + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_CLIENT_DATA_STATE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_SERVER_DATA_STATE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_CLIENT_DATA_MIME_TYPE + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_SERVER_DATA_MIME_TYPE + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_CLIENT_CONTENT_TYPE_CODE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_SERVER_CONTENT_TYPE_CODE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_UPLOAD_SIZE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_DOWNLOAD_SIZE + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_REQUEST_HEADERS + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_RESPONSE_HEADERS + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_REMOTE_ADDRESS + " TEXT," +
                ProviderContract.CaptureInfoContract.COLUMN_LATENCY + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_REQUEST_START_TIME + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_REQUEST_END_TIME + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_RESPONSE_START_TIME + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_RESPONSE_END_TIME + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_CONNECTION_TIME + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_HANDSHAKE_TIME + " INTEGER," +
                ProviderContract.CaptureInfoContract.COLUMN_ERROR_CODE + " INTEGER)";

        /**
         * UNIQUE(app_uid) ON CONFLICT IGNORE keeps one row per app, so a later insert for the same
         * app is skipped. bytes_transfered starts at 0 for a new row.
         */
        private static final String CREATE_APP_STATS_TABLE = "CREATE TABLE " + ProviderContract.AppStatsContract.TABLE_NAME + " (" +
                ProviderContract.AppStatsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ProviderContract.AppStatsContract.COLUMN_APP_ID + " TEXT," +
                ProviderContract.AppStatsContract.COLUMN_BYTES_TRANSFERED + " INTEGER DEFAULT 0," +
                "UNIQUE (" +
                ProviderContract.AppStatsContract.COLUMN_APP_ID + ")  ON CONFLICT IGNORE)";
        //byte count
        private static final String CREATE_BYTE_COUNT_TRIGGER = "CREATE TRIGGER update_byte_count AFTER UPDATE OF " + ProviderContract.AppStatsContract.COLUMN_BYTES_TRANSFERED + " ON " + ProviderContract.AppStatsContract.TABLE_NAME + " " +
                "WHEN new." + ProviderContract.AppStatsContract.COLUMN_BYTES_TRANSFERED + " >0 BEGIN UPDATE " + ProviderContract.AppStatsContract.TABLE_NAME + " " +
                "SET " + ProviderContract.AppStatsContract.COLUMN_BYTES_TRANSFERED + " =" +
                "old." + ProviderContract.AppStatsContract.COLUMN_BYTES_TRANSFERED + " +" +
                " new." + ProviderContract.AppStatsContract.COLUMN_BYTES_TRANSFERED + " " +
                "WHERE " + ProviderContract.AppStatsContract.COLUMN_APP_ID + " =" +
                "new." + ProviderContract.AppStatsContract.COLUMN_APP_ID + "; END;";


        /**
         * Used by onUpgrade. IF EXISTS lets the drop run even when the table was never created.
         */
        private static final String DROP_APP_STATS_TABLE = "DROP TABLE IF EXISTS " + ProviderContract.AppStatsContract.TABLE_NAME;
        private static final String DROP_CAPTURE_TABLE = "DROP TABLE IF EXISTS " + ProviderContract.CaptureInfoContract.TABLE_NAME;

        /**
         * The database is a file under this name, so stored rows outlive the process. Version 1 is
         * the number onUpgrade compares against.
         */
        public DatabaseHelper(Context context) {
            super(context, "WebdDatabase", null, 1);
            databaseName = "WebdDatabase";
        }


        /**
         * Runs once for a new database, inside the transaction that SQLiteOpenHelper opens, so a
         * failing statement rolls the whole schema back. In the Http table, app_uid and entry_id
         * are required.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ProviderContract.HttpContract.TABLE_NAME + " (" +
                    ProviderContract.HttpContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ProviderContract.HttpContract.COLUMN_APP_ID + " INTEGER NOT NULL," +
                    ProviderContract.HttpContract.COLUMN_ENTRY_ID + " TEXT NOT NULL," +
                    ProviderContract.HttpContract.COLUMN_METHOD + " TEXT," +
                    ProviderContract.HttpContract.COLUMN_DOMAIN + " TEXT," +
                    ProviderContract.HttpContract.COLUMN_PATH + " TEXT," +
                    ProviderContract.HttpContract.COLUMN_STATUS + " TEXT," +
                    ProviderContract.HttpContract.COLUMN_RESPONSE_CONTENT_TYPE + " TEXT," +
                    ProviderContract.HttpContract.COLUMN_TYPE + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_TOTAL_TIME + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_SIZE + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_RESPONSE_RECEIVE_TIME + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_REQUEST_SIZE + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_REQUEST_TIME + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_RESPONSE_SIZE + " INTEGER," +
                    ProviderContract.HttpContract.COLUMN_RESPONSE_TIME + " INTEGER)");

            db.execSQL(CREATE_CAPTURE_TABLE);
            db.execSQL(CREATE_APP_STATS_TABLE);

            // uids keeps one row per app_uid. A second insert for the same app is ignored, leaving
            // the first entry_id in place.
            db.execSQL("CREATE TABLE " + ProviderContract.UidsContract.TABLE_NAME + " (" +
                    ProviderContract.UidsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ProviderContract.UidsContract.COLUMN_ENTRY_ID + " TEXT NOT NULL," +
                    ProviderContract.UidsContract.COLUMN_APP_ID + " INTEGER NOT NULL," +
                    "UNIQUE (" +
                    ProviderContract.UidsContract.COLUMN_APP_ID + ")  ON CONFLICT IGNORE)");

            // Connections rows hold only the autoincrement id and a required entry_id.
            db.execSQL("CREATE TABLE " + ProviderContract.ConnectionsContract.TABLE_NAME + " (" +
                    ProviderContract.ConnectionsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ProviderContract.ConnectionsContract.COLUMN_ENTRY_ID + " TEXT NOT NULL)");

            // Must run after the AppStats table exists, since the trigger is defined on it. After
            // an update leaves bytes_transfered above 0, the trigger rewrites that app's row to
            // old plus new, turning the written value into an increment. For example, with 100
            // stored, an update to 40 makes the row 140. An update to 0 or less fails the WHEN
            // test and simply stores that value. With SQLite's default of recursive triggers off,
            // the trigger's own UPDATE does not fire it again.
            db.execSQL(CREATE_BYTE_COUNT_TRIGGER);
        }

        /**
         * Drops all five tables and the trigger, then rebuilds an empty schema. Every stored row
         * is therefore lost on a version change, whatever oldVersion and newVersion are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + ProviderContract.HttpContract.TABLE_NAME);
            db.execSQL(DROP_CAPTURE_TABLE);
            db.execSQL(DROP_APP_STATS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + ProviderContract.UidsContract.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ProviderContract.ConnectionsContract.TABLE_NAME);
            db.execSQL("DROP TRIGGER IF EXISTS update_byte_count");
            onCreate(db);
        }
    }
}
