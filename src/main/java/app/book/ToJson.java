/*
 * Turns an object into JSON text. toPlainObject asks each registered serializer in list order and
 * takes the first non-null result, which gives plain values such as strings, numbers and lists.
 * toJson then quotes simple values and wraps lists and maps in their JSON forms.
 */
package app.book;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 将对象转换成Json
 */
public final class ToJson {

    /**
     * List order decides which serializer wins when several support the same class.
     */
    private static List<Serializer> serializers = new ArrayList<Serializer>();

    static {
        serializers.add(new StringTypeAdapter());
        serializers.add(new EnumTypeAdapter());
        serializers.add(new DateTypeAdapter());
        serializers.add(new NumberTypeAdapter());
        serializers.add(new CollectionTypeAdapter());
        serializers.add(new ArrayTypeAdapter());
        serializers.add(new NullTypeAdapter());
    }

    public static String toJson(final Object elem) {
        if (elem == null) {
            return null;
        }

        Object nativeObj = ToJson.toPlainObject(elem);

        if (TypeUtils.isSimpleType(nativeObj.getClass())) {
            return JsonObject.quote(nativeObj.toString());
        } else if (Collection.class.isAssignableFrom(nativeObj.getClass())) {
            // The collection and array serializers shown both return an ArrayList, so the List
            // cast holds for their output.
            return new JsonArray((List) nativeObj).toString();
        } else if (Map.class.isAssignableFrom(nativeObj.getClass())) {
            return new JsonObject((Map) nativeObj).toString();
        } else {
            throw new IllegalArgumentException("Unsupported Class : " + nativeObj.getClass());
        }
    }

    public static Object toPlainObject(final Object elem) {
        if (elem != null) {
            // Execution only reaches the throw below when no serializer supports the class or
            // every supporting one returns null.
            for (Serializer each : serializers) {
                if (each.supports(elem.getClass())) {
                    Object obj = each.serialize(elem);
                    if (obj != null) {
                        return obj;
                    }
                }
            }
        }else{
            return null;
        }
        // 对象不支持
        throw new IllegalArgumentException("Unsupported Class : " + elem.getClass());
    }

}
