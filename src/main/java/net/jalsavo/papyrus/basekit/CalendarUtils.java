/*
 * Converts between Dates and year, month, day and weekday components, and adds offsets to dates,
 * using a caller-supplied Calendar that each method overwrites. Months in DateComponents are
 * 1-based while Calendar's are 0-based. The unit constants are bit flags that can be OR-ed
 * together.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    /**
     * Bit flags; for example, CalendarUnitYear | CalendarUnitMonth (0b0011) reads both fields.
     */
    public static int CalendarUnitDay = 0b0100;
    public static int CalendarUnitMonth = 0b0010;
    public static int CalendarUnitWeekday = 0b1000;
    public static int CalendarUnitYear = 0b0001;

    /**
     * A single instance created at class load; every caller of getCurrentCalendar gets the same
     * mutable object, and Calendar itself does no locking.
     */
    private static Calendar sCalendar = Calendar.getInstance();

    public static Calendar getCurrentCalendar() {
        return sCalendar;
    }

    public static Date getDateFromComponents(Calendar calendar, DateComponents components) {
        int year = components.year;
        int month = (components.month > 0) ? components.month : 1;
        int day = (components.day > 0) ? components.day : 1;
        calendar.set(year, month - 1, day, 0, 0, 0);
        // Zero or negative values act as offsets from the first. Month 0 sets January and then
        // subtracts one month, giving December of the previous year. Day 0 likewise gives the last
        // day of the previous month.
        if (components.month < 1) {
            calendar.add(Calendar.MONTH, components.month - 1);
        }
        if (components.day < 1) {
            calendar.add(Calendar.DAY_OF_MONTH, components.day - 1);
        }
        return calendar.getTime();
    }

    public static DateComponents getComponentsFromDate(Calendar calendar, int unitFlags, Date date) {
        DateComponents components = new DateComponents();
        calendar.setTime(date);
        if ((CalendarUtils.CalendarUnitYear & unitFlags) != 0) {
            components.year = calendar.get(Calendar.YEAR);
        }
        if ((CalendarUtils.CalendarUnitMonth & unitFlags) != 0) {
            // Calendar months run from 0 to 11, so 1 is added to make January 1. The weekday keeps
            // Calendar's numbering, where Sunday is 1. Fields whose flag is absent are left unset.
            components.month = calendar.get(Calendar.MONTH) + 1;
        }
        if ((CalendarUtils.CalendarUnitDay & unitFlags) != 0) {
            components.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        if ((CalendarUtils.CalendarUnitWeekday & unitFlags) != 0) {
            components.weekday = calendar.get(Calendar.DAY_OF_WEEK);
        }
        return components;
    }

    public static Date getDateByAddingComponents(Calendar calendar, DateComponents components, Date date) {
        calendar.setTime(date);
        // Offsets apply in year, month, day order, and Calendar.add clamps an overflowing day, so
        // a month-end date plus one month lands on the shorter month's last day before the day
        // offset is added.
        if (components.year != 0) {
            calendar.add(Calendar.YEAR, components.year);
        }
        if (components.month != 0) {
            calendar.add(Calendar.MONTH, components.month);
        }
        if (components.day != 0) {
            calendar.add(Calendar.DAY_OF_MONTH, components.day);
        }
        return calendar.getTime();
    }

    public static Range getRangeOfUnitInUnit(Calendar calendar, int unit, int inUnit, Date date) {
        calendar.setTime(date);
        // Only days within a month are handled, built from 1 and the month's actual maximum day,
        // for example 30 for April; every other pair of units returns the no-argument Range.
        if (inUnit == CalendarUtils.CalendarUnitMonth) {
            if (unit == CalendarUtils.CalendarUnitDay) {
                return new Range(1L, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }
        return new Range();
    }
}
