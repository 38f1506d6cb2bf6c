/*
 * Reflection helpers that reduce a generic Type to its Class and tell which types are written as
 * one Json value.
 */
package app.book;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class TypeUtils {

    /**
     * 泛型的原始类型：List&lt;String&gt;为List，T[]为数组类，类型变量为Object
     */
    public static Class<?> getRawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return getRawType(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            Class<?> component = getRawType(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array is made only to get its class; e.g. List<String>[] gives
            // List[].class.
            return Array.newInstance(component, 0).getClass();
        }
        // Wildcards and type variables both fall back to Object.
        return Object.class;
    }

    /**
     * 写成单个Json值的类型：基本类型及其包装类、字符串
     */
    public static boolean isSimpleType(Class<?> type) {
        // Number.isAssignableFrom also admits BigDecimal, BigInteger and the atomic number types.
        return type.isPrimitive() || type == String.class || type == Boolean.class
                || type == Character.class || Number.class.isAssignableFrom(type);
    }
}
