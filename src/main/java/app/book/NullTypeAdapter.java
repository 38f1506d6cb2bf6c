/*
 * supports accepts every class, so this adapter is the catch-all; deserialize and serialize return
 * null for anything that is neither a boolean nor JSON null.
 */
package app.book;

import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * 最后尝试的解析器：Json的true/false原样传递（字符串"true"/"false"转换为布尔值），Json的null，
 * 以及其他解析器都不能转换的值，都转换为null
 */
public final class NullTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object elem, final Type type) {
        Class<?> clz = TypeUtils.getRawType(type);
        // Object and other supertypes of Boolean also receive the Boolean unchanged.
        if (elem instanceof Boolean && (clz == boolean.class || clz.isAssignableFrom(Boolean.class))) {
            return elem;
        } else if (elem instanceof String && (clz == boolean.class || clz == Boolean.class)) {
            // Boolean.valueOf ignores case and treats any other text as false: " TRUE " gives
            // true, "yes" gives false.
            return Boolean.valueOf(((String) elem).trim());
        }
        return null;
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return true;
    }

    @Override
    public final Object serialize(final Object instance) {
        return instance == JSONObject.NULL || instance instanceof Boolean ? instance : null;
    }
}
