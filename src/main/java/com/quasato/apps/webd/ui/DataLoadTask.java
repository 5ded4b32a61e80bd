/*
 * Loads a captured request or response body from disk on a background thread and hands it to a
 * DataResultListener on the main thread. The caller passes one Bundle filled under the static key
 * names. runInBackground reads that Bundle, and buildResult uses the content type code and
 * compression code to choose text, a file path or an error. deliverResult then turns that choice
 * into a single listener callback. For type codes 3 and 6, compressed data is decompressed to a
 * file, and decompressAndStore writes the new path and an uncompressed code back through the
 * content resolver, so later loads read that file directly.
 */
package com.quasato.apps.webd.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.utils.FileDecompressor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * An asyncTask to load data files from disk.
 *
 */

public class DataLoadTask extends AsyncTask {
    /**
     * Bundle keys the caller must use when filling the single Bundle passed to execute;
     * runInBackground reads each value back under the same key.
     */
    public static String contentTypeKey = "content_type";
    public static String contentTypeCodeKey = "content_type_code";
    public static String resourcePathKey = "resource_path";
    public static String compressionCodeKey = "compression_code";
    public static String entryIdKey = "entry_id";
    public static String isResponseKey = "is_response";
    String TAG = "DataTask";
    Context mContext;
    /**
     * No-op default listener; the constructor replaces it, and deliverResult skips callbacks only
     * when null was passed.
     */
    DataResultListener listener = new DataResultListener() {
        @Override
        public void onTextResult(String text, String mimeType, String entryId) {
        }

        @Override
        public void onFileResult(String filePath, String entryId, int compressionCode) {
        }

        @Override
        public void onError(String errorMessage, String filePath, String entryId) {
        }
    };
    String decompressFailedMessage = "Failed to decompress file";

    public DataLoadTask(DataResultListener listener, Context context) {
        this.listener = listener;
        this.mContext = context;
    }

    /**
     * Chooses how one stored body is shown. Codes 1, 2, 8, 9 and 13 set a short syntax name for
     * text output, while 3, 6 and 10 to 12 leave it null. Any other code continues only if the raw
     * content type contains charset=. So code 5 with text/plain; charset=utf-8 is read as text
     * with a null name, while code 5 with image/png returns an error at once.
     */
    private DataResult buildResult(int contentTypeCode, String contentType, String filePath, int compressionCode, String entryId, boolean isResponse) {

        String convertedContentType = null;
        DataResult dataResult = null;
        boolean isZip;


        switch (contentTypeCode) {
            case 1:
                convertedContentType = "css";
                break;
            case 2:
                convertedContentType = "html";
                break;
            case 3:
            case 6:
                break;
            case 8:
                convertedContentType = "javascript";
                break;
            case 9:
                convertedContentType = "xml";
                break;
            case 10:
                convertedContentType = null;
                break;
            case 11:
                convertedContentType = null;
                break;
            case 12:
                convertedContentType = null;
                break;
            case 13:
                convertedContentType = "json";
                break;
            default:
                if (contentType == null || !contentType.toLowerCase(Locale.US).contains("charset=")) {
                    dataResult = new DataResult("Cannot display data of type " + contentType, entryId, filePath, null, null, -1);
                    return dataResult;
                }
        }
        /*
        Order at which file should be loaded matters we need to
        know if we are going to load bytes, if we can load a compressed file or whatever
        */

        isZip = compressionCode > 1;
        // Compression codes of 1 or less count as uncompressed. The form-encoding test needs the
        // whole trimmed type to match, so a value with a charset parameter appended is not
        // URL-decoded.
        boolean isX_www_form_urlencoded = contentType.trim().equalsIgnoreCase("application/x-www-form-urlencoded");
        // Compressed data of type codes 3 and 6 is decompressed to a file and returned as a path.
        if ((isZip && contentTypeCode == 3) || (isZip && contentTypeCode == 6)) {
            // On success the entry row now points at the decompressed file, so the next load of
            // this entry sees an uncompressed code.
            String diskFilePath = decompressAndStore(filePath, compressionCode, isResponse, entryId);

            if (diskFilePath != null) {
                // The content type code goes into the compressionCode slot, which deliverResult
                // forwards to onFileResult.
                dataResult = new DataResult(null, entryId, diskFilePath, null, null, contentTypeCode);
            } else {
                dataResult = new DataResult("Failed to decompress file ", entryId, filePath, null, null, -1);
            }

        } else if (isZip && contentTypeCode != 3) {
            // Every other compressed type is decompressed in memory and turned into a String with
            // the platform default charset.
            byte[] decompressedBytes = FileDecompressor.decompressToBytes(compressionCode, filePath);
            String rawPayLoad;

            if (decompressedBytes != null) {
                rawPayLoad = new String(decompressedBytes);

                if (isX_www_form_urlencoded) {
                    // URLDecoder turns plus signs into spaces and percent escapes into characters;
                    // a malformed escape throws, and the undecoded text is shown instead.
                    try {
                        String decodedPayLoad = URLDecoder.decode(rawPayLoad, "UTF-8");
                        dataResult = new DataResult(null, entryId, null, decodedPayLoad, convertedContentType, -1);

                    } catch (Exception e) {
                        dataResult = new DataResult(null, entryId, null, rawPayLoad, convertedContentType, -1);
                    }
                } else {
                    dataResult = new DataResult(null, entryId, null, rawPayLoad, convertedContentType, -1);

                }
            } else {
                dataResult = new DataResult("Error decompressing data", entryId, filePath, null, null, -1);
            }
        } else if (contentTypeCode != 3) {
            // Uncompressed data other than code 3 is read as text; a null result means the file
            // was missing or unreadable.
            String rawPayLoad = readFile(filePath);

            if (rawPayLoad != null) {

                if (isX_www_form_urlencoded) {
                    try {
                        String decodedPayLoad = URLDecoder.decode(rawPayLoad, "UTF-8");
                        dataResult = new DataResult(null, entryId, null, decodedPayLoad, convertedContentType, -1);
                    } catch (Exception e) {
                        dataResult = new DataResult(null, entryId, null, rawPayLoad, convertedContentType, -1);
                    }
                } else {
                    dataResult = new DataResult(null, entryId, null, rawPayLoad, convertedContentType, -1);

                }
            } else {
                dataResult = new DataResult("Failed to display data", entryId, filePath, null, null, -1);
            }
        } else {
            // An uncompressed image is shown from its stored path.
            dataResult = new DataResult(null, entryId, filePath, null, null, -1);
        }
        return dataResult;

    }

    /**
     * Decompresses to a file and records the result on the entry: the new path only when it
     * differs, plus compression code COMPRESSION_NONE. Responses use the server_ columns and
     * requests the client_ columns.
     */
    public String decompressAndStore(String filePath, int compressionCode, boolean isResponse, String entryId) {

        // When FileDecompressor returns null, the provider row is left untouched and null goes
        // back to buildResult.
        String decompressedTextPath = FileDecompressor.decompressToFile(compressionCode, filePath);

        if (decompressedTextPath != null) {

            ContentValues cv = new ContentValues();

            if (isResponse) {
                // Only a changed path is written, but the compression code is reset in both cases
                // so the row no longer calls for decompression.
                if (!decompressedTextPath.equals(filePath)) {
                    cv.put("server_data_resource_path",
                            decompressedTextPath);
                }
                cv.put("server_data_compression_code", ProviderContract.COMPRESSION_NONE);
            } else {
                if (!decompressedTextPath.equals(filePath)) {
                    cv.put("client_data_resource_path",
                            decompressedTextPath);
                }
                cv.put("client_data_compression_code", ProviderContract.COMPRESSION_NONE);
            }
            mContext.getContentResolver().update(ProviderContract.CaptureInfoContract.buildEntryUri(entryId),
                    cv, null, null);
            return decompressedTextPath;
        }
        return null;
    }

    /**
     * Reads the whole file line by line and appends a newline after each line, so a file that ends
     * without one gains a trailing newline and CRLF endings become LF. Returns null when the file
     * cannot be opened or when any read fails, even part way through.
     */
    public String readFile(String filePath) {
        String rawPayload = null;
        BufferedReader bufferedReader = null;

        try {

            FileInputStream fileInputStream = new FileInputStream(filePath);
            StringBuilder stringBuilder = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            rawPayload = stringBuilder.toString();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        // Closed outside the try so that a reader opened before a failure is still released.
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return rawPayload;
    }

    /**
     * Only the first bundle is read, and any exception while building the result yields an error
     * result.
     */
    protected DataResult runInBackground(Bundle... params) {

        DataResult dataResult = null;
        Bundle parameters = params[0];

        // A null first bundle produces a null result.
        if (parameters != null) {
            try {
                // Missing integer and boolean keys read as 0 and false, and missing strings read
                // as null.
                int contentTypeCode = parameters.getInt(contentTypeCodeKey);
                String contentType = parameters.getString(contentTypeKey);
                String resourcePath = parameters.getString(resourcePathKey);
                int compressionCode = parameters.getInt(compressionCodeKey);
                String entryId = parameters.getString(entryIdKey);
                boolean isResponse = parameters.getBoolean(isResponseKey);

                // Any runtime failure inside buildResult or its file and provider calls is caught
                // and becomes the generic failure result below.
                dataResult = buildResult(contentTypeCode, contentType, resourcePath, compressionCode, entryId, isResponse);

            } catch (Exception e) {
                dataResult = new DataResult("Failed to display data", parameters.getString(entryIdKey),
                        parameters.getString(resourcePathKey), null, null, -1);
            }
        }

        return dataResult;
    }

    /**
     * One callback runs: an error message wins over text, and text wins over a file path. A result
     * with neither an error nor text is therefore reported as a file.
     */
    protected void deliverResult(DataResult result) {
        if (this.listener != null) {
            if (result.errorMessage != null) {
                this.listener.onError(result.errorMessage, result.filePath, result.entryId);

            } else if (result.textContent != null) {
                this.listener.onTextResult(result.textContent, result.mimeType, result.entryId);

            } else {
                this.listener.onFileResult(result.filePath,
                        result.entryId, result.compressionCode);
            }
        }
    }

    /**
     * The raw AsyncTask passes its varargs as Object[]; the cast assumes execute was called with
     * Bundle arguments.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground((Bundle[]) params);
    }

    /**
     * Runs on the main thread, so listener callbacks may touch views.
     */
    @Override
    protected void onPostExecute(Object result) {
        deliverResult((DataResult) result);
    }


    public interface DataResultListener {
        public void onFileResult(String filePath, String entryId, int compressionCode);

        public void onTextResult(String text, String mimeType, String entryId);

        public void onError(String errorMessage, String filePath, String entryId);
    }

    /**
     * Carries one outcome. Whichever of errorMessage and textContent is non-null decides the
     * callback, and compressionCode is -1 except for decompressed files.
     */
    public class DataResult {
        public String entryId = null;
        String errorMessage = null;
        String textContent = null;
        String filePath = null;
        String mimeType = null;
        int compressionCode;

        /**
         * Parameter order differs from the listener methods: error message first, then entry id,
         * file path, text, mime type and code.
         */
        public DataResult(String errorMessage, String entryId, String filePath, String textContent, String mimeType, int compressionCode) {
            this.entryId = entryId;
            this.errorMessage = errorMessage;
            this.textContent = textContent;
            this.filePath = filePath;
            this.mimeType = mimeType;
            this.compressionCode = compressionCode;
        }
    }


}
