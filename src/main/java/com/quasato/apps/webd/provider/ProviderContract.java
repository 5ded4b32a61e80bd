/*
 * Declares the URI scheme, table and column names and MIME types that Provider uses, plus shared
 * numeric codes. Each contract class builds its CONTENT_URI from BASE_URI and one path segment
 * from Path. Each also pairs a builder for entry URIs with a getter that reads the id back from
 * segment 1, so the two round-trip a one-segment id. Path also carries the integer codes that
 * Provider registers with its UriMatcher. Several contracts reuse HttpContract's column names, so
 * app_uid and entry_id are spelled the same in every table.
 */
package com.quasato.apps.webd.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract {

    public static final Uri BASE_URI = Uri.parse("content://" + Path.AUTHORITY);

    /**
     * Holds the segment names and match codes. Each table code is paired with the next integer for
     * its entry form, for example 1 and 2 for http. The codes must stay distinct because
     * Provider's switches branch on them.
     */
    interface Path {
        String AUTHORITY = "com.quasato.apps.aus.app";

        /**
         * URI segments are chosen separately from table names: this segment addresses the SQL
         * table Http.
         */
        String URI_HTTP = "http_s_s";
        String URI_UIDS = "uids";
        String URI_CONNECTIONS = "connections";
        String URI_APP_STATS = "appstats";
        String URI_CAPTURE_INFOS = "captureinfos";

        int CONNECTIONS_TABLE = 9;
        int CONNECTIONS_TABLE_ENTRY = 10;

        int CAPTURE_INFO_TABLE = 5;
        int CAPTURE_INFO_TABLE_ENTRY = 6;

        int APP_STATS_TABLE = 7;
        int APP_STATS_TABLE_ENTRY = 8;

        int HTTP_TABLE = 1;
        int HTTP_TABLE_ENTRY = 2;

        int UIDS_TABLE = 11;
        int UIDS_TABLE_ENTRY = 12;
    }

    /**
     * Compression codes of the client_ and server_data_compression_code columns. STATE_6 and
     * COMPRESSION_LZMA share the value 6, as STATE_4 and COMPRESSION_BZIP2 share 4, so a stored
     * value cannot tell the paired names apart.
     */
    public static int STATE_4 = 4;
    public static int STATE_6 = 6;
    public static int COMPRESSION_LZMA = 6;
    public static int COMPRESSION_BROTLI = 5;
    public static int COMPRESSION_BZIP2 = 4;
    public static int COMPRESSION_GZIP = 3;
    public static int COMPRESSION_DEFLATE = 2;
    public static int STATE_1 = 1;
    public static int COMPRESSION_NONE = 0;

    /**
     * Holds four messages with index 0 empty, so any lookup by index must stay within 0 to 3.
     */
    public interface ErrorMessages {
        String[] ERROR_MESSAGES = new String[]{
                "", "Failed to send request",
                "Failed to read response",
                "Error occurred when writing response to client"
        };
    }

    /**
     * CONTENT_URI is BASE_URI with http_s_s appended. COLUMN_ENTRY_ID and COLUMN_STATUS are
     * public; the other names are package-private and used by Provider's schema code.
     */
    public static class HttpContract implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(Path.URI_HTTP).build();
        static final String TABLE_NAME = "Http";

        static final String COLUMN_APP_ID = "app_uid";

        public final static String COLUMN_ENTRY_ID = "entry_id";
        final static String COLUMN_METHOD = "request_method";
        final static String COLUMN_DOMAIN = "domain";
        final static String COLUMN_PATH = "path";
        public final static String COLUMN_STATUS = "status";
        final static String COLUMN_RESPONSE_CONTENT_TYPE = "content_type";
        final static String COLUMN_TYPE = "type";
        final static String COLUMN_TOTAL_TIME = "total_time";
        final static String COLUMN_SIZE = "size";

        final static String COLUMN_RESPONSE_RECEIVE_TIME = "response_receive_time";
        final static String COLUMN_REQUEST_SIZE = "request_size";
        final static String COLUMN_REQUEST_TIME = "request_time";
        final static String COLUMN_RESPONSE_SIZE = "response_size";
        final static String COLUMN_RESPONSE_TIME = "response_time";

        public static Uri buildEntryUri(String entryId) {
            return CONTENT_URI.buildUpon().appendPath(entryId).build();
        }

        /**
         * Index 0 is the table segment and index 1 the id. A table URI without an id has only one
         * segment, so get(1) throws IndexOutOfBoundsException.
         */
        public static String getEntryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class CaptureInfoContract implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(Path.URI_CAPTURE_INFOS).build();
        public static String TABLE_NAME = "Captureinfo";

        /**
         * Reuses HttpContract's names, so both tables spell app_uid and entry_id alike.
         */
        static final String COLUMN_APP_ID = HttpContract.COLUMN_APP_ID;

        final static String COLUMN_ENTRY_ID = HttpContract.COLUMN_ENTRY_ID;
        final static String COLUMN_AVAILABLE_SSL_CIPHERS = "ssl";
        final static String COLUMN_SERVER_COMPRESSION_CODE = "server_data_compression_code";
        final static String COLUMN_CLIENT_COMPRESSION_CODE = "client_data_compression_code";

        final static String COLUMN_CLIENT_RESOURCE_PATH = "client_data_resource_path";
        final static String COLUMN_SERVER_RESOURCE_PATH = "server_data_resource_path";

        final static String COLUMN_CLIENT_DATA_STATE = "client_data_status";
        final static String COLUMN_SERVER_DATA_STATE = "server_data_status";
        final static String COLUMN_CLIENT_DATA_MIME_TYPE = "client_data_type";
        final static String COLUMN_SERVER_DATA_MIME_TYPE = "server_data_type";
        final static String COLUMN_CLIENT_CONTENT_TYPE_CODE = "client_data_contenttype_code";
        final static String COLUMN_SERVER_CONTENT_TYPE_CODE = "server_data_contenttype_code";
        final static String COLUMN_UPLOAD_SIZE = "upload_size";

        final static String COLUMN_DOWNLOAD_SIZE = "download_size";

        final static String COLUMN_REQUEST_HEADERS = "request_headers";
        final static String COLUMN_RESPONSE_HEADERS = "response_headers";
        final static String COLUMN_REMOTE_ADDRESS = "remote_address";

        final static String COLUMN_LATENCY = "latency";
        final static String COLUMN_REQUEST_START_TIME = "request_start_time";
        final static String COLUMN_REQUEST_END_TIME = "request_end_time";
        final static String COLUMN_RESPONSE_START_TIME = "response_start_time";
        final static String COLUMN_RESPONSE_END_TIME = "response_end_time";
        final static String COLUMN_CONNECTION_TIME = "connection_time";
        final static String COLUMN_HANDSHAKE_TIME = "handshake_time";
        final static String COLUMN_IS_SECURED = "is_secured";
        final static String COLUMN_ERROR_CODE = "error_code";

        public static Uri buildEntryUri(String entryId) {
            return CONTENT_URI.buildUpon().appendPath(entryId).build();
        }

        public static String getEntryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Its COLUMN_APP_ID literal equals HttpContract's, and implementers also inherit _ID from
     * BaseColumns.
     */
    interface ColumnsBase extends BaseColumns {
        String COLUMN_APP_ID = "app_uid";
        String COLUMN_BYTES_TRANSFERED = "bytes_transfered";
    }

    /**
     * Entries are keyed by app uid. buildAppUri and getAppUid do for app_uid what the other
     * contracts' helpers do for entry_id, and getAppUid throws on a URI with no second segment.
     */
    public static class AppStatsContract implements ColumnsBase {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(Path.URI_APP_STATS).build();
        public static String TABLE_NAME = "AppStats";

        public static Uri buildAppUri(String appUid) {
            return CONTENT_URI.buildUpon().appendPath(appUid).build();
        }

        public static String getAppUid(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class UidsContract implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(Path.URI_UIDS).build();
        static final String TABLE_NAME = "uids";

        /**
         * Borrowing HttpContract's names keeps the uids columns identical in spelling to the Http
         * table's.
         */
        final static String COLUMN_ENTRY_ID = HttpContract.COLUMN_ENTRY_ID;
        final static String COLUMN_APP_ID = HttpContract.COLUMN_APP_ID;

        public static Uri buildEntryUri(String entryId) {
            return CONTENT_URI.buildUpon().appendPath(entryId).build();
        }

        public static String getEntryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class ConnectionsContract implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(Path.URI_CONNECTIONS).build();
        static final String TABLE_NAME = "Connections";

        final static String COLUMN_ENTRY_ID = HttpContract.COLUMN_ENTRY_ID;

        public static Uri buildEntryUri(String entryId) {
            return CONTENT_URI.buildUpon().appendPath(entryId).build();
        }

        public static String getEntryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * The item and dir prefixes follow Android's cursor MIME convention, and the part after
     * vnd.aus. names the collection. Only the capture-info dir type uses a plural subtype,
     * captureinfos.
     */
    static class ContentTypes {
        static final String CONTENT_TYPE_CONNECTIONS = "vnd.android.cursor.item/vnd.aus.connections";
        static final String CONTENT_TYPE_CONNECTIONS_DIR = "vnd.android.cursor.dir/vnd.aus.connections";

        static final String CONTENT_TYPE_CAPTURE_INFO = "vnd.android.cursor.item/vnd.aus.captureinfo";
        static final String CONTENT_TYPE_CAPTURE_INFO_DIR = "vnd.android.cursor.dir/vnd.aus.captureinfos";

        static final String CONTENT_TYPE_APPSTATS = "vnd.android.cursor.item/vnd.aus.appstats";
        static final String CONTENT_TYPE_APPSTATS_DIR = "vnd.android.cursor.dir/vnd.aus.appstats";

        static final String CONTENT_TYPE_HTTP = "vnd.android.cursor.item/vnd.aus.http_s_s";
        static final String CONTENT_TYPE_HTTP_DIR = "vnd.android.cursor.dir/vnd.aus.http_s_s";

        static final String CONTENT_TYPE_UIDS = "vnd.android.cursor.item/vnd.aus.uids";
        static final String CONTENT_TYPE_UIDS_DIR = "vnd.android.cursor.dir/vnd.aus.uids";
    }
}
