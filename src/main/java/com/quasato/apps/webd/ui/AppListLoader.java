package com.quasato.apps.webd.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.quasato.apps.webd.model.AppInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper for loading a list of applications. This class loads and keeps track of the applications
 *and deals with the callbacks needed.
 *
 */

public class AppListLoader extends AsyncTaskLoader {
    /**
     * How apps are ordered on the UI. Currently by the label.
     */
    private static final Comparator<AppInfo> labelComparator = new Comparator<AppInfo>() {

        // Labels are compared with a Collator for the default locale taken when this comparator is
        // created, so ordering follows locale rules rather than raw character codes.
        private Collator collator = Collator.getInstance();

        public int compareApps(AppInfo first, AppInfo second) {
            return this.collator.compare(first.getLabel(), second.getLabel());
        }

        @Override
        public int compare(AppInfo first, AppInfo second) {
            return compareApps(first, second);
        }
    };
    /**
     * Observe and keep track of installed apps changes like any install or uninstall.
     */
    private InstalledAppsObserver appsObserver;
    /**
     * Helps keep track of changes to the system locale
     */
    private SystemLocaleObserver localeObserver;
    /**
     * Keep track of the last delivered result
     */
    private List<AppInfo> apps;


    /**
     * The uid of this application. It is used to leave this application out of the list.
     */
    int ownUid;
    /**
     * Package manager used to query the installed applications
     */
    final PackageManager packageManager;

    /**
     * Keeps this application's uid so loadApps can leave it out of the list.
     */
    public AppListLoader(Context context) {
        super(context);
        this.ownUid = context.getApplicationInfo().uid;
         /*
         We retrieve and save a package manager since we are going to be using it a lot
          */
        this.packageManager = getContext().getPackageManager();
    }

    private void releaseList(List<AppInfo> apps) {
    }

    /**
     * Every delivery goes through setResult so the held list and release rules apply to it.
     */
    @Override
    public void deliverResult(Object params) {
        setResult((List<AppInfo>) params);
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadApps();
    }


    /**
     * After the result has been calculated, keep track of the calculated result and deliver the
     * result.
     */
    public void setResult(List<AppInfo> params) {
        // A loader that has been reset drops a non-null result instead of delivering it.
        if (isReset()) {
                /*
                * If the request was cancelled, clean up rather than deliver anything.
                * */
            if (params != null) {
                releaseList(params);
                return;
            }
        }
            /*
            * Since the request is not cancelled, get the apps list and hold a reference to the app
            * list, deliver the result
            * */
        List<AppInfo> oldApps = this.apps;
        // The list is held even when the loader is not started, so onStartLoading can deliver it
        // later.
        this.apps = params;

        if (isStarted()) {
                /*
                * If the loader is in started state, deliver the results to the client
                * */
            super.deliverResult(params);
        }
            /*
            * Release tbe previous parameters if we have them since we now have the latest
            * data.
            * */
        if (oldApps != null && oldApps != params) {
            // The old list is released only when a different list replaced it, because
            // onStartLoading redelivers the same held list and must not release it.
            releaseList(oldApps);
            return;
        }
    }

    @Override
    public void onCanceled(Object params) {
        cancelResult((List<AppInfo>) params);
    }

    /**
     * Called if the task was cancelled by after load has begun.The apps list would need to be cleaned up.
     */
    public void cancelResult(List<AppInfo> apps) {
        super.onCanceled(apps);
            /*
            * Clean up the apps app list. We've been asked to cancel the task.
            * */
        releaseList(apps);
    }

    /**
     * Runs on the background thread. Builds one AppInfo per installed application except this one,
     * sorted by label.
     */
    public List<AppInfo> loadApps() {
        List<AppInfo> appList;

        /* Retrieve a list of the installed applications from the package manager.
        * */

        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);

        // A null answer from the package manager is treated as an empty list.
        if (installedApps == null) {
                /*
                There are no apps
                */
            installedApps = new ArrayList<ApplicationInfo>();
        }
        appList = new ArrayList<>(installedApps.size());

            /*
            * Create the display object for each application
            * */
        for (int i = 0; i < installedApps.size(); i++) {
            ApplicationInfo info = installedApps.get(i);
            int uid = info.uid;
            // The check is by uid, so every package sharing this app's uid is skipped, not just
            // this package.
            if (this.ownUid == uid) {
                    /*
                    * Having this app in the list makes no sense. So we will skip it
                    * */
                continue;
            } else {
                Drawable appIcon = null;
                // An icon that fails to load falls back to the generic icon instead of aborting
                // the whole list.
                try {
                    appIcon = info.loadIcon(packageManager);
                } catch (Exception ignored) {

                }
                /*
                * If no icon could be loaded, use a generic android icon to represent
                * the application.
                * */
                if (appIcon == null) {
                    appIcon = getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                }

                CharSequence label = info.loadLabel(packageManager);
                String packageName = info.packageName;
                // The label falls back to the package name, so unlabeled apps are sorted by
                // package name.
                String finalLabel = label != null ? label.toString() : packageName;

                appList.add(new AppInfo(appIcon, finalLabel, packageName, uid));
            }
        }

            /*
            * After the applications have been retrieved, they need to be sorted in alphabetical
            * order. The list is sorted based on the app label.
            * */
        Collections.sort(appList, labelComparator);

        return appList;
    }

    /**
     * Called when the loader is reset. Stops loading, releases the held list and unregisters the
     * observers.
     */
    @Override
    protected void onReset() {
            /*
            * Make sure that our loader is stopped.
            * */
        onStopLoading();
        // Dropping the held list means the next start has no result and triggers a fresh load.
        if (this.apps != null) {
            releaseList(this.apps);
            this.apps = null;
        }

        // Observers are nulled after unregistering so a later start creates new ones.
        if (this.appsObserver != null) {
            getContext().unregisterReceiver(this.appsObserver);
            this.appsObserver = null;
        }
        if (this.localeObserver != null) {
            getContext().unregisterReceiver(this.localeObserver);
            this.localeObserver = null;
        }
    }

    /**
     * Called when the loader moves to the started state. A held result is delivered to the client
     * immediately, the observers are registered and a load is started when needed.
     */

    @Override
    protected void onStartLoading() {
        // A held result is delivered first so the client has data without waiting for a new load.
        if (this.apps != null) {
            setResult(this.apps);
        }

        if (this.appsObserver == null) {
            this.appsObserver = new InstalledAppsObserver(this);
        }

        if (this.localeObserver == null) {
            this.localeObserver = new SystemLocaleObserver(this);
        }

        // takeContentChanged also clears the changed flag, so a single change leads to a single
        // reload.
        if (takeContentChanged()) {
            /*
            * The content has changed since the prior load, so load again.
            * */
            forceLoad();
        } else if (this.apps == null) {
            /*
            * There is no result yet, so start a load.
            * */
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load cancelled here reaches onCanceled instead of deliverResult.
        cancelLoad();
    }
}
