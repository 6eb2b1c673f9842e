/*
 * Finishes building the story reader's screen after the base controller's loadView. Some views
 * come from the layout and others are created in code. Each view gets its delegate, data source or
 * button target pointing back at this controller or at itself. Every panel created here starts
 * hidden, or fully transparent in the toolbar's case, and is appended to the layout's root group,
 * so later additions draw above earlier ones. The audio bar and message view are detached after
 * lookup, so only their fields keep them.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusStoryViewController;
import net.jalsavo.papyrus.basekit.BKView;

public class StoryViewController extends PapyrusStoryViewController {
    @Override
    protected void loadView(Bundle savedInstanceState) {
        // This method never calls setContentView, so every findViewById below depends on the
        // content view already being in place when super returns.
        super.loadView(savedInstanceState);

        // The first child of android.R.id.content is the inflated layout root. If that root is not
        // a ViewGroup the cast throws, and if the content frame has no child the addView calls
        // below fail on null.
        ViewGroup fullscreenContainer = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

        mBookView = (PapyrusBookView)findViewById(R.id.bookView);
        mBookView.setDelegate(this);
        mBookView.setDataSource(this);

        // Added first of the code-built views, so the bars and panels added after it sit above it
        // in drawing order.
        mBrightnessMask = new BKView(this);
        mBrightnessMask.setHidden(true);
        fullscreenContainer.addView(mBrightnessMask);

        mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
        // The action is named by a string, so the compiler does not check that this class has a
        // method of that name.
        mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");

        mPointsBar = new PapyrusBookViewPointsBar(this);
        mPointsBar.setHidden(true);
        fullscreenContainer.addView(mPointsBar);

        mExamBar = new PapyrusBookViewExamBar(this);
        mExamBar.setHidden(true);
        fullscreenContainer.addView(mExamBar);

        mVideoBar = new PapyrusBookViewVideoBar(this);
        mVideoBar.setHidden(true);
        fullscreenContainer.addView(mVideoBar);

        mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
        mAudioBar.setDelegate(this);

        // Explicitly set delegate to TimeSlider.
        mAudioBar.getTimeSlider().setDelegate(mAudioBar);

        // Detached only after its delegates are wired; mAudioBar still holds the view for later
        // use.
        mAudioBar.removeFromSuperview();

        // Searched inside the title bar only, so the settings view must be a descendant of it.
        mSettingsView = (PapyrusBookSettingsView)mTitleBar.findViewById(R.id.settingsView);
        mSettingsView.setDelegate(this);

        mSearchView = new PapyrusSearchView(this);
        mSearchView.setHidden(true);
        fullscreenContainer.addView(mSearchView);

        mContentsView = new PapyrusContentsView(this);
        mContentsView.setHidden(true);
        fullscreenContainer.addView(mContentsView);

        mMarksView = new PapyrusMarksView(this);
        mMarksView.setHidden(true);
        fullscreenContainer.addView(mMarksView);

        // Unlike the other panels, the toolbar is hidden through alpha 0 rather than setHidden, so
        // it stays in the layout.
        mToolbar = new PapyrusBookViewToolbar(this);
        mToolbar.setDelegate(this);
        mToolbar.setAlpha(0.0f);
        fullscreenContainer.addView(mToolbar);

        // This cast uses the app's own ThumbnailsView from this package, so the layout must
        // declare that class.
        mThumbnailsView = (ThumbnailsView)findViewById(R.id.thumbnailsView);

        // Explicitly set data source and delegate to TileView.
        mThumbnailsView.getTileView().setDataSource(mThumbnailsView);
        mThumbnailsView.getTileView().setDelegate(mThumbnailsView);

        // Moved from its place in the layout to above the toolbar.
        mThumbnailsView.removeFromSuperview();
        // The view must already be detached at this point, because Android refuses to add a view
        // that still has a parent.
        fullscreenContainer.addView(mThumbnailsView);

        // Detached like the audio bar; the field keeps the reference.
        mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
        mMessageView.removeFromSuperview();

        mFullscreenView = (ViewGroup)findViewById(R.id.fullscreenView);
    }
}
