// Stand-in for Umeng's game analytics agent, which no registry here serves; its server can't be
// had. Each call is written to Logcat under the tag "UMGameAgent" as one line naming the call and
// every argument with its value.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {

    private static final String TAG = "UMGameAgent";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getClass().getName());
    }

    public static void startLevel(String level) {
        Log.i(TAG, "startLevel " + level);
    }

    public static void finishLevel(String level) {
        Log.i(TAG, "finishLevel " + level);
    }

    public static void failLevel(String level) {
        Log.i(TAG, "failLevel " + level);
    }

    /** Coins given as a bonus. */
    public static void bonus(double coin, int trigger) {
        Log.i(TAG, "bonus coin=" + coin + " trigger=" + trigger);
    }

    /** Items given as a bonus. */
    public static void bonus(String item, int amount, double price, int trigger) {
        Log.i(TAG, "bonus item=" + item + " amount=" + amount + " price=" + price + " trigger=" + trigger);
    }
}
