/*
 * Records gameplay, purchase, ad and service-status analytics by turning game values into Firebase
 * Analytics events and Umeng calls. A lazily created singleton holds the FirebaseAnalytics handle,
 * which onInit fills in, and static jni-prefixed methods forward their arguments to the matching
 * instance methods on that singleton. Most stats methods write a log line through onLog, map
 * numeric codes or JSON input onto string labels, pack them into a Bundle keyed by the Param names
 * and log it under an Event name or a name built from their arguments. Level start, finish and
 * failure go to Umeng instead, and the resume and pause hooks forward to Umeng's session tracking.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsManager extends ManagerHelper
{
    /**
     * Created on the first Instance() call and never cleared in this class, so every caller shares
     * one object and one FirebaseAnalytics handle.
     */
    private static StatsManager      m_instance           = null;
    public static final String       TAG                  = "StatsManager";
    /**
     * Firebase event names used by the stats methods; DAY_STATS is only a prefix, which statsDay
     * completes with the day number.
     */
    public final class Event
    {
        public static final String REMOTE_CONFIG   = "event_remote_config";
        public static final String IAP_PROCESS     = "event_iap_pay";
        public static final String IAP_SUCCESS     = "event_iap_success";
        public static final String IAP_FAILED      = "event_iap_failed";
        public static final String VIDEO          = "event_video";
        public static final String DAY_STATS       = "event_day_";
        public static final String FIRST_PAY       = "event_first_pay";
        public static final String RATE            = "event_rate";
        public static final String ONLINE          = "event_online";
        public static final String TASK            = "event_task";
        public static final String ITEM            = "event_item";
        public static final String GOOGLE_SERVICES = "event_goolge_services";
        public static final String IAP             = "event_iap";
        public static final String ADS             = "ads";
        public final static String ADS_CLICK = "ads_click";
        public final static String DAILY = "event_daily";
        public final static String SCHOOL = "event_school_make";
        public final static String SCHOOL_MAKE = "event_school_make";
        public final static String MORE_GAME = "event_more_game";
        public final static String VIEW_PAY = "event_view_pay";
        public final static String CLICK_INTERSTITIAL = "click_interstitial";
        public final static String CLICK_REWARDEDVIDO = "click_rewardedvido";
    }

    /**
     * Bundle keys for event parameters; DAY, PAY_USER, PASS_LEVEL, UNLOCK_LEVEL and ITEMS also
     * serve as the JSON field names that statsDay reads.
     */
    public final class Param
    {
        public static final String DAY            = "day";
        public static final String PAY_USER        = "pay_user";

        public static final String PASS_LEVEL      = "pass_level";
        public static final String UNLOCK_LEVEL    = "unlock_level";
        public static final String ITEMS           = "items";
        public static final String TYPE            = "z_type";
        public static final String NAME            = "z_name";
        public static final String ATTR            = "z_attr";
        public static final String STATE           = "z_state";
        public static final String MSG             = "z_msg";
        public static final String VALUE           = "z_value";
        public static final String SCORE           = "z_score";
        public static final String AMOUNT          = "z_amount";
        public static final String ID              = "z_id";
        public static final String CHANNEL         = "z_channel";
    }

    /**
     * Set only in onInit, and every method that calls logEvent dereferences it, so onInit must run
     * before any of them or a NullPointerException follows.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Synchronized so that two threads arriving first at the same time cannot each create an
     * instance; all the static jni methods reach the object through here.
     */
    public static synchronized StatsManager Instance()
    {
        if (m_instance == null)
            m_instance = new StatsManager();
        return m_instance;
    }

    /**
     * Runs the base class setup first, then starts the Umeng game agent and takes the Firebase
     * instance for this activity.
     */
    @Override
    public void onInit(AppActivity activity)
    {
        super.onInit(activity);
        com.umeng.analytics.game.UMGameAgent.init(activity);
        onLog(TAG, "onInit");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Paired with onPause so Umeng can measure how long the activity stays in the foreground;
     * mActivity comes from the base class.
     */
    @Override
    protected void onResume()
    {
        com.umeng.analytics.MobclickAgent.onResume(mActivity);
        onLog(TAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        com.umeng.analytics.MobclickAgent.onPause(mActivity);
        onLog(TAG, "onPause");
    }

    @Override
    protected void onDestroy()
    {
        onLog(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        onLog(TAG, "onActivityResult");
    }

    /**
     * Each static bridge looks up the singleton and forwards its arguments in the same order, so
     * it can be called without holding an instance; here id becomes the name and type the zone.
     */
    public static void jniStatsVideo(int state,String id,String type)
    {
        Instance().statsVideo(state, id, type);
    }

    public static void jniStatsDay(String data)
    {
        Instance().statsDay(data);
    }

    public static void jniStatsFirstPay(int level)
    {
        Instance().statsFirstPay(level);
    }

    public static void jniStatsOnline(int minute)
    {
        Instance().statsOnline(minute);
    }

    public static void jniStatsRate(int state)
    {
        Instance().statsRate(state);
    }

    public static void jniStatsTask(String name, int amount, int state)
    {
        Instance().statsTask(name, amount, state);
    }

    public static void jniStatsUseItem(String name, int amount)
    {
        Instance().statsUseItem(name, amount);
    }

    public static void jniStatsItem(String name, int amount, int buy)
    {
        Instance().statsItem(name, amount, buy);
    }

    public static void jniStatsMoreGame(String name)
    {
        Instance().statsMoreGame(name);
    }

    public static void jniStatsIap(String name, int state, String msg,String type)
    {
        Instance().statsIap(name, state, msg, type);
    }

    public static void jniStatsGameInfo(int level,int time,int gold,int bullet1,int bullet2,int bullet3, int bullet4, int bullet5)
    {
        Instance().statsGameInfo(level, time, gold, bullet1,bullet2, bullet3, bullet4, bullet5);
    }

    public static void jniStatsLevelState(int state,int level)
    {
        Instance().statsLevelState(state,level);
    }

    public static void jniStatsFlower(int color,int index)
    {
        Instance().statsFlower(color,index);
    }

    public static void jniStatsDaily(int days)
    {
        Instance().statsDaily(days);
    }

    public void statsRemoteConfig(String key, String value)
    {

    }

    /**
     * Maps the state code to a label: 0 failed, 1 success, 2 cancle, 5 show. Any other code, such
     * as 3 or 4, leaves the label empty, yet the event is still logged under event_video.
     */
    public void statsVideo(int state, String name,String zone)
    {
        onLog(TAG, "statsVideo" + "::name::" + name + "::state::" + state +"::attr::"+zone);
        String str_state = "";
        switch (state)
        {
            case 0:
            {
                str_state ="failed";
                break;
            }
            case 1:
            {
                str_state ="success";
                break;
            }
            case 2:
            {
                str_state ="cancle";
                break;
            }
            case 5:
            {
                str_state ="show";
                break;
            }
            default:
                break;
        }
        // Name and zone are sent as z_name and z_attr next to the state label.
        Bundle params = new Bundle();
        params.putString(Param.NAME,name);
        params.putString(Param.STATE,str_state);
        params.putString(Param.ATTR,zone);
        mFirebaseAnalytics.logEvent(Event.VIDEO,params);
    }

    public void statsGameInfo(int level,int time,int gold,int bullet1,
                              int bullet2,int bullet3,int bullet4,int bullet5)
    {
        // The event name is built from the level, e.g. level 12 logs lvl_12, so each level appears
        // as its own Firebase event.
        String event = "lvl_" + level;
        onLog(TAG, "statsGameInfo" + "::level::" + level + "::rainbowBall::" + bullet2 + "::fireBall::" + bullet3 + "::missile::" + bullet4);
        Bundle params = new Bundle();
        // Time goes under z_score and gold under z_amount; the five bullet counts use fixed keys
        // in argument order.
        params.putInt(Param.SCORE,time);
        params.putInt(Param.AMOUNT,gold);
        params.putInt("add5",bullet1);
        params.putInt("show3",bullet2);
        params.putInt("rainbowBall",bullet3);
        params.putInt("fireBall",bullet4);
        params.putInt("missile",bullet5);
        mFirebaseAnalytics.logEvent(event,params);
    }

    public void statsMakeItem(String name, int amount)
    {
        onLog(TAG, "statsMakeItem" + "::id::" + name + "::amount::" + amount);
    }


    public void statsItem(String name, int amount, int buy)
    {
        onLog(TAG, "statsItem" + "::id::" + name + "::amount::" + amount + "::channel::" + buy);
    }

    /**
     * The event defaults to event_iap_pay for any state other than 0 (event_iap_failed) or 1
     * (event_iap_success), e.g. state 2 logs event_iap_pay; the state number itself is not sent.
     */
    public void statsIap(String name, int state, String msg,String zone)
    {
        onLog(TAG, "statsIap" + "::key::" + name + "::state::" + state + "::msg::" + msg+"::attr::"+zone);
        Bundle params = new Bundle();
        String event = Event.IAP_PROCESS;
        switch (state)
        {
            case 0:
            {
                event = Event.IAP_FAILED;
                break;
            }
            case 1:
            {
                event = Event.IAP_SUCCESS;
                break;
            }
            default:
                break;
        }
        // A second log line records which event was chosen after the switch.
        onLog(TAG, "statsIap" + "::" + event);
        params.putString(Param.NAME, name);
        params.putString(Param.MSG, msg);
        params.putString(Param.ATTR, zone);
        mFirebaseAnalytics.logEvent(event, params);
    }

    public void statsMoreGame(String name)
    {
        onLog(TAG, "statsMoreGame" + "::name::" + name);
        Bundle params = new Bundle();
        // Only the name is sent, under z_name, with the event_more_game event.
        params.putString(Param.NAME, name);
        mFirebaseAnalytics.logEvent(Event.MORE_GAME, params);
    }


    public void statsUseItem(String name, int amount)
    {
        useItem(name, amount, 1);
    }

    public void buyItem(String name, int level, double amount)
    {

    }

    public void useItem(String name, int level, double amount)
    {
        onLog(TAG, "useItem" + "::name::" + name + "::amount::" + level);
    }

    public void statsTask(String name, int amount, int state)
    {
        String event = Event.TASK + "_" + name;
        onLog(TAG, "statsTask" + "::key::" + event + "::amount::" + amount);
    }

    /**
     * Maps 0, 1, 2 and 11 to labels; type starts as null so that every other code reaches the
     * check below unchanged.
     */
    public void statsRate(int state)
    {
        onLog(TAG, "statsRate" + "::" + state);
        Bundle params = new Bundle();
        String type = null;
        switch (state)
        {
            case 0:
            {
                type = "failed";
                break;
            }
            case 1:
            {
                type = "success";
                break;
            }
            case 2:
            {
                type = "cancle";
                break;
            }
            case 11:
            {
                type = "reward";
                break;
            }
            default:
                break;
        }
        // Unknown states are logged without a state parameter
        if (type != null)
        {
            params.putString(Param.STATE, type);
        }
        mFirebaseAnalytics.logEvent(Event.RATE, params);
    }


    public void statsOnline(int minute)
    {
        onLog(TAG, "statsOnline" + "::" + minute);
        // The minute count becomes a text label, e.g. 30 becomes online_30, sent under z_value.
        String tag_value = "online_" + minute;
        Bundle params = new Bundle();
        params.putString(Param.VALUE, tag_value);
        mFirebaseAnalytics.logEvent(Event.ONLINE, params);
    }

    /**
     * Reports to Umeng rather than Firebase: 9 starts, 1 finishes and 0 fails a level keyed
     * level_<n>, e.g. level 4 gives level_4. The same key is built in all three cases, so a start
     * and its later finish or fail refer to the same level; other states do nothing beyond the log
     * line.
     */
    public void statsLevelState(int state, int level)
    {
        String key = "level_" + level;
        onLog(TAG, "statsLevelState" + "::" + state+"-level::" + level);

        switch (state)
        {
            case 1:
            {
                com.umeng.analytics.game.UMGameAgent.finishLevel(key);
                break;
            }
            case 0:
            {
                com.umeng.analytics.game.UMGameAgent.failLevel(key);
                break;
            }
            case 9:
            {
                com.umeng.analytics.game.UMGameAgent.startLevel(key);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The level is sent as a text value such as lvl_7 under z_value, not as a number.
     */
    public void statsFirstPay(int level)
    {
        onLog(TAG, "statsFirstPay::level::" + level);
        String key = "lvl_" + level;
        Bundle params = new Bundle();
        params.putString(Param.VALUE, key);
        mFirebaseAnalytics.logEvent(Event.FIRST_PAY, params);
    }

    /**
     * The type "Gold" goes to Umeng's overload without an item name; any other type goes to the
     * overload that takes the item name and count with a fixed 1.0 as third argument. A null type
     * throws a NullPointerException because equals is called on it.
     */
    public void statsBonus(String type, int num, int amount)
    {
        if (type.equals("Gold"))
        {
            com.umeng.analytics.game.UMGameAgent.bonus(num, amount);
        }
        else
        {
            com.umeng.analytics.game.UMGameAgent.bonus(type, num, 1.0, amount);
        }
    }

    /**
     * Expects a JSON object with day, pass_level, unlock_level, pay_user and an optional items
     * array; nothing is logged when parsing gives null or when day is zero or negative.
     */
    public void statsDay(String data)
    {
        onLog(TAG, "statsDay" + "::" + data);
        JSONObject json = JsonTool.parseJson(data);
        if (json != null)
        {
            Bundle params = new Bundle();
            int day = JsonTool.getInt(json, Param.DAY);
            if (day > 0)
            {
                // The event name is the prefix plus the day, e.g. day 7 logs event_day_7.
                String key = Event.DAY_STATS + day;
                String pass_level = "";
                int level = JsonTool.getInt(json, Param.PASS_LEVEL);
                int unlock_level = JsonTool.getInt(json, Param.UNLOCK_LEVEL);
                // pay_user is sent as the text true or false rather than as a boolean.
                if (JsonTool.getBoolean(json, Param.PAY_USER))
                {
                    params.putString(Param.PAY_USER, "true");
                }
                else
                {
                    params.putString(Param.PAY_USER, "false");
                }
                // Buckets the passed level into a range label whose upper bound is inclusive, e.g.
                // level 5 gives 0-5, 6 gives 5-10, 31 gives 30-40 and 51 gives >50; zero or
                // negative levels fall into 0-5.
                if (level <= 5)
                {
                    pass_level = "0-5";
                }
                else if (level <= 10)
                {
                    pass_level = "5-10";
                }
                else if (level <= 15)
                {
                    pass_level = "10-15";
                }
                else if (level <= 20)
                {
                    pass_level = "15-20";
                }
                else if (level <= 30)
                {
                    pass_level = "20-30";
                }
                else if (level <= 40)
                {
                    pass_level = "30-40";
                }
                else if (level <= 50)
                {
                    pass_level = "40-50";
                }
                else
                {
                    pass_level = ">50";
                }

                // Both the bucket label (under z_value) and the exact pass and unlock levels are
                // sent, so reports can group by range or by exact level.
                params.putString(Param.VALUE, pass_level);
                params.putInt(Param.PASS_LEVEL, level);
                params.putInt(Param.UNLOCK_LEVEL, unlock_level);

                // Each item adds two parameters keyed by its id: the id with the integer amount,
                // and id_value with the value string. For example id gem, amount 3 and value blue
                // add gem=3 and gem_value=blue.
                JSONArray array = JsonTool.getArray(json, Param.ITEMS);
                if (array != null)
                {
                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject item = JsonTool.getArrayElement(array, i);
                        String id = JsonTool.getString(item, "id");
                        String attr = JsonTool.getString(item, "value");
                        // Items with an empty id are skipped; a repeated id overwrites the earlier
                        // item's keys, because a Bundle holds one value per key.
                        if (id.isEmpty())
                        {
                            continue;
                        }
                        int val = JsonTool.getInt(item, "amount");
                        String attr_value = String.format("%s_value", id);
                        params.putString(attr_value, attr);
                        params.putInt(id, val);
                    }
                }
                // Logged only inside the positive-day branch, after all items have been added.
                mFirebaseAnalytics.logEvent(key,params);
            }
        }
    }

    public void statsDaily(int days)
    {
        // The day count becomes a label such as day_3, sent under z_value with the event_daily
        // event.
        String key = "day_" + days;
        onLog(TAG, "statsDaily" + "::" + days);
        Bundle params = new Bundle();
        params.putString(Param.VALUE, key);
        mFirebaseAnalytics.logEvent(Event.DAILY, params);
    }

    public void statsFlower(int color, int index)
    {
        // The key combines both numbers, e.g. color 2 and index 5 give flower2_5, logged under the
        // literal event name flower_new rather than an Event constant.
        String key = "flower" + color + "_" + index;
        onLog(TAG, "statsStatsFlower:::" + key);
        Bundle  params = new Bundle();
        params.putString(Param.VALUE,key);
        mFirebaseAnalytics.logEvent("flower_new",params);
    }

    /**
     * type is used directly as the Firebase event name, so it must be a valid event name, such as
     * one of the Event constants; msg goes under z_name.
     */
    public void statsClickAds(String type, String msg)
    {
        onLog(TAG, "statsClickAds" + "::" + type);
        Bundle params = new Bundle();
        params.putString(Param.NAME,msg);
        mFirebaseAnalytics.logEvent(type, params);
    }

    /**
     * Turns a Google Play services ConnectionResult code into a readable label sent as z_msg under
     * the GOOGLE_SERVICES event. The log line is written only after the mapping, so it shows the
     * label rather than the raw code.
     */
    public void statsGoogleServices(int code)
    {
        String msg = "";
        Bundle params = new Bundle();
        switch(code)
        {
            case ConnectionResult.SUCCESS:
            {
                msg = "success"; break;
            }
            case ConnectionResult.SERVICE_MISSING:
            {
                msg = "service_missing"; break;
            }
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            {
                msg = "update_required"; break;
            }
            case ConnectionResult.SERVICE_DISABLED:
            {
                msg = "service_disabled"; break;
            }
            case ConnectionResult.SIGN_IN_REQUIRED:
            {
                msg = "sign_in_required"; break;
            }
            case ConnectionResult.INVALID_ACCOUNT:
            {
                msg = "invalid_account"; break;
            }
            case ConnectionResult.RESOLUTION_REQUIRED:
            {
                msg = "resolution_required"; break;
            }
            case ConnectionResult.NETWORK_ERROR:
            {
                msg = "network_error"; break;
            }
            case ConnectionResult.INTERNAL_ERROR:
            {
                msg = "internal_error"; break;
            }
            case ConnectionResult.SERVICE_INVALID:
            {
                msg = "service_invalid"; break;
            }
            case ConnectionResult.DEVELOPER_ERROR:
            {
                msg = "developer_error"; break;
            }
            case ConnectionResult.LICENSE_CHECK_FAILED:
            {
                msg = "license_check_failed"; break;
            }
            case ConnectionResult.CANCELED:
            {
                msg = "canceled"; break;
            }
            case ConnectionResult.TIMEOUT:
            {
                msg = "timeout"; break;
            }
            case ConnectionResult.INTERRUPTED:
            {
                msg = "interrupted"; break;
            }
            case ConnectionResult.API_UNAVAILABLE:
            {
                msg = "api_unavailable"; break;
            }
            case ConnectionResult.SIGN_IN_FAILED:
            {
                msg = "sign_in_failed"; break;
            }
            case ConnectionResult.SERVICE_UPDATING:
            {
                msg = "service_updating"; break;
            }
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
            {
                msg = "missing_permission"; break;
            }
            case ConnectionResult.RESTRICTED_PROFILE:
            {
                msg = "restricted_profile"; break;
            }
            // Any code not listed above, including ones added to ConnectionResult later, reports
            // unknown so the event is always sent with a label.
            default:
            {
                msg =  "unknown"; break;
            }
        }
        onLog(TAG, "statsGoogleServices" + "::" + msg);
        params.putString(Param.MSG, msg);
        mFirebaseAnalytics.logEvent(Event.GOOGLE_SERVICES, params);
    }

}
