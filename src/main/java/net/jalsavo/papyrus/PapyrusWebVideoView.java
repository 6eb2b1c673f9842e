/*
 * Wraps a BKWebVideoView inside a Papyrus video object view; loadVideoView creates it and makes
 * this view its delegate. setObject loads only from the "url" property, with begin and end times,
 * and sets mVideoLoaded, which didDeactivate and release check before unloading. Playback,
 * control, info and inline calls pass through to the wrapped view. Its callbacks become
 * performActionWhen… and performScriptWhen… pairs, or fullscreen notices to this view's delegate,
 * which also supplies the fullscreen container.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebVideoView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebVideoView
        extends PapyrusVideoObjectView
        implements BKWebVideoView.Delegate {
    protected BKWebVideoView mVideoView;
    /**
     * Retained in setPreviewImage and released both there and in release.
     */
    private PapyrusImage mPreviewImage;
    /**
     * True once setObject found a URL or setUrl ran; cleared only by didDeactivate.
     */
    protected boolean mVideoLoaded;

    /**
     * A hiding static method that returns the parent's computed size unchanged.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, bounds);
    }

    public PapyrusWebVideoView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Unload happens only after a load; the delegate is then cleared so callbacks stop
        // arriving.
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    public BKView getAlternateControlForWebVideoView(BKWebVideoView videoView) {
        // Inherited controls and preview view are handed to the web video view on request.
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
    public BKView getFullscreenControlForWebVideoView(BKWebVideoView videoView) {
        return mFullscreenControl;
    }

    @Override
    public ViewGroup getFullscreenViewForWebVideoView(BKWebVideoView videoView) {
        // The container for fullscreen playback comes from this view's delegate; with no delegate
        // the answer is null.
        if (getDelegate() != null) {
            return getDelegate().getFullscreenViewForObjectView(this);
        } else {
            return null;
        }
    }

    @Override
    public PapyrusImage getPreviewImage() {
        return mPreviewImage;
    }

    @Override
    public BKView getPreviewViewForWebVideoView(BKWebVideoView videoView) {
        return mPreviewView;
    }

    public Uri getUrl() {
        return mVideoView.getUrl();
    }

    @Override
    public String getValue() {
        // Reports the loaded URL as text, else the parent's value.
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
        // Only the "url" property decides equality here.
        if (getObject().isEqualToObject(object, "url")) {
            return true;
        }
        return false;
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

    @Override
    protected void loadVideoView() {
        mVideoView = new BKWebVideoView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(0);
        mVideoView.setBackgroundColor(0xFF000000);
        // Registration undone by setDelegate(null) in didDeactivate and release.
        mVideoView.setDelegate(this);
        addView(mVideoView);
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public void play() {
        mVideoView.play();
    }

    @Override
    public boolean playsInline() {
        return mVideoView.playsInline();
    }

    @Override
    public void release() {
        super.release();
        // mVideoLoaded is left as is here; the view and preview image are released after
        // unloading.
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
    public void setInfoHidden(boolean infoHidden) {
        mVideoView.setInfoHidden(infoHidden);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        // No filename fallback exists here; without a "url" nothing is loaded and mVideoLoaded is
        // untouched.
        Uri url = URLForProperty("url");
        if (url != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(timeIntervalForProperty("end-time"));
            mVideoView.loadWithURL(url, mediaTime);
            // The alternate control appears only when "shows-alternate-control" is true,
            // defaulting to false.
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
        PapyrusImage oldPreviewImage = mPreviewImage;
        // The new image is retained before the old one is released, so passing the current image
        // again retains it before its old reference is given back.
        mPreviewImage = retainImage(previewImage);
        releaseImage(oldPreviewImage);
        // A null image clears the preview drawable.
        Drawable previewDrawable = (mPreviewImage != null) ? mPreviewImage.getDrawable() : null;
        mVideoView.setPreviewDrawable(previewDrawable);
    }

    @Override
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    public void setUrl(Uri url, BKMediaTime mediaTime) {
        mVideoView.loadWithURL(url, mediaTime);
        // On a reload the alternate-control step is skipped, so it is shown at most once through
        // this path.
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
    public void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView) {
        // Fullscreen changes are forwarded only when a delegate is set.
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
    public void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean isEnded) {
        // isEnded true fires the "finished" pair; false fires the "stopped" pair.
        if (isEnded) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    @Override
    public void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView) {
        // Nothing
    }

    @Override
    public void webVideoViewDidPausePlaying(BKWebVideoView webVideoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView) {
        performActionWhenReady();
        performScriptWhenReady();
    }

    @Override
    public void webVideoViewDidStartPlaying(BKWebVideoView webVideoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();
    }

    @Override
    public void webVideoViewDidShowPreview(BKWebVideoView webVideoView) {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public boolean webVideoViewIsInLandscape(BKWebVideoView webVideoView) {
        // Orientation is answered from this object view.
        return isLandscape();
    }

    @Override
    public void webVideoViewNotAvailable(BKWebVideoView webVideoView, String message) {
    }

}
