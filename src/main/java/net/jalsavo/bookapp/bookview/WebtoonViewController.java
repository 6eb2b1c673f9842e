/*
 * Wires the webtoon reader's screen after the base controller's loadView, taking most views and
 * buttons from the layout instead of creating them. Title bar, points bar and toolbar buttons are
 * bound to action methods by name. The exam bar, video bar, search, contents, marks and thumbnails
 * views are built in code but never added to any view group here. Those fields are therefore set,
 * but this method does not show them. The message view is detached after lookup.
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
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.PapyrusWebtoonViewController;
import net.jalsavo.papyrus.basekit.BKView;

public class WebtoonViewController extends PapyrusWebtoonViewController {
    @Override
    protected void loadView(Bundle savedInstanceState) {
        // No content view is set here, so the lookups below rely on one existing once super
        // returns.
        super.loadView(savedInstanceState);

        mBookView = (PapyrusBookView)findViewById(R.id.bookView);
        mBookView.setDelegate(this);
        mBookView.setDataSource(this);

        // Taken from the layout and left visible, with interaction turned off instead of being
        // hidden as the story reader does.
        mBrightnessMask = (BKView)findViewById(R.id.brightnessMask);
        mBrightnessMask.setUserInteractionEnabled(false);

        mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
        // Each action string must match a method name on this controller; the compiler cannot
        // check it.
        mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
        mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
        mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");

        mPointsBar = (PapyrusBookViewPointsBar)findViewById(R.id.pointsBar);
        mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");

        // Constructed but not attached anywhere in this method, so these views get no parent here.
        mExamBar = new PapyrusBookViewExamBar(this);
        mVideoBar = new PapyrusBookViewVideoBar(this);

        mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
        mAudioBar.setDelegate(this);

        // Explicitly set delegate to TimeSlider.
        mAudioBar.getTimeSlider().setDelegate(mAudioBar);

        // Looked up across the whole content view, not inside the title bar.
        mSettingsView = (PapyrusBookSettingsView)findViewById(R.id.settingsView);
        mSettingsView.setDelegate(this);

        mSearchView = new PapyrusSearchView(this);
        mContentsView = new PapyrusContentsView(this);
        mMarksView = new PapyrusMarksView(this);

        // The toolbar's five buttons are bound below by method name, in addition to its delegate.
        mToolbar = (PapyrusBookViewToolbar)findViewById(R.id.toolbar);
        mToolbar.setDelegate(this);
        mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed");
        mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed");
        mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed");
        mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed");
        mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed");

        // Uses the library's PapyrusThumbnailsView, and no tile view data source or delegate is
        // wired here.
        mThumbnailsView = new PapyrusThumbnailsView(this);

        mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
        mMessageView.removeFromSuperview();

        mFullscreenView = (ViewGroup)findViewById(R.id.fullscreenView);
    }
}
