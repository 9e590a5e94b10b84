package org.cocos2dx.cpp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient JSON reading for the stats sent by native code: whatever is missing or of another type
 * reads as 0, false, "" or null.
 */
public class JsonTool {

    /**
     * Null for text that is not a JSON object.
     */
    public static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key);
    }

    public static String getString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    /**
     * Null where the element is missing or not an object.
     */
    public static JSONObject getArrayElement(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }
}
