package net.jalsavo.papyrus.basekit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses dates with a SimpleDateFormat pattern, a time zone and a locale (by default
 * the device's).
 */
public class DateFormatter {

    private String mDateFormat = "yyyy-MM-dd HH:mm:ss";
    private TimeZone mTimeZone = TimeZone.getDefault();
    private Locale mLocale = Locale.getDefault();

    public DateFormatter() {
    }

    private SimpleDateFormat getFormat() {
        SimpleDateFormat format = new SimpleDateFormat(mDateFormat, mLocale);
        format.setTimeZone(mTimeZone);
        return format;
    }

    public Date getDateFromString(String string) {
        if (string == null) {
            return null;
        }
        try {
            return getFormat().parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getStringFromDate(Date date) {
        if (date == null) {
            return null;
        }
        return getFormat().format(date);
    }

    public void setDateFormat(String dateFormat) {
        mDateFormat = dateFormat;
    }

    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }
}
