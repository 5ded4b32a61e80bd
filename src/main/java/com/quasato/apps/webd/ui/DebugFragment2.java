/*
 * Holds a fixed list of column names for captured entries and nothing else.
 */
package com.quasato.apps.webd.ui;

/**
 *
 * Holds the column names of captured entries.
 *
 */
public class DebugFragment2 {

    static String TAG = "DebugFragment";

    public interface ColumnNames {
        /**
         * Eighteen names in a fixed order, from the entry id through the server data type;
         * interface fields are implicitly public static final.
         */
        public static final String[] columnNames = {
                "entry_id",
                "app_uid",
                "ssl",
                "remote_address",
                "is_secured",
                "request_headers",
                "response_headers",
                "latency",
                "request_start_time",
                "request_end_time",
                "response_start_time",
                "response_end_time",
                "connection_time",
                "handshake_time",
                "error_code",
                "upload_size",
                "download_size",
                "server_data_type"
        };
    }
}
