package com.quasato.apps.webd;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WebdebugApplication extends Application {
    private static WebdebugApplication instance;
    public SharedPreferences preferences;

    public static WebdebugApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
