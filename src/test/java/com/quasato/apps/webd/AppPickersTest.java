package com.quasato.apps.webd;

import static com.quasato.apps.webd.TestData.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.quasato.apps.webd.model.AppInfo;
import com.quasato.apps.webd.provider.ProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppPickersTest {

    private final ShadowPackageManager packages =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    private void install(String name, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        packages.installPackage(info);
    }

    private static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(((AppInfo) list.getAdapter().getItem(i)).getLabel()).append(';');
        }
        return labels.toString();
    }

    private static AppInfo result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("selected_app");
    }

    @Test
    public void installedAppsSortedSearchableAndChosen() {
        install("org.zoo", "Zoo", 10003);
        install("com.camera", "Camera", 10001);
        install("net.maps", "Offline Maps", 10002);
        AppsActivity activity = Robolectric.setupActivity(AppsActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.apps_list);
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Camera;Offline Maps;Zoo;", labels(list));

        SearchView search = (SearchView) activity.findViewById(R.id.search_apps);
        search.setQuery("cam", false);
        assertEquals("Camera;", labels(list));
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());
        search.setQuery("cam", false);
        assertEquals("Camera;", labels(list));
        search.setQuery("", false);

        install("com.added", "Added", 10004);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.added")));
        await(() -> list.getAdapter().getCount() == 4);
        install("com.later", "Later", 10005);
        ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.refresh_apps, 0);
        await(() -> list.getAdapter().getCount() == 5);

        list.performItemClick(null, 1, 0);
        assertEquals(10001, result(activity).getUid());

        for (String name : new String[]{"org.zoo", "com.camera", "net.maps", "com.added", "com.later"}) {
            packages.removePackage(name);
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.later")));
        await(() -> list.getAdapter().getCount() == 0);
        await(() -> list.getChildCount() == 0);
    }

    @Test
    public void captureAllAppsReturnsAllUids() {
        AppsActivity activity = Robolectric.setupActivity(AppsActivity.class);
        activity.findViewById(R.id.enable_system_wide_capture).performClick();
        assertEquals(-1, result(activity).getUid());
    }

    @Test
    public void recordedUidsAreNamedByTheirPackages() {
        install("com.one", "One", 10010);
        install("com.two", "Two", 10010);
        packages.setPackagesForUid(10010, "com.one", "com.two");
        packages.setNameForUid(1000, "android.uid.system:1000");
        for (int uid : new int[]{10010, 1000, 4242}) {
            ContentValues row = new ContentValues();
            row.put("entry_id", "u" + uid);
            row.put("app_uid", uid);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(ProviderContract.UidsContract.CONTENT_URI, row);
        }
        AppFilterActivity activity = Robolectric.setupActivity(AppFilterActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.apps_list);
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("android.uid.system;4242;One,Two;", labels(list));
        SearchView search = (SearchView) activity.findViewById(R.id.search_apps);
        search.setQuery("one", false);
        assertEquals("One,Two;", labels(list));
        search.setQuery("", false);
        search.setQuery("one", false);
        assertEquals("One,Two;", labels(list));
        search.setQuery("", false);

        list.performItemClick(null, 2, 0);
        assertEquals(10010, result(activity).getUid());
    }

    @Test
    public void fullCaptureButtonReturnsAllUids() {
        AppFilterActivity activity = Robolectric.setupActivity(AppFilterActivity.class);
        activity.findViewById(R.id.enable_system_wide_capture).performClick();
        assertEquals(-1, result(activity).getUid());
    }
}
