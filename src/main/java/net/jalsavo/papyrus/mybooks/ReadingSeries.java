/*
 * Moves a cursor over an ordered run of reading tracks. A DataSource supplies the track count and
 * each track, and a Delegate is told about each opened track and asked whether to prompt.
 * Integer.MAX_VALUE - 1 marks "no index", both as the current index before any track is opened and
 * as the result of getNextIndex or getPrevIndex when no move is possible. next, prev and
 * setCurrentIndex update the index and the cached track, then notify the delegate. A track must be
 * opened with setCurrentIndex before next or prev can move, because both return the marker while
 * no track is current.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.HashMap;

public class ReadingSeries
{
    //------------------------------------------------------------------------
    //  Data Source
    //------------------------------------------------------------------------

    public interface DataSource
    {
        /**
         * Track count; a missing data source counts as zero tracks.
         */
        public abstract int getNumberOfTracksInReadingSeries(ReadingSeries series);
        /**
         * Called with indices from zero up to one below the count.
         */
        public abstract ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries series, int trackIndex);
    }

    //------------------------------------------------------------------------
    //  Delegate
    //------------------------------------------------------------------------

    public interface Delegate
    {
        /**
         * Asked about the target index before a move; not consulted when there is no target.
         */
        public abstract boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries series, int trackIndex);
        public abstract void readingSeriesDidOpenTrackAtIndex(ReadingSeries series, int trackIndex);
        /**
         * Fetched only while a track is current.
         */
        public abstract HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries series, int trackIndex);
    }

    //------------------------------------------------------------------------
    //  Member Variables
    //------------------------------------------------------------------------

    private String mIdentifier;
    private DataSource mDataSource;
    private Delegate mDelegate;
    /**
     * When true, next from the last track wraps to 0 and prev from track 0 wraps to the last.
     */
    private boolean mLoop;

    /**
     * Marker meaning no track is open; every method compares against this value.
     */
    private int mCurrentIndex = Integer.MAX_VALUE - 1;
    private ReadingTrack mCurrentTrack;

    //------------------------------------------------------------------------
    //  Methods
    //------------------------------------------------------------------------

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public HashMap<String, Object> getDataDictForActionWhenOpen() {
        // Gives null until a track has been opened.
        if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            return this.getDelegate().readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(this, mCurrentIndex);
        }
        else {
            return null;
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    protected int getLastIndex() {
        int numberOfTracks = this.getNumberOfTracks();
        // Five tracks give 4; zero tracks also give 0, the same as a single track.
        return (numberOfTracks == 0) ? 0 : numberOfTracks - 1;
    }

    protected int getNextIndex() {
        int nextIndex;
        int lastIndex = getLastIndex();

        // With three tracks and no looping: current 2 gives the marker, current 1 gives 2, and the
        // marker stays the marker.
        if (mCurrentIndex == lastIndex) {
            nextIndex = mLoop ? 0 : Integer.MAX_VALUE - 1;
        }
        else if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            nextIndex = mCurrentIndex + 1;
        }
        else {
            nextIndex = Integer.MAX_VALUE - 1;
        }

        return nextIndex;
    }

    protected int getNumberOfTracks() {
        if (mDataSource != null) {
            return mDataSource.getNumberOfTracksInReadingSeries(this);
        }
        else {
            return 0;
        }
    }

    protected int getPrevIndex() {
        int prevIndex;
        if (mCurrentIndex == 0) {
            // With four tracks and looping on, current 0 gives 3.
            prevIndex = mLoop ? this.getNumberOfTracks() - 1 : Integer.MAX_VALUE - 1;
        }
        else if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            prevIndex = mCurrentIndex - 1;
        }
        else {
            prevIndex = Integer.MAX_VALUE - 1;
        }

        return prevIndex;
    }

    protected ReadingTrack getTrackAtIndex(int trackIndex) {
        if (mDataSource != null) {
            return mDataSource.readingSeriesGetTrackAtIndex(this, trackIndex);
        }
        else {
            return null;
        }
    }

    public boolean hasNextTrack() {
        // True only when the cursor can move forward under the current loop setting.
        return this.getNextIndex() != Integer.MAX_VALUE - 1;
    }

    public boolean hasPrevTrack() {
        return this.getPrevIndex() != Integer.MAX_VALUE - 1;
    }

    public ReadingTrack next() {
        int nextIndex = this.getNextIndex();
        if (nextIndex != Integer.MAX_VALUE - 1) {
            mCurrentIndex = nextIndex;
            // The delegate is called every time the index moves, so it must be set before next is
            // used.
            mCurrentTrack = this.getTrackAtIndex(nextIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        }
        else {
            // When there is no move the index stays put and only the cached track is cleared, so
            // the caller gets null.
            mCurrentTrack = null;
        }
        return mCurrentTrack;
    }

    public ReadingTrack prev() {
        int prevIndex = this.getPrevIndex();
        if (prevIndex != Integer.MAX_VALUE - 1) {
            mCurrentIndex = prevIndex;
            mCurrentTrack = this.getTrackAtIndex(prevIndex);
            // The same rule as next applies: a delegate is required whenever the index changes.
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        }
        else {
            mCurrentTrack = null;
        }
        return mCurrentTrack;
    }

    public void setCurrentIndex(int currentIndex) {
        // Applied only when the index is below the track count; with three tracks, 2 is applied
        // and 3 is ignored without telling the delegate.
        if (this.getNumberOfTracks() > currentIndex) {
            mCurrentIndex = currentIndex;
            mCurrentTrack = this.getTrackAtIndex(currentIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        }
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public boolean shouldPromptNextTrack() {
        int nextIndex = this.getNextIndex();
        // With no next track this gives true without asking the delegate.
        return (nextIndex != Integer.MAX_VALUE - 1) ? this.getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, nextIndex) : true;
    }

    public boolean shouldPromptPrevTrack() {
        int prevIndex = this.getPrevIndex();
        // Mirrors shouldPromptNextTrack for the previous index.
        return (prevIndex != Integer.MAX_VALUE - 1) ? this.getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, prevIndex) : true;
    }

}
