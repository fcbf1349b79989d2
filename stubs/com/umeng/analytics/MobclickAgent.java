// Stand-in for Umeng analytics (not served): it logs what it is told.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onKillProcess(Context context) {
        Log.d("MobclickAgent", "process killed: " + context.getPackageName());
    }
}
