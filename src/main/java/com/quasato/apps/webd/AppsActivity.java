/*
 * Lists the apps that AppListLoader builds and returns the one the user picks, or an all-apps
 * entry, to the calling activity. onCreate wires the views and starts loader 20. onLoadFinished
 * passes the list to showApps, which fills the adapter and hides the progress bar, and the refresh
 * menu item restarts the same loader. Search text filters the adapter by label. A row tap or the
 * capture button finishes the activity with RESULT_OK and an AppInfo under "selected_app".
 */
package com.quasato.apps.webd;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quasato.apps.webd.model.AppInfo;
import com.quasato.apps.webd.ui.AppListAdapter;
import com.quasato.apps.webd.ui.AppListLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to choose
 * an app for which to enable capture.
 * Alternatively the user can choose
 * to capture traffic from all the apps.
 */
public class AppsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks,SearchView.OnQueryTextListener{

    String TAG = AppsActivity.class.getSimpleName();
    private AppListAdapter adapter;
    ListView listView;
    ProgressBar progressBar;
    boolean darkTheme;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Read once from the "theme" preference; it decides both the activity theme and the
        // adapter's styling.
        darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme",false);
        if(darkTheme){
            // Set before super.onCreate and setContentView so the inflated views take the dark
            // theme.
            setTheme(R.style.Theme_ANM_DialogActivity_DARK);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar_actionbar);
        searchView = (SearchView)findViewById(R.id.search_apps);
        setSupportActionBar(tb);
        progressBar = (ProgressBar)findViewById(R.id.loading_apps);
        captureButton = (Button)findViewById(R.id.enable_system_wide_capture);
        listView = (ListView)findViewById(R.id.apps_list);
        // The darkTheme flag and the two grey colors are the only styling handed to the adapter.
        adapter = new AppListAdapter(getApplicationContext(),darkTheme,getResources().getColor(R.color.grey50),getResources().getColor(R.color.grey900));
        searchView.setOnQueryTextListener(AppsActivity.this);
        listView.setAdapter(adapter);
        // Id 20 must match the id that restartLoader uses in onOptionsItemSelected, so a refresh
        // replaces this same loader.
        getLoaderManager().initLoader(20, null, this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // uid -1 stands for all the apps
                AppInfo ai = new AppInfo(null,"ALL_APPS_",null,-1);
                // The "ALL_APPS_" label, uid -1, and no icon or package mark the all-apps choice
                // in the returned AppInfo.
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
                    // Stored before finishing so that onSaveInstanceState can save it.
                    selectedPosition = position;
                    if(selectedPosition!=ListView.INVALID_POSITION){
                        if(adapter!=null){
                            AppInfo ai = (AppInfo)(adapter.getItem(position));
                            // When the item is null, no result is set and the activity stays open.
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
            // Defaults to INVALID_POSITION when the key is absent.
            selectedPosition = savedInstanceState.getInt("selected_position",ListView.INVALID_POSITION);
        }

        // Stays visible until showApps runs; a refresh shows it again.
        progressBar.setVisibility(View.VISIBLE);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void showApps(Loader<List<AppInfo>> loader, List<AppInfo> listOfApps){
        // The whole loaded list replaces the adapter's items on each load, including after a
        // refresh.
        adapter.setItems(listOfApps);
        progressBar.setVisibility(View.GONE);

    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.apps_menu,menu);
        // Returning true shows the inflated menu, which holds the refresh item.
        return true;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;
        switch(item.getItemId()){
            case R.id.refresh_apps:
                progressBar.setVisibility(View.VISIBLE);
                // restartLoader discards loader 20's current data and builds a new AppListLoader
                // through onCreateLoader.
                getLoaderManager().restartLoader(20,null,this);
                break;
            default:
                // Items that are not handled here fall back to the superclass, whose return value
                // is passed on.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Loader<List<AppInfo>> onCreateLoader(int i, Bundle bundle) {
        // The application context is passed so the loader holds no reference to this activity
        // across configuration changes.
        return new AppListLoader(getApplicationContext());
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // Unchecked cast, because the callbacks are declared without a type argument.
        List<AppInfo> apps = (List<AppInfo>)o;
        showApps(loader,apps);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter so the list no longer shows data from the reset loader.
        adapter.setItems(null);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private int selectedPosition = ListView.INVALID_POSITION; String searchText = null;
    Button captureButton; SearchView searchView;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false keeps the default submit behaviour; filtering happens on each change.
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onQueryTextChange(String s) {
        // Blank input such as "  " clears the filter and the remembered query, and reports the
        // change as handled.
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
        // A repeat of the current query returns early and leaves the filtered list as it is.
        if(searchText!=null && searchText.equals(s)){
            return false;
        }
        searchText = s;
        if(adapter!=null){
            List<AppInfo> searchResults = new ArrayList<AppInfo>();
            searchResults.clear();
            // Each change filters the full adapter.getItems() list rather than the previous
            // results.
            for(AppInfo ai:adapter.getItems()){
                // Matching is a case-insensitive substring test on the label; e.g. "CHR" matches
                // "Chrome" because "chrome" contains "chr".
                if(ai.getLabel().toLowerCase().contains(searchText.toLowerCase())){

                    searchResults.add(ai);

                }
            }
            // The blank-text branch above undoes this through clearFilter.
            adapter.setFilteredItems(searchResults);

        }

        // Returns false after filtering, so the SearchView's default action for a text change
        // still runs.
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // onCreate restores this value under the same "selected_position" key.
        outState.putInt("selected_position",selectedPosition);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
}
