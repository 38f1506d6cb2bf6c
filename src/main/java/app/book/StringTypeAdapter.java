/*
 * Converts to and from String. JSONObject.NULL becomes null and any other Json value becomes its
 * toString text. serialize expects a non-null instance.
 */
package app.book;

import org.json.JSONObject;

import java.lang.reflect.Type;

public final class StringTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object elem, final Type type) {
        return elem == JSONObject.NULL ? null : elem.toString();
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return type == String.class;
    }

    @Override
    public final Object serialize(final Object instance) {
        return instance.toString();
    }
}
