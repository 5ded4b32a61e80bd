package com.quasato.apps.webd.vpn;

import com.quasato.apps.webd.WebdebugApplication;

/**
 * Names uids that have no package of their own.
 */
public class Worker {
    private static final Worker instance = new Worker();

    public static Worker getInstance() {
        return instance;
    }

    /**
     * Puts the system's name for the uid in names[0], or the uid's number where the system has
     * none.
     */
    public void resolveUidNames(String[] names, int uid) {
        String name = WebdebugApplication.getInstance().getPackageManager().getNameForUid(uid);
        names[0] = name != null ? name : String.valueOf(uid);
    }
}
