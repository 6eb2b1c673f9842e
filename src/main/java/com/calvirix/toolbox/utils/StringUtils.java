/*
 * Formatting helpers. The formatTime overloads reduce a Date to epoch milliseconds and default to
 * the system time zone, then format with a new SimpleDateFormat in the default locale. format
 * wraps String.format with the default locale, and getString resolves a string resource through
 * the shared context.
 */
package com.calvirix.toolbox.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({ "unused", "SameParameterValue" })
public class StringUtils extends BaseUtils {
    public static String formatTime(@NonNull String pattern, @NonNull Date date) {
        return formatTime(pattern, date.getTime());
    }

    public static String formatTime(@NonNull String pattern, long millis) {
        return formatTime(pattern, millis, TimeZone.getDefault());
    }

    public static String formatTime(@NonNull String pattern,
            @NonNull Date date, @NonNull TimeZone timezone) {
        return formatTime(pattern, date.getTime(), timezone);
    }

    public static String formatTime(@NonNull String pattern,
            long millis, @NonNull TimeZone timezone) {
        // A new formatter is built per call. The default locale decides month and day names and
        // the digits used.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(timezone);

        return sdf.format(millis);
    }

    public static String format(@NonNull String pattern, @NonNull Object... args) {
        return String.format(Locale.getDefault(), pattern, args);
    }

    public static String getString(@StringRes int id) {
        return getContext().getString(id);
    }

    public static void initialize(Context c) {
        BaseUtils.initialize(c);
    }

    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        // A null source gives an empty string instead of throwing.
        if (source == null) return "";

        int i = source.length();
        // Scans back from the end to the last non-whitespace character. For "ab  ", i moves 3, 2,
        // then stops at 1 ('b'), giving subSequence(0, 2) = "ab". An all-whitespace input ends at
        // -1 and gives an empty sequence.
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
            // Do nothing.
        }

        return source.subSequence(0, i + 1);
    }
}
