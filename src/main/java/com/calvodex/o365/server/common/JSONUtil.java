package com.calvodex.o365.server.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    // Null when the text is no JSON object.
    public static JSONObject parseToJSONObject(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray appendJSONArray(JSONArray array, JSONArray more) {
        array.putAll(more);
        return array;
    }

    // Copies the values as they are, non-JSON values (sessions, credentials, sets) included.
    public static JSONObject clone(JSONObject object) {
        JSONObject copy = new JSONObject();
        for (String key : object.keySet()) {
            copy.put(key, object.get(key));
        }
        return copy;
    }
}
