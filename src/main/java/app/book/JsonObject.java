/*
 * Wraps org.json's JSONObject: the string constructor turns parse errors into
 * IllegalArgumentException, and get returns values through wrap, so nested objects and arrays come
 * back as these wrapper types.
 */
package app.book;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;

/**
 * Json对象
 */
public class JsonObject {

    private final JSONObject object;

    public JsonObject(String json) {
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JsonObject(Map map) {
        object = new JSONObject(map);
    }

    JsonObject(JSONObject object) {
        this.object = object;
    }

    public static String quote(String value) {
        return JSONObject.quote(value);
    }

    /**
     * {@link #quote(String)}的逆操作
     */
    public static String unquote(String quoted) {
        try {
            // nextValue parses one JSON value: a quoted "a" gives a, while a non-string value such
            // as 5 fails the cast with ClassCastException.
            return (String) new JSONTokener(quoted).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public Object get(String key) {
        // A missing key gives plain null, unlike an explicit JSON null, which comes back as
        // JSONObject.NULL.
        return wrap(object.opt(key));
    }

    /**
     * 嵌套的数组和对象分别为JsonArray和JsonObject，整数都为Long（日期以毫秒数保存），null为JSONObject.NULL
     */
    static Object wrap(Object value) {
        if (value instanceof JSONArray) {
            return new JsonArray((JSONArray) value);
        } else if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        } else if (value instanceof Integer) {
            // Only Integer is widened; Long, Double and every other value pass through unchanged.
            return ((Integer) value).longValue();
        }
        return value;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
