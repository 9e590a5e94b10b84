/*
 * Base of the tests, run under Robolectric with shadows that replace the two native callbacks of
 * IapManager and RemoteManager. The shadows append to one shared static list. start resets two
 * manager fields, builds AppActivity through create, start and resume, and drains the main looper.
 * It then clears the recorded calls and logs, so a test sees only what it causes. stop tears the
 * activity down unless the test already did.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts the program as Android does (AppActivity, which sets the managers going) and plays the
 * game's C++ side: the shadows record the native callbacks as "key|value" lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameTest.NativeIap.class, GameTest.NativeRemote.class})
public abstract class GameTest {

    // Static and shared by every test, and only start empties it.
    static final List<String> nativeCalls = new ArrayList<>();

    @Implements(IapManager.class)
    public static class NativeIap {
        @Implementation
        protected static void nativePurchaseCallback(String sku, int state, String msg) {
            // For example "sku|2|User Canceled" for a purchase ended by the billing stub.
            nativeCalls.add(sku + "|" + state + "|" + msg);
        }
    }

    @Implements(RemoteManager.class)
    public static class NativeRemote {
        @Implementation
        protected static void nativeFetchCallback(String key, String config) {
            // A key with no value records as "key|", as RemoteManagerTest expects for a missing
            // key.
            nativeCalls.add(key + "|" + config);
        }
    }

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void start() {
        // The managers are singletons that outlive a test.
        IapManager.Instance().iapProduct = null;
        // Both are reset before setup, so the onInit run by setup starts from them.
        RemoteManager.Instance().m_isFetched = false;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Runs the callbacks that setup posted to the main looper, such as the billing stub's
        // setup result, so their effects are in place and their records are cleared below.
        idle();
        nativeCalls.clear();
        ShadowLog.clear();
    }

    @After
    public void stop() {
        // A test that destroyed the activity itself leaves nothing to do here.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    static void idle() {
        // Runs what has been posted to the main looper and is due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        // Keeps only the message text of each entry, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
