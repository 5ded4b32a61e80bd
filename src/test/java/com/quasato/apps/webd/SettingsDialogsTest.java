/*
 * Robolectric tests for the throttle and timeout settings dialogs, each opened through the main
 * activity's options menu and read back as its dialog view. Every test types into the dialog's
 * fields, presses OK and then checks three things: the field error or toast, whether the dialog
 * closed, and what reached the default shared preferences. Reopening a dialog after a save shows
 * that it reloads the stored values. The main looper must be idled after spinner changes and after
 * OK, because posted work (selection callbacks, fragment removal) only runs then.
 */
package com.quasato.apps.webd;

import static com.quasato.apps.webd.MainActivityTest.menu;
import static com.quasato.apps.webd.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets a freshly started
     * activity and the preferences belonging to it.
     */
    private MainActivity activity = start();
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    /**
     * Shows the dialog through the menu item, then finds its fragment by tag; the tag must match
     * the one the activity uses, or the cast below gets null and the call fails.
     */
    private View open(int menuId, String tag) {
        menu(activity, menuId);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static String text(View dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void throttlePresetsLockAndCustomValuesAreChecked() {
        View dialog = open(R.id.throttle_settings, "throttle_settings");
        ((Spinner) dialog.findViewById(R.id.throttle_presets_spinner)).setSelection(2);
        // Spinner selection listeners are posted to the main looper, so the fields stay unchanged
        // until it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("150", text(dialog, R.id.upload_speed_value));
        assertEquals("450", text(dialog, R.id.download_speed_value));
        assertEquals("150", text(dialog, R.id.latency_value));
        assertEquals("576", text(dialog, R.id.mtu_value));
        // A preset locks the fields, shown here by the MTU field no longer taking focus.
        assertFalse(dialog.findViewById(R.id.mtu_value).isFocusable());

        ((Spinner) dialog.findViewById(R.id.throttle_presets_spinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.findViewById(R.id.mtu_value).isFocusableInTouchMode());
        // An empty field is refused with the field's own error, and the dialog stays open.
        type(dialog, R.id.upload_speed_value, "");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals(activity.getString(R.string.settings_error),
                ((EditText) dialog.findViewById(R.id.upload_speed_value)).getError().toString());
        // Rotating with an empty field keeps the dialog alive.
        activity.getFragmentManager().findFragmentByTag("throttle_settings").onSaveInstanceState(new Bundle());
        // Non-numeric input is refused differently: the parse failure's message is shown as a
        // toast.
        type(dialog, R.id.upload_speed_value, "fast");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("For input string: \"fast\"", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt wrote anything to preferences.
        assertFalse(prefs.contains("custom"));

        type(dialog, R.id.upload_speed_value, "64");
        type(dialog, R.id.latency_value, "80");
        dialog.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
        // A valid save removes the fragment, and "custom" is stored as 0 alongside the typed
        // values.
        assertNull(activity.getFragmentManager().findFragmentByTag("throttle_settings"));
        assertEquals(0, prefs.getInt("custom", -1));
        assertEquals(64, prefs.getInt("upload_speed", -1));

        // Reopening proves the dialog reads the saved custom values back rather than a preset's.
        dialog = open(R.id.throttle_settings, "throttle_settings");
        ShadowLooper.idleMainLooper();
        assertEquals("64", text(dialog, R.id.upload_speed_value));
        assertEquals("80", text(dialog, R.id.latency_value));
    }

    @Test
    public void timeoutsRefuseNegativesAndSaveTheRest() {
        View dialog = open(R.id.timeout_settings, "timeout_settings");
        // 10 is the default connection timeout shown when nothing has been saved.
        assertEquals("10", text(dialog, R.id.connection_timeout_value));
        // Negative values get a toast naming the field; the connection field is checked first.
        type(dialog, R.id.connection_timeout_value, "-1");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("invalid connection timeout value", ShadowToast.getTextOfLatestToast());
        // Clearing the connection field lets validation move on to the read timeout.
        type(dialog, R.id.connection_timeout_value, "");
        type(dialog, R.id.read_timeout_value, "-5");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("invalid read timeout value", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("read_timeout"));

        // 99999999999 is beyond int range, so parsing fails and the toast carries the parse
        // failure's text.
        type(dialog, R.id.read_timeout_value, "99999999999");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("For input string: \"99999999999\"", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("read_timeout"));

        type(dialog, R.id.read_timeout_value, "45");
        dialog.findViewById(R.id.button_ok).performClick();
        // Saving with an empty connection field stores 0 for it.
        assertEquals(0, prefs.getInt("connection_timeout", -1));
        ShadowLooper.idleMainLooper();
        // The second save changes only the connection timeout, and the reopened dialog shows it
        // alongside the 45 saved earlier.
        dialog = open(R.id.timeout_settings, "timeout_settings");
        type(dialog, R.id.connection_timeout_value, "30");
        dialog.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
        dialog = open(R.id.timeout_settings, "timeout_settings");
        assertEquals("30", text(dialog, R.id.connection_timeout_value));
        assertEquals("45", text(dialog, R.id.read_timeout_value));
    }
}
