/*
 * Registers itself for locale-change broadcasts on the host loader's context as soon as it is
 * constructed. On each broadcast it calls the host's onContentChanged so the loader can refresh
 * its list.
 */
package com.quasato.apps.webd.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SystemLocaleObserver extends BroadcastReceiver {

    private AppListLoader host;

    public SystemLocaleObserver(AppListLoader host) {
        this.host = host;
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        this.host.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        host.onContentChanged();
    }

}
