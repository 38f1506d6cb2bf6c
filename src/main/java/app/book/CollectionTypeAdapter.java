/*
 * Converts between Collection types and JSON arrays. Deserialize picks a concrete collection for
 * the requested raw type through newCollection, then fills it with each JsonArray element
 * converted to the first type argument. Serialize walks any Iterable and collects each element's
 * plain value from ToJson.toPlainObject into a list.
 */
package app.book;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public final class CollectionTypeAdapter implements Deserializer, Serializer {

    /**
     * Candidates are tested in order, so any type a HashSet can be assigned to, such as Set or
     * Collection, gets a HashSet; a List reaches the ArrayList test, and SortedSet reaches the
     * TreeSet test. AbstractCollection is checked before all of these because it is also a
     * supertype of HashSet and would otherwise get a set.
     */
    private static Collection<Object> newCollection(Class<?> rawType,
                                                    Type generic) {
        // AbstractCollection 使用 ArrayList
        if (rawType == AbstractCollection.class) {
            return new ArrayList<Object>();
        }

        if (rawType.isAssignableFrom(HashSet.class)) {
            return new HashSet<Object>();
        } else if (rawType.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet<Object>();
        } else if (rawType.isAssignableFrom(TreeSet.class)) {
            return new TreeSet<Object>();
        } else if (rawType.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<Object>();
        } else if (rawType.isAssignableFrom(EnumSet.class)) {
            // 元素类型取第一个泛型参数，没有时为Object
            Type elementType = (generic instanceof ParameterizedType)
                    ? ((ParameterizedType) generic).getActualTypeArguments()[0]
                    : Object.class;
            return EnumSet.noneOf((Class) elementType);
        } else {
            try {
                // Any other type is created through its no-argument constructor, and every failure
                // there is reported as an IllegalArgumentException naming the class.
                return (Collection<Object>) rawType.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("create instane error, class "
                        + rawType.getName());
            }
        }
    }

    @Override
    public final Object deserialize(final Object arr, final Type type) {

        if (arr.getClass().equals(JsonArray.class)) {
            Class<?> rawType = TypeUtils.getRawType(type);
            JsonArray j = (JsonArray) arr;

            Collection<Object> result = newCollection(rawType, type);
            // The element type is the first type argument, e.g. List<Integer> converts each JSON
            // element to Integer; a raw, unparameterized type reaches the throw below.
            if (type instanceof ParameterizedType) {
                Type actualType = ((ParameterizedType) type).getActualTypeArguments()[0];

                for (int index = 0; index < j.length(); index++) {
                    result.add(JsonConverter.<Object>fromObject(j.get(index), actualType));
                }
                return result;
            }
            throw new IllegalArgumentException(
                    "Does not support the implement for generics.");
        }
        return null;
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return Collection.class.isAssignableFrom(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object serialize(final Object instance) {
        List list = new ArrayList();
        // Elements are read in the source's iteration order, so a List keeps its order and a
        // HashSet gives no fixed order.
        Iterable<Object> c = (Iterable) instance;

        for (Object elem : c) {
            list.add(ToJson.toPlainObject(elem));
        }

        return list;
    }
}
