/*
 * Maps a Date to its millisecond time value for JSON and back; deserialize expects the element to
 * be a Long and builds a new Date from it.
 */
package app.book;

import java.lang.reflect.Type;
import java.util.Date;

public final class DateTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object elem, final Type type) {
        return new Date((Long) elem);
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return Date.class.isAssignableFrom(type);
    }

    @Override
    public final Object serialize(final Object instance) {
        return ((Date) instance).getTime();
    }
}
