/*
 * Robolectric test of the directory chooser, reached through the body viewer's save menu. It walks
 * folders by clicking list rows, creates folders through the prompt dialog and reads the outcome
 * from toasts. It then checks which directory confirm stores under CURRENT_DIRECTORY. The chooser
 * field holds the dialog's view and is set by openChooser; every other helper reads it, so
 * openChooser must run first and again each time the dialog is reopened.
 */
package com.quasato.apps.webd;

import static com.quasato.apps.webd.DataViewActivityTest.menu;
import static com.quasato.apps.webd.DataViewActivityTest.view;
import static com.quasato.apps.webd.TestData.await;
import static com.quasato.apps.webd.TestData.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DirectorySelectionDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root view of the chooser dialog fragment. It is null until openChooser runs.
     */
    private View chooser;

    private String current() {
        return ((TextView) chooser.findViewById(R.id.txtvSelectedFolder)).getText().toString();
    }

    /**
     * Finds the list row whose adapter item equals name and clicks it, which enters that folder.
     * If no row matches, it fails and reports the current path.
     */
    private void open(String name) {
        ListView list = (ListView) chooser.findViewById(R.id.directoryList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name + " in " + current());
    }

    /**
     * Depth-first search for the first EditText under view, returning null when none exists. The
     * prompt's text field is reached this way, from the window's decor view, rather than by id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens the create-folder prompt, types the name and presses OK. It returns the latest toast
     * text, which tells a new folder apart from an existing one.
     */
    private String createFolder(String name) {
        chooser.findViewById(R.id.btnCreateFolder).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(prompt.getWindow().getDecorView()).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        return ShadowToast.getTextOfLatestToast();
    }

    private void openChooser(DataViewActivity activity) {
        menu(activity, R.id.save);
        chooser = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("directory_chooser")).getView();
    }

    @Test
    public void navigateCreateConfirmAndRemember() throws Exception {
        File root = folder.newFolder("root");
        new File(root, "a").mkdir();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("CURRENT_DIRECTORY", root.getPath()).apply();
        body("e1", true, "text/plain", 10, folder.newFile("debugp_1_x.txt").getPath(), 0);
        DataViewActivity activity = view("e1", DataViewActivity.responseSide);
        openChooser(activity);
        assertEquals(root.getPath(), current());

        open("a");
        assertEquals(new File(root, "a").getPath(), current());
        // Creating "b" also enters it, so the current path becomes a/b.
        assertEquals("Success", createFolder("b"));
        assertEquals(new File(root, "a/b").getPath(), current());
        chooser.findViewById(R.id.btnNavUp).performClick();
        assertEquals(new File(root, "a").getPath(), current());
        // b already exists under a, so the second create reports that and leaves the path at a.
        assertEquals("Directory already exists", createFolder("b"));
        chooser.findViewById(R.id.button_confirm).performClick();
        // Confirm stores the shown directory, so the next chooser opens in a.
        assertEquals(new File(root, "a").getPath(), prefs.getString("CURRENT_DIRECTORY", null));

        openChooser(activity);
        assertEquals(new File(root, "a").getPath(), current());
        // Goes up one level per click; the loop ends only when nav up reaches the root path "/".
        while (!current().equals("/")) {
            chooser.findViewById(R.id.btnNavUp).performClick();
        }
        open("proc");
        open("1");
        View confirm = chooser.findViewById(R.id.button_confirm);
        // /proc/1 is a system directory where confirm is expected to be disabled, and clicking it
        // must leave the stored directory unchanged.
        assertFalse(confirm.isEnabled());
        confirm.performClick();
        assertEquals(new File(root, "a").getPath(), prefs.getString("CURRENT_DIRECTORY", null));
    }
}
