/*
 * Serves Firebase Remote Config values to native code. onInit sets a minimum fetch interval of
 * 36000 seconds (ten hours) and in-app defaults, then fetches and activates in the background.
 * jniFetchRemoteConfig reads a key on the UI thread from whatever config is active and posts it to
 * nativeFetchCallback on the GL thread. m_isFetched lets one read through until a fetch that
 * activates new values clears it.
 */
package org.cocos2dx.cpp;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zangames.bubblecat.R;

public class RemoteManager extends ManagerHelper {

    private static final String TAG = "RemoteManager";
    private static RemoteManager m_instance;
    public static synchronized RemoteManager Instance() {
        if (m_instance == null) m_instance = new RemoteManager();
        return m_instance;
    }

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    boolean m_updated = false;


    boolean m_isFetched = false;
    private String fetchKey = "";

    public static native void nativeFetchCallback(String key, String config);
    /**
     * Returns without any native callback when onInit never created the config or a read has
     * already been served. Before fetchAndActivate completes, getString returns the default or
     * previously activated value.
     */
    public void fetchRemoteConfig(String key) {
        onLog(TAG, "fetchRemoteConfig::" + key);

        if (mFirebaseRemoteConfig == null) {
            return;
        }

        if (m_isFetched) {
            return;
        }

        // Set before reading, so a repeated request is ignored even when getString throws.
        m_isFetched = true;


        fetchKey = key;

        try {
            String value = mFirebaseRemoteConfig.getString(key);
            onLog(TAG, "fetchRemoteConfig adsRemoteConfig" + value);

            // Records a remote-config statistic for the key before the value is posted to native
            // code.
            StatsManager.Instance().statsRemoteConfig("updated", key);
            runOnGLThread(() -> {
                // fetchKey is read when the posted task runs and then cleared, while value was
                // captured at posting time.
                nativeFetchCallback(fetchKey, value);
                fetchKey = "";
            });
        } catch (Exception e) {
            onLog(TAG, "fetchRemoteConfig Exception");

        }

    }

    /**
     * Native entry point; the read runs later on the UI thread and its result comes back through
     * nativeFetchCallback.
     */
    public static void jniFetchRemoteConfig(String key) {
        RemoteManager.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteManager.Instance().fetchRemoteConfig(key);
            }
        });
    }

    @Override
    protected void onDestroy() {
        onLog(TAG, "onDestroy");
    }

    public void onInit(AppActivity activity) {
        super.onInit(activity);

        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(36000)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_default);

            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(mActivity, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {

                                // True means newly fetched values were activated. Clearing
                                // m_isFetched then lets the next native request read them.
                                m_updated = task.getResult();
                                if (m_updated) {
                                    m_isFetched = false;

                                }
                                onLog(TAG, "Fetch Failed::" + m_updated);
                            } else {
                                onLog(TAG, "Fetch Failed");
                            }
                        }
                    });

        } catch (Exception e) {}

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
}
