/*
 * Through GameTest's start, checks that each manager got this activity and that billing connected.
 * It then checks that pause and resume reach the "MobclickAgent" log, that an activity result
 * reaches RemoteManager's log, and that destroy leaves the connect state at -1.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.util.Arrays;

public class AppActivityTest extends GameTest {

    @Test
    public void startSetsTheManagersGoingAndForwardsTheLifecycle() {
        for (ManagerHelper manager : new ManagerHelper[]{StatsManager.Instance(), IapManager.Instance(),
                RemoteManager.Instance(), SocialManager.Instance()}) {
            assertSame(activity, manager.mActivity);
        }
        assertTrue(IapManager.Instance().isConnected());

        // GameTest cleared the logs after setup, so only these two lines, in this order and
        // carrying this activity's class name, are expected.
        controller.pause().resume();
        String name = AppActivity.class.getName();
        assertEquals(Arrays.asList("onPause " + name, "onResume " + name), logs("MobclickAgent"));

        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(logs("RemoteManager").contains("onActivityResult"));

        // Since the activity is now destroyed, GameTest's stop does nothing further.
        controller.pause().stop().destroy();
        assertEquals(-1, IapManager.Instance().obtainConnectState());
    }
}
