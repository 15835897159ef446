/*
 * Converts between a flat JSONObject and a string-to-string map, one level deep, with each value
 * turned into a string.
 */
package com.bytedance.vemsgchannel.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * A null object gives null, not an empty map; values come from optString, so nested objects
     * and arrays arrive as their string form.
     */
    public static Map<String, String> json2Map(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }

        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            // 获得key
            String key = keys.next();
            map.put(key, jsonObj.optString(key));
        }
        return map;
    }

    /**
     * A null map gives an empty object; if put throws, the loop stops and the keys added so far
     * are kept.
     */
    public static JSONObject map2Json(Map<String, String> map) {
        JSONObject jsonObj = new JSONObject();
        if (map == null) {
            return jsonObj;
        }

        Iterator<String> iterator = map.keySet().iterator();
        try {
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                String value = map.get(key);
                jsonObj.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
