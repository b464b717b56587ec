/*
 * Converts between JSON object text and Map with org.json. Parsing copies only the top-level keys.
 * Text that does not parse yields an empty map instead of an exception.
 */
package com.taltalio.open.treasure.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtil {

    /**
     * JSON 对象文本转成 HashMap（嵌套的对象/数组保持为 JSONObject/JSONArray），解析失败返回空的 HashMap
     */
    public static Map<String, Object> parse(String json) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            // Text that is not a JSON object throws JSONException here, and the map is returned
            // empty.
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt stores a JSON null as JSONObject.NULL, not as Java null.
                map.put(key, jsonObject.opt(key));
            }
        } catch (JSONException e) {
            L.e("JsonUtil.parse " + e.getMessage());
        }
        return map;
    }

    /**
     * Map 转成 JSON 对象文本，数组和嵌套的 Map 也转成 JSON
     */
    public static String map2json(Map<?, ?> map) {
        return new JSONObject(map).toString();
    }
}
