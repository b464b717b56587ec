/*
 * parseJson creates the bean through its no-argument constructor. It then fills each public field
 * from the JSON key with the same name, converting by the field's declared type. convert calls
 * itself for list elements and calls toBean for nested objects. A failure on one field is logged
 * and skipped, while a failure to create the top-level bean makes the result null.
 */
package com.teldelor.weixiao.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON -> bean by public field name. Nested beans, ArrayList&lt;X&gt; fields and Object fields
 * (which get the raw JSONObject / JSONArray / value) are filled; a field whose value does not fit
 * keeps its default.
 */
public class ParseUtils {

    //解析失败返回 null
    public static <T> T parseJson(String json, Class<T> cls) {
        try {
            return toBean(new JSONObject(json), cls);
        } catch (Exception e) {
            L.e("ParseUtils: " + e);
            return null;
        }
    }

    private static <T> T toBean(JSONObject object, Class<T> cls) throws Exception {
        // Requires a no-argument constructor reachable from here; otherwise the exception reaches
        // parseJson for the top-level bean, or leaves a nested bean's field at its default.
        T bean = cls.getDeclaredConstructor().newInstance();
        // getFields includes inherited public fields.
        for (Field field : cls.getFields()) {
            int mod = field.getModifiers();
            // Static and final fields are skipped. A missing key and a JSON null both pass isNull,
            // so the field keeps its initial value.
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || object.isNull(field.getName())) continue;
            try {
                field.set(bean, convert(object.get(field.getName()), field.getType(), field.getGenericType()));
            } catch (Exception e) {
                L.e("ParseUtils: " + field.getName() + " " + e);
            }
        }
        return bean;
    }

    private static Object convert(Object value, Class<?> type, Type generic) throws Exception {
        if (value == null || value == JSONObject.NULL) return null;
        if (type == Object.class) return value;
        // Any JSON value becomes its text: the number 5 gives "5" and a nested object gives its
        // JSON text.
        if (type == String.class) return value.toString();
        // Numeric strings go through Double and are then narrowed, so "12.9" for an int field
        // gives 12.
        if (type == int.class || type == Integer.class) return number(value).intValue();
        if (type == long.class || type == Long.class) return number(value).longValue();
        if (type == double.class || type == Double.class) return number(value).doubleValue();
        if (type == float.class || type == Float.class) return number(value).floatValue();
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf is true only for "true" in any case, so "1" gives false.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        // The value must be a JSONArray, or the cast fails and the field is skipped.
        if (List.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) value;
            Type elementType = generic instanceof ParameterizedType
                    ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
            Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType : Object.class;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i), elementClass, elementType));
            }
            return list;
        }
        // Any other type is treated as a nested bean, so the value must be a JSONObject.
        return toBean((JSONObject) value, type);
    }

    private static Number number(Object value) {
        // Numbers pass through unchanged; other values are trimmed and parsed as a double.
        return value instanceof Number ? (Number) value : Double.valueOf(value.toString().trim());
    }
}
