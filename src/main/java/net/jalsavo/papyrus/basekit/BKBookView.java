/*
 * Shows a paged book whose pages come from a DataSource and whose events go to a Delegate. It
 * keeps one slot per page and fills only a window of slots around the current page, emptying slots
 * that fall outside it into a reuse pool. With SLIDE or SCROLL, the page views lie side by side
 * (or in rows) inside a paging scroll view, and scroll callbacks feed the current page back. Other
 * effects stack the pages in the content view and show or hide them. Taps near the edges, swipes
 * and scroll endings all lead to setCurrentPage or to delegate notifications. reloadData must run
 * once a data source is set and before navigating, because it caches the side count and sizes the
 * slot list.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusPageView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as its own scroll view delegate and as the tap recognizer's delegate, so scrolling and
 * tapping both route back into the paging logic below.
 */
public class BKBookView extends BKView implements BKScrollView.Delegate, GestureRecognizer.Delegate {
    /**
     * Holds the scroll view and, for non-scrolling effects, the page views themselves.
     */
    private BKView mContentView;
    protected BKScrollView mScrollView;
    /**
     * One slot per page, sized to the data source's page count by buildPageViewArray; null means
     * the page is not loaded. Entries are used both as BKView (for frames) and as BKBookPageView
     * (for hiding and release).
     */
    protected ArrayList<PapyrusPageView> mPageViewArray;
    /**
     * Pool of unloaded page views, created on first enqueue and searched by reuse identifier in
     * dequeueReuablePageViewWithIdentifier.
     */
    protected ArrayList<BKBookPageView> mReusablePageViewArray;
    /**
     * In two-sided mode setCurrentPage and horizontal scrolling keep this on the even, left-hand
     * page of a spread; scrollToPageAtIndex can briefly leave it one higher in reverse two-sided
     * mode.
     */
    protected int mCurrentPage;
    /**
     * Centre of the last loaded window; needsToLoadPageAtIndex measures scroll distance from this
     * page.
     */
    protected int mLastLoadedPage;
    /**
     * Cached from the data source only in reloadData, so a change in side count needs another
     * reloadData.
     */
    private boolean mTwoSided;
    private boolean mReverseDirection;
    private boolean mSkimmingMode;
    private boolean mVerticalDirection;
    private boolean mNeedsBackside;
    private BKPageTurnEffect mTurnEffect;
    private DataSource mDataSource;
    private Delegate mDelegate;
    /**
     * Half-width of the loaded window in pages, or in spreads when two-sided.
     */
    private int mCacheCount;
    /**
     * True from the end of a scroll until the delayed cacheNeighborsOfCurrentPage runs.
     */
    protected boolean mWaitToCache;
    /**
     * Makes the next scrollViewDidScroll skip recomputing the current page; that callback always
     * clears it, so only one callback is skipped.
     */
    protected boolean mLockLoadingPage;
    /**
     * Set when deceleration starts at an edge of the scroll view, and consumed in
     * scrollViewDidEndDecelerating.
     */
    protected boolean mReachesToEndOfScroll;

    /**
     * getNumberOfSidesInBookView returning 2 turns on two-sided spreads;
     * bookViewGetViewForPageAtIndex supplies each page view as its slot is loaded.
     */
    public interface DataSource {
        int getNumberOfPagesInBookView(BKBookView v);
        int getNumberOfSidesInBookView(BKBookView v);
        PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView v, int index);
        BKBookPageView bookViewGetEmptyPageViewForBookView(BKBookView v);
    }

    public interface Delegate {
        void bookViewDidMoveToPageAtIndex(BKBookView v, int index, boolean animated);
        void bookViewDidLoadPageAtIndex(BKBookView v, int index);
        void bookViewDidUnloadPageAtIndex(BKBookView v, int index);
        void bookViewWillBeginDragging(BKBookView v);
        void bookViewDidEndDragging(BKBookView v);
        void bookViewWillBeginAnimation(BKBookView v);
        void bookViewDidEndAnimation(BKBookView v);
        void bookViewDidReachBeginOfFirstPage(BKBookView v);
        void bookViewDidReachEndOfLastPage(BKBookView v);
        void bookViewDidTapWithGestureRecognizer(BKBookView v, GestureRecognizer gestureRecognizer);
    }

    /**
     * setTurnEffect stores CURL as NONE and turns on vertical paging only for SCROLL.
     */
    public enum BKPageTurnEffect {
        SLIDE,
        CURL,
        DISSOLVE,
        SCROLL,
        NONE
    }

    public BKBookView(Context context) {
        super(context);
    }

    public BKBookView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initAttributes() {
        // The slot list starts empty, so before reloadData getNumberOfPages is 0 and
        // setCurrentPage returns at once.
        super.initAttributes();

        // 2147483646 marks "no current page".
        mCurrentPage = BaseKit.NotFound;

        mReverseDirection = false;
        mTurnEffect = BKPageTurnEffect.SLIDE;
        mVerticalDirection = false;
        mCacheCount = 1; // Construct page views before/after current page.

        mPageViewArray = new ArrayList<PapyrusPageView>();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mContentView = new BKView(this.getContext(), this.getBounds());
        mContentView.setAutoresizingMask(18); // flexible width | flexible height
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mContentView);

        mScrollView = new BKScrollView(this.getContext(), mContentView.getBounds());
        mScrollView.setAutoresizingMask(18); // flexible width | flexible height
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(true);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(true);
        mContentView.addView(mScrollView);

        this.initSwipeRecognizer();
        this.initTapRecognizer();
    }

    /**
     * One recognizer per direction, all sending to didSwipeWithGestureRecognizer by method name;
     * that handler drops swipes across the current orientation.
     */
    protected void initSwipeRecognizer() {
        SwipeGestureRecognizer leftSwipeRecognizer;
        SwipeGestureRecognizer rightSwipeRecognizer;
        SwipeGestureRecognizer upSwipeRecognizer;
        SwipeGestureRecognizer downSwipeRecognizer;

        leftSwipeRecognizer = new SwipeGestureRecognizer();
        rightSwipeRecognizer = new SwipeGestureRecognizer();
        upSwipeRecognizer = new SwipeGestureRecognizer();
        downSwipeRecognizer = new SwipeGestureRecognizer();

        leftSwipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        rightSwipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        upSwipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        downSwipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");

        leftSwipeRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        rightSwipeRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        upSwipeRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.UP);
        downSwipeRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.DOWN);

        this.addGestureRecognizer(leftSwipeRecognizer);
        this.addGestureRecognizer(rightSwipeRecognizer);
        this.addGestureRecognizer(upSwipeRecognizer);
        this.addGestureRecognizer(downSwipeRecognizer);
    }

    /**
     * This view is the tap recognizer's delegate, and gestureRecognizerShouldReceiveTouch lets
     * every touch through.
     */
    protected void initTapRecognizer() {
        GestureRecognizer tapRecognizer;
        tapRecognizer = new TapGestureRecognizer();
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        this.addGestureRecognizer(tapRecognizer);
    }

    @Override
    protected void didChangeSize(Size oldSize) {
        // Locks the next scrollViewDidScroll, which the resize may trigger, so mCurrentPage is
        // kept rather than derived from an offset computed for the old size.
        super.didChangeSize(oldSize);

        mLockLoadingPage = true;
    }

    /*
     * Instance Methods
     */
    public View getContentView() { return mContentView; }
    public int getCurrentPage() { return mCurrentPage; }
    public void setCurrentPage(int index) { this.setCurrentPage(index, false); }
    /**
     * Indices at or past the page count are ignored. In two-sided mode an odd index rounds down to
     * its spread, so 5 becomes 4. When not animated, the page window loads at once and the
     * delegate hears of the move 10 ms later. When animated, the notice comes from the scroll
     * view's end callbacks or from the delayed block in moveToPageAtIndex.
     */
    public void setCurrentPage(int index, boolean animated) {
        if (mPageViewArray == null || index >= mPageViewArray.size()) {
            return;
        }
        if (mTwoSided) {
            if (index % 2 == 1) {
                index--;
            }
        }
        if (index != mCurrentPage) {
            this.moveToPageAtIndex(index, animated);
        }
        if (animated == false) {
            mCurrentPage = index;
            this.loadPageAtIndex(mCurrentPage);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() { didMoveToPageAnimated(false); }
            });
        }
    }
    /**
     * In reverse two-sided mode, scrolling targets index + 1. Take 10 page slots: page 5 sits at
     * offset 4 widths and page 4 at 5 widths. The spread with pages 4 and 5 therefore starts at
     * the offset of page 5.
     */
    protected void moveToPageAtIndex(int index, boolean animated) {
        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            int newPage;
            if (mTwoSided == true && mReverseDirection == true) {
                newPage = index + 1;
            } else {
                newPage = index;
            }
            this.scrollToPageAtIndex(newPage, animated);
            // mCurrentPage was just set to the target by scrollToPageAtIndex, so this loads around
            // the destination while a cache pass is still pending.
            if (animated && mWaitToCache) {
                this.loadPageAtIndex(mCurrentPage);
            }
        } else if (mTurnEffect == BKPageTurnEffect.CURL) {
            this.loadPageAtIndex(index);
            this.showPageAtIndex(index, false);
            mCurrentPage = index;
        } else {
            if (mCurrentPage != BaseKit.NotFound) {
                this.hidePageAtIndex(mCurrentPage, animated);
            }
            this.loadPageAtIndex(index);
            this.showPageAtIndex(index, animated);
            mCurrentPage = index;

            if (animated) {
                BaseKit.performBlockAfterDelay(300, new Runnable() {
                    public void run() { didMoveToPageAnimated(animated); }
                });
            }
        }
        // Every effect announces an animated move here, before any later end-of-animation notice.
        if (animated) {
            if (mDelegate != null) {
                mDelegate.bookViewWillBeginAnimation(this);
            }
        }
    }
    /**
     * Reports mCurrentPage at the moment it runs, not the index of the move that scheduled it.
     */
    protected void didMoveToPageAnimated(boolean animated) {
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }
    public DataSource getDataSource() { return mDataSource; }
    public void setDataSource(DataSource dataSource) { mDataSource = dataSource; }
    public Delegate getDelegate() { return mDelegate; }
    public void setDelegate(Delegate delegate) { mDelegate = delegate; }
    /**
     * Picks a window of slots, loads empty slots inside it and unloads filled slots outside it.
     * With mCacheCount 1 and two sides, the window reaches 2 pages back and 3 ahead: index 4 of 10
     * loads pages 2 to 7, which are the previous, current and next spreads. Math.min keeps the
     * start at 0 or more and the end at the last page.
     */
    protected void loadPageAtIndex(int index) {
        int startIndex, endIndex;
        // Skimming keeps one page, or one spread when two-sided.
        if (mSkimmingMode) {
            // Only the visible page (or spread) is kept while skimming.
            startIndex = index;
            endIndex = index;
            if (mTwoSided && index + 1 < mPageViewArray.size()) {
                endIndex = index + 1;
            }
        } else {
            int cacheCount, cacheCountAfter;
            cacheCount = mCacheCount;
            cacheCountAfter = cacheCount;
            if (mTwoSided) {
                cacheCount *= 2;
                cacheCountAfter *= 2;
                cacheCountAfter++;
            }
            // With CURL the window grows; two-sided, it reaches 5 pages back and 5 ahead.
            if (mTurnEffect == BKPageTurnEffect.CURL) {
                cacheCount++;
                cacheCountAfter++;
                if (mTwoSided) {
                    cacheCount += 2;
                    cacheCountAfter++;
                }
            }
            startIndex = index - Math.min(index, cacheCount);
            endIndex = Math.min(index + cacheCountAfter, mPageViewArray.size() - 1);
        }
        for (int i = 0; i < mPageViewArray.size(); i++) {
            PapyrusPageView pageView = mPageViewArray.get(i);
            if (i < startIndex || i > endIndex) {
                if (pageView != null) {
                    this.unloadViewForPageAtIndex(i);
                }
            } else {
                if (pageView == null) {
                    this.loadViewForPageAtIndex(i);
                }
            }
        }
        // Stored so needsToLoadPageAtIndex can tell how far scrolling has moved from this window.
        mLastLoadedPage = index;
    }
    /**
     * A view that avoidsReusing stays attached but hidden; other views are detached and released.
     * Both kinds go into the reuse pool, and the slot is emptied before the delegate hears of the
     * unload.
     */
    protected void unloadViewForPageAtIndex(int index) {
        BKBookPageView pageView = (BKBookPageView) mPageViewArray.get(index);
        pageView.setHidden(true);
        if (!pageView.avoidsReusing()) {
            pageView.removeFromSuperview();
            pageView.release();
        }
        this.enqueueReusablePageView(pageView);
        mPageViewArray.set(index, null);
        if (mDelegate != null) {
            mDelegate.bookViewDidUnloadPageAtIndex(this, index);
        }
    }
    /**
     * Non-scrolling effects place every page at x 0, or at one page width for a recto page, and
     * start it hidden at alpha 0 until showPageAtIndex reveals it. Scrolling effects place the
     * page at its scroll offset, visible, inside the scroll view. In vertical mode, a row holds a
     * spread and recto pages shift right.
     */
    protected void loadViewForPageAtIndex(int index) {
        BKView pageView;
        // Needs a data source; the returned view must also be a BKView.
        pageView = (BKView) mDataSource.bookViewGetViewForPageAtIndex(this, index);

        Size pageSize;
        BKPageTurnEffect turnEffect;
        float offsetX, offsetY;
        float pageWidth, pageHeight;

        offsetX = offsetY = 0;
        pageSize = this.getPageSize();
        turnEffect = mTurnEffect;

        if (turnEffect != BKPageTurnEffect.SLIDE && turnEffect != BKPageTurnEffect.SCROLL) {
            if (mTwoSided == true && this.isRectoPage(index) == true) {
                offsetX = pageSize.width;
            }
            pageWidth = pageSize.width;
            pageHeight = pageSize.height;
            pageView.setFrame(new Rect(offsetX, offsetY, pageWidth, pageHeight));
            pageView.setHidden(true);
            pageView.setAlpha(0);

            if (mTurnEffect != BKPageTurnEffect.CURL) {
                mContentView.addView(pageView);
            }
        } else {
            if (mVerticalDirection == false) {
                offsetX = this.getScrollOffsetForPageAtIndex(index);
                pageWidth = pageSize.width;
                pageHeight = pageSize.height;
                pageView.setFrame(new Rect(offsetX, offsetY, pageWidth, pageHeight));
            } else {
                if (mTwoSided == true && this.isRectoPage(index) == true) {
                    offsetX = pageSize.width;
                }
                offsetY = this.getScrollOffsetForPageAtIndex(index);
                pageWidth = pageSize.width;
                pageHeight = pageSize.height;
                pageView.setFrame(new Rect(offsetX, offsetY, pageWidth, pageHeight));
            }
            pageView.setHidden(false);
            pageView.setAlpha(1.0f);
            mScrollView.addView(pageView);
        }
        mPageViewArray.set(index, (PapyrusPageView) pageView);
        this.updateViewForPageAtIndex(index);

        if (mDelegate != null) {
            mDelegate.bookViewDidLoadPageAtIndex(this, index);
        }
    }
    /**
     * Recomputes frames for loaded slots with the same placement rules as loadViewForPageAtIndex.
     * For scrolling effects it then jumps back to the current page without animation.
     */
    protected void layoutPageViews() {
        BKPageTurnEffect turnEffect;
        BKView pageView;
        float offsetX, offsetY;
        float pageWidth, pageHeight;
        Size pageSize = this.getPageSize();

        for (int i = 0; i < mPageViewArray.size(); i++) {
            offsetX = offsetY = pageWidth = pageHeight = 0;
            pageView = (BKView) mPageViewArray.get(i);
            if (pageView == null) continue;

            turnEffect = mTurnEffect;
            if (turnEffect == BKPageTurnEffect.SLIDE || turnEffect == BKPageTurnEffect.SCROLL) {
                if (mVerticalDirection == false) {
                    offsetX = this.getScrollOffsetForPageAtIndex(i);
                    pageWidth = pageSize.width;
                    pageHeight = pageSize.height;
                } else {
                    if (mTwoSided == true && this.isRectoPage(i) == true) {
                        offsetX = pageSize.width;
                    }
                    offsetY = this.getScrollOffsetForPageAtIndex(i);
                    pageWidth = pageSize.width;
                    pageHeight = pageSize.height;
                }
            } else {
                if (mTwoSided == true && this.isRectoPage(i) == true) {
                    offsetX = pageSize.width;
                }
                pageWidth = pageSize.width;
                pageHeight = pageSize.height;
            }
            pageView.setFrame(new Rect(offsetX, offsetY, pageWidth, pageHeight));
        }

        turnEffect = mTurnEffect;
        if (turnEffect == BKPageTurnEffect.SLIDE || turnEffect == BKPageTurnEffect.SCROLL) {
            if (mCurrentPage != BaseKit.NotFound) {
                int pageIndex = mCurrentPage;
                int currentPage = mCurrentPage;
                if (mTwoSided && mReverseDirection) {
                    pageIndex++;
                }
                this.scrollToPageAtIndex(pageIndex, false);
                // scrollToPageAtIndex overwrote mCurrentPage with the shifted index used for
                // reverse two-sided mode, so the real page is restored.
                mCurrentPage = currentPage;
            }
        }
    }
    /**
     * Asks the data source on each call, unlike mTwoSided, which keeps the value read at the last
     * reloadData.
     */
    public boolean isTwoSided() {
        return mDataSource.getNumberOfSidesInBookView(this) == 2;
    }
    public boolean isReverseDirection() { return mReverseDirection; }
    /**
     * Only stores the flag; offsets and recto placement use it at their next computation.
     */
    public void setReverseDirection(boolean reverseDirection) { mReverseDirection = reverseDirection; }
    public boolean isSkimmingMode() { return mSkimmingMode; }
    /**
     * Leaving skimming reloads the full cache window around the current page. Entering it shrinks
     * the window only at the next load.
     */
    public void setSkimmingMode(boolean skimmingMode) {
        if (mSkimmingMode != skimmingMode) {
            mSkimmingMode = skimmingMode;
            if (mSkimmingMode == false) {
                if (mCurrentPage != BaseKit.NotFound) {
                    this.loadPageAtIndex(mCurrentPage);
                }
            }
        }
    }
    public boolean isVerticalDirection() { return mVerticalDirection; }
    public void setVerticalDirection(boolean verticalDirection) { mVerticalDirection = verticalDirection; }
    public boolean needsBackside() { return mNeedsBackside; }
    /**
     * Rebuilds the page controller hook and places the current page again without animation.
     */
    public void setNeedsBackside(boolean needsBackside) {
        if (mNeedsBackside != needsBackside) {
            mNeedsBackside = needsBackside;
            this.buildPageViewController();

            if (mCurrentPage != BaseKit.NotFound) {
                this.moveToPageAtIndex(mCurrentPage, false);
            }
        }
    }
    public void setTurnEffect(BKPageTurnEffect turnEffect) {
        BKPageTurnEffect oldTurnEffect = mTurnEffect;
        // No curl renderer is here to take the page views: CURL turns pages as NONE does, the
        // current page (or spread) shown in place without animation.
        mTurnEffect = (turnEffect == BKPageTurnEffect.CURL) ? BKPageTurnEffect.NONE : turnEffect;
        // Vertical paging is tied to the SCROLL effect; every other effect pages horizontally.
        mVerticalDirection = mTurnEffect == BKPageTurnEffect.SCROLL;
        if (mTurnEffect == BKPageTurnEffect.SLIDE ||
            mTurnEffect == BKPageTurnEffect.SCROLL) {
            // Page views change parent only when the effect really changes. Setting the same
            // effect again just re-shows the scroll view and repositions the current page.
            if (oldTurnEffect != mTurnEffect) {
                this.addPageViewsToView(mScrollView);
                this.setPageViewsVisible(true);
                this.updateContentSize();
                this.layoutPageViews();
            }
            mScrollView.setHidden(false);
        } else if (mTurnEffect == BKPageTurnEffect.CURL) {
            if (oldTurnEffect != mTurnEffect) {
                this.removePageViewsFromSuperView();
                this.setPageViewsVisible(true);
                this.layoutPageViews();
            }
            mScrollView.setHidden(true);
        } else {
            // Pages move into the content view hidden, since showPageAtIndex reveals only the
            // current page or spread.
            if (oldTurnEffect != mTurnEffect) {
                this.addPageViewsToView(mContentView);
                this.setPageViewsVisible(false);
                this.layoutPageViews();
            }
            mScrollView.setVisibility(View.GONE);
        }
        // Shows the current page under the new effect, with no animation.
        if (mCurrentPage != BaseKit.NotFound) {
            this.moveToPageAtIndex(mCurrentPage, false);
        }
    }
    public boolean isTurnEnabled() {
        return mScrollView.isScrollEnabled();
    }
    /**
     * Also enables or disables every gesture recognizer on this view, so taps stop reaching the
     * delegate while turning is off.
     */
    public void setTurnEnabled(boolean turnEnabled) {
        mScrollView.setScrollEnabled(turnEnabled);
        if (turnEnabled) {
            this.enableGestureRecognizer();
        } else {
            this.disableGestureRecognizer();
        }
    }
    public int getNumberOfPages() { return mPageViewArray.size(); }
    /**
     * Returns null for an empty slot or an index past the end.
     */
    public BKBookPageView getPageViewAtIndex(int index) {
        if (index < mPageViewArray.size()) {
            BKBookPageView pageView = mPageViewArray.get(index);
            if (pageView != null) {
                return pageView;
            }
        }
        return null;
    }
    /**
     * In two-sided mode a page is half the view's width: bounds of 800 by 600 give pages of 400 by
     * 600.
     */
    protected Size getPageSize() {
        Size pageSize = this.getBounds().size();
        if (mTwoSided) {
            pageSize.width /= 2;
        }
        return pageSize;
    }
    /**
     * Horizontal: rounds the offset to the nearest page, so offset 1000 with 400-wide pages gives
     * 2.5 + 0.5, truncated to 3. In reverse mode it then counts from the far end of the content.
     * Vertical: each row is a spread, so the row number is doubled in two-sided mode. Results past
     * the last page are clamped to it.
     */
    protected int getPageIndexFromScrollOffset() {
        int index;

        if (mVerticalDirection == false) {
            index = (int) ((mScrollView.getContentOffset().x / this.getPageSize().width) + 0.5f);
            if (index >= mPageViewArray.size()) {
                index = mPageViewArray.size() - 1;
            }

            int numberOfPages = (int) (mScrollView.getContentSize().width / this.getPageSize().width);
            if (mReverseDirection) {
                index = numberOfPages - index - 1;
            }
        } else {
            int multiplier = mTwoSided ? 2 : 1;
            index = (int) ((mScrollView.getContentOffset().y / this.getPageSize().height) + 0.5f);
            index *= multiplier;
            if (index >= mPageViewArray.size()) {
                index = mPageViewArray.size() - 1;
            }
        }

        return index;
    }
    /**
     * Recto pages take the right half of a spread: odd indices in forward mode, even ones in
     * reverse.
     */
    protected boolean isRectoPage(int index) {
        return mReverseDirection ? (index % 2 == 0) : (index % 2 == 1);
    }
    /**
     * In reverse mode, left means toward later pages.
     */
    protected boolean hasMorePagesInLeftSide() {
        return mReverseDirection ? mCurrentPage < this.getLastPage() : mCurrentPage > 0;
    }
    protected boolean hasMorePagesInRightSide() {
        return mReverseDirection ? mCurrentPage > 0 : mCurrentPage < this.getLastPage();
    }
    protected boolean hasMorePagesInUpperSide() {
        return mCurrentPage > 0;
    }
    protected boolean hasMorePagesInLowerSide() {
        return mCurrentPage < this.getLastPage();
    }
    /**
     * In two-sided mode, rounds down to the start of the last spread: 7 or 8 pages both give 6.
     * With no pages it gives -1 single-sided and 0 two-sided, since integer division truncates
     * toward zero.
     */
    protected int getLastPage() {
        return mTwoSided ? (mPageViewArray.size() - 1) / 2 * 2 : mPageViewArray.size() - 1;
    }
    protected int getUpperPage() {
        // Stays 1 even when two-sided: from 4 this gives 3, which setCurrentPage rounds down to
        // spread 2.
        return mCurrentPage - 1;
    }
    protected int getLowerPage() {
        return mCurrentPage + (mTwoSided ? 2 : 1);
    }
    protected int getLeftPage() {
        return mReverseDirection ? mCurrentPage + (mTwoSided ? 2 : 1) : mCurrentPage - (mTwoSided ? 2 : 1);
    }
    protected int getRightPage() {
        return mReverseDirection ? mCurrentPage - (mTwoSided ? 2 : 1) : mCurrentPage + (mTwoSided ? 2 : 1);
    }
    /**
     * Edge band for tap turning, 30% of the view's width or height. At width 1000, taps left of
     * 300 turn left and taps right of 700 turn right.
     */
    protected float getPageTurnThreshold(boolean verticalDirection) {
        float len = verticalDirection ?
                this.getBounds().height :
                this.getBounds().width;
        return len * 0.3f;
    }
    public boolean reachesLastPage() {
        return mCurrentPage == this.getLastPage();
    }
    /**
     * True only when the page differs from the last loaded one and the scroll has moved more than
     * the cache span plus 5 from that page's offset. With 400-wide single pages and mCacheCount 1,
     * that takes more than 405 points.
     */
    protected boolean needsToLoadPageAtIndex(int index) {
        if (mLastLoadedPage != index) {
            if (mVerticalDirection == false) {
                int pageIndex = (mTwoSided && mReverseDirection) ? mLastLoadedPage + 1 : mLastLoadedPage;
                float offset = this.getScrollOffsetForPageAtIndex(pageIndex);
                if (Math.abs(mScrollView.getContentOffset().x - offset) > (this.getPageSize().width * mCacheCount * ((mTwoSided ? 2 : 1)) + 5)) {
                    return true;
                }
            } else {
                float offset = (mLastLoadedPage / (mTwoSided ? 2 : 1)) * this.getPageSize().height;
                if (Math.abs(mScrollView.getContentOffset().y - offset) > (this.getPageSize().height * mCacheCount + 5)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Fills with nulls so slots can be assigned by index in any order.
     */
    protected void buildPageViewArray() {
        int numberOfPages = mDataSource.getNumberOfPagesInBookView(this);
        mPageViewArray = new ArrayList<PapyrusPageView>(numberOfPages);
        for (int i = 0; i < numberOfPages; i++) {
            mPageViewArray.add(null);
        }
    }
    /**
     * Leaves the slot list null, so reloadData rebuilds it straight after. The reuse pool is left
     * as it is.
     */
    protected void destroyPageViewArray() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            BKBookPageView obj = (BKBookPageView) mPageViewArray.get(i);
            if (obj != null) {
                obj.removeFromSuperview();
                obj.release();
            }
        }
        mPageViewArray = null;
    }
    protected void removePageViewsFromSuperView() {
        Iterator it = mPageViewArray.iterator();
        while (it.hasNext()) {
            BKBookPageView pageView = (BKBookPageView) it.next();
            if (pageView != null) {
                pageView.removeFromSuperview();
            }
        }
    }
    protected void addPageViewsToView(BKView view) {
        Iterator it = mPageViewArray.iterator();
        while (it.hasNext()) {
            BKBookPageView pageView = (BKBookPageView) it.next();
            if (pageView != null) {
                view.addView(pageView);
            }
        }
    }
    protected void setPageViewsVisible(boolean visible) {
        Iterator it = mPageViewArray.iterator();
        while (it.hasNext()) {
            BKBookPageView pageView = (BKBookPageView) it.next();
            if (pageView != null) {
                pageView.setHidden(!visible);
                pageView.setAlpha(visible ? 1.0f : 0);
            }
        }
    }
    /**
     * Sets mCurrentPage to the index it is given, which callers shift by one in reverse two-sided
     * mode.
     */
    protected void scrollToPageAtIndex(int index, boolean animated) {
        float offsetX, offsetY;
        offsetX = offsetY = 0;
        if (mVerticalDirection == false) {
            offsetX = this.getScrollOffsetForPageAtIndex(index);
        } else {
            offsetY = this.getScrollOffsetForPageAtIndex(index);
        }
        mScrollView.setContentOffset(new Point(offsetX, offsetY), animated);
        mCurrentPage = index;
    }
    /**
     * The horizontal slot count comes from the content width, so updateContentSize must run first.
     * In reverse mode with 10 slots of 400, index 0 sits at 3600. Vertical rows hold one spread,
     * so index 5 in two-sided mode is row 2.
     */
    protected float getScrollOffsetForPageAtIndex(int index) {
        float offset;
        if (mVerticalDirection == false) {
            int numberOfPages = (int) (mScrollView.getContentSize().width / this.getPageSize().width);
            if (mReverseDirection) {
                offset = this.getPageSize().width * (numberOfPages - index - 1);
            } else {
                offset = this.getPageSize().width * index;
            }
        } else {
            offset = this.getPageSize().height * (index / (mTwoSided ? 2 : 1));
        }
        return offset;
    }
    /**
     * An odd page count in two-sided mode gets one blank page slot so the last spread is full: 7
     * pages give 8 widths, or 3 + 1 = 4 rows. With no pages the size is zero and no lock is set.
     */
    protected void updateContentSize() {
        Size size = new Size(0, 0);
        if (mPageViewArray.size() > 0) {
            Size pageSize = this.getPageSize();
            if (mVerticalDirection == false) {
                size.width = pageSize.width * mPageViewArray.size();
                size.height = pageSize.height;
                if (mTwoSided && mPageViewArray.size() % 2 == 1) {
                    size.width += pageSize.width;
                }
            } else {
                size.width = pageSize.width;
                size.height = pageSize.height * (mPageViewArray.size() / (mTwoSided ? 2 : 1));
                if (mTwoSided && mPageViewArray.size() % 2 == 1) {
                    size.height += pageSize.height;
                }
            }
            // Keeps a scroll callback caused by the new content size from recomputing the current
            // page.
            mLockLoadingPage = true;
        }
        mScrollView.setContentSize(size);
    }
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Content size is set before layout because page offsets are derived from the content
        // width.
        this.updateContentSize();
        this.layoutPageViews();
    }
    protected void updateViewForPageAtIndex(int index) {}
    /**
     * In two-sided mode the facing page is shown too, if it exists.
     */
    protected void showPageAtIndex(int index, boolean animated) {
        this.showViewForPageAtIndex(index, animated);
        if (mTwoSided) {
            if (index + 1 < mPageViewArray.size()) {
                this.showViewForPageAtIndex(index + 1, animated);
            }
        }
    }
    protected void showViewForPageAtIndex(int index, boolean animated) {
        BKBookPageView pageView = (BKBookPageView) mPageViewArray.get(index);
        pageView.setHidden(false);
        pageView.setAlpha(1.0f);
        if (animated && mTurnEffect == BKPageTurnEffect.DISSOLVE) {
            // Puts the incoming page at position 0 among the content view's children while the old
            // page fades in hideViewForPageAtIndex.
            mContentView.addView(pageView, 0);
        }
    }
    protected void hidePageAtIndex(int index, boolean animated) {
        this.hideViewForPageAtIndex(index, animated);
        if (mTwoSided) {
            if (index + 1 < mPageViewArray.size()) {
                this.hideViewForPageAtIndex(index + 1, animated);
            }
        }
    }
    /**
     * Without a dissolve the page is hidden at once. With one it stays visible and its alpha fades
     * to 0 over 300 ms, leaving it unhidden but transparent.
     */
    protected void hideViewForPageAtIndex(int index, boolean animated) {
        final BKBookPageView pageView = (BKBookPageView) mPageViewArray.get(index);
        pageView.setHidden(true);
        pageView.setAlpha(0);
        if (animated && mTurnEffect == BKPageTurnEffect.DISSOLVE) {
            pageView.setHidden(false);
            pageView.setAlpha(1.0f);
            BKAnimator.animateWithDuration(300, new Runnable() {
               public void run() { pageView.setAlpha(0); }
            });
        }
    }
    protected void buildPageViewController() {}
    protected int spineLocationForPageViewController() { return 0; }
    /**
     * Runs 300 ms after a scroll ends. It clears the wait flag, then loads the full window around
     * the page where scrolling settled.
     */
    protected void cacheNeighborsOfCurrentPage() {
        mWaitToCache = false;
        this.loadPageAtIndex(mCurrentPage);
    }
    /**
     * Drops pooled views without releasing them.
     */
    public void flushReusablePageViews() {
        if (mReusablePageViewArray != null) {
            mReusablePageViewArray.clear();
        }
    }
    public void enqueueReusablePageView(BKBookPageView pageView) {
        if (mReusablePageViewArray == null) {
            mReusablePageViewArray = new ArrayList<BKBookPageView>();
        }
        mReusablePageViewArray.add(pageView);
    }
    /**
     * Returns the first pooled view whose identifier matches, skipping those that avoid reuse, or
     * null if none match. A view still attached is detached and released before it is handed out.
     */
    public BKBookPageView dequeueReuablePageViewWithIdentifier(String identifier) {
        int size = mReusablePageViewArray != null ? mReusablePageViewArray.size() : 0;
        for (int i = 0; i < size; i++) {
            BKBookPageView pageView = mReusablePageViewArray.get(i);
            if (pageView.avoidsReusing()) continue;
            if (pageView.getReuseIdentifier().equals(identifier)) {
                if (pageView.getParent() != null) {
                    pageView.removeFromSuperview();
                    pageView.release();
                }
                mReusablePageViewArray.remove(i);
                return pageView;
            }
        }
        return null;
    }
    /**
     * The order matters: slots are sized from the data source, the content size from the slots,
     * and the current page resets to NotFound. No page is loaded here; a following setCurrentPage
     * does that, and any valid index counts as a change.
     */
    public void reloadData() {
        if (mPageViewArray != null) {
            this.destroyPageViewArray();
        }
        mTwoSided = this.isTwoSided();
        this.buildPageViewArray();
        this.buildPageViewController();
        this.updateContentSize();
        mCurrentPage = BaseKit.NotFound;
        mLastLoadedPage = BaseKit.NotFound;
    }
    /**
     * At the right-hand end, reverse mode reports the beginning of the book and forward mode the
     * end.
     */
    public void moveToRightPageAnimated(boolean animated) {
        if (this.hasMorePagesInRightSide() == false) {
            if (mReverseDirection) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            }
        } else {
            this.setCurrentPage(this.getRightPage(), animated);
        }
    }
    public void moveToLeftPageAnimated(boolean animated) {
        if (this.hasMorePagesInLeftSide() == false) {
            if (mReverseDirection) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
        } else {
            this.setCurrentPage(this.getLeftPage(), animated);
        }
    }
    public void moveToUpperPageAnimated(boolean animated) {
        if (this.hasMorePagesInUpperSide() == false) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachBeginOfFirstPage(this);
            }
        } else {
            this.setCurrentPage(this.getUpperPage(), animated);
        }
    }
    public void moveToLowerPageAnimated(boolean animated) {
        if (this.hasMorePagesInLowerSide() == false) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachEndOfLastPage(this);
            }
        } else {
            this.setCurrentPage(this.getLowerPage(), animated);
        }
    }
    /**
     * The current page, then its facing page when two-sided, may consume the back press before
     * this view's default handling.
     */
    public boolean handleBackPressed() {
        BKBookPageView pageView;
        pageView = this.getPageViewAtIndex(mCurrentPage);
        if (pageView != null && pageView.handleBackPressed()) {
            return true;
        }
        if (mTwoSided) {
            pageView = this.getPageViewAtIndex(mCurrentPage + 1);
            if (pageView != null && pageView.handleBackPressed()) {
                return true;
            }
        }
        return super.handleBackPressed();
    }
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent ev) {
        return true;
    }
    /**
     * Taps inside the edge bands turn pages; any tap between them goes to the delegate.
     */
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        Point touchPoint = ((TapGestureRecognizer) gestureRecognizer).getLocationInView(this);
        if (mVerticalDirection == false) {
            float startPoint = this.getPageTurnThreshold(false);
            float endPoint = this.getBounds().width - this.getPageTurnThreshold(false);
            if (touchPoint.x < startPoint) {
                this.moveToLeftPageAnimated(true);
                return;
            } else if (touchPoint.x > endPoint) {
                this.moveToRightPageAnimated(true);
                return;
            }
        } else {
            float startPoint = this.getPageTurnThreshold(true);
            float endPoint = this.getBounds().height - this.getPageTurnThreshold(true);
            if (touchPoint.y < startPoint) {
                this.moveToUpperPageAnimated(true);
                return;
            } else if (touchPoint.y > endPoint) {
                this.moveToLowerPageAnimated(true);
                return;
            }
        }

        // Call default handler if gesture was not handled.
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidTapWithGestureRecognizer(this, gestureRecognizer);
        }
    }
    /**
     * A leftward swipe brings in the right-hand page, and an upward swipe the lower one.
     */
    public void didSwipeWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        SwipeGestureRecognizer swipeGestureRecognizer = (SwipeGestureRecognizer) gestureRecognizer;
        if (swipeGestureRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            if (mVerticalDirection == false) {
                this.moveToRightPageAnimated(true);
            }
        } else if (swipeGestureRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            if (mVerticalDirection == false) {
                this.moveToLeftPageAnimated(true);
            }
        } else if (swipeGestureRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.UP) {
            if (mVerticalDirection == true) {
                this.moveToLowerPageAnimated(true);
            }
        } else if (swipeGestureRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            if (mVerticalDirection == true) {
                this.moveToUpperPageAnimated(true);
            }
        }
    }
    /**
     * Covers every recognizer attached to this view, not only the ones added in this class.
     */
    protected void disableGestureRecognizer() {
        ArrayList<GestureRecognizer> gestureRecognizers = this.getGestureRecognizers();
        for (GestureRecognizer gestureRecognizer : gestureRecognizers) {
            gestureRecognizer.setEnabled(false);
        }
    }
    protected void enableGestureRecognizer() {
        ArrayList<GestureRecognizer> gestureRecognizers = this.getGestureRecognizers();
        for (GestureRecognizer gestureRecognizer : gestureRecognizers) {
            gestureRecognizer.setEnabled(true);
        }
    }
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }
    /**
     * Two-sided horizontal scrolling rounds the page down to its spread, while the vertical index
     * is already even. Pages load only once the scroll has left the cached window.
     */
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        if (mLockLoadingPage == false) {
            mCurrentPage = this.getPageIndexFromScrollOffset();
            if (mVerticalDirection == false && mTwoSided) {
                if (mCurrentPage % 2 == 1) {
                    mCurrentPage--;
                }
            }
            if (this.needsToLoadPageAtIndex(mCurrentPage)) {
                this.loadPageAtIndex(mCurrentPage);
            }
        }
        mLockLoadingPage = false;
    }
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {}
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.bookViewWillBeginDragging(this);
        }
    }
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.bookViewDidEndDragging(this);
        }
    }
    /**
     * Only starting to decelerate at an edge counts as reaching the end of the book.
     */
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        if (mVerticalDirection ? (mScrollView.reachesToTop() || mScrollView.reachesToBottom())
                : (mScrollView.reachesToLeft() || mScrollView.reachesToRight())) {
            mReachesToEndOfScroll = true;
        }
        if (mDelegate != null) {
            mDelegate.bookViewWillBeginAnimation(this);
        }
    }
    /**
     * At an edge, the last page means the end of the book; any other edge is reported as the
     * beginning. Caching waits 300 ms after the move notice.
     */
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        if (mReachesToEndOfScroll) {
            if (this.reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
            mReachesToEndOfScroll = false;
        }
        if (mDelegate != null) {
            mDelegate.bookViewDidEndAnimation(this);
        }
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            public void run() { cacheNeighborsOfCurrentPage(); }
        });
    }
    /**
     * Ends scrolls started by code, such as animated setCurrentPage, with the same notices and
     * delayed caching as a finished drag, but without the edge check.
     */
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.bookViewDidEndAnimation(this);
        }
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            public void run() { cacheNeighborsOfCurrentPage(); }
        });
    }
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View withView) {}
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View withView, float scale) {}
    /**
     * Releases loaded and pooled page views, then detaches the scroll view's delegate before
     * releasing it, so later scroll callbacks do not reach this view.
     */
    @Override
    public void release() {
        super.release();

        // Release page views.
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.release();
            }
        }

        // Release reusable views.
        if (mReusablePageViewArray != null) {
            for (BKBookPageView pageView : mReusablePageViewArray) {
                pageView.release();
            }
        }

        // Release scroll view.
        mScrollView.setDelegate(null);
        mScrollView.release();
    }

}
