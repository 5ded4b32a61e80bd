/*
 * Helpers shared by the tests: a content resolver for the Robolectric application, a polling wait,
 * and inserters for captured HTTP entries. entry writes an Http row and a matching Captureinfo row
 * under the same uid and entry id, so screens that join them find both. body adds one side's
 * payload columns, and gzip makes compressed fixtures for it. await must be used whenever a check
 * depends on loaders or tasks on other threads.
 */
package com.quasato.apps.webd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;

import com.quasato.apps.webd.provider.ProviderContract;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * Captured entries put in through the provider, the way the capture engine does, and a wait for
 * the app's background work.
 */
public class TestData {

    /**
     * Every insert goes through the app's own provider, so its URI matching and column handling
     * apply as they would for real data.
     */
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Runs the main looper until the condition holds; loaders and tasks work on other threads.
     */
    static void await(BooleanSupplier condition) {
        // The 10-second deadline bounds each wait.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs whatever the background threads have posted to the main thread before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep leaves other threads time to finish work before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so reaching here ends the test.
        fail("condition not met in time");
    }

    /**
     * An Http row and its Captureinfo row: a GET of path on example.com answered with 200 and a
     * response of the given type, stored at responsePath (may be null).
     */
    static void entry(int uid, String id, String path, int type, long size, String responsePath) {
        ContentValues http = new ContentValues();
        http.put("app_uid", uid);
        http.put("entry_id", id);
        http.put("request_method", "GET");
        http.put("domain", "example.com");
        http.put("path", path);
        http.put("status", "200");
        http.put("content_type", "application/json");
        http.put("type", type);
        http.put("total_time", 250000000L);
        http.put("size", size);
        http.put("request_size", 10);
        http.put("request_time", 5);
        // The request and response sizes add up to size: request_size is 10, so size 1000 gives a
        // 990-byte response.
        http.put("response_size", size - 10);
        http.put("response_time", 0);
        resolver().insert(ProviderContract.HttpContract.CONTENT_URI, http);

        ContentValues info = new ContentValues();
        info.put("app_uid", uid);
        info.put("entry_id", id);
        info.put("is_secured", 0);
        info.put("remote_address", "127.0.0.1");
        // Fixed headers give query, cookie and Set-Cookie parsing something to find; the query
        // decodes to id=1 and name "a b".
        info.put("request_headers", "GET " + path + "?id=1&name=a%20b HTTP/1.1\r\nHost: example.com\r\n"
                + "Cookie: a=1; b=2\r\n");
        info.put("response_headers", "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                + "Set-Cookie: s=1\r\n");
        info.put("server_data_type", "application/json");
        // The response's content type code is the same type passed in for the Http row.
        info.put("server_data_contenttype_code", type);
        // A null path is stored as given, for entries with no saved response body.
        info.put("server_data_resource_path", responsePath);
        info.put("server_data_compression_code", 0);
        info.put("download_size", size - 10);
        info.put("error_code", 0);
        resolver().insert(ProviderContract.CaptureInfoContract.CONTENT_URI, info);
    }

    /**
     * A Captureinfo row holding one side's body: its data type, content type code, file and
     * compression code.
     */
    public static void body(String id, boolean response, String type, int code, String path, int compression) {
        // The flag picks the column prefix: true writes the server_ (response) columns, false the
        // client_ (request) ones.
        String side = response ? "server_" : "client_";
        ContentValues info = new ContentValues();
        // The uid is fixed, unlike in entry, so callers of body give only the entry id.
        info.put("app_uid", 10001);
        info.put("entry_id", id);
        info.put("is_secured", 0);
        info.put(side + "data_type", type);
        info.put(side + "data_contenttype_code", code);
        info.put(side + "data_resource_path", path);
        info.put(side + "data_compression_code", compression);
        resolver().insert(ProviderContract.CaptureInfoContract.CONTENT_URI, info);
    }

    /**
     * The stream is closed before returning, which writes the gzip trailer; the same file is
     * returned so calls can be chained.
     */
    public static File gzip(File file, String text) throws IOException {
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
