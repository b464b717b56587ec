/*
 * Turns a Map into JSON text, and turns JSON object text back into nested HashMaps and ArrayLists
 * through a recursive walk.
 */
package com.teldelor.weixiao.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map <-> JSON text. Values may be strings, numbers, booleans, arrays, lists and nested maps.
 */
public class JsonUtil {

    public static String map2json(Map<?, ?> map) {
        return new JSONObject(map).toString();
    }

    //解析失败时返回空的 HashMap
    public static HashMap<String, Object> parse(String json) {
        try {
            // Any failure, such as null, malformed text or text holding an array instead of an
            // object, yields an empty map.
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    /**
     * Objects become HashMaps, arrays become ArrayLists, JSON null becomes Java null, and other
     * values stay as parsed, so {"a":[1,{"b":null}]} gives {a=[1, {b=null}]}.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
