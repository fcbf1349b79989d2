// Stand-in for the Facebook SDK's entry point (a sign-in service, not rebuilt here).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.d("FacebookSdk", "initialized for " + applicationContext.getPackageName());
    }
}
