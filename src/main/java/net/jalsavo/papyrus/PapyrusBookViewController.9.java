package net.jalsavo.papyrus;

import android.view.WindowManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PapyrusBookViewController extends BKViewController
        implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
                   PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate,
                   PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate,
                   PapyrusShareView.Delegate,
                   PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
                   PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {

    static public interface Delegate {
        public String getPointsTypeForBookViewController(PapyrusBookViewController controller);
        public long getTotalPointsForBookViewController(PapyrusBookViewController controller);
        public void bookViewControllerDidConsumePoints(PapyrusBookViewController controller, long points);
        public void bookViewControllerDidExhaustPoints(PapyrusBookViewController controller);
        public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController controller);
        public boolean hasPrevItemForBookViewController(PapyrusBookViewController controller);
        public boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController controller);
        public boolean hasNextItemForBookViewController(PapyrusBookViewController controller);
        public boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController controller);
        public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController controller, String itemId, String episode);
        public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController controller);
        public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController controller);
        public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController controller, String itemId);
        public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController controller, long location);
        public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController controller, long location);
        public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController controller, long duration);
        public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController controller);
        public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController controller);
        public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController controller);
        public void bookViewControllerDidFireAction(PapyrusBookViewController controller, String action, PapyrusActionParams actionParams);
        public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController controller, long location);
        public void bookViewControllerDidMoveToLocation(PapyrusBookViewController controller, long location);
        public void bookViewControllerDidSaveMark(PapyrusBookViewController controller, PapyrusMark mark);
    }

    private static class InitialParams {
        public Delegate delegate;
        public PapyrusBook book;
        public String episode;
        public long location;
        public boolean ignoreLocation;
    }

    protected PapyrusBookView mBookView;
    protected BKView mBrightnessMask;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusSearchView mSearchView;
    protected PapyrusMessageView mMessageView;

    protected PapyrusBook mBook;
    protected String mEpisode;
    protected long mLastLocation;
    protected int mLastPageIndex;
    protected boolean mLockRotateLocation;
    protected boolean mRotateLocked;
    protected int mOffsetBeforeRotation;
    protected PapyrusExamSection mExamSection;
    protected Timer mMediaSyncTimer;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    protected boolean mUsesTimePoints;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected boolean mExhaustsTimePoints;
    protected Date mUpdateDateForTimePoints;
    protected long mReadingDuration;
    protected Date mUpdateDateForReading;
    protected long mExamTime;
    protected Date mUpdateDateForExam;
    protected PapyrusTextSearcher mTextSearcher;

    protected boolean mViewAppeared;
    protected Delegate mDelegate;

    public void toggleCurrentPageBookmark() {
        if (hasBookmarkInVisiblePages()) {
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        } else {
            // The book view's current page is relative to its first page, so the offset is added
            // to get a book-wide page index.
            int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
            long location = mBook.getLocationOfPageAtIndex(pageIndex);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBook.setBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);
            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }

    public void unfreeze() {
        if (mMessageView != null) {
            // Removal is deferred 100 ms. The null check applies only when the call is made.
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                public void run() {
                    mMessageView.removeFromSuperview();
                }
            });
        }
    }

    protected void updateContentsButtons() {
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    protected void updateExamBar() {
        String statusText = null;

        // Times are in milliseconds. With a limit the bar counts down, clamped at zero. A limit of
        // 5,400,000 with 1,234,000 used leaves 4,166 s, shown as "01:09:26". Without a limit,
        // elapsed time is shown. mExamSection must be non-null here.
        if (mExamSection.getLimitTime() > 0) {
            long remainingTime = mExamSection.getLimitTime() - mExamTime;
            remainingTime = Math.max(remainingTime, 0);
            int hour = (int) (remainingTime / 1000) / 3600;
            int minute = (int) (remainingTime / 1000 % 3600) / 60;
            int second = (int) (remainingTime / 1000 % 60);
            statusText = String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."),
                    hour, minute, second);
        } else {
            long elapsedTime = mExamTime;
            int hour = (int) (elapsedTime / 1000) / 3600;
            int minute = (int) (elapsedTime / 1000 % 3600) / 60;
            int second = (int) (elapsedTime / 1000 % 60);
            statusText = String.format(BKResources.getLocalizedString(AppResourceIds.string.label_elapse_time, "%02d:%02d:%02d가 경과되었습니다."),
                    hour, minute, second);
        }

        mExamBar.setText(statusText);
    }

    protected void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(objectView.getObject().getLocation());

        // Objects marked hides-when-exam are hidden only while their own exam is in progress and
        // are shown again for any other or no exam.
        if (examScore != null && objectView.boolValueForProperty("hides-when-exam", false)) {
            if (mExamSection != null && mExamSection.getIdentifier().equals(examScore.getIdentifier())) {
                objectView.setHidden(true);
            } else {
                objectView.setHidden(false);
            }
        }

        if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
            // Answers stay hidden until the exam containing the object has been scored.
            if (examScore != null) {
                inputControl.setAnswerVisible(examScore.isScored());
            }
        }
    }

    /**
     * Adds the wall-clock time since the last update and moves the anchor forward, so repeated
     * calls never count the same interval twice. mUpdateDateForExam must already be set.
     */
    protected void updateExamTime() {
        Date now = new Date();
        long duration = now.getTime() - mUpdateDateForExam.getTime();
        mExamTime += duration;
        mUpdateDateForExam = now;
    }

    protected void updateHistoryBackButton() {
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    protected void updateMediaSyncBlock() {
        PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();
        long time = mAudioBar.getCurrentTime();

        // Re-evaluate when the syncher's block differs from the one last handled, when the audio
        // time has left the current block, or when there is no current block at all.
        if (currentBlock != mCurrentSyncBlock
                || (currentBlock != null && (!currentBlock.containsTime(time)))
                || currentBlock == null) {

            // Re-seek the syncher to the audio time. It uses the last block's media name unless a
            // current block other than the last one exists, in which case that block's media is
            // kept.
            if (currentBlock == null || !currentBlock.containsTime(time)) {
                String mediaName = mMediaSyncher.getLastBlock().getMediaName();
                if (currentBlock != null && currentBlock != mMediaSyncher.getLastBlock()) {
                    mediaName = currentBlock.getMediaName();
                }
                mMediaSyncher.setTimeForMediaName(time, mediaName);
                currentBlock = mMediaSyncher.getCurrentBlock();
            }
            // Clear the old highlight only when the block actually changed, so a block that still
            // matches keeps its highlight.
            if (currentBlock != mCurrentSyncBlock) {
                clearHighlightOnCurrentSyncBlock();
            }
            if (currentBlock != null) {
                long syncLocation = mBook.getLocationForStyle(currentBlock.getIdentifier());
                // 2147483646 marks a style without a location
                if (syncLocation != 2147483646L
                        && !isLocationVisible(syncLocation)) {
                    // With auto page turn the book follows the audio and rotation keeps this
                    // location. Without it, playback and the sync timer stop instead of leaving
                    // the text behind.
                    if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                        setLocation(syncLocation, true);
                        highlightOnMediaSyncBlock(currentBlock);
                        mLockRotateLocation = true;
                    } else {
                        stopMediaSyncTimer();
                        mAudioBar.stop();
                    }
                } else {
                    highlightOnMediaSyncBlock(currentBlock);
                }
            }

            // Recorded even when null, so the next tick compares against what was really handled.
            mCurrentSyncBlock = currentBlock;
        }
    }

    protected void updateVisibleObjects() {
        updateObjectsInPage(mLastPageIndex);
        // Two-sided books show a facing page, which is refreshed too unless the current page is
        // the last one.
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void updateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (Iterator iterator = BKArrayList.safeArray(pageView.getObjects()).iterator(); iterator.hasNext();) {
                PapyrusObject pageObject = (PapyrusObject) iterator.next();
                PapyrusObjectView objectView = (PapyrusObjectView) pageObject.getView();
                if (objectView != null) {
                    objectView.updateStatus();
                    updateStatusForObjectView(objectView);
                    updateExamStatusForObjectView(objectView);
                }
            }
        }
    }

    protected void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton) objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");

            // Both action and type are compared directly, so buttons reaching here must carry both
            // properties. A play button is enabled only for audio files that exist, and other play
            // types are left untouched.
            if (action.equals("play")) {
                String fileName = button.valueForProperty("filename");
                if (type.equals("audio")) {
                    button.setEnabled(existsAudioFileNamed(fileName));
                }
                return;
            }

            // A clip button appears selected while a clip mark exists for its section.
            if (type.equals("clip")) {
                String section = button.valueForProperty("section");
                if (section != null) {
                    button.setSelected(mBook.getClipMarkForIdentifier(section) != null);
                }
            }
            return;
        }

        // Sections are not updated as a whole. Each child object view gets the same status and
        // exam updates as a page object.
        if (objectView instanceof PapyrusSectionView) {
            ((PapyrusSectionView) objectView).performBlockOnObjects(new RunBlock() {
                public void run(Object object) {
                    PapyrusObjectView childView = (PapyrusObjectView) ((PapyrusObject) object).getView();
                    if (childView != null) {
                        childView.updateStatus();
                        updateStatusForObjectView(childView);
                        updateExamStatusForObjectView(childView);
                    }
                }
            });
        }
    }

    /**
     * Same accumulate-and-reset pattern as the exam timer. mUpdateDateForTimePoints must already
     * be set.
     */
    protected void updateTimePointsToConsume() {
        Date now = new Date();
        long duration = now.getTime() - mUpdateDateForTimePoints.getTime();
        mTimePointsToConsume += duration;
        mUpdateDateForTimePoints = now;
    }

    protected void updatePointsBarForTimePoints() {
        // Remaining milliseconds are clamped at zero and must fit in an int, about 596 hours. For
        // example, 3,725,000 ms shows "01:02:05".
        int duration = (int) Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        int hour = duration / (60 * 60 * 1000);
        int minute = (duration % (60 * 60 * 1000)) / (60 * 1000);
        int second = (duration % (60 * 1000)) / 1000;
        String statusText = String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."),
                hour, minute, second);
        mPointsBar.setText(statusText);
    }

    protected void verifyTimePoints() {
        // Only when points have run out. The controller is dismissed once the alert is answered,
        // not before.
        if (mExhaustsTimePoints) {
            alertMessageWithHandler(
                    BKResources.getLocalizedString(AppResourceIds.string.msg_book_017, "잔여 포인트가 남아있지 않습니다."),
                    new RunBlock() {
                        public void run(Object result) {
                            dismissViewController(true);
                        }
                    });
        }
    }

    /**
     * Same accumulate-and-reset pattern. mUpdateDateForReading must already be set.
     */
    protected void updateReadingDuration() {
        Date now = new Date();
        long duration = now.getTime() - mUpdateDateForReading.getTime();
        mReadingDuration += duration;
        mUpdateDateForReading = now;
    }

    @Override
    protected void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // Paired with the flag added in viewWillAppear.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }

        // Covering this controller with another one pauses time points but keeps the reading
        // session. Only dismissal ends it.
        if (isBeingDismissed()) {
            stopReading();
        }
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        String theme = getThemeInBookSettings();

        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setBookmarkAnimation(getBookmarkAnimation());
        mBookView.setTheme(getThemeForBookView());
        // Starts without a turn effect so the initial layout does not animate.
        mBookView.setTurnEffect(BKBookView.BKPageTurnEffect.NONE);

        String episodeName = mBook.isStandaloneEpisode() ? mEpisode : null;
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(episodeName));
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
        mTitleBar.setTheme(theme);

        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);
        mPointsBar.setTheme(theme);
        mExamBar.setTheme(theme);

        // A non-rotatable book is always locked. Otherwise the saved lock setting decides. This
        // must be settled before configureOrientation.
        mRotateLocked = !mBook.isRotatable();
        if (!mRotateLocked) {
            mRotateLocked = isRotateLocked();
        }

        configureOrientation();

        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        // Exactly one of the lock and unlock buttons is visible, matching mRotateLocked.
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mToolbar.setTheme(theme);

        mVideoBar.setAlpha(0);
        mAudioBar.setAlpha(0);
        mVideoBar.setTheme(theme);
        mAudioBar.setTheme(theme);

        mSettingsView.reloadData();
        mSettingsView.setTheme(theme);

        mBrightnessMask.setEnabled(false);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());

        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mContentsView.setDelegate(this);
        // Overlay panels are added to the root view fully transparent and are revealed later.
        mContentsView.setAlpha(0);
        mContentsView.setTheme(theme);
        BKView.addView(getView(), mContentsView);

        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);
        mThumbnailsView.setDelegate(this);
        mThumbnailsView.setAlpha(0);
        mThumbnailsView.setTheme(theme);
        BKView.addView(getView(), mThumbnailsView);

        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);
        mMarksView.setDelegate(this);
        mMarksView.setAlpha(0);
        mMarksView.setTheme(theme);
        BKView.addView(getView(), mMarksView);

        mSearchView.setTheme(theme);

        // the turn effect is applied only after the first layout has settled
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            public void run() {
                mBookView.setTurnEffect(getTurnEffectForBookView());
            }
        });

        updateContentsButtons();
        updateHistoryBackButton();

        // Point counting starts only after the view is built, and the points bar is shown only
        // when points are in use.
        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }

        // Only a paused exam is resumed here, and its bar is shown only then.
        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }

        addAudioObserver();
    }

    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();

        // Mirrors viewDidLoad. The exam is paused rather than ended so it can resume on the next
        // load.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }

        if (mExamSection != null) {
            pauseExam();
        }

        if (mMediaSyncTimer != null) {
            stopMediaSyncTimer();
        }

        if (mAudioBar.isPlaying()) {
            mAudioBar.stop();
        }

        if (mVideoBar.isPlaying()) {
            mVideoBar.stop();
        }

        if (mTextSearcher.isSearching()) {
            mTextSearcher.cancelSearching();
        }
        // Cleared so a finished or cancelled search cannot call back into an unloaded controller.
        mTextSearcher.setDelegate(null);

        deactivateScheduledObjects();

        // Paired with addAudioObserver in viewDidLoad.
        removeAudioObserver();
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Visible objects are cached before rotating and moving to the saved location, and purged
        // only after both, so objects that stay visible are not rebuilt.
        cacheVisibleObjects();

        rotateToInterfaceOrientation(getInterfaceOrientation());

        // 2147483646 marks an unset location
        if (mLastLocation != 2147483646L) {
            setLocation(mLastLocation, false);
        }

        purgeCachedObjects();

        hideAllUserInterfaceElementsAnimated(false);

        mBookView.setBookmarkVisible(false, false);

        // Reading starts and the start action fires only on the first appearance. The flag is set
        // after, so later appearances, for example after a covering controller closes, skip both.
        if (!mViewAppeared) {
            startReading();
            performActionWhenStartReading();
        }

        mViewAppeared = true;
    }

    @Override
    protected void willRotateToInterfaceOrientation(BKInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);

        mBookView.hideFootnoteAnimated(true);
        mBookView.setFrozen(false, true);
        mBookView.setBookmarkVisible(false, false);

        cacheVisibleObjects();

        // A same-orientation notification does nothing beyond hiding the footnote, unfreezing and
        // hiding the bookmark.
        if (toInterfaceOrientation != getInterfaceOrientation()) {
            // 2147483646 marks that no offset has been saved yet
            if (mOffsetBeforeRotation == 2147483646) {
                mOffsetBeforeRotation = (int) getCurrentLocation();
            }

            // Tells later layout to keep the saved location rather than the one the new page
            // geometry produces.
            mLockRotateLocation = true;
            rotateToInterfaceOrientation(toInterfaceOrientation);
        }
    }

}
