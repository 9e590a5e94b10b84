// Stand-in for Umeng's analytics agent, which no registry here serves; its server can't be had.
// Each call is written to Logcat under the tag "MobclickAgent" as one line naming the call and the
// context's class.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }
}
