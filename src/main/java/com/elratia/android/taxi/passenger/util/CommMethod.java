/*
 * Static helpers for text checks, money and date formatting, date parsing and distances; MyApp
 * relies on isEmpty, parseAnyDate and getShortDistance. Every formatter is built per call with
 * Locale.CHINA, so no SimpleDateFormat or DecimalFormat is shared between threads, and numbers
 * always use a dot as the decimal separator.
 */
package com.elratia.android.taxi.passenger.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small shared helpers: texts, money, dates and distances.
 */
public class CommMethod {

	private static final String DEFAULT_MONEY_PATTERN = "####0.00";
	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** Forms in which the server and the screens write dates. */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd" };
	/**
	 * Equatorial radius in metres, used as the radius of a perfect sphere by getShortDistance.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	/** True for null, blank text and the text "null" (JSON null read as a string). */
	public static boolean isEmpty(String str) {
		// Each test trims first, so "  null " also counts as empty.
		return str == null || str.trim().length() == 0 || str.trim().equals("null");
	}

	/** A positive amount with at most two decimals, e.g. "12" or "12.5". */
	public static boolean isMoney(String str) {
		// Zero passes as "0" or "0.00"; a sign, a leading dot or three decimals fail.
		return str != null && str.trim().matches("^\\d+(\\.\\d{1,2})?$");
	}

	/** The amount with one decimal in plain digits (it is parsed back with Double.parseDouble). */
	public static String convertMoney1StringCN(double money) {
		return format(money, "####0.0");
	}

	/** The number in the given DecimalFormat pattern; null or "" means two decimals. */
	public static String convertMoneyString(double value, String pattern) {
		return format(value, isEmpty(pattern) ? DEFAULT_MONEY_PATTERN : pattern);
	}

	/** As convertMoneyString(double, String) for a boxed number or numeric text; null gives 0. */
	public static String convertMoneyString(Object value, String pattern) {
		double d = 0;
		if (value instanceof Number) {
			d = ((Number) value).doubleValue();
		} else if (value != null && !isEmpty(value.toString())) {
			try {
				d = Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				d = 0;
			}
		}
		return convertMoneyString(d, pattern);
	}

	private static String format(double value, String pattern) {
		// Locale.CHINA keeps the dot separator whatever the device locale, which the parse-back of
		// convertMoney1StringCN relies on. The default rounding is half-even, so 0.125 with two
		// decimals gives 0.12.
		DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.CHINA));
		return df.format(value);
	}

	/** The date in the pattern; null date gives "", null pattern "yyyy-MM-dd HH:mm:ss". */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		if (pattern == null) {
			pattern = DEFAULT_DATE_PATTERN;
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** The text parsed with the pattern, or null when it does not fit. */
	public static Date convertStrToDate(String str, String pattern) {
		if (isEmpty(str)) {
			return null;
		}
		try {
			// Unlike parseAnyDate, this leaves lenient parsing on, and only the start of the text
			// has to fit the pattern.
			return new SimpleDateFormat(isEmpty(pattern) ? DEFAULT_DATE_PATTERN : pattern,
					Locale.CHINA).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** A reserved time as shown to the user, e.g. "08月12日 14:30"; null gives "". */
	public static String getDateStr(Date date) {
		return formatDate(date, "MM月dd日 HH:mm");
	}

	/**
	 * Whole hours between now and the given time (either side), read from the date forms the
	 * server uses or from milliseconds. A text that is no time gives Integer.MAX_VALUE.
	 */
	public static int getHourFromNow(String dateStr) {
		Date date = parseAnyDate(dateStr);
		if (date == null) {
			return Integer.MAX_VALUE;
		}
		// abs treats past and future times alike, and integer division drops the remainder: 59
		// minutes gives 0 and 61 minutes gives 1.
		long diff = Math.abs(System.currentTimeMillis() - date.getTime());
		return (int) (diff / 3600000L);
	}

	static Date parseAnyDate(String dateStr) {
		if (isEmpty(dateStr)) {
			return null;
		}
		String s = dateStr.trim();
		// Ten or more digits are taken as epoch milliseconds, which is how the local history
		// table's create_time comes back as text.
		if (s.matches("^\\d{10,}$")) {
			return new Date(Long.parseLong(s));
		}
		// Tried in order with strict parsing. The full date-time forms come before the date-only
		// ones because parse accepts a text with its tail left over, so a date-only pattern tried
		// first would drop the time.
		for (String p : DATE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.CHINA);
			f.setLenient(false);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** Great-circle distance in metres between two points given as longitude, latitude. */
	public static double getShortDistance(double lon1, double lat1, double lon2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat1 - radLat2;
		double dLon = Math.toRadians(lon1) - Math.toRadians(lon2);
		// Haversine term: the squared sine of half the latitude difference plus the
		// cosine-weighted squared sine of half the longitude difference.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(radLat1)
				* Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// asin of the square root gives half the central angle; the cap at 1 keeps rounding from
		// pushing the root past asin's domain.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
