/*
 * An immutable day-and-minute value read from a Calendar when constructed. Later changes to that
 * Calendar do not affect it. Its only output is toString, which renders the five fields
 * zero-padded in year-month-day hour:minute order.
 */
package datetime;

import java.util.Calendar;
import java.util.Locale;

/**
 * A picked day and time, to the minute. toString() gives "yyyy-MM-dd HH:mm", the form
 * ReserveActivity parses the picked reservation time with.
 */
public class DateTime {

	private final int year;
	/** 1 to 12 */
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;

	public DateTime(Calendar calendar) {
		this.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to store months 1 to 12.
		this.month = calendar.get(Calendar.MONTH) + 1;
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.minute = calendar.get(Calendar.MINUTE);
	}

	@Override
	public String toString() {
		// Locale.US keeps the digits ASCII whatever the device locale is; the padding makes minute
		// 4 print as "04" and year 987 as "0987".
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
	}
}
