/*
 * Fetches through RemoteManager against the stub's XML defaults: a repeated request yields one
 * callback, and a key missing from the defaults returns "".
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class RemoteManagerTest extends GameTest {

    @Test
    public void aValueComesBackOnceFromTheDefaults() {
        RemoteManager.jniFetchRemoteConfig("adsRemoteConfig");
        RemoteManager.jniFetchRemoteConfig("adsRemoteConfig");
        idle();
        RemoteManager.Instance().m_isFetched = false;
        RemoteManager.jniFetchRemoteConfig("missingKey");
        idle();
        assertEquals(Arrays.asList("adsRemoteConfig|default", "missingKey|"), nativeCalls);
    }
}
