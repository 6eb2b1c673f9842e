/*
 * Plain holder for a fire date and an integer repeat interval; they stay null and zero until the
 * setters are called.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

public class NotificationDate {
    private Date mFireDate;
    private int mRepeatInterval;

    /////////////////
    // Accessor(s) //
    /////////////////

    public Date getFireDate() {
        return mFireDate;
    }

    public int getRepeatInterval() {
        return mRepeatInterval;
    }

    //////////////////
    // Modifier(s). //
    //////////////////

    public void setFireDate(Date date) {
        this.mFireDate = date;
    }

    public void setRepeatInterval(int interval) {
        this.mRepeatInterval = interval;
    }
}
