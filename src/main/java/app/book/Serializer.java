/*
 * Pairs a type test with a conversion; StringTypeAdapter implements both methods.
 */
package app.book;

/**
 * 将对象转换成可写入Json的值，不能转换时返回null
 */
public interface Serializer {

    Object serialize(Object instance);

    boolean supports(Class<?> type);
}
