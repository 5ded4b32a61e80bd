/*
 * Shows captured HTTP requests from a content provider in a single-choice list, and lets the user
 * filter, select, export and clear them. A CursorLoader with id 1 builds its query from three
 * inputs: the uid from the host's DataActionListener, a content-type id and a static path
 * substring. onLoadFinished hands the cursor to applyCursor, which reports the row count and byte
 * total to the host and swaps the cursor into LogAdapter. Column visibility is kept in a ten-slot
 * boolean array that mirrors default SharedPreferences and is applied to the header views and to
 * each bound row. Exporting and clearing run off the main thread, in SaveLogTask or a plain
 * Thread, and report back through notifications and main-thread toasts.
 */
package com.quasato.apps.webd.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasato.apps.webd.R;
import com.quasato.apps.webd.WebdebugApplication;
import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.utils.DisplayUtils;
import com.quasato.apps.webd.utils.FileUtils;
import com.quasato.apps.webd.utils.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host activity must implement DataActionListener, which onAttach checks. The fragment also
 * serves as the query listener of the menu's SearchView and as the item-click listener of the
 * list.
 */
public class DebugFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
    /**
     * Preference key for auto-scroll. It is read with a default of true in onCreateView and
     * onCreateOptionsMenu, and written by the auto-scroll menu item.
     */
    public static String SCROLL_LOG_KEY = "scroll_log";
    /**
     * Stands in while no activity is attached, so calls through callbacks need no null check. Its
     * getAppUid returns 0, so any code reading the app uid from it gets 0.
     */
    private static DataActionListener NO_OP_CALLBACKS = new DataActionListener() {
        @Override
        public void onSizeKnown(long size, boolean isCurrent) {
        }

        @Override
        public void onRequestCountChanged(String countText) {
        }

        @Override
        public void onEntrySelected(String entryId) {
        }

        @Override
        public int getAppUid() {
            return 0;
        }
    };
    /**
     * True exports only the selected row and false exports the whole list. The menu handler sets
     * it before the permission and directory flow starts. saveLog reads it for the file-name
     * prefix, and SaveLogTask reads it for the row count and the entry id.
     */
    public boolean savingEntry = false;
    public boolean listVisible = true;
    /**
     * Text of the red status span that onCreateView builds into failedText.
     */
    String failedLabel = "Failed";
    /**
     * Header views, looked up in onCreateView. updateColumnVisibility shows or hides each one from
     * its slot in columnVisibility, so they must be set before that method runs.
     */
    TextView methodColumn;
    TextView requestSizeColumn;
    TextView requestTimeColumn;
    TextView statusColumn;
    TextView responseSizeColumn;
    TextView responseTimeColumn;
    TextView domainColumn;
    TextView totalSizeColumn;
    TextView totalTimeColumn;
    TextView typeColumn;
    /**
     * Resolved from the theme's red in onCreateView and used only to color failedText.
     */
    int errorColor;
    SpannableString failedText;
    SharedPreferences prefs;
    /**
     * Entry id of the last clicked row. It survives recreation through the instance state, and
     * SaveLogTask passes it to exportLogs when saving a single entry.
     */
    private String selectedId;
    /**
     * When true, applyCursor moves the list to the last row after every load.
     */
    private boolean autoScroll;
    private ListView logList;
    private LogAdapter logAdapter;
    /**
     * Copy of callbacks.getAppUid() taken on each onCreateLoader. A value of -1 lists all apps,
     * and a value of 0 or more restricts rows by app_uid.
     */
    private int appUid = -1;
    /**
     * -1 selects all types, and 14 selects every type above contentTypeThreshold. It is changed
     * only through setContentTypeFilter and is saved under the key "content".
     */
    private int contentTypeId = -1;
    /**
     * Never null in the shown code: it holds either the attached activity or NO_OP_CALLBACKS.
     */
    private DataActionListener callbacks = NO_OP_CALLBACKS;
    /**
     * Static, so the path filter is shared by every instance and outlives fragment recreation
     * without being saved in the Bundle. Null means no filter. onQueryTextChange is the only place
     * that sets it.
     */
    private static String userFilter = null;

    /**
     * Adapter position used by a single-entry save. -1 means no row is selected, which blocks the
     * save_selected_entry action. It is reset whenever the result set is cleared or reloaded under
     * a new filter.
     */
    private int selectedSavePosition = -1;

    /**
     * Wipes captured data in two overlapping passes. A background thread deletes app stats, HTTP
     * rows, uids and capture info along with their files. A type-3 SaveLogTask then also deletes
     * HTTP rows, capture info and files, and zeroes bytes_transfered for the current uid. Both
     * start here and run at the same time, so their relative order is not fixed.
     */
    public void clearLog(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // With no resolver nothing is started, not even the SaveLogTask.
        if (resolver != null) {
            // Both selections are dropped because the rows they point at are about to be deleted.
            selectedPosition = -1;
            selectedSavePosition = -1;
            Thread clearThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Background priority keeps the bulk deletes from competing with the UI
                    // thread.
                    android.os.Process
                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    resolver.delete(ProviderContract.AppStatsContract.CONTENT_URI,
                            null, null);
                    resolver.delete(ProviderContract.HttpContract.CONTENT_URI,
                            null, null);
                    resolver.delete(ProviderContract.UidsContract.CONTENT_URI,
                            null, null);
                    // The preference defaults to true. In per-app mode, a stats row is inserted
                    // again for the current uid so that the app still has a record after the wipe.
                    // callbacks is read when the thread runs, so a detach in the meantime inserts
                    // uid 0 from the no-op listener.
                    boolean isSystemWide = WebdebugApplication.getInstance().preferences.getBoolean("system_wide_capture", true);
                    if (!isSystemWide) {
                        ContentValues values = new ContentValues();
                        values.put("app_uid", callbacks.getAppUid());
                        resolver.insert(ProviderContract.AppStatsContract.CONTENT_URI, values);
                    }

                    // Ids and types are filled in step, so index i of each list describes the same
                    // capture entry when clearFiles pairs them.
                    List<String> idsList = new ArrayList<String>();
                    List<String> typesList = new ArrayList<String>();

                    // Column 0 of the projection is read as the entry id and column 1 as the file
                    // type.
                    Cursor cursor = resolver.query(ProviderContract.CaptureInfoContract.CONTENT_URI,
                            FileUtils.DataFileColumns.projection,
                            null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String entryID = cursor.getString(0);
                                String fileType = cursor.getString(1);
                                idsList.add(entryID);
                                typesList.add(fileType);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // Capture-info rows are deleted only after their ids and types have been read.
                    // Deleting them first would leave clearFiles nothing to remove.
                    resolver.delete(ProviderContract.CaptureInfoContract.CONTENT_URI, null, null);

                    // Runs with the caller's context on the worker thread. onOptionsItemSelected
                    // passes the activity.
                    FileUtils.clearFiles(context, idsList, typesList);

                }
            });
            clearThread.start();

            // Task type 3 needs no file name or directory, so both are null and the CSV flag is
            // irrelevant.
            SaveLogTask emptyLogTask = new SaveLogTask(3,
                    context, null, null, false);

            emptyLogTask.execute();
        }

    }

    /**
     * Picks the output name and starts a type-2 SaveLogTask. A blank trimmed name becomes a
     * timestamped name with the prefix entry_ or log_. A name already ending in .json or .csv, in
     * any case, is kept; otherwise the extension chosen by isCSV is appended. For example, "trace"
     * with isCSV false becomes "trace.json", while "trace.CSV" with isCSV false stays unchanged.
     * fileName must not be null, since it is trimmed.
     */
    public void saveLog(Context context, String directory, String fileName, boolean isCSV) {
        // Only an adapter that exists but has no rows is turned away with a toast. An empty list
        // produces no task and no notification.
        if (logAdapter != null && logAdapter.getCount() == 0) {

            Toast.makeText(getActivity(), "Nothing to save",
                    Toast.LENGTH_SHORT).show();
        } else {
            String saveName = fileName.trim();
            if (saveName.length() == 0) {
                String fileExtension = isCSV ? ".csv" : ".json";
                String prefix = savingEntry ? "entry_" : "log_";
                saveName = prefix + FileUtils.timestampName(fileExtension);
            } else {
                String lowerCaseName = saveName.toLowerCase();
                boolean hasExtension = lowerCaseName.endsWith(".json") ||
                        lowerCaseName.endsWith(".csv");

                if (!hasExtension) {
                    String fileExtension = isCSV ? ".csv" : ".json";
                    saveName += (fileExtension);
                }
            }

            // Type 2 is one of the two save types, so onPreExecute prepares a progress
            // notification for it.
            SaveLogTask saveTask = new SaveLogTask(2, context, saveName, directory, isCSV);

            saveTask.execute();
        }
    }

    /**
     * A closed cursor is ignored entirely, leaving the previous rows and header in place. The
     * request count callback receives the row count as text, for example "42 Requests".
     */
    public void applyCursor(Loader<Cursor> loader, final Cursor cursor) {
        if (!cursor.isClosed()) {
            if (callbacks != null) {
                callbacks.onRequestCountChanged(cursor.getCount() + " Requests");
                // The byte total is computed only when onCreateLoader has enabled
                // showCurrentBytes, which it does whenever a type or path filter is active.
                // Otherwise the host receives 0 with isCurrent false.
                if (showCurrentBytes) {
                    if (cursor.moveToFirst()) {
                        // Sums column 8, which is size in LogColumns, over every row. For example,
                        // rows of 100, 250 and 50 bytes report 400. An empty cursor reports 0 with
                        // isCurrent true.
                        Long totalBytes = 0L;

                        // Walking the cursor here leaves it past the last row. That does not
                        // matter to the adapter, which positions the cursor itself before each
                        // bind.
                        do {
                            Long totalSize = cursor.getLong(8);
                            totalBytes += totalSize;
                        } while (cursor.moveToNext());

                        callbacks.onSizeKnown(totalBytes, true);
                    } else {
                        callbacks.onSizeKnown(0, true);
                    }
                } else {
                    callbacks.onSizeKnown(0, false);
                }
            }

            // swapCursor leaves the previous cursor open, because the loader that produced it is
            // responsible for closing it.
            logAdapter.swapCursor(cursor);
            if (autoScroll) {
                // The last index is count minus one, so 42 rows scroll to position 41 and an empty
                // result passes -1.
                scrollToPosition(cursor.getCount() - 1);
            }
        }
    }

    /**
     * Stores the flag and, when it is turned on after the views exist, jumps straight to the last
     * row instead of waiting for the next load.
     */
    public void setAutoScroll(boolean enabled) {
        autoScroll = enabled;
        if (enabled && logAdapter != null && logList != null) {
            logList.setSelection(logAdapter.getCount() - 1);
        }
    }

    /**
     * Does nothing until onCreateView has created the list.
     */
    public void scrollToPosition(int position) {
        if (logList != null) {

            logList.setSelection(position);
        }
    }

    /**
     * Reloads only when the value actually changes. Both selections are cleared first because
     * their positions refer to the old result set. The restarted loader calls onCreateLoader,
     * which reads the new contentTypeId.
     */
    public void setContentTypeFilter(int position) {
        if (contentTypeId != position) {
            selectedPosition = -1;
            selectedSavePosition = -1;
            contentTypeId = position;
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Types above this value form the grouped bucket with id 14. For example, id 14 queries "type
     * > 8".
     */
    int contentTypeThreshold = 8;

    /**
     * Set on every onCreateLoader branch and read by applyCursor. It is saved in the instance
     * state, and the next query recomputes it.
     */
    boolean showCurrentBytes = false;

    /**
     * Row that bindView draws as checked. -1 means none, and only other values are written to the
     * saved state.
     */
    int selectedPosition = -1;

    /**
     * On API 23 and later, requests WRITE_EXTERNAL_STORAGE if it is missing. If the permission is
     * already held, or the device is older, the directory chooser opens directly.
     */
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The chooser then opens from onRequestPermissionsResult, once a grant comes back
                // to this fragment.
                DisplayUtils.requestStoragePermission(getActivity());
            } else {
                showDirectoryChooser();
            }
        } else {
            showDirectoryChooser();
        }
    }

    /**
     * Any earlier chooser with the same tag is removed in the same transaction, so only one is
     * shown. Adding the transaction to the back stack lets the back key undo it.
     */
    public void showDirectoryChooser() {

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("directory_chooser");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DirectorySelectionDialog.newInstance(true, true).show(ft, "directory_chooser");
    }

    /**
     * Slots are the defaults that onCreate overwrites from preferences. The index order must match
     * the option list and switch in onOptionsItemSelected, the header mapping in
     * updateColumnVisibility and the row mapping in bindView.
     */
    boolean[] columnVisibility = new boolean[]{true, // Method
            true, // Status
            true, // Domain
            true, // Type
            true, // Size
            true, // Total Time
            false, // Request Time
            false, // Response Time
            false, // Request Size
            false // Response size
    };

    /**
     * Changes only the header views. Rows read columnVisibility in bindView, so they change only
     * when they are re-bound, for example after reloadLog. The header fields must already be set
     * by onCreateView.
     */
    public void updateColumnVisibility() {

        methodColumn.setVisibility(columnVisibility[0] ? View.VISIBLE
                : View.GONE);
        requestSizeColumn.setVisibility(columnVisibility[8] ? View.VISIBLE
                : View.GONE);
        requestTimeColumn.setVisibility(columnVisibility[6] ? View.VISIBLE
                : View.GONE);
        statusColumn.setVisibility(columnVisibility[1] ? View.VISIBLE
                : View.GONE);
        responseSizeColumn.setVisibility(columnVisibility[9] ? View.VISIBLE
                : View.GONE);
        responseTimeColumn.setVisibility(columnVisibility[7] ? View.VISIBLE
                : View.GONE);
        domainColumn.setVisibility(columnVisibility[2] ? View.VISIBLE
                : View.GONE);
        totalSizeColumn.setVisibility(columnVisibility[4] ? View.VISIBLE
                : View.GONE);
        totalTimeColumn.setVisibility(columnVisibility[5] ? View.VISIBLE
                : View.GONE);
        typeColumn.setVisibility(columnVisibility[3] ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Restarting loader 1 runs onCreateLoader again with the current filters and re-binds every
     * row. That is also how column changes reach the rows.
     */
    public void reloadLog() {
        getLoaderManager().restartLoader(1, null,
                this);
    }


    /**
     * Removes the stored files for the uid from getAppUid on a background thread. A toast appears
     * on the main thread only when clearAppFiles returns true; a false result shows nothing.
     */
    public void deleteFiles() {
        // An attached activity is required here; the thread keeps its application context.
        final Context context = getActivity().getApplicationContext();
        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // callbacks is read on the worker thread, so a detach before this line uses the
                // no-op listener's uid of 0.
                boolean isDeleted = FileUtils.clearAppFiles(context, callbacks.getAppUid());
                if (isDeleted) {
                    showToast(context, "Deleted files");
                }

            }
        });
        deleteThread.start();


    }


    /**
     * initLoader reuses a loader that already exists, for example after a configuration change,
     * instead of querying again. The first query goes through onCreateLoader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Fails fast with a ClassCastException if the activity does not implement DataActionListener,
     * so later calls through callbacks never need a type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof DataActionListener)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (DataActionListener) activity;
    }


    /**
     * Restores the selection, type filter and byte mode from the Bundle, then reloads every column
     * flag from preferences so that saved choices replace the array's defaults. The selected row
     * position is restored separately in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (savedInstanceState != null) {

            selectedId = savedInstanceState.getString("selectedId");
            contentTypeId = savedInstanceState.getInt("content", -1);
            showCurrentBytes = savedInstanceState.getBoolean("show_current_bytes");
            // getInt without a default returns 0 when the key is missing. onSaveInstanceState
            // always writes this key.
            selectedSavePosition = savedInstanceState.getInt("selected_save_position");
        }

        columnVisibility[0] = prefs.getBoolean("show_method_column", true);
        columnVisibility[1] = prefs.getBoolean("show_status_column", true);
        columnVisibility[2] = prefs.getBoolean("show_domain_column", true);
        columnVisibility[3] = prefs.getBoolean("show_type_column", true);
        columnVisibility[4] = prefs.getBoolean("show_total_size_column", true);
        columnVisibility[5] = prefs.getBoolean("show_total_time_column", true);
        columnVisibility[6] = prefs.getBoolean("show_request_time_column", false);
        columnVisibility[7] = prefs.getBoolean("show_response_time_column", false);
        columnVisibility[8] = prefs.getBoolean("show_request_size_column", false);
        // This key must stay character-for-character identical to the one written in the column
        // dialog. Changing only one of them would make the saved flag stop loading.
        columnVisibility[9] = prefs.getBoolean("show_response_zise_column", false);
    }

    /**
     * Builds the query from three independent filters. The app uid comes from the listener's
     * getAppUid, where -1 means all apps. contentTypeId uses -1 for all types, and the static path
     * filter uses null for none. Each of the eight combinations has its own branch; a uid or type
     * below -1 matches none of them and the method returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Read fresh on every load, so a host that changes the selected app only needs to restart
        // the loader.
        appUid = callbacks.getAppUid();

        Logger.debug("DebugFragment", "App uid is " + appUid);
        // Stays null when no branch matches.
        CursorLoader loader = null;

        Uri contentUri = ProviderContract.HttpContract.CONTENT_URI;
        // Type 14 selects every type above the threshold
        boolean aboveThreshold = contentTypeId == 14;

        if (appUid == -1 && contentTypeId == -1 && userFilter == null) {
            Logger.debug("DebugFragment", "app uid ==-1 contentType id == -1 and mUserFilter==null");
            // With no filter at all, the host later gets a size of 0 with isCurrent false instead
            // of a sum.
            showCurrentBytes = false;
            // No selection and no sort order, so rows come back in the provider's default order.
            loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns, null, null, null);

        } else if (appUid == -1 && contentTypeId > -1 && userFilter == null) {
            Logger.debug("DebugFragment", "app uid ==-1 contentType id >-1 and mUserFilter == null");
            showCurrentBytes = true;
            if (!aboveThreshold) {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "type =?",
                        new String[]{String.valueOf(contentTypeId)}, null);
            } else {
                // Example: contentTypeId 14 binds the threshold, giving type > 8.
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "type >?",
                        new String[]{String.valueOf(contentTypeThreshold)}, null);
            }


        } else if (appUid == -1 && contentTypeId == -1 && userFilter != null) {
            Logger.debug("DebugFragment", "app uid ==-1 contentType id == -1 and mUserFilter!=null");
            showCurrentBytes = true;
            // The filter is wrapped in % on both sides, so it matches anywhere in the path; "api"
            // becomes "%api%". A % or _ typed by the user also acts as a LIKE wildcard.
            loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                    "path LIKE ?",
                    new String[]{"%" + userFilter + "%"}, null);

        } else if (appUid == -1 && contentTypeId > -1 && userFilter != null) {
            Logger.debug("DebugFragment", "app uid ==-1 contentType id > -1 and mUserFilter! = null");
            showCurrentBytes = true;
            if (!aboveThreshold) {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "type =? AND (path LIKE ? )",
                        new String[]{String.valueOf(contentTypeId), "%" + userFilter + "%"}, null);
            } else {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "type >? AND (path LIKE ? )",
                        new String[]{String.valueOf(contentTypeThreshold), "%" + userFilter + "%"}, null);
            }
        } else if (appUid > -1 && contentTypeId == -1 && userFilter == null) {
            Logger.debug("DebugFragment", "app uid > -1 contentType id == -1 and mUserFilter == null");
            // A per-app listing without a type or path filter, like the unfiltered case, reports
            // no byte total.
            showCurrentBytes = false;
            loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                    "app_uid =?",
                    new String[]{String.valueOf(appUid)}, null);

        } else if (appUid > -1 && contentTypeId > -1 && userFilter == null) {
            // Uid and type are bound as strings in the same order as their placeholders. Swapping
            // either the array or the clause would compare the wrong columns.
            showCurrentBytes = true;
            Logger.debug("DebugFragment", "app uid >-1 contentType id > -1 and mUserFilter == null");
            if (!aboveThreshold) {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "app_uid =? AND type =?",
                        new String[]{String.valueOf(appUid), String.valueOf(contentTypeId)}, null);
            } else {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "app_uid =? AND type >?",
                        new String[]{String.valueOf(appUid), String.valueOf(contentTypeThreshold)}, null);
            }

        } else if (appUid > -1 && contentTypeId == -1 && userFilter != null) {
            Logger.debug("DebugFragment", "app uid > -1 contentType id == -1 and mUserFilter!=null");
            showCurrentBytes = true;
            // The path clause is parenthesized, so any further OR added inside it would stay
            // scoped to the path test.
            loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                    "app_uid =? AND (path LIKE ? )",
                    new String[]{String.valueOf(appUid), "%" + userFilter + "%"}, null);


        } else if (appUid > -1 && contentTypeId > -1 && userFilter != null) {
            Logger.debug("DebugFragment", "mAppUid > -1 && mContentTypeId > -1 && mUserFilter != null");
            showCurrentBytes = true;
            if (!aboveThreshold) {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "app_uid =? AND type =? AND (path LIKE ? )",
                        new String[]{String.valueOf(appUid), String.valueOf(contentTypeId),
                                "%" + userFilter + "%"}, null);
            } else {
                loader = new CursorLoader(getActivity(), contentUri, LogColumns.columns,
                        "app_uid =? AND type >? AND (path LIKE ? )",
                        new String[]{String.valueOf(appUid), String.valueOf(contentTypeThreshold),
                                "%" + userFilter + "%"}, null);
            }
        }
        return loader;
    }

    /**
     * Inflates the menu, sets the auto-scroll item's checked state from preferences, and wires the
     * SearchView to onQueryTextChange.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.debug_fragment_menu, menu);

        MenuItem filterItem = menu.findItem(R.id.action_search);
        MenuItem autoScrollItem = menu.findItem(R.id.automatically_scroll);
        filterItem.setChecked(false);

        // prefs is set in onCreate, so this check fails only if the menu is built before that.
        if (prefs != null) {

            boolean autoScroll = prefs.getBoolean(SCROLL_LOG_KEY, true);
            autoScrollItem.setChecked(autoScroll);

        }

        // The action view comes from the support library SearchView, so MenuItemCompat is used to
        // fetch it.
        SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(filterItem);

        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getResources().getString(
                    R.string.filter_urls));
        }

    }

    /**
     * Builds the red "Failed" span, the single-choice list, the header views and the adapter. It
     * then restores the checked row and reads auto-scroll from preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.debug_fragment_view, container, false);
        Resources resources = getResources();

        errorColor = resources.getColor(android.R.color.holo_red_light);
        failedText = new SpannableString(failedLabel);
        // The span covers the whole label, from index 0 to its length.
        failedText.setSpan(new ForegroundColorSpan(errorColor), 0, failedLabel
                .length(), 0);

        logList = (ListView) v.findViewById(R.id.capture_log);
        // Single-choice mode is what lets setItemChecked in bindView highlight one row and clear
        // the previous one.
        logList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        logList.setOnItemClickListener(this);

        methodColumn = (TextView) v.findViewById(R.id.method_column);
        requestSizeColumn = (TextView) v.findViewById(R.id.request_size_column);
        requestTimeColumn = (TextView) v.findViewById(R.id.request_time_column);
        statusColumn = (TextView) v.findViewById(R.id.status_column);
        responseSizeColumn = (TextView) v.findViewById(R.id.response_size_column);
        responseTimeColumn = (TextView) v.findViewById(R.id.response_time_column);
        domainColumn = (TextView) v.findViewById(R.id.domain_column);
        totalSizeColumn = (TextView) v.findViewById(R.id.total_size_column);
        totalTimeColumn = (TextView) v.findViewById(R.id.total_time_column);
        typeColumn = (TextView) v.findViewById(R.id.type_column);

        // Header visibility is applied right after the views are found, before any rows are bound.
        updateColumnVisibility();

        // The adapter starts with no cursor; rows appear only when applyCursor swaps one in.
        logAdapter = new LogAdapter(getActivity());
        logList.setAdapter(logAdapter);

        // Only a position saved when it was not -1 is restored; otherwise the field keeps its
        // current value.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey("selected_position")) {
            selectedPosition = savedInstanceState.getInt("selected_position");
        }

        autoScroll = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getBoolean(
                        SCROLL_LOG_KEY, true);
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Swaps the no-op listener back in, so loader results and background threads that finish later
     * do not call into the detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = NO_OP_CALLBACKS;
    }

    /**
     * getItem returns the adapter's cursor moved to the clicked row, and column 1 is entry_id.
     * Both positions are recorded before the host is told. notifyDataSetChanged then re-binds the
     * rows so bindView can mark the new selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long rowId) {

        Cursor cursor = (Cursor) logAdapter.getItem(position);

        selectedSavePosition = position;

        String requestId = cursor.getString(1);

        selectedPosition = position;

        callbacks.onEntrySelected(requestId);
        selectedId = requestId;

        logAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        applyCursor(loader, cursor);
    }

    /**
     * Drops the adapter's reference so the list stops reading from a cursor the loader is
     * releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logAdapter.changeCursor(null);
    }


    /**
     * Returns true for items handled here. save_selected_entry and unknown ids return false, so
     * the selection continues on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        int currentId = item.getItemId();
        switch (currentId) {
            case R.id.save_selected_entry:
                // -1 means no row has been clicked since the last reset, so there is nothing to
                // export.
                if (selectedSavePosition == -1) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.selection_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The mode is set before the permission and directory flow starts, so saveLog
                    // and SaveLogTask later see the choice made here.
                    this.savingEntry = true;
                    checkStoragePermission();
                }
                consumed = false;
                break;
            case R.id.save_log:
                this.savingEntry = false;
                checkStoragePermission();
                break;
            case R.id.clear_log:
                clearLog(this.getActivity());
                break;
            case R.id.delete_files:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The prompt appears until the user ticks its checkbox. The preference defaults to
                // true.
                boolean showPrompt = preferences.getBoolean("show_delete_prompt", true);
                if (showPrompt) {

                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View deleteView = inflater.inflate(R.layout.delete_prompt_dialog, null);
                    CheckBox checkBox = (CheckBox) deleteView.findViewById(R.id.delete_file_prompt_check_box);
                    // The checkbox writes the preference as soon as it is toggled, regardless of
                    // how the dialog closes. Ticking it and then backing out still suppresses
                    // future prompts.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                                preferences.edit().putBoolean("show_delete_prompt", false).apply();
                            } else {
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                                preferences.edit().putBoolean("show_delete_prompt", true).apply();
                            }
                        }
                    });
                    // There is only a positive button, so dismissing the dialog any other way
                    // deletes nothing.
                    alertDialogBuilder.setTitle(getResources().getString(R.string.app_name))
                            .setMessage(getResources().getString(R.string.delete_files_prompt_message))
                            .setView(deleteView)
                            .setPositiveButton(getResources().getString(R.string.delete_files),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            deleteFiles();
                                        }
                                    });
                    alertDialogBuilder.show();
                } else {
                    deleteFiles();
                }
                break;
            case R.id.add_remove_columns:
                // A single editor serves every click in the dialog. Each apply writes that one
                // change asynchronously.
                final SharedPreferences.Editor editor = prefs
                        .edit();

                final Resources r = getResources();
                CharSequence options[] = new CharSequence[]{
                        r.getString(R.string.method_title),
                        r.getString(R.string.status_title),
                        r.getString(R.string.domain_title),
                        r.getString(R.string.type_title),
                        r.getString(R.string.size_title),
                        r.getString(R.string.time_title),
                        r.getString(R.string.request_time),
                        r.getString(R.string.response_time),
                        r.getString(R.string.request_size),
                        r.getString(R.string.response_size)};
                // The initial ticks come from preferences rather than columnVisibility. The two
                // agree because onCreate loads the array from these keys and the dialog writes
                // both.
                boolean flags[] = new boolean[]{prefs.getBoolean(
                        "show_method_column", true), // Method
                        prefs.getBoolean("show_status_column", true), // Status
                        prefs.getBoolean("show_domain_column", true), // Domain
                        prefs.getBoolean("show_type_column", true), // Type
                        prefs.getBoolean("show_total_size_column", true), // Size
                        prefs.getBoolean("show_total_time_column", true), // Total Time
                        prefs.getBoolean("show_request_time_column", false), // Request Time
                        prefs.getBoolean("show_response_time_column", false), // Response Time
                        prefs.getBoolean("show_request_size_column", false), // Request Size
                        prefs.getBoolean("show_response_zise_column", false) // Response size
                };


                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());


                // Each tick takes effect at once: it updates the array and the preference,
                // refreshes the headers and reloads the rows. Neither OK nor Cancel undoes earlier
                // ticks.
                builder.setMultiChoiceItems(options, flags, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        // which is the option index, and it equals the index of the matching slot
                        // in columnVisibility.
                        switch (which) {
                            case 0: // Method
                                columnVisibility[0] = isChecked;
                                editor.putBoolean("show_method_column",
                                        isChecked)
                                        .apply();
                                break;
                            case 1: // Status
                                columnVisibility[1] = isChecked;
                                editor.putBoolean("show_status_column",
                                        isChecked)
                                        .apply();
                                break;
                            case 2: // Domain
                                columnVisibility[2] = isChecked;
                                editor.putBoolean("show_domain_column",
                                        isChecked).apply();
                                break;
                            case 3: // Type
                                columnVisibility[3] = isChecked;
                                editor.putBoolean("show_type_column",
                                        isChecked).apply();
                                break;
                            case 4: // Size
                                columnVisibility[4] = isChecked;
                                editor.putBoolean("show_total_size_column",
                                        isChecked).apply();
                                break;
                            case 5: // Total Time
                                columnVisibility[5] = isChecked;
                                editor.putBoolean(
                                        "show_total_time_column", isChecked).apply();
                                break;
                            case 6: // Request Time
                                columnVisibility[6] = isChecked;
                                editor.putBoolean(
                                        "show_request_time_column",
                                        isChecked).apply();
                                break;
                            case 7: // Response Time
                                columnVisibility[7] = isChecked;
                                editor.putBoolean(
                                        "show_response_time_column",
                                        isChecked).apply();
                                break;
                            case 8: // Request Size
                                columnVisibility[8] = isChecked;
                                editor.putBoolean(
                                        "show_request_size_column",
                                        isChecked).apply();
                                break;
                            case 9: // Response size
                                columnVisibility[9] = isChecked;
                                editor.putBoolean(
                                        "show_response_zise_column",
                                        isChecked).apply();
                                break;
                            default:
                                break;
                        }

                        updateColumnVisibility();

                        // The reload is what re-binds existing rows so they pick up the new
                        // visibility. It is skipped until the list exists.
                        if (logList != null) {
                            reloadLog();
                        }
                    }
                });
                // The OK listener does nothing, so both buttons simply close the dialog.
                builder.setPositiveButton(r.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).setNegativeButton(
                        r.getString(android.R.string.cancel),
                        null);
                builder.show();

                break;

            case R.id.automatically_scroll:
                // Options-menu items are not toggled automatically, so the check state is flipped
                // here and saved under SCROLL_LOG_KEY.
                if (item.isChecked()) {
                    item.setChecked(false);
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean(SCROLL_LOG_KEY, false).apply();
                } else {
                    item.setChecked(true);
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean(SCROLL_LOG_KEY, true).apply();
                }

                // Applies the new state, which jumps to the last row when auto-scroll is turned
                // on.
                setAutoScroll(item.isChecked());

                break;


            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Empty text is turned into null, so clearing the search removes the filter. A reload happens
     * only when the normalized text differs from the stored one. For example, going from no filter
     * to "a" reloads, typing "a" again does not, and clearing back to "" reloads with null. The
     * return value reports whether the filter changed.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        newText = TextUtils.isEmpty(newText) ? null : newText;
        boolean filterChanged = false;

        if (((userFilter == null) && (newText == null))
                || ((userFilter != null) && (userFilter.equals(newText)))) {
            filterChanged = false;
        } else {
            filterChanged = true;
            userFilter = newText;
            // The saved position would name another row of the new result.
            selectedSavePosition = -1;

            getLoaderManager().restartLoader(1, null, this);
        }

        return filterChanged;
    }

    /**
     * Returning false lets the SearchView handle submit its default way. Filtering already happens
     * on every change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * requestCode is ignored and only the first result is checked. A denial does nothing and the
     * chooser stays closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            showDirectoryChooser();
        }
    }

    /**
     * Keys match those read in onCreate and onCreateView. The path filter is static and is not
     * written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedId", selectedId);
        outState.putInt("selected_save_position", selectedSavePosition);
        outState.putInt("content", contentTypeId);
        outState.putBoolean("show_current_bytes", showCurrentBytes);
        if (selectedPosition != -1) {
            outState.putInt("selected_position", selectedPosition);
        }
    }

    /**
     * Shows the toast on the UI thread; background work calls this.
     */
    private static void showToast(final Context context, final String text) {
        // A Handler on the main looper lets a worker thread show a toast, which has to be created
        // on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears only the save position, then runs the query again with the current filters.
     */
    public void refresh() {
        selectedSavePosition = -1;
        getLoaderManager().restartLoader(1, null, this);
    }

    // Task types 1 and 2 save the log with a progress notification, 3 clears the captured data
    public class SaveLogTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * The constructor overwrites this with the current time in milliseconds, cast to int. That
         * gives each task its own notification, so later saves do not replace earlier ones.
         */
        public int notificationId = 6;

        NotificationManager notificationManager;

        NotificationCompat.Builder notificationBuilder;
        /**
         * Fetched in the constructor on the calling thread. doInBackground treats null as failure.
         */
        ContentResolver mContentResolver = null;
        String fileName = null;
        String directory = null;
        int mTaskType;
        Context mContext;
        String mErrorMessage = null;
        boolean csvFormat = false;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes writes from the
         * background step visible to the post step.
         */
        public boolean succeeded = false;

        /**
         * taskType picks the work in doInBackground; 3 clears and 1 or 2 save. fileName and
         * directory are used only for saves.
         */
        public SaveLogTask(int taskType, Context context,
                           String fileName, String directory, boolean csvFormat) {
            this.fileName = fileName;
            this.directory = directory;
            this.mContext = context;
            this.mTaskType = taskType;
            this.csvFormat = csvFormat;

            notificationId = (int) System.currentTimeMillis();
            mContentResolver = context.getContentResolver();
        }

        /**
         * The Integer parameters are ignored; mTaskType alone decides the work. An unknown type
         * does nothing and leaves succeeded false.
         */
        @Override
        protected Void doInBackground(Integer... params) {

            if (mContentResolver == null) {
                succeeded = false;
            } else {
                switch (mTaskType) {
                    case 3:
                        try {
                            ContentResolver resolver = mContentResolver;

                            // Unlike clearLog's thread, this pass keeps app stats and uids. It
                            // only resets bytes_transfered on the stats row for the current uid.
                            resolver.delete(ProviderContract.HttpContract.CONTENT_URI, null, null);
                            ContentValues values = new ContentValues();
                            values.put("bytes_transfered", 0);

                            resolver.update(ProviderContract.AppStatsContract.buildAppUri(String
                                            .valueOf(callbacks.getAppUid())),
                                    values, null, null);

                            List<String> idsList = new ArrayList<String>();
                            List<String> typesList = new ArrayList<String>();

                            Cursor cursor = resolver.query(ProviderContract.CaptureInfoContract.CONTENT_URI,
                                    FileUtils.DataFileColumns.projection,
                                    null, null, null);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        String entryID = cursor.getString(0);
                                        String fileType = cursor.getString(1);
                                        idsList.add(entryID);
                                        typesList.add(fileType);

                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            }

                            resolver.delete(ProviderContract.CaptureInfoContract.CONTENT_URI, null, null);

                            FileUtils.clearFiles(mContext, idsList, typesList);

                            succeeded = true;
                        } catch (Exception e) {
                            succeeded = false;
                        }
                        break;
                    case 1:
                    case 2:
                        try {
                            // In single-entry mode the count is 1; otherwise it is the adapter's
                            // current row count, read from the worker thread.
                            int numOfEntries = savingEntry ? 1 : logAdapter
                                    .getCount();
                            if (logAdapter != null && numOfEntries > 0) {
                                final String[] entryIds = new String[numOfEntries];
                                String[] domains = new String[numOfEntries];
                                String[] durations = new String[numOfEntries];

                                Logger.debug("DebugFragment", " host number: " + domains.length + "  EntryIDs are: " + entryIds.length);
                                for (int i = 0; i < numOfEntries; i++) {
                                    // In single-entry mode the only iteration reads
                                    // selectedSavePosition. Columns 1, 3 and 7 are entry_id,
                                    // domain and total_time. total_time is in nanoseconds and is
                                    // converted to milliseconds, so 1,500,000,000 becomes 1500.
                                    final Cursor c = (Cursor) logAdapter
                                            .getItem(savingEntry ? selectedSavePosition : i);
                                    String entryId = c.getString(1);
                                    entryIds[i] = entryId;
                                    domains[i] = c.getString(3);
                                    Long duration = c.getLong(7);
                                    durations[i] = DisplayUtils.formatDuration(
                                            TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS));
                                }
                                // exportLogs reports percentages through the listener, which
                                // publishProgress forwards to onProgressUpdate. Only a
                                // single-entry save passes selectedId.
                                if (entryIds.length > 0) {
                                    succeeded = FileUtils.exportLogs(csvFormat, mContext, entryIds, domains, durations, directory, fileName,
                                            new FileUtils.ProgressListener() {

                                                @Override
                                                public void onProgress(int percent) {
                                                    publishProgress(percent);
                                                }
                                            }, savingEntry ? selectedId : null);
                                }
                            }

                        } catch (Exception e) {
                            // The error toast is posted to the main thread. succeeded stays false,
                            // so onPostExecute also shows the failure notification.
                            showToast(mContext, mContext.getString(R.string.error_occured));

                            FirebaseCrash.report(e);
                        }
                        break;
                    default:
                        break;
                }
            }

            return null;
        }

        /**
         * Prepares the notification only for save types; type 3 leaves the builder and manager
         * null, which onPostExecute checks. Nothing is posted here, so the notification first
         * appears on the first progress update or at the end.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mTaskType == 1 || mTaskType == 2) {
                notificationManager = ((NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE));

                notificationBuilder = new NotificationCompat.Builder(mContext);
                notificationBuilder
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("Saving capture log...")
                        .setSmallIcon(R.drawable.saving_notification);

                // Grouping keeps saves together in the shade, and alerting once keeps progress
                // updates from making a sound each time.
                notificationBuilder.setGroup("save_group");
                notificationBuilder.setOnlyAlertOnce(true);
            }
        }

        /**
         * Posts the final state under the same id as the progress updates, so it replaces the
         * progress bar. setProgress(0, 0, false) removes the bar.
         */
        @Override
        protected void onPostExecute(Void result) {

            if (!succeeded) {
                if ((mTaskType == 1) || (mTaskType == 2)) {

                    if (notificationBuilder != null && notificationManager != null) {
                        String message = getResources().getString(R.string.failed_to_save_log);

                        notificationBuilder.setSmallIcon(R.drawable.error);
                        notificationBuilder
                                .setContentText(message + " " + fileName);
                        notificationBuilder.setProgress(0, 0, false);
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                }
            } else {
                if ((mTaskType == 1)
                        || (mTaskType == 2)) {
                    if (notificationBuilder != null && notificationManager != null) {
                        notificationBuilder.setSmallIcon(R.drawable.done_notification);
                        String message = "Log saved at " + directory + File.separator + fileName;
                        notificationBuilder
                                .setContentText(message);
                        // The expanded text style exists from API 16 onward. It shows the whole
                        // saved path, which may be too long for a single line.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notificationBuilder.setStyle(
                                    new NotificationCompat.BigTextStyle().bigText(message));
                        }
                        notificationBuilder.setProgress(0, 0, false);
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                }
            }
        }

        /**
         * values[0] is a percentage from 0 to 100 supplied by exportLogs. The builder and manager
         * are always set in onPreExecute for the save types checked here.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if ((mTaskType == 1)
                    || (mTaskType == 2)) {

                notificationBuilder.setProgress(100, values[0], false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }


    /**
     * Binds each row by reading columns by index, so it depends on the order defined in
     * LogColumns.
     */
    private class LogAdapter extends CursorAdapter {

        /**
         * Starts with no cursor and no auto-requery flags. New data arrives only from the loader
         * through applyCursor.
         */
        public LogAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public void bindView(View v, Context c, Cursor cursor) {

            // The cursor's position equals the list position, which is used below to re-check the
            // selected row.
            int position = cursor.getPosition();

            TextView typeValue = (TextView) v.findViewById(R.id.type_value);
            TextView urlValue = (TextView) v
                    .findViewById(R.id.request_url_value);
            TextView methodValue = (TextView) v.findViewById(R.id.method_value);
            TextView statusValue = (TextView) v.findViewById(R.id.status_value);
            TextView domainValue = (TextView) v.findViewById(R.id.domain_value);
            TextView timeValue = (TextView) v.findViewById(R.id.time_value);
            TextView sizeValue = (TextView) v.findViewById(R.id.size_value);
            TextView requestTimeValue = (TextView) v.findViewById(R.id.request_time_value);
            TextView requestSizeValue = (TextView) v.findViewById(R.id.request_size_value);
            TextView responseTimeValue = (TextView) v.findViewById(R.id.response_time_value);
            TextView responseSizeValue = (TextView) v.findViewById(R.id.response_size_value);

            // Visibility is set on every bind because recycled rows keep whatever state they were
            // last given.
            methodValue.setVisibility(columnVisibility[0] ? View.VISIBLE : View.GONE);
            statusValue.setVisibility(columnVisibility[1] ? View.VISIBLE : View.GONE);
            domainValue.setVisibility(columnVisibility[2] ? View.VISIBLE : View.GONE);
            typeValue.setVisibility(columnVisibility[3] ? View.VISIBLE : View.GONE);
            sizeValue.setVisibility(columnVisibility[4] ? View.VISIBLE : View.GONE);
            timeValue.setVisibility(columnVisibility[5] ? View.VISIBLE : View.GONE);
            requestTimeValue.setVisibility(columnVisibility[6] ? View.VISIBLE : View.GONE);
            responseTimeValue.setVisibility(columnVisibility[7] ? View.VISIBLE : View.GONE);
            requestSizeValue.setVisibility(columnVisibility[8] ? View.VISIBLE : View.GONE);
            responseSizeValue.setVisibility(columnVisibility[9] ? View.VISIBLE : View.GONE);


            // Indices follow LogColumns: 2 method, 3 domain, 4 path, 5 status, 6 content type, 7
            // total time, 8 size, 9 request size, 10 request time, 11 response size, 12 response
            // time.
            String requestPath = cursor
                    .getString(4);
            String requestDomain = cursor
                    .getString(3);
            String requestMethod = cursor
                    .getString(2);
            String contentType = cursor.getString(6);
            String status = cursor.getString(5);
            Long total_time = cursor.getLong(7);
            Long size = cursor.getLong(8);
            Long request_time = cursor.getLong(10);
            Long response_time = cursor.getLong(12);
            Long request_size = cursor.getLong(9);
            Long response_size = cursor.getLong(11);

            // A status equal to "Failed" is shown in red. status must not be null, since equals is
            // called on it.
            if (status.equals("Failed")) {
                statusValue.setText(failedText);
            } else {
                statusValue.setText(status);
            }

            methodValue.setText(requestMethod);
            domainValue.setText(requestDomain);
            typeValue.setText(contentType);
            urlValue.setText(requestPath);
            requestSizeValue.setText(DisplayUtils.formatByteCount(request_size, true));
            responseSizeValue.setText(DisplayUtils.formatByteCount(response_size, true));

            // Unlike total_time, the request and response times are passed to formatDuration
            // unconverted. A "-" result is shown as 0ms.
            String requestDuration = DisplayUtils.formatDuration(request_time);
            requestTimeValue.setText(requestDuration.equals("-") ? "0ms" : requestDuration);
            // A response time of 0 means no response has been recorded yet, so the row shows
            // pending.
            if (response_time == 0) {
                responseTimeValue.setText("pending");
            } else {
                String responseDuration = DisplayUtils.formatDuration(response_time);
                responseTimeValue.setText(responseDuration.equals("-") ? "0ms" : responseDuration);
            }

            if (total_time == 0) {
                timeValue.setText("pending");
            } else {

                // Nanoseconds are converted to milliseconds before formatting; 250,000,000 becomes
                // 250.
                timeValue.setText(DisplayUtils.formatDuration(TimeUnit.MILLISECONDS.convert(total_time, TimeUnit.NANOSECONDS)));
            }
            sizeValue.setText(DisplayUtils.formatByteCount(size, true));
            // Only sets the check. In single-choice mode the ListView clears the previously
            // checked row itself.
            if ((position == selectedPosition) && (logList != null)) {
                logList.setItemChecked(position, true);
            }
        }

        /**
         * Inflates without attaching to the parent. bindView fills in the row and sets its
         * visibility.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = LayoutInflater.from(context).inflate(
                    R.layout.debug_fragment_row_item, parent, false);
            return v;
        }
    }


    /**
     * Projection for the HTTP query. Its order defines the indices read by applyCursor,
     * onItemClick, SaveLogTask and bindView. CursorAdapter requires the _id column.
     */
    private interface LogColumns {
        String[] columns = new String[]{
                "_id",
                "entry_id",
                "request_method",
                "domain",
                "path",
                "status",
                "content_type",
                "total_time",
                "size",
                "request_size",
                "request_time",
                "response_size",
                "response_time"};
    }

}
