package net.jalsavo.papyrus.basekit;

import java.util.Date;

public class BKDate {

    /**
     * Compares two dates for sorting; a null date comes before any date.
     */
    public static int compareTo(Date date1, Date date2) {
        if (date1 == null) {
            return (date2 == null) ? 0 : -1;
        } else if (date2 == null) {
            return 1;
        }
        return date1.compareTo(date2);
    }
}
