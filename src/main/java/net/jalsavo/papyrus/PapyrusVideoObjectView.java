/*
 * Provides the shared behavior of a video object on a page. It reads object properties into
 * playback, caption and control settings, places the video above a caption or under an inner
 * caption, and maps page actions to playback calls. Playback itself is left to subclasses: the
 * base play, stop, seek and status methods do nothing or return idle values. On activation it
 * collects play and pause buttons, time sliders, progress views and labels from owned objects and
 * from control sections, and a main-thread timer then refreshes them from getCurrentTime and
 * getDuration. Deactivation stops playback and drops those lists and the timer, while suspend and
 * resume pause and can restart play.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as delegate for its control sections, which report swipes to it, and as observer of the
 * time sliders it collects, which report touch down and up to it.
 */
public class PapyrusVideoObjectView extends PapyrusSbmlObjectView implements PapyrusVideoControlView.Delegate, PapyrusSlider.Observer
{
    /**
     * Non-null only between startUpdateTimer and stopUpdateTimer; the timer's handler tests it, so
     * a message delivered after stopping does nothing.
     */
    protected Timer mUpdateTimer;
    private boolean mAutoplay;
    private boolean mRepeats;
    private boolean mPlaysInline;
    private boolean mControlHidden;
    private boolean mInfoHidden;
    private PapyrusImage mPreviewImage;
    /**
     * Minimum preview and control times in milliseconds, read from properties and only stored and
     * returned by this class.
     */
    private long mMinimumPreviewTime;
    private long mMinimumControlTime;
    protected PapyrusCaptionView mCaptionView;
    protected PapyrusSbmlScrollView mPreviewView;
    protected PapyrusVideoControlView mAlternateControl;
    protected PapyrusVideoControlView mFullscreenControl;
    /**
     * Fixed caption height in pixels from caption-height; 0 means the caption view's own measured
     * height is used instead.
     */
    private float mCaptionHeight;
    /**
     * When true the caption covers the bottom of the video instead of sitting below it, so no
     * height is reserved for it.
     */
    private boolean mInnerCaption;
    /**
     * These lists are filled by configureControlsForObjectViews and emptied by resetControls;
     * updateControls writes the playback state into every entry on each pass.
     */
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    protected boolean mPlayingStarted;
    /**
     * Captured in didSuspend from plays-when-resume so that didResume knows whether to call play.
     */
    protected boolean mShouldPlayWhenResume;

    // MARK: - Life Cycle

    public PapyrusVideoObjectView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Outer size is content-size plus, for a caption outside the video, an 8dp gap and the caption
     * height. Example: content 320x180 with caption-height 40 gives height 180 + DP2PX(8) + 40,
     * while an inner caption leaves 180.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect maxBounds)
    {
        Size size = helper.resolveSizeForProperty("content-size");
        if (!helper.boolValueForProperty("inner-caption", false)) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // A zero caption-height falls back to getCaptionHeightInWidth measured at the content
            // width.
            if (captionHeight == 0)
                captionHeight = getCaptionHeightInWidth(size.width, helper);
            // The gap is added only when the caption has height, so an empty caption adds nothing.
            if (captionHeight > 0)
                size.height = size.height + DisplayUtils.DP2PX(8) + captionHeight;
        }
        return size;
    }

    protected void initAttributes()
    {
        super.initAttributes();

        // Created here, before activation, because configureControls and updateControls add to and
        // iterate these lists without null checks.
        mPlayButtons = new ArrayList<PapyrusButton>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();
        // Defaults are opaque black caption text, opaque light gray subcaption text and a
        // background with alpha 0; setObject passes them as fallbacks for the color properties.
        mCaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xff, 0xb3, 0xb3, 0xb3);
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);

        initTapRecognizer();
    }

    protected void initSubviews()
    {
        super.initSubviews();

        // Subclass hook that creates the video view; it runs before mCaptionView is added, so the
        // caption view becomes a later child than anything this hook adds.
        loadVideoView();

        // Starts with a zero frame; layoutSubviews sees the zero size and, when no fixed caption
        // height is set, sizes it with sizeToFit.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(0);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        addView(mCaptionView);
    }

    public void release()
    {
        // Releases the preview image retained by setPreviewImage, then the caption view's own
        // resources.
        super.release();
        releaseImage(mPreviewImage);
        mCaptionView.release();
    }

    // MARK: - Tap Recognizers

    protected void initTapRecognizer()
    {
        // A single-tap recognizer that calls didTapWithGestureRecognizer on this view by name,
        // with this view also set as its delegate.
        TapGestureRecognizer recognizer = new TapGestureRecognizer();
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(recognizer);
    }

    // MARK: - Common

    protected String getStringFromTime(long timeMillis, String format)
    {
        // "auto" goes to the h:mm:ss or m:ss formatter; any other string is used as a
        // DateFormatter pattern.
        if (format.equals("auto"))
            return getStringFromTime(timeMillis);

        DateFormatter df = new DateFormatter();
        Date date = new Date(timeMillis);
        // Formatting in GMT treats the millisecond count as an offset from the epoch, so the hour
        // and minute fields show elapsed time with no local zone shift.
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        df.setTimeZone(timeZone);

        df.setDateFormat(format);
        return df.getStringFromDate(date);
    }

    protected String getStringFromTime(long timeMillis)
    {
        // Truncates to whole seconds and shows the hour part only when it is nonzero. Example:
        // 3,725,000 ms is 3725 s, which is 1 h, 2 min, 5 s and gives "1:02:05"; 125,000 ms gives
        // "2:05"; 999 ms gives "0:00".
        long time = timeMillis / 1000;
        int seconds = (int)time % 60;
        int minutes = (int)(time / 60) % 60;
        // Hours are not wrapped at a day, so 90,000 s gives "25:00:00".
        int hours = (int)time / 3600;
        String str;
        if (hours > 0)
            str = String.format("%d:%02d:%02d", hours, minutes, seconds);
        else
            str = String.format("%d:%02d", minutes, seconds);
        return str;
    }

    /**
     * Subclasses return the view that shows the video; layoutSubviews uses the result without a
     * null check.
     */
    protected BKView getVideoView()
    {
        return null;
    }

    /**
     * Subclass hook run from initSubviews to create and add the video view.
     */
    protected void loadVideoView()
    {
    }

    public boolean shouldPlayInBackground()
    {
        if (boolValueForProperty("plays-in-background", false))
            return true;
        return false;
    }

    /**
     * Defaults to true; didSuspend stores the result, and didResume calls play when it was true.
     */
    protected boolean shouldPlayWhenResume()
    {
        if (boolValueForProperty("plays-when-resume", true))
            return true;
        return false;
    }

    public void cancelPlayingForBackground()
    {
        // Hands this view to the shared app delegate, cast to PapyrusAppDelegate; didDeactivate
        // calls this every time.
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.cancelPlayingForBackground(this);
    }

    public void schedulePlayingForBackground()
    {
        // Counterpart of cancelPlayingForBackground; nothing in this class calls it, so subclasses
        // decide when it runs.
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.schedulePlayingForBackground(this);
    }

    // MARK: - Protected Methods

    protected PapyrusSbmlScrollView getPreviewViewWithHelper(PapyrusObjectHelper helper)
    {
        // Built only when preview-section names a section, otherwise null, and every later use
        // checks for null. The frame is the bounds inset by preview-margin: bounds 320x240 with 10
        // on each side gives (10, 10, 300, 220).
        String sectionName = valueForProperty("preview-section", null);
        if (sectionName != null) {
            Side viewMargin = helper.resolveSideForProperty("preview-margin");
            float x = viewMargin.left;
            float y = viewMargin.top;
            float w = getBounds().width - (viewMargin.left + viewMargin.right);
            float h = getBounds().height - (viewMargin.top + viewMargin.bottom);
            Rect frame = new Rect(x, y, w, h);
            PapyrusSbmlScrollView scrollView = new PapyrusSbmlScrollView(getContext(), frame);
            // flexible width and height
            scrollView.setAutoresizingMask(18);
            scrollView.setBackgroundColor(colorForProperty("preview-background-color", Color.TRANSPARENT));
            scrollView.setDelegate(this);
            // The delegate fills the scroll view with the named section; the view is returned to
            // the caller and is not added as a subview here.
            getDelegate().objectViewLoadSectionForIdentifier(this, sectionName, scrollView);
            return scrollView;
        }
        return null;
    }

    protected PapyrusVideoControlView getAlternateControlWithHelper(PapyrusObjectHelper helper)
    {
        // Built like the preview view, with the alternate-control properties; as its delegate,
        // this view receives its swipes in videoControlViewDidSwipeToDirection.
        String sectionName = valueForProperty("alternate-control-section", null);
        if (sectionName != null) {
            Side viewMargin = helper.resolveSideForProperty("alternate-control-margin");
            float x = viewMargin.left;
            float y = viewMargin.top;
            float w = getBounds().width - (viewMargin.left + viewMargin.right);
            float h = getBounds().height - (viewMargin.top + viewMargin.bottom);
            Rect frame = new Rect(x, y, w, h);
            PapyrusVideoControlView videoControl = new PapyrusVideoControlView(getContext(), frame);
            videoControl.setAutoresizingMask(18);
            videoControl.setBackgroundColor(colorForProperty("alternate-control-background-color", Color.TRANSPARENT));
            videoControl.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, sectionName, videoControl);
            return videoControl;
        }
        return null;
    }

    protected PapyrusVideoControlView getFullscreenControlWithHelper(PapyrusObjectHelper helper)
    {
        String sectionName = valueForProperty("fullscreen-control-section", null);
        if (sectionName != null) {
            Side viewMargin = helper.resolveSideForProperty("fullscreen-control-margin");
            // Sized from getMaximizeSize with width and height exchanged by swap(), not from this
            // view's bounds. Example: a maximize size of 800x1280 becomes 1280x800, and margins of
            // 20 give a frame of (20, 20, 1240, 760).
            Size maxSize = getMaximizeSize().swap();
            float x = viewMargin.left;
            float y = viewMargin.top;
            float w = maxSize.width - (viewMargin.left + viewMargin.right);
            float h = maxSize.height - (viewMargin.top + viewMargin.bottom);
            Rect frame = new Rect(x, y, w, h);
            PapyrusVideoControlView videoControl = new PapyrusVideoControlView(getContext(), frame);
            videoControl.setAutoresizingMask(18);
            videoControl.setBackgroundColor(colorForProperty("fullscreen-control-background-color", Color.TRANSPARENT));
            videoControl.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, sectionName, videoControl);
            return videoControl;
        }
        return null;
    }

    protected void configureControls()
    {
        // Collects from three sources: objects owned by this view's identifier, then the objects
        // of the alternate and fullscreen control sections. An empty identifier skips the first
        // source.
        String controlId = getIdentifier();
        if (controlId.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, controlId);
            if (objectViews.size() > 0)
                configureControlsForObjectViews(objectViews);
        }

        if (mAlternateControl != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mAlternateControl);
            // getObjectViewsForControl returns null when the section has no object list, which
            // skips that section.
            if (objectViews != null)
                configureControlsForObjectViews(objectViews);
        }

        if (mFullscreenControl != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mFullscreenControl);
            if (objectViews != null)
                configureControlsForObjectViews(objectViews);
        }
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForControl(PapyrusVideoControlView videoControl)
    {
        ArrayList<PapyrusObjectView> objectViews = null;
        // Objects whose view is still null are skipped and are not collected until
        // configureControls runs again.
        if (videoControl.getObjects() != null) {
            objectViews = new ArrayList<PapyrusObjectView>();
            for (PapyrusObject object : videoControl.getObjects()) {
                if (object.getView() != null)
                    objectViews.add((PapyrusObjectView)object.getView());
            }
        }
        return objectViews;
    }

    /**
     * Sorts views by their type property into the lists updateControls drives; other types and
     * other view classes are ignored. The lists are not de-duplicated, so resetControls must clear
     * them between activations.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews)
    {
        for (PapyrusObjectView objv : objectViews) {
            if (objv instanceof PapyrusButton) {
                PapyrusButton btn = (PapyrusButton)objv;
                String type = btn.valueForProperty("type");
                if (type.equals("play"))
                    mPlayButtons.add(btn);
                else if (type.equals("pause"))
                    mPauseButtons.add(btn);
            }
            else if (objv instanceof PapyrusLabel) {
                PapyrusLabel lbl = (PapyrusLabel)objv;
                String type = lbl.valueForProperty("type");
                if (type.equals("time"))
                    mTimeLabels.add(lbl);
                else if (type.equals("duration"))
                    mDurationLabels.add(lbl);
            }
            else if (objv instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objv;
                String type = slider.valueForProperty("type");
                // Only time sliders get this view as an observer, so holding one calls
                // lockVideoControl until it is released.
                if (type.equals("time")) {
                    mTimeSliders.add(slider);
                    slider.addObserver(this);
                }
            }
            else if (objv instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objv;
                String type = progressView.valueForProperty("type");
                // Progress views only display time; unlike sliders they get no observer.
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
        }
    }

    protected void resetControls()
    {
        // Observers are removed before the lists are cleared; afterward this view would no longer
        // hold the sliders to remove itself from.
        for (PapyrusSlider slider : mTimeSliders) {
            slider.removeObserver(this);
        }
        mPlayButtons.clear();
        mPauseButtons.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    protected void startUpdateTimer()
    {
        // A Handler on the main looper makes handleUpdateTimer run on the UI thread, where the
        // control views are changed.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Messages still queued when stopUpdateTimer clears the field are dropped by this
                // check.
                if (mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    protected void stopUpdateTimer()
    {
        // Requires mUpdateTimer to be non-null; didDeactivate checks for null before calling.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Called on time slider touch down and touch up; the base versions do nothing.
     */
    protected void lockVideoControl() {}

    protected void unlockVideoControl() {}

    /**
     * Subclass hook that receives the params of the load and play actions; the base version does
     * nothing.
     */
    protected void loadVideoWithParams(PapyrusActionParams params) {}

    protected void handleUpdateTimer()
    {
        updateControls();
    }

    protected void updateControls()
    {
        // Time and duration are read once, so every control shows the same moment in one pass.
        long currentTimeMillis = getCurrentTime();
        long durationMillis = getDuration();

        // Play buttons are selected while playing and pause buttons while not. Views that report
        // destroyed are skipped but stay in the lists until resetControls.
        for (PapyrusButton button : mPlayButtons) {
            if (isPlaying()) {
                if (!button.destroyed())
                    button.setSelected(true);
            }
            else {
                if (!button.destroyed())
                    button.setSelected(false);
            }
        }

        for (PapyrusButton button : mPauseButtons) {
            if (!isPlaying()) {
                if (!button.destroyed())
                    button.setSelected(true);
            }
            else {
                if (!button.destroyed())
                    button.setSelected(false);
            }
        }

        for (PapyrusSlider slider : mTimeSliders) {
            if (!slider.destroyed()) {
                slider.setMinValue(0);
                // The maximum is in fractional seconds, but the position uses integer division and
                // moves in whole seconds. Example: duration 95,500 ms gives max 95.5, and current
                // 12,900 ms gives position 12.
                slider.setMaxValue((durationMillis / 1000.0f));
                slider.setPosition(currentTimeMillis / 1000);
            }
        }

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.destroyed()) {
                progressView.setMinValue(0);
                progressView.setMaxValue((durationMillis / 1000.0f));
                progressView.setPosition(currentTimeMillis / 1000);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.destroyed()) {
                long elapsedMillis;
                // inverts-value shows the remaining time. Example: duration 60,000 and current
                // 15,000 give 45,000 ms, shown as "0:45" in the auto format.
                if (label.boolValueForProperty("inverts-value", false))
                    elapsedMillis = durationMillis - currentTimeMillis;
                else
                    elapsedMillis = currentTimeMillis;

                // A format other than auto is passed as a DateFormatter pattern and applied in
                // GMT.
                String format = label.valueForProperty("format", "auto");
                if (format.equals("auto"))
                    label.setText(getStringFromTime(elapsedMillis));
                else
                    label.setText(getStringFromTime(elapsedMillis, format));
            }
        }

        for (PapyrusLabel label : mDurationLabels) {
            if (!label.destroyed()) {
                // Duration labels always use the automatic format.
                label.setText(getStringFromTime(durationMillis));
            }
        }
    }

    // MARK: - Fullscreen

    public boolean isFullscreenMode()
    {
        // The base view is never fullscreen, and enterFullscreen and exitFullscreen do nothing
        // unless a subclass overrides them.
        return false;
    }

    public void enterFullscreen()
    {
    }

    public void exitFullscreen()
    {
    }

    // MARK: - Playing/Stopping/Scrubbing

    public void play()
    {
    }

    /**
     * The base playback methods are empty and the status methods report idle: stopped true,
     * playing and paused false, duration and time 0. With these values updateControls leaves play
     * buttons unselected, selects pause buttons and sets the labels to "0:00".
     */
    public void stop()
    {
    }

    public void pause()
    {
    }

    public void seekTo(long timeMillis)
    {
    }

    public boolean isStopped()
    {
        return true;
    }

    public boolean isPlaying()
    {
        return false;
    }

    public boolean isPaused()
    {
        return false;
    }

    public long getDuration()
    {
        return 0;
    }

    public long getCurrentTime()
    {
        return 0;
    }

    public ArrayList<PapyrusSbmlScrollView> getSbmlViews()
    {
        // Adds the preview and control section views to the superclass list so they are handled
        // like the other section views; absent sections are left out.
        ArrayList<PapyrusSbmlScrollView> sbmlViews = super.getSbmlViews();
        if (mPreviewView != null)
            sbmlViews.add(mPreviewView);
        if (mAlternateControl != null)
            sbmlViews.add(mAlternateControl);
        if (mFullscreenControl != null)
            sbmlViews.add(mFullscreenControl);
        return sbmlViews;
    }

    // MARK: - Layout

    protected void layoutSubviews()
    {
        super.layoutSubviews();

        BKView videoView = getVideoView();
        // Only an unsized caption view with no fixed height is measured: it takes the full bounds
        // and then shrinks with sizeToFit, and its height becomes the caption height.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // Example: bounds 320x260 with a 40 caption outside the video give an offset of DP2PX(8) +
        // 40, so the video is 260 minus that tall, and the caption frame starts at y 220, full
        // width, 40 tall. With an inner caption the video fills all 260 and the caption covers its
        // bottom 40.
        float captionHeight = (mCaptionHeight != 0 ? mCaptionHeight : mCaptionView.getHeight());
        boolean hasCaption = (captionHeight > 0 && !mInnerCaption);
        float videoOffsetHeight = (hasCaption ? DisplayUtils.DP2PX(8) + captionHeight : 0);

        float videoWidth = getBounds().width;
        float videoHeight = getBounds().height - videoOffsetHeight;
        if (!videoView.getBounds().equals(new Size(videoWidth, videoHeight)))
            videoView.setFrame(new Rect(0, 0, videoWidth, videoHeight));

        float captionX = 0;
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;
        float captionViewHeight = captionHeight;
        // Only the origin is compared to decide whether to set the caption frame.
        if (!mCaptionView.getOrigin().equals(new Point(captionX, captionY)))
            mCaptionView.setFrame(new Rect(captionX, captionY, captionWidth, captionViewHeight));
    }

    // MARK: - Object Management

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // Defaults are false for autoplay, repeats, control-hidden and info-hidden, and true for
        // plays-inline.
        setAutoplay(boolValueForProperty("autoplay", false));
        setRepeats(boolValueForProperty("repeats", false));
        setPlaysInline(boolValueForProperty("plays-inline", true));
        setControlHidden(boolValueForProperty("control-hidden", false));
        setInfoHidden(boolValueForProperty("info-hidden", false));
        // Lazy-loading objects get no preview image here; otherwise the image loads using the
        // view's downloadable setting.
        PapyrusImage previewImage = (object.isLazyLoading() ? null : imageForProperty("preview-image", isImageDownloadable()));
        setPreviewImage(previewImage);
        setMinimumPreviewTime(timeIntervalForProperty("minimum-preview-time"));
        setMinimumControlTime(timeIntervalForProperty("minimum-control-time"));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        // The fallback alignment is the caption view's current one, Left as set in initSubviews.
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        // Must come before the background color line, whose default depends on mInnerCaption:
        // inner captions fall back to translucent white, and outer ones to the stored color.
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption ? Color.argb(0x9c, 0xff, 0xff, 0xff) : mCaptionBackgroundColor));

        // loop "yes" and control-style "none" are read after the main properties, so they can only
        // turn repeats and control-hidden on, never off.
        if (valueForProperty("loop").equals("yes"))
            setRepeats(true);
        if (valueForProperty("control-style").equals("none"))
            setControlHidden(true);

        // Each section view is null when its section property is absent.
        mPreviewView = getPreviewViewWithHelper(helper);
        mAlternateControl = getAlternateControlWithHelper(helper);
        mFullscreenControl = getFullscreenControlWithHelper(helper);
    }

    protected void didActivate()
    {
        super.didActivate();

        // Autoplay starts before the sections are activated and the controls are collected; the
        // timer's ticks then show the playing state.
        if (mAutoplay)
            play();

        if (mPreviewView != null)
            mPreviewView.activateObjects();
        if (mAlternateControl != null)
            mAlternateControl.activateObjects();
        if (mFullscreenControl != null)
            mFullscreenControl.activateObjects();
        // Runs after the sections are activated, so it can collect the views of their objects, and
        // before the timer starts, so the first tick finds the lists filled.
        configureControls();
        startUpdateTimer();
    }

    protected void didDeactivate()
    {
        super.didDeactivate();

        if (mPreviewView != null)
            mPreviewView.deactivateObjects();
        if (mAlternateControl != null)
            mAlternateControl.deactivateObjects();
        if (mFullscreenControl != null)
            mFullscreenControl.deactivateObjects();
        // Playback stops, then the control lists and slider observers are dropped, then the timer
        // ends and the background registration is cancelled; a later didActivate rebuilds the
        // lists and the timer.
        stop();
        resetControls();
        if (mUpdateTimer != null)
            stopUpdateTimer();
        cancelPlayingForBackground();
    }

    protected void didSuspend()
    {
        super.didSuspend();
        // Decided at suspend time from plays-when-resume, which defaults to true, without checking
        // whether the video was playing.
        mShouldPlayWhenResume = shouldPlayWhenResume();
        pause();
        stopUpdateTimer();
    }

    protected void didResume()
    {
        super.didResume();
        if (mShouldPlayWhenResume)
            play();
        // Restarts the timer that didSuspend stopped.
        startUpdateTimer();
    }

    protected void didChangeTheme(String theme)
    {
        super.didChangeTheme(theme);

        // An outer caption in Night gets a transparent background and the Night theme. An inner
        // caption in Night uses the White theme instead, and every other theme passes through,
        // with the background color taken from PapyrusUtil.getColorForTheme.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        }
        else {
            if (mInnerCaption && theme.equals("Night"))
                theme = "White";
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    // MARK: - Common Properties

    public void setCaption(String caption)
    {
        // Caption text, fonts and alignment are kept only in mCaptionView, and their getters read
        // them back from it.
        mCaptionView.setCaption(caption);
    }

    public String getCaption()
    {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption)
    {
        mCaptionView.setSubcaption(subcaption);
    }

    public String getSubcaption()
    {
        return mCaptionView.getSubcaption();
    }

    public void setCaptionFont(PapyrusFont font)
    {
        mCaptionView.setCaptionFont(font);
    }

    public PapyrusFont getCaptionFont()
    {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(PapyrusFont font)
    {
        mCaptionView.setSubcaptionFont(font);
    }

    public PapyrusFont getSubcaptionFont()
    {
        return mCaptionView.getSubcaptionFont();
    }

    public void setCaptionAlignment(BKView.BKTextAlignment alignment)
    {
        mCaptionView.setTextAlignment(alignment);
    }

    public BKView.BKTextAlignment getCaptionAlignment()
    {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float height)
    {
        mCaptionHeight = height;
        // Requests layout so layoutSubviews recomputes the video and caption frames.
        requestLayout();
    }

    public void setInnerCaption(boolean innerCaption)
    {
        mInnerCaption = innerCaption;
        // Only a transparent stored background is replaced, with translucent white, and only on
        // the view; the field keeps its value, so getCaptionBackgroundColor still returns it.
        if (mInnerCaption && mCaptionBackgroundColor == Color.TRANSPARENT)
            mCaptionView.setBackgroundColor(Color.argb(0x9c, 0xff, 0xff, 0xff));
        requestLayout();
    }

    public boolean isInnerCaption()
    {
        return mInnerCaption;
    }

    public float getCaptionHeight()
    {
        // A zero or negative fixed height falls back to the caption view's fitting height.
        if (mCaptionHeight > 0)
            return mCaptionHeight;
        return mCaptionView.getHeightThatFits();
    }

    public void setSubcaptionColor(int subcaptionColor)
    {
        // Colors are kept in fields as well as pushed to the caption view; didChangeTheme reads
        // mCaptionBackgroundColor back.
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
    }

    public int getSubcaptionColor()
    {
        return mSubcaptionColor;
    }

    public void setCaptionColor(int captionColor)
    {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(mCaptionColor);
    }

    public int getCaptionColor()
    {
        return mCaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor)
    {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    public int getCaptionBackgroundColor()
    {
        return mCaptionBackgroundColor;
    }

    public void setAutoplay(boolean autoplay)
    {
        // Read only in didActivate, so a change takes effect at the next activation.
        mAutoplay = autoplay;
    }

    public void setRepeats(boolean repeats)
    {
        // Changed by the repeats and repeat-done actions and reported by repeats().
        mRepeats = repeats;
    }

    public boolean repeats()
    {
        return mRepeats;
    }

    public void setPlaysInline(boolean playsInline)
    {
        // plays-inline, control-hidden and info-hidden are only stored and returned by this class.
        mPlaysInline = playsInline;
    }

    public boolean playsInline()
    {
        return mPlaysInline;
    }

    public void setControlHidden(boolean controlHidden)
    {
        mControlHidden = controlHidden;
    }

    public boolean isControlHidden()
    {
        return mControlHidden;
    }

    public void setInfoHidden(boolean infoHidden)
    {
        mInfoHidden = infoHidden;
    }

    public boolean isInfoHidden()
    {
        return mInfoHidden;
    }

    public void setPreviewImage(PapyrusImage previewImage)
    {
        // The new image is retained before the old one is released, so setting the current image
        // again keeps it. release() releases the current image again at teardown.
        PapyrusImage oldPreviewImage = mPreviewImage;
        mPreviewImage = retainImage(previewImage);
        releaseImage(oldPreviewImage);
    }

    public PapyrusImage getPreviewImage()
    {
        return mPreviewImage;
    }

    public void setMinimumControlTime(long minimumlControlTimeMillis)
    {
        mMinimumControlTime = minimumlControlTimeMillis;
    }

    public long getMinimumControlTime()
    {
        return mMinimumControlTime;
    }

    public void setMinimumPreviewTime(long minimumPreviewTimeMillis)
    {
        mMinimumPreviewTime = minimumPreviewTimeMillis;
    }

    public long getMinimumPreviewTime()
    {
        return mMinimumPreviewTime;
    }

    // MARK: - Params

    public void performAction(String action, PapyrusActionParams params)
    {
        // With toggle set while playing, play stops the video and returns without loading;
        // otherwise the params are loaded first and then play is called.
        if (action.equals("play")) {
            if (params.boolValueForProperty("toggle", false)) {
                if (isPlaying()) {
                    stop();
                    return;
                }
            }
            loadVideoWithParams(params);
            play();
        }
        else if (action.equals("load")) {
            loadVideoWithParams(params);
        }
        else if (action.equals("pause")) {
            pause();
        }
        else if (action.equals("stop")) {
            stop();
        }
        else if (action.equals("seek")) {
            // The time goes straight to seekTo without being clamped to the duration.
            long timeMillis = params.timeIntervalForProperty("time");
            seekTo(timeMillis);
        }
        else if (action.equals("forward")) {
            // Seconds default to 10. Example: current 55,000 ms and duration 60,000 ms give
            // min(65,000, 60,000) = 60,000. Zero, negative or sub-millisecond amounts give 0 or
            // less, and then nothing happens.
            float seconds = params.floatValueForProperty("seconds", 10);
            long milliseconds = (long)(seconds * 1000);
            if (milliseconds > 0) {
                long toTimeMillis = Math.min(getCurrentTime() + milliseconds, getDuration());
                seekTo(toTimeMillis);
            }
        }
        else if (action.equals("rewind")) {
            float seconds = params.floatValueForProperty("seconds", 10);
            long milliseconds = (long)(seconds * 1000);
            if (milliseconds > 0) {
                // Clamped at 0: current 4,000 ms with 10 s gives max(-6,000, 0) = 0.
                long toTimeMillis = Math.max(getCurrentTime() - milliseconds, 0);
                seekTo(toTimeMillis);
            }
        }
        else if (action.equals("repeats")) {
            // With toggle, repeats turns off when it is on; in every other case it is turned on.
            if (params.boolValueForProperty("toggle", false)) {
                if (repeats()) {
                    setRepeats(false);
                    return;
                }
            }
            setRepeats(true);
        }
        else if (action.equals("repeat-done")) {
            setRepeats(false);
        }
        else if (action.equals("fullscreen")) {
            enterFullscreen();
        }
        else if (action.equals("fullscreen-off")) {
            exitFullscreen();
        }
        else {
            // Unrecognized actions go to the superclass.
            super.performAction(action, params);
        }
    }

    /**
     * Fires the action in action-when-preview with the params in params-when-preview through the
     * delegate, and does nothing when that property is absent. The ready, playing, paused, stopped
     * and finished versions below follow the same pattern, and nothing in this class calls them.
     */
    public void performActionWhenPreview()
    {
        String action = valueForProperty("action-when-preview", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty("params-when-preview");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenReady()
    {
        String action = valueForProperty("action-when-ready", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty("params-when-ready");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenPlaying()
    {
        String action = valueForProperty("action-when-playing", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty("params-when-playing");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenPaused()
    {
        String action = valueForProperty("action-when-paused", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty("params-when-paused");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenStopped()
    {
        String action = valueForProperty("action-when-stopped", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty("params-when-stopped");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenFinished()
    {
        String action = valueForProperty("action-when-finished", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty("params-when-finished");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performActionWhenSwipeWithDirection(String direction)
    {
        // The direction-specific property wins over the generic one; for "left" that is
        // action-when-swipe@left, then action-when-swipe. Params fall back on their own: a null or
        // empty params-when-swipe@left uses params-when-swipe, whichever action was found.
        String action = valueForProperty(String.format("action-when-swipe@%s", direction), null);
        if (action == null)
            action = valueForProperty("action-when-swipe", null);
        if (action != null) {
            HashMap<String, Object> paramsForProperty = paramsForProperty(String.format("params-when-swipe@%s", direction));
            if (paramsForProperty == null || paramsForProperty.size() == 0)
                paramsForProperty = paramsForProperty("params-when-swipe");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsForProperty);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    // MARK: - Script

    public void performScriptWhenPreview()
    {
        // Scripts follow the same pattern as actions; the form property may be absent, and then
        // null is passed to the delegate.
        String script = valueForProperty("script-when-preview", null);
        if (script != null) {
            String form = valueForProperty("form-when-preview", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performScriptWhenReady()
    {
        String script = valueForProperty("script-when-ready", null);
        if (script != null) {
            String form = valueForProperty("form-when-ready", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performScriptWhenPlaying()
    {
        String script = valueForProperty("script-when-playing", null);
        if (script != null) {
            String form = valueForProperty("form-when-playing", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performScriptWhenPaused()
    {
        String script = valueForProperty("script-when-paused", null);
        if (script != null) {
            String form = valueForProperty("form-when-paused", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performScriptWhenStopped()
    {
        String script = valueForProperty("script-when-stopped", null);
        if (script != null) {
            String form = valueForProperty("form-when-stopped", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performScriptWhenFinished()
    {
        String script = valueForProperty("script-when-finished", null);
        if (script != null) {
            String form = valueForProperty("form-when-finished", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    protected void performScriptWhenSwipeWithDirection(String direction)
    {
        // Script and form each fall back from the direction-specific property to the generic one
        // on their own; a form absent in both stays null.
        String script = valueForProperty(String.format("script-when-swipe@%s", direction), null);
        if (script == null)
            script = valueForProperty("script-when-swipe", null);
        if (script != null) {
            String form = valueForProperty(String.format("form-when-swipe@%s", direction), null);
            if (form == null)
                form = valueForProperty("form-when-swipe", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    // MARK: - Status

    public void updateStatus()
    {
        super.updateStatus();
        // Refreshes the controls at once, outside the timer's schedule.
        updateControls();
    }

    // MARK: - VideoControlViewDelegate

    public void videoControlViewDidSwipeToDirection(PapyrusVideoControlView videoControlView, SwipeGestureRecognizer.SwipeGestureDirection direction)
    {
        // Each direction fires its action and then its script; any other direction does nothing.
        if (direction == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            performActionWhenSwipeWithDirection("left");
            performScriptWhenSwipeWithDirection("left");
        }
        else if (direction == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            performActionWhenSwipeWithDirection("right");
            performScriptWhenSwipeWithDirection("right");
        }
        else if (direction == SwipeGestureRecognizer.SwipeGestureDirection.UP) {
            performActionWhenSwipeWithDirection("up");
            performScriptWhenSwipeWithDirection("up");
        }
        else if (direction == SwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            performActionWhenSwipeWithDirection("down");
            performScriptWhenSwipeWithDirection("down");
        }
    }

    // MARK: - PapyrusSliderObserver

    public void sliderDidTouchedDown(PapyrusSlider slider)
    {
        // Touch down locks video control and touch up unlocks it, so the two calls pair around one
        // drag.
        lockVideoControl();
    }

    public void sliderDidTouchedUp(PapyrusSlider slider)
    {
        unlockVideoControl();
    }

}
