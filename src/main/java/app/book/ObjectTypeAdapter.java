/*
 * Creates the object through its no-argument constructor, private ones included, then fills each
 * declared field that has a matching key, converting each value recursively through JsonConverter
 * by the field's generic type.
 */
package app.book;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * 将Json对象按字段名转换成对象，字段值再交给JsonConverter转换
 */
public final class ObjectTypeAdapter implements Deserializer {

    @Override
    public final Object deserialize(final Object elem, final Type type) {
        // Anything other than a JsonObject yields null.
        if (!(elem instanceof JsonObject)) {
            return null;
        }
        JsonObject json = (JsonObject) elem;
        Class<?> clz = TypeUtils.getRawType(type);
        try {
            Constructor<?> constructor = clz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object result = constructor.newInstance();
            // Only fields declared on this class are filled; inherited fields are not visited.
            for (Field field : clz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || !json.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = JsonConverter.fromObject(json.get(field.getName()), field.getGenericType());
                // A null result is skipped for primitive fields, leaving their default such as 0
                // or false, since setting null on a primitive would throw.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(result, value);
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            // A class without a no-argument constructor, or one whose construction or field
            // setting fails reflectively, ends here.
            throw new IllegalArgumentException("create instance error, class " + clz.getName());
        }
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return !type.isPrimitive() && !type.isArray();
    }
}
