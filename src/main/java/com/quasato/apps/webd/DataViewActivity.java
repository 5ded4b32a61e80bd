package com.quasato.apps.webd;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.ui.DataLoadTask;
import com.quasato.apps.webd.ui.DataPropertiesDialog;
import com.quasato.apps.webd.ui.DirectorySelectionDialog;
import com.quasato.apps.webd.ui.FindInPageProvider;
import com.quasato.apps.webd.ui.SaveFileTask;
import com.quasato.apps.webd.utils.DisplayUtils;

import java.io.File;

/**
 * Shows the request body or the response content of one entry.
 */
public class DataViewActivity extends AppCompatActivity implements DataLoadTask.DataResultListener,
        DirectorySelectionDialog.DirectorySelectionListener, SaveFileTask.SaveResultListener {

    public static final int requestSide = 0;
    public static final int responseSide = 1;
    public static final String entryIdKey = "entry_id";
    public static final String sideKey = "side";

    String entryId;
    boolean isResponse;
    String dataType;
    String filePath;
    WebView webView;
    TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        webView = (WebView) findViewById(R.id.data_web_view);
        webView.getSettings().setAllowFileAccess(true);
        errorView = (TextView) findViewById(R.id.data_error);

        entryId = getIntent().getStringExtra(entryIdKey);
        isResponse = getIntent().getIntExtra(sideKey, responseSide) == responseSide;
        String prefix = isResponse ? "server_" : "client_";
        Cursor c = getContentResolver().query(ProviderContract.CaptureInfoContract.buildEntryUri(entryId),
                new String[]{prefix + "data_type", prefix + "data_contenttype_code",
                        prefix + "data_resource_path", prefix + "data_compression_code"}, null, null, null);
        if (c != null && c.moveToFirst()) {
            dataType = c.getString(0);
            filePath = c.getString(2);
            Bundle params = new Bundle();
            params.putString(DataLoadTask.contentTypeKey, dataType);
            params.putInt(DataLoadTask.contentTypeCodeKey, c.getInt(1));
            params.putString(DataLoadTask.resourcePathKey, filePath);
            params.putInt(DataLoadTask.compressionCodeKey, c.getInt(3));
            params.putString(DataLoadTask.entryIdKey, entryId);
            params.putBoolean(DataLoadTask.isResponseKey, isResponse);
            new DataLoadTask(this, this).execute(new Bundle[]{params});
        }
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onTextResult(String text, String mimeType, String entryId) {
        webView.loadDataWithBaseURL(null, text, "text/plain", "UTF-8", null);
    }

    @Override
    public void onFileResult(String filePath, String entryId, int compressionCode) {
        this.filePath = filePath;
        webView.loadUrl(Uri.fromFile(new File(filePath)).toString());
    }

    @Override
    public void onError(String errorMessage, String filePath, String entryId) {
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.data_view_menu, menu);
        MenuItemCompat.setActionProvider(menu.findItem(R.id.find), new FindInPageProvider(this, webView));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.properties:
                String size = filePath != null && new File(filePath).exists()
                        ? DisplayUtils.formatByteCount(new File(filePath).length(), true) : null;
                DataPropertiesDialog.newInstance(filePath, dataType, size)
                        .show(getFragmentManager(), "data_properties");
                return true;
            case R.id.save:
                DirectorySelectionDialog.newInstance(true, false)
                        .show(getFragmentManager(), "directory_chooser");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDirectoryChosen(String selectedDir, boolean csvSelected, String fileName) {
        Bundle params = new Bundle();
        params.putString(SaveFileTask.entryIdKey, entryId);
        params.putBoolean(SaveFileTask.isResponseKey, isResponse);
        params.putString(SaveFileTask.saveDirectoryKey, selectedDir);
        params.putString(SaveFileTask.customFileNameKey, fileName);
        new SaveFileTask(this, this).execute(params);
    }

    @Override
    public void onResult(int result, String errorMessage) {
        Toast.makeText(this, result == 1 ? "File saved" : getString(R.string.failed_to_save_file),
                Toast.LENGTH_SHORT).show();
    }
}
