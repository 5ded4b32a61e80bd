/*
 * Robolectric tests for the body viewer activity. Each test registers a captured body with
 * TestData.body, starts DataViewActivity through view() with the same entry id and side extras
 * that MainActivity sends, and then checks one thing: what the WebView was given, the error view,
 * the properties or save dialog, or the find bar. The static helpers view and menu are shared with
 * DirectorySelectionDialogTest. Every check first waits with await until the WebView shadow
 * records a load, or until the expected view or toast appears. The tests therefore pass whether
 * content arrives at once or later.
 */
package com.quasato.apps.webd;

import static com.quasato.apps.webd.TestData.await;
import static com.quasato.apps.webd.TestData.body;
import static com.quasato.apps.webd.TestData.gzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataViewActivityTest {

    /**
     * Each test gets a fresh folder for its body files, and JUnit deletes it afterwards, so file
     * paths never carry over from one test to another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started from the Intent that MainActivity sends.
     */
    static DataViewActivity view(String id, int side) {
        // Both extras are needed: entryIdKey picks the row and sideKey picks the request or
        // response body. setup() runs create, start and resume, so the views and toolbar menu
        // exist when this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataViewActivity.class)
                .putExtra(DataViewActivity.entryIdKey, id).putExtra(DataViewActivity.sideKey, side);
        return Robolectric.buildActivity(DataViewActivity.class, intent).setup().get();
    }

    /**
     * Returns the Robolectric shadow, which records the last loadUrl and loadDataWithBaseURL calls
     * instead of rendering them.
     */
    static ShadowWebView web(DataViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.data_web_view));
    }

    static String shownText(DataViewActivity activity) {
        // Text bodies go through loadDataWithBaseURL, so its recorded data is the exact string
        // shown. The recorded load stays null until the load happens, which is why this waits
        // first.
        await(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Fires the toolbar item as a tap would and returns the item, so callers can expand its action
     * view.
     */
    static MenuItem menu(DataViewActivity activity, int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        await(() -> true);
        return toolbar.getMenu().findItem(id);
    }

    @Test
    public void gzipResponseShowsDecompressed() throws Exception {
        // The body is stored gzip-compressed, and the viewer must show the original JSON, not the
        // compressed bytes.
        File file = gzip(folder.newFile("debugp_7_data.json.gz"), "{\"a\":1}");
        body("e1", true, "application/json", 13, file.getPath(), 3);
        assertEquals("{\"a\":1}", shownText(view("e1", DataViewActivity.responseSide)));
    }

    @Test
    public void formRequestBodyShowsDecoded() throws Exception {
        File file = folder.newFile("debugp_7_form");
        Files.write(file.toPath(), "name=a%20b&x=%26".getBytes(StandardCharsets.UTF_8));
        body("e1", false, "application/x-www-form-urlencoded", 11, file.getPath(), 0);
        // "%20" decodes to a space and "%26" to "&", so "name=a%20b&x=%26" is expected as "name=a
        // b&x=&" followed by a newline.
        assertEquals("name=a b&x=&\n", shownText(view("e1", DataViewActivity.requestSide)));
    }

    @Test
    public void imageShowsFromItsFile() throws Exception {
        File file = folder.newFile("debugp_7_logo.png");
        body("e1", true, "image/png", 3, file.getPath(), 0);
        DataViewActivity activity = view("e1", DataViewActivity.responseSide);
        await(() -> web(activity).getLastLoadedUrl() != null);
        assertEquals("file://" + file.getPath(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void missingFileShowsError() {
        // The path points at a file that was never created, so loading fails and the error view
        // must appear in place of the content.
        body("e1", true, "application/json", 13, folder.getRoot() + "/gone.json", 0);
        DataViewActivity activity = view("e1", DataViewActivity.responseSide);
        TextView error = (TextView) activity.findViewById(R.id.data_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Failed to display data", error.getText().toString());
    }

    @Test
    public void propertiesShowPlainFileName() throws Exception {
        File file = gzip(folder.newFile("debugp_7_data.json.gz"), "{\"a\":1}");
        body("e1", true, "application/json", 13, file.getPath(), 3);
        DataViewActivity activity = view("e1", DataViewActivity.responseSide);
        // Waits for the body to load before opening the menu, so the properties dialog describes a
        // loaded body.
        shownText(activity);
        menu(activity, R.id.properties);
        View properties = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("data_properties")).getView();
        // The stored name "debugp_7_data.json.gz" must show as "data.json": the debugp_7_ prefix
        // and the .gz suffix are dropped.
        assertEquals("File name: data.json", ((TextView) properties.findViewById(R.id.file_name)).getText().toString());
        assertEquals("File type: application/json", ((TextView) properties.findViewById(R.id.file_type)).getText().toString());
    }

    @Test
    public void saveWritesDecompressedFileUnderGivenName() throws Exception {
        File file = gzip(folder.newFile("debugp_7_data.json.gz"), "{\"a\":1}");
        body("e1", true, "application/json", 13, file.getPath(), 3);
        File target = folder.newFolder("saved");
        // The chooser opens in the directory stored under CURRENT_DIRECTORY, so the saved file
        // lands in target.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CURRENT_DIRECTORY", target.getPath()).apply();
        DataViewActivity activity = view("e1", DataViewActivity.responseSide);
        shownText(activity);
        menu(activity, R.id.save);
        View chooser = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("directory_chooser")).getView();
        // The radio group stays hidden for this save, which leaves only the file name and the
        // directory to choose.
        assertEquals(View.GONE, chooser.findViewById(R.id.radio_group).getVisibility());
        ((EditText) chooser.findViewById(R.id.save_file_name)).setText("mine.json");
        chooser.findViewById(R.id.button_confirm).performClick();
        await(() -> "File saved".equals(ShadowToast.getTextOfLatestToast()));
        // The saved content must be the decompressed JSON under the typed name, not the gzip bytes
        // under the stored name.
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(target, "mine.json").toPath()), StandardCharsets.UTF_8));

        // A source file that is gone is a failure, in the notification too.
        file.delete();
        // A second entry points at the deleted file, and confirm is pressed without typing a name.
        body("e2", true, "application/json", 13, file.getPath(), 3);
        DataViewActivity failing = view("e2", DataViewActivity.responseSide);
        menu(failing, R.id.save);
        chooser = ((DialogFragment) failing.getFragmentManager().findFragmentByTag("directory_chooser")).getView();
        chooser.findViewById(R.id.button_confirm).performClick();
        await(() -> failing.getString(R.string.failed_to_save_file).equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notifications = (NotificationManager) failing.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification.EXTRA_TEXT is the key "android.text". Any posted notification whose text
        // begins with the same failure string as the toast satisfies the check.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence("android.text")).startsWith(failing.getString(R.string.failed_to_save_file))));
    }

    @Test
    public void findReportsMatches() throws Exception {
        File file = folder.newFile("debugp_7_data.txt");
        Files.write(file.toPath(), "abc abc".getBytes(StandardCharsets.UTF_8));
        body("e1", true, "text/plain", 10, file.getPath(), 0);
        DataViewActivity activity = view("e1", DataViewActivity.responseSide);
        shownText(activity);
        MenuItem find = menu(activity, R.id.find);
        find.expandActionView();
        View finder = find.getActionView();
        ((SearchView) finder.findViewById(R.id.search_payload)).setQuery("abc", false);
        // A non-empty query enables the next button before any search result has arrived.
        assertTrue(finder.findViewById(R.id.next).isEnabled());
        // The renderer answers the search through the listener that the provider set.
        WebView.FindListener renderer = ReflectionHelpers.getField(activity.findViewById(R.id.data_web_view), "mFindListener");
        // The match ordinal is zero-based and shown one-based: ordinal 0 of 2 matches reads "1/2".
        renderer.onFindResultReceived(0, 2, true);
        assertEquals("1/2", ((TextView) finder.findViewById(R.id.match)).getText().toString());
        renderer.onFindResultReceived(0, 0, true);
        assertEquals("0/0", ((TextView) finder.findViewById(R.id.match)).getText().toString());
        // With zero matches the counter reads "0/0" and the next button is disabled again.
        assertFalse(finder.findViewById(R.id.next).isEnabled());
    }
}
