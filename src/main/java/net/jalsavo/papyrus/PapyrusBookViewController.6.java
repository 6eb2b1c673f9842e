package net.jalsavo.papyrus;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewController extends BKViewController implements
    PapyrusBookView.DataSource, PapyrusBookView.Delegate,
    PapyrusBookViewToolbar.Delegate,
    PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
    PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate,
    PapyrusAudioPlayerView.Delegate,
    PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
    PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
    PapyrusSearchView.DataSource, PapyrusSearchView.Delegate,
    BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
    PapyrusBookSettingsView.Delegate,
    BKAudioSession.AudioSessionObserver
{
    protected PapyrusBookView mBookView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusSearchView mSearchView;
    protected PapyrusMemoView mMemoView;
    protected PapyrusShareView mShareView;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusBookPopupView mPopupView;
    protected PapyrusBook mBook;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;
    protected ArrayList<Long> mLocationHistory;
    protected boolean mRotateLocked;
    protected boolean mUsesTimePoints;
    protected long mBeginLocation;
    protected long mLastLocation;
    protected int  mLastPageIndex;
    protected Range mPageRange;
    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected String mEpisode;
    protected Date mUpdateDateForExam;
    protected ArrayList<Range> mSearchResults;
    protected ArrayList<Range> mVisibleSearchResults;
    protected long mReadingDuration;
    protected boolean mStatusBarVisible;
    protected Delegate mDelegate;

    @Override
    public void popupViewDidRequestToClose(PapyrusBookPopupView popupView) {
        // The toolbar hides with animation only on tablets. The status bar always hides animated.
        setToolbarVisible(false, BaseKit.isTablet());
        setStatusBarVisible(false, true);
        updateVisibleObjects();
        dismissPopupViewAnimated(true);
    }

    @Override
    protected boolean prefersStatusBarHidden() {
        return !mStatusBarVisible;
    }

    public void presentContentsView() {
        mContentsView.reloadContents();
        mContentsView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mContentsView.setAlpha(1.0f);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    public void presentMarksViewWithViewMode(PapyrusMarksView.PapyrusMarksViewMode viewMode) {
        mMarksView.reloadMarks();
        mMarksView.setViewMode(viewMode, false);
        mMarksView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mMarksView.setAlpha(1.0f);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    public void presentMemoViewWithHighlight(PapyrusHighlight highlight) {
        mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(highlight);
        mMemoView.setDelegate(this);
        mMemoView.getPreviewView().setText(mBook.getTextInRange(highlight.getRange()));
        mMemoView.getShareButton().setVisibility(mBook.isShareable() ? View.INVISIBLE : View.VISIBLE);
        mMemoView.setFrame(BKView.getBounds(getView()));
        mMemoView.setTheme(getThemeInBookSettings());
        getView().addView(mMemoView);

        // start the content view below the bottom edge, then slide it in
        float x = mMemoView.getBounds().width - BKView.getBounds(mMemoView.getContentView()).width / 2.0f;
        float y = mMemoView.getBounds().height;
        float w = BKView.getBounds(mMemoView.getContentView()).width;
        float h = BKView.getBounds(mMemoView.getContentView()).height;
        BKView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));

        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                BKView.setCenter(mMemoView.getContentView(), mMarksView.getCenter());
            }
        });

        // The keyboard opens straight away only when the highlight has no note yet, so that one
        // can be typed.
        if (highlight.getNoteText().length() == 0) {
            mMemoView.becomeFirstResponder();
        }
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    protected void presentSbmlPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner(ownerView);
        String title = params.valueForProperty("title");
        if (title != null) {
            popupView.setTitle(title);
        }
        popupView.loadSectionForIdentifier(params.valueForProperty("section"));
        popupView.setTheme(getThemeInBookSettings());
        presentPopupView(popupView);
    }

    public void presentShareViewWithText(String text) {
        mShareView = PapyrusShareView.loadFromXmlWithText(text);
        mShareView.setDelegate(this);
        mShareView.setFrame(BKView.getBounds(getView()));
        mShareView.setAlpha(0.0f);
        mShareView.setTheme(getThemeInBookSettings());
        getView().addView(mShareView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mShareView.setAlpha(1.0f);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    public void presentThumbnailsView() {
        mThumbnailsView.reloadContents();
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mThumbnailsView.setAlpha(1.0f);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    public void prevButtonPressed(View sender) {
        // Time points are switched off before the delegate opens the previous item.
        if (mUsesTimePoints)
            stopUsingTimePoints();
        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
    }

    public void prevContentsButtonPressed(View sender) {
        moveToPrevContents();
    }

    protected void processReadingDuration() {
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);
        // The duration is reset after reporting, so each report covers only the time read since
        // the previous one.
        mReadingDuration = 0;
    }

    protected void purgeCachedObjects() {
        // Every cached object that has a view is deactivated before the cache is emptied. Objects
        // without a view are just dropped.
        for (PapyrusObject object : mObjectCache) {
            if (object.getView() != null) {
                ((PapyrusObjectView)object.getView()).deactivate();
            }
        }
        mObjectCache.clear();
    }

    protected void pushLocationToHistory(long location) {
        // Consecutive duplicates are dropped, so repeated visits to the same location add one
        // history entry and do not refresh the back button.
        if (mLocationHistory.size() > 0 && mLocationHistory.get(mLocationHistory.size()-1) == location)
            return;
        mLocationHistory.add(location);
        updateHistoryBackButton();
    }

    protected void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
        float x = mediaBar.getFrame().x;
        // A negative y places the bar fully above the top edge, at its original x and fully
        // opaque, ready to slide in again.
        float y = -mediaBar.getBounds().height;
        float w = mediaBar.getBounds().width;
        float h = mediaBar.getBounds().height;
        mediaBar.setFrame(new Rect(x, y, w, h));
        mediaBar.setAlpha(1.0f);
    }

    protected void recordAudioWithParams(PapyrusActionParams params) {
        /* nothing to do */
    }

    protected void recordAudioWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        PapyrusAudioRecorderView popupView = PapyrusAudioRecorderView.loadFromXmlWithOwner(ownerView);

        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        // The count-down flag defaults to false when absent. Warn and limit seconds default to 0.
        popupView.setFilename(params.valueForProperty("filename"));
        popupView.setTime(time);
        popupView.setCountsDown(params.boolValueForProperty("counts-down", false));
        popupView.setWarnSeconds(params.intValueForProperty("warn-seconds", 0));
        popupView.setLimitSeconds(params.intValueForProperty("limit-seconds", 0));
        popupView.setTheme(getThemeInBookSettings());
        presentPopupView(popupView);
    }

    protected void recordVideoWithParams(PapyrusActionParams params) {
        /* nothing to do */
    }

    protected void recordVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        /* nothing to do */
    }

    protected void redrawVisibleContentViewAtPageIndex(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            pageView.redrawContent();
        }
        if (mBookView.isTwoSided()) {
            // The pre-increment moves to the facing page. On the last page of a two-sided book
            // there is no facing page, so only one page is redrawn.
            if (++pageIndex < mBook.getNumberOfPages()) {
                pageView = mBookView.getPageViewAtIndex(pageIndex);
                if (pageView != null) {
                    pageView.redrawContent();
                }
            }
        }
    }

    @Override
    public void release() {
        // The superclass is released first, then the audio and video bars, which this controller
        // owns.
        super.release();
        mAudioBar.release();
        mVideoBar.release();
    }

    protected void reloadBook() {
        mBook.reloadWithSettings();
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mEpisode);

        mBookView.setReverseDirection(mBook.isReverseDirection());
        // The page range location is a long but the book view takes an int first page.
        mBookView.setFirstPage((int) mPageRange.location);

        mToolbar.setReverseDirection(mBook.isReverseDirection());

        mBookView.reloadData();
        // After the book is reloaded with new settings, the reader is returned to the last
        // location without animation.
        setLocation(mLastLocation, false);
    }

    public void reloadVisibleSearchResults() {
        removeVisibleSearchResults();
        for (Range range : mSearchResults) {
            // The else-if adds a range at most once, even when it spans both visible pages. The
            // second page is checked only in two-sided mode and only if it exists.
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range)) {
                mVisibleSearchResults.add(range);
            } else if (mBookView.isTwoSided() &&
                       mBookView.getCurrentPage()+1 < mBook.getNumberOfPages() &&
                       mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage()+1, range)) {
                mVisibleSearchResults.add(range);
            }
        }
    }

    /**
     * Always true here. Subclasses can override it to keep the book from reloading when settings
     * change.
     */
    protected boolean reloadsWhenChangeSettings() {
        return true;
    }

    protected void removeAudioObserver() {
        /* nothing to do */
    }

    protected void removeBookmarksInVisiblePages() {
        int pageIndex = mBookView.getCurrentPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);
        if (mBook.isTwoSided()) {
            // Same facing-page rule as the redraw: the second page is cleared only in two-sided
            // mode when it is within the book.
            if (++pageIndex < mBook.getNumberOfPages()) {
                mBook.removeBookmarksInPageAtIndex(pageIndex);
            }
        }
    }

    protected void removeVisibleSearchResults() {
        mVisibleSearchResults.clear();
    }

    protected void resetExamForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        mBook.removeInputMarksForExamSection(examSection);
        mBook.removeQuestionMarksForExamSection(examSection);
        mBook.clearExamScoreForIdentifier(identifier);
        // Marks and score are removed first, then persisted, and only then are visible objects
        // refreshed, so the page redraws from the saved state.
        mBook.synchronize();

        updateVisibleObjects();
        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_exam_010, "\uc2dc\ud5d8 \ubb38\uc81c\uac00 \ucd08\uae30\ud654\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

    protected void resumeExam() {
        HashMap exam = mBook.getDictionaryForKey("exam");
        String sectionIdentifier = BKHashMap.getStringForKey(exam, "section");
        mExamSection = mBook.getExamSectionForIdentifier(sectionIdentifier);
        // The current time is the reference point from which the exam timer measures elapsed time.
        // The stored time is truncated to an int.
        mUpdateDateForExam = new Date();
        mExamTime = BKHashMap.getNumberForKey(exam, "time").intValue();
        playExamAudio();
        startExamTimer();
    }

    protected void resumeObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (objectView != null) {
                    objectView.resume();
                }
            }
        }
        // Objects are updated even when the page view is not loaded.
        updateObjectsInPage(pageIndex);
    }

    protected void resumeVisibleObjects() {
        resumeObjectsInPage(mLastPageIndex);
        // The facing page is resumed only in two-sided mode and only while it is inside the page
        // count.
        if (mBook.isTwoSided() && mLastPageIndex+1 < mBookView.getNumberOfPages()) {
            resumeObjectsInPage(mLastPageIndex+1);
        }
    }

    public void rotateLockButtonPressed(View sender) {
        // Pressing the lock button unlocks rotation. The visible button swaps to the unlock one,
        // and the choice is saved in the shared settings before orientation is reconfigured.
        mRotateLocked = false;
        mToolbar.getRotateLockButton().setHidden(true);
        mToolbar.getRotateUnlockButton().setHidden(false);

        PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();
        settings.setRotateLocked(false);

        configureOrientation();
    }

    protected void rotateToInterfaceOrientation(BKViewController.BKInterfaceOrientation interfaceOrientation) {
        PapyrusBook.Orientation newOrientation = getBookOrientationForInterfaceOrientation(interfaceOrientation);
        if (mBook.getOrientation() != newOrientation) {
            // The highlight belongs to a sync block of the old orientation. It must be cleared
            // before the orientation changes and the syncher is replaced, or it would stay on
            // screen.
            clearHighlightOnCurrentSyncBlock();
            mBook.setOrientation(newOrientation);
            // Sync blocks depend on orientation, so the syncher is rebuilt for the new layout. The
            // current audio time is then carried over so syncing resumes at the same point rather
            // than from the start.
            mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
            if (mCurrentSyncBlock != null) {
                mMediaSyncher.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
            }
        }
        mBeginLocation = getLocationForEpisode(mEpisode);
        // Unlike reloadBook, the page range here is limited to the episode only for standalone
        // episodes. Otherwise null is passed.
        mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);

        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int) mPageRange.location);

        mToolbar.setReverseDirection(mBook.isReverseDirection());

        mTitleBar.setOrientation(newOrientation);
        mToolbar.setOrientation(newOrientation);
        mAudioBar.setOrientation(newOrientation);
        mVideoBar.setOrientation(newOrientation);
        mPointsBar.setOrientation(newOrientation);
        mExamBar.setOrientation(newOrientation);
        mContentsView.setOrientation(newOrientation);
        mThumbnailsView.setOrientation(newOrientation);
        mMarksView.setOrientation(newOrientation);
        mSearchView.setOrientation(newOrientation);
        mSettingsView.setOrientation(newOrientation);
        if (mPopupView != null) {
            mPopupView.setOrientation(newOrientation);
        }

        // The data is reloaded first, then reusable page views are flushed, so page views laid out
        // for the previous orientation are not recycled.
        mBookView.reloadData();
        mBookView.flushReusablePageViews();
    }

    public void rotateUnlockButtonPressed(View sender) {
        // The reverse of rotateLockButtonPressed: rotation becomes locked and the lock button is
        // shown.
        mRotateLocked = true;
        mToolbar.getRotateLockButton().setHidden(false);
        mToolbar.getRotateUnlockButton().setHidden(true);

        PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();
        settings.setRotateLocked(true);

        configureOrientation();
    }

    protected void saveImageToTarget(PapyrusImage image, String target) {
        /* nothing to do */
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        String target = params.valueForProperty("target");
        // A bundled filename takes precedence. The "url" property is read only when no filename is
        // given, and a missing image in either path is silently ignored.
        if (filename != null) {
            PapyrusImage image = mBook.getResourceLoader().loadImageNamed(filename);
            if (image != null) {
                saveImageToTarget(image, target);
            }
        } else {
            Uri URL = params.URLForProperty("url");
            if (URL != null) {
                freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "\ub2e4\uc6b4\ub85c\ub4dc \uc911..."));
                BKImageLoader.getSharedLoader().loadImageAtURL(URL, new RunBlock() {
                    @Override
                    public void run(Object bitmapDrawable) {
                        // The loader callback is not assumed to run on the main thread, so only
                        // the bitmap wrapping happens here and all UI work is posted to the main
                        // thread below. A null result yields a null image, and nothing is saved.
                        final PapyrusImage image = (bitmapDrawable != null) ? new PapyrusImage((BitmapDrawable)bitmapDrawable, 1.0f) : null;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Unfreeze runs before the null check, so the frozen "downloading"
                                // state set above ends even when the image failed to load.
                                unfreeze();
                                if (image != null) {
                                    saveImageToTarget(image, target);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    protected void scheduleToDeactivateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                // Objects kept in the cache are skipped, so only uncached objects are queued for
                // deactivation.
                if (!mObjectCache.contains(object)) {
                    mObjectsToDeactivate.add(object);
                }
            }
        }
    }

    protected void scheduleToDeactivateVisibleObjects() {
        scheduleToDeactivateObjectsInPage(mLastPageIndex);
        // Same facing-page bounds as resumeVisibleObjects.
        if (mBook.isTwoSided() && mLastPageIndex+1 < mBookView.getNumberOfPages()) {
            scheduleToDeactivateObjectsInPage(mLastPageIndex+1);
        }
    }

    protected void scoreCurrentExam() {
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();

        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

}
