/*
 * Converts between epoch milliseconds or Date values and fixed text layouts, mostly in the ROK
 * time zone and a few in GMT. Every formatter and parser is a new SimpleDateFormat built inside
 * the call, so no formatter state is shared between calls or threads. The current* and today*
 * methods take the instant from now() and pass it to the matching format method. Each parse method
 * reads back the layout of the format method with the same pattern. Date arithmetic goes through a
 * Calendar in the JVM default time zone, not ROK.
 */
package dorlato.drm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils2 {

	/**
	 * The trailing 'Z' is quoted literal text and the zone is GMT, so 0 formats as
	 * "1970-01-01T00:00:00Z"; parseGmt reads this layout back.
	 */
	public static String formatGmt(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date(l));
	}

	public static String currentPlus0900() {
		return formatPlus0900(now().getTime());
	}

	/**
	 * "+0900" is quoted literal text, not a computed offset. The hour fields are rendered in ROK.
	 */
	public static String formatPlus0900(long l) {
		// With ROK nine hours ahead of GMT, 0 formats as "1970-01-01T09:00:00+0900".
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'+0900'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(new Date(l));
	}

	/**
	 * The result is midnight in ROK, so "1970-01-01" gives -32400000 ms. Parsing is lenient and
	 * may stop before the end of the string, so out-of-range fields roll over and trailing text is
	 * ignored.
	 */
	public static Date parseDate(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s);
	}

	public static Date parseCompactDate(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s);
	}

	/**
	 * Only minute precision is read, so the seconds and milliseconds of the result are zero.
	 */
	public static Date parseYearMinute(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s);
	}

	public static Date parseCompactSecond(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s);
	}

	public static long parseDateTime(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s).getTime();
	}

	/**
	 * The pattern letter Z reads a numeric offset such as "+0900", and that offset, not ROK, fixes
	 * the instant: "1970-01-01T09:00:00+0900" gives 0.
	 */
	public static long parseIsoOffset(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s).getTime();
	}

	public static long parseMillis(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss,SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s).getTime();
	}

	/**
	 * Dots separate the date, the time and the milliseconds, matching formatCompactMillis.
	 */
	public static long parseCompactMillis(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMdd.HHmmss.SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.parse(s).getTime();
	}

	public static long parseGmt(String s) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.parse(s).getTime();
	}

	/**
	 * Calendar field 5 is DAY_OF_MONTH, so a negative count moves backward and month or year
	 * boundaries roll over. The Calendar uses the JVM default time zone, which decides where a day
	 * starts across daylight-saving shifts.
	 */
	public static Date addDays(Date date, int i) {
		Calendar calendar = Calendar.getInstance(Locale.KOREA);
		calendar.setTime(date);
		calendar.add(5, i);
		return calendar.getTime();
	}

	public static Date addMinutes(Date date, int i) {
		Calendar calendar = Calendar.getInstance(Locale.KOREA);
		calendar.setTime(date);
		// Field 12 is MINUTE; the count may be negative.
		calendar.add(12, i);
		return calendar.getTime();
	}

	public static Date addYears(Date date, int i) {
		Calendar calendar = Calendar.getInstance(Locale.KOREA);
		calendar.setTime(date);
		// Field 1 is YEAR; adding one year to February 29 lands on February 28.
		calendar.add(1, i);
		return calendar.getTime();
	}

	public static int currentDayOfWeek() {
		Calendar calendar = Calendar.getInstance(Locale.KOREA);
		// Field 7 is DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday. It is taken in the JVM
		// default time zone rather than ROK, so near midnight it can name a different day than
		// todayDate prints.
		return calendar.get(7);
	}

	public static Date now() {
		// The Calendar only reads the current clock time; the locale has no effect on the returned
		// instant.
		Calendar calendar = Calendar.getInstance(Locale.KOREA);
		return calendar.getTime();
	}

	public static String todayDate() {
		return formatDate(now());
	}

	public static String formatDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(date);
	}

	public static String todayCompact() {
		return formatCompactDate(now());
	}

	public static String formatCompactDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(date);
	}

	public static String todayRfc1123() {
		return formatRfc1123(now());
	}

	public static String formatRfc1123(Date date) {
		// Locale.US keeps day and month names in English, and the GMT zone makes z print "GMT", so
		// 0 formats as "Thu, 1 Jan 1970 00:00:00 GMT". The day uses d, so days below 10 have one
		// digit.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(date);
	}

	public static String currentYearMinute() {
		return formatYearMinute(now());
	}

	public static String formatYearMinute(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(date);
	}

	public static String currentCompactSecond() {
		return formatCompactSecond(now());
	}

	public static String formatCompactSecond(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(date);
	}

	public static String formatHour(Date date) {
		// Gives the two-digit hour of day, 00 to 23, in ROK.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(date);
	}

	public static String formatMinute(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(date);
	}

	public static String currentDateTime() {
		return formatDateTime(now().getTime());
	}

	public static String formatDateTime(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(new Date(l));
	}

	public static String currentIsoOffset() {
		return formatIsoOffset(now().getTime());
	}

	public static String formatIsoOffset(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(new Date(l));
	}

	public static String currentMillis() {
		return formatMillis(now().getTime());
	}

	public static String formatMillis(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss,SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(new Date(l));
	}

	public static String currentCompactMillis() {
		return formatCompactMillis(now().getTime());
	}

	public static String formatCompactMillis(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMdd.HHmmss.SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("ROK"));
		return dateFormat.format(new Date(l));
	}

	public static String currentGmt() {
		return formatGmt(now().getTime());
	}

	public DateUtils2() {
		super();
	}
}
