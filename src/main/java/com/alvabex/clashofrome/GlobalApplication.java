/*
 * Sets up app-wide services at launch: the Facebook SDK, a StrictMode VM policy, then Parse. It
 * saves this device's IP, device id and model on the Parse installation, which GameHelper later
 * reads and adds location to.
 */
package com.alvabex.clashofrome;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.parse.Parse;
import com.parse.ParseInstallation;

public class GlobalApplication extends MultiDexApplication {

    private static final String TAG = "GlobalApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(this);

        if (Build.VERSION.SDK_INT >= 18) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        try {
            Parse.initialize(new Parse.Configuration.Builder(this)
            .applicationId("YOUR_PARSE_APP_ID")
            .server(System.getProperty("parse.server", "http://parse.game-backend.example:1337/parse/")).build()
            );
			
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("ip", GameHelper.getIPAddress(true));
            installation.put("deviceId", GameHelper.getDeviceUUID(this));
            installation.put("model", GameHelper.getProductModel());
            installation.saveInBackground();

            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            Log.e(TAG, "Parse setup failed", e);
        }
    }
}
