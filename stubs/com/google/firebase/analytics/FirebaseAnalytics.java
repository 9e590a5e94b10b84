// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves; its server can't be had. Each event is written to Logcat under the tag "FirebaseAnalytics"
// as one line: the event name, then every parameter with its value, in key order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) sorted.put(key, params.get(key));
        }
        Log.i(TAG, "logEvent " + name + " " + sorted);
    }
}
