/*
 * Static helpers that format the current time, a Date or epoch milliseconds as strings in several
 * fixed patterns, and parse some of those patterns back. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between threads. Most helpers use the "ROK" zone ID.
 * The ISO and HTTP helpers use GMT. currentDayOfWeek and addDays use the JVM default zone.
 */
package dorlato.certstore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CodecUtil {
  /**
   * The Calendar's locale affects only calendar fields, not the instant, so this formats the
   * current moment; the formatter's ROK zone decides the wall-clock digits.
   */
  public static String currentDateTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  /**
   * The millis are read as an instant since the epoch and shown as ROK wall-clock time.
   */
  public static String formatDateTime(long epocMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(new Date(epocMillis));
  }
  
  public static String currentDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  /**
   * The same instant as the current time; the locale does not change it.
   */
  public static Date now() {
    return Calendar.getInstance(Locale.KOREA).getTime();
  }
  
  /**
   * Eight digits, year then month then day, with no separators; parseDay reads this form back.
   */
  public static String currentDay() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  public static String formatDate(Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(date);
  }
  
  public static String formatDay(Date day) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(day);
  }
  
  /**
   * Fourteen digits from year down to seconds; parseCompactDateTime reverses it in the same zone.
   */
  public static String currentCompactDateTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  public static String formatCompactDateTime(Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(date);
  }
  
  public static String currentCompactMinute() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  public static String formatCompactMinute(Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(date);
  }
  
  /**
   * A dot separates the date, the time and three-digit milliseconds; parseTimestamp reverses it.
   */
  public static String currentTimestamp() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  public static String formatTimestamp(long epocMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(new Date(epocMillis));
  }
  
  /**
   * A comma comes before the milliseconds; parseLogTime reads this form back.
   */
  public static String currentLogTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  public static String formatLogTime(long epocMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(new Date(epocMillis));
  }
  
  /**
   * HH gives a two-digit hour from 00 to 23 in the ROK zone.
   */
  public static String formatHour(Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("HH");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(date);
  }

  /**
   * mm is minutes, not month.
   */
  public static String formatMinute(Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("mm");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.format(date);
  }
  
  /**
   * The 'Z' is a quoted literal, not a zone field, so the output is UTC only because the zone is
   * set to GMT.
   */
  public static String formatIsoUtc(long epocMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(new Date(epocMillis));
  }
  
  public static String currentIsoUtc() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }
  
  /**
   * Locale.US keeps day and month names in English whatever the default locale; z prints the zone
   * name, here GMT.
   */
  public static String currentHttpDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(Calendar.getInstance(Locale.KOREA).getTime());
  }

  public static String formatHttpDate(Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(date);
  }
  
  /**
   * Calendar.getInstance with only a locale uses the JVM default zone, not ROK; values run from 1
   * for Sunday to 7 for Saturday.
   */
  public static int currentDayOfWeek() {
    return Calendar.getInstance(Locale.KOREA).get(Calendar.DAY_OF_WEEK);
  }
  
  /**
   * Adding to DAY_OF_MONTH rolls over into months and years, and a negative count goes back. Days
   * are counted in the JVM default zone.
   */
  public static Date addDays(Date date, int days) {
    Calendar c = Calendar.getInstance(Locale.KOREA);
    c.setTime(date);
    c.add(Calendar.DAY_OF_MONTH, days);
    return c.getTime();
  }
  
  /**
   * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing,
   * and text after the pattern is ignored.
   */
  public static Date parseDate(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dateString);
  }
  
  public static Date parseDay(String dayString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dayString);
  }
  
  /**
   * Returns epoch milliseconds rather than a Date, as parseTimestamp and parseLogTime do.
   */
  public static long parseDateTime(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dateString).getTime();
  }
  
  public static Date parseCompactDateTime(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dateString);
  }

  public static Date parseCompactMinute(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dateString);
  }

  public static long parseTimestamp(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dateString).getTime();
  }

  public static long parseLogTime(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("ROK"));
    return sdf.parse(dateString).getTime();
  }
  
  /**
   * Input must end in a literal Z, and the fields are read as GMT.
   */
  public static long parseIsoUtc(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.parse(dateString).getTime();
  }
}
