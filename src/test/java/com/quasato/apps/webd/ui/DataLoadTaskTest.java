/*
 * Unit tests for DataLoadTask's decision between text, file and error for one captured body. Each
 * case builds a parameter bundle and runs the background step and delivery directly on the test
 * thread. The listener records which callback fired as one prefixed string, so each assertion
 * covers both the route and the content. The file and image cases also check the task's side
 * effects on disk and on the provider row.
 */
package com.quasato.apps.webd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import com.quasato.apps.webd.TestData;
import com.quasato.apps.webd.provider.ProviderContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataLoadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the task's work for one body and returns what reached the listener.
     */
    private String load(int code, String type, File file, int compression) {
        // Each callback appends a tag ("file:", "text:", "error:"), so a mismatched route shows up
        // in the compared string.
        final StringBuilder result = new StringBuilder();
        DataLoadTask task = new DataLoadTask(new DataLoadTask.DataResultListener() {
            @Override
            public void onFileResult(String filePath, String entryId, int compressionCode) {
                result.append("file:").append(filePath);
            }

            @Override
            public void onTextResult(String text, String mimeType, String entryId) {
                result.append("text:").append(mimeType).append(':').append(text);
            }

            @Override
            public void onError(String errorMessage, String filePath, String entryId) {
                result.append("error:").append(errorMessage);
            }
        }, RuntimeEnvironment.getApplication());
        Bundle params = new Bundle();
        params.putInt(DataLoadTask.contentTypeCodeKey, code);
        params.putString(DataLoadTask.contentTypeKey, type);
        params.putString(DataLoadTask.resourcePathKey, file.getPath());
        params.putInt(DataLoadTask.compressionCodeKey, compression);
        params.putString(DataLoadTask.entryIdKey, "e1");
        params.putBoolean(DataLoadTask.isResponseKey, true);
        // runInBackground is called directly and its result handed to deliverResult, so no
        // executor or looper is involved.
        task.deliverResult(task.runInBackground(params));
        return result.toString();
    }

    private File plain(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File gzip(String name, String text) throws Exception {
        return TestData.gzip(folder.newFile(name), text);
    }

    @Test
    public void typeCodesAndCharsets() throws Exception {
        File file = plain("body", "x");
        // An uncompressed text body comes back with a trailing newline; type code 13 with JSON
        // reports mime "json".
        assertEquals("text:json:x\n", load(13, "application/json", file, 0));
        assertEquals("text:css:x\n", load(1, "text/css", file, 1));
        // Code 14 with a text/ type is shown as text with a null mime; a non-text type under code
        // 14 gives an error naming it.
        assertEquals("text:null:x\n", load(14, "text/x; charset=utf-8", file, 0));
        assertEquals("error:Cannot display data of type application/octet-stream",
                load(14, "application/octet-stream", file, 0));
    }

    @Test
    public void compressedTextAndImages() throws Exception {
        // Gzipped text (compression 3) is decoded into memory and has no trailing newline, unlike
        // the plain file case.
        assertEquals("text:json:{\"a\":1}", load(13, "application/json", gzip("b.json.gz", "{\"a\":1}"), 3));

        // Images are unpacked to a file: the prefixed name loses its .gz, the compressed file is
        // deleted, and the listener gets the new path.
        File image = gzip("debugp_1_logo.png.gz", "PNG");
        // The Captureinfo row must exist first, because the task updates it to point at the
        // unpacked file.
        TestData.body("e1", true, "image/png", 3, image.getPath(), 3);
        File unpacked = new File(folder.getRoot(), "debugp_1_logo.png");
        assertEquals("file:" + unpacked.getPath(), load(3, "image/png", image, 3));
        assertFalse(image.exists());
        assertEquals("PNG", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderContract.CaptureInfoContract.buildEntryUri("e1"),
                new String[]{"server_data_resource_path", "server_data_compression_code"}, null, null, null);
        assertTrue(c.moveToFirst());
        // After unpacking, the row holds the new path and compression code 0, so later loads skip
        // decompression.
        assertEquals(unpacked.getPath(), c.getString(0));
        assertEquals(0, c.getInt(1));
        c.close();

        // An uncompressed image is shown from the stored file.
        assertEquals("file:" + unpacked.getPath(), load(3, "image/png", unpacked, 0));
    }

    @Test
    public void formBodiesAreDecoded() throws Exception {
        String form = "application/x-www-form-urlencoded";
        // Form bodies are percent-decoded: %20 becomes a space and %C3%A9 the UTF-8 é.
        assertEquals("text:null:a=1 2&b=é\n", load(11, form, plain("f", "a=1%202&b=%C3%A9"), 0));
        assertEquals("text:null:a=1 2", load(11, form, gzip("f.gz", "a=1%202"), 3));
        // A malformed escape leaves the text as it was instead of failing.
        assertEquals("text:null:a=%\n", load(11, form, plain("bad", "a=%"), 0));
        // With a charset parameter the type no longer matches exactly, so the body is shown
        // undecoded.
        assertEquals("text:null:a=1%202\n", load(11, form + "; charset=utf-8", plain("p", "a=1%202"), 0));
    }

    @Test
    public void missingFilesGiveErrors() throws Exception {
        File gone = new File(folder.getRoot(), "gone.png.gz");
        // A missing file or a null content type gives the same generic error when there is no
        // compression.
        assertEquals("error:Failed to display data", load(13, "application/json", gone, 0));
        assertEquals("error:Failed to display data", load(13, null, plain("untyped", "x"), 0));
        // The image route's message ends with a space, kept in the expected text.
        assertEquals("error:Failed to decompress file ", load(3, "image/png", gone, 3));
        // Compressed text that can't be read gives its own decompression message.
        assertEquals("error:Error decompressing data", load(13, "application/json", gone, 3));
    }
}
