/*
 * Wraps a BKVideoView inside a Papyrus video object view and makes this view its delegate.
 * setObject finds a source URL, first from the "url" property and otherwise from a "filename" path
 * under "Videos" via the delegate's resource loader, then loads it with begin and end times.
 * Player calls such as play, pause, seekTo and the fullscreen methods pass straight to the wrapped
 * view. The view's callbacks become matching performActionWhen… and performScriptWhen… pairs.
 * mVideoLoaded records that a load happened, so didDeactivate and release unload only in that
 * case.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKVideoView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusVideoView extends PapyrusVideoObjectView implements BKVideoView.Delegate {
    /**
     * Created by loadVideoView; the methods below dereference it without a null check, so
     * loadVideoView has to run before any of them.
     */
    protected BKVideoView mVideoView;
    protected String mFilename;
    /**
     * Held through retainImage and given back through releaseImage, both in setPreviewImage and in
     * release.
     */
    private PapyrusImage mPreviewImage;
    /**
     * Set by setObject when a URL was found and by setUrl; only didDeactivate resets it.
     */
    protected boolean mVideoLoaded;

    /**
     * Static methods are hidden, not overridden, so this returns exactly the size
     * PapyrusVideoObjectView computes.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, bounds);
    }

    public PapyrusVideoView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Unloading is skipped when nothing was loaded; the delegate is cleared afterwards so
        // later callbacks no longer reach this view.
        if (mVideoLoaded) {
            mVideoView.unload();
        }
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
    public BKView getAlternateControlForVideoView(BKVideoView videoView) {
        // mAlternateControl, mFullscreenControl and mPreviewView are inherited fields handed over
        // when the wrapped view asks for them.
        return mAlternateControl;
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
    public BKView getFullscreenControlForVideoView(BKVideoView videoView) {
        return mFullscreenControl;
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
    public BKView getPreviewViewForVideoView(BKVideoView videoView) {
        return mPreviewView;
    }

    public Uri getUrl() {
        return mVideoView.getUrl();
    }

    @Override
    public String getValue() {
        // Reports the loaded URL as text; before any load it falls back to the parent's value.
        if (mVideoView.getUrl() != null) {
            return mVideoView.getUrl().toString();
        } else {
            return super.getValue();
        }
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
    public boolean isEqualToObject(PapyrusObject object) {
        // Either a matching "filename" or a matching "url" is enough for two objects to count as
        // equal.
        if (getObject().isEqualToObject(object, "filename")) {
            return true;
        } else if (getObject().isEqualToObject(object, "url")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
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

    @Override
    protected void loadVideoView() {
        mVideoView = new BKVideoView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(18);
        mVideoView.setBackgroundColor(0xFF000000);
        // This registration is what didDeactivate and release undo with setDelegate(null).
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
    }

    @Override
    public void play() {
        // The audio session is enabled on every play call, before the wrapped view starts.
        BKAudioSession.enablePlayback();
        mVideoView.play();
    }

    @Override
    public void release() {
        // Unlike didDeactivate, this leaves mVideoLoaded unchanged but also releases the wrapped
        // view and the preview image.
        super.release();
        if (mVideoLoaded) {
            mVideoView.unload();
        }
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
    public void setControlHidden(boolean controlHidden) {
        mVideoView.setControlHidden(controlHidden);
    }

    @Override
    public void setMinimumControlTime(long minimumControlTime) {
        mVideoView.setMinimumControlTime(minimumControlTime);
    }

    @Override
    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mVideoView.setMinimumPreviewTime(minimumPreviewTime);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        // A "url" property wins; only when it yields null is "filename" turned into a path and
        // then into a URL by the resource loader.
        Uri url = URLForProperty("url");
        if (url == null) {
            PapyrusResourceLoader resourceLoader = getDelegate().getResourceLoaderForObjectView(this);
            String filePath = filePathForProperty("filename", "Videos");
            if (filePath != null) {
                url = resourceLoader.getURLForFileAtPath(filePath);
            }
        }
        // With neither property resolved nothing is loaded and mVideoLoaded keeps its previous
        // value.
        if (url != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(timeIntervalForProperty("end-time"));
            mVideoView.loadWithURL(url, mediaTime);
            // The alternate control appears only when "shows-alternate-control" is true; it
            // defaults to false.
            if (boolValueForProperty("shows-alternate-control", false)) {
                mVideoView.showAlternateControl();
            }
            mVideoLoaded = true;
        }
    }

    @Override
    public void setPreviewImage(PapyrusImage previewImage) {
        // The previous image is released first; a null previewImage ends with a null drawable,
        // which clears the preview.
        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(previewImage);
        Drawable previewDrawable = (mPreviewImage != null) ? mPreviewImage.getDrawable() : null;
        mVideoView.setPreviewDrawable(previewDrawable);
    }

    @Override
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    public void setUrl(Uri url, BKMediaTime mediaTime) {
        mVideoView.loadWithURL(url, mediaTime);
        // Reloading an already loaded view skips the alternate-control step, so it is shown at
        // most on the first load through this path.
        if (!mVideoLoaded) {
            if (boolValueForProperty("shows-alternate-control", false)) {
                mVideoView.showAlternateControl();
            }
        }
        mVideoLoaded = true;
    }

    @Override
    public void stop() {
        mVideoView.stop();
    }

    @Override
    protected void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    @Override
    public void videoViewDidBeginFullscreen(BKVideoView videoView) {
        // Fullscreen changes reach the delegate only when one is set; without it they are ignored.
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public void videoViewDidEndFullscreen(BKVideoView videoView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public void videoViewDidFinishPlaying(BKVideoView videoView, boolean isEnded) {
        // isEnded true means playback reached its end and fires the "finished" pair; false fires
        // the "stopped" pair instead.
        if (isEnded) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    @Override
    public void videoViewDidPausePlaying(BKVideoView videoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void videoViewDidReadyToPlay(BKVideoView videoView) {
        performActionWhenReady();
        performScriptWhenReady();
    }

    @Override
    public void videoViewDidStartPlaying(BKVideoView videoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();
    }

    @Override
    public void videoViewDidShowPreview(BKVideoView videoView) {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public boolean videoViewIsInLandscape(BKVideoView videoView) {
        // The orientation answer comes from this object view, not from the wrapped player.
        return isLandscape();
    }

    @Override
    public void videoViewNotAvailable(BKVideoView videoView, final String message) {
    }
}
