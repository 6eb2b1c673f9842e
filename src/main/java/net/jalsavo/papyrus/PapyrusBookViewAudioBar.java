/*
 * Drives an audio control bar for the book view: it owns a BKAudioPlayer and mirrors its position,
 * mute and rate state in a slider, two time labels and a set of buttons, and it passes
 * end-of-playback and next/previous requests to a media-bar delegate. Every play path starts a
 * repeating update timer whose ticks run updateStatus on the main thread, and pause, stop, end of
 * playback and release cancel it. While the user drags the slider, mLockUpdatingStatus suspends
 * updateStatus so ticks cannot move the thumb, and the labels follow the slider instead. On
 * touch-up the player seeks to the slider's position.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookViewAudioBar extends PapyrusBookViewMediaBar implements BKAudioPlayer.Delegate, BKSlider.Delegate {

    protected BKSlider mTimeSlider;
    protected BKLabel mPlayingTimeLabel;
    protected BKLabel mDuringTimeLabel;
    protected BKButton mPlayButton;
    protected BKButton mPauseButton;
    protected BKButton mFastForwardButton;
    protected BKButton mFastRewindButton;
    protected BKButton mNextButton;
    protected BKButton mPrevButton;
    protected BKButton mMuteButton;
    protected BKButton mUnmuteButton;
    protected BKButton mRateButton;

    /**
     * Non-null exactly while periodic status updates run; every start is guarded by a null check,
     * so at most one timer exists at a time.
     */
    protected Timer mUpdateTimer;
    /**
     * Set through this class's setDelegate override; end of playback and the next and previous
     * buttons call it, so it must be set before any of those happen.
     */
    private PapyrusBookViewMediaBar.Delegate mDelegate;
    /**
     * True between slider touch-down and touch-up; while it is set, updateStatus changes nothing.
     */
    protected boolean mLockUpdatingStatus;
    /**
     * Created in initAttributes with this bar as its delegate; every playback, seek, mute and rate
     * call goes through it.
     */
    protected BKAudioPlayer mAudioPlayer;

    public PapyrusBookViewAudioBar(Context context) {
        super(context);
    }

    public PapyrusBookViewAudioBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewAudioBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Formats a time in milliseconds as m:ss, or as h:mm:ss from one hour up; for example 65000
     * gives 1:05, and 3725000 gives 1:02:05 (3725 s is 1 h, 62 % 60 = 2 min, 5 s). Fractions of a
     * second are dropped.
     */
    private String getStringFromTime(long time) {
        int hour = (int)(time / 1000) / 3600;
        int min = (int)(time / 1000) / 60 % 60;
        int sec = (int)(time / 1000) % 60;
        return hour > 0 ? String.format("%d:%02d:%02d", hour, min, sec) : String.format("%d:%02d", min, sec);
    }

    private void handleUpdateTimer() {
        updateStatus();
    }

    private void startUpdateTimer() {
        // The handler is bound to the main looper, so each tick runs on the UI thread, where the
        // labels and buttons can be changed.
        mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ignores a tick that is still delivered after stopUpdateTimer has cleared the
                // field.
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    /**
     * Requires a running timer, and every caller checks mUpdateTimer first. Clearing the field
     * lets the next play start a new timer.
     */
    private void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean isLandscape = orientation == PapyrusBook.Orientation.LANDSCAPE;
        // Colors and images come from the shared theme data for the given theme, and the landscape
        // flag selects the image variant for the orientation.
        setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        Drawable thumbImageDrawable = themeData.getImageNamed("bookview_mediabar_scroll_thumb.png", theme, "BookView", isLandscape);
        mTimeSlider.setThumbImageDrawable(thumbImageDrawable, 0);
        // One semi-transparent gray image serves as both the filled and the unfilled track, so the
        // track shows no progress color and only the thumb marks the position.
        Drawable trackImageDrawable = ImageUtils.getImageWithColor(Color.argb(180,115,115,115), new Size(1.0F, 1.0F));
        mTimeSlider.setMinimumTrackImageDrawable(trackImageDrawable, 0);
        mTimeSlider.setMaximumTrackImageDrawable(trackImageDrawable, 0);
        Drawable playButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_play.png", theme, "BookView", isLandscape);
        mPlayButton.setImageDrawable(playButtonImageDrawable, 0);
        Drawable pauseButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_pause.png", theme, "BookView", isLandscape);
        mPauseButton.setImageDrawable(pauseButtonImageDrawable, 0);
        Drawable fastForwardButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_fast_forward.png", theme, "BookView", isLandscape);
        mFastForwardButton.setImageDrawable(fastForwardButtonImageDrawable, 0);
        Drawable fastRewindButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_fast_rewind.png", theme, "BookView", isLandscape);
        mFastRewindButton.setImageDrawable(fastRewindButtonImageDrawable, 0);
        Drawable nextButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_next.png", theme, "BookView", isLandscape);
        mNextButton.setImageDrawable(nextButtonImageDrawable, 0);
        Drawable prevButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_prev.png", theme, "BookView", isLandscape);
        mPrevButton.setImageDrawable(prevButtonImageDrawable, 0);
        Drawable muteButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_mute.png", theme, "BookView", isLandscape);
        mMuteButton.setImageDrawable(muteButtonImageDrawable, 0);
        Drawable ummuteButtonImageDrawable = themeData.getImageNamed("bookview_mediabar_btn_unmute.png", theme, "BookView", isLandscape);
        mUnmuteButton.setImageDrawable(ummuteButtonImageDrawable, 0);
    }

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean success) {
        // Rewinds to the start before the refresh, so the slider and labels show the beginning of
        // the track.
        mAudioPlayer.setCurrentTime(0L);
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        updateStatus();
        // Notifies the delegate only after the bar is updated; this throws if no delegate was set.
        mDelegate.mediaBarDidFinishPlayingSuccessfully(this, success);
    }

    public void fastForwardButtonPressed(View button) {
        // Skips 3000 ms ahead; unlike rewind, no bound is applied here.
        mAudioPlayer.setCurrentTime(mAudioPlayer.getCurrentTime() + 3000L);
    }

    public void fastRewindButtonPressed(View button) {
        // Steps back 3000 ms, clamped at zero: from 5000 it goes to 2000, and from 2000 it goes to
        // 0.
        mAudioPlayer.setCurrentTime(mAudioPlayer.getCurrentTime() > 3000L ? mAudioPlayer.getCurrentTime() - 3000L : 0L);
    }

    public BKAudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    public long getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    public PapyrusBookViewMediaBar.Delegate getDelegate() {
        return mDelegate;
    }

    public long getDuration() {
        return mAudioPlayer.getDuration();
    }

    public BKLabel getDuringTimeLabel() {
        return mDuringTimeLabel;
    }

    public BKButton getFastForwardButton() {
        return mFastForwardButton;
    }

    public BKButton getFastRewindButton() {
        return mFastRewindButton;
    }

    public BKButton getMuteButton() {
        return mMuteButton;
    }

    public BKButton getNextButton() {
        return mNextButton;
    }

    public BKButton getPauseButton() {
        return mPauseButton;
    }

    public BKButton getPlayButton() {
        return mPlayButton;
    }

    public BKLabel getPlayingTimeLabel() {
        return mPlayingTimeLabel;
    }

    public BKButton getPrevButton() {
        return mPrevButton;
    }

    public float getRate() {
        return mAudioPlayer.getRate();
    }

    public BKButton getRateButton() {
        return mRateButton;
    }

    public BKSlider getTimeSlider() {
        return mTimeSlider;
    }

    /**
     * Resolves a playable URI. It looks first in the book's Audios resources, then for a recorded
     * file in the book's Records data with the extension replaced by m4a, so a name ending .mp3 is
     * looked for as the same path ending .m4a. Returns null when neither exists.
     */
    protected Uri getURLForAudioNamed(String audioName, PapyrusBook book) {
        PapyrusResourceLoader resourceLoader = book.getResourceLoader();
        String audioPath = resourceLoader.getResourcePathWithName(audioName, "Audios");
        if (audioPath != null) return resourceLoader.getURLForFileAtPath(audioPath);
        // try record as a fallback if audio was not found
        String recordPath = BKString.getStringByAppendingPathExtension(
                BKString.getStringByDeletingPathExtension(
                        book.getDataPathWithName(audioName, "Records")), "m4a");
        if (BKFileManager.fileExistsAtPath(recordPath)) return resourceLoader.getURLForFileAtPath(recordPath);
        return null;
    }

    public BKButton getUnmuteButton() {
        return mUnmuteButton;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The player must exist before any play, seek or status call, and setting this bar as its
        // delegate routes the end-of-playback callback back here.
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The slider starts empty at 0; updateStatus later sets its maximum to the track's
        // duration.
        mTimeSlider.setValue(0.0F);
        mTimeSlider.setMinimumValue(0.0F);
        mPlayingTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mPlayingTimeLabel.getFont()));
        mDuringTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mDuringTimeLabel.getFont()));
        mRateButton.setTitleFont(BKResources.getLocalizedFont("BookViewMediaBar", "RateButton", mRateButton.getTitleFont()));
    }

    @Override
    public boolean isPaused() {
        return mAudioPlayer.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return mAudioPlayer.isPlaying();
    }

    public void muteButtonPressed(View button) {
        mAudioPlayer.mute();
        updateStatus();
    }

    public void nextButtonPressed(View button) {
        mDelegate.mediaBarDidRequestToPlayNextMedia(this);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Without layout attributes the subviews are built in code; with attributes they are left
        // for onInflateView to assign from the tagged views.
        if (attrs == null) {
            mTimeSlider         = new BKSlider(getContext());
            mPlayingTimeLabel   = new BKLabel(getContext());
            mDuringTimeLabel    = new BKLabel(getContext());
            mPlayButton         = new BKButton(getContext());
            mPauseButton        = new BKButton(getContext());
            mFastForwardButton  = new BKButton(getContext());
            mFastRewindButton   = new BKButton(getContext());
            mNextButton         = new BKButton(getContext());
            mPrevButton         = new BKButton(getContext());
            mMuteButton         = new BKButton(getContext());
            mUnmuteButton       = new BKButton(getContext());
            mRateButton         = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Each subview is found by its tag, so the layout's tags must match these strings.
        mTimeSlider         = (BKSlider)findViewWithTag("timeSlider", BKSlider.class);
        mPlayingTimeLabel   = (BKLabel)findViewWithTag("playingTimeLabel", BKLabel.class);
        mDuringTimeLabel    = (BKLabel)findViewWithTag("duringTimeLabel", BKLabel.class);
        mPlayButton         = (BKButton)findViewWithTag("playButton", BKButton.class);
        mPauseButton        = (BKButton)findViewWithTag("pauseButton", BKButton.class);
        mFastForwardButton  = (BKButton)findViewWithTag("fastForwardButton", BKButton.class);
        mFastRewindButton   = (BKButton)findViewWithTag("fastRewindButton", BKButton.class);
        mNextButton         = (BKButton)findViewWithTag("nextButton", BKButton.class);
        mPrevButton         = (BKButton)findViewWithTag("prevButton", BKButton.class);
        mMuteButton         = (BKButton)findViewWithTag("muteButton", BKButton.class);
        mUnmuteButton       = (BKButton)findViewWithTag("unmuteButton", BKButton.class);
        mRateButton         = (BKButton)findViewWithTag("rateButton", BKButton.class);

        // Makes this bar the target of each button and names the handler method as a string, so
        // these strings must stay in step with the handler names.
        mPlayButton.addTargetWithAction(this, "playButtonPressed");
        mPauseButton.addTargetWithAction(this, "pauseButtonPressed");
        mFastForwardButton.addTargetWithAction(this, "fastForwardButtonPressed");
        mFastRewindButton.addTargetWithAction(this, "fastRewindButtonPressed");
        mNextButton.addTargetWithAction(this, "nextButtonPressed");
        mPrevButton.addTargetWithAction(this, "prevButtonPressed");
        mMuteButton.addTargetWithAction(this, "muteButtonPressed");
        mUnmuteButton.addTargetWithAction(this, "unmuteButtonPressed");
        mRateButton.addTargetWithAction(this, "rateButtonPressed");
    }

    @Override
    public void pause() {
        mAudioPlayer.pause();
        // pause and pauseButtonPressed do the same steps: pause the player, end the ticks, then
        // refresh once, since no tick will refresh the bar afterwards.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        updateStatus();
    }

    public void pauseButtonPressed(View button) {
        mAudioPlayer.pause();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        updateStatus();
    }

    @Override
    public void play() {
        // Starts the timer only if none is running, so repeated play calls never stack timers.
        mAudioPlayer.play();
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
        updateStatus();
    }

    public void playAudioNamed(String audioName, BKMediaTime currentTime, PapyrusBook book) {
        Uri url = getURLForAudioNamed(audioName, book);
        mAudioPlayer.playWithURL(url, currentTime);
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
        updateStatus();
    }

    public void playAudioWithURL(Uri url, BKMediaTime currentTime) {
        mAudioPlayer.playWithURL(url, currentTime);
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
        updateStatus();
    }

    public void playButtonPressed(View button) {
        mAudioPlayer.play();
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
        updateStatus();
    }

    public void prevButtonPressed(View button) {
        mDelegate.mediaBarDidRequestToPlayPrevMedia(this);
    }

    @Override
    public void release() {
        // Stops the ticks before the player is released, so later ticks are ignored rather than
        // reading the released player.
        super.release();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        mAudioPlayer.release();
    }

    public void setCurrentTime(long currentTime) {
        mAudioPlayer.setCurrentTime(currentTime);
    }

    @Override
    public void setDelegate(PapyrusBookViewMediaBar.Delegate delegate) {
        // Stores the delegate in this class's own field, which the end-of-playback callback and
        // the next and previous handlers read.
        mDelegate = delegate;
    }

    public void setDuringTimeLabel(BKLabel duringTimeLabel) {
        mDuringTimeLabel = duringTimeLabel;
    }

    public void setFastForwardButton(BKButton fastForwardButton) {
        mFastForwardButton = fastForwardButton;
    }

    public void setFastRewindButton(BKButton fastRewindButton) {
        mFastRewindButton = fastRewindButton;
    }

    public void setMuteButton(BKButton muteButton) {
        mMuteButton = muteButton;
    }

    public void setNextButton(BKButton nextButton) {
        mNextButton = nextButton;
    }

    public void setPauseButton(BKButton pauseButton) {
        mPauseButton = pauseButton;
    }

    public void setPlayButton(BKButton playButton) {
        mPlayButton = playButton;
    }

    public void setPlayingTimeLabel(BKLabel playingTimeLabel) {
        mPlayingTimeLabel = playingTimeLabel;
    }

    public void setPrevButton(BKButton prevButton) {
        mPrevButton = prevButton;
    }

    public void setRate(float rate) {
        mAudioPlayer.setRate(rate);
    }
    public void setRateButton(BKButton rateButton) {
        this.mRateButton = rateButton;
    }

    public void setTimeSlider(BKSlider timeSlider) {
        mTimeSlider = timeSlider;
    }

    public void setUnmuteButton(BKButton unmuteButton) {
        mUnmuteButton = unmuteButton;
    }

    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
        // While the user drags, the labels come from the slider rather than the player, and the
        // remaining time is rounded up. For example, maximum 180000 and value 60000.4 show 1:00
        // played and 2:00 left, since the ceiling of 119999.6 is 120000.
        long duringTime = (long)Math.ceil((double)((mTimeSlider.getMaximumValue() - mTimeSlider.getValue())));
        mPlayingTimeLabel.setText(getStringFromTime((long)(mTimeSlider.getValue())));
        mDuringTimeLabel.setText(getStringFromTime(duringTime));
    }

    @Override
    public void sliderTouchDown(BKSlider slider) {
        // Freezes updateStatus so timer ticks cannot move the thumb while the user drags it.
        mLockUpdatingStatus = true;
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
        // Seeks to the released position first, then unlocks before refreshing, because a refresh
        // while still locked would do nothing.
        mAudioPlayer.setCurrentTime((long)(slider.getValue()));
        mLockUpdatingStatus = false;
        updateStatus();
    }

    @Override
    public void stop() {
        // Follows the same steps as pause: stop the player, end the ticks, then refresh once.
        mAudioPlayer.stop();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        updateStatus();
    }

    public void unmuteButtonPressed(View button) {
        // Mute and unmute leave the timer alone and only refresh once so the mute and unmute
        // buttons swap.
        mAudioPlayer.unmute();
        updateStatus();
    }

    public void updateStatus() {
        if (!mLockUpdatingStatus) {
            // Remaining time is the duration minus the position. The slider's range is reset to
            // 0..duration on every call, so it follows a newly loaded track.
            long duringTime = mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();
            mPlayingTimeLabel.setText(getStringFromTime(mAudioPlayer.getCurrentTime()));
            mDuringTimeLabel.setText(getStringFromTime(duringTime));
            mTimeSlider.setMinimumValue(0.0F);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(mAudioPlayer.getCurrentTime());
            // Play and pause are hidden opposite to each other, as are mute and unmute, so exactly
            // one button of each pair shows.
            mPlayButton.setHidden(mAudioPlayer.isPlaying());
            mPauseButton.setHidden(!mAudioPlayer.isPlaying());
            mMuteButton.setHidden(mAudioPlayer.isMuted());
            mUnmuteButton.setHidden(!mAudioPlayer.isMuted());
            // Shows the rate with one decimal, so a rate of 1.5 reads "x 1.5".
            mRateButton.setTitle(String.format("x %.1f", mAudioPlayer.getRate()), 0);
        }
    }
}
