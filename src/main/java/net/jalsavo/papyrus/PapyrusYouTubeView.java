/*
 * Embeds a YouTube player (BKYouTubeView) in a Papyrus vendor video object. Playback, fullscreen
 * and display settings are forwarded to the player, and its delegate callbacks are turned into the
 * object's configured actions and scripts. loadVideoView creates the player and registers this
 * object as its delegate. setObject then reads properties such as "video-id", "quality" and
 * "begin-time", loads the video and sets mVideoLoaded. That flag tells didDeactivate and release
 * whether the player must be unloaded before the delegate is detached. Nearly every method
 * dereferences mVideoView, so loadVideoView must run before any of them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebVideoView;
import net.jalsavo.papyrus.basekit.BKYouTubeView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusYouTubeView extends PapyrusVendorVideoView implements BKWebVideoView.Delegate {
    /**
     * The player that almost every method forwards to; it is null until loadVideoView assigns it.
     */
    protected BKYouTubeView mVideoView;
    /**
     * Set once a video ID reaches the player through setObject or setVideoID, and cleared by
     * didDeactivate. It gates unloading and decides whether setVideoID treats a load as the first
     * one.
     */
    protected boolean mVideoLoaded;
    /**
     * Held through retainImage and given back through releaseImage, both in setPreviewImage and in
     * release.
     */
    private PapyrusImage mPreviewImage;

    public PapyrusYouTubeView(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Sizing is delegated unchanged to the generic video object view, so both kinds of object
     * measure alike.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, bounds);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Unload only when something was loaded, then detach this object as the player's delegate.
        // Clearing the flag makes the next setVideoID count as a first load again.
        if (mVideoLoaded) mVideoView.unload();
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    public void enterFullscreen() {
        mVideoView.enterFullscreen();
    }

    @Override
    public void exitFullscreen() {
        mVideoView.exitFullscreen();
    }

    @Override
    public BKView getAlternateControlForWebVideoView(BKWebVideoView webVideoView) {
        // The alternate, fullscreen and preview controls given to the player are the superclass's
        // mAlternateControl, mFullscreenControl and mPreviewView.
        return mAlternateControl;
    }

    @Override
    protected String getAuthorForVideo() {
        return mVideoView.getAuthor();
    }

    @Override
    public long getCurrentTime() {
        return mVideoView.getCurrentTime();
    }

    @Override
    public long getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public BKView getFullscreenControlForWebVideoView(BKWebVideoView webVideoView) {
        return mFullscreenControl;
    }

    @Override
    public ViewGroup getFullscreenViewForWebVideoView(BKWebVideoView webVideoView) {
        // The container for fullscreen comes from this object's delegate; without one, null is
        // returned.
        if (getDelegate() != null) {
            return getDelegate().getFullscreenViewForObjectView(this);
        }
        return null;
    }

    @Override
    public long getMinimumControlTime() {
        return mVideoView.getMinimumControlTime();
    }

    @Override
    public long getMinimumPreviewTime() {
        return mVideoView.getMinimumPreviewTime();
    }

    @Override
    public PapyrusImage getPreviewImage() {
        return mPreviewImage;
    }

    @Override
    public BKView getPreviewViewForWebVideoView(BKWebVideoView webVideoView) {
        return mPreviewView;
    }

    public String getQuality() {
        return mVideoView.getQuality();
    }

    @Override
    protected String getTitleForVideo() {
        return mVideoView.getTitle();
    }

    public String getValue() {
        // Prefers the player's loaded video ID and falls back to the superclass value while the
        // player has none.
        if (mVideoView.getVideoID() != null) {
            return mVideoView.getVideoID();
        }

        return super.getValue();
    }

    @Override
    public String getVideoID() {
        return mVideoView.getVideoID();
    }

    @Override
    protected BKView getVideoView() {
        return mVideoView;
    }

    @Override
    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }

    @Override
    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
    }

    @Override
    public boolean isInfoHidden() {
        return mVideoView.isInfoHidden();
    }

    @Override
    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isStopped() {
        return mVideoView.isStopped();
    }

    public boolean isSubtitleHidden() {
        return mVideoView.isSubtitleHidden();
    }

    @Override
    protected void loadVideoView() {
        // The player takes this object's bounds, does not autoresize (mask 0), shows black behind
        // the video and sends its events back to this object.
        mVideoView = new BKYouTubeView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(0);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setDelegate(this);

        addView(mVideoView);
    }

    @Override
    protected void lockVideoControl() {
        mVideoView.lockControl();
    }

    @Override
    public void pause() {
        mVideoView.pause();

        // Scheduled background playback is cancelled on pause and on stop and is only scheduled by
        // play.
        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }

    protected void performActionWhenNotAvailableForReason(String reason) {
        // The reason-specific key is tried first, then the generic one. For a reason R,
        // "action-when-not-available@R" wins over "action-when-not-available". Nothing fires when
        // neither is set.
        String actionName = valueForProperty(String.format("action-when-not-available@%s", reason), null);
        if (actionName == null) {
            actionName = valueForProperty("action-when-not-available", null);
        }

        if (actionName != null) {
            HashMap<String,Object> params = paramsForProperty(String.format("params-when-not-available@%s", reason));
            // The generic params are used both when the reason-specific map is missing and when it
            // is empty, so an empty reason-specific entry never hides them.
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-not-available");
            }

            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            // The delegate is called without a null check, so one must be set whenever an action
            // is configured and the player reports the video unavailable.
            getDelegate().objectViewDidFireAction(this, actionName, actionParams);
        }
    }

    protected void performScriptWhenNotAvailableForReason(String reason) {
        // Uses the same reason-then-generic lookup as the action. The form name is resolved on its
        // own and may stay null while the script still runs.
        String scriptName = valueForProperty(String.format("script-when-not-available@%s", reason), null);
        if (scriptName == null) {
            scriptName = valueForProperty("script-when-not-available", null);
        }

        if (scriptName != null) {
            String formName = valueForProperty(String.format("form-when-not-available@%s", reason), null);
            if (formName == null) {
                formName = valueForProperty("form-when-not-available", null);
            }

            getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    @Override
    public void play() {
        mVideoView.play();

        if (shouldPlayInBackground()) {
            schedulePlayingForBackground();
        }
    }

    @Override
    public boolean playsInline() {
        return mVideoView.playsInline();
    }

    @Override
    public void release() {
        super.release();

        // super.release runs first. The player is then unloaded if needed, detached, released, and
        // only then is the preview image handed back.
        if (mVideoLoaded) mVideoView.unload();
        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
    }

    @Override
    public boolean repeats() {
        return mVideoView.repeats();
    }

    @Override
    public void seekTo(long msec) {
        mVideoView.seekTo(msec);
    }

    @Override
    public void setControlHidden(boolean hidden) {
        mVideoView.setControlHidden(hidden);
    }

    @Override
    public void setInfoHidden(boolean hidden) {
        mVideoView.setInfoHidden(hidden);
    }

    @Override
    public void setMinimumControlTime(long msec) {
        mVideoView.setMinimumControlTime(msec);
    }

    @Override
    public void setMinimumPreviewTime(long msec) {
        mVideoView.setMinimumPreviewTime(msec);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Read after super.setObject so the properties come from the new object. For "quality",
        // the player's current quality is the default, so a missing property leaves it unchanged.
        setShowsRelated(boolValueForProperty("shows-related", false));
        setSubtitleHidden(boolValueForProperty("subtitle-hidden", false));
        setQuality(valueForProperty("quality", mVideoView.getQuality()));

        String videoId = valueForProperty("video-id", null);
        // Without a "video-id" nothing is loaded and mVideoLoaded keeps its previous value.
        if (videoId != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(timeIntervalForProperty("end-time"));

            mVideoView.loadWithVideoID(videoId, mediaTime);

            // Here the alternate control is shown on every load that has the property, unlike
            // setVideoID, which shows it only on a first load.
            if (boolValueForProperty("shows-alternate-control", false)) {
                mVideoView.showAlternateControl();
            }
            mVideoLoaded = true;
        }
    }

    @Override
    public void setPlaysInline(boolean playsInline) {
        mVideoView.setPlaysInline(playsInline);
    }

    @Override
    public void setPreviewImage(PapyrusImage previewImage) {
        // The new image is retained before the old one is released, so setting the current image
        // again keeps it. Passing null clears both the image and the preview drawable.
        PapyrusImage oldPreviewImage = mPreviewImage;
        mPreviewImage = retainImage(previewImage);
        releaseImage(oldPreviewImage);

        // A null image yields a null drawable, which clears the player's preview.
        Drawable drawable = (mPreviewImage != null ? mPreviewImage.getDrawable() : null);
        mVideoView.setPreviewDrawable(drawable);
    }

    public void setQuality(String quality) {
        mVideoView.setQuality(quality);
    }

    @Override
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    public void setShowsRelated(boolean showsRelated) {
        mVideoView.setShowsRelated(showsRelated);
    }

    public void setSubtitleHidden(boolean subtitleHidden) {
        mVideoView.setSubtitleHidden(subtitleHidden);
    }

    @Override
    public void setVideoID(String videoID, BKMediaTime mediaTime) {
        mVideoView.loadWithVideoID(videoID, mediaTime);
        // The alternate control appears only when no video has been loaded since creation or the
        // last deactivation.
        if (!mVideoLoaded && boolValueForProperty("shows-alternate-control", false)) {
            mVideoView.showAlternateControl();
        }
        mVideoLoaded = true;
    }

    public boolean showsRelated() {
        return mVideoView.showsRelated();
    }

    @Override
    public void stop() {
        mVideoView.stop();

        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }

    @Override
    protected void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    public String valueForProperty(String key) {
        // Live values are reported only while a video ID is loaded; otherwise every key goes to
        // the superclass. Times are converted to seconds as a float string, so 90500 ms becomes
        // "90.5".
        if (mVideoView.getVideoID() != null) {
            if (key.equals("video-id")) return mVideoView.getVideoID();
            if (key.equals("title")) return mVideoView.getTitle();
            if (key.equals("author")) return mVideoView.getAuthor();
            if (key.equals("current-time")) return String.valueOf(mVideoView.getCurrentTime() / 1000.0f);
            if (key.equals("duration")) return String.valueOf(mVideoView.getDuration() / 1000.0f);
        }

        return super.valueForProperty(key);
    }

    @Override
    public void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView) {
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean finished) {
        // The flag chooses between the hook pairs: true runs the finished hooks and false runs the
        // stopped hooks.
        if (finished) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    @Override
    public void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView) {
    }

    @Override
    public void webVideoViewDidPausePlaying(BKWebVideoView webVideoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView) {
        // Only the ready and start-playing events also refresh the info labels.
        performActionWhenReady();
        performScriptWhenReady();

        updateInfoLabels();
    }

    @Override
    public void webVideoViewDidShowPreview(BKWebVideoView webVideoView) {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public void webVideoViewDidStartPlaying(BKWebVideoView webVideoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();

        updateInfoLabels();
    }

    @Override
    public boolean webVideoViewIsInLandscape(BKWebVideoView webVideoView) {
        return isLandscape();
    }

    @Override
    public void webVideoViewNotAvailable(BKWebVideoView webVideoView, String reason) {
        // The action runs before the script, each resolved for the same reason string.
        performActionWhenNotAvailableForReason(reason);
        performScriptWhenNotAvailableForReason(reason);
    }
}
