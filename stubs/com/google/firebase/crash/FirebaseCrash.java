// Stand-in for the Firebase crash-report service, which is not served: report(Throwable) only
// writes the throwable to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        // Only logs; nothing reaches Firebase.
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
