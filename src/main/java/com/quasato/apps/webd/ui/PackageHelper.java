/*
 * Looks up display names and icons for installed apps through the PackageManager. getInstance
 * stores the context and package manager in static fields that both lookup methods read, so it
 * must be called before either of them. getAppNamesForUid turns a uid into comma-joined app names
 * and package names, falling back to Worker when the package manager knows none. getDrawable
 * serves icons from a static cache that is checked against each package's last update time.
 */
package com.quasato.apps.webd.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.quasato.apps.webd.vpn.Worker;

import java.util.ArrayList;
import java.util.List;

public class PackageHelper {
    private static final String TAG = PackageHelper.class.getSimpleName();
    /**
     * Up to 50 entries keyed by package name, shared by all helpers; the least recently used entry
     * is evicted first.
     */
    private static android.support.v4.util.LruCache<String, IconCacheEntry> iconCache;
    static PackageHelper instance;
    static PackageManager packageManager;
    static Context mContext;
    PackageInfo packageInfo;

    static {
        iconCache = new android.support.v4.util.LruCache<String, IconCacheEntry>(50);
    }

    private PackageHelper() {

    }

    /**
     * When no instance is held, it overwrites the static context and package manager and returns a
     * new helper on each call.
     */
    public static PackageHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            mContext = context;
            packageManager = mContext.getPackageManager();
            return new PackageHelper();
        }
    }

    /**
     * Returns two strings: the app labels and the package names, each joined with commas in the
     * same order. For example, a uid shared by a.b labelled Foo and c.d with an empty label yields
     * Foo,c.d and a.b,c.d. A uid of zero or below yields the placeholder pair.
     */
    public String[] getAppNamesForUid(int uid) {
        String[] namesAndPackages = new String[2];
        namesAndPackages[0] = "";
        namesAndPackages[1] = "";
        if (uid <= 0) {
            namesAndPackages[0] = "Unkown";
            namesAndPackages[1] = "Unkown";
            return namesAndPackages;
        }
        ArrayList<String> appNames = new ArrayList<String>();

        try {
            String[] uidPackages = packageManager.getPackagesForUid(uid);

            if ((uidPackages != null) && (uidPackages.length > 0)) {
                for (int i = 0; i < uidPackages.length; i++) {
                    String packageName = uidPackages[i];
                    try {

                        // A package that has disappeared since getPackagesForUid is skipped
                        // instead of ending the loop.
                        packageInfo = packageManager.getPackageInfo(packageName, 0);

                        if (packageInfo != null) {
                            String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();

                            // Each entry is stored as label:package and split apart again below;
                            // an empty label falls back to the package name.
                            if ((appName == null) || (appName.equals(""))) {
                                appNames.add(packageName + ":" + packageName);

                            } else {
                                appNames.add(appName + ":" + packageName);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RuntimeException e) {
        }

        if (appNames.isEmpty()) {

            String appName[] = new String[3];
            // With no packages found, Worker fills the first slot of a three-element array with a
            // name for the uid, and the package part becomes unknown.
            Worker.getInstance().resolveUidNames(appName, uid);
            appNames.add(appName[0] + ":unknown");
        }
        if (appNames.isEmpty()) {
            appNames.add("Unkown:Unkown");
        }
        List<String> names = new ArrayList<String>();
        List<String> packages = new ArrayList<String>();

        for (int i = 0; i < appNames.size(); i++) {
            String[] fieldArray = appNames.get(i).split(":");

            names.add(fieldArray[0]);
            packages.add(fieldArray[1]);
        }
        namesAndPackages[0] = TextUtils.join(",", names);
        namesAndPackages[1] = TextUtils.join(",", packages);

        return namesAndPackages;

    }

    public Drawable getDrawable(String packageName) {
        Drawable drawable = null;
        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            try {

                PackageInfo application = pm.getPackageInfo(packageName, 0);
                long lastUpdateTime = application.lastUpdateTime;
                // A cached icon is reused only while its stored update time equals the package's
                // current lastUpdateTime, so an updated app gets its new icon.
                IconCacheEntry iconCacheEntry = iconCache.get(packageName);

                if (iconCacheEntry != null) {
                    if (iconCacheEntry.lastUpdateTime != null
                            && iconCacheEntry.lastUpdateTime.longValue() == lastUpdateTime) {
                        drawable = iconCacheEntry.icon;
                    } else {

                        iconCache.remove(packageName);
                        iconCacheEntry = new IconCacheEntry();
                        drawable = pm.getApplicationIcon(packageName);
                        iconCacheEntry.lastUpdateTime = application.lastUpdateTime;
                        iconCacheEntry.icon = drawable;

                        iconCache.put(packageName, iconCacheEntry);

                    }
                } else {
                    iconCacheEntry = new IconCacheEntry();
                    drawable = pm.getApplicationIcon(packageName);
                    iconCacheEntry.lastUpdateTime = application.lastUpdateTime;
                    iconCacheEntry.icon = drawable;
                    iconCache.put(packageName, iconCacheEntry);
                }


            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed gets the generic system icon, cached with a null
                // update time. If the package is installed later, that null time mismatches and
                // the entry is replaced.
                IconCacheEntry iconCacheEntry = new IconCacheEntry();
                drawable = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                iconCacheEntry.icon = drawable;
                iconCache.put(packageName, iconCacheEntry);
            }
        }

        return drawable;
    }

    public class IconCacheEntry {
        Drawable icon;
        Long lastUpdateTime;

        public IconCacheEntry() {
        }
    }


}
