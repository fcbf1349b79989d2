// Stand-in for Firebase Analytics (not served): it keeps and logs the user id and the events it is told.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /** Each logged event as "name" followed by its parameters, e.g. "login uid=u1". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.d("FirebaseAnalytics", "user id: " + id);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        for (String key : params.keySet()) {
            event.append(' ').append(key).append('=').append(params.get(key));
        }
        events.add(event.toString());
        Log.d("FirebaseAnalytics", "event: " + event + " (user " + userId + ")");
    }
}
