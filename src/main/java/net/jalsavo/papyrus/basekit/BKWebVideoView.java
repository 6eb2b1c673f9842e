/*
 * Hosts a video player inside a web view: an HTML page and script are loaded from assets, and the
 * view drives playback by evaluating JavaScript functions such as initialize, playVideo, seekTo
 * and getCurrentTime. The page reports back by navigating to URLs with the video scheme, whose
 * host names an event (initialize, ready, playing, paused, finished, notavailable,
 * beginfullscreen, endfullscreen); webViewShouldStartLoadWithURL turns these into state changes
 * and delegate calls. Calls made before the initialize event are remembered in mPlaysWhenLoad and
 * mShouldSeekToTime and applied once the page is ready. Two main-looper timers poll the current
 * time and enforce an end time. Date stamps drive the auto-fading of the overlay controls and a
 * minimum preview display time.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Times are kept in milliseconds on the Java side and converted to seconds with a division by 1000
 * whenever a seekTo script is built.
 */
public class BKWebVideoView extends BKView implements BKWebView.Delegate {

    private Uri mUrl;
    private boolean mPlaysWhenLoad;
    private boolean mSimulatesFullscreen;
    private String mTitle;
    private String mAuthor;
    /**
     * Playing window of the media in milliseconds; a begin above zero offsets all public times,
     * and an end above zero bounds playback through the end timer.
     */
    protected BKMediaTime mPlayingTime;
    /**
     * Media duration in milliseconds as reported by the page, or the window end set by
     * configureTime until the page reports.
     */
    protected long mDuration;
    /**
     * Position in milliseconds measured from the start of the media, not from the window begin;
     * getCurrentTime subtracts the begin.
     */
    protected long mCurrentTime;
    private boolean mRepeats;
    private boolean mAutoplay;
    private boolean mPlaysInline;
    private boolean mControlHidden;
    private boolean mInfoHidden;
    private long mMinimumControlTime;
    private long mMinimumPreviewTime;
    private Drawable mPreviewDrawable;

    private Delegate mDelegate;

    protected BKWebView mWebView;
    protected Timer mTimeTimer;
    protected Timer mEndTimer;
    protected BKWebVideoViewState mState;
    protected BKView mAlternateControl;
    protected BKView mFullscreenControl;
    protected BKView mPreviewView;
    /**
     * Stamp of the last time the overlay control was shown; null means no auto-hide is pending,
     * and a pending hide only fires if this still holds the same stamp.
     */
    protected Date mControlDate;
    /**
     * Stamp taken when loading starts; while set, an early playing event is paused until
     * mMinimumPreviewTime has passed.
     */
    protected Date mPreviewDate;
    protected boolean mControlLocked;
    /**
     * False from loadWebView until the page sends the initialize event; while false, play, pause,
     * stop and seekTo only record intent.
     */
    protected boolean mConfigureDone;
    /**
     * While true, polled time values are ignored so a stale position cannot overwrite the one just
     * set by a seek.
     */
    protected boolean mSeekingTime;
    protected boolean mReachedEndTime;
    protected boolean mShouldSeekToTime;
    protected boolean mNeedsUpdatingInfo;
    /**
     * Set by play and cleared when the page reports playing, or by pause, stop or finished, so a
     * tap does not issue a second play while one is pending.
     */
    protected boolean mRequestToPlay;

    /**
     * Callbacks through which the owner supplies overlay views and learns of playback events;
     * every call site checks mDelegate for null first.
     */
    public interface Delegate {
        BKView getAlternateControlForWebVideoView(BKWebVideoView webVideoView);
        BKView getFullscreenControlForWebVideoView(BKWebVideoView webVideoView);
        BKView getPreviewViewForWebVideoView(BKWebVideoView webVideoView);
        ViewGroup getFullscreenViewForWebVideoView(BKWebVideoView webVideoView);
        boolean webVideoViewIsInLandscape(BKWebVideoView webVideoView);
        void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView);
        void webVideoViewDidShowPreview(BKWebVideoView webVideoView);
        void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView);
        void webVideoViewDidStartPlaying(BKWebVideoView webVideoView);
        void webVideoViewDidPausePlaying(BKWebVideoView webVideoView);
        void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean reachedEndTime);
        void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView);
        void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView);
        void webVideoViewNotAvailable(BKWebVideoView webVideoView, String host);
    }

    /**
     * Tracks the player state; Playing is set only when the page reports it, while Paused and
     * Stopped are also set directly by pause and stop.
     */
    public enum BKWebVideoViewState {
        Stopped,
        Playing,
        Paused
    }

    public BKWebVideoView(Context context) {
        super(context);
    }

    public BKWebVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Marks time updates as suspended and clears the mark after the delay; handleEndTimer and
     * seekTo pass 500 ms.
     */
    protected void avoidUpdatingTimeForInterval(long milliseconds) {
        mSeekingTime = true;

        BaseKit.performBlockAfterDelay(milliseconds, new Runnable() {
            @Override
            public void run() {
                mSeekingTime = false;
            }
        });
    }

    /**
     * Requires mControlDate to be non-null. The hide is delayed by whatever remains of
     * mMinimumControlTime; for example with 3000 ms minimum and 1000 ms already elapsed, the block
     * runs after 2000 ms, and if the time has passed it runs with no delay.
     */
    protected void scheduleControlTime() {
        long difference = (new Date()).getTime() - mControlDate.getTime();
        final Date lastControlDate = mControlDate;

        // The captured stamp makes each block single-use: a later startControlTime installs a new
        // stamp, and cancelControlTime clears it, so an outdated block finds a mismatch and leaves
        // the control alone.
        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - difference, 0), new Runnable() {
            @Override
            public void run() {
                if (mControlDate!=null && lastControlDate.equals(mControlDate)) {
                    BKView control;

                    // The control to fade is chosen at run time, so it follows a switch between
                    // inline and fullscreen made during the delay.
                    if (isFullscreenMode()) {
                        control = mFullscreenControl;
                    } else {
                        control = mAlternateControl;
                    }

                    if (control != null) {
                        // The control is faded to 0.1 alpha rather than removed, and its children
                        // are hidden, so it stays in place to receive the next tap.
                        control.setAlpha(0.1f);

                        for (int i=0; i<control.getChildCount(); i++) {
                            View subview = control.getChildAt(i);
                            BKView.setHidden(subview, true);
                        }
                    }

                    mControlDate = null;
                }
            }
        });
    }

    /**
     * Requires mPreviewDate to be non-null. Waits out the remainder of mMinimumPreviewTime and
     * then resumes playback that the playing event paused.
     */
    protected void schedulePreviewTime() {
        long difference = (new Date()).getTime() - mPreviewDate.getTime();
        final Date lastPreviewDate = mPreviewDate;

        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - difference, 0), new Runnable() {
            @Override
            public void run() {
                if (mPreviewDate!=null && lastPreviewDate.equals(mPreviewDate)) {
                    // Clearing mPreviewDate right after play makes the next playing event take the
                    // branch that removes the preview and notifies the delegate.
                    play();
                    mPreviewDate = null;
                }
            }
        });
    }

    /**
     * A minimum control time of zero or less records the stamp but schedules no hide, so the
     * control stays visible until tapped.
     */
    protected void startControlTime() {
        mControlDate = new Date();

        if (mMinimumControlTime > 0) {
            scheduleControlTime();
        }
    }

    protected void cancelControlTime() {
        if (mControlDate != null) {
            mControlDate = null;
        }
    }

    /**
     * Requires mControlDate to be non-null; true only once strictly more than the minimum has
     * elapsed.
     */
    protected boolean reachesMinimumControlTime() {
        return (new Date()).getTime() - mControlDate.getTime() > mMinimumControlTime;
    }


    /**
     * Requires mPreviewDate to be non-null; the playing handler checks that before calling.
     */
    protected boolean reachesMinimumPreviewTime() {
        return (new Date()).getTime() - mPreviewDate.getTime() > mMinimumPreviewTime;
    }

    protected boolean isLandscape() {
        if (mDelegate != null) {
            return mDelegate.webVideoViewIsInLandscape(this);
        } else {
            return false;
        }
    }

    protected BKView getAlternateControl() {
        if (mDelegate != null) {
            return mDelegate.getAlternateControlForWebVideoView(this);
        } else {
            return null;
        }
    }

    protected BKView getFullscreenControl() {
        if (mDelegate != null) {
            return mDelegate.getFullscreenControlForWebVideoView(this);
        } else {
            return null;
        }
    }

    /**
     * A delegate-supplied view wins; with no delegate, or when it returns null, a default image
     * view is built.
     */
    protected BKView getPreviewView() {
        if (mDelegate != null) {
            BKView previewView = mDelegate.getPreviewViewForWebVideoView(this);

            if (previewView != null) {
                return previewView;
            }
        }

        return getDefaultPreviewView();
    }

    /**
     * Fills this view's bounds with the preview drawable, transparent behind it, and is hidden
     * when no drawable is set, so a missing drawable yields an invisible placeholder rather than
     * null.
     */
    protected BKView getDefaultPreviewView() {
        BKImageView imageView = new BKImageView(getContext(), getBounds());
        imageView.setImageDrawable(mPreviewDrawable);
        imageView.setBackgroundColor(0);
        imageView.setScaleMode(BKContentMode.FILL);
        imageView.setAutoresizingMask(18);
        imageView.setHidden(mPreviewDrawable == null);
        return imageView;
    }

    /**
     * Each remove method detaches the view if present and always clears the field, so it can be
     * called when nothing is attached.
     */
    protected void removeAlternateControl() {
        if (mAlternateControl != null) {
            mAlternateControl.removeFromSuperview();
        }

        mAlternateControl = null;
    }

    protected void removeFullscreenControl() {
        if (mFullscreenControl != null) {
            mFullscreenControl.removeFromSuperview();
        }

        mFullscreenControl = null;
    }

    protected void removePreviewView() {
        if (mPreviewView != null) {
            mPreviewView.removeFromSuperview();
        }

        mPreviewView = null;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Starts with the full-time window and the Stopped state before any URL is loaded.
        mPlayingTime = BKMediaTime.getFullTime();
        mState = BKWebVideoViewState.Stopped;

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The web view fills this view and sends its URL callbacks here, which is how page events
        // reach webViewShouldStartLoadWithURL.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(18);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDelegate(this);

        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // JavaScript must be on, since every playback command and query is a script evaluation.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        // These two settings let scripts in file URLs read other file URLs and content of any
        // origin.
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        addView(mWebView);
    }

    /**
     * Must run before loading so the chrome client is in place when the page requests fullscreen;
     * the fullscreen container comes from the delegate and is null without one.
     */
    protected void configureChromeClient() {
        ViewGroup fullscreenView;

        if (mDelegate!=null) {
            fullscreenView = mDelegate.getFullscreenViewForWebVideoView(this);
        } else {
            fullscreenView = null;
        }

        VideoEnabledWebChromeClient chromeClient = new BKWebChromeClient(mWebView, fullscreenView);

        chromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {

            @Override
            public void toggledFullscreen(boolean fullscreen) {
                Window mainWindow = BaseKit.getMainWindow();

                // Entering fullscreen adds the fullscreen and keep-screen-on window flags and dims
                // the system bars; leaving clears exactly those two flags with a mask and restores
                // normal bars.
                if (fullscreen) {
                    WindowManager.LayoutParams params = mainWindow.getAttributes();
                    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mainWindow.setAttributes(params);

                    int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                    mainWindow.getDecorView().setSystemUiVisibility(uiOptions);

                    if (mDelegate!=null) {
                        mDelegate.webVideoViewDidBeginFullscreen(BKWebVideoView.this);
                    }
                } else {
                    WindowManager.LayoutParams params = mainWindow.getAttributes();
                    params.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mainWindow.setAttributes(params);

                    int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                    mainWindow.getDecorView().setSystemUiVisibility(uiOptions);

                    if (mDelegate!=null) {
                        mDelegate.webVideoViewDidEndFullscreen(BKWebVideoView.this);
                    }
                }
            }

        });

        // Raised so the fullscreen container draws above its siblings.
        if (fullscreenView != null) {
            fullscreenView.bringToFront();
        }

        mWebView.setWebChromeClient(chromeClient);
    }

    /**
     * Converts this view's bounds into root-view coordinates so the web view keeps its on-screen
     * position after it is reparented to the root; isFullscreenMode then reports true.
     */
    protected void attachWebViewToRootView() {
        Rect frame = convertRect(getBounds(), this, getRootView());
        mWebView.setFrame(frame);
        BKView.addView((ViewGroup) getRootView(), mWebView);
    }

    /**
     * Reverses attachWebViewToRootView by restoring the local frame and re-adding the web view
     * here.
     */
    protected void putWebViewBackInPlace() {
        mWebView.setFrame(getBounds());
        addView(mWebView);
    }

    /**
     * Stamps the preview start and adds the preview view only if one is not already shown, then
     * notifies the delegate.
     */
    protected void configurePreview() {
        mPreviewDate = new Date();

        if (mPreviewView == null) {
            enablePreviewView();
        }

        if (mDelegate!=null) {
            mDelegate.webVideoViewDidShowPreview(this);
        }
    }

    protected void enablePreviewView() {
        BKView previewView = getPreviewView();

        if (previewView != null) {
            previewView.setFrame(mWebView.getFrame());
            // Inserted at the index just after the web view, so it draws over the video but under
            // controls added later with addView.
            addView(previewView, indexOfChild(mWebView) + 1);
        }

        mPreviewView = previewView;
    }

    /**
     * The control covers the web view, starts faded with its children hidden, and routes touches
     * to this view so touchesEnded can toggle it.
     */
    protected void enableAlternateControl() {
        BKView alternateControl = getAlternateControl();

        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(mWebView.getFrame());
            alternateControl.setAlpha(0.1f);

            for (int i=0; i<alternateControl.getChildCount(); i++) {
                View subview = alternateControl.getChildAt(i);
                BKView.setHidden(subview, true);
            }

            addView(alternateControl);
        }

        mAlternateControl = alternateControl;
    }

    /**
     * Unlike the inline control this one goes on the root view and copies the web view's transform
     * as well as its frame, matching a web view moved there for fullscreen.
     */
    protected void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();

        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            fullscreenControl.setTransform(mWebView.getTransform());
            fullscreenControl.setFrame(mWebView.getFrame());
            fullscreenControl.setAlpha(0.1f);

            for (int i=0; i<fullscreenControl.getChildCount(); i++) {
                View subview = fullscreenControl.getChildAt(i);
                BKView.setHidden(subview, true);
            }

            BKView.addView((ViewGroup) getRootView(), fullscreenControl);
        }

        mFullscreenControl = fullscreenControl;
    }

    /**
     * Asset paths, overridable so a subclass can supply its own page and script.
     */
    protected String getPathForHtmlFile() {
        return "BaseKit/webvideo.html";
    }

    protected String getPathForScriptFile() {
        return "BaseKit/webvideo.js";
    }

    /**
     * Only enabled options appear, each as a string value, so with every flag off the page
     * receives an empty object.
     */
    protected HashMap<String, Object> getOptions() {
        HashMap<String, Object> options = new HashMap<String, Object>();

        // playsWhenLoad is read when the initialize event arrives, so a play() issued between
        // loading and initialization starts the video through autoplay as well.
        if (isAutoplay() || playsWhenLoad()) {
            options.put("autoplay", "1");
        }

        if (repeats()) {
            options.put("loop", "1");
        }

        if (playsInline()) {
            options.put("playsinline", "1");
        }

        if (isControlHidden()) {
            options.put("controls", "0");
        }

        return options;
    }

    /**
     * JSONObject.quote escapes the URL into a JavaScript string literal, so the script reads
     * initialize("<url>", {options}).
     */
    protected void configureVideo() {
        String json = BKJsonWriter.stringWithDict(getOptions());
        String script = String.format("initialize(%s, %s)", JSONObject.quote(mUrl.toString()), json);
        mWebView.evaluateJavascript(script);
    }

    protected void loadVideoScript() {
        String script = BKAssetManager.getStringWithContentsOfFile(getPathForScriptFile());
        mWebView.evaluateJavascript(script);
    }

    /**
     * The page is loaded from an HTML string with a localhost base URL; configuration then waits
     * for its initialize event.
     */
    protected void loadWebView() {
        String html = BKAssetManager.getStringWithContentsOfFile(getPathForHtmlFile());
        mWebView.loadHtmlString(html, "http://localhost");

        // The inline control is created once, and only while the web view sits inside this view.
        if (mAlternateControl == null && isDescendantOfView(mWebView, this)) {
            enableAlternateControl();
        }

        // Resetting these after each load means commands from an earlier page do not carry over;
        // play() calls made later set mPlaysWhenLoad again.
        mConfigureDone = false;
        mPlaysWhenLoad = false;
    }

    protected void unloadWebView() {
        mWebView.onPause();
    }

    protected void handleTimeTimer() {
        updateCurrentTime();
    }

    /**
     * Runs only while an end time is set. Once the position passes the window end, for example end
     * 20000 ms and position 20100 ms, it either jumps back to the begin or stops with
     * mReachedEndTime set so the delegate hears that the end was reached.
     */
    protected void handleEndTimer() {
        if (mPlayingTime.getEndTime() < mCurrentTime) {
            if (mRepeats) {
                String script = String.format("seekTo(%f)", mPlayingTime.getBeginTime()/1000.0f);
                mWebView.evaluateJavascript(script);
                mCurrentTime = mPlayingTime.getBeginTime();
                // Suppresses polling briefly so the position set here is not overwritten by a
                // reading taken before the seek lands.
                avoidUpdatingTimeForInterval(500);
            } else {
                mReachedEndTime = true;
                stop();
            }
        }
    }

    /**
     * Polls the page position at a 100 ms interval; messages arrive on a main-looper handler and
     * are dropped once the field is cleared by stopTimeTimer.
     */
    protected void startTimeTimer() {
        mTimeTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mTimeTimer != null) {
                    handleTimeTimer();
                }
            }

        });
    }

    /**
     * Requires a running timer; callers check mTimeTimer first.
     */
    protected void stopTimeTimer() {
        mTimeTimer.cancel();
        mTimeTimer = null;
    }

    /**
     * Checks the window end at a 100 ms interval on the main looper, ignoring messages after the
     * field is cleared.
     */
    protected void startEndTimer() {
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }

        });
    }

    protected void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    /**
     * The script result arrives asynchronously as a number of seconds, converted to milliseconds;
     * for example "12.5" becomes 12500. Empty results and results during a seek suppression are
     * discarded.
     */
    protected void updateCurrentTime() {
        mWebView.evaluateJavascript("getCurrentTime()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                if (!mSeekingTime) {
                    if (value.length() > 0) {
                        mCurrentTime = (long) (BKString.getFloatValue(value) * 1000);
                    }
                }
            }

        });
    }

    protected void updateDuration() {
        mWebView.evaluateJavascript("getDuration()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                // Same seconds-to-milliseconds conversion as the current time; an empty result
                // keeps the previous duration.
                if (value.length() > 0) {
                    mDuration = (long) (BKString.getFloatValue(value) * 1000);
                }
            }

        });
    }

    protected void updateTitle() {
        mWebView.evaluateJavascript("getTitle()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                // Script results come back JSON-encoded, so the pattern takes the text between the
                // first and last double quote; a result of "\"Clip\"" gives Clip.
                if (value.length() > 0) {
                    mTitle = BKString.searchStringWithPattern(value, "\"(.*)\"", 1);
                }
            }

        });
    }

    protected void updateAuthor() {
        mWebView.evaluateJavascript("getAuthor()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                if (value.length() > 0) {
                    mAuthor = BKString.searchStringWithPattern(value, "\"(.*)\"", 1);
                }
            }

        });
    }

    /**
     * The three queries are only started here and fill their fields later, yet the flag is cleared
     * at once so each playing event does not resend them.
     */
    protected void updateVideoInfo() {
        updateDuration();
        updateTitle();
        updateAuthor();
        mNeedsUpdatingInfo = false;
    }

    /**
     * A begin above zero is both stored as the position and marked for a seek, applied when the
     * page first reports playing; negative begin or end values clamp the position and duration to
     * zero.
     */
    protected void configureTime(BKMediaTime time) {
        mPlayingTime = time;
        mDuration = time.getEndTime() > 0? time.getEndTime() : 0;
        mCurrentTime = time.getBeginTime() > 0? time.getBeginTime() : 0;

        if (time.getBeginTime() > 0) {
            mShouldSeekToTime = true;
        }

        mReachedEndTime = false;
    }

    /**
     * Returns the identity transform whatever the orientation.
     */
    protected AffineTransform getTransformForFullscreen() {
        isLandscape();

        return AffineTransform.identity();
    }

    /**
     * The fullscreen size is the root view's bounds size.
     */
    protected Size getScreenSizeForFullscreen() {
        isLandscape();

        return BKView.getBounds(getRootView()).size();
    }

    /**
     * Called on the ready event; clears the fields and flags them so the next playing event
     * requests fresh duration, title and author.
     */
    protected void resetVideoInfo() {
        mDuration = 0;
        mTitle = "";
        mAuthor = "";
        mNeedsUpdatingInfo = true;
    }

    /**
     * Acts only in inline mode with an inline control present; hiding also drops any pending
     * auto-hide.
     */
    public void hideAlternateControl() {
        if (mAlternateControl != null && isDescendantOfView(mWebView, this)) {
            mAlternateControl.setAlpha(0.1f);

            for (int i=0; i<mAlternateControl.getChildCount(); i++) {
                View subview = mAlternateControl.getChildAt(i);
                BKView.setHidden(subview, true);
            }

            cancelControlTime();
        }
    }

    /**
     * Showing restarts the auto-hide countdown unless the control is locked.
     */
    public void showAlternateControl() {
        if (mAlternateControl != null && isDescendantOfView(mWebView, this)) {
            mAlternateControl.setAlpha(1.0f);

            for (int i=0; i<mAlternateControl.getChildCount(); i++) {
                View subview = mAlternateControl.getChildAt(i);
                BKView.setHidden(subview, false);
            }

            if (!mControlLocked) {
                startControlTime();
            }
        }
    }

    /**
     * Order matters: the chrome client is set before loading, loadWebView resets the configured
     * state, and the time window and preview stamp are set afterwards, ready for the playing
     * event.
     */
    public void loadWithURL(Uri url, BKMediaTime time) {
        mUrl = url;
        configureChromeClient();
        loadWebView();
        configureTime(time);
        configurePreview();
    }

    /**
     * Locking drops any pending hide, and play, pause, stop, seek and taps do not restart one
     * while locked.
     */
    public void lockControl() {
        cancelControlTime();

        mControlLocked = true;
    }

    public void unlockControl() {
        startControlTime();
        mControlLocked = false;
    }

    /**
     * Before initialization this only records the intent, honoured by the initialize handler. The
     * state is not changed here; it becomes Playing when the page reports the playing event.
     */
    public void play() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("playVideo()");

            // The end timer is needed only for a bounded window and is not started twice.
            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }

            // If the control is currently shown, the auto-hide countdown is restarted from now.
            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mRequestToPlay = true;
        } else {
            mPlaysWhenLoad = true;
        }
    }

    /**
     * Marks the state Paused immediately rather than waiting for the page's paused event, and
     * cancels any deferred play.
     */
    public void pause() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("pauseVideo()");

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mState = BKWebVideoViewState.Paused;
            mRequestToPlay = false;
            mPlaysWhenLoad = false;
        } else {
            mPlaysWhenLoad = false;
        }
    }

    /**
     * Stops both timers, marks the state Stopped and reports finishing with mReachedEndTime, which
     * is true only when the end timer triggered the stop; the flag is then reset for the next run.
     */
    public void stop() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("stopVideo()");

            if (mTimeTimer != null) {
                stopTimeTimer();
            }

            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mState = BKWebVideoViewState.Stopped;
            mRequestToPlay = false;
            mPlaysWhenLoad = false;

            if (mDelegate!=null) {
                mDelegate.webVideoViewDidFinishPlaying(this, mReachedEndTime);
            }

            mReachedEndTime = false;
        } else {
            mPlaysWhenLoad = false;
        }
    }

    /**
     * The argument is relative to the window begin. With begin 5000 and time 3000, the page seeks
     * to 8.000000 seconds and mCurrentTime becomes 8000; before initialization the position is
     * stored and the seek is replayed on the next playing event.
     */
    public void seekTo(long time) {
        if (mConfigureDone) {
            String script = String.format("seekTo(%f)", (mPlayingTime.getBeginTime() + time)/1000.0f);
            mWebView.evaluateJavascript(script);

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mCurrentTime = time + mPlayingTime.getBeginTime();
            mShouldSeekToTime = false;
            avoidUpdatingTimeForInterval(500);
        } else {
            mCurrentTime = time + mPlayingTime.getBeginTime();
            mShouldSeekToTime = true;
        }
    }

    /**
     * With simulated fullscreen the page is not asked to go fullscreen.
     */
    public void enterFullscreen() {
        if (!mSimulatesFullscreen) {
            String script = "enterFullscreen()";
            mWebView.evaluateJavascript(script);
        }
    }

    public void exitFullscreen() {
        if (!mSimulatesFullscreen) {
            String script = "exitFullscreen()";
            mWebView.evaluateJavascript(script);
        }
    }

    public void updateFullscreen() {}

    public Uri getUrl() {
        return mUrl;
    }

    /**
     * An end of 0 means the window runs to the media end, so begin 5000 with duration 60000 gives
     * 55000; a positive end gives the window length, begin 5000 to end 20000 giving 15000; a
     * negative end returns the raw duration.
     */
    public long getDuration() {
        if (mPlayingTime.getEndTime() == 0) {
            return Math.max(mDuration - mPlayingTime.getBeginTime(), 0);
        } else if (mPlayingTime.getEndTime() > 0) {
            return Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0);
        } else {
            return mDuration;
        }
    }

    /**
     * Reports the position within the window: begin 5000 and position 8000 give 3000, and
     * positions before the begin clamp to 0.
     */
    public long getCurrentTime() {
        if (mPlayingTime.getBeginTime() > 0) {
            return Math.max(mCurrentTime - mPlayingTime.getBeginTime(), 0);
        } else {
            return mCurrentTime;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Clearing the delegate also clears the web view's delegate, so page events stop being handled
     * here.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;

        if (delegate == null) {
            mWebView.setDelegate(null);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean isScrollEnabled() {
        return true;
    }

    public void setScrollEnabled(boolean scrollEnabled) {}

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public boolean isPlaying() {
        return mState == BKWebVideoViewState.Playing;
    }

    public boolean isPaused() {
        return mState == BKWebVideoViewState.Paused;
    }

    public boolean isStopped() {
        return mState == BKWebVideoViewState.Stopped;
    }

    /**
     * Fullscreen is inferred from the web view having left this view's hierarchy rather than from
     * a stored flag.
     */
    public boolean isFullscreenMode() {
        return !isDescendantOfView(mWebView, this);
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public boolean playsInline() {
        return mPlaysInline;
    }

    public boolean playsWhenLoad() {
        return mPlaysWhenLoad;
    }

    public boolean isControlHidden() {
        return mControlHidden;
    }

    public boolean isInfoHidden() {
        return mInfoHidden;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public Drawable getPreviewDrawable() {
        return mPreviewDrawable;
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public void setPlaysInline(boolean playsInline) {
        mPlaysInline = playsInline;
    }

    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
    }

    public void setInfoHidden(boolean infoHidden) {
        mInfoHidden = infoHidden;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }

    public void setPreviewDrawable(Drawable previewDrawable) {
        mPreviewDrawable = previewDrawable;
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * Page events arrive as navigations to video URLs; each is dispatched on its host. Every video
     * URL returns false, and any other scheme returns true.
     */
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
        String scheme = url.getScheme();

        if (scheme.equals("video")) {
            if (url.getHost().equals("initialize")) {
                // The player script is injected only after the page signals it is loaded, followed
                // by initialize with the URL and options.
                loadVideoScript();
                configureVideo();

                // Applies a play() that arrived before initialization; the flag is cleared right
                // after so it is not applied again.
                if (mPlaysWhenLoad) {
                    mWebView.evaluateJavascript("playVideo()");

                    if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                        startEndTimer();
                    }
                }

                mConfigureDone = true;
                mPlaysWhenLoad = false;

                if (mDelegate!=null) {
                    mDelegate.webVideoViewDidInitializeVideo(this);
                }

                return false;
            } else if (url.getHost().equals("ready")) {
                resetVideoInfo();

                if (mDelegate!=null) {
                    mDelegate.webVideoViewDidReadyToPlay(this);
                }

                return false;
            } else if (url.getHost().equals("playing")) {
                mState = BKWebVideoViewState.Playing;

                // A pending seek, from a begin time or an early seekTo, is applied once on the
                // first playing report, using the stored position in seconds.
                if (mShouldSeekToTime) {
                    String javascript = String.format("seekTo(%f)", mCurrentTime/1000.0f);
                    mWebView.evaluateJavascript(javascript);
                }

                mShouldSeekToTime = false;
                mRequestToPlay = false;

                if (mTimeTimer == null) {
                    startTimeTimer();
                }

                if (mNeedsUpdatingInfo) {
                    updateVideoInfo();
                }

                // During the minimum preview time, playback that started early is paused and
                // resumed once the time is up; otherwise the preview is removed and the delegate
                // learns that playing started.
                if (mPreviewDate!=null && !reachesMinimumPreviewTime()) {
                    pause();
                    schedulePreviewTime();
                } else {
                    removePreviewView();

                    if (mDelegate!=null) {
                        mDelegate.webVideoViewDidStartPlaying(this);
                    }
                }

                return false;
            } else if (url.getHost().equals("paused")) {
                mState = BKWebVideoViewState.Paused;

                if (mDelegate!=null) {
                    mDelegate.webVideoViewDidPausePlaying(this);
                }

                return false;
            } else if (url.getHost().equals("finished")) {
                // With repeat on, the finish is hidden from the delegate: the page seeks back to
                // the window begin and the state is left unchanged.
                if (mRepeats) {
                    String javascript = String.format("seekTo(%f)", mPlayingTime.getBeginTime()/1000.0f);
                    mWebView.evaluateJavascript(javascript);
                    mCurrentTime = mPlayingTime.getBeginTime();
                    mShouldSeekToTime = false;
                    return false;
                }

                // A natural finish rewinds the stored position to the begin, stops the polling
                // timer and always reports reaching the end.
                mState = BKWebVideoViewState.Stopped;
                mCurrentTime = mPlayingTime.getBeginTime();
                mRequestToPlay = false;

                if (mTimeTimer != null) {
                    stopTimeTimer();
                }

                if (mDelegate!=null) {
                    mDelegate.webVideoViewDidFinishPlaying(this, true);
                }

                return false;
            } else if (url.getHost().equals("notavailable")) {
                String arg = url.getPath().substring(1);

                if (mDelegate!=null) {
                    mDelegate.webVideoViewNotAvailable(this, arg);
                }

                return false;
            } else if (url.getHost().equals("beginfullscreen")) {
                if (mDelegate!=null) {
                    mDelegate.webVideoViewDidBeginFullscreen(this);
                }

                return false;
            } else if (url.getHost().equals("endfullscreen")) {
                if (mDelegate!=null) {
                    mDelegate.webVideoViewDidEndFullscreen(this);
                }

                return false;
            }

            return false;
        }

        return true;
    }

    /**
     * Load callbacks are ignored; page progress is tracked only through the video-scheme URLs.
     */
    public void webViewDidStartLoad(BKWebView webView) {}
    public void webViewDidFinishLoad(BKWebView webView) {}
    public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {}

    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params) {}

    /**
     * Scroll and zoom callbacks do nothing in this view.
     */
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {}
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {}
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {}
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {}
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView,View view, float amount) {}

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void touchesEnded(MotionEvent ev) {
        if (isSingleTapUp(ev) && mAlternateControl != null && isDescendantOfView(mWebView, this)) {
            if (mAlternateControl.getAlpha() == 1.0f) {
                mAlternateControl.setAlpha(0.1f);

                for (int i=0; i<mAlternateControl.getChildCount(); i++) {
                    View subview = mAlternateControl.getChildAt(i);
                    BKView.setHidden(subview, true);
                }

                cancelControlTime();
            } else {
                // When the video is stopped, initialized and no play is pending, a tap on a faded
                // control starts playback instead of revealing the control.
                if (isStopped() && mConfigureDone && !mRequestToPlay) {
                    play();
                } else {
                    mAlternateControl.setAlpha(1.0f);

                    for (int i=0; i<mAlternateControl.getChildCount(); i++) {
                        View subview = mAlternateControl.getChildAt(i);
                        BKView.setHidden(subview, false);
                    }

                    if (!mControlLocked) {
                        startControlTime();
                    }
                }
            }
        }

        if (isSingleTapUp(ev) && mFullscreenControl != null && !isDescendantOfView(mWebView, this)) {
            if (mFullscreenControl.getAlpha() == 1.0f) {
                mFullscreenControl.setAlpha(0.1f);

                for (int i=0; i<mFullscreenControl.getChildCount(); i++) {
                    View subview = mFullscreenControl.getChildAt(i);
                    BKView.setHidden(subview, true);
                }

                cancelControlTime();
            } else {
                if (isStopped() && mConfigureDone && !mRequestToPlay) {
                    play();
                } else {
                    mFullscreenControl.setAlpha(1.0f);

                    for (int i=0; i<mFullscreenControl.getChildCount(); i++) {
                        View subview = mFullscreenControl.getChildAt(i);
                        BKView.setHidden(subview, false);
                    }

                    if (!mControlLocked) {
                        startControlTime();
                    }
                }
            }
        }

        super.touchesEnded(ev);
    }

    /**
     * Pauses the web view, cancels any running timers and forgets the URL; a later loadWithURL is
     * needed to play again.
     */
    public void unload() {
        unloadWebView();

        if (mTimeTimer != null) {
            stopTimeTimer();
        }

        if (mEndTimer != null) {
            stopEndTimer();
        }

        mUrl = null;
    }

}
