// Stand-in for Umeng game analytics (not served): it logs what it is told.
package com.umeng.analytics.game;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class UMGameAgent extends MobclickAgent {
    public static void onProfileSignIn(String provider, String puid) {
        Log.d("UMGameAgent", "profile sign-in: " + provider + " " + puid);
    }
}
