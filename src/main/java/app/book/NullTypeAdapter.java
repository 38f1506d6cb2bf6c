package app.book;

import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * 最后尝试的解析器：Json的null，以及其他解析器都不能转换的值，都转换为null
 */
public final class NullTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object elem, final Type type) {
        return null;
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return true;
    }

    @Override
    public final Object serialize(final Object instance) {
        return instance == JSONObject.NULL ? instance : null;
    }
}
