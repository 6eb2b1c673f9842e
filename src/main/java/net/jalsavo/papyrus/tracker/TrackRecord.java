/*
 * Mutable record of one tracked event: user, item, product and points strings plus a date,
 * duration, location and volume. There is no constructor, so every field is filled through
 * setters. TrackListRegisterRequest reads each field to build its payload.
 */
package net.jalsavo.papyrus.tracker;

import java.util.Date;

public class TrackRecord {
    
    private String mUser;
    private String mItem;
    private String mProduct;
    private String mPoints;
    /**
     * Stays null until setDate is called. It must be set before the record goes into a
     * TrackListRegisterRequest, which converts it to seconds.
     */
    private Date mDate;
    /**
     * The three long fields default to 0 when never set and are then sent as 0.
     */
    private long mDuration;
    private long mLocation;
    private long mVolume;
    
    public Date getDate() {
        return mDate;
    }
    
    public long getDuration() {
        return mDuration;
    }
    
    public String getItem() {
        return mItem;
    }
    
    public long getLocation() {
        return mLocation;
    }
    
    public String getPoints() {
        return mPoints;
    }
    
    public String getProduct() {
        return mProduct;
    }
    
    public String getUser() {
        return mUser;
    }
    
    public long getVolume() {
        return mVolume;
    }
    
    public void setDate(Date date) {
        mDate = date;
    }
    
    public void setDuration(long duration) {
        mDuration = duration;
    }
    
    public void setItem(String item) {
        mItem = item;
    }
    
    public void setLocation(long location) {
        mLocation = location;
    }
    
    public void setPoints(String points) {
        mPoints = points;
    }
    
    public void setProduct(String product) {
        mProduct = product;
    }
    
    public void setUser(String user) {
        mUser = user;
    }
    
    public void setVolume(long volume) {
        mVolume = volume;
    }

}
