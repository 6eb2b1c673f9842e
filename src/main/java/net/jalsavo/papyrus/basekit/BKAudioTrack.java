/*
 * Holds the metadata for one audio track: album title and artwork, title, author, source URI, and
 * a begin and end time. Callers fill it through plain setters. getDuration and getTime both derive
 * their results from the begin and end times.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class BKAudioTrack {
    private String mAlbumTitle;
    private String mTitle;
    private String mAuthor;
    private Uri mUrl;
    private Drawable mAlbumDrawable;
    private long mBeginTime;
    private long mEndTime;
    private long mDuration;

    public Drawable getAlbumDrawable() {
        return mAlbumDrawable;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    /**
     * Computed from the two times rather than stored. For example, begin 2000 and end 5000 give
     * 3000. If the end is set before the begin, the result is negative.
     */
    public long getDuration() { return mEndTime - mBeginTime; }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Builds a new BKMediaTime from the two primitive times on each call, so editing the returned
     * object does not change this track.
     */
    public BKMediaTime getTime() {
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(mBeginTime);
        time.setEndTime(mEndTime);
        return time;
    }

    public String getTitle() {
        return mTitle;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public void setAlbumDrawable(Drawable albumDrawable) {
        this.mAlbumDrawable = albumDrawable;
    }

    public void setAlbumTitle(String albumTitle) {
        this.mAlbumTitle = albumTitle;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public void setBeginTime(long beginTime) {
        this.mBeginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setUrl(Uri url) {
        this.mUrl = url;
    }
}
