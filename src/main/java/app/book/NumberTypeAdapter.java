/*
 * Converts JSON numbers and numeric strings to the requested numeric type through the standard
 * Number narrowing methods, and passes any value through unchanged when serializing.
 */
package app.book;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public final class NumberTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object elem, final Type type) {
        Number number;
        if (elem instanceof Number) {
            number = (Number) elem;
        } else if (elem instanceof String) {
            // 不是数字的字符串抛出NumberFormatException
            number = new BigDecimal(((String) elem).trim());
        } else {
            return null;
        }
        // Narrowing truncates and wraps: "3.9" to int gives 3, and 300 to byte gives 44.
        Class<?> clz = TypeUtils.getRawType(type);
        if (clz == int.class || clz == Integer.class) {
            return number.intValue();
        } else if (clz == long.class || clz == Long.class) {
            return number.longValue();
        } else if (clz == double.class || clz == Double.class) {
            return number.doubleValue();
        } else if (clz == float.class || clz == Float.class) {
            return number.floatValue();
        } else if (clz == short.class || clz == Short.class) {
            return number.shortValue();
        } else if (clz == byte.class || clz == Byte.class) {
            return number.byteValue();
        }
        // Other targets, such as Number or BigDecimal, receive the value as it was parsed or
        // given.
        return number;
    }

    @Override
    public final boolean supports(final Class<?> type) {
        // Accepts Number subclasses and the six numeric primitives; boolean, char and void are
        // excluded.
        return Number.class.isAssignableFrom(type) || (type.isPrimitive()
                && type != boolean.class && type != char.class && type != void.class);
    }

    @Override
    public final Object serialize(final Object instance) {
        return instance;
    }
}
