/*
 * Builds a 42-cell month grid, six rows of seven, of CalendarDay cells padded with days from the
 * neighbouring months. buildDays uses daysInMonth for the shown month and the month before it, and
 * firstWeekday for the weekday of the 1st. It then adds the leading, current and trailing cells in
 * that order to one reused list. loadToday, called from the constructor, records today's date so
 * the matching cell gets isToday. buildDays records the displayed year and month that
 * getDisplayedYearMonth returns.
 */
package app.book;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonthCalendar {
    //星期名字
    public static final String[] WEEKDAY_NAMES = new String[]{
            "周日", "周一", "周二", "周三", "周四",
            "周五", "周六"
    };

    private int displayYear;
    private int displayMonth;

    private int todayYear;
    private int todayMonth;
    private int todayDay;


    private Context mContext;
    /**
     * Every buildDays call clears and reuses this list, so a list returned earlier changes on the
     * next build.
     */
    private List<CalendarDay> days = new ArrayList<CalendarDay>();
    private CalendarDay currentCell;


    int selectedDayIndex = 0;
    int selectedRowIndex = 0;
    boolean hasSelection = false;


    public MonthCalendar(Context context) {
        mContext = context;
        loadToday();
    }


    /**
     * Weekdays run from 0 for Sunday to 6 for Saturday. Example: a 30-day month whose 1st is a
     * Wednesday (3), after a 31-day month, gets leading cells 29 to 31, then 1 to 30, then 9
     * trailing cells.
     */
    public List<CalendarDay> buildDays(int year, int month) {
        //把list清空
        days.clear();
        int dayOfLastMonth = 0;
        if (month == 1) {
            //本月是1月时，上个月是去年的12月
            dayOfLastMonth = daysInMonth(year - 1, 12);
        } else {
            dayOfLastMonth = daysInMonth(year, month - 1);
        }


        displayYear = year;
        displayMonth = month;

        //看要画的这个月有多少天
        int daysOfThisMonth = daysInMonth(year, month);

        int firstDay = firstWeekday(year, month);

        int startDay = 0;
        //trailingDays是要补进来的下个月的天数
        //我们目前把一个日历放成6行，每行7个，最多是画了42天的日历
        int trailingDays = 0;


        // A month that starts on Sunday still gets a full leading week, so the grid never begins
        // on the 1st. Example: with a 31-day previous month, startDay is 25 and seven leading
        // cells are added.
        if (firstDay == 0)
            startDay = dayOfLastMonth - 7 + 1;
        else
            startDay = dayOfLastMonth - firstDay + 1;


        int i = 0;
        // Fills the grid to exactly 42. The leading count is dayOfLastMonth - startDay + 1, so 3
        // leading cells and a 30-day month give 42 - 30 - 3 = 9.
        trailingDays = (42 - daysOfThisMonth) - (dayOfLastMonth - startDay + 1);
        //把上个月的日历放进来
        for (; startDay <= dayOfLastMonth; startDay++) {
            currentCell = new CalendarDay();
            currentCell.dayOfMonth = startDay;
            currentCell.isInMonth = false;
            currentCell.year = year;
            currentCell.month = month - 1;
            // Leading cells begin in the Sunday column, so their index i is also their weekday.
            currentCell.weekdayName = WEEKDAY_NAMES[i];
            this.days.add(currentCell);
            i++;
        }


        //把本月的放进来
        int j = 1;
        int weekday = 0;
        for (; j <= daysOfThisMonth; j++) {
            currentCell = new CalendarDay();
            currentCell.dayOfMonth = j;
            currentCell.isInMonth = true;
            currentCell.year = year;
            currentCell.month = month;

            // firstDay doubles as a running weekday here and wraps from 6 back to 0, which is
            // Sunday.
            if (firstDay >= 7) {
                firstDay = 0;
            }
            weekday = firstDay;
            currentCell.weekdayName = WEEKDAY_NAMES[weekday];
            // Only cells of the displayed month can be marked as today; padding cells never are.
            if ((year == todayYear) && (month == todayMonth) && (j == todayDay)) {
                currentCell.isToday = true;
            }
            this.days.add(currentCell);
            firstDay++;
        }

        int k = 1;
        //把接下来那个月的放进来
        for (; k <= trailingDays; k++) {
            currentCell = new CalendarDay();
            currentCell.dayOfMonth = k;
            currentCell.isInMonth = false;
            currentCell.year = year;
            currentCell.month = month + 1;
            // Carries on the weekday from the last day of the month and wraps after Saturday.
            if (weekday + 1 >= 7) {
                weekday = 0;
            } else {
                weekday = weekday + 1;
            }

            currentCell.weekdayName = WEEKDAY_NAMES[weekday];
            this.days.add(currentCell);
        }


        return days;
    }


    //获得当前表格展示的年份和月份
    public Point getDisplayedYearMonth() {
        return new Point(displayYear, displayMonth);
    }

    //加载今天的年月日
    public void loadToday() {
        // Uses the default time zone and splits the formatted text on dashes to get the year,
        // month and day as numbers. It also resets the displayed month to today's.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = format.format(date);
        todayYear = Integer.parseInt(dateString.split("-")[0]);
        todayMonth = Integer.parseInt(dateString.split("-")[1]);
        todayDay = Integer.parseInt(dateString.split("-")[2]);
        displayYear = todayYear;
        displayMonth = todayMonth;
    }


    //平年和闰年每个月的天数
    int[] DAYS_PER_MONTH = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    int[] DAYS_PER_MONTH_LEAP = new int[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};


    /**
     * Returns 0 for a month outside 1 to 12, which is why buildDays maps January's previous month
     * to December of the year before. Leap years follow the Gregorian rule: 2000 is a leap year,
     * 1900 is not.
     */
    public int daysInMonth(int year, int month) {
        int days = 0;
        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
            //闰年
            if (month > 0 && month <= 12)
                days = DAYS_PER_MONTH_LEAP[month - 1];
        } else {
            if (month > 0 && month <= 12)
                days = DAYS_PER_MONTH[month - 1];
        }
        return days;
    }


    /**
     * 获得指定日期这个月的第一天是星期几
     */
    public int firstWeekday(int year, int month) {
        // Counts whole days from 1 January 1900 to the start of the month. Years before 1900 add
        // nothing, so results are only correct from 1900 on.
        int total = 0;
        for (int y = 1900; y < year; y++) {
            if (y % 4 == 0 && y % 100 != 0 || y % 400 == 0) {
                total += 366;
            } else {
                total += 365;
            }
        }

        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
            for (int m = 0; m < month - 1; m++) {
                total += DAYS_PER_MONTH_LEAP[m];
            }
        } else {
            for (int m = 0; m < month - 1; m++) {
                total += DAYS_PER_MONTH[m];
            }
        }

        // The 1st is day total + 1 when 1 January 1900, a Monday, counts as day 1, and Monday maps
        // to 1. Example: January 1900 gives total 0 and weekday 1.
        int weekday = (total + 1) % 7; //1900.1.1是周一

        Log.d(this.getClass().getName(), "从1990到现在有" + (total + 1) + "天");
        Log.d(this.getClass().getName(), "" + year + "年" + month + "月1日是星期" + weekday);

        return weekday;
    }
}
