/*
 * Measures the time from construction or the last reset to now, using DateUtils to compute the
 * interval between the two Dates.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Date;

public class BKTimeProfile {

    private Date mBeginTime = new Date();

    public BKTimeProfile() {;
    }

    public long getDuration() {
        Date endTime = new Date();
        return DateUtils.getTimeInterval(mBeginTime, endTime);
    }

    public String getStats() {
        // Formats the duration with an ms suffix, so 42 becomes "42 ms".
        return String.format("%d ms", getDuration());
    }

    public void reset() {
        mBeginTime = new Date();
    }
}
