package org.cocos2dx.cpp;

import android.content.Intent;
import android.util.Log;

/**
 * Base of the managers. Holds the game's activity, which onInit hands over, and gives the
 * managers its UI and GL threads. AppActivity forwards its lifecycle to each manager.
 */
public abstract class ManagerHelper {

    protected AppActivity mActivity;

    public void onInit(AppActivity activity) {
        mActivity = activity;
    }

    public void runOnUiThread(Runnable task) {
        mActivity.runOnUiThread(task);
    }

    /**
     * Native callbacks go through here, since the game's C++ code runs on the GL thread.
     */
    public void runOnGLThread(Runnable task) {
        mActivity.runOnGLThread(task);
    }

    public void onLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    protected abstract void onPause();

    protected abstract void onResume();

    protected abstract void onDestroy();

    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
