package com.quasato.apps.webd;

import static com.quasato.apps.webd.MainActivityTest.log;
import static com.quasato.apps.webd.MainActivityTest.menu;
import static com.quasato.apps.webd.MainActivityTest.start;
import static com.quasato.apps.webd.TestData.await;
import static com.quasato.apps.webd.TestData.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.ui.DebugFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureLogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File body1;
    File body2;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        body1 = folder.newFile("debugp_1_users.json");
        body2 = folder.newFile("debugp_2_page.html");
        entry(10001, "e1", "/api/users", 13, 2100, body1.getPath());
        entry(10002, "e2", "/index.html", 2, 500, body2.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CURRENT_DIRECTORY", folder.getRoot().getPath()).apply();
        activity = start();
        await(() -> log(activity).getChildCount() == 2);
    }

    private File save(int menuId, boolean csv, String name) {
        menu(activity, menuId);
        await(() -> activity.getFragmentManager().findFragmentByTag("directory_chooser") != null);
        Dialog chooser = ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("directory_chooser")).getDialog();
        ((RadioButton) chooser.findViewById(csv ? R.id.radio_csv : R.id.radio_json)).setChecked(true);
        ((EditText) chooser.findViewById(R.id.save_file_name)).setText(name);
        chooser.findViewById(R.id.button_confirm).performClick();
        File saved = new File(folder.getRoot(), name + (csv ? ".csv" : ".json"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence("android.text")).equals("Log saved at " + saved.getPath())));
        return saved;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveLogWritesCsvAndJson() throws Exception {
        String csv = read(save(R.id.save_log, true, "trace"));
        assertTrue(csv.startsWith("Entry: 1,Application: "));
        assertTrue(csv.contains("Request url: http://example.com/index.html"));
        assertTrue(csv.contains("\"Request headers: GET /api/users?id=1&name=a%20b HTTP/1.1\r\n"));
        assertEquals(2, csv.split("\r\nEntry: ", -1).length);

        JSONArray json = new JSONArray(read(save(R.id.save_log, false, "trace")));
        assertEquals(2, json.length());
        assertEquals("http://example.com/api/users?id=1&name=a%20b", json.getJSONArray(0).getJSONObject(0).getString("Request url"));
    }

    @Test
    public void saveSelectedEntryNeedsSelectionAndSavesOnlyIt() throws Exception {
        menu(activity, R.id.save_selected_entry);
        assertEquals(activity.getString(R.string.selection_error), ShadowToast.getTextOfLatestToast());

        shadowOf(log(activity)).performItemClick(1);
        JSONArray json = new JSONArray(read(save(R.id.save_selected_entry, false, "one")));
        assertEquals(1, json.length());
        assertEquals("http://example.com/index.html?id=1&name=a%20b", json.getJSONArray(0).getJSONObject(0).getString("Request url"));

        // A new filter drops the selection, whose position would name another row.
        menu(activity, R.id.type_other);
        await(() -> log(activity).getAdapter().getCount() == 1);
        ShadowToast.reset();
        menu(activity, R.id.save_selected_entry);
        assertEquals(activity.getString(R.string.selection_error), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.type_all);
        await(() -> log(activity).getAdapter().getCount() == 2);
        shadowOf(log(activity)).performItemClick(1);
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                activity.toolbar.getMenu().findItem(R.id.action_search));
        search.setQuery("api", false);
        await(() -> log(activity).getAdapter().getCount() == 1);
        ShadowToast.reset();
        menu(activity, R.id.save_selected_entry);
        assertEquals(activity.getString(R.string.selection_error), ShadowToast.getTextOfLatestToast());
        search.setQuery("", false); // the URL filter is kept for the next screen
    }

    @Test
    public void failedExportIsReported() {
        DebugFragment log = (DebugFragment) activity.getFragmentManager().findFragmentById(R.id.debug_fragment);
        log.savingEntry = true; // with no row selected
        activity.onDirectoryChosen(folder.getRoot().getPath(), false, "none");
        await(() -> activity.getString(R.string.error_occured).equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence("android.text")).startsWith(activity.getString(R.string.failed_to_save_log))));
    }

    @Test
    public void clearLogEmptiesListAndRemovesFiles() {
        List<Thread> clearedOn = new ArrayList<>();
        TestData.resolver().registerContentObserver(ProviderContract.UidsContract.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        clearedOn.add(Thread.currentThread());
                    }
                });
        menu(activity, R.id.clear_log);
        await(() -> log(activity).getAdapter().getCount() == 0);
        await(() -> !clearedOn.isEmpty());
        assertNotSame(Looper.getMainLooper().getThread(), clearedOn.get(0));
        assertFalse(body1.exists());
        assertFalse(body2.exists());
    }

    @Test
    public void deleteFilesPromptsUnlessToldNotTo() {
        menu(activity, R.id.delete_files);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) prompt.findViewById(R.id.delete_file_prompt_check_box)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !body1.exists() && !body2.exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_delete_prompt", true));

        ShadowDialog.reset();
        menu(activity, R.id.delete_files);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void columnsAndAutoScrollAreKept() {
        View requestTime = activity.findViewById(R.id.request_time_column);
        assertEquals(View.GONE, requestTime.getVisibility());
        menu(activity, R.id.add_remove_columns);
        AlertDialog columns = (AlertDialog) ShadowDialog.getLatestDialog();
        columns.getListView().performItemClick(null, 6, 6);
        assertEquals(View.VISIBLE, requestTime.getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_request_time_column", false));

        menu(activity, R.id.automatically_scroll);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(DebugFragment.SCROLL_LOG_KEY, true));
    }

    @Test
    public void urlSearchKeepsMatchingPaths() {
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                activity.toolbar.getMenu().findItem(R.id.action_search));
        search.setQuery("api", false);
        await(() -> log(activity).getAdapter().getCount() == 1);
        search.setQuery("", false);
        await(() -> log(activity).getAdapter().getCount() == 2);
    }
}
