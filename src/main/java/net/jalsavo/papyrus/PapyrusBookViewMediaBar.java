/*
 * Defines the base media bar: a delegate interface for previous, next, close and end-of-playback
 * events, plus a stored theme and orientation that are reapplied whenever either one changes. Here
 * the playback methods do nothing and report neither playing nor paused; subclasses override them
 * and applyTheme.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;

public class PapyrusBookViewMediaBar extends BKView {
    /**
     * Callbacks a media bar sends to its owner, each of which passes the bar itself.
     */
    public interface Delegate {
        void mediaBarDidRequestToPlayPrevMedia          (PapyrusBookViewMediaBar mediaBarView);
        void mediaBarDidRequestToPlayNextMedia          (PapyrusBookViewMediaBar mediaBarView);
        void mediaBarDidRequestToClose                  (PapyrusBookViewMediaBar mediaBarView);
        void mediaBarDidFinishPlayingSuccessfully       (PapyrusBookViewMediaBar mediaBarView, boolean success);
    }

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;
    private Delegate mDelegate;

    public PapyrusBookViewMediaBar(Context context) {
        super(context);
    }

    public PapyrusBookViewMediaBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewMediaBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hook that receives the stored theme and orientation; it is empty here, so the base bar
     * applies no theme.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {}

    protected void closeButtonPressed(View button) {
        // Requires a delegate set through this class's setDelegate; otherwise this throws.
        mDelegate.mediaBarDidRequestToClose(this);
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public void pause() {}

    public void play() {}

    public void setDelegate(Delegate delegate) {
        mDelegate  = delegate;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void stop() {}
}
