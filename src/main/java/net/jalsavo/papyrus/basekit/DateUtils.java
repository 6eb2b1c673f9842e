package net.jalsavo.papyrus.basekit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Parses a date in the given SimpleDateFormat pattern; null when it does not parse.
     */
    public static Date getDateWithString(String string, String format) {
        if (string == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(format, Locale.US).parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Day of the week from 0 (Sunday) to 6 (Saturday).
     */
    public static int getDayOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * Milliseconds from one date to the other (negative when to is earlier).
     */
    public static long getTimeInterval(Date from, Date to) {
        return to.getTime() - from.getTime();
    }

    /**
     * Reads a clock string such as "01:02:03.500" with the given pattern as a duration in
     * milliseconds; 0 when it does not parse.
     */
    public static long getTimeWithString(String string, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return formatter.parse(string.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
