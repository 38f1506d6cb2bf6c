/*
 * Holds one cell of the month grid that MonthCalendar builds, padding days included.
 */
package app.book;

import java.io.Serializable;

public class CalendarDay implements Serializable {
	public int dayOfMonth;
	public boolean isInMonth;
	public int year;
	public int month;  //1-12 表示一月到十二月，相邻月份的格子可为0或13
	public String weekdayName;
	public boolean isToday;
}
