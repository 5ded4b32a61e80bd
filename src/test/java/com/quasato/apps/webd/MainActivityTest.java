/*
 * Robolectric tests for the main screen. They cover the capture log list, the toolbar subtitle
 * that counts the shown requests, row formatting, menu actions that start other activities or show
 * dialogs, app selection by uid, and the swipe that hides or shows the log. Rows are seeded
 * through TestData.entry before the activity starts, so the log loads them on its first query.
 * start, menu, log and swipe are static so other test classes can reuse them.
 */
package com.quasato.apps.webd;

import static com.quasato.apps.webd.TestData.await;
import static com.quasato.apps.webd.TestData.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quasato.apps.webd.model.AppInfo;
import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.ui.DebugFragment;
import com.quasato.apps.webd.ui.DirectorySelectionDialog;
import com.quasato.apps.webd.ui.ThrottleSettingsDialog;
import com.quasato.apps.webd.ui.TimeoutSettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns only once the toolbar menu contains save_log, so callers never fire an item before
     * the menu is built.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        await(() -> activity.toolbar.getMenu().findItem(R.id.save_log) != null);
        return activity;
    }

    /**
     * Unlike DataViewActivityTest.menu, this returns nothing and goes through the activity's
     * toolbar field directly.
     */
    static void menu(MainActivity activity, int id) {
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        await(() -> true);
    }

    static ListView log(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.capture_log);
    }

    @Test
    public void startShowsLogAndDetailsTabs() {
        MainActivity activity = start();
        assertNotNull(log(activity));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.details_tab);
        // There are five detail tabs, and the first is titled "Overview".
        assertEquals(5, tabs.getTabCount());
        assertEquals("Overview", tabs.getTabAt(0).getText());
    }

    @Test
    public void logCountAndFilteredSizeShowInSubtitle() {
        entry(10001, "e1", "/api/users", 13, 2100, null);
        entry(10002, "e2", "/index.html", 2, 500, null);
        MainActivity activity = start();
        // No app is chosen at start, which shows as uid -1.
        assertEquals(-1, activity.getAppUid());
        // With no type filter the subtitle shows only the count. Once a type filter is set, it
        // also shows the summed size of the matching rows.
        await(() -> "2 Requests".equals(String.valueOf(activity.toolbar.getSubtitle())));
        menu(activity, R.id.type_javascript);
        // Neither seeded path is JavaScript, so this filter leaves 0 rows and 0B.
        await(() -> "0 Requests, 0B".equals(String.valueOf(activity.toolbar.getSubtitle())));
        menu(activity, R.id.type_html);
        // Only e2 ("/index.html", size 500) passes the HTML filter, giving "1 Requests, 500B".
        await(() -> "1 Requests, 500B".equals(String.valueOf(activity.toolbar.getSubtitle())));
    }

    @Test
    public void rowsShowFailedInRedAndPendingTimes() {
        entry(10001, "e1", "/api/users", 13, 2100, null);
        ContentValues failed = new ContentValues();
        failed.put("status", "Failed");
        failed.put("total_time", 0);
        // Marks e1 as failed, with total_time 0, through the provider before the activity reads
        // it.
        TestData.resolver().update(ProviderContract.HttpContract.buildEntryUri("e1"), failed, null, null);
        MainActivity activity = start();
        await(() -> log(activity).getChildCount() == 1);
        View row = log(activity).getChildAt(0);
        TextView status = (TextView) row.findViewById(R.id.status_value);
        assertEquals("Failed", status.getText().toString());
        // The six-letter word "Failed" carries exactly one color span.
        assertEquals(1, ((Spanned) status.getText()).getSpans(0, 6, ForegroundColorSpan.class).length);
        // A total_time of 0 shows as "pending" rather than as a duration.
        assertEquals("pending", ((TextView) row.findViewById(R.id.time_value)).getText().toString());
        // 2100 bytes are shown as "2.1 kB".
        assertEquals("2.1 kB", ((TextView) row.findViewById(R.id.size_value)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.request_time_value).getVisibility());
    }

    @Test
    public void displayContentOpensBodyViewer() {
        entry(10001, "e1", "/api/users", 13, 2100, "/data/e1.json");
        MainActivity activity = start();
        await(() -> log(activity).getChildCount() == 1);
        shadowOf(log(activity)).performItemClick(0);
        View button = activity.findViewById(R.id.display_response_content);
        // The content button becomes visible only after a row is selected whose entry has a body
        // path.
        await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // The button starts DataViewActivity with the entry id and the response side, the same
        // extras that DataViewActivityTest.view builds.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("e1", started.getStringExtra(DataViewActivity.entryIdKey));
        assertEquals(DataViewActivity.responseSide, started.getIntExtra(DataViewActivity.sideKey, -1));
    }

    @Test
    public void saveLogAsksStorageThenShowsChooser() {
        MainActivity activity = start();
        menu(activity, R.id.save_log);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Save log first asks for storage permission. The test expects request code 40 and answers
        // the request by hand, since Robolectric shows no permission prompt.
        assertEquals(40, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(40, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The directory chooser appears only after the grant.
        await(() -> activity.getFragmentManager().findFragmentByTag("directory_chooser") instanceof DirectorySelectionDialog);
    }

    @Test
    public void chosenAppFiltersLogAndIsKept() {
        entry(10001, "e1", "/api/users", 13, 2100, null);
        entry(10002, "e2", "/index.html", 2, 500, null);
        MainActivity activity = start();
        menu(activity, R.id.choose_app);
        // choose_app starts AppsActivity for a result, and receiveResult plays back the picked app
        // with uid 10002.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppsActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("selected_app", new AppInfo(null, "Two", "two.app", 10002)));
        assertEquals(10002, activity.getAppUid());
        // Picking one app turns off system_wide_capture, and the log narrows to that app's single
        // entry.
        assertFalse(WebdebugApplication.getInstance().preferences.getBoolean("system_wide_capture", true));
        await(() -> "1 Requests".equals(String.valueOf(activity.toolbar.getSubtitle())));

        menu(activity, R.id.filter_by_app);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppFilterActivity.class.getName(), request.getComponent().getClassName());
        // An AppInfo with uid -1 returned from AppFilterActivity clears the filter, so both
        // entries show again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("selected_app", new AppInfo(null, "All", null, -1)));
        assertEquals(-1, activity.getAppUid());
        await(() -> "2 Requests".equals(String.valueOf(activity.toolbar.getSubtitle())));
    }

    @Test
    public void menuOpensSettingsThemeAndSetup() {
        MainActivity activity = start();
        menu(activity, R.id.throttle_settings);
        assertTrue(activity.getFragmentManager().findFragmentByTag("throttle_settings") instanceof ThrottleSettingsDialog);
        menu(activity, R.id.timeout_settings);
        assertTrue(activity.getFragmentManager().findFragmentByTag("timeout_settings") instanceof TimeoutSettingsDialog);
        menu(activity, R.id.ssl_decryption);
        assertEquals(SetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(activity, R.id.dark_theme);
        // dark_theme stores true under "theme" in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("theme", false));
    }

    @Test
    public void swipeOnDetailsHidesAndShowsLog() {
        MainActivity activity = start();
        View details = activity.findViewById(R.id.details_fragment);
        DebugFragment log = (DebugFragment) activity.getFragmentManager().findFragmentById(R.id.debug_fragment);
        // An upward drag over the details (y 300 to 100) hides the log fragment's view, and a
        // downward drag shows it again.
        swipe(details, 300, 100);
        assertFalse(log.listVisible);
        assertEquals(View.GONE, log.getView().getVisibility());
        swipe(details, 100, 300);
        assertTrue(log.listVisible);
        assertEquals(View.VISIBLE, log.getView().getVisibility());
    }

    /**
     * Sends down, a move at the midpoint and up, 20 ms apart at x 50, as one gesture on the view.
     * For 300 to 100, the move is at y 200.
     */
    static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, toY, 0));
    }
}
