/*
 * Shows a popup that plays one audio file of a book, with play and pause buttons, five-second skip
 * buttons, a seek slider, elapsed and remaining time labels, and an optional script pane drawn by
 * an SBML scroll view. The owner sets the filename, script and time before the popup activates.
 * didActivate then resolves the file URL, prepares the player, loads the script and starts
 * playback. While audio plays, a main-thread timer calls updateStatus, which copies the player's
 * position into the labels and slider and swaps the play and pause buttons by alpha. Slider
 * touches set a lock so timer ticks leave the thumb alone, and the seek happens when the finger
 * lifts.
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

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as its own audio player delegate, for the end of playback, and as the slider's delegate,
 * for seeking by touch.
 */
public class PapyrusAudioPlayerView extends PapyrusBookPopupView implements BKAudioPlayer.Delegate, BKSlider.Delegate {

    /**
     * Adds no methods; it lets getDelegate return this narrower type.
     */
    public interface Delegate extends PapyrusBookPopupView.Delegate {
    }

    public PapyrusAudioPlayerView(Context context) {
        super(context);
    }

    @Override
    public Delegate getDelegate() {
        // The cast needs the stored delegate to implement this Delegate, as setDelegate(Delegate)
        // ensures; any other delegate type makes it throw ClassCastException.
        return (Delegate)super.getDelegate();
    }

    public PapyrusAudioPlayerView(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusAudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String mFilename;
    private String mScript;
    private boolean mAlwaysShowsScript;
    /**
     * Passed to prepareWithURL together with the file URL. initAttributes defaults it to
     * BKMediaTime.getFullTime(), and setTime may replace it before activation.
     */
    private BKMediaTime mTime;

    // Subviews
    protected View mScriptTitleBar;
    protected View mPlayerView;

    protected BKButton mCloseScriptButton, mScriptButton;
    /**
     * Starts as an empty array; applyTheme colors each label it holds with the secondary label
     * color.
     */
    protected BKLabel[] mTimeInfoLabels = new BKLabel[]{};
    protected PapyrusSbmlScrollView mSbmlView;
    protected View mScriptView;

    // Subviews of mPlayerView
    protected BKButton mPlayButton, mPauseButton;
    protected BKButton mFastForwardButton, mFastRewindButton;
    protected BKSlider mTimeSlider;
    protected BKLabel mPlayingTimeLabel, mDuringTimeLabel;

    // AudioPlayer
    protected BKAudioPlayer mAudioPlayer;
    /**
     * Non-null while the periodic status refresh runs; the play paths check it before starting
     * one, so repeated presses do not stack timers.
     */
    protected Timer mUpdateTimer;
    /**
     * True while a finger is on the slider. updateStatus does nothing then, so timer ticks do not
     * pull the thumb back to the playing position.
     */
    protected boolean mLockUpdatingStatus;

    // Placements
    protected Rect mPlayerViewFrame;
    protected Rect mPlayButtonFrame;

    /**
     * Picks the tablet or phone layout, inflates it and attaches the owning page. The owner is
     * needed later to reach the book for the audio file and the script.
     */
    public static PapyrusAudioPlayerView loadFromXmlWithOwner(PapyrusPageView owner) {
        PapyrusAudioPlayerView popupView;
        if (BaseKit.isTablet()) {
            popupView = (PapyrusAudioPlayerView)BaseKit.loadFromXml("audioplayerview_tablet");
        }
        else {
            popupView = (PapyrusAudioPlayerView)BaseKit.loadFromXml("audioplayerview_phone");
        }
        popupView.setOwner(owner);
        return popupView;
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Each view is found by tag. The script title bar, close-script button and SBML view are
        // searched only inside mScriptView, so that view must be found first.
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mScriptView = findViewWithTag("scriptView", View.class);
        mScriptTitleBar = mScriptView.findViewWithTag("scriptTitleBar");
        mCloseScriptButton = (BKButton)mScriptView.findViewWithTag("closeScriptButton");
        mScriptButton = (BKButton)findViewWithTag("scriptButton", BKButton.class);
        mSbmlView = (PapyrusSbmlScrollView)mScriptView.findViewWithTag("sbmlView");

        mPlayerView = findViewWithTag("playerView", View.class);
        mPlayButton = (BKButton)findViewWithTag("playButton", BKButton.class);
        mPauseButton = (BKButton)findViewWithTag("pauseButton", BKButton.class);
        mFastForwardButton = (BKButton)findViewWithTag("fastForwardButton", BKButton.class);
        mFastRewindButton = (BKButton)findViewWithTag("fastRewindButton", BKButton.class);
        mTimeSlider = (BKSlider)findViewWithTag("timeSlider", BKSlider.class);
        mPlayingTimeLabel = (BKLabel)findViewWithTag("playingTimeLabel", BKLabel.class);
        mDuringTimeLabel = (BKLabel)findViewWithTag("duringTimeLabel", BKLabel.class);
        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView)findViewWithTag("titleBar", BKView.class);
        mCloseButton = (BKButton)findViewWithTag("closeButton", BKButton.class);

        // The slider reports touch down and touch up to this view; that is how seeking and the
        // status lock work.
        mTimeSlider.setDelegate(this);

        // Add Application Actions
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        mCloseScriptButton.addTargetWithAction(this, "closeScriptButtonPressed");
        mFastForwardButton.addTargetWithAction(this, "fastForwardButtonPressed");
        mFastRewindButton.addTargetWithAction(this, "fastRewindButtonPressed");
        mPlayButton.addTargetWithAction(this, "playButtonPressed");
        mPauseButton.addTargetWithAction(this, "pauseButtonPressed");
        mScriptButton.addTargetWithAction(this, "scriptButtonPressed");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // The player is created here, before activation prepares it, and this view receives its
        // end-of-playback callback.
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        mTime = BKMediaTime.getFullTime();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Minimum and value start at 0; prepareToPlay later sets the maximum from the duration.
        mTimeSlider.setValue(0f);
        mTimeSlider.setMinimumValue(0f);

        // The script pane and its button start hidden. setScript reveals the button only for a
        // non-empty script, and setAlwaysShowsScript shows the pane directly.
        BKView.setHidden(mScriptView, true);
        BKView.setHidden(mScriptButton, true);
        mScriptButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_show_content, "내용 보기"), 0);

        setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_play_audio, "듣기"));
        // Play shows at full alpha and pause at zero, since nothing plays yet.
        showPlayButton();
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);

        PapyrusThemeData theme_data = PapyrusThemeData.getSharedData();
        // The flag is true only for landscape orientation and is passed to the control image
        // lookups below.
        boolean isTablet = orientation == PapyrusBook.Orientation.LANDSCAPE;
        mScriptView.setBackgroundColor(theme_data.getBackgroundColorForTheme(theme));
        mScriptTitleBar.setBackgroundColor(theme_data.getMenuColorForTheme(1, theme));

        Drawable drawable;
        drawable = theme_data.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseScriptButton.setImageDrawable(drawable, 0);

        mSbmlView.setTheme(theme);
        mPlayingTimeLabel.setTextColor(theme_data.getLabelColorForTheme(1, theme));
        mDuringTimeLabel.setTextColor(theme_data.getLabelColorForTheme(1, theme));
        for (BKLabel label : mTimeInfoLabels)
            label.setTextColor(theme_data.getLabelColorForTheme(2, theme));

        drawable = theme_data.getImageNamed("bookview_popup_btn_play.png", theme, "BookView", isTablet);
        mPlayButton.setImageDrawable(drawable, 0);
        drawable = theme_data.getImageNamed("bookview_popup_btn_pause.png", theme, "BookView", isTablet);
        mPauseButton.setImageDrawable(drawable, 0);

        drawable = theme_data.getImageNamed("bookview_popup_btn_forward.png", theme, "BookView", isTablet);
        mFastForwardButton.setImageDrawable(drawable, 0);
        drawable = theme_data.getImageNamed("bookview_popup_btn_rewind.png", theme, "BookView", isTablet);
        mFastRewindButton.setImageDrawable(drawable, 0);

        mScriptButton.setBackgroundColor(theme_data.getMenuColorForTheme(2, theme));
        mScriptButton.setTitleColor(theme_data.getLabelColorForTheme(1, theme), 0);

        drawable = theme_data.getImageNamed("bookview_mediabar_scroll_thumb.png", theme, "BookView", isTablet);
        mTimeSlider.setThumbImageDrawable(drawable, 0);
        // The played part of the track uses a 1x1 translucent grey image and the rest a 1x1 opaque
        // white image, which the slider stretches.
        mTimeSlider.setMinimumTrackImageDrawable(ImageUtils.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(1.0f, 1.0f)), 0);
        mTimeSlider.setMaximumTrackImageDrawable(ImageUtils.getImageWithColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF), new Size(1.0f, 1.0f)), 0);
    }

    // Handling Events

    @Override
    protected void didActivate() {
        super.didActivate();
        mPlayerViewFrame = BKView.getFrame(mPlayerView);
        mPlayButtonFrame = mPlayButton.getFrame();
        // prepareToPlay must run before startPlaying so the player has a URL and the slider a
        // range. updateStatus runs last so the labels and buttons show the state just after
        // playback starts.
        prepareToPlay();
        loadScript();
        startPlaying();
        updateStatus();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Stops playback when the popup goes away and cancels the refresh timer if one runs, so no
        // later tick updates the view.
        mAudioPlayer.stop();
        if (mUpdateTimer != null)
            stopUpdateTimer();
    }

    @Override
    public void didRequestToClose() {
        // Closing during playback pauses the audio and asks first, with a two-button prompt tagged
        // 1001 whose answer arrives in didClickButtonAtIndex. When nothing plays, the position is
        // reset to 0 and the base class closes.
        if (mAudioPlayer.isPlaying()) {
            // 대화상자로 종료 여부를 물어본다.
            pausePlaying();
            promptMessageWithNumber(1001, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), BKResources.getLocalizedString(AppResourceIds.string.msg_popup_003, "재생 중입니다."),
                    BKResources.getLocalizedString(AppResourceIds.string.label_continue, "계속하기"), BKResources.getLocalizedString(AppResourceIds.string.label_close, "닫기"), null);
        }
        else {
            stopPlaying();
            super.didRequestToClose();
        }
    }

    @Override
    protected void didClickButtonAtIndex(int clickedButtonIndex, int tag) {
        switch (tag) {
            case 1001:
                // Button index 1 repeats the close request; playback is now paused, so that call
                // goes straight to stopPlaying and the base close. Any other index resumes from
                // the paused position.
                if (clickedButtonIndex == 1)
                    didRequestToClose();
                else
                    resumePlaying();
                break;
            default:
                super.didClickButtonAtIndex(clickedButtonIndex, tag);
                break;
        }
    }

    public void playButtonPressed(View controlView) {
        startPlaying();
    }

    public void pauseButtonPressed(View controlView) {
        pausePlaying();
    }

    public void stopButtonPressed(View controller) {
        stopPlaying();
    }

    public void fastForwardButtonPressed(View controller) {
        jumpToForward();
    }

    public void fastRewindButtonPressed(View controller) {
        jumpToBackward();
    }

    public void scriptButtonPressed(View controller) {
        showScriptViewAnimated(true);
    }

    public void closeScriptButtonPressed(View controller) {
        hideScriptViewAnimated(true);
    }

    /**
     * Passing true shows the pane at once, without animation, and hides both the open and close
     * buttons, so the pane stays up. Passing false changes nothing visible.
     */
    public void setAlwaysShowsScript(boolean alwaysShowsScript) {
        mAlwaysShowsScript = alwaysShowsScript;
        if (alwaysShowsScript)
            forceToShowScript();
    }

    public void forceToShowScript() {
        mScriptButton.setHidden(true);
        mCloseScriptButton.setHidden(true);
        showScriptViewAnimated(false);
    }

    protected void loadScript() {
        // With no script identifier the SBML view stays empty. The book comes from the owner, so
        // setOwner must have run first.
        if (mScript != null)
            mSbmlView.loadSectionForIdentifier(mScript, getOwner().getBook());
    }

    /**
     * The script pane fades out over 300 ms, uncovering the title bar and the script button.
     */
    private void hideScriptViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mScriptView.setAlpha(0.0f);
                }
            });
            mScriptView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Hides the pane only if its alpha is still 0 after the fade, so a show
                    // started within those 300 ms is not undone by this delayed step.
                    if (mScriptView.getAlpha() == 0.0f)
                        BKView.setHidden(mScriptView, true);
                }
            }, 300);
        }
        else {
            mScriptView.setAlpha(0.0f);
            BKView.setHidden(mScriptView, true);
        }
    }

    /**
     * The pane, hidden since initSubviews, is unhidden at alpha 0 and fades in over the box above
     * the player, which stays usable.
     */
    private void showScriptViewAnimated(boolean animated) {
        BKView.setHidden(mScriptView, false);
        if (animated) {
            mScriptView.setAlpha(0.0f);
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mScriptView.setAlpha(1.0f);
                }
            });
        }
        else {
            mScriptView.setAlpha(1.0f);
        }
    }

    protected void prepareToPlay() {
        Uri url = getURLForAudioFile();
        if (url != null) {
            // The slider's range comes from the player's duration right after prepare. If no file
            // is found, the player is not prepared here and the slider keeps its zeroed state.
            mAudioPlayer.prepareWithURL(url, mTime);
            mTimeSlider.setMinimumValue(0);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(0.0f);
        }
    }

    @Override
    public void release() {
        // After the base release, playback is paused and rewound and any refresh timer is
        // cancelled.
        super.release();
        stopPlaying();
    }

    protected void startPlaying() {
        // Same steps as resumePlaying: play, start the timer if none runs, then fade in the pause
        // button.
        mAudioPlayer.play();
        if (mUpdateTimer == null)
            startUpdateTimer();
        hidePlayButton();
    }

    protected void stopPlaying() {
        // Pauses and rewinds to 0, so the next play starts from the beginning.
        mAudioPlayer.pause();
        mAudioPlayer.setCurrentTime(0);
        if (mUpdateTimer != null)
            stopUpdateTimer();
        showPlayButton();
    }

    protected void pausePlaying() {
        // Keeps the position, so resumePlaying continues from the same point.
        mAudioPlayer.pause();
        if (mUpdateTimer != null)
            stopUpdateTimer();
        showPlayButton();
    }

    protected void resumePlaying() {
        mAudioPlayer.play();
        if (mUpdateTimer == null)
            startUpdateTimer();
        hidePlayButton();
    }

    protected void jumpToBackward() {
        // Steps back 5000 ms, clamped at 0. From 3200 ms it lands at 0; from 12000 ms it lands at
        // 7000.
        long currentTime = Math.max(mAudioPlayer.getCurrentTime() - 5000, 0);
        mAudioPlayer.setCurrentTime(currentTime);
        updateStatus();
    }

    protected void jumpToForward() {
        // Steps ahead 5000 ms, clamped at the duration. With 60000 ms in total, 57000 goes to
        // 60000, not 62000.
        long currentTime = Math.min(mAudioPlayer.getCurrentTime() + 5000, mAudioPlayer.getDuration());
        mAudioPlayer.setCurrentTime(currentTime);
        updateStatus();
    }

    protected Uri getURLForAudioFile() {
        // The filename is looked up first among the book's Audios resources. Failing that, its
        // path in the book's Records data gets its extension swapped for m4a, so a name ending
        // .wav becomes .m4a, and that file is used only if it exists. Null means neither was
        // found.
        PapyrusResourceLoader resourceLoader = getOwner().getBook().getResourceLoader();
        String path = resourceLoader.getResourcePathWithName(mFilename, "Audios");
        if (path != null)
            return resourceLoader.getURLForFileAtPath(path);
        path = BKString.getStringByDeletingPathExtension(getOwner().getBook().getDataPathWithName(mFilename, "Records"));
        path = BKString.getStringByAppendingPathExtension(path, "m4a");
        if (BKFileManager.fileExistsAtPath(path))
            return resourceLoader.getURLForFileAtPath(path);
        return null;
    }

    private String getStringFromTime(long time) {
        // Milliseconds are cut to whole seconds, and hours show only when non-zero. For example,
        // 3725000 ms is 3725 s, giving 1:02:05, while 65000 ms gives 1:05.
        int timeInSeconds = (int)(time / 1000);
        int hours = (timeInSeconds / 3600);
        int mins = (timeInSeconds / 60) % 60;
        int secs = timeInSeconds % 60;

        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, mins, secs);
        else
            return String.format("%d:%02d", mins, secs);
    }

    public void updateStatus() {
        if (!mLockUpdatingStatus) {
            long currentTime = mAudioPlayer.getCurrentTime();
            // Remaining time is the duration minus the position, so one label counts up while the
            // other counts down.
            long remainingTime = mAudioPlayer.getDuration() - currentTime;
            mPlayingTimeLabel.setText(getStringFromTime(currentTime));
            mDuringTimeLabel.setText(getStringFromTime(remainingTime));
            // The range is reset on every call, so the slider still follows a duration that
            // changes after prepare.
            mTimeSlider.setMinimumValue(0);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(currentTime);
            // The buttons follow the player's actual state, so after playback ends or fails to
            // start, play shows again.
            if (mAudioPlayer.isPlaying())
                hidePlayButton();
            else
                showPlayButton();
        }
    }

    private void hidePlayButton() {
        // Neither button moves; over 200 ms play fades to 0 and pause to 1.
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mPlayButton.setAlpha(0);
                mPauseButton.setAlpha(1);
            }
        });
    }

    private void showPlayButton() {
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mPlayButton.setAlpha(1);
                mPauseButton.setAlpha(0);
            }
        });
    }

    private void startUpdateTimer() {
        // The timer delivers to a Handler on the main looper, so updateStatus touches views on the
        // UI thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A tick already queued when the timer is cancelled finds mUpdateTimer null and is
                // dropped.
                if (mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    private void stopUpdateTimer() {
        // Needs a running timer. Clearing the field lets the next start create a fresh one.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        updateStatus();
    }

    // MARK: - Properties

    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setScript(String script) {
        mScript = script;
        // Shows the button only for a non-empty script; a null or empty script leaves it as it
        // was. The button must already be inflated.
        if (script != null && script.length() > 0)
            mScriptButton.setHidden(false);
    }

    public void setTime(BKMediaTime time) {
        mTime = time;
    }

    // MARK: -- AudioPlayerDelegate

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean success) {
        // At the end of playback the position returns to 0 and the timer stops. updateStatus then
        // shows 0 elapsed, the full duration remaining and the play button.
        mAudioPlayer.setCurrentTime(0);
        stopUpdateTimer();
        updateStatus();
    }

    // MARK: -- BKSliderDelegate

    @Override
    public void sliderTouchDown(BKSlider slider) {
        // Held until sliderTouchUp, so updateStatus leaves the thumb where the finger puts it.
        mLockUpdatingStatus = true;
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
        // Seeks to the thumb's value in milliseconds, truncated to int, then releases the lock and
        // refreshes so the labels match the new position at once.
        mAudioPlayer.setCurrentTime((int)slider.getValue());
        mLockUpdatingStatus = false;
        updateStatus();
    }

    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
        // The player seeks when the thumb is let go, as the audio bar's does: updateStatus's own
        // setValue lands here too, and a seek here would put back the time it shows, undoing
        // every jump and seek before the player reports it.
    }
}
