/*
 * Shows the app uids that have recorded traffic, read from the uids content provider through a
 * cursor loader, and returns the chosen one to the calling activity. onCreate wires the views and
 * starts the loader. onLoadFinished hands the cursor to loadAppsFromCursor, which resolves each
 * uid's names and icon through PackageHelper and appends an AppInfo to the shared adapter. Typing
 * in the search view narrows the adapter by label. Tapping a row or the capture button ends the
 * activity with RESULT_OK and an AppInfo under the "selected_app" extra.
 */
package com.quasato.apps.webd;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quasato.apps.webd.model.AppInfo;
import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.ui.AppListAdapter;
import com.quasato.apps.webd.ui.PackageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to choose an app
 * out of the recorded app uids.
 * Alternatively the user can choose
 * all the apps through the capture button.
 */
public class AppFilterActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener{

    String TAG = AppFilterActivity.class.getSimpleName();
    AppListAdapter adapter;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Read once from the "theme" preference in onCreate; it picks the dark dialog theme and is
     * passed on to the adapter.
     */
    boolean darkTheme;
    PackageHelper appInfoProvider;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme",false);
        if(darkTheme){
            setTheme(R.style.Theme_ANM_DialogActivity_DARK);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        adapter = new AppListAdapter(getApplicationContext(),darkTheme,getResources().getColor(R.color.grey50),getResources().getColor(R.color.grey900));
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar_actionbar);
        // The shared layout's message view is hidden here, and the button's text is replaced with
        // the full-capture label.
        findViewById(R.id.message).setVisibility(View.GONE);
        captureButton = (Button)findViewById(R.id.enable_system_wide_capture);
        captureButton.setText(getResources().getString(R.string.view_full_capture));
        searchView = (SearchView)findViewById(R.id.search_apps);
        setSupportActionBar(tb);
        progressBar = (ProgressBar)findViewById(R.id.loading_apps);
        appInfoProvider = PackageHelper.getInstance(getApplicationContext());
        listView = (ListView)findViewById(R.id.apps_list);
        searchView.setOnQueryTextListener(AppFilterActivity.this);
        listView.setAdapter(adapter);
        // Loader id 21 keys this cursor query in the activity's LoaderManager; initLoader reuses
        // an existing loader with that id, for example after rotation, instead of creating a new
        // one.
        getLoaderManager().initLoader(21,null,this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        captureButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // uid -1 stands for all the apps
                AppInfo ai = new AppInfo(null,getResources().getString(R.string.app_name),null,-1);
                // Uses the same "selected_app" key and RESULT_OK as a row tap, carrying the app
                // name as label with no icon or package.
                Intent i = new Intent();
                i.putExtra("selected_app",ai);
                setResult(Activity.RESULT_OK,i);
                finish();

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(adapter!=null){
                    // The tapped position is stored before finishing so onSaveInstanceState can
                    // write it out under "selected_position".
                    selectedPosition = position;
                    if(selectedPosition!=ListView.INVALID_POSITION){
                        if(adapter!=null){
                            // When getItem yields null, the activity stays open and no result is
                            // set.
                            AppInfo ai = (AppInfo)(adapter.getItem(position));
                            if(ai!=null){
                                Intent i = new Intent();
                                i.putExtra("selected_app",ai);
                                setResult(Activity.RESULT_OK,i);
                                finish();
                            }
                        }
                    }
                }
            }
        });
        if(savedInstanceState!=null){
            // Falls back to INVALID_POSITION when the bundle lacks the key.
            selectedPosition = savedInstanceState.getInt("selected_position",ListView.INVALID_POSITION);
        }

        // Stays visible until loadAppsFromCursor hides it once the cursor arrives.
        progressBar.setVisibility(View.VISIBLE);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries only the "app_uid" column, with no selection and no sort order; repeated uids
        // are filtered out in loadAppsFromCursor.
        return new CursorLoader(getApplicationContext(), ProviderContract.UidsContract.CONTENT_URI,AppUidProjection.projection,null,null,null);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void loadAppsFromCursor(Loader<Cursor> loader, Cursor cursor){

        // Hidden before the emptiness check, so the spinner also goes away when moveToFirst
        // returns false on an empty cursor.
        progressBar.setVisibility(View.GONE);
        if(cursor.moveToFirst()){
            if(adapter!=null){
                do{
                    // Column 0 is app_uid, the projection's only column.
                    int uid = cursor.getInt(0);
                    // A continue inside a do-while still evaluates the moveToNext condition, so an
                    // already listed uid is skipped without ending the loop; e.g. uids 10061,
                    // 10061, 10075 add two entries.
                    if (adapter.containsId(uid)) continue;
                    // Element 0 of the returned array becomes the label, and element 1 is used
                    // both to look up the icon and as AppInfo's third argument.
                    String appName[]  = appInfoProvider.getAppNamesForUid(uid);
                    Drawable appIcon = appInfoProvider.getDrawable(appName[1]);
                    AppInfo ai  = new AppInfo(appIcon, appName[0], appName[1], uid);
                    adapter.addItem(ai);
                }
                while(cursor.moveToNext());
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Cursor cursor = (Cursor) o;
        // The raw Object is cast to Cursor because the callbacks are declared without a type
        // argument.
        loadAppsFromCursor(loader,cursor);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLoaderReset(Loader loader) {

    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private int selectedPosition = ListView.INVALID_POSITION; String searchText = null;
    Button captureButton; SearchView searchView;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public interface AppUidProjection{
        /**
         * onCreateLoader passes this array as the projection, which is why loadAppsFromCursor
         * reads the uid from column 0.
         */
        String[] projection = {"app_uid"};
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling; filtering is done as
        // the text changes.
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onQueryTextChange(String s) {
        // Null or whitespace-only text, e.g. "   ", drops the filter and the remembered query, and
        // reports the change as handled.
        if(s == null || (s!=null && s.trim().length()==0)){
            searchText = null;
            adapter.clearFilter();
            return true;
        }
        if(TextUtils.isEmpty(s)){
            s = null;
        }
        if(searchText==null && s ==null){
            return false;
        }
        // An unchanged query returns early without rebuilding the filtered list.
        if(searchText!=null && searchText.equals(s)){
            return false;
        }
        searchText = s;
        if(adapter!=null){
            // Matching is a case-insensitive substring test on the label; e.g. query "ma" keeps a
            // label "Gmail" because "gmail" contains "ma".
            List<AppInfo> searchResults = new ArrayList<AppInfo>();
            searchResults.clear();
            // Each change rebuilds the results from adapter.getItems() rather than from the
            // previous results.
            for(AppInfo ai:adapter.getItems()){
                if(ai.getLabel().toLowerCase().contains(searchText.toLowerCase())){

                    searchResults.add(ai);

                }
            }
            // clearFilter in the blank-text branch above undoes this.
            adapter.setFilteredItems(searchResults);

        }

        // Returns false even after filtering, so the SearchView still carries out its default
        // action for the change.
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Written after super so the position sits alongside the framework's saved view state;
        // onCreate reads it back.
        outState.putInt("selected_position",selectedPosition);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
}
