// Stand-in for the Facebook SDK's app events logger (a sign-in service's analytics, not rebuilt here):
// it logs what it is told.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "app activated: " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String userID) {
        Log.d("AppEventsLogger", "user id: " + userID);
    }
}
