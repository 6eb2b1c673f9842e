/*
 * Shows a horizontal run of pages that the user pages through, creating page views on demand from
 * a DataSource and dropping those far from the current page. An inner BKScrollView, one page plus
 * spacing wide, does the scrolling and calls back through its delegate methods.
 * scrollViewDidScroll derives the current page from the offset and reloads the window of pages
 * around it. The scroll-end callbacks inform the Delegate and schedule a delayed re-cache.
 * reloadData must run, with a data source set, before any page can load, and a page size must be
 * set before layout.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKPageScrollView extends BKView implements BKScrollView.Delegate {

    //
    // Types
    //

    public interface DataSource {
        /**
         * Called for each page entering the cache window; the returned view is framed, added to
         * the scroll view and kept here until it is unloaded and released.
         */
        public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView view, int index);
        /**
         * Read only by reloadData; the count fixes the number of page slots and the content width
         * until the next reload.
         */
        public int getNumberOfPagesInPageScrollView(BKPageScrollView view);
    }

    public interface Delegate {
        public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView view, int index);
        public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView view, int index);
        /**
         * animated is false after a non-animated setCurrentPage, reported 10 ms later, and true
         * when a scroll or scroll animation ends.
         */
        public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView view, int index, boolean animated);
        public void pageScrollViewWillBeginDragging(BKPageScrollView view);
        public void pageScrollViewDidEndDragging(BKPageScrollView view);
        public void pageScrollViewWillBeginAnimation(BKPageScrollView view);
        /**
         * This callback and the next are sent only when a fling that began at a scroll edge
         * finishes decelerating.
         */
        public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView view);
        public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView view);
        public void pageScrollViewDidEndAnimation(BKPageScrollView view);
    }

    //
    // Attributes
    //

    private Delegate mDelegate;
    private DataSource mDataSource;
    protected BKScrollView mScrollView;
    /**
     * One slot per page from the data source; a slot holds the page view while it is loaded and
     * null otherwise.
     */
    protected ArrayList<View> mPageViewArray;
    /**
     * Derived from the scroll offset or set by a non-animated setCurrentPage; 2147483646 after
     * reloadData until either happens.
     */
    protected int mCurrentPage;
    /**
     * Center of the window last loaded by loadPageAtIndex, used by needsToLoadPageAtIndex to skip
     * needless reloads.
     */
    protected int mLastLoadedPage;
    /**
     * Pages kept loaded on each side of the current page; 1 unless changed.
     */
    private int mCacheCount;
    private Size mPageSize;
    private float mPageSpacing;
    /**
     * Set when deceleration starts at a scroll edge, read and cleared when deceleration ends.
     */
    protected boolean mReachesToEndOfScroll;
    /**
     * Makes the next scrollViewDidScroll skip recomputing the current page; that call always
     * clears it.
     */
    protected boolean mLockLoadingPage;
    /**
     * True from the start of a drag until deceleration or a scroll animation ends, not when the
     * drag itself ends.
     */
    private boolean mScrolling;
    /**
     * True while a delayed re-cache is pending after scrolling ends; an animated scroll started
     * meanwhile performs it at once.
     */
    protected boolean mWaitToCache;

    //
    // Methods
    //

    public BKPageScrollView(Context context) {
        super(context);
    }

    public BKPageScrollView(Context context, Rect r) {
        super(context, r);
        // Only this constructor takes a page size, from the initial frame; views built otherwise
        // need setPageSize before layout.
        mPageSize = r.size();
    }

    public BKPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        mCacheCount = 1;
        mPageViewArray = new ArrayList<View>();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Starts with an empty frame; layoutSubviews gives it its real size and position.
        mScrollView = new BKScrollView(getContext(), new Rect(0.0F, 0.0F, 0.0F, 0.0F));
        mScrollView.setAutoresizingMask(0);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setPagingEnabled(true);
        // Scroll, drag and deceleration events come back to the BKScrollView.Delegate methods at
        // the end of this class.
        mScrollView.setDelegate(this);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        addView(mScrollView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // The frame is one page step wide and shifted left by half the spacing, so the page, inset
        // by spacing/2 in its slot, is centered; e.g. bounds 400 wide, page 300, spacing 20 give x
        // = 50 - 10 = 40 and width 320, putting the page at 50.
        float X = (getBounds().width - mPageSize.width)/2 - mPageSpacing/2;
        float y = (getBounds().height - mPageSize.height)/2;
        float width = mPageSize.width + mPageSpacing;
        float height = mPageSize.height;
        mScrollView.setFrame(new Rect(X, y, width, height));
        // Content size and page frames both depend on page size and spacing, so they are refreshed
        // on every layout.
        updateContentSize();
        layoutPageViews();
    }

    @Override
    protected void didChangeSize(Size newSize) {
        super.didChangeSize(newSize);
        // A resize can move the scroll offset, so the next scroll callback must not read that as a
        // move to another page.
        mLockLoadingPage = true;
    }

    @Override
    public void release() {
        super.release();
        // Detaching stops the scroll view from calling back into this view after release.
        mScrollView.setDelegate(null);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public int getCacheCount() {
        return mCacheCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getLastPage() {
        if (mPageViewArray.size() > 0) {
            return mPageViewArray.size() - 1;
        }
        // 2147483646 marks "no page"
        return 2147483646;
    }

    public int getNumberOfPages() {
        return mPageViewArray.size();
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public float getPageSpacing() {
        return mPageSpacing;
    }

    public View getViewForPageAtIndex(int i) {
        // Returns null both for an index past the end and for a page that is not loaded.
        if (mPageViewArray != null && mPageViewArray.size() > i) {
            return mPageViewArray.get(i);
        } else {
            return null;
        }
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public boolean isTurnEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public boolean reachesLastPage() {
        return (mCurrentPage == getLastPage());
    }

    /**
     * Discards all page views and reads a fresh page count; both page markers are reset to
     * 2147483646, so no page is loaded until a scroll or setCurrentPage loads a window.
     */
    public void reloadData() {
        if (mPageViewArray != null) {
            destroyPageViewArray();
        }

        buildPageViewArray();
        updateContentSize();

        mCurrentPage = 2147483646;
        mLastLoadedPage = 2147483646;
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setCacheCount(int cacheCount) {
        mCacheCount = cacheCount;
    }

    public void setCurrentPage(int page) {
        setCurrentPage(page, false);
    }

    /**
     * Indexes at or past the page count are ignored. An animated move only starts the scroll: the
     * current page then follows from scrollViewDidScroll and the delegate hears of it when the
     * animation ends. A non-animated move sets the page and loads its window at once.
     */
    public void setCurrentPage(int page, boolean animated) {
        if (mPageViewArray == null || page >= mPageViewArray.size()) {
            return;
        }
        scrollToPageAtIndex(page, animated);
        if (animated == false) {
            mCurrentPage = page;
            loadPageAtIndex(page);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didMoveToPageAnimated(false);
                }
            });
        }
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate del) {
        mDelegate = del;
    }

    public void setPageSize(Size newSize) {
        mPageSize = newSize;
        // Relayout runs at once so the scroll frame, content size and page frames all match the
        // new size.
        layoutSubviews();
    }

    public void setPageSpacing(float pageSpacing) {
        mPageSpacing = pageSpacing;
        layoutSubviews();
    }

    public void setTurnEnabled(boolean enabled) {
        mScrollView.setScrollEnabled(enabled);
    }

    /**
     * Keeps only the current page, ignoring the cache window; the next call to loadPageAtIndex
     * refills its neighbors.
     */
    public void unloadOffscreenPages() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View pageView = mPageViewArray.get(i);
            if (i != mCurrentPage && pageView != null) {
                unloadViewForPageAtIndex(i);
            }
        }
    }

    //
    // Private Methods
    //

    private void buildPageViewArray() {
        int numberOfPages = mDataSource.getNumberOfPagesInPageScrollView(this);
        mPageViewArray = new ArrayList<>();
        // Every slot starts empty; views are created later by loadPageAtIndex.
        for (int i=0; i<numberOfPages; i++) {
            mPageViewArray.add(null);
        }
    }

    private void cacheNeighborsOfCurrentPage() {
        // Clearing the flag first keeps an animated scroll from repeating this load.
        mWaitToCache = false;
        loadPageAtIndex(mCurrentPage);
    }

    private void destroyPageViewArray() {
        // Each loaded view is removed from the scroll view, and every slot, loaded or not, is
        // handed to BKView.release.
        for (View item : mPageViewArray) {
            if (item != null) {
                mScrollView.removeView(item);
            }
            BKView.release(item);
        }
        mPageViewArray.clear();
        // The field stays null until buildPageViewArray replaces it, which reloadData does
        // straight after.
        mPageViewArray = null;
    }

    private void didMoveToPageAnimated(boolean animated) {
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }

    private int getPageIndeFromScrollOffset() {
        // Rounds the offset to the nearest page step; e.g. step 320 and offset 500 give 1.5625 +
        // 0.5, truncated to 2. Indexes past the end clamp to the last page, or to -1 when there
        // are no pages.
        int pageIndex = (int) ((float) mScrollView.getContentOffset().x / (mPageSize.width + mPageSpacing) + 0.5F);
        if (pageIndex >= mPageViewArray.size()) {
            pageIndex = mPageViewArray.size() - 1;
        }
        return pageIndex;
    }

    private void layoutPageViews() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View view = mPageViewArray.get(i);
            if (view == null) {
                continue;
            }
            float width = mPageSize.width;
            float x = width*i + mPageSpacing*i + mPageSpacing/2;
            float y = 0;
            float height = mPageSize.height;
            BKView.setFrame(view, new Rect(x, y, width, height));
        }
        // Keeps the offset on the current page after size or spacing changes; skipped while no
        // page has been chosen since reloadData.
        if (mCurrentPage != 2147483646) {
            scrollToPageAtIndex(mCurrentPage, false);
        }
    }

    private void loadPageAtIndex(int page) {
        // The window is page ± mCacheCount, clipped to valid indexes; e.g. cache 1 and 5 pages:
        // page 0 loads 0..1, page 2 loads 1..3, page 4 loads 3..4. Views outside it are unloaded
        // and empty slots inside it filled.
        int firstPageToLoad = page - Math.min(page, mCacheCount);
        int lastPageToLoad = Math.min(page + mCacheCount, mPageViewArray.size() - 1);
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View view = mPageViewArray.get(i);
            if (i < firstPageToLoad || i > lastPageToLoad) {
                if (view != null) {
                    unloadViewForPageAtIndex(i);
                }
            } else {
                if (view == null) {
                    loadViewForPageAtIndex(i);
                }
            }
        }
        mLastLoadedPage = page;
    }

    private void loadViewForPageAtIndex(int index) {
        View pageView = mDataSource.pageScrollViewGetViewForPageAtIndex(this, index);
        float width = mPageSize.width;
        // Pages sit one page step apart, inset by half the spacing; e.g. page 300, spacing 20,
        // index 2 give x = 600 + 40 + 10 = 650.
        float x = width*index + mPageSpacing*index + mPageSpacing/2;
        float y = 0;
        float height = mPageSize.height;
        BKView.setFrame(pageView, new Rect(x, y, width, height));
        mScrollView.addView(pageView);
        mPageViewArray.set(index, pageView);

        // The delegate is told only once the view is added and stored, so getViewForPageAtIndex
        // already returns it.
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidLoadPageAtIndex(this, index);
        }
    }

    private boolean needsToLoadPageAtIndex(int index) {
        if (mLastLoadedPage == index) {
            return false;
        } else {
            float width = mPageSize.width + mPageSpacing;
            // Reloads only after the offset drifts more than cacheCount pages plus 5 px from the
            // last loaded page. Example: width 300, cache 1, last loaded page 2 means more than
            // 305 away from 600. The page step includes the spacing.
            if (Math.abs(mScrollView.getContentOffset().x - (float) mLastLoadedPage * width) > (float) mCacheCount * width + 5) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void scrollToPageAtIndex(int index, boolean animated) {
        float pageW = mPageSize.width + mPageSpacing;
        // The offset is a whole number of page steps; e.g. step 320 and index 3 give 960.
        float x = pageW * index;
        mScrollView.setContentOffset(new Point(x, 0), animated);
        if (animated) {
            // A re-cache still pending from the last scroll end is done now, around the page that
            // was current before this move.
            if (mWaitToCache == true) {
                loadPageAtIndex(mCurrentPage);
            }
            if (mDelegate != null) {
                mDelegate.pageScrollViewWillBeginAnimation(this);
            }
        }
    }

    private void unloadViewForPageAtIndex(int index) {
        View view = mPageViewArray.get(index);
        // The delegate is told before removal, while the view can still be read from its slot.
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillUnloadPageAtIndex(this, index);
        }
        mScrollView.removeView(view);
        BKView.release(view);
        mPageViewArray.set(index, null);
    }

    private void updateContentSize() {
        Size contentSize = new Size(0, 0);
        // With no pages the content is 0 by 0; otherwise one page step per page, e.g. 5 pages of
        // 300 with spacing 20 give 1600 wide.
        if (mPageViewArray.size() > 0) {
            float width = mPageSize.width + mPageSpacing;
            contentSize.width = width*(float)mPageViewArray.size();
            contentSize.height = mPageSize.height;
        }
        mScrollView.setContentSize(contentSize);
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        // At an edge the current page is either the last page or, in every other case, reported as
        // the first.
        if (mReachesToEndOfScroll) {
            if (reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.pageScrollViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.pageScrollViewDidReachBeginOfFirstPage(this);
                }
            }
            mReachesToEndOfScroll = false;
        }
        mScrolling = false;
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndAnimation(this);
        }
        if (mDelegate != null){
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }

        // Neighbors are re-cached 300 ms after movement stops; the flag marks that this is still
        // pending.
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndDragging(this);
        }
    }

    /**
     * Same ending as deceleration, for programmatic animated scrolls, but without the edge report.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        mScrolling = false;
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndAnimation(this);
        }
        if (mDelegate != null){
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }

        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        if (mLockLoadingPage == false) {
            mCurrentPage = getPageIndeFromScrollOffset();
            // The window reloads only once the offset has drifted far enough from the last loaded
            // center, not on every scroll event.
            if (needsToLoadPageAtIndex(mCurrentPage)) {
                loadPageAtIndex(mCurrentPage);
            }
        }
        mLockLoadingPage = false;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        // The edge state is taken as deceleration starts, because scrollViewDidEndDecelerating
        // reads only the flag.
        boolean atLeft = mScrollView.reachesToLeft();
        boolean atRight = mScrollView.reachesToRight();
        if (atLeft || atRight) {
            mReachesToEndOfScroll = true;
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillBeginAnimation(this);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        mScrolling = true;
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillBeginDragging(this);
        }
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
    }

    /**
     * No view is offered for zooming, and the other zoom callbacks do nothing.
     */
    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }
}
