/*
 * Manages capture data files and exports captured HTTP exchanges. Rows of the capture content
 * provider name client and server data files. clearAppFiles deletes those files and then the
 * "debugp_" files in the directory stored under the "data_save_path" preference, while clearFiles
 * deletes paths it is given directly. copyFile copies or decompresses a stored file to a
 * destination and reports the outcome as a string. exportLogs reads the capture rows, parses the
 * stored request and response header text with HeaderParser, writes the selected rows as CSV or
 * JSON, and reports progress through ProgressListener.
 */
package com.quasato.apps.webd.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.JsonWriter;

import com.quasato.apps.webd.provider.ProviderContract.CaptureInfoContract;
import com.quasato.apps.webd.ui.DebugFragment2;
import com.quasato.apps.webd.ui.PackageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FileUtils {
    /**
     * Log tag passed to Logger by clearAppFiles and the delete helper.
     */
    static String TAG = "FileUtils";

    /**
     * True only when primary external storage reports the mounted state; a read-only mount reports
     * a different state and gives false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Column order matters: clearAppFiles reads index 0 as the client file path and index 1 as the
     * server file path.
     */
    public interface DataFileColumns {
        String[] projection = new String[]{"client_data_resource_path",
                "server_data_resource_path"};
    }

    /**
     * Deletes the client and server data files named by capture rows, then the debug files. An
     * appUID of -1 selects every row; any other value selects rows whose app_uid matches its
     * decimal text. The return value comes only from deleteDebugFiles, so it is true when the save
     * directory exists even if no row matched. An exception thrown before deleteDebugFiles returns
     * is reported and leaves the result false.
     */
    public static boolean clearAppFiles(Context context, int appUID) {
        if (context == null) return false;
        Cursor cursor;
        boolean result = false;
        try {
            if (appUID == -1) {
                cursor = context.getContentResolver().query(CaptureInfoContract.CONTENT_URI,
                        DataFileColumns.projection, null, null, null);
            } else {
                cursor = context.getContentResolver().query(CaptureInfoContract.CONTENT_URI,
                        DataFileColumns.projection, "app_uid LIKE ?",
                        new String[]{String.valueOf(appUID)}, null);
            }
            // moveToFirst is false for an empty result, so no rows means no data-file deletions,
            // but the debug-file step still runs.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String clientPath = cursor.getString(0);
                    String serverPath = cursor.getString(1);
                    Logger.debug(TAG, " client file path " + clientPath + " Server file path " + serverPath);
                    deleteIfExists(clientPath);
                    deleteIfExists(serverPath);
                } while (cursor.moveToNext());
            }
            result = deleteDebugFiles(context);
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
        return result;
    }

    /**
     * Prefixes the name with the current local time as day.month.year_hour-minute-second, with no
     * separator between the two. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static String timestampName(String name) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy_HH-mm-ss",
                Locale.US);
        String date = dateFormat.format(new Date());
        return date + name;
    }

    /**
     * Only the first suffix found, checked in the order .gz, .lzma, .br, .bz2, is handled, so
     * "a.json.gz" becomes "a.json". A name with none of them is returned unchanged, and a null
     * name throws.
     */
    public static String stripCompressionSuffix(String name) {
        if (name.endsWith(".gz")) {
            name = name.replace(".gz", "");
        } else if (name.endsWith(".lzma")) {
            name = name.replace(".lzma", "");
        } else if (name.endsWith(".br")) {
            name = name.replace(".br", "");
        } else if (name.endsWith(".bz2")) {
            name = name.replace(".bz2", "");
        }
        return name;
    }

    /**
     * Null paths and paths that do not exist are ignored; the result of delete is not checked, so
     * a failed deletion is silent.
     */
    private static void deleteIfExists(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file != null && file.exists()) {
                Logger.info(TAG, " File " + filePath + "  exists , deleting......");
                file.delete();
            }
        }
    }

    /**
     * Returns "success" when the copy finishes, the exception message when any step throws, or a
     * fixed message when source is null. With decompress set, FileDecompressor decompresses the
     * whole source into memory using compressionType, and the bytes are written out in one call.
     * Otherwise the bytes are streamed through a 1 KB buffer and compressionType is ignored.
     */
    public static String copyFile(String source, String destination, boolean decompress,
                                  int compressionType) {
        FileInputStream in = null;
        FileOutputStream out = null;
        String result = "success";
        if (source != null) {
            try {

                if (decompress) {
                    byte[] data = FileDecompressor.decompressToBytes(compressionType, source);
                    com.google.common.io.Files.write(data, new File(destination));
                } else {
                    in = new FileInputStream(source);
                    out = new FileOutputStream(destination);
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream and never 0 for a non-empty buffer, so the
                    // > 0 test ends the loop only at the end of the source.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
                result = e.getMessage();
            } finally {
                // Close failures are swallowed so they never replace the result already chosen.
                if (in != null) {
                    try {
                        in.close();
                        in = null;
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            result = "Data file path is null";
        }
        return result;
    }

    /**
     * Debug files are removed only when both lists are non-null and empty. Otherwise only the
     * listed paths are deleted, and a null list is skipped.
     */
    public static void clearFiles(Context context, List<String> clientDataPaths,
                                  List<String> serverDataPaths) {
        if (clientDataPaths != null && clientDataPaths.size() == 0 && (serverDataPaths != null &&
                serverDataPaths.size() == 0)) {
            deleteDebugFiles(context);
        }
        if (clientDataPaths != null) {
            for (String path : clientDataPaths) {
                deleteIfExists(path);
            }
        }
        if (serverDataPaths != null) {
            for (String path : serverDataPaths) {
                deleteIfExists(path);
            }
        }

    }

    /**
     * Deletes regular files whose names start with "debugp_" in the directory named by the
     * "data_save_path" preference, leaving subdirectories alone. Returns true whenever that
     * directory exists, whether or not anything was deleted. Returns false when the preference is
     * unset or the path is not an existing directory.
     */
    private static boolean deleteDebugFiles(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "data_save_path", null);
        if (path != null) {
            File file = new File(path);
            if (file != null && file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files.length > 0) {
                    for (File file1 : files) {
                        if (!file1.isDirectory() && file1.getName().startsWith("debugp_")) {
                            file1.delete();
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * When csvFormat is true, writes CSV text through CsvWriter; otherwise writes a JSON array.
     * Only rows whose column 0 value is in dataIds are written. domains and durations are indexed
     * by the count of written rows. They must follow cursor order of the selected rows and be at
     * least that long. The file is created only when the query returns rows. Returns true only
     * after every row was processed.
     */
    public static boolean exportLogs(boolean csvFormat, Context context, String[] dataIds,
                                     String[] domains, String[] durations,
                                     String location, String fileName, ProgressListener listener, String entryIdFilter) {
        FileWriter fileWriter = null;
        FileOutputStream fout = null;
        JsonWriter writer = null;
        String path;
        boolean result = false;
        PackageHelper helper = PackageHelper.getInstance(context);
        // With no context or location nothing is queried, and false is returned without creating a
        // file.
        if (context != null && location != null) {
            // The entry filter is wrapped in % so any entry_id containing it as a substring
            // matches; a null filter selects every row. The column indices read below follow the
            // order of DebugFragment2.ColumnNames.columnNames.
            Cursor cursor = context.getContentResolver().query(CaptureInfoContract.CONTENT_URI,
                    DebugFragment2.ColumnNames.columnNames,
                    entryIdFilter != null ? "entry_id LIKE ?" : null,
                    entryIdFilter != null? new String[]{"%" + entryIdFilter + "%"} : null,
                    null);
            CsvWriter csvWriter = null;
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // Exporting to CSV
                        if (csvFormat) {
                            fileWriter = new FileWriter(location + File.separator + fileName);
                        } else {
                            // Exporting to json
                            fout = new FileOutputStream(location + File.separator + fileName);
                            writer = new JsonWriter(new OutputStreamWriter(fout, "UTF-8"));
                            writer.setIndent("   ");
                            // The outer array holds one inner array per written row. Each inner
                            // array holds four objects in turn: request summary, timings, sizes
                            // and raw headers.
                            writer.beginArray();
                        }
                        int count = 0;
                        if (csvFormat) {
                            // Exporting to CSV
                            csvWriter = new CsvWriter(fileWriter);
                        }
                        // Counts every row returned by the query and serves as the progress
                        // denominator, even though rows outside dataIds are skipped. For example,
                        // with 4 queried rows of which 2 are written, progress is reported as 25
                        // and then 50.
                        int noOfDataFound = cursor.getCount();
                        do {
                            // One cell per CSV column: 0–9 summary, 10–15 timings, 16–20 sizes,
                            // 21–22 headers, each holding "label: value" text.
                            String[] data = new String[]{"", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "", "", "", "", "", "", ""};
                            // In a do-while, continue jumps to the moveToNext test, so a skipped
                            // row still advances the cursor without increasing count.
                            if (!containsString(dataIds, cursor.getString(0))) {
                                continue;
                            }
                            // Index 0 of the returned array is written as the application name and
                            // index 1 as the package name.
                            String[] appInfo = helper.getAppNamesForUid(cursor.getInt(1));
                            String requestHeader = cursor.getString(5);
                            String responseHeader = cursor.getString(6);
                            int secureHttp = cursor.getInt(4);

                            // The request line is the text before the first carriage return, for
                            // example "GET /a/b HTTP/1.1". The protocol is the text after the last
                            // space ("HTTP/1.1"), and the URL is the trimmed text between the
                            // first and last spaces ("/a/b").
                            path = requestHeader.substring(0, requestHeader.indexOf("\r"));
                            final String protocol = path.substring(path.lastIndexOf(" ") + 1);
                            final String requestURL = path.substring(path.indexOf(" "),
                                    path.lastIndexOf(" ")).trim();
                            String fullRequestUrl = requestURL;
                            boolean httpPrefix =
                                    requestURL.toLowerCase(Locale.ENGLISH)
                                            .startsWith("http://");
                            boolean httpsPrefix = requestURL.toLowerCase(Locale.ENGLISH)
                                    .startsWith("https://");
                            if (!(httpPrefix || httpsPrefix)) {
                                final String hostStr = HeaderParser.findHeaderValue("host",
                                        requestHeader);
                                if (secureHttp == 1) {
                                    fullRequestUrl = "https://" + hostStr + requestURL;
                                } else {
                                    fullRequestUrl = "http://" + hostStr + requestURL;
                                }
                            }
                            // The method is the text before the first space, "GET" in the example
                            // above.
                            final String requestMethod = requestHeader.substring(0,
                                    requestHeader.indexOf(" ")).trim();
                            String statusMessage = null;
                            // Without a response header the status stays null. Otherwise it is the
                            // status line after its first space, so "HTTP/1.1 200 OK" yields "200
                            // OK".
                            if (responseHeader != null) {
                                statusMessage = responseHeader.substring(
                                        responseHeader.indexOf(" ") + 1,
                                        responseHeader.indexOf("\r"));
                            }

                            if (!csvFormat) {
                                writer.beginArray();
                                writer.beginObject();
                                writer.name("Entry").value(count + 1);
                                writer.name("Application").value(appInfo[0]);
                                writer.name("Application package name ").value(appInfo[1]);
                                writer.name("Request url").value(fullRequestUrl);
                                writer.name("Request method").value(requestMethod);
                                writer.name("Version").value(protocol);
                                writer.name("Status code").value(statusMessage);
                                writer.name("Remote address").value(cursor.getString(3));
                                writer.name("Domain").value(domains[count]);
                                writer.name("Content type").value(cursor.getString(17));
                                // The port is not read from the capture: it is 443 when column 4
                                // is 1 and 80 otherwise.
                                if (secureHttp == 1) {
                                    writer.name("Port").value("443");
                                } else {
                                    writer.name("Port").value("80");
                                }
                                writer.name("SSL").value(cursor.getString(2));
                                writer.endObject();

                            } else {
                                data[0] = "Entry: " + (count + 1);
                                data[1] = "Application: " + appInfo[0];
                                data[2] = "Application package name: " + appInfo[1];
                                data[3] = "Request url: " + fullRequestUrl;
                                data[4] = "Request method: " + requestMethod;
                                data[5] = "Version: " + protocol;
                                data[6] = "Status code: " + statusMessage;
                                data[7] = "Remote address: " + cursor.getString(3);
                                data[8] = "Domain: " + domains[count];
                                data[9] = "Content type: " + cursor.getString(17);
                            }

                            // Columns 7 to 11 hold nanosecond values and are converted to
                            // milliseconds before formatting. The conversion truncates, so
                            // 1,999,999 ns becomes 1 ms.
                            long requestStartTime = cursor.getLong(8);
                            long requestEndTime = cursor.getLong(9);
                            long responseStartTime = cursor.getLong(10);
                            long responseEndTime = cursor.getLong(11);

                            long totalTime = cursor.getLong(7);

                            requestStartTime = TimeUnit.MILLISECONDS.convert(requestStartTime,
                                    TimeUnit.NANOSECONDS);
                            requestEndTime = TimeUnit.MILLISECONDS.convert(requestEndTime,
                                    TimeUnit.NANOSECONDS);
                            responseStartTime = TimeUnit.MILLISECONDS.convert(responseStartTime,
                                    TimeUnit.NANOSECONDS);
                            responseEndTime = TimeUnit.MILLISECONDS.convert(responseEndTime,
                                    TimeUnit.NANOSECONDS);
                            totalTime = TimeUnit.MILLISECONDS.convert(totalTime, TimeUnit.NANOSECONDS);


                            // Columns 12 and 13 are formatted as stored, without the nanosecond
                            // conversion applied above.
                            long connectionTime = cursor.getLong(12);
                            long handShake = cursor.getLong(13);
                            // Each phase time is its converted end minus its converted start; for
                            // example, a start of 2 ms and an end of 5 ms give 3 ms.
                            long requestTime = requestEndTime - requestStartTime;
                            long responseTime = responseEndTime - responseStartTime;
                            String requestTimeStr = DisplayUtils.formatDuration(requestTime);
                            String responseTimeStr = DisplayUtils.formatDuration(responseTime);
                            String connectionTimeStr = DisplayUtils.formatDuration(connectionTime);
                            String handShakeTimeStr = DisplayUtils.formatDuration(handShake);
                            String totalTimeStrShow = DisplayUtils.formatDuration(totalTime);
                            if (!csvFormat) {
                                writer.beginObject();
                                writer.name("Connection").value(connectionTimeStr);
                                writer.name("HandShake").value(handShakeTimeStr);
                                writer.name("request time").value(requestTimeStr);
                                writer.name("Response time").value(responseTimeStr);
                                writer.name("Latency").value(totalTimeStrShow);
                                writer.name("Total time").value(durations[count]);
                                writer.endObject();
                            } else {
                                data[10] = "Connection: " + connectionTimeStr;
                                data[11] = "HandShake: " + handShakeTimeStr;
                                data[12] = "request time: " + requestTimeStr;
                                data[13] = "Response time: " + responseTimeStr;
                                data[14] = "Latency: " + totalTimeStrShow;
                                data[15] = "Total time: " + durations[count];
                            }

                            int requestBodySize = cursor.getInt(15);
                            int responseBodySize = cursor.getInt(16);

                            // header sizes
                            int requestHeaderSize = 0;
                            int responseHeaderSize = 0;
                            // Header sizes are character counts of the stored header text, and a
                            // missing header counts as 0. The total adds both headers and both
                            // bodies.
                            if (requestHeader != null) {
                                requestHeaderSize = requestHeader.length();
                            }
                            if (responseHeader != null) {
                                responseHeaderSize = responseHeader.length();
                            }
                            int headerSize = requestHeaderSize + responseHeaderSize;

                            String requestHeaderSizeStr = DisplayUtils.formatByteCount(requestHeaderSize, true);
                            String responseHeaderSizeStr = DisplayUtils.formatByteCount(responseHeaderSize, true);
                            String requestBodySizeStr = DisplayUtils.formatByteCount(requestBodySize, true);
                            String responseBodySizeStr = DisplayUtils.formatByteCount(responseBodySize, true);
                            String totalSizeStr = DisplayUtils.formatByteCount(headerSize + requestBodySize + responseBodySize, true);
                            if (!csvFormat) {
                                writer.beginObject();
                                writer.name("Request header size").value(requestHeaderSizeStr);
                                writer.name("Response header size").value(responseHeaderSizeStr);
                                writer.name("Request body size").value(requestBodySizeStr);
                                writer.name("Response body size").value(responseBodySizeStr);
                                writer.name("Total size").value(totalSizeStr);
                                writer.endObject();
                            } else {
                                data[16] = "Request header size: " + requestHeaderSizeStr;
                                data[17] = "Response header size: " + responseHeaderSizeStr;
                                data[18] = "Request bpdy size: " + requestBodySizeStr;
                                data[19] = "Response body size: " + responseBodySizeStr;
                                data[20] = "Total size: " + totalSizeStr;
                            }
                            // For JSON, closing the inner array finishes this row. For CSV, the
                            // row is written only once all 23 cells are filled.
                            if (!csvFormat) {
                            // Exporting to json.
                                writer.beginObject();
                                writer.name("Request headers").value(requestHeader);
                                writer.name("Response headers").value(responseHeader);
                                writer.endObject();
                                writer.endArray();
                            } else {
                                data[21] = "Request headers: " + requestHeader;
                                data[22] = "Response headers: " + responseHeader;
                                csvWriter.writeRow(data);
                            }
                            count++;
                            // With a listener, the loop waits 100 ms per written row before
                            // reporting, so n rows take at least n tenths of a second. The percent
                            // multiplies before dividing by all queried rows so it does not
                            // truncate to 0; for example, 3 of 4 gives 75.
                            if (listener != null) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listener.onProgress(count * 100 / noOfDataFound);
                            }
                        } while (cursor.moveToNext());
                        // Set before the writers are closed; exceptions during closing below are
                        // swallowed, so they cannot turn the result back to false.
                        result = true;

                        // Exporting to json.
                        if (!csvFormat) {
                            try {
                                // Closes the outer array opened before the loop so the file holds
                                // a complete JSON array.
                                writer.endArray();
                                writer.close();
                                fout.close();
                            } catch (Exception e) {
                            }
                            writer = null;
                            fout = null;
                        } else {
                            try {
                                fileWriter.close();
                                csvWriter.flush();
                                csvWriter.close();
                            } catch (Exception e) {
                            }
                            fileWriter = null;
                            csvWriter = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                } finally {
                    // These closes run on every exit path, including after an exception. A writer
                    // already nulled after a normal close is skipped.
                    if (csvWriter != null) {
                        try {
                            csvWriter.close();
                        } catch (IOException e) {
                        }
                        csvWriter = null;
                    }
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                        }
                        fileWriter = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                        }
                        writer = null;
                    }
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                        }
                        fout = null;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Linear scan with equals, so a null dataId matches nothing and duplicate ids make no
     * difference.
     */
    private static boolean containsString(String[] dataIds, String dataId) {
        boolean contains = false;
        for (String str : dataIds) {
            if (str.equals(dataId)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Code 0 with no content type is never textual. Codes 1, 2, 3, 6 and 8 to 13 always are. Any
     * other code is textual only when the content type contains "charset=", ignoring case.
     */
    public static boolean isTextual(int contentTypeCode, String contentType) {
        if (contentTypeCode == 0 && contentType == null) {
            return false;
        }
        switch (contentTypeCode) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return true;
            default:
                // Lowercasing with Locale.US keeps the match independent of the device locale, so
                // "text/x; CHARSET=utf-8" counts as textual.
                return (contentType != null) && (contentType.toLowerCase(Locale.US).contains("charset="));
        }
    }

    /**
     * Receives a whole percent computed by exportLogs, called on the thread running the export
     * once per written row.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }
}
