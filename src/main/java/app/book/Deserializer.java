/*
 * supports selects an adapter by class; deserialize then converts one value.
 */
package app.book;

import java.lang.reflect.Type;

/**
 * 将Json值转换成指定类型的对象，不能转换时返回null
 */
public interface Deserializer {

    Object deserialize(Object elem, Type type);

    boolean supports(Class<?> type);
}
