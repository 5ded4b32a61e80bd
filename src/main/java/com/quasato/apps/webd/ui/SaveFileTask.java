/*
 * Copies a captured request or response body out of the app's store to a chosen directory in the
 * background, and reports the outcome through a notification and a callback. The caller passes a
 * Bundle keyed by the static key fields. onPreExecute builds the "Saving file..." notification.
 * doInBackground then runs saveFile, which queries the capture entry, works out the target name
 * and copies the file. onPostExecute hands the 1-or-0 result to showResult. saveFile stores
 * savedFilePath, fileName and errorMessage on the task so that showResult can read them on the UI
 * thread afterwards.
 */
package com.quasato.apps.webd.ui;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quasato.apps.webd.R;
import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.utils.FileUtils;
import com.quasato.apps.webd.utils.Logger;

import java.io.File;

/**
 * AsyncTask for copying a captured file to a chosen directory.
 * Displays status in a Notification
 */
public class SaveFileTask extends AsyncTask<Bundle, Integer, Integer> {

    /**
     * Receives the final status, 1 for saved and 0 otherwise, with the exception text when
     * saveFile caught one, or null.
     */
    public interface SaveResultListener {
        void onResult(int result, String errorMessage);
    }

    /**
     * Bundle keys the caller must use for the entry id, the request-or-response choice, the target
     * directory and an optional file name.
     */
    public static String entryIdKey = "entry_id";
    public static String isResponseKey = "is_response";
    public static String saveDirectoryKey = "save_directory";
    public static String customFileNameKey = "custom_file_name";

    /**
     * Placeholder listener that the constructor replaces with its argument, which may be null, so
     * showResult checks for null before calling it.
     */
    SaveResultListener resultListener = new SaveResultListener() {
        @Override
        public void onResult(int result, String errorMessage) {

        }
    };
    ContentResolver contentResolver;
    Context mContext;

    String errorMessage = null;
    String TAG = "SaveTask";
    String savedFilePath;
    String fileName;

    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    /**
     * Replaced in the constructor by the current time truncated to int, so tasks started at
     * different milliseconds post separate notifications instead of overwriting one.
     */
    int notificationId = 20;

    /* Columns queried for response (server) and request (client) data */
    String[] serverDataColumns = {
            "server_data_compression_code",
            "server_data_resource_path",
            "server_data_contenttype_code"
    };

    String[] clientDataColumns = {
            "client_data_compression_code",
            "client_data_resource_path",
            "client_data_contenttype_code"
    };

    /**
     * Positions within whichever projection saveFile picks; both arrays list their columns in this
     * same order.
     */
    int compressionCodeColumn = 0;
    int resourcePathColumn = 1;
    int contentTypeColumn = 2;

    /**
     * Constructor
     *
     * @param context        App Context
     * @param resultListener Callback interface
     */
    public SaveFileTask(Context context, SaveResultListener resultListener) {
        this.resultListener = resultListener;
        contentResolver = context.getContentResolver();
        notificationId = (int) System.currentTimeMillis();

        mContext = context;
    }

    /**
     * Issue notifications for completion or failure of task
     *
     * @param result 1 on success, 0 on failure
     */
    protected void showResult(Integer result) {

        // The listener hears the result before the notification is updated, and hears it even when
        // no notification was built.
        if (resultListener != null) {
            resultListener.onResult(result, errorMessage);
        }

        // Builder and manager exist only after onPreExecute has run, so without it this method
        // just skips the notification.
        if (notificationBuilder != null && notificationManager != null) {
            if (mContext != null) {

                if (result != 1) {
                    notificationBuilder.setContentTitle(mContext.getString(R.string.app_name));
                    notificationBuilder.setSmallIcon(R.drawable.error);
                    notificationBuilder.setContentText(mContext.getResources().getString(R.string.failed_to_save_file) + " " + fileName);

                } else {
                    notificationBuilder.setContentTitle(mContext.getString(R.string.app_name));
                    notificationBuilder.setSmallIcon(R.drawable.done_notification);

                    String text = "File saved at " + savedFilePath;
                    notificationBuilder.setContentText(text);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                    }
                }

                // A max and progress of zero remove the progress bar, turning the ongoing
                // notification into a final one under the same id.
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Performs file copy
     *
     * @param data Bundle of parameters for copying file
     * @return 1 on success, 0 on failure
     */
    protected Integer saveFile(Bundle... data) {
        // Inside this method status uses 0 for success and is inverted at the return; staying at 1
        // means failure, which covers an empty cursor.
        int status = 1;
        errorMessage = null;

        Bundle bundle = data[0];
        String entryId = bundle.getString(entryIdKey);
        boolean isResponse = bundle.getBoolean(isResponseKey);
        Uri uri = ProviderContract.CaptureInfoContract.buildEntryUri(entryId);

        // isResponse picks the server-side columns, otherwise the client-side ones.
        String[] projection = isResponse ? serverDataColumns : clientDataColumns;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                String dirPath = bundle.getString(saveDirectoryKey);
                String fileName = bundle.getString(customFileNameKey);
                String resourcePath = cursor.getString(resourcePathColumn);
                int compressionCode = cursor.getInt(compressionCodeColumn);
                // Codes 0 and 1 count as uncompressed; the raw code is also passed on to copyFile.
                boolean isCompressed = compressionCode > 1;

                // These early exits close the cursor themselves because they skip the close after
                // the try block.
                if (resourcePath == null) {
                    cursor.close();
                    return 0;
                }

                File sourceFile = new File(resourcePath);
                if (!sourceFile.exists()) {
                    cursor.close();
                    return 0;
                }

                String name = fileName;

                // A blank custom name falls back to the stored file's own name. For
                // "/cache/12_page.html" the last path segment is "12_page.html", and for a
                // response the text up to the first underscore is also dropped, giving
                // "page.html".
                if (name.trim().length() == 0 || name.length() == 0) {
                    int lastIndex = resourcePath.lastIndexOf("/") + 1;
                    name = resourcePath.substring(lastIndex);

                    if (isResponse) {
                        int firstUnderscoreIndex = name.indexOf("_") + 1;
                        name = name.substring(firstUnderscoreIndex);
                    }
                }

                // This cleanup also applies to typed names, so any "anm_" inside a custom name is
                // removed.
                name = FileUtils.stripCompressionSuffix(name);
                name = name.replace("anm_", "");

                // Stored on the task so showResult can name the saved path or the file that
                // failed.
                savedFilePath = dirPath + File.separator + name;
                this.fileName = name;

                String result = FileUtils.copyFile(resourcePath, savedFilePath, isCompressed, compressionCode);

                Logger.debug(TAG, result);

                // copyFile reports by string; any answer other than "success" fails the save and
                // leaves errorMessage null.
                if (!result.equals("success")) {
                    cursor.close();
                    return 0;
                }

                status = 0;
            }
        } catch (Exception e) {
            // Any exception in the copy path yields 0, and its text becomes errorMessage for the
            // listener.
            status = 1;
            errorMessage = e.toString();
        }

        if (cursor != null) {
            cursor.close();
        }

        // Maps the internal 0 to the public 1 for success.
        return status != 0 ? 0 : 1;
    }

    protected void updateProgress(Integer... status) {
        super.onProgressUpdate(status);

        // Progress is drawn on a 0 to 100 scale and posted under the same notification id.
        if (notificationBuilder != null && notificationManager != null) {
            int progress = status[0];
            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    protected Integer doInBackground(Bundle... params) {
        // saveFile reads only the first Bundle.
        return saveFile(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // setOnlyAlertOnce keeps later updates to this id, such as progress and the result, from
        // alerting again.
        notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText("Saving file...")
                .setSmallIcon(R.drawable.saving_notification)
                .setGroup("save_group")
                .setOnlyAlertOnce(true);
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }
}
