package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.payment.GoogleIabHelper;

/*
 * Controller for the book reading screen.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {

    protected PapyrusBook mBook;
    protected String mEpisode;
    protected Range mPageRange;
    protected int mLastPageIndex;
    protected long mLastLocation;
    protected boolean mIgnoreLocation;
    protected Delegate mDelegate;

    protected OperationQueue mOperationQueue;
    protected Timer mMediaSyncTimer;
    protected PapyrusExamSection mExamSection;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected boolean mUsesTimePoints;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected boolean mExhaustsTimePoints;
    protected long mReadingDuration;
    protected long mExamTime;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    protected PapyrusHighlight mCurrentHighlight;
    protected ArrayList<Long> mLocationHistory;
    protected int mOffsetBeforeRotation;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;

    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;

    protected PapyrusBookView mBookView;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusContentsView mContentsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusBookPopupView mPopupView;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusSearchView mSearchView;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusThumbnailsView mThumbnailsView;

    protected PapyrusTextSearcher mTextSearcher;
    protected ArrayList<Range> mSearchResults;
    protected ArrayList<Range> mVisibleSearchResults;

    protected void goBackWithHistory() {
        // Pops the most recent history entry and goes there. The back button is refreshed
        // afterwards because the history just shrank.
        Number lastLocation = (Number) BKArrayList.getLastObject(mLocationHistory);
        BKArrayList.removeLastObject(mLocationHistory);
        setLocation(lastLocation.longValue(), false);
        updateHistoryBackButton();

    }

    /**
     * Called on each exam timer tick. A limit time of zero or less means the elapsed-time check
     * never fires. Once the limit is passed, prompt 1009 is raised on every later tick.
     */
    protected void handleExamTimer() {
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
        updateReadingDuration();
        // Reading time is processed only once it strictly exceeds the interval.
        if (mReadingDuration > getIntervalForReadingDuration()) {
            processReadingDuration();
        }
    }

    protected void handleTimePointsTimer() {
        if (!mExhaustsTimePoints) {
            updateTimePointsToConsume();
            updatePointsBarForTimePoints();
            // The threshold is the smaller of the interval and the remaining points. For example,
            // with an interval of 60 and 30 points left, consumption happens once more than 30 are
            // pending.
            if (mTimePointsToConsume > Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints)) {
                consumeTimePoints();
                // Exhaustion is handled once: the delegate is told, the UI is hidden, and the flag
                // then turns later ticks into no-ops.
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
        // Order sets precedence: the book view first, then open panels, then the popup, then the
        // menus. Contents and marks count as open at any alpha above zero, so a view that is still
        // fading is closed too.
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

        // The settings view is checked only for non-story books.
        if (!mBook.isStory() && mSettingsView.getAlpha() > 0) {
            bookSettingsViewDidRequestToClose(mSettingsView);
            return true;
        }

        if (mPopupView != null) {
            dismissPopupViewAnimated(true);
            return true;
        }

        if (isAnyMenuViewVisible()) {
            // With the toolbar showing, back leaves the screen. Otherwise only the other menus are
            // hidden.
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
        // The page index is taken from the book's first page. With first page 10 and current page
        // 4, pages 14 and, when two-sided, 15 are checked.
        int i = mBookView.getCurrentPage() + mBookView.getFirstPage(), i2 = i + 1;
        if (mBook.hasBookmarkInPageAtIndex(i)) {
            return true;
        }
        if (mBook.isTwoSided() && mBook.hasBookmarkInPageAtIndex(i2)) {
            return true;
        }
        return false;
    }

    protected boolean hasPausedExam() {
        return mBook.getDictionaryForKey("exam") != null;
    }

    protected boolean hasVisibleSearchResults() {
        // Stops at the first range touching a visible page. An empty result list gives false. The
        // facing page is checked only in two-sided mode and only when it exists.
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

    public void hideAllUserInterfaceElementsAnimated(boolean animated) {
        setStatusBarVisible(false, animated);
        hideAllMenuViewsAnimated(animated);
        hideAllMediaBarsAnimated(animated);
        // The footnote is always hidden without animation, whatever animated says.
        mBookView.hideFootnoteAnimated(false);
    }

    protected void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock block) {
        String activeColor = mBook.getValueForProperty("active-color", block.getIdentifier());
        // Blocks with no active-color of their own fall back to #ddd.
        if (activeColor == null) {
            activeColor = "#ddd";
        }
        mBook.setValueForProperty(activeColor, "highlight-color", block.getIdentifier());
        // A redraw is needed for the new highlight-color to show.
        mBookView.redrawContent();
    }

    public void historyBackButtonPressed(View sender) {
        goBackWithHistory();
    }

    public void homeButtonPressed(View sender) {
        dismissViewController(true);
    }

    public void initWithBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        mBook = book;
        mEpisode = episode;
        mOperationQueue = new OperationQueue();
        mDateLabels = new ArrayList<PapyrusLabel>();
        mDatesDict = new HashMap<PapyrusLabel, Date>();
        mTimerLabels = new ArrayList<PapyrusLabel>();
        mTimersDict = new HashMap<PapyrusLabel, HashMap<String, Object>>();
        mLastLocation = location;
        // The starting page index is derived from the initial location.
        mLastPageIndex = mBook.getPageIndexForLocation(location);
        mIgnoreLocation = ignoreLocation;
        // Starts at 2147483646, the same value the jump and contents methods treat as having no
        // target.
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
        // Worked example: page range starting at 10 and a location on page 15 give pageIndex 5. In
        // two-sided mode this rounds down to view 4.
        int pageIndex = mBook.getPageIndexForLocation(location) - (int) mPageRange.location, viewIndex = mBook.isTwoSided() ? pageIndex - pageIndex % 2 : pageIndex;
        return (viewIndex == mBookView.getCurrentPage());
    }

    public boolean isMediaBarVisible(PapyrusBookViewMediaBar mediaBar) {
        // A bar counts as visible only when it is shown, attached to a parent, and positioned at y
        // 0. A bar moved off that offset counts as hidden.
        return !mediaBar.isHidden() && mediaBar.getParent() != null && mediaBar.getFrame().y == 0;
    }

    protected boolean isRotateLocked() {
        return PapyrusBookSettings.getSharedSettings().isRotateLocked();
    }

    protected boolean isScoredExamForIdentifier(String identifier) {
        return mBook.getExamScoreForIdentifier(identifier).isScored();
    }

    public boolean isSearchViewVisible() {
        // These checks need alpha exactly 1, so a view mid-fade is not reported as visible.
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
        // A location of 2147483646 is never jumped to: history is left alone and false is
        // returned. Preview books additionally ask the user to purchase.
        if (location == 2147483646L) {
            if (mBook.getType().equals("preview")) {
                String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
                promptMessageWithNumber(1004, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null);
            }
            return false;
        }
        // The location being left is pushed first, so goBackWithHistory can return to it.
        pushLocationToHistory(mLastLocation);
        setLocation(location, directive);
        return true;
    }

    public void marksButtonPressed(View sender) {
        presentMarksViewWithViewMode(mLastMarksMode);
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {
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
            // The toolbar hide is animated only on tablets.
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
        // Advances only while media sync is running and the audio bar finished successfully. The
        // video bar never advances sync.
        if (mMediaSyncTimer != null && successfully && mediaBar == mAudioBar) {
            moveToNextMediaSyncBlock();
        }
    }

    @Override
    public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar) {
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
        // The note is written back only when it changed. The highlight is then marked as a local
        // edit and the book's marks as altered.
        if (!highlight.getNoteText().equals(memoView.getNoteText())) {
            highlight.setNoteText(memoView.getNoteText());
            highlight.setSource("local");
            mBook.setMarksAltered();
        }
        if (mBookView.isHighlightingForMemo()) {
            // A highlight made just for this memo is removed when the note is left empty.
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
        // The highlight is kept so the answer to prompt 1001 knows which memo to delete.
        mCurrentHighlight = memoView.getHighlight();
        String message = BKResources.getLocalizedString(R.string.msg_book_002, "메모를 삭제합니다.");
        promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_delete, "삭제"), null);
    }

    @Override
    public void memoViewDidRequestToShare(PapyrusMemoView memoView) {
        String plainText = mBook.getTextInRange(memoView.getHighlight().getRange());
        presentShareViewWithText(mBookView.getShareTextForBookText(plainText, memoView.getNoteText()));
    }

    protected void moveToNextContents() {
        long location = getLocationForNextContents();
        if (location != 2147483646L) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    /**
     * Recurses through blocks. A block without a media name is waited out for its end time, then
     * skipped. Running out of blocks stops the sync timer and is handled like reaching the end of
     * the last page.
     */
    protected void moveToNextMediaSyncBlock() {
        mMediaSyncher.moveToNextBlock();
        if (mMediaSyncher.getCurrentBlock() != null) {
            final PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();
            if (currentBlock.getMediaName().length() == 0) {
                BaseKit.performBlockAfterDelay(currentBlock.getEndTime(), new Runnable() {
                    @Override
                    public void run() {
                        // The delayed step advances only if no other step has moved the syncher on
                        // meanwhile. This prevents a double skip.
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
        if (!mBookView.isVerticalDirection()) {
            // In reverse horizontal books the next page lies to the left.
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
        // Time-point use is stopped before the delegate opens the next item.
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
        // Results for request 9001 go to GoogleIabHelper first. Anything it handles is not passed
        // on.
        if (requestCode == 9001 && GoogleIabHelper.getInstance().handleActivityResult(resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window lay out over the full screen, including beyond the usual
        // screen limits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    protected void openURLAtPageView(Uri url, PapyrusPageView pageView) {
        PapyrusAppDelegate delegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        if (url.getScheme() != null && url.getScheme().equals("note")) {
            // The scheme prefix is cut off, for example "note:fn1" gives "fn1".
            String footnoteIdentifier = url.toString().substring(5, url.toString().length());
            if (footnoteIdentifier != null) {
                pageView.setFootnoteIdentifier(footnoteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true);
                // Showing a footnote changes what is on screen, so active objects are suspended or
                // resumed to match.
                suspendOrResumeVisibleObjects();
            }
            return;
        }
        if (url.getScheme() != null && url.getScheme().equals("anchor")) {
            // The scheme prefix is cut off, for example "anchor:intro" gives "intro".
            String anchor = url.toString().substring(7, url.toString().length());
            if (anchor != null) {
                jumpToAnchor(anchor, 0, true);
            }
            return;
        }
        // Any URL that is not a note or anchor link goes to the app delegate.
        delegate.openURL(url);
    }

    protected void pauseExam() {
        // Elapsed time is updated before the timer stops, so the saved status holds the full time.
        // Saving under "exam" is what hasPausedExam detects.
        updateExamTime();
        stopExamAudio();
        stopExamTimer();
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.synchronize();
    }

}
