/*
 * Tests the content provider through a ContentResolver. It covers insert, query, update and delete
 * on each table, the entry and app URIs that insert returns, rows surviving a fresh Provider
 * instance, the summing of byte counts and the handling of unknown URIs. values, count and read
 * are small helpers that build ContentValues and run counting or single-value queries.
 */
package com.quasato.apps.webd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quasato.apps.webd.provider.Provider;
import com.quasato.apps.webd.provider.ProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver resolver =
            Robolectric.setupActivity(MainActivity.class).getContentResolver();

    /**
     * Takes alternating column names and values and stores every value in its String form. An odd
     * number of arguments throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    /**
     * A null column queries the whole URI; otherwise it filters with "column=?" bound to value.
     * The cursor is closed before the row count is returned.
     */
    private int count(Uri uri, String column, String value) {
        Cursor c = resolver.query(uri, null, column == null ? null : column + "=?",
                column == null ? null : new String[]{value}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Returns one column of the first row, and fails the test when the URI matches no row.
     */
    private String read(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[]{column}, null, null, null);
        assertTrue(c.moveToFirst());
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test
    public void eachTableTakesInsertQueryUpdateAndDelete() {
        Uri http = resolver.insert(ProviderContract.HttpContract.CONTENT_URI,
                values("app_uid", 10001, "entry_id", "e1", "path", "/a", "status", "200"));
        // Insert returns the entry URI built from entry_id, not from a row id.
        assertEquals(ProviderContract.HttpContract.buildEntryUri("e1"), http);
        resolver.insert(ProviderContract.HttpContract.CONTENT_URI,
                values("app_uid", 10002, "entry_id", "e2", "path", "/b", "status", "404"));
        assertEquals(2, count(ProviderContract.HttpContract.CONTENT_URI, null, null));
        assertEquals(1, count(ProviderContract.HttpContract.CONTENT_URI, "status", "404"));
        assertEquals("/a", read(http, "path"));
        assertEquals(1, resolver.update(http, values("status", "Failed"), null, null));
        assertEquals("Failed", read(http, "status"));
        // An update by selection on the table URI changes only the matching row: the 404 becomes
        // 301.
        assertEquals(1, resolver.update(ProviderContract.HttpContract.CONTENT_URI, values("status", "301"),
                "status=?", new String[]{"404"}));
        assertEquals(1, count(ProviderContract.HttpContract.CONTENT_URI, "status", "301"));

        Uri info = resolver.insert(ProviderContract.CaptureInfoContract.CONTENT_URI,
                values("app_uid", 10001, "entry_id", "e1", "is_secured", 0));
        assertEquals(1, resolver.update(info, values("latency", 7), null, null));
        assertEquals("7", read(info, "latency"));

        Uri connection = resolver.insert(ProviderContract.ConnectionsContract.CONTENT_URI,
                values("entry_id", "c1"));
        // The URI returned for a connection insert matches exactly the inserted row.
        assertEquals(1, count(connection, null, null));
        assertEquals(1, resolver.update(connection, values("entry_id", "c1"), null, null));

        Uri uid = resolver.insert(ProviderContract.UidsContract.CONTENT_URI,
                values("entry_id", "u1", "app_uid", 10001));
        resolver.insert(ProviderContract.UidsContract.CONTENT_URI, values("entry_id", "u2", "app_uid", 10001));
        // A second row with the same app_uid adds no row, so the uids table holds one row per
        // app_uid.
        assertEquals(1, count(ProviderContract.UidsContract.CONTENT_URI, null, null));
        assertEquals("10001", read(uid, "app_uid"));
        assertEquals(1, resolver.update(uid, values("app_uid", 10003), null, null));
        assertEquals("10003", read(uid, "app_uid"));

        // Entry deletes take the uri that insert returned; table deletes take the selection.
        assertEquals(1, resolver.delete(http, null, null));
        assertEquals(1, count(ProviderContract.HttpContract.CONTENT_URI, "entry_id", "e2"));
        assertEquals(1, resolver.delete(ProviderContract.HttpContract.CONTENT_URI, "status=?", new String[]{"301"}));
        assertEquals(1, resolver.delete(info, null, null));
        assertEquals(1, resolver.delete(ProviderContract.ConnectionsContract.CONTENT_URI, null, null));
        assertEquals(1, resolver.delete(uid, null, null));
        resolver.insert(ProviderContract.AppStatsContract.CONTENT_URI, values("app_uid", 5));
        resolver.insert(ProviderContract.AppStatsContract.CONTENT_URI, values("app_uid", 6));
        // AppStats rows are addressed by app_uid: deleting app 6 leaves app 5 for the table-wide
        // delete.
        assertEquals(1, resolver.delete(ProviderContract.AppStatsContract.buildAppUri("6"), null, null));
        assertEquals(1, resolver.delete(ProviderContract.AppStatsContract.CONTENT_URI, null, null));
        // After the deletes every table must be empty, which shows that no delete left a row
        // behind.
        for (Uri table : new Uri[]{ProviderContract.HttpContract.CONTENT_URI,
                ProviderContract.CaptureInfoContract.CONTENT_URI, ProviderContract.ConnectionsContract.CONTENT_URI,
                ProviderContract.UidsContract.CONTENT_URI, ProviderContract.AppStatsContract.CONTENT_URI}) {
            assertEquals(0, count(table, null, null));
        }
    }

    @Test
    public void rowsOutliveTheProcess() {
        resolver.insert(ProviderContract.HttpContract.CONTENT_URI, values("app_uid", 10001, "entry_id", "e1"));
        // A new Provider instance querying the same table still sees the row, so rows are stored
        // outside the provider object.
        Provider restarted = Robolectric.buildContentProvider(Provider.class).create().get();
        Cursor c = restarted.query(ProviderContract.HttpContract.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void byteCountUpdatesAddUp() {
        Uri stats = resolver.insert(ProviderContract.AppStatsContract.CONTENT_URI,
                values("app_uid", 10001, "bytes_transfered", 100));
        assertEquals(ProviderContract.AppStatsContract.buildAppUri("10001"), stats);
        // An update of bytes_transfered adds to the stored value: 100 plus 40 reads back as 140.
        resolver.update(stats, values("bytes_transfered", 40), null, null);
        assertEquals("140", read(stats, "bytes_transfered"));
        // A reset to 0 skips the trigger and is written as given.
        resolver.update(stats, values("bytes_transfered", 0), null, null);
        assertEquals("0", read(stats, "bytes_transfered"));
    }

    @Test
    public void typesAndUnknownUris() {
        // getType gives a dir type for table URIs and an item type for entry URIs.
        assertEquals("vnd.android.cursor.dir/vnd.aus.http_s_s",
                resolver.getType(ProviderContract.HttpContract.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.aus.captureinfo",
                resolver.getType(ProviderContract.CaptureInfoContract.buildEntryUri("e1")));
        Uri unknown = ProviderContract.BASE_URI.buildUpon().appendPath("other").build();
        // A query of an unknown URI, an insert into an entry URI and a delete of an unknown URI
        // all throw UnsupportedOperationException.
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown uri");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.insert(ProviderContract.HttpContract.buildEntryUri("e1"), values("entry_id", "x"));
            fail("insert into an entry uri");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail("delete of an unknown uri");
        } catch (UnsupportedOperationException expected) {
        }
        // An update of an unknown URI does not throw; it reports that no rows changed.
        assertFalse(resolver.update(unknown, values("a", 1), null, null) > 0);
    }
}
