/*
 * Runs under Robolectric so that Android classes such as Bitmap, Parcel, Uri, Activity and
 * ContentProvider work on the JVM. Each test calls the app's helpers directly with fixed inputs
 * and checks exact outputs; only the shelf-time test takes its inputs from the current clock. Some
 * tests touch shared state: the ActivityStackManager singleton and the static cursor of the
 * Gallery provider.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import com.zalrilix.v2.view.SortModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules the app rests on: prices, feedback copies, the sign-in month grid, shelf times, page links, ordering. */
@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

    @Test
    public void priceIsFenShownAsYuanAndOddInputIsRefused() {
        // Prices arrive as whole fen, a hundredth of a yuan: 1234 shows as 12.34, and 5 is padded
        // to 0.05.
        assertEquals("12.34", PriceFormatter.formatPrice("1234"));
        assertEquals("0.05", PriceFormatter.formatPrice("5"));
        // Zero, a leading zero, a decimal, a sign and empty text all give empty output; each input
        // is also the assertion message, so a failure names it.
        for (String refused : new String[]{"0", "012", "12.5", "-3", ""}) {
            assertEquals(refused, "", PriceFormatter.formatPrice(refused));
        }
    }

    @Test
    public void everyFeedbackScreenshotCopyKeepsAFileOfItsOwn() {
        // One bitmap saved 101 times must give 101 distinct paths, so a later save never
        // overwrites an earlier copy.
        Bitmap screenshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Set<String> paths = new HashSet<String>();
        for (int i = 0; i < 101; i++) {
            paths.add(ImageUtils.saveFeedbackBitmap(screenshot));
        }
        assertEquals(101, paths.size());
    }

    @Test
    public void monthGridHasSixWeeksWithTheMonthInPlace() {
        MonthCalendar calendar = new MonthCalendar(RuntimeEnvironment.getApplication());
        // March 2026 starts on a Sunday: a whole week of February comes first.
        List<CalendarDay> days = calendar.buildDays(2026, 3);
        // 42 is six weeks of seven; weeks start on Sunday, and because March 1 is itself a Sunday
        // it sits at index 7, not 0, so February 22 to 28 fill indexes 0 to 6.
        assertEquals(42, days.size());
        assertEquals(22, days.get(0).dayOfMonth);
        assertFalse(days.get(6).isInMonth);
        assertEquals(1, days.get(7).dayOfMonth);
        assertEquals("周日", days.get(7).weekdayName);
        // March 31 is index 7 + 30 = 37, and April 1 to 4 fill indexes 38 to 41.
        assertEquals(31, days.get(37).dayOfMonth);
        assertEquals(4, days.get(41).dayOfMonth);
        // December 2026 starts on a Tuesday, so November 29 and 30 lead, December takes indexes 2
        // to 32, and January 1 to 9 end at 41 with month 13, not 1: trailing days count on past
        // the year's last month.
        assertEquals(13, calendar.buildDays(2026, 12).get(41).month);
        // A month of the year after the one shown: March 2027 starts on a Monday, after February's 28th.
        assertEquals(28, calendar.buildDays(2027, 3).get(0).dayOfMonth);
    }

    @Test
    public void pathLookupClosesItsCursor() {
        // Registers Gallery under the authority gallery so that the content URI below resolves to
        // it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        assertEquals("/sdcard/a.jpg", ImageUtils.getPathFromUri(RuntimeEnvironment.getApplication(),
                Uri.parse("content://gallery/images/1")));
        // The static field exposes the very cursor that the lookup must close.
        assertTrue(Gallery.cursor.isClosed());
    }

    /** A gallery's provider, as the picker's content URI names it. */
    public static class Gallery extends ContentProvider {
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The lookup must ask for exactly one column, since MatrixCursor.addRow rejects a row
            // whose length differs from the column count.
            cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/a.jpg"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void shelfTimeIsRelativeForADay() {
        // Times are Unix seconds, so the milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // Under a minute shows as 刚刚; 150 seconds, 2.5 minutes, shows as 2 minutes, so minutes are
        // not rounded up; 7200 seconds shows as 2 hours.
        assertEquals("刚刚", BookParser.formatRelativeTime(now - 30));
        assertEquals("2分钟前", BookParser.formatRelativeTime(now - 150));
        assertEquals("2小时前", BookParser.formatRelativeTime(now - 7200));
        // Three days back only has to contain a digit; its exact form is not pinned.
        assertTrue(BookParser.formatRelativeTime(now - 3 * 86400).matches(".*\\d.*"));
    }

    @Test
    public void pageLinksTurnNullIntoMinusOne() throws Exception {
        // The next link has null page_no and page_id, while self and pre carry numbers.
        Map<String, Object> nav = BookParser.INSTANCE.parsePageNav(new JSONObject(
                "{\"self\":{\"page_no\":3,\"page_id\":103},\"pre\":{\"page_no\":2,\"page_id\":102},"
                        + "\"next\":{\"page_no\":null,\"page_id\":null}}"));
        // This is assertEquals(Object, Object), so the map must hold Integer values; a Long 3
        // would fail.
        assertEquals(3, nav.get("self_page_no"));
        assertEquals(102, nav.get("pre_page_id"));
        // Both null fields of the next link come back as -1.
        assertEquals(-1, nav.get("next_page_id"));
        assertEquals(-1, nav.get("next_page_no"));
    }

    @Test
    public void finishAllClosesEveryPushedScreen() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStackManager.getInstance().push(first);
        ActivityStackManager.getInstance().push(second);
        // Every pushed screen must see finish(), which shows as isFinishing.
        ActivityStackManager.getInstance().finishAll();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void peopleAreOrderedByPinyinWithOthersLast() {
        List<SortModel> people = new ArrayList<SortModel>();
        for (String name : new String[]{"张三", "3号", "李四", "Amy", "王五"}) {
            SortModel model = new SortModel(name, 0, people.size(), "", "暂无");
            // The first character of the uppercased pinyin becomes the sort letter; a name that
            // starts with a digit, such as 3号, gets # as both its letter and its pinyin.
            String pinyin = CharacterParser.getInstance().toPinyin(name).toUpperCase();
            boolean letter = pinyin.substring(0, 1).matches("[A-Z]");
            model.setSortLetters(letter ? pinyin.substring(0, 1) : "#");
            model.setPinyin(letter ? pinyin : "#");
            people.add(model);
        }
        Collections.sort(people, new PinyinComparator());
        List<String> order = new ArrayList<String>();
        for (SortModel model : people) {
            order.add(model.getSortLetters() + model.getName());
        }
        // A to Z in order, then # last, although # (0x23) comes before A (0x41) in ASCII.
        assertEquals(Arrays.asList("AAmy", "L李四", "W王五", "Z张三", "#3号"), order);
    }

    @Test
    public void chosenPersonStaysChosenAcrossAParcel() {
        SortModel chosen = new SortModel("李四", 1, 42, "数学", "http://x/a.png");
        chosen.setSortLetters("L");
        chosen.setSelected(true);
        Parcel parcel = Parcel.obtain();
        chosen.writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise createFromParcel would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        SortModel copy = SortModel.CREATOR.createFromParcel(parcel);
        // selected survives as the int that writeToParcel wrote.
        assertTrue(copy.isSelected());
        assertEquals(42, copy.getId());
        assertEquals("李四", copy.getName());
        assertEquals("L", copy.getSortLetters());
    }
}
