package com.quasato.apps.webd.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quasato.apps.webd.R;
import com.quasato.apps.webd.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A dialog for selecting a directory.
 */
public class DirectorySelectionDialog extends DialogFragment {

    //if true, the file name input is shown
    static boolean showFileName;
    //if true, the file format options are shown
    private static boolean showFormatOptions;

    //buttons for dialog
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Set only by createFolder after a successful mkdir, and reset to null at the start of each
     * attempt. The new-folder confirm handler reads it only when the status is "Success".
     */
    File createdFolder = null;
    //if true, save the file in csv format
    private boolean csvSelected = false;
    //starting directory
    private static String startDirectory;
    //the current directory
    private String currentDirectory;
    //ui elements
    private ListView directoryList;
    private TextView selectedFolderText;
    //subdirectories
    private File[] subdirectories;
    //directory names
    private List<String> folderNames;
    //adapter for listview
    private ArrayAdapter<String> listAdapter;
    /**
     * A new observer is created on every successful changeDirectory. onPause stops the current one
     * and onResume restarts it.
     */
    private FileObserver directoryObserver;
    //UI elements
    private TextView formatIndicator;
    private EditText fileNameInput;
    private RadioGroup formatRadioGroup;
    private RadioButton csvRadio;
    private RadioButton jsonRadio;
    private SharedPreferences prefs;
    private ImageButton navUpButton;
    private ImageButton createFolderButton;

    //the listener object
    DirectorySelectionListener noopListener = new DirectorySelectionListener() {
        @Override
        public void onDirectoryChosen(String path, boolean csvSelected,
                                      String fileName) {
            //noop
        }
    };

    /**
     * Starts as the no-op listener and goes back to it in onDetach, so returnResult always has a
     * non-null listener to call.
     */
    DirectorySelectionListener listener = noopListener;
    /**
     * Overwritten with the typed text just before createFolder runs, so the single-space seed from
     * onCreate is never used as a folder name there.
     */
    private String newFolderName;


    /**
     * Changes the current directory.  If the directory is a file it goes to the
     * parent directory.  If the directory is not readable it attempts to change
     * to the parent directory.
     *
     * @param dir the directory to change to
     */
    private void changeDirectory(String dir) {

        // A null path changes nothing, and it does not refresh the confirm button either.
        if (dir != null) {
            File targetDir = new File(dir);

            // A file path is first narrowed to its folder. An unreadable folder then falls back
            // one level only. Example: "/a/b/x.txt" becomes "/a/b", and if "/a/b" is unreadable it
            // becomes "/a".
            if (targetDir.isFile()) {
                targetDir = targetDir.getParentFile();
            }

            if (!targetDir.canRead()) {
                targetDir = targetDir.getParentFile();
            }

            try {

                // currentDirectory is updated even when the target turns out not to be a
                // directory. The confirm-button check below then runs against that path.
                currentDirectory = targetDir.getAbsolutePath();

                if (!targetDir.isDirectory()) {
                    logMessage("Could not change folder: dir is no directory");
                } else {

                    // listFiles returns null on an I/O error. In that case the list and the
                    // subdirectories array keep their previous entries.
                    File[] contents = targetDir.listFiles();
                    if (contents != null) {

                        // Subfolders are counted first so the array can be sized exactly before it
                        // is filled.
                        int subdirectoryCount = 0;

                        for (File f : contents) {
                            if (f.isDirectory()) {
                                subdirectoryCount++;
                            }
                        }

                        subdirectories = new File[subdirectoryCount];
                        folderNames.clear();

                        // The loop ends once subdirectoryCount entries have been taken, not when i
                        // reaches the end of contents.
                        for (int i = 0, count = 0; count < subdirectoryCount; i++) {
                            if (contents[i].isDirectory()) {
                                subdirectories[count] = contents[i];
                                folderNames.add(contents[i].getName());
                                count++;
                            }
                        }

                        // Both sorts give the same order because every path shares the same parent
                        // prefix. onItemClick relies on row i of folderNames matching
                        // subdirectories[i].
                        Arrays.sort(subdirectories);
                        Collections.sort(folderNames);

                        selectedFolderText.setText(targetDir.getAbsolutePath
                                ());
                        // The adapter wraps folderNames directly, so notifying it is enough to
                        // redraw the list.
                        listAdapter.notifyDataSetChanged();

                        // Watches only this folder, not the ones below it. The previous folder's
                        // observer is stopped first.
                        if (directoryObserver != null) {
                            directoryObserver.stopWatching();
                        }
                        directoryObserver = createObserver(targetDir
                                .getAbsolutePath());
                        directoryObserver.startWatching();
                        logMessage("Changed directory to %s", targetDir
                                .getAbsolutePath());

                    } else {
                        logMessage("Could not change folder: contents of dir were null");
                    }
                }
            } catch (Exception e) {
            }
            // Runs even when the change failed, so the confirm button always reflects
            // currentDirectory.
            updateConfirmButton();
        }
    }

    /**
     * FileObserver for watching directory changes.
     *
     * @param dir the directory to watch
     * @return the observer, not yet started
     */
    private FileObserver createObserver(String dir) {
        // Only changes to the set of entries trigger a refresh. Writes to existing files (MODIFY)
        // do not.
        return new FileObserver(dir, FileObserver.DELETE | FileObserver
                .CREATE | FileObserver.MOVED_FROM | FileObserver
                .MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                logMessage("FileObserver received event %d", event);
                // onEvent runs on the observer's own thread. The refresh touches views, so it is
                // posted to the UI thread, and it is skipped once the fragment has no activity.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDirectory();
                        }
                    });
                }

            }
        };
    }

    /**
     * Formats the message and writes it to the log
     *
     * @param format the format string
     * @param args   the format arguments
     */
    private static void logMessage(String format, Object... args) {
        // Every message goes through String.format, so a literal % in the format must be written
        // as %%.
        Logger.debug("DirectorySelectionDialog", String.format(format, args));
    }

    /**
     * Checks whether the specified directory is a writable directory.
     *
     * @param testDir the directory to test
     * @return true, if the specified directory exists is a directory can be
     * read and written.
     */
    private boolean isWritableDirectory(File testDir) {
        // A null argument gives false. Confirm is allowed only for a folder that can be both read
        // and written.
        return testDir != null && testDir.isDirectory() && testDir.canRead()
                && testDir.canWrite();
    }

    /**
     * Creates a new instance with the specified properties of this dialog.
     *
     * @param showFileName       if true, a file name input will be displayed for saving
     *                           a file
     * @param showFormatSelector if true, a file format selector will be shown
     * @return the created DirectorySelectionDialog
     */
    public static DirectorySelectionDialog newInstance(boolean showFileName,
                                                       boolean showFormatSelector) {
        // The flags are kept in static fields, not in the fragment's arguments. The last call
        // therefore decides them for every instance, and they are not part of the saved state.
        DirectorySelectionDialog frag = new DirectorySelectionDialog();
        DirectorySelectionDialog.showFileName = showFileName;
        DirectorySelectionDialog.showFormatOptions = showFormatSelector;

        return frag;
    }

    private void updateConfirmButton() {
        // Skipped before attach or while no directory is known. confirmButton must already be
        // inflated when this runs.
        if (getActivity() != null && currentDirectory != null) {
            confirmButton.setEnabled(isWritableDirectory(new File
                    (currentDirectory)));
            getActivity().invalidateOptionsMenu();
        }
    }

    private void refreshDirectory() {
        if (currentDirectory != null) {
            changeDirectory(currentDirectory);
        }
    }

    /**
     * Persists the folder under "CURRENT_DIRECTORY", which onCreateView reads back as the next
     * starting folder.
     */
    private void returnResult() {
        if (currentDirectory != null) {
            logMessage("Returning %s as result", currentDirectory);

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit
                    ().putString("CURRENT_DIRECTORY", currentDirectory).apply();
            listener.onDirectoryChosen(currentDirectory, csvRadio.isChecked(),
                    fileNameInput.getText().toString());
        }
    }

    /**
     * Returns the text shown in the toast. The caller compares it with "success" ignoring case, so
     * the "Success" literal here must stay in step with that check.
     */
    private String createFolder() {
        String status = "Error";
        if (newFolderName != null && currentDirectory != null && new File
                (currentDirectory).canWrite()) {

            createdFolder = null;

            File newFolder = new File(currentDirectory, newFolderName);

            if (newFolder.exists()) {
                status = "Directory already exists";
            } else {
                // mkdir creates a single level. If it fails, the status stays "Error".
                if (newFolder.mkdir()) {
                    status = "Success";
                    createdFolder = newFolder;
                }
            }
        } else {
            if (currentDirectory != null && !new File(currentDirectory)
                    .canWrite()) {
                status = "Error creating folder, no write access";
            } else {
                status = "Error creating folder";
            }
        }

        return status;
    }

    private void showNewFolderDialog() {

        final android.support.v7.widget.AppCompatEditText input = new
                android.support.v7.widget.AppCompatEditText(getActivity());
        input.setHint(getResources().getString(R.string.new_folder_hint));

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getResources()
                .getString(R.string.new_folder)).setView(input)
                .setNegativeButton(getResources().getString(R.string.cancel), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getResources().getString(R.string.confirm), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                newFolderName = input.getText().toString();
                                String status = createFolder();
                                Toast.makeText(getActivity(), status, Toast
                                        .LENGTH_SHORT).show();

                                // createdFolder is non-null only on this path, because
                                // createFolder sets it together with "Success".
                                if (status.equalsIgnoreCase("success")) {
                                    changeDirectory(createdFolder
                                            .getAbsolutePath());
                                }
                            }
                        }).show();

        // Puts the cursor at the end of the current text.
        input.setSelection(input.length());


        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The positive button is enabled only while the typed name is non-empty.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s
                        .length() > 0);
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Use the host activity as the listener so we can send events to it
            listener = (DirectorySelectionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DirectorySelectionListener");
        }
    }

    /**
     * Called to do initial creation of a fragment.  This is called after {@link
     * #onAttach(Activity)} and before {@link #onCreateView(LayoutInflater,
     * ViewGroup, Bundle)}.
     * <p/>
     * <p/>
     * <p class="note">Note that this can be called while the fragment's activity
     * is still in the process of being created.  As such, you can not rely on
     * things like the activity's content view hierarchy being initialized at this
     * point.  If you want to do work once the activity itself is created, see
     * {@link #onActivityCreated(Bundle)}.
     * <p/>
     * <p>Any restored child fragments will be created before the base <code
     * >Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from a
     *                           previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only seeds the radio buttons. Later changes are written straight to preferences by the
        // radio listeners.
        csvSelected = prefs.getBoolean("csv_selected", false);

        newFolderName = " ";

        Logger.debug("DirectorySelectionDialog", "initial directory is " +
                startDirectory);

        // The restored value goes to the static startDirectory, which is only logged. The folder
        // actually opened comes from preferences in onCreateView.
        if (savedInstanceState != null) {
            startDirectory = savedInstanceState.getString
                    ("CURRENT_DIRECTORY");
        }

        if (getShowsDialog()) {
            //use for displaying as a dialog
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        } else {
            //use for displaying as a full screen fragment
            setHasOptionsMenu(true);
        }
    }


    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this method to be
     * called, you must have first called {@link #setHasOptionsMenu}.  See {@link
     * Activity#onCreateOptionsMenu(android.view.Menu) Activity.onCreateOptionsMenu}
     * for more information.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater the inflater to use
     * @see #setHasOptionsMenu
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // no menu items are added
    }

    /**
     * Default constructor
     */
    public DirectorySelectionDialog() {

    }

    /**
     * Initialize the view for this dialog.
     *
     * @param inflater           the inflater that can be used to inflate the view
     * @param container          the container element
     * @param savedInstanceState the bundle that contains possible restore values
     * @return the view object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        assert getActivity() != null;

        View dialogView = inflater.inflate(R.layout
                .directory_selection_dialog, container, false);

        confirmButton = (Button) dialogView.findViewById(R.id.button_confirm);
        cancelButton = (Button) dialogView.findViewById(R.id.button_cancel);
        navUpButton = (ImageButton) dialogView.findViewById(R.id.btnNavUp);
        createFolderButton = (ImageButton) dialogView.findViewById(R.id
                .btnCreateFolder);

        selectedFolderText = (TextView) dialogView.findViewById(R.id
                .txtvSelectedFolder);

        directoryList = (ListView) dialogView.findViewById(R.id.directoryList);

        //UI elements
        fileNameInput = (EditText) dialogView.findViewById(R.id
                .save_file_name);
        formatRadioGroup = (RadioGroup) dialogView.findViewById(R.id
                .radio_group);
        csvRadio = (RadioButton) dialogView.findViewById(R.id
                .radio_csv);
        jsonRadio = (RadioButton) dialogView.findViewById(R.id
                .radio_json);
        formatIndicator = (TextView) dialogView.findViewById(R.id
                .select_file_format_indicator);

        //set file type from preferences
        if (csvSelected) {
            csvRadio.setChecked(true);
            jsonRadio.setChecked(false);
        } else {
            jsonRadio.setChecked(true);
            csvRadio.setChecked(false);
        }

        // Listeners are attached after the initial check state is set, so restoring the choice
        // does not write it back. Both listeners write the same key, and every toggle fires both
        // with matching values.
        csvRadio.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean
                    isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("csv_selected", true).apply();
                } else {
                    prefs.edit().putBoolean("csv_selected", false).apply();
                }
            }
        });

        jsonRadio.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean
                    isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("csv_selected", false).apply();
                } else {
                    prefs.edit().putBoolean("csv_selected", true).apply();
                }
            }
        });

        // Only ever made visible here. When the flag is off, the layout's own visibility applies.
        if (showFormatOptions) {
            formatRadioGroup.setVisibility(View.VISIBLE);
            formatIndicator.setVisibility(View.VISIBLE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecked at click time, because the folder may have lost write access after the
                // button was enabled.
                if (isWritableDirectory(new File(currentDirectory))) {
                    returnResult();
                    dismiss();
                }
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        directoryList.setOnItemClickListener(new AdapterView
                .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                logMessage("Selected index: %d", position);
                // Bounds check, because a refresh may have replaced subdirectories since the row
                // was drawn.
                if (subdirectories != null && position >= 0 && position <
                        subdirectories.length) {
                    changeDirectory(subdirectories[position]
                            .getAbsolutePath());
                }
            }
        });

        navUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the root "/". Any other path moves one level up.
                if (currentDirectory != null && !currentDirectory.equals
                        ("/")) {
                    File oldPath = new File(currentDirectory);
                    File path = null;
                    if (oldPath.isFile()) {
                        path = oldPath.getParentFile().getParentFile();
                    } else {
                        path = oldPath.getParentFile();

                    }
                    Logger.debug("DirectorySelectionDialog", "path is " +
                            path.getAbsolutePath());
                    changeDirectory(path.getAbsolutePath());

                }
            }
        });

        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFolderDialog();

            }
        });

        // Folder creation is offered only when shown as a dialog.
        if (!getShowsDialog()) {
            // hide button
            createFolderButton.setVisibility(View.GONE);
        }


        if (!showFileName) {
            //omit file name
            fileNameInput.setVisibility(View.GONE);
        }

        // Must exist before changeDirectory below, which clears and refills it.
        folderNames = new ArrayList<String>();
        listAdapter = new ArrayAdapter<String>(getActivity(), android
                .R.layout.simple_list_item_1, folderNames);
        directoryList.setAdapter(listAdapter);

        // The empty default makes the isEmpty check below fall back to external storage on first
        // use.
        currentDirectory = PreferenceManager.getDefaultSharedPreferences
                (getActivity()).getString("CURRENT_DIRECTORY", "");

        Logger.debug("DirectorySelectionDialog", " on create " +
                currentDirectory);

        // A saved folder that was deleted or lost write access is replaced by the external storage
        // root.
        if (TextUtils.isEmpty(currentDirectory) || !isWritableDirectory(new
                File(currentDirectory))) {
            //fall back to the external storage directory
            currentDirectory = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            changeDirectory(currentDirectory);
        } else {
            changeDirectory(currentDirectory);
        }

        return dialogView;
    }

    /**
     * Called when the fragment is no longer in use.  This is called after {@link
     * #onDestroy()}.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity.
        listener = noopListener;
    }

    /**
     * This hook is called whenever an item in your options menu is selected. The
     * default implementation simply returns false to have the normal processing
     * happen (calling the item's Runnable or sending a message to its Handler as
     * appropriate).  You can use this method for any items for which you would
     * like to do processing without those other facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to perform
     * the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally tied
     * closely to {@link Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (directoryObserver != null) {
            directoryObserver.stopWatching();
        }
    }

    /**
     * Called when the fragment is visible to the user and actively running. This
     * is generally tied closely to {@link Activity#onResume() Activity.onResume}
     * of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (directoryObserver != null) {
            directoryObserver.startWatching();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current directory

        if (currentDirectory != null) {
            // Restored in onCreate into startDirectory only. It does not override the folder held
            // in preferences.
            outState.putString(
                    "CURRENT_DIRECTORY", currentDirectory);
        }
    }

    /**
     * Callbacks for selecting a directory and file name
     */
    public interface DirectorySelectionListener {
        /**
         * Called when the dialog is accepted by the user
         */
        void onDirectoryChosen(String selectedDir, boolean csvSelected,
                               String fileName);
    }
}
