/*
 * Plays one clip through a MediaPlayer while keeping its own Stopped/Playing/Paused state, which
 * the rest of the app queries instead of the MediaPlayer. prepareWithURL drops any earlier player,
 * loads the file and seeks to the begin time. play takes audio focus, applies the stored rate and
 * starts a poll every 50 ms on the main looper, because MediaPlayer itself only reports reaching
 * the end of the file. A natural end, reaching the end time and a player error all go through
 * finishPlaying, which stops the poll, rewinds on success and tells the delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one audio file (or a part of it given by a BKMediaTime: from its begin time to its end
 * time, or to the end of the file when the end time is 0). Times are in milliseconds from the
 * start of the file. The delegate hears when the part has played to its end (true) or failed
 * (false).
 */
public class BKAudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface Delegate {
        void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag);
    }

    private enum State {
        Stopped,
        Playing,
        Paused,
    }

    /**
     * Poll period in milliseconds, so playback can run past the end time by about one period
     * before it is stopped.
     */
    private static final long END_CHECK_INTERVAL = 50;

    /**
     * Bound to the main looper, so mEndCheck runs on the main thread whichever thread called
     * play().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;
    private Delegate mDelegate;
    private Uri mURL;
    private long mBeginTime;
    private long mEndTime;
    /**
     * Paused right after a successful prepare, Playing after play(), and Stopped after a failed
     * prepare, stop, finish or release.
     */
    private State mState = State.Stopped;
    private boolean mMuted;
    /**
     * Kept while no player exists and reapplied on each play(), so the rate carries over to the
     * next clip.
     */
    private float mRate = 1.0f;

    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            // Guards a run that was already queued when pause, stop or release removed the
            // callback.
            if (mState != State.Playing || mMediaPlayer == null) {
                return;
            }
            // With end time 0 this never finishes and the poll keeps going until onCompletion.
            // With begin 2000 and end 5000, a poll finishes the clip about 3 s after play, once
            // the position reaches 5000.
            if (mEndTime > 0 && mMediaPlayer.getCurrentPosition() >= mEndTime) {
                finishPlaying(true);
            } else {
                mHandler.postDelayed(this, END_CHECK_INTERVAL);
            }
        }
    };

    public BKAudioPlayer() {
    }

    public Uri getURL() {
        return mURL;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Loads the file and stands at the begin time, paused. On failure the player stays empty and
     * the delegate hears false.
     */
    public void prepareWithURL(Uri url, BKMediaTime time) {
        // Cancels the poll and frees the old MediaPlayer, so only one player is held at a time.
        releasePlayer();
        mURL = url;
        mBeginTime = (time != null) ? time.getBeginTime() : 0;
        mEndTime = (time != null) ? time.getEndTime() : 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // file: and schemeless URIs are opened by path; any other scheme is opened through the
            // application context.
            if ("file".equals(url.getScheme()) || url.getScheme() == null) {
                mediaPlayer.setDataSource(url.getPath());
            } else {
                mediaPlayer.setDataSource(BaseKit.getApplication(), url);
            }
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            // prepare() is synchronous and blocks the calling thread until the file is loaded.
            mediaPlayer.prepare();
            if (mBeginTime > 0) {
                mediaPlayer.seekTo((int)mBeginTime);
            }
        } catch (IOException | RuntimeException e) {
            // mMediaPlayer is already null from releasePlayer, so a later play() does nothing.
            mediaPlayer.release();
            if (mDelegate != null) {
                mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, false);
            }
            return;
        }
        mMediaPlayer = mediaPlayer;
        applyVolume();
        // Paused rather than Stopped, so isPaused() is true while the player waits at the begin
        // time.
        mState = State.Paused;
    }

    public void playWithURL(Uri url, BKMediaTime time) {
        prepareWithURL(url, time);
        // After a failed prepare this returns at once; the delegate has already heard false.
        play();
    }

    public void play() {
        if (mMediaPlayer == null) {
            return;
        }
        // The focus result is ignored, so playback starts even when focus is refused.
        BKAudioSession.enablePlayback();
        applyRate();
        mMediaPlayer.start();
        mState = State.Playing;
        // Removing the callback first stops repeated play() calls from stacking several polls.
        mHandler.removeCallbacks(mEndCheck);
        mHandler.postDelayed(mEndCheck, END_CHECK_INTERVAL);
    }

    public void pause() {
        if (mMediaPlayer != null && mState == State.Playing) {
            mMediaPlayer.pause();
            mState = State.Paused;
        }
        mHandler.removeCallbacks(mEndCheck);
    }

    /**
     * Stops and goes back to the begin time.
     */
    public void stop() {
        mHandler.removeCallbacks(mEndCheck);
        // Only a Playing or Paused player is rewound; a player that is already Stopped keeps its
        // position.
        if (mMediaPlayer != null && mState != State.Stopped) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo((int)mBeginTime);
        }
        mState = State.Stopped;
    }

    public void release() {
        releasePlayer();
        // Unlike releasePlayer, this also forgets the URL.
        mURL = null;
    }

    public void mute() {
        mMuted = true;
        applyVolume();
    }

    public void unmute() {
        mMuted = false;
        applyVolume();
    }

    public boolean isMuted() {
        return mMuted;
    }

    public boolean isPlaying() {
        return mState == State.Playing;
    }

    public boolean isPaused() {
        return mState == State.Paused;
    }

    public boolean isStopped() {
        return mState == State.Stopped;
    }

    public long getCurrentTime() {
        // The position is measured from the start of the file, not from the begin time.
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setCurrentTime(long time) {
        if (mMediaPlayer != null) {
            // Neither the state nor the end time is checked here; a seek past the end time while
            // playing finishes the clip at the next poll.
            mMediaPlayer.seekTo((int)time);
        }
    }

    public long getDuration() {
        return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
    }

    public float getRate() {
        return mRate;
    }

    public void setRate(float rate) {
        // While not playing, the rate is only stored and takes effect on the next play().
        mRate = rate;
        if (mState == State.Playing) {
            applyRate();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finishPlaying(true);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        finishPlaying(false);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void finishPlaying(boolean success) {
        mHandler.removeCallbacks(mEndCheck);
        if (mMediaPlayer != null && mState == State.Playing) {
            mMediaPlayer.pause();
        }
        if (success && mMediaPlayer != null) {
            // Rewinds only on success, so the next play() repeats the same part; after an error
            // the position is left as it is.
            mMediaPlayer.seekTo((int)mBeginTime);
        }
        // The state is set before the delegate is called, so the delegate sees isStopped() and can
        // start the next clip.
        mState = State.Stopped;
        if (mDelegate != null) {
            mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, success);
        }
    }

    private void applyRate() {
        // A rate of zero or below is ignored.
        if (mMediaPlayer != null && mRate > 0) {
            try {
                PlaybackParams params = mMediaPlayer.getPlaybackParams().setSpeed(mRate);
                mMediaPlayer.setPlaybackParams(params);
            } catch (RuntimeException e) {
                // The rate stays as it was when the media cannot change it.
            }
        }
    }

    private void applyVolume() {
        if (mMediaPlayer != null) {
            // The volume is only full or silent; there are no levels in between.
            float volume = mMuted ? 0.0f : 1.0f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mEndCheck);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = State.Stopped;
    }
}
