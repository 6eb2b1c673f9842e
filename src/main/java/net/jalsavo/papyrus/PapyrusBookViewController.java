/*
 * Runs a paged book reader screen. It owns a PapyrusBookView and the title bar, toolbar, media
 * bars, settings, contents, thumbnails, marks, search, memo, share and popup views around it, and
 * implements their delegate and data-source interfaces. Each page move reported by the book view
 * goes through bookViewDidMoveToPageAtIndex, which records the location, activates and schedules
 * the visible page objects, advances reading steps, syncs audio and informs the outer Delegate.
 * Reading, time-point, exam and media-sync timers post their ticks to the main looper and measure
 * elapsed time against stored Dates. setInitialParams (or initWithBook) must run before
 * viewDidLoad, and prompt numbers 1001–1012 tie each dialog to its branch in
 * didClickButtonAtIndex.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.EditText;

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
import android.view.MotionEvent;
import android.view.View;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.ImageUtils;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.payment.GoogleIabHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import android.graphics.drawable.BitmapDrawable;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.RunBlock;
import java.util.Locale;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.URLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.Iterator;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.venders.alpaco.AlpacoStore;

/**
 * Page indexes exist in two spaces: book-wide indexes from mBook and view-relative indexes from
 * mBookView. They differ by mBookView.getFirstPage(), which setBook, reloadBook and
 * rotateToInterfaceOrientation set from mPageRange.location. Callbacks from the book view add the
 * first page to get a book-wide index, and setCurrentPage subtracts it again. In two-sided books
 * the second page of a spread is handled only when it is below the page count.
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

    /**
     * When true, didUpdateLocationForEpisode never offers to jump to a newly received recent
     * location.
     */
    protected boolean mIgnoreLocation;

    /**
     * Receives the operations that the book view hands over through bookViewAddOperation. It is
     * created in initWithBook.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Returned to the book view as its full-screen container by getFullscreenViewForBookView.
     */
    protected ViewGroup mFullscreenView;

    protected PapyrusBook mBook;
    protected String mEpisode;
    /**
     * Outer owner of this screen. It is called without null checks on page moves, reading start
     * and stop, and many button paths, so it must be set through setDelegate or the initial params
     * before the view appears.
     */
    protected Delegate mDelegate;
    /**
     * Dispatcher of the most recent performAction call. showBalloonWithParams reads its rect, and
     * showExamScoreForIdentifier uses its view as the popup owner, so both depend on an action
     * having run first.
     */
    protected PapyrusActionDispatcher mActionDispatcher;

    protected PapyrusBookView mBookView;
    protected BKView mBrightnessMask;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    /**
     * Media bar most recently shown by setVisibleForMediaBar. setToolbarVisible attaches it below
     * the title bar and fades it with the toolbar. Hiding the bar does not clear this field.
     */
    protected PapyrusBookViewMediaBar mVisibleMediaBar;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    /**
     * Mode the marks view had when it was last dismissed. The marks button and the "marks" action
     * reopen the view in this mode. It starts as ALL.
     */
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    /**
     * Shown by freezeWithMessage and removed by unfreeze. Both do nothing while it is null.
     */
    protected PapyrusMessageView mMessageView;
    protected PapyrusShareView mShareView;
    protected PapyrusBookPopupView mPopupView;
    /**
     * Highlight waiting for the answer to prompt 1001 (memo deletion). It is cleared once the
     * deletion is confirmed.
     */
    protected PapyrusHighlight mCurrentHighlight;

    protected PapyrusMemoView mMemoView;
    protected PapyrusSearchView mSearchView;
    /**
     * Ranges found by the text searcher, in the order they arrive. A row index in the search view
     * is an index into this list.
     */
    protected ArrayList<Range> mSearchResults;
    /**
     * Subset of mSearchResults that meets the page or spread on screen. It is served to the book
     * view as its selection ranges and rebuilt by reloadVisibleSearchResults.
     */
    protected ArrayList<Range> mVisibleSearchResults;
    /**
     * Keyword to search for once the running search reports its cancellation. Null means nothing
     * is queued.
     */
    protected String mDeferredKeyword;

    protected PapyrusTextSearcher mTextSearcher;

    /**
     * Label bookkeeping: mTimersDict maps each timer label to a map whose "startDate" entry
     * startScheduledTimers stamps on every page move.
     */
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;

    /**
     * Built from the book's media sync blocks for the current episode. It is rebuilt in setBook
     * and whenever rotateToInterfaceOrientation changes the book orientation.
     */
    protected PapyrusMediaSyncher mMediaSyncher;
    /**
     * Sync block that was last handled or highlighted. It is compared by identity with the
     * syncher's current block to detect a change.
     */
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    /**
     * Non-null while the 100 ms sync polling runs. Callers test it before calling
     * stopMediaSyncTimer, which cancels it without a check.
     */
    protected Timer mMediaSyncTimer;
    /**
     * One-shot flag that makes the next page move skip auto sync. bookViewDidMoveToPageAtIndex
     * clears it at its end.
     */
    protected boolean mLockSyncLocation;

    /**
     * Start location of the current episode, or 0 without one. Locations recorded on a page move
     * are raised to at least this value.
     */
    protected long mBeginLocation;
    /**
     * Location of the last page reached. 2147483646 (Integer.MAX_VALUE - 1) is the unset value
     * that several checks skip.
     */
    protected long mLastLocation;
    /**
     * Book-wide index of the last page the book view reported. The visible-object helpers use it
     * and, in two-sided books, the index after it.
     */
    protected int mLastPageIndex;
    /**
     * Stack of earlier locations for the history back button. pushLocationToHistory never pushes
     * the same value twice in a row.
     */
    protected ArrayList<Long> mLocationHistory;
    /**
     * Location held while prompt 1002 asks whether to move there.
     */
    protected long mLocationToUpdate;
    /**
     * Book pages shown by the book view: location is the first book-wide page index and length is
     * the page count reported to the view.
     */
    protected Range mPageRange;
    /**
     * Page the slider points at when pages do not follow the slider live. It is applied when
     * dragging ends.
     */
    protected int mScrollThumbPage;
    /**
     * When true, slider drags turn pages immediately in skimming mode instead of waiting for the
     * drag to end.
     */
    protected boolean mMovePageWhileScrolling;
    /**
     * Exam section identifier waiting on prompt 1008 (start exam) or 1011 (reset after score).
     */
    protected String mSectionToPrompt;

    /**
     * Set when a rotation or an automatic sync page turn causes the next page move. That move then
     * skips the time-point check and auto sync and keeps mOffsetBeforeRotation. It is cleared at
     * the end of bookViewDidMoveToPageAtIndex.
     */
    protected boolean mLockRotateLocation;
    /**
     * shouldAutorotate returns the negation of this flag. It starts locked when the book is not
     * rotatable and otherwise follows the stored setting.
     */
    protected boolean mRotateLocked;
    /**
     * Location captured before a rotation and restored afterwards. It is stored as an int, and
     * 2147483646 means nothing is saved. Any page move not caused by rotation resets it.
     */
    protected int mOffsetBeforeRotation;
    /**
     * prefersStatusBarHidden returns the opposite of this flag. setStatusBarVisible keeps them in
     * step.
     */
    protected boolean mStatusBarVisible;
    /**
     * Makes viewWillAppear start reading and run the start action only on the first appearance.
     */
    protected boolean mViewAppeared;

    /**
     * Page objects kept across a reload or rotation so bookViewCreateViewForObject can hand their
     * views back instead of building new ones. purgeCachedObjects deactivates whatever is left.
     */
    protected ArrayList<PapyrusObject> mObjectCache;
    /**
     * Objects of pages that were on screen, waiting for the next page change.
     * deactivateScheduledObjects suspends those still inside a book view and keeps them listed,
     * and deactivates the rest.
     */
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;

    /**
     * The running exam. It is non-null between startExamForIdentifier or resumeExam and
     * stopCurrentExam. mExamTime is the elapsed exam time in milliseconds, and mUpdateDateForExam
     * is when time was last added.
     */
    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected Timer mExamTimer;
    protected Date mUpdateDateForExam;

    /**
     * Reading time in milliseconds not yet reported. handleReadingTimer reports it once it passes
     * one minute.
     */
    protected long mReadingDuration;
    protected Timer mReadingTimer;
    protected Date mUpdateDateForReading;

    /**
     * Time points are milliseconds of reading time. mAvailableTimePoints is the balance from the
     * delegate, mTimePointsToConsume is elapsed time not yet reported, and mExhaustsTimePoints is
     * set once the balance reaches zero.
     */
    protected boolean mUsesTimePoints;
    protected boolean mExhaustsTimePoints;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected Timer mTimePointsTimer;
    protected Date mUpdateDateForTimePoints;

    /**
     * A no-argument constructor cannot receive the book, so it reads the static params stored by
     * setInitialParams. It clears them afterwards, so a later controller cannot pick up the same
     * book.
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
     * If the page's location lies inside a reading step past its recorded position, moves that
     * position to the step's end, capped at the next page or spread. The cap is derived from
     * mLastPageIndex, which the only caller passes as index. Example: step at 100 with length 50,
     * position 120, next spread at 140 gives min(140, 150) = 140.
     */
    private void advanceReadingStepToPage(int index) {
        long currentLocation = mBook.getLocationOfPageAtIndex(index);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(currentLocation);

        if (readingStep != null && readingStep.getPosition() < currentLocation) {
            int nextIndex = mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
            long nextLocation = mBook.getLocationOfPageAtIndex(nextIndex);

            // -1 means there is no page at nextIndex, so the book's total volume serves as the
            // cap.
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
     * When animated, mShareView stays set until the 300 ms fade completes, and only then is it
     * removed and nulled.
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

        // The share view is opened from a text selection, so the selection is cancelled whichever
        // path runs.
        mBookView.cancelSelection();
        suspendOrResumeVisibleObjects();
    }

    /**
     * Maps the stored theme name to the book view theme. Any name not listed falls back to WHITE.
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

    /**
     * Resolves the anchor to a location, with correction passed as an index adjustment, and jumps
     * there through jumpToLocation, which also records history.
     */
    private void jumpToAnchor(String anchor, int correction, boolean animated) {
        long location = mBook.getLocationForAnchorAtIndex(anchor, correction);
        jumpToLocation(location, animated);
    }

    /**
     * The popup covers the root view and fades in from alpha 0 over 300 ms. It is activated only
     * when the fade completes. mPopupView is assigned right away, so back presses and theme or
     * rotation changes reach the popup while it is still fading in.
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

        mPopupView = popupView;

        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Must be called just before the controller is created. The constructor consumes these values
     * once and then clears them.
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
     * Resumes views that are already activated and activates the others, then refreshes every
     * object's status on that page.
     */
    protected void activateObjectsInPage(int index) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(index);

        if (pageView != null) {
            ArrayList<PapyrusObject> objects = (ArrayList<PapyrusObject>) BKArrayList.safeArray(pageView.getObjects());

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

    /**
     * The second page is handled only in two-sided books and only when it exists. The same rule is
     * used by the cache, schedule, suspend, resume, update and shuffle helpers.
     */
    protected void activateVisibleObjects() {
        activateObjectsInPage(mLastPageIndex);

        if (mBook.isTwoSided() && ((mLastPageIndex + 1) < mBookView.getNumberOfPages())) {
            activateObjectsInPage(mLastPageIndex + 1);
        }
    }

    /**
     * Empty hook called at the end of viewDidLoad. It is paired with removeAudioObserver in
     * viewDidUnload.
     */
    protected void addAudioObserver() {
    }

    /**
     * Places the bar directly below the title bar and makes it transparent, so setToolbarVisible
     * can fade it in with the toolbar. isMediaBarVisible requires y == 0, so a bar attached here
     * does not count as visible.
     */
    protected void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
        float x = mediaBar.getFrame().x;
        float y = mTitleBar.getBounds().height;
        float width = mediaBar.getBounds().width;
        float height = mediaBar.getBounds().height;

        mediaBar.setFrame(new Rect(x, y, width, height));
        mediaBar.setAlpha(0);
    }

    /**
     * On permanent or transient loss of audio focus, pauses whichever player is playing and shows
     * its bar. Other focus changes are ignored.
     */
    @Override
    public void audioSessionDidChangeFocusForReason(int reason) {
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

    /**
     * The setting is always stored, but it acts only when the book supports auto sync. Turning it
     * on syncs the current page at once. Turning it off stops the polling timer if it is running
     * and stops the audio.
     */
    @Override
    public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean value) {
        PapyrusBookSettings.getSharedSettings().setAutoSync(value);

        if (mBook.isAutosync()) {
            if (value) {
                syncMediaForCurrentPage();
            }
            else {
                if (mMediaSyncTimer != null) {
                    stopMediaSyncTimer();
                }
                mAudioBar.stop();
            }
        }
    }

    /**
     * The mask's alpha follows getAlphaForBrightnessMask. For example, brightness 0.4 gives (1 -
     * 0.4) * 0.5 = 0.3.
     */
    @Override
    public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float value) {
        PapyrusBookSettings.getSharedSettings().setBrightness(value);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
    }

    @Override
    public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView settingsView, float value) {
        PapyrusBookSettings.getSharedSettings().setFontScale(value);
    }

    /**
     * Pushes the theme name to every themed view and the mapped theme to the book view. Cached
     * object views are then dropped, so bookViewCreateViewForObject cannot hand back one that was
     * drawn under the old theme.
     */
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

        mBookView.setTheme(getThemeForBookView());
        purgeCachedObjects();
        suspendOrResumeVisibleObjects();
    }

    /**
     * The stored effect takes effect only when the book has no turn effect of its own (see
     * getTurnEffectForBookView). Cached objects are dropped as with a theme change.
     */
    @Override
    public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
        PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
        mBookView.setTurnEffect(getTurnEffectForBookView());
        purgeCachedObjects();
    }

    /**
     * The reload runs 10 ms later from a posted block, after the freeze message has been added.
     * deactivateScheduledObjects runs right away, before that reload. reloadsWhenChangeSettings
     * returns true here, so this path is always taken unless a subclass overrides it.
     */
    @Override
    public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
        if (reloadsWhenChangeSettings()) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.info_adjusting, "조정 중...");

            freezeWithMessage(message);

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

    /**
     * Work the book view wants run is queued on mOperationQueue.
     */
    @Override
    public void bookViewAddOperation(PapyrusBookView bookView, Runnable operation) {
        mOperationQueue.addOperation(operation);
    }

    /**
     * Scans the cache for an object of the same type whose view reports it equal to the new
     * object, then gives that view the new object and takes it out of the cache. The list is
     * changed inside the for-each loop only just before returning, so the iterator is never
     * advanced afterwards. Null tells the book view to build a fresh view.
     */
    @Override
    public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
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

    /**
     * The delegate always hears of the new highlight. The highlight is also sent to the main store
     * when a user is logged in there.
     */
    @Override
    public void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        mDelegate.bookViewControllerDidSaveMark(this, highlight);
        if (AlpacoStore.getMainStore().isLoggedIn()) {
            AlpacoStore.getMainStore().saveHighlight(highlight);
        }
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

    /**
     * Copying is refused with an alert for books that do not allow it. Longer text is cut to 400
     * characters plus "...", so a 1000-character selection becomes 403 characters on the
     * clipboard.
     */
    @Override
    public void bookViewDidCopyText(PapyrusBookView bookView, String text) {
        if (!mBook.isCopyable()) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_008, "복사가 허용되지 않는 도서입니다.");
            alertMessage(message);
            return;
        }

        final int MAX_LENGTH = 400;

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
        // index is view-relative, and adding the first page gives the book-wide index that the
        // book's location methods use.
        int pageIndex = mBookView.getFirstPage() + index;

        // A page locked by a reading step is refused with prompt 1003. Any answer to it moves back
        // to mLastPageIndex, and none of the state below is touched.
        if (!canAdvanceReadingStepToPage(pageIndex)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_006, "학습한 내용이 아닙니다.");
            String alert = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
            String label = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");

            promptMessageWithNumber(1003, alert, message, null, label, null);
            return;
        }

        // Objects scheduled on the page being left are deactivated or suspended only when the page
        // really changes.
        if (pageIndex != mLastPageIndex) {
            deactivateScheduledObjects();
        }

        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        long selectionLocation = mBeginLocation;

        // Raises the page location to the episode start. Example: page at 980 and episode starting
        // at 1000 records 1000.
        location = Math.max(location, selectionLocation);
        mLastLocation = location;
        mLastPageIndex = pageIndex;

        // The unset value 2147483646 is never stored as a recent location.
        if (mLastLocation != 2147483646L) {
            mBook.setRecentLocationForEpisode(mLastLocation, null);

            if (mEpisode != null) {
                String episode = mEpisode;
                long baseLocation = getLocationForEpisode(episode);
                long lastLocation = baseLocation + getVolumeForEpisode(episode);

                // Keeps the episode record between baseLocation and baseLocation +
                // getVolumeForEpisode. Example: base 1000 with mLastLocation 900 stores max(1000,
                // 900) = 1000.
                lastLocation = Math.min(lastLocation, Math.max(baseLocation, mLastLocation));
                mBook.setRecentLocationForEpisode(lastLocation, episode);
            }
        }

        // Reaching the last page of a non-preview book stores the last position, volume - 1 of the
        // episode or of the whole book. Reopening then lands at the end. The maxLocation > 0 check
        // keeps an empty episode from storing -1.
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

        // Objects now on screen are activated and then queued, so the next page change will
        // deactivate or suspend them.
        activateVisibleObjects();
        scheduleToDeactivateVisibleObjects();

        advanceReadingStepToPage(mLastPageIndex);
        reloadVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(index);
        updateContentsButtons();
        mToolbar.updatePageInfo();
        fixBookmarkVisibleAnimated(animated);

        // During a rotation the move is not a real page turn, so neither the time-point check nor
        // auto sync runs.
        if (mUsesTimePoints && !mLockRotateLocation) {
            verifyTimePoints();
        }

        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()
                && !mLockSyncLocation && !mLockRotateLocation) {
            syncMediaForCurrentPage();
        }

        // The first page is snapshotted as the cover image the first time it is reached without
        // one.
        if (pageIndex == 0 && !mBook.hasCoverImage()) {
            generateCoverImage();
        }

        startScheduledTimers();

        // Any move not caused by a rotation forgets the saved offset, so the next rotation
        // captures a fresh location.
        if (!mLockRotateLocation) {
            mOffsetBeforeRotation = Integer.MAX_VALUE - 1;
        }

        // Both locks last for one page move only.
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
     * Holder for the values passed from setInitialParams to the constructor.
     */
    private static class InitialParams {
        public PapyrusBook book;
        public String episode;
        public long location;
        public boolean ignoreLocation;
        public Delegate delegate;
    }

    private static InitialParams sInitialParams;

    @Override
    public void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
    }

    @Override
    public void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        hideAllUserInterfaceElementsAnimated(true);
        presentMemoViewWithHighlight(highlight);
    }

    @Override
    public void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text) {
        // Sharing is refused with an alert for books that forbid it.
        if (!mBook.isShareable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
            return;
        }

        hideAllUserInterfaceElementsAnimated(true);
        presentShareViewWithText(text);
    }

    @Override
    public void bookViewDidSearchText(PapyrusBookView bookView, String text, String category) {
        if (!mBook.isSearchable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_007, "검색이 불가능한 도서입니다."));
            return;
        }

        // The keyword sent to the search bar is cut to its first 20 characters.
        if (text.length() > 20) {
            text = text.substring(0, 20);
        }

        mSearchView.setCategory(category);
        mSearchView.getSearchBar().setKeyword(text);
        mSearchView.getSearchBar().search();

        // Opening search also shows the status bar and hides the toolbar and settings. If search
        // is already open, it only searches.
        if (!isSearchViewVisible()) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        }

        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, GestureRecognizer recognizer) {
        // A tap hides all chrome when any is shown (menus, media bars or footnote). Otherwise it
        // brings back the toolbar and status bar.
        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
        } else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }

        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidUnloadPageAtIndex(BKBookView bookView, int index) {
    }

    @Override
    public BKBookPageView bookViewGetEmptyPageViewForBookView(BKBookView bookView) {
        // A page view created with no reuse identifier, so it never goes back to the reuse pool.
        return new PapyrusPageView(this, null);
    }

    @Override
    public Range bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index) {
        // index counts only the ranges on the visible page(s), not all search results.
        return mVisibleSearchResults.get(index);
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int index) {
        // Reuses a pooled page view under the "PapyrusPageView" identifier and creates one when
        // the pool is empty.
        PapyrusPageView pageView = (PapyrusPageView)bookView.dequeueReuablePageViewWithIdentifier("PapyrusPageView");
        if (pageView == null) {
            pageView = new PapyrusPageView(this, "PapyrusPageView");
        }

        return pageView;
    }

    @Override
    public void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView) {
    }

    @Override
    public void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView) {
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.cancelSelection();
    }

    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event) {
        // Touches are blocked only while the contents view is fully opaque. During its fade the
        // book view still receives them.
        if (mContentsView.getAlpha() == 1.0f) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar toolbar) {
        // The location before the drag is pushed to history. Without live paging, the page chosen
        // on the slider is applied only now.
        pushLocationToHistory(mLastLocation);

        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(false);
        } else {
            setCurrentPage(mScrollThumbPage, false);
        }
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar toolbar, int index) {
        // In live mode every slider step turns the page. Otherwise the step is only remembered for
        // the end of the drag.
        int pageIndex = mBookView.getFirstPage() + index;

        if (mMovePageWhileScrolling) {
            setCurrentPage(pageIndex, false);
        } else {
            mScrollThumbPage = pageIndex;
        }
    }

    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar toolbar) {
        // Live mode enters skimming. Otherwise the current book-wide page is remembered in case
        // the drag ends where it started.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();

        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(true);
        } else {
            mScrollThumbPage = pageIndex;
        }

        setSettingsViewVisible(false, true);
        setSearchViewVisible(false, true);
    }

    @Override
    public ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar toolbar, int index) {
        // Episodes are numbered as if they had no cover page. Example: no episode, 11 pages with a
        // cover, index 5 gives "5/10 - 50%". Without a cover, index 0 gives "1/11 - 9%", because
        // the percentage is truncated by the int cast.
        boolean hasCoverPage;

        if (mEpisode != null) {
            hasCoverPage = false;
        } else {
            hasCoverPage = mBook.hasCover();
        }

        int numberOfPages = mBookView.getNumberOfPages();
        numberOfPages = hasCoverPage ? (numberOfPages - 1) : numberOfPages;
        int pageNumber = hasCoverPage ? index : (index + 1);

        // Format the string: page/totalPages - percentage%
        String title = mBook.getTitleForPageAtIndex(index);
        String subtitle = String.format("%d/%d - %d%%", pageNumber, numberOfPages, (int)(((float)pageNumber / numberOfPages) * 100.0f));

        // A cover book's page number 0 shows the localized cover label instead of a count.
        if (mBook.hasCover() && pageNumber == 0) {
            subtitle = BKResources.getLocalizedString(AppResourceIds.string.label_book_cover, "표지");
        }

        return BKArrayList.getArrayWithObjects(new String[]{title, subtitle});
    }

    @Override
    public void bookViewWillBeginAnimation(BKBookView bookView) {
        // Any programmatic page animation hides the chrome and the bookmark ribbon first.
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.setBookmarkVisible(false, true);
    }

    @Override
    public void bookViewWillBeginDragging(BKBookView bookView) {
        mBookView.setBookmarkVisible(false, true);
        mBookView.hideFootnoteAnimated(true);
    }

    /**
     * After toggling, the status bar and menus are hidden and the page objects are resumed.
     */
    public void bookmarkButtonPressed(View view) {
        toggleCurrentPageBookmark();

        // Hide status bar and menus
        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    /**
     * Cached objects are taken off the deactivation schedule, so deactivateScheduledObjects cannot
     * deactivate a view that is waiting to be reused.
     */
    protected void cacheObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            ArrayList<PapyrusObject> objects = pageView.getObjects();
            for (PapyrusObject object: BKArrayList.safeArray(objects)) {
                mObjectCache.add(object);

                // Remove object from deactivation schedule
                if (mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.remove(object);
                }
            }
        }
    }

    protected void cacheVisibleObjects() {
        cacheObjectsInPage(mLastPageIndex);

        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            cacheObjectsInPage(mLastPageIndex + 1);
        }
    }

    // A page that lies past the start of a reading step can only be reached
    // from the page (or spread) right before it.
    protected boolean canAdvanceReadingStepToPage(int pageIndex) {
        boolean canAdvance = false;

        long toLocation = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(toLocation);

        if (readingStep == null) {
            canAdvance = true;
        } else if (readingStep.getPosition() < toLocation) {
            // Example: a two-sided book at spread 4 may enter a locked page only when it is page
            // 6, so a jump from 4 to 10 is refused.
            canAdvance = (pageIndex == mLastPageIndex + (mBook.isTwoSided() ? 2 : 1));
        } else {
            canAdvance = true;
        }

        return canAdvance;
    }

    protected boolean canGoBackWithHistory() {
        // The history back button is enabled from this value (updateHistoryBackButton).
        return mLocationHistory.size() > 0;
    }

    protected boolean canMoveToNextContents() {
        long location = getLocationForNextContents();
        // Integer.MAX_VALUE - 1 is what the contents lookups return when no section qualifies.
        return location != Integer.MAX_VALUE - 1;
    }

    protected boolean canMoveToPrevContents() {
        long location = getLocationForPrevContents();
        return location != Integer.MAX_VALUE - 1;
    }

    protected boolean canUseTimePoints() {
        // Time points apply only when the delegate reports the points type "time". Null means no
        // points.
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        boolean result = (pointsType != null) && pointsType.equals("time");
        return result;
    }

    protected void clearHighlightOnCurrentSyncBlock() {
        if (mCurrentSyncBlock != null) {
            // Removes the highlight-color property that highlightOnMediaSyncBlock set. The content
            // is redrawn even when there was no block.
            mBook.removeProperty("highlight-color", mCurrentSyncBlock.getIdentifier());
        }

        mBookView.redrawContent();
    }

    public void closeSearchButtonPressed(View view) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    protected void consumeTimePoints() {
        // The delegate is told first, then the balance drops with a floor of zero. Example: 30000
        // available with 45000 pending leaves 0, and the pending count restarts at 0.
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume);
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        mTimePointsToConsume = 0;
    }

    public void contentsButtonPressed(View view) {
        presentContentsView();
    }

    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView) {
        dismissContentsViewAnimated(true);
    }

    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location) {
        // When the jump is refused, the contents view stays open. The toolbar is hidden with
        // animation only on tablets.
        boolean contentsMoved = jumpToLocation(location, false);
        if (contentsMoved) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissContentsViewAnimated(true);
        }
    }

    protected void deactivateScheduledObjects() {
        // Deactivate objects scheduled for deactivation.
        ArrayList<PapyrusObject> unsuspended = new ArrayList<>();

        // Views still inside a book view are suspended and stay scheduled for the next pass. Views
        // already detached are deactivated and dropped from the list.
        for (PapyrusObject object: mObjectsToDeactivate) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (PapyrusBookView.getBookViewForDescendant(objectView) != null) {
                    unsuspended.add(object);
                    objectView.suspend();
                } else {
                    objectView.deactivate();
                }
            }
        }

        mObjectsToDeactivate.clear();
        mObjectsToDeactivate.addAll(unsuspended);
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        // Routes each numbered prompt. In each prompt with a confirming choice, buttonIndex 1 is
        // that choice. For 1005 and 1006, index 2 closes the book. For 1003, any answer returns to
        // the last allowed page.
        if (tag == 1001) {
            if (buttonIndex == 1) {
                // Confirmed memo deletion (1001): the highlight is removed from the book,
                // highlights and memo buttons are redrawn, and the memo view closes.
                mBook.removeMark(mCurrentHighlight);
                mBookView.redrawHighlights();
                mBookView.reloadMemoButtons();
                mBookView.cancelSelection();
                dismissMemoViewAnimated(true);
                mCurrentHighlight = null;
            }
        } else if (tag == 1002) {
            if (buttonIndex == 1) {
                // 1002: the current place is saved in history before jumping to the updated recent
                // location.
                pushLocationToHistory(mLastLocation);
                setLocation(mLocationToUpdate, true);
            }
        } else if (tag == 1003) {
            setCurrentPage(mLastPageIndex, true);
        } else if (tag == 1004) {
            // 1004 (preview purchase): time points are settled before the purchase request leaves
            // this screen.
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, mBook.getIdentifier());
            }
        } else if (tag == 1005) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
            } else if (buttonIndex == 2) {
                dismissViewController(true);
            }
        } else if (tag == 1006) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
            } else if (buttonIndex == 2) {
                dismissViewController(true);
            }
        } else if (tag == 1007) {
            if (buttonIndex == 1) {
                dismissViewController(true);
            }
        } else if (tag == 1008) {
            // 1008 (start exam): the pending section is cleared whichever button was pressed.
            if (buttonIndex == 1) {
                startExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            } else {
                mSectionToPrompt = null;
            }
        } else if (tag == 1009) {
            // 1009 (time limit reached) and 1010 (score request) both score and then end the
            // running exam.
            if (buttonIndex == 1) {
                scoreCurrentExam();
                stopCurrentExam();
            }
        } else if (tag == 1010) {
            if (buttonIndex == 1) {
                scoreCurrentExam();
                stopCurrentExam();
            }
        } else if (tag == 1011) {
            // 1011 (score shown): the second button resets that section's exam.
            if (buttonIndex == 1) {
                resetExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            }
        } else if (tag == 1012) {
            // 1012 (stop exam): the running exam is reset and then stopped without scoring.
            if (buttonIndex == 1) {
                resetExamForIdentifier(mExamSection.getIdentifier());
                stopCurrentExam();
            }
        }
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();

        // Entering the background settles the time points and pauses a running exam. Pausing saves
        // the exam's status in the book.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }

        if (mExamSection != null) {
            pauseExam();
        }
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();

        // Returning restarts time points and resumes an exam whose status is saved in the book.
        if (mUsesTimePoints) {
            startUsingTimePoints();
        }

        if (hasPausedExam()) {
            resumeExam();
        }
    }

    protected void didReachBeginOfFirstPage() {
        // Preview books or books with no previous item only show an alert. Otherwise the delegate
        // decides between prompt 1005 and opening the previous item directly.
        if (mBook.getType().equals("preview") || !mDelegate.hasPrevItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_011, "첫 페이지입니다.");
            alertMessage(message);
        } else if (mDelegate.shouldPromptPrevItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_010, "첫 페이지입니다. 이전 편을 보시겠습니까?");
            promptMessageWithNumber(1005,
                    BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(AppResourceIds.string.label_open_prev_item, "이전 편 보기"),
                    BKResources.getLocalizedString(AppResourceIds.string.label_close_book, "나가기"),
                    null);
        } else {
            if (mUsesTimePoints) {
                stopUsingTimePoints();
            }
            mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
        }
    }

    protected void didReachEndOfLastPage() {
        // Preview books or books with no next item ask whether to leave (1007). Otherwise the
        // delegate decides between prompt 1006 and opening the next item directly.
        if (mBook.getType().equals("preview") || !mDelegate.hasNextItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_013, "마지막 페이지입니다. 그만 읽으시겠습니까?");
            promptMessageWithNumber(1007,
                    BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(AppResourceIds.string.label_close_book, "나가기"),
                    null);
        } else if (mDelegate.shouldPromptNextItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_012, "마지막 페이지입니다. 다음 편을 보시겠습니까?");
            promptMessageWithNumber(1006,
                    BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(AppResourceIds.string.label_open_next_item, "다음 편 보기"),
                    BKResources.getLocalizedString(AppResourceIds.string.label_close_book, "나가기"),
                    null);
        } else {
            if (mUsesTimePoints) {
                stopUsingTimePoints();
            }
            mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
        }
    }

    @Override
    protected void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        // Remove all reusable page views from the book view.
        mBookView.flushReusablePageViews();
    }

    @Override
    protected void didRotateFromInterfaceOrientation(BKInterfaceOrientation fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        // Set the location again after rotation.
        if (mOffsetBeforeRotation != Integer.MAX_VALUE - 1) {
            // The location saved in willRotateToInterfaceOrientation is restored. Objects cached
            // for the rotation that were not reused are then purged.
            setLocation(mOffsetBeforeRotation, false);
        }

        // Fix bookmark visibility.
        fixBookmarkVisibleAnimated(true);

        // Purge cached objects
        purgeCachedObjects();
    }

    public void didUpdateLocationForEpisode(long location, String episode) {
        // Prompts (1002) to jump to a newly received recent location, unless mIgnoreLocation is
        // set or the page already matches the current one. The episode argument is not used.
        int pageIndex = mBook.getPageIndexForLocation(location);
        if (!mIgnoreLocation && pageIndex != mBookView.getCurrentPage()) {
            mLocationToUpdate = location;
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_003, "최근에 읽던 페이지로 이동하시겠습니까?");
            promptMessageWithNumber(1002, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), message, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
        }
    }

    public void didUpdateMarks(ArrayList<PapyrusMark> marks) {
        // The marks list is reloaded only while it is fully shown. Highlights, memo buttons and
        // the bookmark ribbon are always refreshed.
        if (mMarksView.getAlpha() == 1.0f) {
            mMarksView.reloadMarks();
        }

        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true);
    }

    public void didUpdatePoints() {
        // A positive new balance restarts the elapsed clock and clears the exhausted flag, so
        // handleTimePointsTimer counts again.
        if (mUsesTimePoints) {
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
            if (mAvailableTimePoints > 0) {
                mUpdateDateForTimePoints = new Date();
                mExhaustsTimePoints = false;
            }
        }
    }

    public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> steps) {
    }

    public void dismissContentsViewAnimated(boolean animated) {
        // The view only fades to alpha 0 and stays attached. Alpha is what
        // bookViewShouldReceiveTouch and handleBackPressed test.
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mContentsView.setAlpha(0.0f);
                }
            });
        }
        else {
            mContentsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void dismissMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mMarksView.setAlpha(0.0f);
                }
            });
        }
        else {
            mMarksView.setAlpha(0.0f);
        }

        // The mode is saved so the next marks button press reopens the same list.
        mLastMarksMode = mMarksView.getViewMode();
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void dismissMemoViewAnimated(boolean animated) {
        // The target frame keeps the content view's x and size and moves it down to y = the memo
        // view's height, just below the bottom edge. The memo view is removed and nulled when the
        // slide completes.
        final float x = BKView.getFrame(mMemoView.getContentView()).x;
        final float y = mMemoView.getBounds().height;
        final float w = BKView.getBounds(mMemoView.getContentView()).width;
        final float h = BKView.getBounds(mMemoView.getContentView()).height;

        if (animated) {
            BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            BKView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));
                        }
                    },
                    new BKAnimator.AnimationHandler() {
                        @Override
                        public void onComplete() {
                            mMemoView.removeFromSuperview();
                            mMemoView = null;
                        }
                    }
            );
        }

        mMemoView.resignFirstResponder();
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    protected void dismissPopupViewAnimated(boolean animated) {
        // The popup is kept in a final local because mPopupView is nulled right away. The animated
        // path deactivates it only after the 300 ms fade.
        final PapyrusBookPopupView popupView = mPopupView;

        if (animated) {
            BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            popupView.setAlpha(0.0f);
                        }
                    },
                    new BKAnimator.AnimationHandler() {
                        @Override
                        public void onComplete() {
                            popupView.deactivate();
                            popupView.removeFromSuperview();
                        }
                    }
            );
        }
        else {
            popupView.removeFromSuperview();
        }

        mPopupView = null;
        setStatusBarVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    public void dismissThumbnailsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mThumbnailsView.setAlpha(0.0f);
                }
            });
        }
        else {
            mThumbnailsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    protected boolean existsAudioFileNamed(String fileName) {
        // A recording in the book's "Records" data folder counts first, with the extension
        // replaced by m4a: a name "intro.mp3" is looked up as "intro.m4a". Otherwise the file must
        // be a resource in "Audios".
        String path = BKString.getStringByAppendingPathExtension(BKString.getStringByDeletingPathExtension(mBook.getResourceLoader().getDataPathWithName(fileName, "Records")), "m4a");
        if (BKFileManager.fileExistsAtPath(path)) {
            return true;
        }

        return mBook.getResourceLoader().getResourcePathWithName(fileName, "Audios") != null;
    }

    public void fixBookmarkVisibleAnimated(boolean animated) {
        // The bookmark ribbon shows when either visible page carries a bookmark.
        boolean bookmarkVisible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(bookmarkVisible, animated);
    }

    public void freezeWithMessage(String message) {
        if (mMessageView != null) {
            mMessageView.setMessage(message);
            mMessageView.setFrame(BKView.getBounds(this.getRootView()));
            this.getRootView().addView(mMessageView);
        }
    }

    // Generating Cover Image

    protected void generateCoverImage() {
        // The first page view, if loaded, is rendered to an image and stored as the cover at scale
        // 1.0.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);
        if (pageView != null) {
            mBook.setCoverImage(new PapyrusImage(ImageUtils.getImageWithView(pageView), 1.0f));
        }
    }

    protected float getAlphaForBrightnessMask() {
        // Full brightness gives no mask, and zero brightness gives the maximum alpha of 0.5.
        return (1.0f - PapyrusBookSettings.getSharedSettings().getBrightness()) * 0.5f;
    }

    @Override
    public int getAvailableInterfaceOrientations() {
        // Builds the orientation bit mask from what the book supports. Upside-down portrait is
        // added only on tablets, and a null book yields 0.
        int interfaceOrientations = 0;

        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.PORTRAIT)) {
            interfaceOrientations |= BKInterfaceOrientationMaskPortrait;
            if (BaseKit.isTablet()) {
                interfaceOrientations |= BKInterfaceOrientationMaskPortraitUpsideDown;
            }
        }

        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.LANDSCAPE)) {
            interfaceOrientations |= BKInterfaceOrientationMaskLandscapeAll;
        }

        return interfaceOrientations;
    }

    protected int getBackPageInHistory() {
        // Peeks at the newest history entry without removing it. An empty history returns the
        // Integer.MAX_VALUE - 1 sentinel.
        if (mLocationHistory.size() == 0) {
            return Integer.MAX_VALUE - 1;
        }

        Number location = (Number)BKArrayList.getLastObject(mLocationHistory);
        return mBook.getPageIndexForLocation(location.longValue());
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    protected PapyrusBook.Orientation getBookOrientationForInterfaceOrientation(BKInterfaceOrientation interfaceOrientation) {
        return BKInterfaceOrientation.isLandscape(interfaceOrientation) ? PapyrusBook.Orientation.LANDSCAPE : PapyrusBook.Orientation.PORTRAIT;
    }

    public PapyrusBookView getBookView() {
        return mBookView;
    }

    public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
        PapyrusBookView.PapyrusBookmarkAnimation bookmarkAnimation = PapyrusBookView.PapyrusBookmarkAnimation.NONE;
        // Reads the bookmark animation from the app settings path. Anything other than "Sliding"
        // or "Dissolve", including no value, means NONE.
        String animation = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");

        if (animation != null) {
            if (animation.equals("Sliding")) {
                bookmarkAnimation = PapyrusBookView.PapyrusBookmarkAnimation.SLIDING;
            }
            else if (animation.equals("Dissolve")) {
                bookmarkAnimation = PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE;
            }
        }

        return bookmarkAnimation;
    }

    @Override
    public float getBrightnessForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return PapyrusBookSettings.getSharedSettings().getBrightness();
    }

    public long getCurrentLocation() {
        // Location of the first page on screen, computed from the view-relative current page plus
        // the first page.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    @Override
    public int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar toolbar) {
        return mBookView.getCurrentPage();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getEpisode() {
        return mEpisode;
    }

    protected HashMap<String, Object> getExamStatus() {
        // Map saved under the book's "exam" key. resumeExam reads its "section" and "time" entries
        // back.
        HashMap<String, Object> status = new HashMap<String, Object>();
        status.put("section", mExamSection.getIdentifier());
        status.put("time", mExamTime);
        return status;
    }

    protected float getFontScaleForBook() {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getFontScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getFontSizeForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return mBook.getFontSize();
    }

    @Override
    public ViewGroup getFullscreenViewForBookView(PapyrusBookView bookView) {
        return mFullscreenView;
    }

    protected long getIntervalForReadingDuration() {
        // Reading time is reported to the delegate in chunks of just over this one-minute
        // interval.
        return 60 * 1000L;
    }

    protected long getIntervalToConsumeTimePoints() {
        // Time points are reported in chunks of one minute, or of the remaining balance when that
        // is smaller.
        return 60 * 1000L;
    }

    protected long getLocationForEpisode(String episodeIdentifier) {
        // No episode, or an unknown one, gives location 0.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        return episodeSection != null ? episodeSection.getLocation() : 0;
    }

    protected long getLocationForNextContents() {
        // Walks the TOC in order and stops at the first section beyond the recent location. If
        // that section lies outside the current episode, the sentinel is returned without looking
        // further.
        PapyrusEpisodeSection episodeSection = (mEpisode != null ? mBook.getEpisodeSectionForIdentifier(mEpisode) : null);
        long location = mBook.getRecentLocationForEpisode(mEpisode);

        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
            if (tocSection.getLocation() > location) {
                if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                    return tocSection.getLocation();
                }
                else {
                    return Integer.MAX_VALUE - 1;
                }
            }
        }

        return Integer.MAX_VALUE - 1;
    }

    protected long getLocationForPrevContents() {
        // Mirror of getLocationForNextContents: walks the TOC from its end and stops at the first
        // section before the recent location.
        PapyrusEpisodeSection episodeSection = (mEpisode != null ? mBook.getEpisodeSectionForIdentifier(mEpisode) : null);
        long location = mBook.getRecentLocationForEpisode(mEpisode);

        for (int i = mBook.getNumberOfTocSections(); i > 0; i--) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i - 1);
            if (tocSection.getLocation() < location) {
                if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                    return tocSection.getLocation();
                }
                else {
                    return Integer.MAX_VALUE - 1;
                }
            }
        }

        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getNumberOfPagesInBookView(BKBookView bookView) {
        // The book view's page count is the length of mPageRange, not the whole book.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar toolbar) {
        return mBookView.getNumberOfPages();
    }

    @Override
    public int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView) {
        return mSearchResults.size();
    }

    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        return mVisibleSearchResults.size();
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return mBook.isTwoSided() ? 2 : 1;
    }

    protected Range getPageRangeForEpisode(String episodeIdentifier) {
        // Spans the episode's pages from its start to its end location. In two-sided books an odd
        // start is moved back to the even page of its spread. Example: pages 7 to 12 become
        // Range(6, 7). Without an episode the range covers every page.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null) ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        if (episodeSection != null) {
            int startIndex = mBook.getPageIndexForLocation(episodeSection.getLocation());
            int endIndex = mBook.getPageIndexForLocation(episodeSection.getLocation() + episodeSection.getLength());
            if (mBook.isTwoSided() && (startIndex % 2) == 1) {
                startIndex--;
            }
            return new Range(startIndex, endIndex - startIndex + 1);
        }
        else {
            return new Range(0, mBook.getNumberOfPages());
        }
    }

    @Override
    protected BKStatusBarStyle getPreferredStatusBarStyle() {
        String theme = getThemeInBookSettings();
        if (theme != null) {
            return PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme);
        }
        return BKStatusBarStyle.LightContent;
    }

    protected HashMap<String, String> getTemplateVariablesForExamScore(PapyrusExamScore examScore) {
        // Values substituted into the score SBML template when showExamScoreForIdentifier shows a
        // score page.
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("TOTAL_POINTS", Integer.toString(examScore.getTotalPoints()));
        variables.put("TOTAL_SCORE", Integer.toString(examScore.getTotalScore()));
        return variables;
    }

    @Override
    public String getThemeForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return getThemeInBookSettings();
    }

    protected String getThemeInBookSettings() {
        return PapyrusBookSettings.getSharedSettings().getTheme();
    }

    protected String getTitleForEpisode(String episodeIdentifier) {
        // Uses the episode's own title when it has one, and the book title otherwise.
        PapyrusEpisodeSection episode = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);

        if (episode != null && episode.getTitle() != null) {
            return episode.getTitle();
        }

        return mBook.getTitle();
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        if (mBook.getTurnEffect() != null) {
            return mBook.getTurnEffect();
        }
        else {
            return PapyrusBookSettings.getSharedSettings().getTurnEffect();
        }
    }

    protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        // The book's own effect overrides the user setting. Names are matched ignoring case, and
        // any other name gives SCROLL.
        String styleName = PapyrusBookSettings.getSharedSettings().getTurnEffect();

        if (mBook.getTurnEffect() != null) {
            styleName = mBook.getTurnEffect();
        }

        if (styleName.equalsIgnoreCase("Slide")) {
            return BKBookView.BKPageTurnEffect.SLIDE;
        }
        else if (styleName.equalsIgnoreCase("Curl")) {
            return BKBookView.BKPageTurnEffect.CURL;
        }
        else if (styleName.equalsIgnoreCase("Dissolve")) {
            return BKBookView.BKPageTurnEffect.DISSOLVE;
        }
        else if (styleName.equalsIgnoreCase("None")) {
            return BKBookView.BKPageTurnEffect.NONE;
        }
        else if (styleName.equalsIgnoreCase("Scroll")) {
            return BKBookView.BKPageTurnEffect.SCROLL;
        }

        return BKBookView.BKPageTurnEffect.SCROLL;
    }

    protected long getVolumeForEpisode(String episodeIdentifier) {
        // End location (start + length) of the episode, or the whole book's volume without one.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        return episodeSection != null ? episodeSection.getLocation() + episodeSection.getLength() : mBook.getVolume();
    }

    @Override
    protected String getXmlName() {
        // Picks the tablet or phone layout resource.
        return BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone";
    }

    protected void goBackWithHistory() {
        // Pops the newest location and moves there without animation, without pushing the current
        // place. The back button is enabled only while history is non-empty.
        Number lastLocation = (Number) BKArrayList.getLastObject(mLocationHistory);
        BKArrayList.removeLastObject(mLocationHistory);
        setLocation(lastLocation.longValue(), false);
        updateHistoryBackButton();

    }

    protected void handleExamTimer() {
        // Runs every 500 ms. It adds elapsed time, redraws the exam bar and, once a positive limit
        // has been passed, asks with prompt 1009 whether to score.
        updateExamTime();
        updateExamBar();
        if (mExamSection.getLimitTime() > 0 && mExamSection.getLimitTime() < mExamTime) {
            String message = BKResources.getLocalizedString(R.string.msg_exam_003, "시험 시간이 종료되었습니다. 채점을 하시겠습니까?");
            promptMessageWithNumber(1009, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
    }

    protected void handleMediaSyncTimer() {
        updateMediaSyncBlock();
    }

    protected void handleReadingTimer() {
        // Ticks every 500 ms. The duration is reported once it exceeds 60000 ms, about 60.5 s
        // after the last report, and processReadingDuration resets it.
        updateReadingDuration();
        if (mReadingDuration > getIntervalForReadingDuration()) {
            processReadingDuration();
        }
    }

    protected void handleTimePointsTimer() {
        // Consumes once the pending time passes the smaller of one minute and the balance.
        // Example: 90000 available consumes at 60000 pending. At 30000 left, 30500 pending passes
        // 30000, the balance drops to max(30000 - 30500, 0) = 0, the delegate hears of exhaustion
        // and counting stops.
        if (!mExhaustsTimePoints) {
            updateTimePointsToConsume();
            updatePointsBarForTimePoints();
            if (mTimePointsToConsume > Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints)) {
                consumeTimePoints();
                if (mAvailableTimePoints == 0) {
                    mDelegate.bookViewControllerDidExhaustPoints(this);
                    hideAllUserInterfaceElementsAnimated(true);
                    mExhaustsTimePoints = true;
                }
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // Back closes the topmost layer first: the book view's own handling, then contents, marks,
        // settings (not in story books), popup and menus. With the toolbar shown, back leaves the
        // book.
        if (mBookView.handleBackPressed()) {
            return true;
        }

        if (mContentsView.getAlpha() > 0) {
            dismissContentsViewAnimated(true);
            return true;
        }

        if (mMarksView.getAlpha() > 0) {
            dismissMarksViewAnimated(true);
            return true;
        }

        if (!mBook.isStory() && mSettingsView.getAlpha() > 0) {
            bookSettingsViewDidRequestToClose(mSettingsView);
            return true;
        }

        if (mPopupView != null) {
            dismissPopupViewAnimated(true);
            return true;
        }

        if (isAnyMenuViewVisible()) {
            if (isToolbarVisible()) {
                dismissViewController(true);
            } else {
                hideAllMenuViewsAnimated(true);
            }
            return true;
        }

        return super.handleBackPressed();
    }

    public boolean hasActiveUserInterfaceElements() {
        // The same check decides whether a tap hides chrome or shows the toolbar.
        if (isAnyMenuViewVisible()) {
            return true;
        }
        if (isAnyMediaBarVisible()) {
            return true;
        }
        if (mBookView.isFootnoteVisible()) {
            return true;
        }
        return false;
    }

    protected boolean hasBookmarkInVisiblePages() {
        // Checks the first visible page and, in two-sided books, the page after it.
        int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
        if (mBook.hasBookmarkInPageAtIndex(pageIndex)) {
            return true;
        }
        if (mBook.isTwoSided() && mBook.hasBookmarkInPageAtIndex(pageIndex + 1)) {
            return true;
        }
        return false;
    }

    protected boolean hasPausedExam() {
        // The "exam" key is saved both when an exam starts and when it pauses, and it is removed
        // by stopCurrentExam.
        return mBook.getDictionaryForKey("exam") != null;
    }

    protected boolean hasVisibleSearchResults() {
        // True as soon as one result meets the current page or, in two-sided layout, the page
        // after it.
        for (Range range: mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range)) {
                return true;
            }
            if (mBookView.isTwoSided() && mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages() && mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, range)) {
                return true;
            }
        }
        return false;
    }

    public void hideAllMediaBarsAnimated(boolean animated) {
        setAudioBarVisible(false, animated);
        setVideoBarVisible(false, animated);
    }

    public void hideAllMenuViewsAnimated(boolean animated) {
        setToolbarVisible(false, animated);
        setSettingsViewVisible(false, animated);
        setSearchViewVisible(false, animated);
    }

    /**
     * The footnote is always hidden without animation, whatever animated says.
     */
    public void hideAllUserInterfaceElementsAnimated(boolean animated) {
        setStatusBarVisible(false, animated);
        hideAllMenuViewsAnimated(animated);
        hideAllMediaBarsAnimated(animated);
        mBookView.hideFootnoteAnimated(false);
    }

    protected void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock block) {
        // Highlights the block with its "active-color" style property, or "#ddd" when it has none,
        // by writing it as the block's highlight-color.
        String activeColor = mBook.getValueForProperty("active-color", block.getIdentifier());
        if (activeColor == null) {
            activeColor = "#ddd";
        }
        mBook.setValueForProperty(activeColor, "highlight-color", block.getIdentifier());
        mBookView.redrawContent();
    }

    public void historyBackButtonPressed(View sender) {
        goBackWithHistory();
    }

    public void homeButtonPressed(View sender) {
        dismissViewController(true);
    }

    public void initWithBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        // Creates the collections and records the starting page. mBeginLocation and mPageRange are
        // filled later by rotateToInterfaceOrientation (from viewWillAppear), setBook or
        // reloadBook, so code reading them depends on one of those having run.
        mBook = book;
        mEpisode = episode;
        mOperationQueue = new OperationQueue();
        mDateLabels = new ArrayList<PapyrusLabel>();
        mDatesDict = new HashMap<PapyrusLabel, Date>();
        mTimerLabels = new ArrayList<PapyrusLabel>();
        mTimersDict = new HashMap<PapyrusLabel, HashMap<String, Object>>();
        mLastLocation = location;
        mLastPageIndex = mBook.getPageIndexForLocation(location);
        mIgnoreLocation = ignoreLocation;
        // 2147483646 is the no-offset-saved marker tested in didRotateFromInterfaceOrientation and
        // willRotateToInterfaceOrientation.
        mOffsetBeforeRotation = 2147483646;
        mLocationHistory = new ArrayList<Long>();
        mObjectCache = new ArrayList<PapyrusObject>();
        mObjectsToDeactivate = new ArrayList<PapyrusObject>();
        mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mTextSearcher = new PapyrusTextSearcher(mBook);
        mTextSearcher.setDelegate(this);
        mSearchResults = new ArrayList<Range>();
        mVisibleSearchResults = new ArrayList<Range>();
        mLastMarksMode = PapyrusMarksView.PapyrusMarksViewMode.ALL;
    }

    public boolean isAnyMediaBarVisible() {
        if (isAudioBarVisible()) {
            return true;
        }
        if (isVideoBarVisible()) {
            return true;
        }
        return false;
    }

    public boolean isAnyMenuViewVisible() {
        if (isToolbarVisible()) {
            return true;
        }
        if (isSettingsViewVisible()) {
            return true;
        }
        if (isSearchViewVisible()) {
            return true;
        }
        return false;
    }

    public boolean isAudioBarVisible() {
        return isMediaBarVisible(mAudioBar);
    }

    @Override
    public boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
    }

    @Override
    public boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoSync();
    }

    protected boolean isLocationVisible(long location) {
        // Converts the location to a view-relative page and, in two-sided layout, rounds it down
        // to the even page of its spread. Example: first page 10, location on page 15 gives 5,
        // then 4, which is visible when the current page is 4.
        int pageIndex = mBook.getPageIndexForLocation(location) - (int) mPageRange.location, viewIndex = mBook.isTwoSided() ? pageIndex - pageIndex % 2 : pageIndex;
        return (viewIndex == mBookView.getCurrentPage());
    }

    public boolean isMediaBarVisible(PapyrusBookViewMediaBar mediaBar) {
        // A bar counts as visible only when shown, attached and at y = 0. A bar attached below the
        // title bar or parked above the screen does not count.
        return !mediaBar.isHidden() && mediaBar.getParent() != null && mediaBar.getFrame().y == 0;
    }

    protected boolean isRotateLocked() {
        return PapyrusBookSettings.getSharedSettings().isRotateLocked();
    }

    protected boolean isScoredExamForIdentifier(String identifier) {
        return mBook.getExamScoreForIdentifier(identifier).isScored();
    }

    public boolean isSearchViewVisible() {
        // Visibility of these overlays means alpha exactly 1, so a view in the middle of a fade
        // counts as hidden.
        return mSearchView.getAlpha() == 1;
    }

    public boolean isSettingsViewVisible() {
        return mSettingsView.getAlpha() == 1;
    }

    protected boolean isStatusBarVisible() {
        return !isStatusBarHidden();
    }

    public boolean isThumbnailsViewVisible() {
        return mThumbnailsView.getAlpha() == 1;
    }

    protected boolean isToolbarVisible() {
        return mToolbar.getAlpha() == 1;
    }

    public boolean isVideoBarVisible() {
        return isMediaBarVisible(mVideoBar);
    }

    protected boolean jumpToLocation(long location, boolean directive) {
        // The sentinel marks a location that is not available. Preview books then offer the full
        // version (prompt 1004), and false leaves the caller's view open.
        if (location == 2147483646L) {
            if (mBook.getType().equals("preview")) {
                String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
                promptMessageWithNumber(1004, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null);
            }
            return false;
        }
        // The current place goes into history before the move; directive is the animation flag.
        pushLocationToHistory(mLastLocation);
        setLocation(location, directive);
        return true;
    }

    public void marksButtonPressed(View sender) {
        presentMarksViewWithViewMode(mLastMarksMode);
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {
        // A deleted highlight needs a redraw of highlights and memo buttons. Any other mark can
        // only change the bookmark ribbon.
        if (mark instanceof PapyrusHighlight) {
            mBookView.redrawHighlights();
            mBookView.reloadMemoButtons();
        }
        else {
            fixBookmarkVisibleAnimated(true);
        }
    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView marksView) {
        dismissMarksViewAnimated(true);
    }

    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location) {
        if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissMarksViewAnimated(true);
        }
    }

    @Override
    public void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksView.PapyrusMarksViewMode mode) {

    }

    @Override
    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean successfully) {
        // Only a successful end of the audio bar, while sync polling runs, advances to the next
        // sync block.
        if (mMediaSyncTimer != null && successfully && mediaBar == mAudioBar) {
            moveToNextMediaSyncBlock();
        }
    }

    @Override
    public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar) {
        // The bar slides back above the screen with animation.
        setVisibleForMediaBar(false, mediaBar, true);
    }

    @Override
    public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {

    }

    @Override
    public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {

    }

    @Override
    public void memoViewDidRequestToClose(PapyrusMemoView memoView) {
        PapyrusHighlight highlight = memoView.getHighlight();
        // A changed note is stored and the highlight is marked as changed locally. A highlight
        // created just for this memo is removed again if the note ended up empty.
        if (!highlight.getNoteText().equals(memoView.getNoteText())) {
            highlight.setNoteText(memoView.getNoteText());
            highlight.setSource("local");
            mBook.setMarksAltered();
        }
        if (mBookView.isHighlightingForMemo()) {
            if (highlight.getNoteText().length() == 0) {
                mBook.removeMark(highlight);
            }
            mBookView.setHighlightingForMemo(false);
        }
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        dismissMemoViewAnimated(true);
    }

    @Override
    public void memoViewDidRequestToDelete(PapyrusMemoView memoView) {
        // The highlight is kept in mCurrentHighlight until prompt 1001 is answered.
        mCurrentHighlight = memoView.getHighlight();
        String message = BKResources.getLocalizedString(R.string.msg_book_002, "메모를 삭제합니다.");
        promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_delete, "삭제"), null);
    }

    @Override
    public void memoViewDidRequestToShare(PapyrusMemoView memoView) {
        // Shares the highlighted book text combined with the memo's note text.
        String plainText = mBook.getTextInRange(memoView.getHighlight().getRange());
        presentShareViewWithText(mBookView.getShareTextForBookText(plainText, memoView.getNoteText()));
    }

    protected void moveToNextContents() {
        long location = getLocationForNextContents();
        // Does nothing when no next section is available. Otherwise it records history and moves
        // without animation.
        if (location != 2147483646L) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    protected void moveToNextMediaSyncBlock() {
        // A block with no media name is only waited out for its end time. It then advances, but
        // only if it is still the current block. With no block left, polling stops and the
        // end-of-book handling runs.
        mMediaSyncher.moveToNextBlock();
        if (mMediaSyncher.getCurrentBlock() != null) {
            final PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();
            if (currentBlock.getMediaName().length() == 0) {
                BaseKit.performBlockAfterDelay(currentBlock.getEndTime(), new Runnable() {
                    @Override
                    public void run() {
                        if (currentBlock == mMediaSyncher.getCurrentBlock()) {
                            moveToNextMediaSyncBlock();
                        }
                    }
                });
            }
            else {
                playAudioForMediaSyncBlock(mMediaSyncher.getCurrentBlock());
            }
        }
        else {
            stopMediaSyncTimer();
            didReachEndOfLastPage();
        }
    }

    public void moveToNextPage() {
        // Next means right in normal horizontal direction, left in reverse direction, and down in
        // vertical direction.
        if (!mBookView.isVerticalDirection()) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToLeftPageAnimated(true);
            }
            else {
                mBookView.moveToRightPageAnimated(true);
            }
        }
        else {
            mBookView.moveToLowerPageAnimated(true);
        }
    }

    protected void moveToPrevContents() {
        long location = getLocationForPrevContents();
        if (location != 2147483646L) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    public void moveToPrevPage() {
        if (!mBookView.isVerticalDirection()) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToRightPageAnimated(true);
            }
            else {
                mBookView.moveToLeftPageAnimated(true);
            }
        }
        else {
            mBookView.moveToUpperPageAnimated(true);
        }
    }

    public void nextButtonPressed(View sender) {
        // Time points are settled before the delegate opens the next item.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
    }

    public void nextContentsButtonPressed(View sender) {
        moveToNextContents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9001 is offered first to the in-app billing helper. Anything it does not handle
        // goes to the superclass.
        if (requestCode == 9001 && GoogleIabHelper.getInstance().handleActivityResult(resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window lay out under the system bars, so hiding the status bar does not resize
        // the book view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    protected void openURLAtPageView(Uri url, PapyrusPageView pageView) {
        PapyrusAppDelegate delegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        // "note:" URLs open a footnote on the owning page: dropping the five-character prefix
        // turns "note:fn3" into "fn3".
        if (url.getScheme() != null && url.getScheme().equals("note")) {
            String footnoteIdentifier = url.toString().substring(5, url.toString().length());
            if (footnoteIdentifier != null) {
                pageView.setFootnoteIdentifier(footnoteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true);
                suspendOrResumeVisibleObjects();
            }
            return;
        }
        if (url.getScheme() != null && url.getScheme().equals("anchor")) {
            // "anchor:" URLs drop the seven-character prefix and jump within the book with
            // animation. Any other URL goes to the app delegate.
            String anchor = url.toString().substring(7, url.toString().length());
            if (anchor != null) {
                jumpToAnchor(anchor, 0, true);
            }
            return;
        }
        delegate.openURL(url);
    }

    protected void pauseExam() {
        // Time is added before saving, so the saved status includes the last interval. The audio
        // and timer stop, and the status is written to the book.
        updateExamTime();
        stopExamAudio();
        stopExamTimer();
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.synchronize();
    }

    // Runs an action requested by book content; actions not handled here are passed on to the delegate.
    protected void performAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Stored so the balloon and exam-score popups opened later can use the dispatcher's rect
        // and view.
        mActionDispatcher = dispatcher;
        if (action.equals("link")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            Uri url = params.URLForProperty("url");
            if (url != null)
                openURLAtPageView(url, pageView);
        }
        else if (action.equals("page-turn")) {
            // Content-driven page turns happen only when auto page turn is enabled.
            PapyrusBookSettings bookSettings = PapyrusBookSettings.getSharedSettings();
            if (bookSettings.isAutoPageTurn())
                moveToNextPage();
        }
        else if (action.equals("exam")) {
            // The same prompt 1008 is used even when an exam is already running, with a different
            // message. Confirming starts the newly requested section.
            String examObjectId = params.valueForProperty("section", null);
            if (examObjectId != null) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_001, "시험을 시작하시겠습니까?");
                if (mExamSection != null)
                    message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
                promptMessageWithNumber(1008, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), message, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
                mSectionToPrompt = examObjectId;
            }
        }
        else if (action.equals("score")) {
            String examObjectId = params.valueForProperty("section", null);
            if (examObjectId != null) {
                // Score requests for the running section ask to end and score it (1010). An
                // already scored section shows its score, and anything else only alerts.
                if (mExamSection != null && mExamSection.getIdentifier().equals(examObjectId)) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
                    promptMessageWithNumber(1010, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), message, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
                }
                else if (isScoredExamForIdentifier(examObjectId)) {
                    showExamScoreForIdentifier(examObjectId);
                }
                else {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
                    alertMessage(message);
                }
            }
        }
        else if (action.equals("answer")) {
            String objectId = params.valueForProperty("object");
            // An object and a group can both be named and each is checked on its own. Views that
            // are not input controls count as correct, and each check shows its answers before the
            // right or wrong message.
            if (objectId != null) {
                boolean isCorrect = true;
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.setAnswerVisible(true);
                    if (inputControl.isWrongAnswer())
                        isCorrect = false;
                }
                if (isCorrect) {
                    String message = params.valueForProperty("message-when-right");
                    if (message != null)
                        alertMessage(message);
                }
                else {
                    String message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                        alertMessage(message);
                }
            }
            String groupId = params.valueForProperty("group");
            if (groupId != null) {
                boolean isAllCorrect = true;
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                for (PapyrusObjectView objectView : objectViews) {
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                        inputControl.setAnswerVisible(true);
                        if (inputControl.isWrongAnswer())
                            isAllCorrect = false;
                    }
                }
                if (isAllCorrect) {
                    String message = params.valueForProperty("message-when-right");
                    if (message != null)
                        alertMessage(message);
                }
                else {
                    String message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                        alertMessage(message);
                }
            }
        }
        else if (action.equals("reset")) {
            String objectId = params.valueForProperty("object");
            // Resetting by object takes priority over group. Stored input marks for that
            // identifier are removed as well.
            if (objectId != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView != null)
                    objectView.resetStateParams();
                PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(objectId);
                if (inputMark != null)
                    mBook.removeMark(inputMark);
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (PapyrusObjectView objectView : objectViews)
                        objectView.resetStateParams();
                    PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(groupId);
                    if (inputMark != null)
                        mBook.removeMark(inputMark);
                }
            }
        }
        else if (action.equals("clip")) {
            String sectionId = params.valueForProperty("section");
            // An existing clip is removed only when "toggle" is true. Otherwise the user is told
            // it is already clipped, and a new clip is added when none exists.
            if (sectionId != null) {
                PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(sectionId);
                if (clipMark != null) {
                    if (params.boolValueForProperty("toggle", false)) {
                        mBook.removeMark(clipMark);
                        updateVisibleObjects();
                        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_015, "스크랩이 제거되었습니다."));
                    }
                    else {
                        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_016, "이미 스크랩된 내용입니다."));
                    }
                }
                else {
                    mBook.clipSectionForIdentifier(sectionId);
                    updateVisibleObjects();
                    showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_014, "해당 내용이 스크랩되었습니다."));
                }
            }
        }
        else if (action.equals("play")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // media defaults to "audio". A "popup" target opens a player on the owning page, and
            // anything else uses the audio or video bar.
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    playAudioWithPopupViewForOwnerWithParams(pageView, params);
                else
                    playAudioWithParams(params);
            }
            else if (media.equals("video")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    playVideoWithPopupViewForOwnerWithParams(pageView, params);
                else
                    playVideoWithParams(params);
            }
        }
        else if (action.equals("record")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // Recording follows the same media and target rules as playback.
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    recordAudioWithPopupViewForOwnerWithParams(pageView, params);
                else
                    recordAudioWithParams(params);
            }
            else if (media.equals("video")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    recordVideoWithPopupViewForOwnerWithParams(pageView, params);
                else
                    recordVideoWithParams(params);
            }
        }
        else if (action.equals("sync")) {
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio"))
                syncAudioWithParams(params);
        }
        else if (action.equals("present")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // Only SBML with a "popup" target is presented. Other targets do nothing.
            String media = params.valueForProperty("media", "sbml");
            if (media.equals("sbml")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    presentSbmlPopupViewForOwnerWithParams(pageView, params);
            }
        }
        else if (action.equals("save")) {
            String media = params.valueForProperty("media", "image");
            if (media.equals("image"))
                saveImageWithParams(params);
        }
        else if (action.equals("contents")) {
            presentContentsView();
        }
        else if (action.equals("marks")) {
            presentMarksViewWithViewMode(mLastMarksMode);
        }
        else if (action.equals("balloon")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            showBalloonWithParams(params, pageView);
        }
        else if (action.equals("toggle")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.toggleState();
                }
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                            inputControl.toggleState();
                        }
                    }
                }
            }
        }
        else if (action.equals("property")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                HashMap<String,Object> properties = params.paramsForProperty("properties");
                if (objectView != null)
                    objectView.setProperties(properties);
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    HashMap<String,Object> properties = params.paramsForProperty("properties");
                    for (PapyrusObjectView objectView : objectViews)
                        objectView.setProperties(properties);
                }
            }
        }
        else if (action.equals("show")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                BKView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView != null) {
                    // With toggle set, a shown view is hidden. Every other case shows it.
                    if (params.boolValueForProperty("toggle", false) && !objectView.isHidden())
                        objectView.setHidden(true);
                    else
                        objectView.setHidden(false);
                }
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (BKView objectView : objectViews) {
                        if (params.boolValueForProperty("toggle", false) && !objectView.isHidden())
                            objectView.setHidden(true);
                        else
                            objectView.setHidden(false);
                    }
                }
                else {
                    // With no object or group, an SBML "popup" show opens the SBML as a popup. Its
                    // section defaults to the sbml identifier when none is given.
                    String objectType = params.valueForProperty("type", "__UNKNOWN__");
                    if (objectType.equals("sbml")) {
                        PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
                        String target = params.valueForProperty("target");
                        if (target != null && target.equals("popup")) {
                            String sbmlId = params.valueForProperty("sbml");
                            if (sbmlId != null) {
                                String sectionId = params.valueForProperty("section");
                                if (sectionId == null)
                                    params.setValueForProperty("section", sbmlId);
                            }
                            presentSbmlPopupViewForOwnerWithParams(pageView, params);
                        }
                    }
                }
            }
        }
        else if (action.equals("hide")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                BKView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView != null)
                    objectView.setHidden(true);
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (PapyrusObjectView objectView : objectViews)
                        objectView.setHidden(true);
                }
            }
        }
        else if (action.equals("purchase")) {
            // The item defaults to this book.
            String itemId = params.valueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, itemId);
        }
        else if (action.equals("share")) {
            // Maps the content's service keys to the names shareTextViaService accepts. Unknown
            // keys, or a missing message, share nothing.
            HashMap<String, String> shareTypes = new HashMap<String, String>();
            shareTypes.put("facebook", "Facebook");
            shareTypes.put("twitter", "Twitter");
            shareTypes.put("kakaotalk", "KakaoTalk");
            shareTypes.put("kakaostory", "KakaoStory");
            shareTypes.put("line", "Line");
            shareTypes.put("mail", "Mail");
            String serviceName = shareTypes.get(params.valueForProperty("service"));
            String text = params.valueForProperty("message");
            if (serviceName != null && text != null)
                shareTextViaService(text, serviceName);
        }
        else if (action.equals("alert")) {
            String message = params.valueForProperty("message");
            if (message != null)
                alertMessage(message);
        }
        else if (action.equals("toast")) {
            String message = params.valueForProperty("message");
            if (message != null)
                showMessage(message);
        }
        else {
            // Unhandled actions go to the delegate with the item defaulting to this book's
            // identifier.
            if (params.valueForProperty("item") == null)
                params.setValueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidFireAction(this, action, params);
        }
    }

    public void performActionForDataDict(HashMap<String, Object> dataDict) {
        // Wraps a data map as an action fired from the current page view with an empty rect. Maps
        // without an "action" are ignored.
        String action = BKHashMap.getStringForKey(dataDict, "action");
        if (action != null) {
            PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));
            performAction(action, dispatcher, params);
        }
    }

    protected void performActionWhenStartReading() {
        // The delegate may supply an action to run as reading starts at the current location.
        long location = getCurrentLocation();
        HashMap<String, Object> dataDict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, location);
        if (dataDict != null)
            performActionForDataDict(dataDict);
    }

    protected void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock mediaSyncBlock) {
        // Loads the whole media file and seeks to the block's begin time when it is positive.
        BKMediaTime mediaTime = BKMediaTime.getFullTime();
        mAudioBar.playAudioNamed(mediaSyncBlock.getMediaName(), mediaTime, mBook);
        if (mediaSyncBlock.getBeginTime() > 0)
            mAudioBar.setCurrentTime(mediaSyncBlock.getBeginTime());
    }

    protected void playAudioWithParams(PapyrusActionParams params) {
        // A filename takes priority over a url. Begin and end times apply to either, and the
        // chrome is hidden without animation before the audio bar slides in.
        String filename = params.valueForProperty("filename", null);
        if (filename != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioNamed(filename, time, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
            return;
        }
        Uri url = params.URLForProperty("url");
        if (url != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioWithURL(url, time);
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void playAudioWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        // The popup player gets the file, time window, script and script-visibility flag from the
        // params.
        PapyrusAudioPlayerView audioPlayerView = PapyrusAudioPlayerView.loadFromXmlWithOwner(pageView);
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        audioPlayerView.setFilename(params.valueForProperty("filename"));
        audioPlayerView.setTime(mediaTime);
        audioPlayerView.setScript(params.valueForProperty("script"));
        audioPlayerView.setAlwaysShowsScript(params.boolValueForProperty("always-shows-script", false));
        audioPlayerView.setTheme(getThemeInBookSettings());
        presentPopupView(audioPlayerView);
    }

    protected void playExamAudio() {
        // Playback starts at mExamTime, so resumed exam audio lines up with the elapsed exam time.
        // An end time of 0 is what this passes for the end.
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(mExamTime);
        mediaTime.setEndTime(0L);
        if (mExamSection.getAudio() != null)
            mAudioBar.playAudioNamed(mExamSection.getAudio(), mediaTime, mBook);
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        // A filename takes priority over a url, as in playAudioWithParams.
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            mVideoBar.playVideoNamed(filename, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
            return;
        }
        Uri url = params.URLForProperty("url");
        if (url != null) {
            mVideoBar.playVideoWithURL(url);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
        }
    }

    protected void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
    }

    public void pointsInfoButtonPressed(View button) {
        mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void popupViewDidRequestToClose(PapyrusBookPopupView popupView) {
        // The toolbar is hidden with animation only on tablets. Object statuses are refreshed
        // before the popup fades out.
        setToolbarVisible(false, BaseKit.isTablet());
        setStatusBarVisible(false, true);
        updateVisibleObjects();
        dismissPopupViewAnimated(true);
    }

    @Override
    protected boolean prefersStatusBarHidden() {
        // Kept in step with mStatusBarVisible by setStatusBarVisible.
        return !mStatusBarVisible;
    }

    public void presentContentsView() {
        // Reloaded and sized to the book view before fading in over 300 ms.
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
        // The mode is applied without animation before the fade, so the list opens already in that
        // mode.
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
        // A new memo view is built for each highlight. The share button is shown only for
        // shareable books.
        mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(highlight);
        mMemoView.setDelegate(this);
        mMemoView.getPreviewView().setText(mBook.getTextInRange(highlight.getRange()));
        mMemoView.getShareButton().setVisibility(mBook.isShareable() ? View.VISIBLE : View.INVISIBLE);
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

        // An empty note gets keyboard focus at once.
        if (highlight.getNoteText().length() == 0) {
            mMemoView.becomeFirstResponder();
        }
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    protected void presentSbmlPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        // The title is applied only when given. The section named in the params is loaded.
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
        // A fresh share view per request, starting transparent and fading in over 300 ms.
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
        // Reloaded before it fades in.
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
        // Time points are settled before the delegate opens the previous item.
        if (mUsesTimePoints)
            stopUsingTimePoints();
        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
    }

    public void prevContentsButtonPressed(View sender) {
        moveToPrevContents();
    }

    protected void processReadingDuration() {
        // Reports the accumulated milliseconds and starts the count again from zero.
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);
        mReadingDuration = 0;
    }

    protected void purgeCachedObjects() {
        // Every cached view is deactivated and the cache emptied, so none can be reused after
        // this.
        for (PapyrusObject object : mObjectCache) {
            if (object.getView() != null) {
                ((PapyrusObjectView)object.getView()).deactivate();
            }
        }
        mObjectCache.clear();
    }

    protected void pushLocationToHistory(long location) {
        // Skips a location equal to the newest entry: pushing 250 onto [100, 250] leaves it
        // unchanged.
        if (mLocationHistory.size() > 0 && mLocationHistory.get(mLocationHistory.size()-1) == location)
            return;
        mLocationHistory.add(location);
        updateHistoryBackButton();
    }

    protected void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
        // Parks the bar just above the top edge (y = -height) at full alpha, so the slide in
        // setVisibleForMediaBar moves it down to y = 0.
        float x = mediaBar.getFrame().x;
        float y = -mediaBar.getBounds().height;
        float w = mediaBar.getBounds().width;
        float h = mediaBar.getBounds().height;
        mediaBar.setFrame(new Rect(x, y, w, h));
        mediaBar.setAlpha(1.0f);
    }

    /**
     * Hook that does nothing here.
     */
    protected void recordAudioWithParams(PapyrusActionParams params) {
        /* nothing to do */
    }

    protected void recordAudioWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        // Configures the recorder popup from the params: file, time window, countdown, warning and
        // limit seconds (0 when absent).
        PapyrusAudioRecorderView popupView = PapyrusAudioRecorderView.loadFromXmlWithOwner(ownerView);

        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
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
        // Redraws the page at pageIndex and, in two-sided layout, the following page when it is
        // below the book's page count.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            pageView.redrawContent();
        }
        if (mBookView.isTwoSided()) {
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
        // The players are released after the superclass.
        super.release();
        mAudioBar.release();
        mVideoBar.release();
    }

    protected void reloadBook() {
        // Lays the book out again with the current settings. The episode start and page range are
        // then recomputed before the view reloads and returns to mLastLocation.
        mBook.reloadWithSettings();
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mEpisode);

        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int) mPageRange.location);

        mToolbar.setReverseDirection(mBook.isReverseDirection());

        mBookView.reloadData();
        setLocation(mLastLocation, false);
    }

    public void reloadVisibleSearchResults() {
        // The else-if adds a range at most once, even when it spans both pages of a spread.
        removeVisibleSearchResults();
        for (Range range : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range)) {
                mVisibleSearchResults.add(range);
            } else if (mBookView.isTwoSided() &&
                       mBookView.getCurrentPage()+1 < mBook.getNumberOfPages() &&
                       mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage()+1, range)) {
                mVisibleSearchResults.add(range);
            }
        }
    }

    protected boolean reloadsWhenChangeSettings() {
        // Hook that makes closing the settings reload the book.
        return true;
    }

    protected void removeAudioObserver() {
        /* nothing to do */
    }

    protected void removeBookmarksInVisiblePages() {
        // Removes bookmarks on the first visible page and, in two-sided layout, on the next page
        // when it exists.
        int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);
        if (mBook.isTwoSided()) {
            if (++pageIndex < mBook.getNumberOfPages()) {
                mBook.removeBookmarksInPageAtIndex(pageIndex);
            }
        }
    }

    protected void removeVisibleSearchResults() {
        mVisibleSearchResults.clear();
    }

    protected void resetExamForIdentifier(String identifier) {
        // Clears the section's input and question marks and its score, saves the book, and
        // refreshes the visible objects.
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        mBook.removeInputMarksForExamSection(examSection);
        mBook.removeQuestionMarksForExamSection(examSection);
        mBook.clearExamScoreForIdentifier(identifier);
        mBook.synchronize();

        updateVisibleObjects();
        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_exam_010, "\uc2dc\ud5d8 \ubb38\uc81c\uac00 \ucd08\uae30\ud654\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

    protected void resumeExam() {
        // The elapsed clock restarts now, so the time spent paused is not counted. Audio and the
        // timer resume from the saved time.
        HashMap exam = mBook.getDictionaryForKey("exam");
        String sectionIdentifier = BKHashMap.getStringForKey(exam, "section");
        mExamSection = mBook.getExamSectionForIdentifier(sectionIdentifier);
        mUpdateDateForExam = new Date();
        mExamTime = BKHashMap.getNumberForKey(exam, "time").intValue();
        playExamAudio();
        startExamTimer();
    }

    protected void resumeObjectsInPage(int pageIndex) {
        // Resumes every object view on the page, then refreshes their statuses.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (objectView != null) {
                    objectView.resume();
                }
            }
        }
        updateObjectsInPage(pageIndex);
    }

    protected void resumeVisibleObjects() {
        resumeObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex+1 < mBookView.getNumberOfPages()) {
            resumeObjectsInPage(mLastPageIndex+1);
        }
    }

    /**
     * Asks for the book's review and keeps it as the store's review form does: the text, the time
     * it was written and the source "local". The book saves it with its other data.
     */
    public void reviewButtonPressed(View sender) {
        final EditText textField = new EditText(this);
        // The stored text is read only after ensureReviewValid has run. Cancel leaves it
        // unchanged.
        mBook.ensureReviewValid();
        if (mBook.getReview() != null)
            textField.setText(mBook.getReview().getText());
        new AlertDialog.Builder(this)
                .setTitle(BKResources.getLocalizedString(R.string.label_review, "리뷰"))
                .setView(textField)
                .setNegativeButton(BKResources.getLocalizedString(R.string.label_cancel, "취소"), null)
                .setPositiveButton(BKResources.getLocalizedString(R.string.label_ok, "확인"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming replaces the stored text with a new object stamped now and
                        // marked "local".
                        PapyrusReview review = new PapyrusReview();
                        review.setText(textField.getText().toString());
                        review.setUpdatedDate(new Date());
                        review.setSource("local");
                        mBook.setReview(review);
                    }
                })
                .show();
    }

    public void rotateLockButtonPressed(View sender) {
        // The lock button is shown while rotation is locked, and pressing it unlocks. The button
        // states and the stored setting change before the orientation is reconfigured.
        mRotateLocked = false;
        mToolbar.getRotateLockButton().setHidden(true);
        mToolbar.getRotateUnlockButton().setHidden(false);

        PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();
        settings.setRotateLocked(false);

        configureOrientation();
    }

    protected void rotateToInterfaceOrientation(BKViewController.BKInterfaceOrientation interfaceOrientation) {
        // Only a real orientation change clears the sync highlight, switches the book and rebuilds
        // the syncher. The syncher then gets the audio bar's position for the current block's
        // media.
        PapyrusBook.Orientation newOrientation = getBookOrientationForInterfaceOrientation(interfaceOrientation);
        if (mBook.getOrientation() != newOrientation) {
            clearHighlightOnCurrentSyncBlock();
            mBook.setOrientation(newOrientation);
            mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
            if (mCurrentSyncBlock != null) {
                mMediaSyncher.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
            }
        }
        // The range uses the episode only for standalone episodes. Otherwise the whole book is
        // paged.
        mBeginLocation = getLocationForEpisode(mEpisode);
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

        // The reuse pool is flushed after the reload, so page views built for the old layout are
        // not handed out again.
        mBookView.reloadData();
        mBookView.flushReusablePageViews();
    }

    public void rotateUnlockButtonPressed(View sender) {
        // Mirror of rotateLockButtonPressed: locks rotation and swaps which button is shown.
        mRotateLocked = true;
        mToolbar.getRotateLockButton().setHidden(false);
        mToolbar.getRotateUnlockButton().setHidden(true);

        PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();
        settings.setRotateLocked(true);

        configureOrientation();
    }

    /**
     * Hook that does nothing here.
     */
    protected void saveImageToTarget(PapyrusImage image, String target) {
        /* nothing to do */
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
        // A filename loads the image from the book's resources. Otherwise a url is downloaded
        // under a freeze message. The loader's result is handed to the main thread, which
        // unfreezes and saves only a non-null image.
        String filename = params.valueForProperty("filename");
        String target = params.valueForProperty("target");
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
                        final PapyrusImage image = (bitmapDrawable != null) ? new PapyrusImage((BitmapDrawable)bitmapDrawable, 1.0f) : null;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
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
        // Objects held in the cache are not scheduled, so a cached view is never deactivated by
        // the next page change.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                if (!mObjectCache.contains(object)) {
                    mObjectsToDeactivate.add(object);
                }
            }
        }
    }

    protected void scheduleToDeactivateVisibleObjects() {
        scheduleToDeactivateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex+1 < mBookView.getNumberOfPages()) {
            scheduleToDeactivateObjectsInPage(mLastPageIndex+1);
        }
    }

    protected void scoreCurrentExam() {
        // Updates the score, collects the wrong questions, saves the book and shows the result.
        // Callers end the exam afterwards.
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();

        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    /**
     * 검색바에서 검색 키워드가 지워지면 호출된다.
     * @param searchBarView
     */
    @Override
    public void searchBarDidClearKeyword(BKSearchBarView searchBarView) {
        // A running search is cancelled and the deferred keyword dropped, so the cancellation does
        // not start a new search.
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
    }

    /**
     * 검색바에서 검색 키워드가 확정되면 호출된다.
     * @param searchBarView
     * @param keyword
     */
    @Override
    public void searchBarDidQueryKeyword(BKSearchBarView searchBarView, String keyword) {
        // The search runs in the category currently selected in the search view.
        searchKeyword(keyword, mSearchView.getCategory());
    }

    public void searchButtonPressed(View sender) {
        // 아직 열리지 않은 경우는 열고, 열린 경우는 닫는다.
        if (isSearchViewVisible() == false) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        } else {
            setSearchViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

    /**
     * 입력된 키워드를 검색한다.
     * @param keyword
     * @param category
     */
    protected void searchKeyword(String keyword, String category) {
        // Any category other than these four does nothing.
        if (category.equals("Book")) {
            searchKeywordInBook(keyword);
        } else if (category.equals("Dictionary")) {
            searchKeywordInDictionary(keyword);
        } else if (category.equals("Google")) {
            searchKeywordOnGoogle(keyword);
        } else if (category.equals("YouTube")) {
            searchKeywordOnYouTube(keyword);
        }
    }

    /**
     * 책에서 검색
     * @param keyword
     */
    protected void searchKeywordInBook(String keyword) {
        // While a search runs, the new keyword is deferred and the search cancelled.
        // textSearcherDidFinishSearching then starts the deferred one. An empty keyword only
        // clears the results.
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = keyword;
            mTextSearcher.cancelSearching();
        } else {
            // 기존에 저장된 검색 결과를 제거한다.
            mSearchResults.clear();
            mSearchView.getResultList().reloadData();
            if (keyword.length() > 0) {
                mTextSearcher.searchText(keyword);
                // The keyword is also saved to the main store when a user is logged in there.
                if (AlpacoStore.getMainStore().isLoggedIn()) {
                    AlpacoStore.getMainStore().saveSearchKeyword(keyword);
                }
            }
        }
    }

    /**
     * 사전에서 검색
     * @param keyword
     */
    protected void searchKeywordInDictionary(String keyword) {
        // Requires a network. The keyword is URL-encoded, and a default locale language of "ja"
        // chooses a different dictionary site from every other language.
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String urlString = "";
        if (Locale.getDefault().getLanguage().equals("ja")) {
            urlString = String.format("https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic", BKString.URLEncodedString(keyword));
        } else {
            urlString = String.format("https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s", BKString.URLEncodedString(keyword));
        }
        Uri URL = URLUtils.getURLWithString(urlString);
        if (URL != null) {
            mSearchView.getWebView().loadUrl(URL.toString());
        }
    }

    /**
     * 구글에서 검색
     * @param keyword
     */
    protected void searchKeywordOnGoogle(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        // hl gets the language code of the default locale, e.g. "en".
        String language = Locale.getDefault().getLanguage();
        // Loads Google results in the search view's web view.
        String urlString = String.format("https://www.google.com/search?hl=%s&q=%s", language, BKString.URLEncodedString(keyword));
        Uri URL = URLUtils.getURLWithString(urlString);
        if (URL != null) {
            mSearchView.getWebView().loadUrl(URL.toString());
        }
    }

    /**
     * 유투브에서 검색
     * @param keyword
     */
    protected void searchKeywordOnYouTube(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        // Loads YouTube results in the search view's web view.
        String urlString = String.format("https://www.youtube.com/results?search_query=%s", BKString.URLEncodedString(keyword));
        Uri URL = URLUtils.getURLWithString(urlString);
        if (URL != null) {
            mSearchView.getWebView().loadUrl(URL.toString());
        }
    }

    @Override
    public void searchViewDidRequestToClose(PapyrusSearchView searchView) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    /**
     * 검색 목록에서 하나를 선택한 경우
     * @param searchView
     * @param index
     */
    @Override
    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        Range range = mSearchResults.get(index);
        pushLocationToHistory(mLastLocation);
        setLocation(range.location, false);
        // setCurrentPage does nothing when the target is the page already on screen, so no move
        // callback would refresh the results. This branch refreshes and redraws them directly.
        int pageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();
        if (pageIndex == mBookView.getCurrentPage()) {
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
        }
        hideAllUserInterfaceElementsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void searchViewDidTabForCategory(PapyrusSearchView searchView, String category) {
        // Re-runs the current keyword in the tapped category.
        String keyword = searchView.getSearchBar().getKeyword();
        searchKeyword(keyword, category);
    }

    /**
     * 검색 목록에 표시될 셀
     * @param searchView
     * @param index
     * @return
     */
    @Override
    public View searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        // 목록 셀을 생성한다.
        PapyrusSearchResultTableViewCell cell = (PapyrusSearchResultTableViewCell)mSearchView.getResultList().getResultTable().dequeueReusableCellWithIdentifier("PapyrusSearchResultTableViewCell");
        // Reuses a pooled cell when there is one. The cell shows the book text at the result's
        // location.
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }
        Range range = mSearchResults.get(index);
        cell.setBook(mBook);
        cell.setLocation((int)range.location);
        cell.setTheme(getThemeInBookSettings());
        cell.setOrientation(mBook.getOrientation());
        return cell;
    }

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index) {
        // Every row has the height defined in the cell's layout.
        return PapyrusSearchResultTableViewCell.heightFromXml();
    }

    //--------------------------------------------------------------------------------
    // 콘텐츠 정보 설정
    //--------------------------------------------------------------------------------

    /**
     * 오디오 플레이어보기가 보이게 설정한다.
     * @param audioBarVisible
     * @param animated
     */
    public void setAudioBarVisible(boolean audioBarVisible, boolean animated) {
        setVisibleForMediaBar(audioBarVisible, mAudioBar, animated);
    }

    /**
     * 주어진 책(book)의 에피소드(episode) 위치(location)로 이동한다.
     * @param book 책정보
     * @param episode 에피소드키
     * @param location 위치
     * @param ignoreLocation 위치 무시 여부
     */
    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        // The book is switched to the current interface orientation before its page data is used.
        // Objects scheduled from the old book are handled before mBook changes.
        PapyrusBook.Orientation bookOrientationForInterfaceOrientation = getBookOrientationForInterfaceOrientation(getInterfaceOrientation());
        deactivateScheduledObjects();
        mBook = book;
        mEpisode = episode;
        if (mBook.getOrientation() != bookOrientationForInterfaceOrientation) {
            mBook.setOrientation(bookOrientationForInterfaceOrientation);
        }

        mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mBeginLocation = getLocationForEpisode(episode);
        // The range uses the episode only for standalone episodes, as in
        // rotateToInterfaceOrientation.
        mPageRange = getPageRangeForEpisode(book.isStandaloneEpisode() ? episode : null);
        mIgnoreLocation = ignoreLocation;
        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int)mPageRange.location);
        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);
        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
        mTitleBar.getSearchButton().setHidden(!(mBook.isSearchable() && !mBook.isAudio()));
        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);

        // Unlike viewDidLoad, the stored rotation-lock setting is not consulted here. Only the
        // book's rotatable flag sets the lock.
        mRotateLocked = !mBook.isRotatable();

        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setVisibility(mBook.hasTocSections() ? View.VISIBLE : View.INVISIBLE);
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);

        mBookView.reloadData();
        mContentsView.reloadContents();
        mThumbnailsView.reloadContents();
        mMarksView.reloadMarks();
        setLocation(location, false);

        updateContentsButtons();
        // History from the previous book is dropped once the new location is set.
        mLocationHistory.clear();
        updateHistoryBackButton();

        // 시간 구간을 사용할 수 있으면 포인트 바를 보인다.
        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }
        // 일시정지된 시험이 있으면 재개한다.
        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }
        // 콘텐츠 읽기를 시작한다.
        startReading();
        String title = null;
        performActionWhenStartReading();
        configureOrientation();
        title = getTitleForEpisode(book.isStandaloneEpisode() ? episode : null);
        if (title != null) {
            showMessage(title);
        }
    }

    public void setCurrentPage(int pageIndex, boolean animated) {
        // Takes a book-wide index. Example: with a range starting at 20, page 25 becomes view page
        // 5. An unchanged page is not set again, so no move callback follows.
        pageIndex -= (int)mPageRange.location;
        if (pageIndex != mBookView.getCurrentPage()) {
            mBookView.setCurrentPage(pageIndex, animated);
        }
    }

    public void setDelegate(PapyrusBookViewController.Delegate delegate) {
        mDelegate = delegate;
    }

    public void setLocation(long location, boolean animated) {
        // A location with no page (the Integer.MAX_VALUE - 1 sentinel) leaves the page unchanged.
        int pageIndex = mBook.getPageIndexForLocation(location);
        if (pageIndex != Integer.MAX_VALUE - 1) {
            setCurrentPage(pageIndex, animated);
        }
    }

    /**
     * 콘텐츠 검색보기를 보이게 한다.
     * @param searchViewVisible
     * @param animated
     */
    public void setSearchViewVisible(final boolean searchViewVisible, boolean animated) {
        // Nothing happens when the view is already in the requested state. Showing unhides before
        // a 500 ms fade in. Hiding fades over 300 ms and hides on completion.
        if (isSearchViewVisible() != searchViewVisible) {
            if (animated) {
                if (searchViewVisible) {
                    mSearchView.setHidden(false);
                }
                BKAnimator.animateWithDuration(searchViewVisible ? 500 : 300, new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.setAlpha(searchViewVisible ? 1 : 0);
                    }
                }, new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        mSearchView.setHidden(!searchViewVisible);
                    }
                });
            } else {
                mSearchView.setAlpha(searchViewVisible ? 1 : 0);
                mSearchView.setHidden(!searchViewVisible);
            }
            // On phones, closing search hides all other chrome too.
            if (!searchViewVisible) {
                // 콘텐츠 검색보기가 가려지는 경우
                if (!BaseKit.isTablet()) {
                    hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }
            // 검색 키워드가 입력되게 한다.
            if (!searchViewVisible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                // An empty keyword field gets focus when search opens.
                if (mSearchView.getSearchBar().getKeyword() == null || mSearchView.getSearchBar().getKeyword().length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    /**
     * 부가기능 설정보기를 보이게 한다.
     * @param settingsViewVisible
     * @param animated
     */
    public void setSettingsViewVisible(final boolean settingsViewVisible, boolean animated) {
        // The toolbar's page info view fades together with the settings view.
        if (isSettingsViewVisible() != settingsViewVisible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mSettingsView.setAlpha(settingsViewVisible ? 1 : 0);
                        BKView.setAlpha(mToolbar.getPageInfoView(), settingsViewVisible ? 1 : 0);
                    }
                });
            } else {
                mSettingsView.setAlpha(settingsViewVisible ? 1 : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), settingsViewVisible ? 1 : 0);
            }
            // 제목보기가 가려진다.
            if (!BaseKit.isTablet() && settingsViewVisible) {
                if (animated) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            mTitleBar.setAlpha(0);
                        }
                    });
                } else {
                    mTitleBar.setAlpha(0);
                }
            }
        }
    }

    protected void setStatusBarVisible(boolean visible, boolean animated) {
        // The navigation bar follows the status bar when the device has one.
        mStatusBarVisible = visible;
        setStatusBarHidden(!visible, animated);
        if (hasNavigationBar()) {
            setNavigationBarHidden(!visible, animated);
        }
    }

    public void setThumbnailsViewVisible(final boolean thumbnailsViewVisible, boolean animated) {
        if (isThumbnailsViewVisible() != thumbnailsViewVisible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailsView.setAlpha(thumbnailsViewVisible ? 1 : 0);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(thumbnailsViewVisible ? 1 : 0);
            }
            // When opened, the thumbnails move to the current page and reload.
            if (thumbnailsViewVisible) {
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    /**
     * 툴바를 보이게 한다.
     * @param toolbarVisible
     * @param animated
     */
    public void setToolbarVisible(final boolean toolbarVisible, boolean animated) {
        if (isToolbarVisible() != toolbarVisible) {
            // 보이는 미디어 바를 제목보기에 붙인다.
            if (mVisibleMediaBar != null && toolbarVisible) {
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            // 툴바를 보이거나 가린다.
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mTitleBar.setAlpha(toolbarVisible ? 1 : 0);
                        mToolbar.setAlpha(toolbarVisible ? 1 : 0);
                        BKView.setAlpha(mToolbar.getPageInfoView(), toolbarVisible ? 1 : 0);
                        mPointsBar.setAlpha(toolbarVisible ? 1 : 0);
                        mExamBar.setAlpha(toolbarVisible ? 1 : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(toolbarVisible ? 1 : 0);
                        }
                    }
                });
            } else {
                mTitleBar.setAlpha(toolbarVisible ? 1 : 0);
                mToolbar.setAlpha(toolbarVisible ? 1 : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), toolbarVisible ? 1 : 0);
                mPointsBar.setAlpha(toolbarVisible ? 1 : 0);
                mExamBar.setAlpha(toolbarVisible ? 1 : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(toolbarVisible ? 1 : 0);
                }
            }
        }
        // 보이는 객체를 일시정지하거나 재개한다.
        suspendOrResumeVisibleObjects();
    }

    /**
     * 비디오 플레이어보기를 보이게 설정한다.
     * @param videoBarVisible
     * @param animated
     */
    public void setVideoBarVisible(boolean videoBarVisible, boolean animated) {
        setVisibleForMediaBar(videoBarVisible, mVideoBar, animated);
    }

    /**
     * 콘텐츠를 재생하는 플레이어보기를 보이게 설정한다.
     * @param visible
     * @param mediaBar
     * @param animated
     */
    public void setVisibleForMediaBar(final boolean visible, final PapyrusBookViewMediaBar mediaBar, boolean animated) {
        // The target frame is read before putMediaBarBackInPlace moves the bar. Showing parks it
        // above the screen and slides it down to y = 0. Hiding slides it up by its height.
        if (isMediaBarVisible(mediaBar) != visible) {
            final float x = mediaBar.getFrame().x;
            final float y = visible ? 0 : -mediaBar.getBounds().height;
            final float width = mediaBar.getBounds().width;
            final float height = mediaBar.getBounds().height;
            if (visible) {
                putMediaBarBackInPlace(mediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mediaBar.setFrame(new Rect(x, y, width, height));
                    }
                });
            } else {
                mediaBar.setFrame(new Rect(x, y, width, height));
            }
            if (visible) {
                mVisibleMediaBar = mediaBar;
            }
        }
    }

    public void settingsButtonPressed(View sender) {
        // Opening settings hides the toolbar and search and shows the status bar. A second press
        // closes settings only.
        if (isSettingsViewVisible() == false) {
            setSettingsViewVisible(true, true);
            setToolbarVisible(false, true);
            setStatusBarVisible(true, true);
            setSearchViewVisible(false, true);
        } else {
            setSettingsViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

	@Override
	public void shareViewDidRequestToClose(PapyrusShareView shareView) {
	    dismissShareViewAnimated(true);
    }

    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
	    if (!mBook.isCopyable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
	    } else {
            // Same 400-character cut as bookViewDidCopyText. The share view closes only after a
            // successful copy.
            if (text.length() > 400) {
                text = String.format("%s...", text.substring(0, 400));
            }

            ClipboardManager clipboard = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);

            dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String service) {
	    // A refused share keeps the share view open and alerts.
	    if (!mBook.isShareable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
        } else {
            shareTextViaService(text, service);
            dismissShareViewAnimated(true);
        }
    }

    protected void shareTextViaService(String text, String service) {
	    // Accepts the display names used by the "share" action map. Any other name shares nothing,
	    // and both Facebook branches share the text alone.
	    if (service.equals("Facebook")) {
	        PapyrusFacebookAgent agent = new PapyrusFacebookAgent();
	        if (mBook.isEmbedded()) {
                agent.shareText(text);
            } else {
                String fileName = String.format("%s_cover.jpg", mBook.getIdentifier());
                agent.shareText(text);
            }
        } else if (service.equals("Twitter")) {
            new PapyrusTwitterAgent().shareText(text);
        } else if (service.equals("KakaoTalk")) {
            new PapyrusKakaoTalkAgent().shareText(text);
        } else if (service.equals("KakaoStory")) {
            new PapyrusKakaoStoryAgent().shareText(text);
        } else if (service.equals("Line")) {
            new PapyrusLineAgent().shareText(text);
        } else if (service.equals("Mail")) {
            new PapyrusMailAgent().shareText(text);
        }
    }

    @Override
    public boolean shouldAutorotate() {
        // Rotation is allowed only while not locked.
        return !mRotateLocked;
    }

    protected void showBalloonWithParams(PapyrusActionParams params, PapyrusPageView pageView) {
        // The balloon is placed from the last action dispatcher's rect, so an action must have run
        // first, and it is added to the page view that fired it.
        PapyrusBalloonView balloonView = new PapyrusBalloonView(this);
        balloonView.setDataSource(this);
        balloonView.setFontScale(getFontScaleForBook());
        balloonView.setMedia(params.valueForProperty("media"));
        balloonView.setStyle(params.valueForProperty("balloon-style"));
        balloonView.setText(params.valueForProperty("text"));
        balloonView.setSection(params.valueForProperty("section"));
        balloonView.setBook(mBook);
        balloonView.setRectFromActionDispatcher(mActionDispatcher.getRect());
        pageView.addView(balloonView);
        balloonView.showBalloon();
    }

    protected void showExamScoreForIdentifier(String identifier) {
        // A section with a score SBML shows it as a popup filled from the score's template
        // variables. Otherwise the score is shown as total score over total points.
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        if (examSection.getScoreSbml() != null) {
            PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner((PapyrusPageView) mActionDispatcher.getView());
            if (examSection.getScoreTitle() != null) {
                popupView.setTitle(examSection.getScoreTitle());
            }
            popupView.loadContentOfFileNamed(examSection.getScoreSbml(), null,
                    getTemplateVariablesForExamScore(examScore));
            presentPopupView(popupView);
            return;
        }
        String message = String.format(BKResources.getLocalizedString(R.string.msg_exam_008, "전체 점수\n%d/%d"),
                Integer.valueOf(examScore.getTotalScore()), Integer.valueOf(examScore.getTotalPoints()));
        // 1011: exam score prompt, the second button resets the exam
        promptMessageWithNumber(1011, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                BKResources.getLocalizedString(R.string.label_ok, "확인"),
                BKResources.getLocalizedString(R.string.label_reset, "초기화하기"), null);
        // The section is kept for the reset choice of prompt 1011.
        mSectionToPrompt = identifier;
    }

    protected void shuffleRandomObjects() {
        // Calls the empty per-page hook for the visible page(s).
        shuffleRandomObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void shuffleRandomObjectsInPage(int pageIndex) {}

    protected void startExamForIdentifier(String identifier) {
        // Order matters: the exam clock starts at zero and the status is saved before old input
        // marks are cleared. Audio and the timer then start from zero, and objects marked
        // "hides-when-exam" in the section are hidden.
        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        mUpdateDateForExam = new Date();
        mExamTime = 0L;
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();
        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();
        mExamBar.setHidden(false);
        showMessage(BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다."));
    }

    protected void startExamTimer() {
        // Ticks every 500 ms on the main looper. The null check drops ticks that arrive after
        // stopExamTimer.
        mExamTimer = TimerUtils.createScheduledTimer(500L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mExamTimer != null) {
                    handleExamTimer();
                }
            }
        });
    }

    protected void startMediaSyncTimer() {
        (mMediaSyncTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        handleMediaSyncTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 100L, 100L);
    }

    protected void startReading() {
        // Reports the start, resets the reading count and clock, syncs audio when auto sync
        // applies, and starts the reading timer only once.
        mDelegate.bookViewControllerDidStartReadingAtLocation(this, getCurrentLocation());
        mReadingDuration = 0L;
        mUpdateDateForReading = new Date();
        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
            syncMediaForCurrentPage();
        }
        if (mReadingTimer == null) {
            startReadingTimer();
        }
    }

    protected void startReadingTimer() {
        (mReadingTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        handleReadingTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500L, 500L);
    }

    protected void startScheduledTimers() {
        // Every timer label that autoplays, true unless set otherwise, gets the same start date.
        // Each label in mTimerLabels is expected to have a map in mTimersDict.
        Date date = new Date();
        Iterator<PapyrusLabel> iterator = mTimerLabels.iterator();
        while (iterator.hasNext()) {
            PapyrusObjectView label = (PapyrusLabel) iterator.next();
            HashMap<String, Object> timer = mTimersDict.get(label);
            if (label.boolValueForProperty("autoplay", true)) {
                timer.put("startDate", date);
            }
        }
    }

    protected void startTimePointsTimer() {
        (mTimePointsTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        handleTimePointsTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500L, 500L);
    }

    protected void startUsingTimePoints() {
        // Without a network, an alert is shown and the screen closes when it is dismissed.
        // Otherwise the balance is fetched, pending time and clock are reset, and the timer starts
        // if none runs.
        if (!BKNetwork.isNetworkReachable()) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."),
                    new RunBlock() {
                @Override
                public void run(Object object) {
                    dismissViewController(true);
                }
            });
            return;
        }
        mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
        mTimePointsToConsume = 0L;
        mUpdateDateForTimePoints = new Date();
        if (mTimePointsTimer == null) {
            startTimePointsTimer();
        }
    }

    protected void stopCurrentExam() {
        // The timer and audio stop before mExamSection is cleared, because stopExamAudio reads it.
        // The saved status is removed and the exam bar hidden.
        stopExamTimer();
        stopExamAudio();
        mBook.removeObjectForKey("exam");
        mBook.synchronize();
        mExamSection = null;
        mUpdateDateForExam = null;
        updateVisibleObjects();
        mExamBar.setHidden(true);
    }

    protected void stopExamAudio() {
        // Only a section with its own audio stops the audio bar.
        if (mExamSection.getAudio() != null) {
            mAudioBar.stop();
        }
    }

    public void stopExamButtonPressed(View view) {
        // The answer is handled by branch 1012 in didClickButtonAtIndex.
        String message = BKResources.getLocalizedString(R.string.msg_exam_006, "시험을 중단하시겠습니까?");
        // 1012: confirmation for stopping the current exam
        promptMessageWithNumber(1012, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message, BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        hideAllUserInterfaceElementsAnimated(true);
    }

    protected void stopExamTimer() {
        // Expects a running timer; callers check mExamSection or the timer first.
        mExamTimer.cancel();
        mExamTimer = null;
    }

    protected void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void stopReading() {
        // The last partial interval is added and reported before the timers stop. The delegate
        // then gets the end location.
        updateReadingDuration();
        processReadingDuration();
        if (mReadingTimer != null) {
            stopReadingTimer();
        }
        if (mMediaSyncTimer != null) {
            stopMediaSyncTimer();
        }
        mDelegate.bookViewControllerDidEndReadingAtLocation(this, getCurrentLocation());
    }

    protected void stopReadingTimer() {
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    protected void stopTimePointsTimer() {
        mTimePointsTimer.cancel();
        mTimePointsTimer = null;
    }

    protected void stopUsingTimePoints() {
        // Adds the time since the last tick and reports it before the timer stops, so no counted
        // time is lost.
        updateTimePointsToConsume();
        consumeTimePoints();
        if (mTimePointsTimer != null) {
            stopTimePointsTimer();
        }
    }

    protected void suspendObjectsInPage(int pageIndex) {
        // Suspends every object view on the page, then refreshes their statuses.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (Iterator iterator = BKArrayList.safeArray(pageView.getObjects()).iterator(); iterator.hasNext();) {
                PapyrusObject object = (PapyrusObject) iterator.next();
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (objectView != null) {
                    objectView.suspend();
                }
            }
        }
        updateObjectsInPage(pageIndex);
    }

    protected void suspendOrResumeVisibleObjects() {
        // Objects pause while the toolbar, settings or search is shown, and resume otherwise.
        if (isAnyMenuViewVisible()) {
            suspendVisibleObjects();
        } else {
            resumeVisibleObjects();
        }
    }

    protected void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            suspendObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void syncAudioWithParams(PapyrusActionParams params) {
        // Uses the filename from the params or, without one, the first sync block's media.
        String mediaName = params.valueForProperty("filename", null);
        if (mediaName == null) {
            PapyrusMediaSyncBlock firstBlock = mMediaSyncher.getFirstBlock();
            if (firstBlock != null) {
                mediaName = firstBlock.getMediaName();
            }
        }
        if (mediaName != null) {
            long beginTime = params.timeIntervalForProperty("begin-time");
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            if (beginTime > 0L) {
                mAudioBar.setCurrentTime(beginTime);
            }
            // The syncher is set to the same begin time, so its current block matches what plays.
            // Polling starts if it is not running.
            mMediaSyncher.setTimeForMediaName(beginTime, mediaName);
            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void syncMediaForCurrentPage() {
        // Uses the first sync block whose styled location is at or after the current page's start.
        // A block without media pauses the audio and becomes current before its end-time delay
        // expires. With no block found, audio stops.
        long currentLocation = getCurrentLocation();
        for (PapyrusMediaSyncBlock syncBlock : mMediaSyncher.getBlocks()) {
            if (mBook.getLocationForStyle(syncBlock.getIdentifier()) >= currentLocation) {
                if (syncBlock.getMediaName().length() == 0) {
                    // A block without media only waits for its end time before moving on
                    BaseKit.performBlockAfterDelay(syncBlock.getEndTime(), new Runnable() {
                        @Override
                        public void run() {
                            if (syncBlock == mCurrentSyncBlock) {
                                moveToNextMediaSyncBlock();
                            }
                        }
                    });
                    mMediaSyncher.moveToBlockForIdentifier(syncBlock.getIdentifier());
                    mAudioBar.pause();
                    mCurrentSyncBlock = syncBlock;
                } else {
                    syncMediaForMediaSyncBlock(syncBlock);
                }
                return;
            }
        }
        mAudioBar.stop();
    }

    protected void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock block) {
        // A null media name falls back to the first block's media.
        String mediaName;
        if (block.getMediaName() != null) {
            mediaName = block.getMediaName();
        } else {
            mediaName = mMediaSyncher.getFirstBlock().getMediaName();
        }
        if (mediaName != null) {
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            if (block.getBeginTime() > 0L) {
                mAudioBar.setCurrentTime(block.getBeginTime());
            }
            mMediaSyncher.setTimeForMediaName(block.getBeginTime(), mediaName);
            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }
            // mCurrentSyncBlock is cleared so the next poll sees a change and highlights the block
            // now playing.
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    @Override
    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, Range range) {
        // Each hit is appended and its row inserted at the last index, so rows keep discovery
        // order.
        mSearchResults.add(range);
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size() - 1);
    }

    @Override
    public void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean cancelled) {
        // A cancelled search starts the deferred keyword, if any, and skips the no-result alert.
        if (cancelled) {
            String keyword = mDeferredKeyword;
            if (keyword != null) {
                mTextSearcher.searchText(keyword);
                mDeferredKeyword = null;
            }
            return;
        }
        if (mSearchResults.size() == 0) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_search_001, "검색 결과가 없습니다."));
        }
        // Redraws only when a result falls on the page(s) on screen.
        if (hasVisibleSearchResults()) {
            redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        }
    }

    @Override
    public void textSearcherDidStartSearching(PapyrusTextSearcher searcher) {
        // A new search clears the old results, redraws the page without them, and empties the
        // list.
        mSearchResults.clear();
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchView.getResultList().reloadData();
    }

    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView view) {
	    dismissThumbnailsViewAnimated(true);
    }

    @Override
    public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView view, long location) {
	    // Same close-on-success handling as the contents and marks views.
	    if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissThumbnailsViewAnimated(true);
        }
    }

    /**
     * Implemented by the screen's owner. It supplies points, the neighbouring items and
     * start-of-reading actions, and receives reading, mark, purchase, navigation and unhandled
     * action events.
     */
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

    public void toggleCurrentPageBookmark() {
        // When any visible page has a bookmark, all bookmarks on the visible page(s) are removed.
        // Otherwise one is added at the first visible page's location and reported to the
        // delegate.
        if (hasBookmarkInVisiblePages()) {
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        } else {
            int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
            long location = mBook.getLocationOfPageAtIndex(pageIndex);
            mBook.setBookmarkAtLocation(location);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);
            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }

    public void unfreeze() {
        if (mMessageView != null) {
            // The message view is removed 100 ms after the call.
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                public void run() {
                    mMessageView.removeFromSuperview();
                }
            });
        }
    }

    protected void updateContentsButtons() {
        // Each contents button is enabled only when its lookup finds a section.
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    protected void updateExamBar() {
        // A positive limit shows the time remaining, floored at zero. Example: 3725000 ms left is
        // 3725 s, shown as 01:02:05. Without a limit, the elapsed time is shown in the same
        // format.
        String statusText = null;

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
        // Objects marked "hides-when-exam" are hidden while their own section's exam runs and
        // shown otherwise. Input controls show answers once their section is scored.
        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(objectView.getObject().getLocation());

        if (examScore != null && objectView.boolValueForProperty("hides-when-exam", false)) {
            if (mExamSection != null && mExamSection.getIdentifier().equals(examScore.getIdentifier())) {
                objectView.setHidden(true);
            } else {
                objectView.setHidden(false);
            }
        }

        if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
            if (examScore != null) {
                inputControl.setAnswerVisible(examScore.isScored());
            }
        }
    }

    protected void updateExamTime() {
        // Adds the time since the last update and moves the reference date forward, so each
        // interval counts once.
        Date now = new Date();
        long duration = now.getTime() - mUpdateDateForExam.getTime();
        mExamTime += duration;
        mUpdateDateForExam = now;
    }

    protected void updateHistoryBackButton() {
        // Enabled only while history has entries.
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    protected void updateMediaSyncBlock() {
        // Acts when the syncher's block changed, no longer holds the audio time, or is missing. It
        // then re-seeks by time, using the current block's media unless that is the last block,
        // and clears the old highlight.
        PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();
        long time = mAudioBar.getCurrentTime();

        if (currentBlock != mCurrentSyncBlock
                || (currentBlock != null && (!currentBlock.containsTime(time)))
                || currentBlock == null) {

            if (currentBlock == null || !currentBlock.containsTime(time)) {
                String mediaName = mMediaSyncher.getLastBlock().getMediaName();
                if (currentBlock != null && currentBlock != mMediaSyncher.getLastBlock()) {
                    mediaName = currentBlock.getMediaName();
                }
                mMediaSyncher.setTimeForMediaName(time, mediaName);
                currentBlock = mMediaSyncher.getCurrentBlock();
            }
            if (currentBlock != mCurrentSyncBlock) {
                clearHighlightOnCurrentSyncBlock();
            }
            if (currentBlock != null) {
                long syncLocation = mBook.getLocationForStyle(currentBlock.getIdentifier());
                // 2147483646 marks a style without a location
                if (syncLocation != 2147483646L
                        && !isLocationVisible(syncLocation)) {
                    // With auto page turn, the page follows the audio. mLockRotateLocation makes
                    // the resulting move skip a re-sync. Without auto page turn, polling and audio
                    // stop instead.
                    if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                        setLocation(syncLocation, true);
                        highlightOnMediaSyncBlock(currentBlock);
                        mLockRotateLocation = true;
                    } else {
                        if (mMediaSyncTimer != null) {
                            stopMediaSyncTimer();
                        }
                        mAudioBar.stop();
                    }
                } else {
                    highlightOnMediaSyncBlock(currentBlock);
                }
            }

            mCurrentSyncBlock = currentBlock;
        }
    }

    protected void updateVisibleObjects() {
        // Refreshes the statuses of objects on the visible page(s).
        updateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void updateObjectsInPage(int pageIndex) {
        // Each object view updates its own status, then its button or section status and its exam
        // status.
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
        // Audio play buttons are enabled only when the file exists. Clip buttons show as selected
        // when their section is clipped.
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton) objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");

            if (action.equals("play")) {
                String fileName = button.valueForProperty("filename");
                if (type.equals("audio")) {
                    button.setEnabled(existsAudioFileNamed(fileName));
                }
                return;
            }

            if (type.equals("clip")) {
                String section = button.valueForProperty("section");
                if (section != null) {
                    button.setSelected(mBook.getClipMarkForIdentifier(section) != null);
                }
            }
            return;
        }

        // Section views apply the same updates to each child object's view.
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

    protected void updateTimePointsToConsume() {
        // Adds the time since the last update to the pending amount and moves the reference date
        // forward.
        Date now = new Date();
        long duration = now.getTime() - mUpdateDateForTimePoints.getTime();
        mTimePointsToConsume += duration;
        mUpdateDateForTimePoints = now;
    }

    protected void updatePointsBarForTimePoints() {
        // Shows the balance minus pending time, floored at zero. Example: 5430000 ms is 5430 s,
        // shown as 01:30:30.
        int duration = (int) Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        int hour = duration / (60 * 60 * 1000);
        int minute = (duration % (60 * 60 * 1000)) / (60 * 1000);
        int second = (duration % (60 * 1000)) / 1000;
        String statusText = String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."),
                hour, minute, second);
        mPointsBar.setText(statusText);
    }

    protected void verifyTimePoints() {
        // Once exhausted, every page move shows an alert and closes the screen when it is
        // dismissed.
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

    protected void updateReadingDuration() {
        // Adds the time since the last update to the reading count and moves the reference date
        // forward.
        Date now = new Date();
        long duration = now.getTime() - mUpdateDateForReading.getTime();
        mReadingDuration += duration;
        mUpdateDateForReading = now;
    }

    @Override
    protected void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // The keep-screen-on flag set in viewWillAppear is dropped. Reading stops only when the
        // screen is being dismissed, not when it is merely covered.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }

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
        // Turn effect NONE avoids a page-turn animation while the first layout settles.
        mBookView.setTurnEffect(BKBookView.BKPageTurnEffect.NONE);

        String episodeName = mBook.isStandaloneEpisode() ? mEpisode : null;
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(episodeName));
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
        mTitleBar.setTheme(theme);

        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);
        mPointsBar.setTheme(theme);
        mExamBar.setTheme(theme);

        // Books that cannot rotate stay locked. Otherwise the stored rotation-lock setting
        // decides.
        mRotateLocked = !mBook.isRotatable();
        if (!mRotateLocked) {
            mRotateLocked = isRotateLocked();
        }

        configureOrientation();

        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mToolbar.setTheme(theme);

        mVideoBar.setAlpha(0);
        mAudioBar.setAlpha(0);
        mVideoBar.setTheme(theme);
        mAudioBar.setTheme(theme);

        mSettingsView.reloadData();
        mSettingsView.setTheme(theme);

        // The brightness mask is disabled and takes its alpha from the stored brightness.
        mBrightnessMask.setEnabled(false);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());

        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mContentsView.setDelegate(this);
        // Contents, thumbnails and marks are added now at alpha 0 and later fade in when
        // presented.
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

        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }

        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }

        addAudioObserver();
    }

    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();

        // Cleanup order: time points are settled, a running exam is paused (its status saved for
        // later), sync and both players stop, and the search is cancelled and detached before
        // objects are deactivated.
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
        mTextSearcher.setDelegate(null);

        deactivateScheduledObjects();

        removeAudioObserver();
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        // The screen is kept on while the book is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Visible objects are cached before the rotation reload, so their views can be reused.
        // Whatever was not reused is purged once the page is restored.
        cacheVisibleObjects();

        rotateToInterfaceOrientation(getInterfaceOrientation());

        // 2147483646 marks an unset location
        if (mLastLocation != 2147483646L) {
            setLocation(mLastLocation, false);
        }

        purgeCachedObjects();

        hideAllUserInterfaceElementsAnimated(false);

        mBookView.setBookmarkVisible(false, false);

        // Reading starts and the start action runs only on the first appearance.
        if (!mViewAppeared) {
            startReading();
            performActionWhenStartReading();
        }

        mViewAppeared = true;
    }

    @Override
    protected void willRotateToInterfaceOrientation(BKInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);

        // Chrome and footnote are put away and objects cached before the layout changes.
        mBookView.hideFootnoteAnimated(true);
        mBookView.setFrozen(false, true);
        mBookView.setBookmarkVisible(false, false);

        cacheVisibleObjects();

        if (toInterfaceOrientation != getInterfaceOrientation()) {
            // 2147483646 marks that no offset has been saved yet
            if (mOffsetBeforeRotation == 2147483646) {
                mOffsetBeforeRotation = (int) getCurrentLocation();
            }

            mLockRotateLocation = true;
            rotateToInterfaceOrientation(toInterfaceOrientation);
        }
    }
}
