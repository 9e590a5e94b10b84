/*
 * Checks the events StatsManager sends. They are read back from the Firebase stub's log lines,
 * whose parameters are sorted by key, and from "UMGameAgent" log lines. Each test covers how codes
 * map to event names, states and parameters.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class StatsManagerTest extends GameTest {

    private final StatsManager stats = StatsManager.Instance();

    private static void assertEvents(String... lines) {
        // Compares the whole Firebase log in order, so any extra event fails the test.
        assertEquals(Arrays.asList(lines), logs("FirebaseAnalytics"));
    }

    @Test
    public void aStatReachesFirebaseWithItsParameters() {
        StatsManager.jniStatsVideo(1, "reward", "shop");
        // State 1 gives z_state=success. The parameter order comes from the stub's key sorting,
        // not from the order they were put.
        assertEvents("logEvent event_video {z_attr=shop, z_name=reward, z_state=success}");
    }

    @Test
    public void eventNamesAndStatesFollowTheCodes() {
        // Code 7 gives an empty z_state. IAP states 0, 1 and 2 give failed, success and pay. Rate
        // 11 adds z_state=reward, while 4 sends no parameters.
        stats.statsVideo(7, "reward", "shop");
        stats.statsIap("gold", 0, "m", "shop");
        stats.statsIap("gold", 1, "m", "shop");
        stats.statsIap("gold", 2, "m", "shop");
        stats.statsRate(11);
        stats.statsRate(4);
        // Level 12 becomes event lvl_12. The next seven values land in z_score, z_amount, add5,
        // show3, rainbowBall, fireBall and missile, in that order.
        StatsManager.jniStatsGameInfo(12, 1, 2, 3, 4, 5, 6, 7);
        // SERVICE_MISSING maps to service_missing, and an unlisted code such as 1000 to unknown.
        stats.statsGoogleServices(ConnectionResult.SERVICE_MISSING);
        stats.statsGoogleServices(1000);
        // The first argument is the event name itself, and the second its z_name.
        stats.statsClickAds("click_banner", "home");
        assertEvents(
                "logEvent event_video {z_attr=shop, z_name=reward, z_state=}",
                "logEvent event_iap_failed {z_attr=shop, z_msg=m, z_name=gold}",
                "logEvent event_iap_success {z_attr=shop, z_msg=m, z_name=gold}",
                "logEvent event_iap_pay {z_attr=shop, z_msg=m, z_name=gold}",
                "logEvent event_rate {z_state=reward}",
                "logEvent event_rate {}",
                "logEvent lvl_12 {add5=3, fireBall=6, missile=7, rainbowBall=5, show3=4, z_amount=2, z_score=1}",
                "logEvent event_goolge_services {z_msg=service_missing}",
                "logEvent event_goolge_services {z_msg=unknown}",
                "logEvent click_banner {z_name=home}");
    }

    @Test
    public void theDaySummaryBucketsLevelsAndSkipsItemsWithoutId() {
        // pass_level 10 falls in bucket 5-10. The item "gem" adds gem=4 and gem_value=red, while
        // the item with an empty id is skipped.
        StatsManager.jniStatsDay("{\"day\":3,\"pay_user\":true,\"pass_level\":10,\"unlock_level\":11,"
                + "\"items\":[{\"id\":\"gem\",\"value\":\"red\",\"amount\":4},{\"id\":\"\",\"value\":\"x\",\"amount\":1}]}");
        // pass_level 51 gives >50. A missing pay_user reads false and a missing unlock_level reads
        // 0.
        StatsManager.jniStatsDay("{\"day\":4,\"pass_level\":51}");
        // Text that is not JSON and a day of 0 each send nothing.
        StatsManager.jniStatsDay("not json");
        StatsManager.jniStatsDay("{\"day\":0,\"pass_level\":1}");
        assertEvents(
                "logEvent event_day_3 {gem=4, gem_value=red, pass_level=10, pay_user=true, unlock_level=11, z_value=5-10}",
                "logEvent event_day_4 {pass_level=51, pay_user=false, unlock_level=0, z_value=>50}");
    }

    @Test
    public void levelsAndBonusesReachUmeng() {
        // State code 9 starts the level, 1 finishes it and 0 fails it, while 5 logs nothing.
        StatsManager.jniStatsLevelState(9, 3);
        StatsManager.jniStatsLevelState(1, 3);
        StatsManager.jniStatsLevelState(0, 4);
        StatsManager.jniStatsLevelState(5, 4);
        // "Gold" is logged as a coin bonus. Any other name is logged as an item with price 1.0.
        stats.statsBonus("Gold", 100, 2);
        stats.statsBonus("Gem", 5, 3);
        assertEquals(Arrays.asList("startLevel level_3", "finishLevel level_3", "failLevel level_4",
                "bonus coin=100.0 trigger=2", "bonus item=Gem amount=5 price=1.0 trigger=3"), logs("UMGameAgent"));
    }

    @Test
    public void aLogOnlyStatSendsNothing() {
        // A task stat is only logged, under "StatsManager", with key event_task_boss, and no
        // Firebase event is sent.
        StatsManager.jniStatsTask("boss", 2, 1);
        assertTrue(logs("StatsManager").contains("statsTask::key::event_task_boss::amount::2"));
        assertEquals(Collections.emptyList(), logs("FirebaseAnalytics"));
    }
}
