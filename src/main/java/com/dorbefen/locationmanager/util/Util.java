/*
 * Turns org.json trees into plain Java collections. toMap walks an object's keys and toList walks
 * an array by index, and both pass each value to toValue, which recurses into nested objects and
 * arrays.
 */
package com.dorbefen.locationmanager.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Util {
    /**
     * Nested objects become maps, arrays become lists and JSON nulls become null.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        // LinkedHashMap keeps keys in the order json.keys() returns them.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toValue(json.get(key)));
            }
        } catch (JSONException e) {
            // toMap wraps the checked JSONException in an unchecked IllegalStateException, so its
            // callers need no throws clause, while toList passes the checked exception on.
            throw new IllegalStateException(e);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        return value == JSONObject.NULL ? null : value;
    }
}
