package net.jalsavo.papyrus.basekit;

/**
 * Calendar fields of a date; month and day are 1-based, weekday is Calendar.DAY_OF_WEEK.
 */
public class DateComponents {
    public int year;
    public int month;
    public int day;
    public int weekday;

    public DateComponents() {
    }
}
