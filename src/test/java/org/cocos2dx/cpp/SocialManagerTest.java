/*
 * Calls jniLoginFb and jniShowReview, drains the main looper, and checks that jniIsLoggedIn still
 * reports false.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SocialManagerTest extends GameTest {

    @Test
    public void nothingIsLoggedIn() {
        SocialManager.jniLoginFb();
        SocialManager.jniShowReview();
        idle();
        assertFalse(SocialManager.jniIsLoggedIn());
    }
}
