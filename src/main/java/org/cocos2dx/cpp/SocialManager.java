/*
 * Exposes social actions to native code through static jni entry points. Login and review requests
 * are posted to the UI thread, while the logged-in check is answered directly on the caller's
 * thread. The lifecycle hooks here only log, and onInit defers entirely to the base class.
 */
package org.cocos2dx.cpp;

import android.content.Intent;

public class SocialManager extends ManagerHelper {

    private static final String TAG = "SocialManager";
    private static SocialManager m_instance;
    public static synchronized SocialManager Instance() {
        if (m_instance == null) m_instance = new SocialManager();
        return m_instance;
    }

    /**
     * Runs on the calling native thread with no UI-thread hop and returns isLoggedIn's result,
     * which is false.
     */
    public static boolean jniIsLoggedIn() { return SocialManager.Instance().isLoggedIn(); }
    /**
     * Posts loginFb to the UI thread and returns immediately; no result is sent back to native
     * code.
     */
    public static void jniLoginFb() {
        SocialManager.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SocialManager.Instance().loginFb();
            }
        });
    }
    /**
     * Posts showReview to the UI thread and returns immediately without a callback.
     */
    public static void jniShowReview() {
        SocialManager.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SocialManager.Instance().showReview();
            }
        });
    }

    protected void onDestroy() {
        onLog(TAG, "onDestroy");

    }

    public void onInit(AppActivity activity) {
        super.onInit(activity);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onLog(TAG, "onActivityResult");
    }

    protected void onPause() {
        onLog(TAG, "onPause");
    }

    protected void onResume() {
        onLog(TAG, "onResume");

    }

    public boolean isLoggedIn() {
        return false;
    }

    public void loginFb() {
    }

    public void showReview() {
    }
}
