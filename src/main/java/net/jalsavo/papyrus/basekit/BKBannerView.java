/*
 * Shows a looping carousel of pages from a DataSource and moves between them by sliding, fading or
 * switching instantly, with optional advance on a timer. reloadData must run after a data source
 * is set: it reads the page count, allocates the slot list mPageViewArray and sizes the inner
 * scroll view. Page views are then fetched lazily per slot and placed relative to mCurrentPage. In
 * SLIDE mode the scroll view holds three page widths, and the scroll-end callbacks recenter the
 * current page; the other styles react to swipe gestures and animate alpha. Timed rotation runs
 * through mRotateHandler, and drags, swipes and setCurrentPage each cancel the pending step.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKBannerView extends BKView implements BKScrollView.Delegate {
    // 배너뷰의 슬라이드 전환 방식.
    public enum BKBannerTransitionStyle {
        NONE, SLIDE, DISSOLVE, CROSS_DISSOLVE
    }

    // 배너뷰 이벤트
    public interface Delegate {
        void bannerViewDidAppearPageAtIndex(BKBannerView view, int index);
        void bannerViewDidLoadPageAtIndex(BKBannerView view, int index);
        void bannerViewWillUnloadPageAtIndex(BKBannerView view, int index);
    }

    // 데이터 소스
    public interface DataSource {
        int getNumberOfPagesInBannerView(BKBannerView view);
        View bannerViewGetViewForPageAtIndex(BKBannerView view, int index);
    }

    public BKBannerView(Context context) {
        super(context);
    }

    public BKBannerView(Context context, Rect rect) {
        super(context, rect);
    }

    // =============================================================================================
    // MEMBERS
    // =============================================================================================
    protected BKScrollView mScrollView;
    private DataSource mDataSource;
    private Delegate mDelegate;

    /**
     * Slot index into mPageViewArray, not a data source page. getCurrentPage and the appear event
     * map it back with modulo.
     */
    protected int mCurrentPage;
    protected int mNumberOfPages;
    /**
     * One entry per slot, null until that slot is loaded. The whole list stays null until
     * reloadData runs.
     */
    protected ArrayList<View> mPageViewArray;
    private BKBannerTransitionStyle mTransitionStyle;
    /**
     * Seconds between automatic steps. scheduleToRotate multiplies this by 1000 to get the handler
     * delay.
     */
    private float mRotateInterval;
    /**
     * Fade length in seconds, converted to whole milliseconds, so 0.3 becomes 300.
     */
    private float mDuration;
    /**
     * True from the start of a drag until scrollViewDidEndScroll has handled the end.
     */
    private boolean mScrolling;
    protected boolean mIsRotating;
    private Handler mRotateHandler;

    // =============================================================================================
    // PRIVATE METHODS
    // =============================================================================================
    private void buildPageViewArray() {
        // 페이지가 두 개일 경우 좌우 페이지가 서로 겹치지 않도록 4개의 페이지를 둔다.
        int pageCount = mNumberOfPages;
        // With two pages, the left and right neighbours would be the same slot, so each page gets
        // two slots. Slots 0 to 3 map to pages 0, 1, 0, 1, so from slot 0 the left neighbour is
        // slot 3 and the right is slot 1: two separate views of page 1.
        if (pageCount == 2) {
            // 2 -> 4
            pageCount = 4;
        }

        // Slots start empty and are filled on demand by loadViewForPageAtIndex. A page count of
        // zero gives an empty list.
        mPageViewArray = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            mPageViewArray.add(null);
        }
    }

    private void cancelRotating() {
        // A null token removes every Runnable posted to this handler, so any queued rotation is
        // dropped.
        mRotateHandler.removeCallbacksAndMessages(null);
    }

    private void destroyPageViewArray() {
        // Unloading each filled slot fires the will-unload event before the view leaves its
        // parent.
        for (int i = 0; i < mPageViewArray.size(); ++i) {
            View pageView = mPageViewArray.get(i);
            if (pageView != null) {
                unloadViewForPageAtIndex(i);
            }
        }
        mPageViewArray = null;
    }

    private void didSetCurrentPage() {
        if (mDelegate != null) {
            // Reports the data source page, not the slot: with two pages, slot 3 reports page 1.
            mDelegate.bannerViewDidAppearPageAtIndex(this, mCurrentPage % mNumberOfPages);
        }
    }

    private int getLeftPage() {
        // Wraps around, so from slot 0 the left neighbour is the last slot.
        return (mCurrentPage == 0) ? (mPageViewArray.size() - 1) : (mCurrentPage - 1);
    }

    private int getRightPage() {
        // From the last slot the right neighbour wraps to slot 0. With a single slot, both
        // neighbours are the current slot itself.
        return (mCurrentPage >= mPageViewArray.size() - 1) ? 0 : (mCurrentPage + 1);
    }

    private void initSwipeRecognizer() {
        SwipeGestureRecognizer leftSwipe = new SwipeGestureRecognizer();
        SwipeGestureRecognizer rightSwipe = new SwipeGestureRecognizer();

        leftSwipe.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        rightSwipe.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.RIGHT);

        // Both recognizers report to didSwipeWithGestureRecognizer, which reads the direction to
        // pick the target page.
        leftSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        rightSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");

        mScrollView.addGestureRecognizer(leftSwipe);
        mScrollView.addGestureRecognizer(rightSwipe);
    }

    private void loadCurrentPageAtCenter() {
        // The current page takes the middle third of the content, at x equal to the banner width.
        View currentView = loadViewForPageAtIndex(mCurrentPage);
        BKView.setFrame(currentView, new Rect(this.getBounds().width, 0, this.getBounds().width, this.getBounds().height));
        mScrollView.bringChildToFront(currentView);

        // Only sliding needs the neighbours loaded beside it so a drag can reveal them. For width
        // 320 they sit at x 0 and x 640.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            View leftView = loadViewForPageAtIndex(getLeftPage());
            View rightView = loadViewForPageAtIndex(getRightPage());

            BKView.setFrame(leftView, new Rect(0, 0, this.getBounds().width, this.getBounds().height));
            mScrollView.bringChildToFront(leftView);

            BKView.setFrame(rightView, new Rect(this.getBounds().width * 2, 0, this.getBounds().width, this.getBounds().height));
            mScrollView.bringChildToFront(rightView);
        }

        // Scrolling to the current view's origin shows the middle third again, ready to drag
        // either way.
        mScrollView.setContentOffset(BKView.getOrigin(currentView));
    }

    private View loadViewForPageAtIndex(int page) {
        // The data source is asked once per empty slot, with the slot reduced modulo the page
        // count. The view is then kept until that slot is unloaded.
        View pageView = mPageViewArray.get(page);

        if (pageView == null) {
            pageView = mDataSource.bannerViewGetViewForPageAtIndex(this, page % mNumberOfPages);

            // scrollView에 페이지 추가하고, 배열에 plug.
            mScrollView.addView(pageView);
            mPageViewArray.set(page, pageView);

            // 이벤트
            if (mDelegate != null) {
                // Unlike bannerViewDidAppearPageAtIndex, this event passes the slot index, not the
                // reduced page.
                mDelegate.bannerViewDidLoadPageAtIndex(this, page);
            }
        }
        return pageView;
    }

    private void scheduleToRotate() {
        // The handler delay is in milliseconds, so the default 7 second interval posts rotatePage
        // after 7000 ms.
        mRotateHandler.postDelayed(new Runnable() {
            public void run() {
                rotatePage();
            }
        }, (long) (mRotateInterval * 1000));
    }

    private void scrollViewDidEndScroll(BKScrollViewBase scrollView) {
        // Paging leaves the offset near 0, one width or two widths, and half-width thresholds pick
        // the move. For width 320, an offset below 160 moves left, above 480 moves right, and
        // anything between keeps the page.
        if (scrollView.getContentOffset().x < this.getBounds().width * 0.5) {
            mCurrentPage = getLeftPage();
        }
        if (scrollView.getContentOffset().x > this.getBounds().width * 1.5) {
            mCurrentPage = getRightPage();
        }

        // 아직 데이터 로딩현황에 따라 페이지 뷰의 위치지정이 일어날 수 있음.
        if (mDataSource != null) {
            // Recentering loads the neighbours around the new slot, so the next drag has a page on
            // each side.
            loadCurrentPageAtCenter();
            didSetCurrentPage();
        }

        // 회전 스케줄 시작!
        if (mIsRotating) {
            // Timed SLIDE steps finish here after the animated scroll, so this is where the next
            // step is queued.
            scheduleToRotate();
        }

        mScrolling = false;
    }

    private void unloadViewForPageAtIndex(int page) {
        View view = mPageViewArray.get(page);

        // 이벤트
        if (mDelegate != null) {
            // Like the load event, this passes the slot index.
            mDelegate.bannerViewWillUnloadPageAtIndex(this, page);
        }

        // 뷰를 제거하고 참조를 끊는다
        BKView.removeFromSuperview(view);
        // Clearing the slot makes the next load ask the data source again.
        mPageViewArray.set(page, null);
    }

    private void updateScrollView() {
        // Three widths leave room for the left, current and right pages. Scrolling stays off with
        // a single slot, since there is no other page to move to.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            mScrollView.setContentSize(new Size(this.getBounds().width * 3, this.getBounds().height));
            mScrollView.setContentOffset(new Point(this.getBounds().width, 0));
            mScrollView.setScrollEnabled(false);
            if(mPageViewArray.size() > 1)
                mScrollView.setScrollEnabled(true);
        } else {
            // Fade and instant styles keep the content equal to the bounds with scrolling off, so
            // only swipes and rotation change pages.
            mScrollView.setContentSize(this.getBounds().size());
            mScrollView.setContentOffset(new Point(0, 0));
            mScrollView.setScrollEnabled(false);
        }
    }

    private void crossDissolveToLeftPage() {
        // The current view stays opaque while the target is placed over it fully transparent. Over
        // mDuration the old view then fades out and the new one fades in.
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View leftView = loadViewForPageAtIndex(getLeftPage());

        BKView.setAlpha(currentView, 1.0f);

        BKView.setFrame(leftView, mScrollView.getBounds());
        BKView.setAlpha(leftView, 0.0f);
        mScrollView.bringChildToFront(leftView);

        BKAnimator.animateWithDuration((int) (mDuration*1000), new Runnable() {
            public void run() {
                BKView.setAlpha(currentView, 0.0f);
                BKView.setAlpha(leftView, 1.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                // mCurrentPage advances only on completion, so a swipe made during the fade still
                // moves relative to the previous slot.
                mCurrentPage = getLeftPage();
                didSetCurrentPage();
            }
        });
    }

    private void crossDissolveToRightPage() {
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View rightView = loadViewForPageAtIndex(getRightPage());

        BKView.setAlpha(currentView, 1.0f);

        BKView.setFrame(rightView, mScrollView.getBounds());
        BKView.setAlpha(rightView, 0.0f);
        mScrollView.bringChildToFront(rightView);

        BKAnimator.animateWithDuration((int) (mDuration*1000), new Runnable() {
            public void run() {
                BKView.setAlpha(currentView, 0.0f);
                BKView.setAlpha(rightView, 1.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mCurrentPage = getRightPage();
                didSetCurrentPage();
            }
        });
    }

    private void dissolveToLeftPage() {
        // Unlike the cross dissolve, only the target fades in on top, and the current view stays
        // opaque underneath.
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View leftView = loadViewForPageAtIndex(getLeftPage());

        BKView.setAlpha(currentView, 1.0f);

        BKView.setFrame(leftView, mScrollView.getBounds());
        BKView.setAlpha(leftView, 0.0f);
        mScrollView.bringChildToFront(leftView);

        BKAnimator.animateWithDuration((int) (mDuration*1000), new Runnable() {
            public void run() {
                BKView.setAlpha(leftView, 1.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mCurrentPage = getLeftPage();
                didSetCurrentPage();
            }
        });
    }

    private void dissolveToRightPage() {
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View rightView = loadViewForPageAtIndex(getRightPage());

        BKView.setAlpha(currentView, 1.0f);

        BKView.setFrame(rightView, mScrollView.getBounds());
        BKView.setAlpha(rightView, 0.0f);
        mScrollView.bringChildToFront(rightView);

        BKAnimator.animateWithDuration((int) (mDuration*1000), new Runnable() {
            public void run() {
                BKView.setAlpha(rightView, 1.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mCurrentPage = getRightPage();
                didSetCurrentPage();
            }
        });
    }

    private void showLeftPage() {
        // No animation: the neighbour is given the centre frame and raised, then becomes current
        // at once.
        View leftView = loadViewForPageAtIndex(getLeftPage());
        BKView.setFrame(leftView, new Rect(this.getBounds().width, 0, this.getBounds().width, this.getBounds().height));
        mScrollView.bringChildToFront(leftView);
        mCurrentPage = getLeftPage();
        didSetCurrentPage();
    }

    private void showRightPage() {
        View rightView = loadViewForPageAtIndex(getRightPage());
        BKView.setFrame(rightView, new Rect(this.getBounds().width, 0, this.getBounds().width, this.getBounds().height));
        mScrollView.bringChildToFront(rightView);
        mCurrentPage = getRightPage();
        didSetCurrentPage();
    }

    private void slideToLeftPage() {
        // Animated scroll to the left third. The page switch is made in scrollViewDidEndScroll
        // once the scroll ends.
        mScrollView.setContentOffset(new Point(0, 0), true);
    }

    private void slideToRightPage() {
        mScrollView.setContentOffset(new Point(this.getBounds().width * 2, 0), true);
    }

    // =============================================================================================
    // PUBLIC METHODS
    // =============================================================================================
    //
    // METHODS
    //
    public void didSwipeWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // Swiping left moves to the right-hand page, and swiping right moves to the left-hand one.
        // SLIDE matches no branch here, so paging drags move its pages.
        SwipeGestureRecognizer recognizer = (SwipeGestureRecognizer) gestureRecognizer;

        // The pending step is cancelled first and requeued after the move, so the full interval
        // restarts.
        if (mIsRotating) {
            cancelRotating();
        }

        if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            if (recognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                dissolveToRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (recognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                dissolveToLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            if (recognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                crossDissolveToRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (recognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                crossDissolveToLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            if (recognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                showRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (recognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                showLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        }
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mCurrentPage = Integer.MAX_VALUE - 1;   // 4바이트 범위의 최대을 페이지 값을 주어도 문제가 없도록 큰 페이지 값만 유지
        // Defaults are a 7 second rotation interval, a 0.3 second fade and sliding transitions.
        mRotateInterval = 7;
        mDuration = 0.3f;
        mTransitionStyle = BKBannerTransitionStyle.SLIDE;

        // Handler() binds to the looper of the thread running initAttributes, so rotation steps
        // run on that thread.
        mRotateHandler = new Handler();

        this.setBackgroundColor(0x00000000);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The scroll view covers the banner's bounds and reports its scroll events back to this
        // view as its delegate.
        mScrollView = new BKScrollView(getContext(), getBounds());
        // 가로/세로 크기 자동 조절
        mScrollView.setAutoresizingMask(18);
        mScrollView.setDelegate(this);
        // Paging stops drags on whole widths, which the offset thresholds in
        // scrollViewDidEndScroll depend on.
        mScrollView.setPagingEnabled(true);
        mScrollView.setBounces(false);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        mScrollView.setScrollsToTop(false);
        addView(mScrollView);

        initSwipeRecognizer();
    }

    public boolean isRotating() { return mIsRotating; }

    public boolean isScrolling() {
        return mScrolling;
    }

    @Override
    public void release() {
        super.release();
        // Rotation stops before the delegate is cleared, so no queued step runs against a released
        // view.
        stopRotating();
        mScrollView.setDelegate(null);
    }

    public void reloadData() {
        // The count is read first because buildPageViewArray sizes the slots from it, and the old
        // slots are unloaded before the list is replaced.
        mNumberOfPages = mDataSource.getNumberOfPagesInBannerView(this);

        if (mPageViewArray != null) {
            destroyPageViewArray();
        }
        buildPageViewArray();
        // updateScrollView reads the new slot count to decide whether scrolling is allowed. No
        // page view is loaded here; setCurrentPage or the end of a scroll places them.
        updateScrollView();
        mCurrentPage = 0;
    }

    public void rotatePage() {
        // Only SLIDE does not requeue here; its next step is queued when the animated scroll ends.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            slideToRightPage();
        } else if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            dissolveToRightPage();
            scheduleToRotate();
        } else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            crossDissolveToRightPage();
            scheduleToRotate();
        } else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            showRightPage();
            scheduleToRotate();
        }
    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        scrollViewDidEndScroll(scrollView);
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
        // When deceleration follows, scrollViewDidEndDecelerating handles the end instead, so each
        // drag is processed once.
        if (!decelerate) {
            scrollViewDidEndScroll(scrollView);
        }
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        scrollViewDidEndScroll(scrollView);
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
        // EMPTY
    }

    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // EMPTY
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
        // EMPTY
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        // EMPTY
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        // A drag pauses the timer, and scrollViewDidEndScroll queues the next step when the drag
        // ends.
        if (mIsRotating) {
            cancelRotating();
        }
        mScrolling = true;
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
        // EMPTY
    }

    // =============================================================================================
    // GET/SETTERS
    // =============================================================================================

    public int getCurrentPage() {
        // Requires mNumberOfPages to be nonzero, since a modulo by zero throws.
        return mCurrentPage % mNumberOfPages;
    }

    public void setCurrentPage(int currentPage) {
        if (mPageViewArray != null) {
            // 아직 reloadData가 호출되지 않았으면 pageViewArray는 null이다.
            if (currentPage < mNumberOfPages) {
                mCurrentPage = currentPage;

                // The pending step is dropped and requeued, so the interval restarts from this
                // jump.
                if (mIsRotating) {
                    cancelRotating();
                }

                loadCurrentPageAtCenter();
                didSetCurrentPage();

                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;

        // The scroll view stays attached to this view whatever the banner delegate is, so SLIDE
        // page tracking continues.
        if (mDelegate != null) {
            mScrollView.setDelegate(this);
        } else {
            mScrollView.setDelegate(this);
        }
    }

    public float getDuration() {
        return mDuration;
    }

    /**
     * Seconds. The value is read as each fade starts, so a change affects the next transition.
     */
    public void setDuration(float duration) {
        mDuration = duration;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    /**
     * reloadData must follow, since only it reads the page count from the source.
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public int getNumberOfPages(){
        return mNumberOfPages;
    }

    public float getRotateInterval() {
        return mRotateInterval;
    }

    /**
     * Seconds. The new value applies from the next scheduled step.
     */
    public void setRotateInterval(float rotateInterval) {
        mRotateInterval = rotateInterval;
    }

    public BKBannerTransitionStyle getTransitionStyle() {
        return mTransitionStyle;
    }

    /**
     * The scroll view layout for a style is applied only in reloadData, so a later change needs
     * another reload to resize the content.
     */
    public void setTransitionStyle(BKBannerTransitionStyle transitionStyle) {
        mTransitionStyle = transitionStyle;
    }

    public void startRotating() {
        // Needs reloadData to have run, since it reads the slot list size. With a single page,
        // nothing is scheduled.
        if (!mIsRotating && mPageViewArray.size() > 1) {
            scheduleToRotate();
            mIsRotating = true;
        }
    }

    public void stopRotating() {
        if (mIsRotating) {
            cancelRotating();
            mIsRotating = false;
        }
    }

    public View getViewForPageAtIndex(int pageIndex) {
        // Takes a slot index, not a page. Returns null for a slot past the end or one not yet
        // loaded.
        if (pageIndex < mPageViewArray.size())
        {
            View retView = mPageViewArray.get(pageIndex);
            if(retView!=null)
            {
                return retView;
            }
        }
        return null;
    }
}
