/*
 * Plays an indexed playlist through a BKAudioPlayer, fetching the track count and the tracks from
 * a DataSource that must be set before any navigation. Integer.MAX_VALUE - 1 serves as the "no
 * current track" index. next and prev stop at either end unless loop is on, and a finished track
 * advances automatically. Every play, pause, resume, prepare and stop notifies the delegate. The
 * constructor registers for audio focus changes and release unregisters, so playback pauses when
 * focus is lost.
 */
package net.jalsavo.papyrus.basekit;

public class BKJukebox implements BKAudioPlayer.Delegate, BKAudioSession.AudioSessionObserver {

    static public enum BKJukeboxStatus {
        BKJukeboxStatusPlaying,
        BKJukeboxStatusPaused,
        BKJukeboxStatusStopped
    }

    static private BKJukebox sSharedInstance;

    private DataSource mDataSource;
    private Delegate mDelegate;
    private String mIdentifier;
    private BKAudioTrack mCurrentTrack;
    private boolean mLoop;
    protected BKAudioPlayer mPlayer;
    private int mCurrentIndex;
    private long mCurrentTime;

    public BKJukebox() {
        mPlayer = new BKAudioPlayer();
        mPlayer.setDelegate(this);
        // Starts with no current track.
        mCurrentIndex = Integer.MAX_VALUE - 1;
        BKAppDelegate.getSharedDelegate().addAudioObserver(this);
    }

    private void didChangeState() {
        if (mDelegate != null) {
            mDelegate.jukeboxDidStateChanged(this);
        }
    }

    /**
     * With zero tracks this returns 0, the same as for a single track.
     */
    private int getLastIndex() {
        int numberOfTracks = getNumberOfTracks();
        int last;

        if (numberOfTracks == 0) {
            last = 0;
        } else {
            last = numberOfTracks - 1;
        }

        return last;
    }

    /**
     * For example, with 3 tracks and the current index at 2, the result is 0 when looping and the
     * sentinel otherwise. A sentinel current index stays the sentinel, so next after stop ends in
     * stop again.
     */
    private int getNextIndex() {
        int index;

        if (mCurrentIndex == getLastIndex()) {
            if (mLoop) {
                index = 0;
            } else {
                index = Integer.MAX_VALUE - 1; // no more track
            }
        } else {
            if (mCurrentIndex != Integer.MAX_VALUE - 1) {
                index = mCurrentIndex + 1;
            } else {
                index = Integer.MAX_VALUE - 1;
            }
        }

        return index;
    }

    /**
     * With the current index at 0, looping wraps to the last track. A sentinel current index
     * yields the sentinel.
     */
    private int getPrevIndex() {
        int index;

        if (mCurrentIndex == 0) {
            if (mLoop) {
                index = getNumberOfTracks() - 1;
            } else {
                index = Integer.MAX_VALUE - 1; // no more track
            }
        } else {
            if (mCurrentIndex != Integer.MAX_VALUE - 1) {
                index = mCurrentIndex - 1;
            } else {
                index = Integer.MAX_VALUE - 1;
            }
        }

        return index;
    }

    static public BKJukebox getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new BKJukebox();
        }

        return sSharedInstance;
    }

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag) {
        next();
    }

    @Override
    public void audioSessionDidChangeFocusForReason(int reason) {
        // -1: audio focus lost
        if (reason == -1) {
            if (getStatus() == BKJukeboxStatus.BKJukeboxStatusPlaying) {
                pause();
            }
        }
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public long getCurrentTime() {
        return mPlayer.getCurrentTime();
    }

    public BKAudioTrack getCurrentTrack() {
        return mCurrentTrack;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getNumberOfTracks() {
        return mDataSource.getNumberOfTracksInJukebox(this);
    }

    /**
     * Computed from the player on each call as duration minus current position.
     */
    public long getRemainingTime() {
        return mPlayer.getDuration() - mPlayer.getCurrentTime();
    }

    public BKJukeboxStatus getStatus() {
        BKJukeboxStatus status;

        // Playing is checked first, so a player reporting both states counts as playing.
        if (mPlayer.isPlaying()) {
            status = BKJukeboxStatus.BKJukeboxStatusPlaying;
        } else if (mPlayer.isPaused()) {
            status = BKJukeboxStatus.BKJukeboxStatusPaused;
        } else {
            status = BKJukeboxStatus.BKJukeboxStatusStopped;
        }

        return status;
    }

    public BKAudioTrack getTrackAtIndex(int index) {
        return mDataSource.jukeboxTrackAtIndex(this, index);
    }

    public boolean isLoop() {
        return mLoop;
    }

    public void next() {
        int index = getNextIndex();

        if (index == Integer.MAX_VALUE - 1) {
            stop();
        } else {
            playAtIndex(index);
        }
    }

    public void pause() {
        mPlayer.pause();
        didChangeState();
    }

    public void playAtIndex(int index) {
        BKAudioTrack track;

        // An index at or past the track count is ignored: nothing plays, and the index, the track
        // and the delegate stay untouched.
        if (getNumberOfTracks() > index) {
            track = getTrackAtIndex(index);
        } else {
            track = null;
        }

        if (track != null) {
            mPlayer.playWithURL(track.getUrl(), track.getTime());
            mCurrentIndex = index;
            mCurrentTrack = track;
            didChangeState();
        }
    }

    /**
     * Same index handling as playAtIndex, but the player only prepares the track and does not
     * start it.
     */
    public void prepareAtIndex(int index) {
        BKAudioTrack track;

        if (getNumberOfTracks() > index) {
            track = getTrackAtIndex(index);
        } else {
            track = null;
        }

        if (track != null) {
            mPlayer.prepareWithURL(track.getUrl(), track.getTime());
            mCurrentIndex = index;
            mCurrentTrack = track;
            didChangeState();
        }
    }

    public void prev() {
        int index = getPrevIndex();

        if (index == Integer.MAX_VALUE - 1) {
            stop();
        } else {
            playAtIndex(index);
        }
    }

    public void release() {
        BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
    }

    public void resume() {
        mPlayer.play();
        didChangeState();
    }

    public void setCurrentTime(long currentTime) {
        mPlayer.setCurrentTime(currentTime);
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

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public void stop() {
        mPlayer.stop();
        // Resets to the sentinel so that next and prev stay stopped until a track is played again.
        mCurrentIndex = Integer.MAX_VALUE - 1;
        mCurrentTrack = null;
        didChangeState();
    }

    static public interface DataSource {
        public BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index);

        public int getNumberOfTracksInJukebox(BKJukebox jukebox);
    }

    static public interface Delegate {
        public void jukeboxDidStateChanged(BKJukebox jukebox);
    }
}
