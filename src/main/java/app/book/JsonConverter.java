package app.book;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * json to object
 * 按注册顺序尝试各解析器
 */
public final class JsonConverter {

    /**
     * Order matters: the first adapter that supports the type and returns a non-null value wins.
     */
    static List<Deserializer> adapters;

    /**
     * 添加不同的解析器，做到对不同解析的收口
     */
    static {
        adapters = new ArrayList<>();
        adapters.add(new StringTypeAdapter());
        adapters.add(new EnumTypeAdapter());
        adapters.add(new DateTypeAdapter());
        adapters.add(new NumberTypeAdapter());
        adapters.add(new ObjectTypeAdapter());
        adapters.add(new CollectionTypeAdapter());
        adapters.add(new ArrayTypeAdapter());
        adapters.add(new NullTypeAdapter());
    }

    /**
     * 遍历支持该类型的解析器，返回第一个非null的解析结果
     * @param <T> generic
     * @param elem the object to convert
     * @param type the argument type
     * @return instance
     */
    public static final <T> T fromObject(final Object elem, final Type type) {
        Object result = null;

        for (Deserializer element : adapters) {
            if (!element.supports(TypeUtils.getRawType(type))) {
                continue;
            }
            // A null result means the type was not handled and the next adapter is tried. A real
            // null value cannot be told apart from that.
            result = element.deserialize(elem, type);
            if (result != null) {
                //noinspection unchecked
                return (T) result;
            }
        }

        // Reached when no adapter produced a value.
        return null;
    }

    /**
     * 将Json字符串转换成指定类型的对象
     * @param json  json string
     * @param type  target Type
     * @return instance
     */
    public static final Object fromJson(final String json, final Type type) {
        Object result;
        // Whitespace-only input is not caught here. It is trimmed and passed on as a plain string.
        if (json == null || json.length() == 0) {
            return null;
        } else {
            String str = json.trim();
            //识别类型，是array,object还是其他对象
            if (str.startsWith("[") && str.endsWith("]")) {
                result = JsonConverter.fromObject(new JsonArray(str), type);
            } else if (str.startsWith("{") && str.endsWith("}")) {
                result = JsonConverter.fromObject(new JsonObject(str), type);
            } else if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
                //a single value as ToJson writes it: quoted
                result = JsonConverter.fromObject(JsonObject.unquote(str), type);
            } else {
                //return as normal type
                result = JsonConverter.fromObject(str, type);
            }
        }

        return result;
    }
}
