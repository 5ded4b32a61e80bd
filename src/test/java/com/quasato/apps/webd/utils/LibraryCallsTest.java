/*
 * Unit tests for helpers in the utils package: the bandwidth limiter, file decompression,
 * media-type lookup, URL and header parsing, and display formatting. Each test calls the static or
 * instance API directly and pins exact outputs, so a changed format or code mapping fails here
 * first. Compressed fixtures come from Commons Compress output streams, except Brotli, which is
 * copied from a test resource.
 */
package com.quasato.apps.webd.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One short JSON text is the expected output of every decompression case.
     */
    private static final String TEXT = "{\"user\":\"brotli\",\"ok\":true}";

    @Test
    public void disabledLimiterPassesBytesStraightThrough() throws Exception {
        // A 1 MiB write through a limiter that was never enabled must finish within a second and
        // arrive unchanged.
        byte[] data = new byte[1 << 20];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        long start = System.currentTimeMillis();
        new BandwidthLimiter(80_000).wrapStream(sink).write(data);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertArrayEquals(data, sink.toByteArray());
    }

    @Test
    public void enabledLimiterKeepsOrderAndRate() throws Exception {
        byte[] data = new byte[8000];
        new Random(2).nextBytes(data);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // With the limiter enabled, 8000 bytes at 10,000 bytes a second need at least 0.8 s, which
        // the 800 ms check relies on.
        BandwidthLimiter limiter = new BandwidthLimiter(80_000); // 10,000 bytes a second
        limiter.enable();
        OutputStream out = limiter.wrapStream(sink);
        long start = System.currentTimeMillis();
        // The single-byte and offset write forms together cover all 8000 bytes (1 + 2999 + 5000)
        // in order.
        out.write(data[0]);
        out.write(data, 1, 2999);
        out.write(data, 3000, 5000);
        out.flush();
        assertTrue(System.currentTimeMillis() - start >= 800);
        assertArrayEquals(data, sink.toByteArray());
    }

    private File compressed(String name, OutputStreamFactory factory) throws Exception {
        File file = folder.newFile(name);
        try (OutputStream out = factory.wrap(new FileOutputStream(file))) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Lets a compressor stream constructor be passed as a method reference when building fixtures.
     */
    interface OutputStreamFactory {
        OutputStream wrap(OutputStream out) throws Exception;
    }

    /**
     * Brotli input comes from a stored resource, copied into the temporary folder so
     * decompressToFile can write beside it.
     */
    private File brotli() throws Exception {
        File file = new File(folder.getRoot(), "body.json.br");
        try (InputStream in = getClass().getResourceAsStream("/body.json.br")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static String bytes(int format, File file) {
        return new String(FileDecompressor.decompressToBytes(format, file.getPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void decompressesEachFormatToBytes() throws Exception {
        // Format codes as used here: 3 gzip, 2 deflate, 4 bzip2, 5 brotli, 6 lzma.
        assertEquals(TEXT, bytes(3, compressed("a.gz", GzipCompressorOutputStream::new)));
        assertEquals(TEXT, bytes(2, compressed("a.deflate", DeflateCompressorOutputStream::new)));
        assertEquals(TEXT, bytes(4, compressed("a.bz2", BZip2CompressorOutputStream::new)));
        assertEquals(TEXT, bytes(5, brotli()));
        assertEquals(TEXT, bytes(6, compressed("a.lzma", LZMACompressorOutputStream::new)));
        // An unknown format code or a missing file gives null rather than throwing.
        assertNull(FileDecompressor.decompressToBytes(9, brotli().getPath()));
        assertNull(FileDecompressor.decompressToBytes(3, new File(folder.getRoot(), "gone.gz").getPath()));
    }

    @Test
    public void decompressesToFileBesideSource() throws Exception {
        // The output goes beside the source with the compression suffix removed, and the source is
        // deleted.
        File gz = compressed("debugp_1_a.json.gz", GzipCompressorOutputStream::new);
        String out = FileDecompressor.decompressToFile(3, gz.getPath());
        assertEquals(new File(folder.getRoot(), "debugp_1_a.json").getPath(), out);
        assertFalse(gz.exists());
        assertEquals(TEXT, new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8));

        // The .br suffix is removed the same way.
        assertEquals(new File(folder.getRoot(), "body.json").getPath(),
                FileDecompressor.decompressToFile(5, brotli().getPath()));

        // Without a compression suffix the file is decoded in place and kept.
        File deflated = compressed("debugp_2_b", DeflateCompressorOutputStream::new);
        // Without a suffix the same path is returned and its contents replaced by the decoded
        // data.
        assertEquals(deflated.getPath(), FileDecompressor.decompressToFile(2, deflated.getPath()));
        assertEquals(TEXT, new String(Files.readAllBytes(deflated.toPath()), StandardCharsets.UTF_8));

        assertNull(FileDecompressor.decompressToFile(3, new File(folder.getRoot(), "gone.gz").getPath()));

        // A truncated file is kept and nothing is written beside it.
        File cut = compressed("debugp_3_c.json.gz", GzipCompressorOutputStream::new);
        // Removing the last 12 bytes cuts off the 8-byte gzip trailer and part of the compressed
        // data, so decoding fails partway.
        byte[] whole = Files.readAllBytes(cut.toPath());
        Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length - 12));
        // On failure the result is null, the source is kept and no partial output file remains.
        assertNull(FileDecompressor.decompressToFile(3, cut.getPath()));
        assertTrue(cut.exists());
        assertFalse(new File(folder.getRoot(), "debugp_3_c.json").exists());
    }

    @Test
    public void mediaTypesFromMimeThenExtension() {
        assertEquals(1, MimeTypes.getMediaType("text/css", null));
        assertEquals(2, MimeTypes.getMediaType("application/xhtml+xml", null));
        // The MIME type wins over the extension: image/svg+xml gives 3 even with a video
        // extension.
        assertEquals(3, MimeTypes.getMediaType("image/svg+xml", ".mp4"));
        assertEquals(8, MimeTypes.getMediaType("text/javascript", null));
        assertEquals(10, MimeTypes.getMediaType("text/plain", null));
        assertEquals(11, MimeTypes.getMediaType("application/x-www-form-urlencoded", null));
        assertEquals(12, MimeTypes.getMediaType("text/csv", null));
        // A generic or null MIME type falls back to the extension, and the extension match ignores
        // case (".M4V" gives 5).
        assertEquals(5, MimeTypes.getMediaType("application/octet-stream", ".mp4"));
        assertEquals(5, MimeTypes.getMediaType(null, ".M4V"));
        assertEquals(6, MimeTypes.getMediaType(null, ".woff2"));
        assertEquals(4, MimeTypes.getMediaType(null, ".MP3"));
        assertEquals(3, MimeTypes.getMediaType(null, ".jpg"));
        // An extension without its leading dot doesn't match, so the result is the fallback 14,
        // the same as with no input.
        assertEquals(14, MimeTypes.getMediaType(null, "mp4"));
        assertEquals(14, MimeTypes.getMediaType(null, null));
    }

    @Test
    public void urlQueriesAndPaths() {
        assertEquals("x=1 2", UrlUtils.decodeQuery("/a?x=1%202"));
        assertNull(UrlUtils.decodeQuery("/a"));
        // A malformed escape makes decodeQuery return null, whereas form bodies keep such text.
        assertNull(UrlUtils.decodeQuery("/a?x=%"));
        // Scheme, host, query, fragment and the leading slash are removed; ";" parameters are
        // dropped too.
        assertEquals("a/b", UrlUtils.extractPath("http://example.com/a/b?x=1#top", "example.com"));
        assertEquals("a", UrlUtils.extractPath("/a;jsessionid=1", "example.com"));
        // The root path stays "/" whether it has a slash, no slash, or a query.
        assertEquals("/", UrlUtils.extractPath("https://example.com/", "example.com"));
        assertEquals("/", UrlUtils.extractPath("https://example.com", "example.com"));
        assertEquals("/", UrlUtils.extractPath("https://example.com/?x=1", "example.com"));
        // The host is removed along with the port even when it differs from the host passed in.
        assertEquals("a/b", UrlUtils.extractPath("http://example.com:8080/a/b", "192.0.2.1"));
        // With a null host the input comes back unchanged, query included.
        assertEquals("/a?x", UrlUtils.extractPath("/a?x", null));
    }

    @Test
    public void headerValues() {
        // Header names are matched ignoring case ("HOST" is found as "host"), and an absent header
        // gives null.
        String headers = "GET / HTTP/1.1\r\nHOST: h:8080\r\nAccept: */*\r\n";
        assertEquals("h:8080", HeaderParser.findHeaderValue("host", headers));
        assertEquals("*/*", HeaderParser.findHeaderValue("Accept", headers));
        assertNull(HeaderParser.findHeaderValue("cookie", headers));
    }

    @Test
    public void byteCountsAndDurations() {
        // Below 1024 bytes the count has no space or decimal; 1536 is 1.5 KiB in binary units, and
        // with SI units 1536/1000 = 1.536 shows as "1.5 kB".
        assertEquals("512B", DisplayUtils.formatByteCount(512, false));
        assertEquals("1.5 KiB", DisplayUtils.formatByteCount(1536, false));
        assertEquals("1.5 kB", DisplayUtils.formatByteCount(1536, true));
        assertEquals("2.0 MB", DisplayUtils.formatByteCount(2_000_000, true));
        // Zero shows as "-", values below 1000 as ms, and an exact second as "1s".
        assertEquals("-", DisplayUtils.formatDuration(0));
        assertEquals("999ms", DisplayUtils.formatDuration(999));
        assertEquals("1s", DisplayUtils.formatDuration(1000));
        // Other values up to a minute show seconds to two places; 59,999 ms rounds up to "60.00s".
        assertEquals("1.50s", DisplayUtils.formatDuration(1500));
        assertEquals("60.00s", DisplayUtils.formatDuration(59_999));
        // From a minute up, only whole units are kept: 90,000 ms is "1m" and 5,400,000 ms (1.5
        // hours) is "1h".
        assertEquals("1m", DisplayUtils.formatDuration(90_000));
        assertEquals("1h", DisplayUtils.formatDuration(5_400_000));
    }
}
