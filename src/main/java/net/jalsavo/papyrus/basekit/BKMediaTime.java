/*
 * Holds a begin and end time in milliseconds. getFullTime lazily creates one shared instance with
 * both times 0; its setters stay public, so changing it changes what every later getFullTime
 * caller sees.
 */
package net.jalsavo.papyrus.basekit;

public class BKMediaTime {

    private static BKMediaTime sFullTime = null;
    private long mBeginTime;
    private long mEndTime;

    public static BKMediaTime getFullTime() {
        if (sFullTime == null) {
            sFullTime = new BKMediaTime();
            sFullTime.setBeginTime(0);
            sFullTime.setEndTime(0);
        }
        return sFullTime;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setBeginTime(long beginTimeInMilliseconds) {
        mBeginTime = beginTimeInMilliseconds;
    }

    public void setEndTime(long endTimeInMilliseconds) {
        mEndTime = endTimeInMilliseconds;
    }

}
