package net.jalsavo.papyrus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Controller for a book-reading screen. It owns the book view and every bar, panel and popup above
 * it, and it acts as their delegate or data source, so changes to reading position, settings and
 * media all pass through here.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource,
        PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate,
        BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.AudioSessionObserver {

    protected boolean mIgnoreLocation;

    protected OperationQueue mOperationQueue;
    protected ViewGroup mFullscreenView;

    protected PapyrusBook mBook;
    protected String mEpisode;
    protected Delegate mDelegate;
    protected PapyrusActionDispatcher mActionDispatcher;

    protected PapyrusBookView mBookView;
    protected BKView mBrightnessMask;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusBookViewMediaBar mVisibleMediaBar;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    protected PapyrusMessageView mMessageView;
    protected PapyrusShareView mShareView;
    protected PapyrusBookPopupView mPopupView;
    protected PapyrusHighlight mCurrentHighlight;

    protected PapyrusMemoView mMemoView;
    protected PapyrusSearchView mSearchView;
    protected ArrayList<Range> mSearchResults;
    protected ArrayList<Range> mVisibleSearchResults;
    protected String mDeferredKeyword;

    protected PapyrusTextSearcher mTextSearcher;

    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;

    protected PapyrusMediaSyncher mMediaSyncher;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    protected Timer mMediaSyncTimer;
    protected boolean mLockSyncLocation;

    protected long mBeginLocation;
    protected long mLastLocation;
    protected int mLastPageIndex;
    protected ArrayList<Long> mLocationHistory;
    protected long mLocationToUpdate;
    protected Range mPageRange;
    protected int mScrollThumbPage;
    protected boolean mMovePageWhileScrolling;
    protected String mSectionToPrompt;

    protected boolean mLockRotateLocation;
    protected boolean mRotateLocked;
    protected int mOffsetBeforeRotation;
    protected boolean mStatusBarVisible;
    protected boolean mViewAppeared;

    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;

    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected Timer mExamTimer;
    protected Date mUpdateDateForExam;

    protected long mReadingDuration;
    protected Timer mReadingTimer;
    protected Date mUpdateDateForReading;

    protected boolean mUsesTimePoints;
    protected boolean mExhaustsTimePoints;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected Timer mTimePointsTimer;
    protected Date mUpdateDateForTimePoints;

    /**
     * Uses the parameters stored by setInitialParams, then clears them so they are applied to one
     * controller only. With no stored parameters, no book is set up here.
     */
    public PapyrusBookViewController() {
        super();

        if (sInitialParams != null) {
            initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoreLocation);
            setDelegate(sInitialParams.delegate);
            sInitialParams = null;
        }
    }

    /**
     * Moves the reading step forward only when its stored position is behind the page start. The
     * new position is capped by the start of the following page, or the following spread when
     * two-sided, and by the step's own end. For example, a step at 100 with length 50 and a next
     * page at 130 gets position 130.
     */
    private void advanceReadingStepToPage(int index) {
        long currentLocation = mBook.getLocationOfPageAtIndex(index);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(currentLocation);

        if (readingStep != null && readingStep.getPosition() < currentLocation) {
            int nextIndex = mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
            long nextLocation = mBook.getLocationOfPageAtIndex(nextIndex);

            // Past the last page there is no next location, so the book's volume is the upper
            // bound.
            if (nextLocation == -1) {
                nextLocation = mBook.getVolume();
            }

            long position = readingStep.getLocation() + readingStep.getLength();
            position = Math.min(nextLocation, position);

            readingStep.setPosition(position);
            mBook.setReadingStepsAltered();
        }
    }

    /**
     * When animated, mShareView stays set until the fade finishes. Cancelling the selection and
     * suspending or resuming objects happen at once in both cases.
     */
    private void dismissShareViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mShareView.setAlpha(0);
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    mShareView.removeFromSuperview();
                    mShareView = null;
                }
            });
        }
        else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }

        mBookView.cancelSelection();
        suspendOrResumeVisibleObjects();
    }

    /**
     * Theme names not listed here fall back to WHITE. The settings theme must not be null.
     */
    private PapyrusBookView.PapyrusBookViewTheme getThemeForBookView() {
        String theme = getThemeInBookSettings();

        if (theme.equals("White")) {
            return PapyrusBookView.PapyrusBookViewTheme.WHITE;
        }
        else if (theme.equals("Sepia")) {
            return PapyrusBookView.PapyrusBookViewTheme.SEPIA;
        }
        else if (theme.equals("Gray")) {
            return PapyrusBookView.PapyrusBookViewTheme.GRAY;
        }
        else if (theme.equals("Paper")) {
            return PapyrusBookView.PapyrusBookViewTheme.PAPER;
        }
        else if (theme.equals("Night")) {
            return PapyrusBookView.PapyrusBookViewTheme.NIGHT;
        }
        else if (theme.equals("Comic")) {
            return PapyrusBookView.PapyrusBookViewTheme.COMIC;
        }
        else {
            return PapyrusBookView.PapyrusBookViewTheme.WHITE;
        }
    }

    private void jumpToAnchor(String anchor, int correction, boolean animated) {
        long location = mBook.getLocationForAnchorAtIndex(anchor, correction);
        jumpToLocation(location, animated);
    }

    /**
     * The popup is added fully transparent and fades in over 300 ms. It is activated only after
     * the fade completes.
     */
    private void presentPopupView(PapyrusBookPopupView popupView) {
        popupView.setFrame(BKView.getBounds(getRootView()));
        popupView.setDelegate(this);
        popupView.setAlpha(0);
        popupView.setOrientation(mBook.getOrientation());
        popupView.setTheme(getThemeInBookSettings());

        getRootView().addView(popupView);

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                popupView.setAlpha(1);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                popupView.activate();
            }
        });

        // Stored before the fade ends, so a theme change during the animation also reaches the
        // popup.
        mPopupView = popupView;

        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Holds the parameters until the next controller is constructed. A second call before then
     * replaces the first set.
     */
    public static void setInitialParams(PapyrusBook book, String episode, long location, boolean ignoreLocation, Delegate delegate) {
        InitialParams initialParams = new InitialParams();
        initialParams.book = book;
        initialParams.episode = episode;
        initialParams.location = location;
        initialParams.ignoreLocation = ignoreLocation;
        initialParams.delegate = delegate;

        sInitialParams = initialParams;
    }

    /**
     * Views that are already activated are resumed rather than activated again. Objects without a
     * view are skipped. updateObjectsInPage runs even when the page view is not loaded.
     */
    protected void activateObjectsInPage(int index) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(index);

        if (pageView != null) {
            ArrayList<PapyrusObject> objects = BKArrayList.safeArray(pageView.getObjects());

            for (PapyrusObject object : objects) {
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

                if (objectView != null) {
                    if (objectView.activated()) {
                        objectView.resume();
                    }
                    else {
                        objectView.activate();
                    }
                }
            }
        }

        updateObjectsInPage(index);
    }

    protected void activateVisibleObjects() {
        activateObjectsInPage(mLastPageIndex);

        // The facing page is included only in two-sided layout and only when it exists.
        if (mBook.isTwoSided() && ((mLastPageIndex + 1) < mBookView.getNumberOfPages())) {
            activateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void addAudioObserver() {
    }

    /**
     * Keeps the bar's x and size and places it directly below the title bar. It starts transparent
     * so it can be faded in later.
     */
    protected void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
        float x = mediaBar.getFrame().x;
        float y = mTitleBar.getBounds().height;
        float width = mediaBar.getBounds().width;
        float height = mediaBar.getBounds().height;

        mediaBar.setFrame(new Rect(x, y, width, height));
        mediaBar.setAlpha(0);
    }

    @Override
    public void audioSessionDidChangeFocusForReason(int reason) {
        // Permanent and transient focus loss both pause playback. The paused bar is then shown.
        // Other focus changes are ignored.
        if (reason == AudioManager.AUDIOFOCUS_LOSS || reason == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mAudioBar.isPlaying()) {
                mAudioBar.pause();
                setAudioBarVisible(true, true);
            }

            if (mVideoBar.isPlaying()) {
                mVideoBar.pause();
                setVideoBarVisible(true, true);
            }
        }
    }

    @Override
    public String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String prop, String style) {
        return mBook.getValueForProperty(prop, style);
    }

    @Override
    public void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView settingsView, boolean value) {
        PapyrusBookSettings.getSharedSettings().setAutoPageTurn(value);
    }

    @Override
    public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean value) {
        PapyrusBookSettings.getSharedSettings().setAutoSync(value);

        // The setting has an effect only for books that support autosync. Turning it off stops
        // both the sync timer and the audio.
        if (mBook.isAutosync()) {
            if (value) {
                syncMediaForCurrentPage();
            }
            else {
                stopMediaSyncTimer();
                mAudioBar.stop();
            }
        }
    }

    @Override
    public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float value) {
        PapyrusBookSettings.getSharedSettings().setBrightness(value);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
    }

    @Override
    public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView settingsView, float value) {
        PapyrusBookSettings.getSharedSettings().setFontScale(value);
    }

    @Override
    public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView settingsView, String theme) {
        PapyrusBookSettings.getSharedSettings().setTheme(theme);

        mTitleBar.setTheme(theme);
        mToolbar.setTheme(theme);
        mAudioBar.setTheme(theme);
        mVideoBar.setTheme(theme);
        mPointsBar.setTheme(theme);
        mSettingsView.setTheme(theme);
        mContentsView.setTheme(theme);
        mThumbnailsView.setTheme(theme);
        mMarksView.setTheme(theme);
        mSearchView.setTheme(theme);

        if (mPopupView != null) {
            mPopupView.setTheme(theme);
        }

        // Cached objects were drawn with the old theme, so they are dropped after the book view
        // changes theme.
        mBookView.setTheme(getThemeForBookView());
        purgeCachedObjects();
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
        PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
        mBookView.setTurnEffect(getTurnEffectForBookView());
        purgeCachedObjects();
    }

    @Override
    public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
        if (reloadsWhenChangeSettings()) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.info_adjusting, "조정 중...");

            freezeWithMessage(message);

            // Reload and unfreeze run later from a delayed block. Scheduled objects are
            // deactivated right away, before the reload.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    reloadBook();
                    unfreeze();
                }
            });

            deactivateScheduledObjects();
        }

        setSettingsViewVisible(false, true);
        setStatusBarVisible(false, true);
    }

    @Override
    public void bookViewAddOperation(PapyrusBookView bookView, Runnable operation) {
        mOperationQueue.addOperation(operation);
    }

    @Override
    public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Reuses a cached view of the same type that matches the object and removes it from the
        // cache. Removing during the loop is fine because the method returns immediately. Returns
        // null when nothing matches.
        for (PapyrusObject obj : mObjectCache) {
            String type1 = obj.getType();
            String type2 = object.getType();

            if (type1.equals(type2)) {
                PapyrusObjectView objectView = (PapyrusObjectView) obj.getView();

                if (objectView != null && objectView.isEqualToObject(object))  {
                    objectView.replaceObject(object);
                    mObjectCache.remove(obj);
                    return objectView;
                }
            }
        }

        return null;
    }

    @Override
    public void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        mDelegate.bookViewControllerDidSaveMark(this, highlight);
    }

    @Override
    public void bookViewDidBeginSelection(PapyrusBookView bookView) {
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
    }

    @Override
    public void bookViewDidClickBookmarkView(PapyrusBookView bookView) {
        toggleCurrentPageBookmark();
    }

    @Override
    public void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidCopyText(PapyrusBookView bookView, String text) {
        if (!mBook.isCopyable()) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_008, "복사가 허용되지 않는 도서입니다.");
            alertMessage(message);
            return;
        }

        final int MAX_LENGTH = 400;

        // Longer text is cut to 400 characters and "..." is appended. A 1000-character selection
        // becomes 403 characters.
        if (text.length() > MAX_LENGTH) {
            String truncated = text.substring(0, MAX_LENGTH);
            text = String.format("%s...", truncated);
        }

        ClipboardManager clipboard = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void bookViewDidEndAnimation(BKBookView bookView) {
    }

    @Override
    public void bookViewDidEndDragging(BKBookView bookView) {
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidEndSelection(PapyrusBookView bookView) {
    }

    @Override
    public void bookViewDidFireAction(PapyrusBookView bookView, String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        performAction(action, actionDispatcher, params);
    }

    @Override
    public void bookViewDidLoadPageAtIndex(BKBookView bookView, int index) {
    }

    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int index, boolean animated) {
        // index counts from the book view's first page. For example, first page 10 and index 3
        // give page 13.
        int pageIndex = mBookView.getFirstPage() + index;

        // A blocked move shows prompt 1003 and returns before any location or page state changes.
        if (!canAdvanceReadingStepToPage(pageIndex)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_006, "학습한 내용이 아닙니다.");
            String alert = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
            String label = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");

            promptMessageWithNumber(1003, alert, message, null, label, null);
            return;
        }

        if (pageIndex != mLastPageIndex) {
            deactivateScheduledObjects();
        }

        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        long selectionLocation = mBeginLocation;

        // The recorded location is never earlier than mBeginLocation.
        location = Math.max(location, selectionLocation);
        mLastLocation = location;
        mLastPageIndex = pageIndex;

        if (mLastLocation != 2147483646L) {
            mBook.setRecentLocationForEpisode(mLastLocation, null);

            if (mEpisode != null) {
                String episode = mEpisode;
                long baseLocation = getLocationForEpisode(episode);
                long lastLocation = baseLocation + getVolumeForEpisode(episode);

                // Clamps the episode's recent location to its range. With base 1000 and volume
                // 500, a location of 1700 is stored as 1500 and 800 is stored as 1000.
                lastLocation = Math.min(lastLocation, Math.max(baseLocation, mLastLocation));
                mBook.setRecentLocationForEpisode(lastLocation, episode);
            }
        }

        // Reaching the last page overrides the location recorded above with the final location,
        // one below the volume. Preview books skip this. The episode branch also skips episodes
        // with volume 0.
        if (!mBook.getType().equals("preview") && mBookView.reachesLastPage()) {
            if (mEpisode != null) {
                long maxLocation = getVolumeForEpisode(mEpisode);
                if (maxLocation > 0) {
                    mBook.setRecentLocationForEpisode(maxLocation - 1, mEpisode);
                }
            }
            else {
                long maxLocation = mBook.getVolume();
                mBook.setRecentLocationForEpisode(maxLocation - 1, null);
            }
        }

        activateVisibleObjects();
        scheduleToDeactivateVisibleObjects();

        advanceReadingStepToPage(mLastPageIndex);
        reloadVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(index);
        updateContentsButtons();
        mToolbar.updatePageInfo();
        fixBookmarkVisibleAnimated(animated);

        // Time points and media sync are skipped when the move was caused by a rotation. Media
        // sync is also skipped when the sync lock is set.
        if (mUsesTimePoints && !mLockRotateLocation) {
            verifyTimePoints();
        }

        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()
                && !mLockSyncLocation && !mLockRotateLocation) {
            syncMediaForCurrentPage();
        }

        // A missing cover image is generated the first time page 0 is shown.
        if (pageIndex == 0 && !mBook.hasCoverImage()) {
            generateCoverImage();
        }

        startScheduledTimers();

        // The offset saved before rotation survives only rotation-driven moves. Any other move
        // resets it.
        if (!mLockRotateLocation) {
            mOffsetBeforeRotation = Integer.MAX_VALUE - 1;
        }

        // Both locks last for a single page move and are cleared here.
        mLockRotateLocation = false;
        mLockSyncLocation = false;

        mDelegate.bookViewControllerDidMoveToLocation(this, location);
    }

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
        didReachBeginOfFirstPage();
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
        didReachEndOfLastPage();
    }

    /**
     * Constructor arguments are passed through this static holder because the controller is
     * created with a no-argument constructor.
     */
    private static class InitialParams {
        public PapyrusBook book;
        public String episode;
        public long location;
        public boolean ignoreLocation;
        public Delegate delegate;
    }

    private static InitialParams sInitialParams;
}
