package net.jalsavo.papyrus;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.Range;

public class PapyrusBookViewController extends BKViewController
        implements PapyrusBookView.DataSource, PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.AudioSessionObserver {
    protected PapyrusBook mBook;
    protected PapyrusBookView mBookView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusSearchView mSearchView;
    protected Delegate mDelegate;
    protected String mEpisode;
    protected boolean mMovePageWhileScrolling;
    protected String mSectionToPrompt;
    protected PapyrusExamSection mExamSection;
    protected int mLastPageIndex;
    protected int mScrollThumbPage;
    protected long mLastLocation;
    protected long mLocationToUpdate;
    protected ArrayList<Long> mLocationHistory;
    protected int mOffsetBeforeRotation;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;
    protected boolean mUsesTimePoints;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    protected PapyrusHighlight mCurrentHighlight;
    protected ArrayList<Range> mVisibleSearchResults;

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

        // The search keyword is cut to its first 20 characters.
        if (text.length() > 20) {
            text = text.substring(0, 20);
        }

        mSearchView.setCategory(category);
        mSearchView.getSearchBar().setKeyword(text);
        mSearchView.getSearchBar().search();

        // The panel setup runs only when the search view was hidden, so a repeated search keeps
        // the current panel state.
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
        // This page view is created without a reuse identifier, unlike the pages built in
        // bookViewGetViewForPageAtIndex.
        return new PapyrusPageView(this, null);
    }

    @Override
    public Range bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index) {
        // index must be within mVisibleSearchResults.
        return mVisibleSearchResults.get(index);
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int index) {
        PapyrusPageView pageView = (PapyrusPageView)bookView.dequeueReuablePageViewWithIdentifier("PapyrusPageView");
        // A new page view is built only when no reusable one is queued under "PapyrusPageView".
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
        // The selection is cancelled so it does not linger behind the maximized content.
        mBookView.cancelSelection();
    }

    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event) {
        // Touches are blocked only while the contents view is fully opaque. During a fade (alpha
        // below 1) they still reach the book view.
        if (mContentsView.getAlpha() == 1.0f) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar toolbar) {
        // The location is recorded before any page change, so going back with history returns to
        // where the drag started.
        pushLocationToHistory(mLastLocation);

        // With live scrolling, pages turn as the slider moves and skimming mode is switched off on
        // release. Otherwise only the last thumb page is remembered and jumped to here.
        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(false);
        } else {
            setCurrentPage(mScrollThumbPage, false);
        }
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar toolbar, int index) {
        // The slider index is offset by getFirstPage() to get the page index used by
        // setCurrentPage.
        int pageIndex = mBookView.getFirstPage() + index;

        if (mMovePageWhileScrolling) {
            setCurrentPage(pageIndex, false);
        } else {
            mScrollThumbPage = pageIndex;
        }
    }

    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar toolbar) {
        // The thumb page starts at the current page, so releasing without moving stays in place.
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
        boolean hasCoverPage;

        if (mEpisode != null) {
            hasCoverPage = false;
        } else {
            hasCoverPage = mBook.hasCover();
        }

        int numberOfPages = mBookView.getNumberOfPages();
        // The cover page is left out of the total, so numbering starts at 0 on the cover and at 1
        // on the first content page.
        numberOfPages = hasCoverPage ? (numberOfPages - 1) : numberOfPages;
        int pageNumber = hasCoverPage ? index : (index + 1);

        // Format the string: page/totalPages - percentage%
        String title = mBook.getTitleForPageAtIndex(index);
        // The float cast keeps the ratio from truncating to 0. Example: 11 pages with a cover
        // gives numberOfPages 10, and index 5 gives "5/10 - 50%". Without a cover, 10 pages and
        // index 4 also give "5/10 - 50%".
        String subtitle = String.format("%d/%d - %d%%", pageNumber, numberOfPages, (int)(((float)pageNumber / numberOfPages) * 100.0f));

        // For non-negative indexes, pageNumber is 0 only when hasCoverPage is true and index is 0.
        // Episodes therefore never get the cover label, even if the book has a cover.
        if (mBook.hasCover() && pageNumber == 0) {
            subtitle = BKResources.getLocalizedString(AppResourceIds.string.label_book_cover, "표지");
        }

        return BKArrayList.getArrayWithObjects(new String[]{title, subtitle});
    }

    @Override
    public void bookViewWillBeginAnimation(BKBookView bookView) {
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.setBookmarkVisible(false, true);
    }

    @Override
    public void bookViewWillBeginDragging(BKBookView bookView) {
        mBookView.setBookmarkVisible(false, true);
        mBookView.hideFootnoteAnimated(true);
    }

    public void bookmarkButtonPressed(View view) {
        toggleCurrentPageBookmark();

        // Hide status bar and menus
        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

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

        // In two-sided mode the facing page is cached too, but only if that index is still below
        // the page count.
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
            // Example: in a two-sided book with mLastPageIndex 4, only page 6 may advance. In a
            // one-sided book it is page 5.
            canAdvance = (pageIndex == mLastPageIndex + (mBook.isTwoSided() ? 2 : 1));
        } else {
            canAdvance = true;
        }

        return canAdvance;
    }

    protected boolean canGoBackWithHistory() {
        return mLocationHistory.size() > 0;
    }

    protected boolean canMoveToNextContents() {
        long location = getLocationForNextContents();
        // Integer.MAX_VALUE - 1 is the value that means there is nothing to move to. Any other
        // location counts as movable.
        return location != Integer.MAX_VALUE - 1;
    }

    protected boolean canMoveToPrevContents() {
        long location = getLocationForPrevContents();
        return location != Integer.MAX_VALUE - 1;
    }

    protected boolean canUseTimePoints() {
        // Only the points type "time" enables time points. A null type disables them.
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        boolean result = (pointsType != null) && pointsType.equals("time");
        return result;
    }

    protected void clearHighlightOnCurrentSyncBlock() {
        // The content is redrawn even when there is no current sync block.
        if (mCurrentSyncBlock != null) {
            mBook.removeProperty("highlight-color", mCurrentSyncBlock.getIdentifier());
        }

        mBookView.redrawContent();
    }

    public void closeSearchButtonPressed(View view) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    protected void consumeTimePoints() {
        // The delegate receives the full pending amount, even if it exceeds the available points.
        // The local balance is clamped at zero, and the pending amount is reset so it is not
        // reported twice.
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
        // The contents view closes and the bars hide only if the jump actually moved.
        boolean contentsMoved = jumpToLocation(location, false);
        if (contentsMoved) {
            // Hiding the toolbar is animated only on tablets.
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissContentsViewAnimated(true);
        }
    }

    protected void deactivateScheduledObjects() {
        // Deactivate objects scheduled for deactivation.
        ArrayList<PapyrusObject> unsuspended = new ArrayList<>();

        // Objects whose view is still inside a book view are only suspended and stay scheduled for
        // a later pass. Detached views are deactivated and dropped. Objects with no view are
        // dropped without any call.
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

        // The schedule is rebuilt afterwards rather than edited, because it is being iterated
        // above.
        mObjectsToDeactivate.clear();
        mObjectsToDeactivate.addAll(unsuspended);
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        // Tags match the numbers given to promptMessageWithNumber. 1005 and 1006 come from the
        // first-page and last-page prompts, where buttonIndex 1 opens the other item and 2 closes
        // the book, in the order the buttons follow cancel.
        if (tag == 1001) {
            if (buttonIndex == 1) {
                mBook.removeMark(mCurrentHighlight);
                mBookView.redrawHighlights();
                mBookView.reloadMemoButtons();
                mBookView.cancelSelection();
                dismissMemoViewAnimated(true);
                // The highlight is forgotten only after the mark is removed and the views are
                // refreshed.
                mCurrentHighlight = null;
            }
        } else if (tag == 1002) {
            if (buttonIndex == 1) {
                pushLocationToHistory(mLastLocation);
                setLocation(mLocationToUpdate, true);
            }
        } else if (tag == 1003) {
            // Tag 1003 returns to the last page whatever button was pressed.
            setCurrentPage(mLastPageIndex, true);
        } else if (tag == 1004) {
            // Time-point use is stopped before control passes to the delegate to open another item
            // or a purchase.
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
            if (buttonIndex == 1) {
                startExamForIdentifier(mSectionToPrompt);
                // mSectionToPrompt is cleared on every button, so a later prompt cannot start a
                // stale section.
                mSectionToPrompt = null;
            } else {
                mSectionToPrompt = null;
            }
        } else if (tag == 1009) {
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
            if (buttonIndex == 1) {
                resetExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            }
        } else if (tag == 1012) {
            if (buttonIndex == 1) {
                resetExamForIdentifier(mExamSection.getIdentifier());
                stopCurrentExam();
            }
        }
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();

        // Time points and exams are paused while in the background and resumed in
        // didEnterForeground.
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

        if (mUsesTimePoints) {
            startUsingTimePoints();
        }

        if (hasPausedExam()) {
            resumeExam();
        }
    }

    protected void didReachBeginOfFirstPage() {
        // Preview books are never offered a previous item. They only get the first-page message.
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
        // When there is no next item, or the book is a preview, the reader is only offered to
        // close the book.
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
            setLocation(mOffsetBeforeRotation, false);
        }

        // Fix bookmark visibility.
        fixBookmarkVisibleAnimated(true);

        // Purge cached objects
        purgeCachedObjects();
    }
}
