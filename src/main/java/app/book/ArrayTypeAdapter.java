/*
 * Converts between Java arrays and JSON arrays. Deserialize builds an array of the target class's
 * component type from a JsonArray, converting each element through JsonConverter.fromObject.
 * Serialize turns each element into a plain value through ToJson.toPlainObject and collects them
 * into a list.
 */
package app.book;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class ArrayTypeAdapter implements Deserializer, Serializer {

    @Override
    public final Object deserialize(final Object ja, final Type type) {
        // Only an input whose class is exactly JsonArray is handled; any other input yields null,
        // which lets JsonConverter move on to the next adapter.
        if (ja.getClass().equals(JsonArray.class)) {
            JsonArray j = (JsonArray) ja;
            if (type instanceof GenericArrayType) {
                throw new IllegalArgumentException("Does not support generic array!");
            }

            Class<?> clz = (Class<?>) type;
            Class<?> component = clz.getComponentType();
            int length = j.length();

            // Array.newInstance also builds primitive arrays, e.g. for int[] with three items it
            // creates an int[3], and Array.set unboxes each converted value into it.
            Object array = Array.newInstance(component, length);

            for (int i = 0; i < length; i++) {
                Array.set(array, i, JsonConverter.<Object>fromObject(j.get(i), component));
            }

            return array;
        }
        return null;
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return type.isArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object serialize(final Object instance) {
        List list = new ArrayList();
        // Read through Array, so that a primitive array such as int[] is taken too.
        for (int i = 0; i < Array.getLength(instance); i++) {
            list.add(ToJson.toPlainObject(Array.get(instance, i)));
        }

        return list;
    }
}
