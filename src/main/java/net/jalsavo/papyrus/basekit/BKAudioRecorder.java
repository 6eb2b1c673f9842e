/*
 * Records the microphone through a MediaRecorder, keeping its own state and its own clock of
 * recorded time. prepareWithURL frees any earlier recorder, creates the target folder and
 * configures source, format, encoder, output file and an optional time limit. record starts or
 * resumes, and pause and stop add the running segment to the total. stop, and the time limit
 * through onInfo, both end by freeing the recorder and telling the delegate, so each new recording
 * needs a fresh prepare.
 */
package net.jalsavo.papyrus.basekit;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records from the microphone into a file (AAC in MPEG-4). A BKMediaTime with an end time
 * limits the recording to endTime - beginTime milliseconds. The delegate hears when a recording
 * was stopped and its file written (true) or failed (false).
 */
public class BKAudioRecorder implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    public interface Delegate {
        void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean flag);
    }

    private enum State {
        Stopped,
        Recording,
        Paused,
    }

    private MediaRecorder mRecorder;
    private Delegate mDelegate;
    private Uri mURL;
    private State mState = State.Stopped;
    /**
     * elapsedRealtime value at the last start or resume.
     */
    private long mStartedAt;
    /**
     * Sum of the finished segments. For example, 3 s of recording, a pause, then 2 s more gives
     * 5000 ms.
     */
    private long mRecordedTime;

    public BKAudioRecorder() {
    }

    public Uri getURL() {
        return mURL;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void prepareWithURL(Uri url, BKMediaTime time) {
        releaseRecorder();
        mURL = url;
        mRecordedTime = 0;
        MediaRecorder recorder = new MediaRecorder();
        try {
            // Only the path of the URI is used, so the target has to be a local file.
            File file = new File(url.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // MediaRecorder needs this order: source, then format, then encoder, then output file.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            // With begin 1000 and end 31000 the limit is 30000 ms; an end time at or before the
            // begin time sets no limit.
            if (time != null && time.getEndTime() > time.getBeginTime()) {
                recorder.setMaxDuration((int)(time.getEndTime() - time.getBeginTime()));
            }
            recorder.setOnInfoListener(this);
            recorder.setOnErrorListener(this);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            if (mDelegate != null) {
                mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, false);
            }
            return;
        }
        mRecorder = recorder;
        // Stopped after prepare, so the first record() calls start() and not resume().
        mState = State.Stopped;
    }

    public void recordWithURL(Uri url, BKMediaTime time) {
        prepareWithURL(url, time);
        record();
    }

    public void record() {
        if (mRecorder == null || mState == State.Recording) {
            return;
        }
        // A paused recorder is resumed; any other state starts it.
        if (mState == State.Paused) {
            mRecorder.resume();
        } else {
            mRecorder.start();
        }
        mStartedAt = SystemClock.elapsedRealtime();
        mState = State.Recording;
    }

    public void pause() {
        if (mRecorder != null && mState == State.Recording) {
            mRecorder.pause();
            mRecordedTime += SystemClock.elapsedRealtime() - mStartedAt;
            mState = State.Paused;
        }
    }

    public void stop() {
        // A recorder that was prepared but never started is left in place, and the delegate is not
        // called.
        if (mRecorder == null || mState == State.Stopped) {
            return;
        }
        if (mState == State.Recording) {
            mRecordedTime += SystemClock.elapsedRealtime() - mStartedAt;
        }
        boolean success = true;
        try {
            // MediaRecorder.stop throws when it has no valid data, for example after a very short
            // recording; that is reported as false.
            mRecorder.stop();
        } catch (RuntimeException e) {
            success = false;
        }
        // mRecordedTime is kept, so getCurrentTime() still gives the length after the recorder is
        // freed.
        releaseRecorder();
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, success);
        }
    }

    public void release() {
        releaseRecorder();
    }

    public boolean isRecording() {
        return mState == State.Recording;
    }

    public boolean isPaused() {
        return mState == State.Paused;
    }

    public boolean isStopped() {
        return mState == State.Stopped;
    }

    /**
     * Milliseconds recorded so far.
     */
    public long getCurrentTime() {
        if (mState == State.Recording) {
            return mRecordedTime + SystemClock.elapsedRealtime() - mStartedAt;
        }
        return mRecordedTime;
    }

    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // The time limit ends the recording the same way a manual stop does.
            stop();
        }
    }

    @Override
    public void onError(MediaRecorder recorder, int what, int extra) {
        // Frees the recorder without stop(), and does not add the running segment to
        // mRecordedTime.
        releaseRecorder();
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, false);
        }
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mState = State.Stopped;
    }
}
