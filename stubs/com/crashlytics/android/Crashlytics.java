// Stand-in for Crashlytics (not served): it logs the user identifier it is told.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "user identifier: " + identifier);
    }
}
