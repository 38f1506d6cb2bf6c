/*
 * Checks the JSON converter and the ToJson writer in both directions. Generic targets are passed
 * as reflected types taken from Gson TypeTokens, and plain targets as classes. The Resource class
 * gives an object whose fields of each kind are filled by key name. Failures are expected as
 * IllegalArgumentException, with the message compared only where one is given.
 */
package app.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/** JSON to objects and back through the adapters: arrays, collections, dates, enums, numbers, objects. */
@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {

    enum Kind { TEXT, VIDEO }

    /**
     * The field types cover a string, primitive and boxed booleans, an int, a date, an enum, a
     * list and an untyped Object.
     */
    static class Resource {
        String name;
        int pages;
        Date added;
        Kind kind;
        List<String> tags;
        boolean free;
        Boolean shown;
        Object extra;
    }

    @Test
    public void arraysCollectionsDatesEnumsBooleansAndSingleValuesGoThereAndBack() {
        Date first = new Date(1767225600000L);
        Date second = new Date(0);
        String dates = ToJson.toJson(Arrays.asList(first, second));
        // Dates are written as epoch milliseconds, so the epoch itself is written as 0.
        assertEquals("[1767225600000,0]", dates);
        // Reading back needs the full List<Date> type, which the TypeToken carries.
        assertEquals(Arrays.asList(first, second), JsonConverter.fromJson(dates, type(new TypeToken<List<Date>>() { })));

        String kinds = ToJson.toJson(new Kind[]{Kind.VIDEO, Kind.TEXT});
        // Enum constants are written by name, in array order.
        assertEquals("[\"VIDEO\",\"TEXT\"]", kinds);
        assertArrayEquals(new Kind[]{Kind.VIDEO, Kind.TEXT}, (Kind[]) JsonConverter.fromJson(kinds, Kind[].class));
        // The same text fills an EnumSet; set equality ignores order.
        assertEquals(EnumSet.of(Kind.VIDEO, Kind.TEXT),
                JsonConverter.fromJson(kinds, type(new TypeToken<EnumSet<Kind>>() { })));

        String words = ToJson.toJson(Arrays.asList("b", "a", "b"));
        // The duplicate "b" collapses, and the sorted set orders what is left, giving [a, b].
        assertEquals("[a, b]", JsonConverter.fromJson(words, type(new TypeToken<SortedSet<String>>() { })).toString());
        assertEquals(2, ((Set<?>) JsonConverter.fromJson(words, type(new TypeToken<Set<String>>() { }))).size());
        // Surrounding spaces are skipped, and 3.0 is accepted for an int element.
        assertArrayEquals(new int[][]{{1, 2}, {3}}, (int[][]) JsonConverter.fromJson(" [[1, 2], [3.0]] ", int[][].class));
        assertEquals("[[1,2],[3]]", ToJson.toJson(new int[][]{{1, 2}, {3}}));
        String flags = ToJson.toJson(Arrays.asList(true, false));
        assertEquals("[true,false]", flags);
        assertEquals(Arrays.asList(true, false), JsonConverter.fromJson(flags, type(new TypeToken<List<Boolean>>() { })));

        // Single values, which ToJson writes quoted.
        assertEquals("\"语文\"", ToJson.toJson("语文"));
        assertEquals("语文", JsonConverter.fromJson(ToJson.toJson("语文"), String.class));
        // Number and boolean round trips to primitive classes.
        assertEquals(42, JsonConverter.fromJson(ToJson.toJson(42), int.class));
        assertEquals(true, JsonConverter.fromJson(ToJson.toJson(true), boolean.class));
        // fromObject turns the string 12 into a long.
        assertEquals(12L, (long) JsonConverter.<Long>fromObject("12", long.class));
    }

    @Test
    public void objectFieldsAreFilledByName() {
        // The key "unknown" has no field and is skipped. The null in tags stays, and extra, typed
        // Object, receives a Boolean.
        Resource resource = (Resource) JsonConverter.fromJson("{\"name\":\"课文朗读\",\"pages\":3,\"added\":1767225600000,"
                + "\"kind\":\"VIDEO\",\"tags\":[\"语文\",null],\"unknown\":1,\"free\":true,\"shown\":false,\"extra\":true}",
                Resource.class);
        assertEquals("课文朗读", resource.name);
        assertEquals(3, resource.pages);
        assertEquals(new Date(1767225600000L), resource.added);
        assertEquals(Kind.VIDEO, resource.kind);
        assertEquals(Arrays.asList("语文", null), resource.tags);
        assertEquals(true, resource.free);
        assertEquals(false, resource.shown);
        assertEquals(true, resource.extra);
    }

    @Test
    public void whatCannotBeConvertedIsRefused() {
        // Empty text gives null rather than an exception.
        assertNull(JsonConverter.fromJson("", String.class));
        // A raw List has no element type to convert to.
        assertRefused(() -> JsonConverter.fromJson("[1]", List.class), "Does not support the implement for generics.");
        assertRefused(() -> JsonConverter.fromJson("[[1]]", type(new TypeToken<List<String>[]>() { })),
                "Does not support generic array!");
        // AUDIO is not a Kind constant.
        assertRefused(() -> JsonConverter.fromJson("[\"AUDIO\"]", Kind[].class), null);
        // A comma is missing between the elements.
        assertRefused(() -> JsonConverter.fromJson("[1 2]", int[].class), null);
        // ToJson has no writer for a plain class.
        assertRefused(() -> ToJson.toJson(new Resource()), "Unsupported Class : " + Resource.class);
    }

    private static Type type(TypeToken<?> token) {
        return token.getType();
    }

    /**
     * Passes only if the conversion throws IllegalArgumentException; a null message accepts any
     * message.
     */
    private static void assertRefused(Runnable conversion, String message) {
        try {
            conversion.run();
            fail("converted");
        } catch (IllegalArgumentException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
