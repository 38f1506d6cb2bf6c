/*
 * Wraps org.json's JSONArray, reporting parse errors as IllegalArgumentException and returning
 * elements in the converted form that JsonObject.wrap produces.
 */
package app.book;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * Json数组，元素的取值见{@link JsonObject#wrap(Object)}
 */
public class JsonArray {

    private final JSONArray array;

    public JsonArray(String json) {
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JsonArray(List list) {
        array = new JSONArray(list);
    }

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public Object get(int index) {
        // opt gives null for an index out of range instead of throwing.
        return JsonObject.wrap(array.opt(index));
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
