/*
 * Wires the audio book screen on top of its base controller. After the base loadView runs, it
 * finds each bar, panel and overlay by id, stores it in an inherited field, and registers this
 * controller as delegate, data source or button target. It also binds the audio bar's rate button.
 * The contents, marks and message views are detached after lookup, and the thumbnails view is
 * created in code.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusAudioBookViewController;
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
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class AudioBookViewController extends PapyrusAudioBookViewController {

    /**
     * None of the casted lookups is null-checked, so the layout must define every id used below
     * with a matching type.
     */
    @Override
	protected void loadView(Bundle savedInstanceState) {
		super.loadView(savedInstanceState);

		// The content frame's first child is the inflated layout root. It is kept only for the
		// tablet branch, which re-parents the page info view onto it.
		ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
		rootView = (ViewGroup) rootView.getChildAt(0);

		mBookView = (PapyrusBookView) findViewById(R_2.id.bookView);
		mBookView.setDelegate(this);
		mBookView.setDataSource(this);

		mBrightnessMask = (BKView) findViewById(R_2.id.brightnessMask);
		mBrightnessMask.setUserInteractionEnabled(false);

		mTitleBar = (PapyrusBookViewTitleBar) findViewById(R_2.id.titleBar);
		// Each handler is named by a string the compiler cannot check, so renaming a handler means
		// changing the matching string here.
		mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
		mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
		mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");

		mPointsBar = (PapyrusBookViewPointsBar) findViewById(R_2.id.pointsBar);
		mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");

		mExamBar = (PapyrusBookViewExamBar) findViewById(R_2.id.examBar);
		mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed");

		mVideoBar = (PapyrusBookViewVideoBar) findViewById(R_2.id.videoBar);
		mVideoBar.setDelegate(this);
		// The time slider reports to the bar that owns it. The bar then has this controller as its
		// delegate.
		mVideoBar.getTimeSlider().setDelegate(mVideoBar);

		mAudioBar = (PapyrusBookViewAudioBar) findViewById(R_2.id.audioBar);
		mAudioBar.setDelegate(this);
		mAudioBar.getTimeSlider().setDelegate(mAudioBar);
		// Unlike the book, article and comic controllers, this one also gives the audio bar's rate
		// button a handler.
		mAudioBar.getRateButton().addTargetWithAction(this, "rateButtonPressed");

		mSettingsView = (PapyrusBookSettingsView) findViewById(R_2.id.settingsView);
		mSettingsView.setDelegate(this);

		mSearchView = (PapyrusSearchView) findViewById(R_2.id.searchView);
		mSearchView.setDelegate(this);
		mSearchView.setDataSource(this);
		// The nested search bar reports to this controller as well as the search view.
		mSearchView.getSearchBar().setDelegate(this);

		mContentsView = (PapyrusContentsView) findViewById(R_2.id.contentsView);
		mContentsView.setDelegate(this);
		// Detached right after its delegate is set. The field keeps the only reference while the
		// panel is out of the hierarchy.
		mContentsView.removeFromSuperview();

		mMarksView = (PapyrusMarksView) findViewById(R_2.id.marksView);
		mMarksView.setDelegate(this);
		mMarksView.removeFromSuperview();

		mToolbar = (PapyrusBookViewToolbar) findViewById(R_2.id.toolbar);
		mToolbar.setDelegate(this);
		mToolbar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed");
		mToolbar.getMarksButton().addTargetWithAction(this, "marksButtonPressed");
		mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed");
		mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed");
		mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed");
		mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed");
		mToolbar.getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed");
		mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed");
		mToolbar.getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed");
		mToolbar.getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed");
		mToolbar.getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed");

		if (BaseKit.isTablet()) {
			// The pageInfoView was loaded as a view of the toolbar; move it to the root view.

			BKView.removeFromSuperview(mToolbar.getPageInfoView());
			// The page info view now hangs directly off the layout root rather than off the
			// toolbar.
			rootView.addView(mToolbar.getPageInfoView());
		}

        // Built in code from this controller rather than looked up from the layout.
        mThumbnailsView = new PapyrusThumbnailsView(this);

		mMessageView = (PapyrusMessageView) findViewById(R_2.id.messageView);
		// The message view is detached like the contents and marks panels.
		mMessageView.removeFromSuperview();

		// The fullscreen container is left in place with no delegate.
		mFullscreenView = (ViewGroup) findViewById(R_2.id.fullscreenView);
	}
}
