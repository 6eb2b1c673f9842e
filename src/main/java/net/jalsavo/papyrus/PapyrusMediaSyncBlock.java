/*
 * Describes one timed segment of a named media with an identifier, covering a half-open time
 * interval. PapyrusMediaSyncher looks these up either by identifier or by media name and time.
 */
package net.jalsavo.papyrus;

@SuppressWarnings("unused")
public class PapyrusMediaSyncBlock {
    private long mBeginTime;
    private long mEndTime;
    private String mIdentifier;
    private String mMediaName;

    /**
     * The begin time is inclusive and the end time exclusive: with begin 1000 and end 2000, time
     * 1000 matches but 2000 does not. When end is less than or equal to begin, no time matches.
     */
    public boolean containsTime(long time) {
        return (mBeginTime <= time && time < mEndTime);
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getMediaName() {
        return mMediaName;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setMediaName(String mediaName) {
        mMediaName = mediaName;
    }
}
