/*
 * Writes an enum constant as its name and reads it back with Enum.valueOf, which matches the
 * string exactly against the target enum's constant names.
 */
package app.book;

import java.lang.reflect.Type;

public final class EnumTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object str, final Type type) {
        return Enum.valueOf((Class) type, str.toString());
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return Enum.class.isAssignableFrom(type);
    }

    @Override
    public final Object serialize(final Object instance) {
        return ((Enum) instance).name();
    }
}
