/*
 * Implements scrolling by keeping its own contentOffset and mirroring it into the View scroll
 * position with scrollTo, so subviews placed in content coordinates shift under the view.
 * onInterceptTouchEvent takes a gesture from the children once it passes the touch slop or lands
 * on moving content. onTouchEvent then tracks velocity, drags through dragOffset and on lift hands
 * off to endDragging, which either settles with an OverScroller stepped by mScrollStep each
 * animation frame or stops. Pinches go through a ScaleGestureDetector to applyZoomScale, which
 * scales the delegate's view and the content size together. Offset changes funnel through
 * applyContentOffset, which tells the delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * A view whose subviews lie on a content area of contentSize, of which the part at contentOffset
 * shows. Dragging moves the offset (with a rubber band past the edges when it bounces), a fling
 * decelerates, paging stops on whole pages of the view's size, and a pinch zooms the view that the
 * delegate names. The delegate hears each step.
 */
public class BKScrollView extends BKView implements BKScrollViewBase {

    //------------------------------------------------------------------------------------------------------------------
    // BKScrollView.Delegate interface
    //------------------------------------------------------------------------------------------------------------------

    public interface Delegate {
        void scrollViewDidScroll(BKScrollViewBase scrollView);
        void scrollViewWillBeginDragging(BKScrollViewBase scrollView);
        void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate);
        void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView);
        void scrollViewDidEndDecelerating(BKScrollViewBase scrollView);
        void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView);
        View getViewForZoomingInScrollView(BKScrollViewBase scrollView);
        void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view);
        void scrollViewDidZoom(BKScrollViewBase scrollView);
        void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale);
    }

    //------------------------------------------------------------------------------------------------------------------
    // BKScrollView class
    //------------------------------------------------------------------------------------------------------------------

    private static final int ANIMATION_DURATION = 250;

    private Delegate mDelegate;
    /**
     * Offset in content pixels. It may go below 0 or past the maximum during a bouncing drag or a
     * pinch that overshoots the scale limits, and endDragging and endZooming bring it back.
     */
    private Point mContentOffset = new Point(0, 0);
    private Size mContentSize = new Size(0, 0);

    private boolean mBounces = true;
    private boolean mBouncesZoom = true;
    private boolean mAlwaysBounceHorizontal = false;
    private boolean mAlwaysBounceVertical = false;
    private boolean mScrollEnabled = true;
    private boolean mPagingEnabled = false;
    private boolean mShowsHorizontalScrollIndicator = true;

    /**
     * Must match the scale set on the zooming view, because applyZoomScale resizes the content by
     * the ratio between the new scale and this one.
     */
    private float mZoomScale = 1.0f;
    private float mMinimumZoomScale = 1.0f;
    private float mMaximumZoomScale = 1.0f;
    /**
     * Fetched from the delegate when a pinch begins or setZoomScale runs; applyZoomScale does
     * nothing while it is null.
     */
    private View mZoomingView;

    /**
     * True from the move that passes the slop until the finger lifts or the gesture is cancelled.
     */
    private boolean mDragging;
    /**
     * True while mScroller runs a fling or settle; mScrollStep stops stepping once it is cleared.
     */
    private boolean mDecelerating;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Where the gesture started; the slop is measured from here, while mLastTouchX/Y follow each
     * event to give per-event deltas.
     */
    private float mDownX;
    private float mDownY;
    private int mScrollTouchSlop;
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private OverScroller mScroller;
    private ValueAnimator mAnimator;
    private ScaleGestureDetector mScaleDetector;

    public BKScrollView(Context context, Rect frame) {
        super(context, frame);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mScrollTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        // Returning false from onScaleBegin when there is no view to zoom makes the detector
        // ignore the rest of that pinch.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return beginZooming();
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = mZoomScale * detector.getScaleFactor();
                // With zoom bouncing a pinch may go past the limits, and endZooming snaps it back.
                if (!mBouncesZoom) {
                    scale = Math.max(mMinimumZoomScale, Math.min(mMaximumZoomScale, scale));
                }
                applyZoomScale(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                endZooming();
            }
        });
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        initScrollBars();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public boolean alwaysBounceHorizontal() {
        return mAlwaysBounceHorizontal;
    }

    public boolean alwaysBounceVertical() {
        return mAlwaysBounceVertical;
    }

    public boolean bounces() {
        return mBounces;
    }

    public boolean bouncesZoom() {
        return mBouncesZoom;
    }

    @Override
    public Point getContentOffset() {
        return mContentOffset.clone();
    }

    @Override
    public Size getContentSize() {
        return mContentSize.clone();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public float getZoomScale() {
        return mZoomScale;
    }

    @Override
    public boolean isDecelerating() {
        return mDecelerating;
    }

    @Override
    public boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /**
     * True when the visible part reaches the bottom of the content.
     */
    @Override
    public boolean reachesToBottom() {
        // Allows one pixel for rounding, e.g. content 1000 high in a 400-high view at offset 599.5
        // counts as the bottom.
        return mContentOffset.y + getBounds().height >= mContentSize.height - 1.0f;
    }

    /**
     * True when the offset stands on a whole page (a multiple of the view's size).
     */
    @Override
    public boolean reachesToPage() {
        Rect bounds = getBounds();
        // Compares the offset with the nearest whole page and accepts a difference under one
        // pixel, e.g. width 320 and x 640.4 is 0.4 from page 2, so it counts. An axis of zero size
        // always counts as on a page.
        boolean onPageX = (bounds.width <= 0) || Math.abs(mContentOffset.x - Math.round(mContentOffset.x / bounds.width) * bounds.width) < 1.0f;
        boolean onPageY = (bounds.height <= 0) || Math.abs(mContentOffset.y - Math.round(mContentOffset.y / bounds.height) * bounds.height) < 1.0f;
        return onPageX && onPageY;
    }

    @Override
    public boolean reachesToTop() {
        return mContentOffset.y <= 0.0f;
    }

    public boolean reachesToLeft() {
        return mContentOffset.x <= 0.0f;
    }

    /**
     * True when the visible part reaches the right end of the content.
     */
    public boolean reachesToRight() {
        return mContentOffset.x + getBounds().width >= mContentSize.width - 1.0f;
    }

    public void setAlwaysBounceHorizontal(boolean flag) {
        mAlwaysBounceHorizontal = flag;
    }

    public void setAlwaysBounceVertical(boolean flag) {
        mAlwaysBounceVertical = flag;
    }

    public void setBounces(boolean flag) {
        mBounces = flag;
    }

    public void setBouncesZoom(boolean flag) {
        mBouncesZoom = flag;
    }

    public void setContentOffset(Point contentOffset) {
        setContentOffset(contentOffset, false);
    }

    /**
     * Moves the visible part; an animated move ends with scrollViewDidEndScrollingAnimation.
     */
    public void setContentOffset(Point contentOffset, boolean animated) {
        // A running animation or fling is stopped first so it cannot overwrite the new offset. An
        // animated move interpolates linearly from the offset at the call to the target over
        // ANIMATION_DURATION ms.
        stopScrolling();
        if (!animated) {
            applyContentOffset(contentOffset.x, contentOffset.y);
            return;
        }
        final float fromX = mContentOffset.x;
        final float fromY = mContentOffset.y;
        final float toX = contentOffset.x;
        final float toY = contentOffset.y;
        mAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float)animation.getAnimatedValue();
                applyContentOffset(fromX + (toX - fromX) * f, fromY + (toY - fromY) * f);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // An Android animator calls onAnimationEnd after onAnimationCancel, so this flag keeps
            // a cancelled move from jumping to its target or reporting an end.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                if (!mCancelled) {
                    applyContentOffset(toX, toY);
                    if (mDelegate != null) {
                        mDelegate.scrollViewDidEndScrollingAnimation(BKScrollView.this);
                    }
                }
            }
        });
        mAnimator.start();
    }

    public void setContentSize(Size contentSize) {
        mContentSize = contentSize.clone();
        // An offset past the end of the new content comes back to its end.
        applyContentOffset(Math.min(mContentOffset.x, getMaxOffsetX()), Math.min(mContentOffset.y, getMaxOffsetY()));
        awakenScrollBars();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setMaximumZoomScale(float scale) {
        mMaximumZoomScale = scale;
    }

    public void setMinimumZoomScale(float scale) {
        mMinimumZoomScale = scale;
    }

    public void setPagingEnabled(boolean flag) {
        mPagingEnabled = flag;
    }

    public void setScrollEnabled(boolean flag) {
        mScrollEnabled = flag;
    }

    public void setShowsHorizontalScrollIndicator(boolean flag) {
        mShowsHorizontalScrollIndicator = flag;
        setHorizontalScrollBarEnabled(flag);
    }

    public void setShowsVerticalScrollIndicator(boolean flag) {
        setVerticalScrollBarEnabled(flag);
    }

    /**
     * Scales the delegate's zooming view about its top-left corner; the content size follows.
     */
    public void setZoomScale(float scale) {
        View view = (mDelegate != null) ? mDelegate.getViewForZoomingInScrollView(this) : null;
        mZoomingView = view;
        // The scale is clamped to the limits. Without a zooming view only the stored scale
        // changes, and the content size is left alone.
        float newScale = Math.max(mMinimumZoomScale, Math.min(mMaximumZoomScale, scale));
        if (view == null) {
            mZoomScale = newScale;
            return;
        }
        // Zooming about (0,0) keeps the content's top-left point fixed, so the offset scales by
        // the same ratio as the content.
        applyZoomScale(newScale, 0, 0);
    }

    public boolean showsHorizontalScrollIndicator() {
        return mShowsHorizontalScrollIndicator;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Visibility
    //------------------------------------------------------------------------------------------------------------------

    /**
     * True when the subview's frame overlaps the visible part of the content.
     */
    public boolean isSubviewVisible(View view) {
        // Both rectangles are in content coordinates: the visible part is the offset with the
        // view's size.
        Rect visible = new Rect(mContentOffset, getBounds().size());
        Rect frame = BKView.getFrame(view);
        // A scaled subview's frame is grown from its origin, which matches the top-left pivot
        // applyZoomScale sets.
        if (view.getScaleX() != 1.0f || view.getScaleY() != 1.0f) {
            frame = new Rect(frame.x, frame.y, frame.width * view.getScaleX(), frame.height * view.getScaleY());
        }
        return visible.intersects(frame);
    }

    /**
     * Scrolls the least needed so that rect (in content coordinates) shows.
     */
    public void scrollRectToVisible(Rect rect, boolean animated) {
        Size size = getBounds().size();
        float x = mContentOffset.x;
        float y = mContentOffset.y;
        // The right edge is tested before the left, so the left edge wins for a rect wider than
        // the view. With a 300-wide view at offset 0 and a rect at x=100 of width 500, x first
        // becomes 300 and then 100.
        if (rect.getMaxX() > x + size.width) {
            x = rect.getMaxX() - size.width;
        }
        if (rect.x < x) {
            x = rect.x;
        }
        if (rect.getMaxY() > y + size.height) {
            y = rect.getMaxY() - size.height;
        }
        if (rect.y < y) {
            y = rect.y;
        }
        // The target is kept within the content, so the rect may stay partly hidden near the
        // content's edges.
        x = clamp(x, getMaxOffsetX());
        y = clamp(y, getMaxOffsetY());
        if (x != mContentOffset.x || y != mContentOffset.y) {
            setContentOffset(new Point(x, y), animated);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Touch handling
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Whatever the superclass intercepts stays intercepted.
        if (super.onInterceptTouchEvent(e)) {
            return true;
        }
        if (!mScrollEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastTouchX = e.getX();
                mDownY = mLastTouchY = e.getY();
                // A touch on a moving content stops it and belongs to the scroll view.
                if (mDecelerating) {
                    stopScrolling();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is taken from the children only when a pinch could zoom.
                return canZoom();
            case MotionEvent.ACTION_MOVE:
                // A move is taken from the children once it passes the slop along an axis that can
                // scroll.
                return exceedsTouchSlop(e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Unless scrolling is disabled this method returns true for every event, whatever super
        // returned, so the gesture keeps coming here.
        boolean handled = super.onTouchEvent(e);
        if (!mScrollEnabled) {
            return handled;
        }
        // The pinch detector only sees events while zooming is possible.
        if (canZoom()) {
            mScaleDetector.onTouchEvent(e);
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down that reaches this view directly also halts any motion still in progress.
                stopScrolling();
                mDownX = mLastTouchX = e.getX();
                mDownY = mLastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While more than one finger is down, only the pinch moves the content.
                if (e.getPointerCount() > 1) {
                    break;
                }
                if (!mDragging && exceedsTouchSlop(e)) {
                    beginDragging();
                }
                if (mDragging) {
                    // Deltas are the last position minus the current one, because a finger moving
                    // left or up raises the offset; a finger going from x=200 to x=180 scrolls 20
                    // to the right.
                    float dx = mLastTouchX - e.getX();
                    float dy = mLastTouchY - e.getY();
                    applyContentOffset(dragOffset(mContentOffset.x, dx, getMaxOffsetX(), canScrollHorizontally()),
                                       dragOffset(mContentOffset.y, dy, getMaxOffsetY(), canScrollVertically()));
                }
                mLastTouchX = e.getX();
                mLastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag continues from the finger that stays. With two pointers the other one
                // is index 1 when index 0 lifts, else index 0. Resetting the last touch to it
                // avoids a jump on the next move.
                int remaining = (e.getActionIndex() == 0) ? 1 : 0;
                mLastTouchX = e.getX(remaining);
                mLastTouchY = e.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Velocity in pixels per second, capped at the system maximum and negated into
                    // the content direction like the drag deltas.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    endDragging(-mVelocityTracker.getXVelocity(), -mVelocityTracker.getYVelocity());
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // A cancelled gesture ends with zero velocity: there is no fling, but paging
                    // still settles and an overscrolled edge still springs back.
                    endDragging(0, 0);
                }
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private boolean exceedsTouchSlop(MotionEvent e) {
        float dx = Math.abs(e.getX() - mDownX);
        float dy = Math.abs(e.getY() - mDownY);
        // Only axes that can scroll count toward the slop.
        return (canScrollHorizontally() && dx > mScrollTouchSlop) || (canScrollVertically() && dy > mScrollTouchSlop);
    }

    private void beginDragging() {
        mDragging = true;
        if (getParent() != null) {
            // Stops the parents from intercepting the rest of the gesture, so they cannot take the
            // drag over.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(this);
        }
    }

    /**
     * Ends a drag with the finger's velocity (in content pixels per second): settles on a page
     * when paging, springs back when past an edge, or decelerates a fling.
     */
    private void endDragging(float velocityX, float velocityY) {
        mDragging = false;
        float maxX = getMaxOffsetX();
        float maxY = getMaxOffsetY();
        float targetX;
        float targetY;
        // A fling needs only one axis above the minimum velocity.
        boolean fling = Math.abs(velocityX) > mMinimumFlingVelocity || Math.abs(velocityY) > mMinimumFlingVelocity;

        if (mPagingEnabled) {
            Size size = getBounds().size();
            targetX = pageTarget(mContentOffset.x, velocityX, size.width, maxX);
            targetY = pageTarget(mContentOffset.y, velocityY, size.height, maxY);
        } else if (mContentOffset.x < 0 || mContentOffset.x > maxX || mContentOffset.y < 0 || mContentOffset.y > maxY) {
            targetX = clamp(mContentOffset.x, maxX);
            targetY = clamp(mContentOffset.y, maxY);
        } else if (fling) {
            if (mDelegate != null) {
                mDelegate.scrollViewDidEndDragging(this, true);
            }
            // Axes that cannot scroll get zero velocity so the fling leaves them still.
            startFling(canScrollHorizontally() ? velocityX : 0, canScrollVertically() ? velocityY : 0, maxX, maxY);
            return;
        } else {
            if (mDelegate != null) {
                mDelegate.scrollViewDidEndDragging(this, false);
            }
            return;
        }

        // This decides the decelerate flag the delegate hears and whether a settle animation runs
        // at all.
        boolean moves = targetX != mContentOffset.x || targetY != mContentOffset.y;
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(this, moves);
        }
        if (moves) {
            startDeceleration();
            // OverScroller works in whole pixels, so the settle starts from the rounded offset and
            // moves by the rounded distance over ANIMATION_DURATION ms.
            mScroller.startScroll(Math.round(mContentOffset.x), Math.round(mContentOffset.y),
                                  Math.round(targetX - mContentOffset.x), Math.round(targetY - mContentOffset.y), ANIMATION_DURATION);
            postOnAnimation(mScrollStep);
        }
    }

    /**
     * With page 300 and offset 420 (page 1.4), a fast positive velocity gives floor 1 + 1 = page 2
     * (600). A fast negative velocity gives ceil 2 − 1 = page 1 (300), and a slow one rounds to
     * page 1 (300). The result is clamped to the range 0 to max.
     */
    private float pageTarget(float offset, float velocity, float pageSize, float max) {
        if (pageSize <= 0) {
            // A zero-sized page axis has no pages, so the offset is only kept in range.
            return clamp(offset, max);
        }
        float page = offset / pageSize;
        int index;
        if (velocity > mMinimumFlingVelocity) {
            index = (int)Math.floor(page) + 1;
        } else if (velocity < -mMinimumFlingVelocity) {
            index = (int)Math.ceil(page) - 1;
        } else {
            index = Math.round(page);
        }
        return clamp(index * pageSize, max);
    }

    private void startFling(float velocityX, float velocityY, float maxX, float maxY) {
        startDeceleration();
        // The fling is bounded to the range 0 to max on both axes, in whole pixels.
        mScroller.fling(Math.round(mContentOffset.x), Math.round(mContentOffset.y),
                        Math.round(velocityX), Math.round(velocityY),
                        0, Math.round(maxX), 0, Math.round(maxY));
        postOnAnimation(mScrollStep);
    }

    private void startDeceleration() {
        mDecelerating = true;
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(this);
        }
    }

    /**
     * Runs once per animation frame, applying the scroller's current position and reposting itself
     * until the scroller finishes. It then lands on the final position, clears mDecelerating and
     * tells the delegate. The flag check drops a frame that was still queued after stopScrolling.
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (!mDecelerating) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                applyContentOffset(mScroller.getCurrX(), mScroller.getCurrY());
                postOnAnimation(this);
            } else {
                applyContentOffset(mScroller.getFinalX(), mScroller.getFinalY());
                mDecelerating = false;
                if (mDelegate != null) {
                    mDelegate.scrollViewDidEndDecelerating(BKScrollView.this);
                }
            }
        }
    };

    /**
     * Halts an animated setContentOffset and any deceleration without delegate calls, leaving the
     * offset where it is.
     */
    private void stopScrolling() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mDecelerating) {
            mScroller.forceFinished(true);
            mDecelerating = false;
            // Also drops a frame step that is already posted.
            removeCallbacks(mScrollStep);
        }
    }

    /**
     * The tracker is obtained per gesture and recycled to its pool when the gesture ends.
     */
    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Zooming
    //------------------------------------------------------------------------------------------------------------------

    private boolean canZoom() {
        // Zooming needs a real scale range and a view from the delegate.
        return mMaximumZoomScale > mMinimumZoomScale && mDelegate != null && mDelegate.getViewForZoomingInScrollView(this) != null;
    }

    private boolean beginZooming() {
        mZoomingView = (mDelegate != null) ? mDelegate.getViewForZoomingInScrollView(this) : null;
        if (mZoomingView == null) {
            return false;
        }
        // The delegate is non-null here, since mZoomingView came from it.
        mDelegate.scrollViewWillBeginZooming(this, mZoomingView);
        return true;
    }

    private void endZooming() {
        if (mZoomScale < mMinimumZoomScale || mZoomScale > mMaximumZoomScale) {
            // After a pinch that overshot, the scale snaps back to the nearest limit about the
            // top-left corner.
            applyZoomScale(Math.max(mMinimumZoomScale, Math.min(mMaximumZoomScale, mZoomScale)), 0, 0);
        }
        if (mDelegate != null && mZoomingView != null) {
            mDelegate.scrollViewDidEndZooming(this, mZoomingView, mZoomScale);
        }
    }

    /**
     * Scales the zooming view, keeping the content point under (focusX, focusY) in place.
     */
    private void applyZoomScale(float scale, float focusX, float focusY) {
        if (mZoomingView == null || scale <= 0) {
            return;
        }
        // The ratio is taken against the current scale. Going from 1 to 2 gives ratio 2: content
        // of 500×500 becomes 1000×1000. A focus at view x=100 with offset 50 marks content x 150,
        // which becomes 300, so the offset 300 − 100 = 200 keeps it under the fingers.
        float ratio = scale / mZoomScale;
        mZoomScale = scale;
        // A top-left pivot makes the view grow right and down from its origin, matching how the
        // content size grows.
        mZoomingView.setPivotX(0);
        mZoomingView.setPivotY(0);
        mZoomingView.setScaleX(scale);
        mZoomingView.setScaleY(scale);
        mContentSize = new Size(mContentSize.width * ratio, mContentSize.height * ratio);
        float x = (mContentOffset.x + focusX) * ratio - focusX;
        float y = (mContentOffset.y + focusY) * ratio - focusY;
        // The new offset is clamped, so near an edge the focus point may drift instead of pushing
        // the content out of range.
        applyContentOffset(clamp(x, getMaxOffsetX()), clamp(y, getMaxOffsetY()));
        if (mDelegate != null) {
            mDelegate.scrollViewDidZoom(this);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Offsets
    //------------------------------------------------------------------------------------------------------------------

    private boolean canScrollHorizontally() {
        // An always-bounce flag makes an axis draggable even when the content fits in the view.
        return mAlwaysBounceHorizontal || mContentSize.width > getBounds().width;
    }

    private boolean canScrollVertically() {
        return mAlwaysBounceVertical || mContentSize.height > getBounds().height;
    }

    /**
     * Zero when the content is narrower than the view, so such content rests at offset 0.
     */
    private float getMaxOffsetX() {
        return Math.max(0.0f, mContentSize.width - getBounds().width);
    }

    private float getMaxOffsetY() {
        return Math.max(0.0f, mContentSize.height - getBounds().height);
    }

    private static float clamp(float value, float max) {
        return Math.max(0.0f, Math.min(max, value));
    }

    /**
     * Past an edge the content follows the finger at half speed if it bounces, else it stops.
     */
    private float dragOffset(float offset, float delta, float max, boolean scrollable) {
        if (!scrollable) {
            return offset;
        }
        float value = offset + delta;
        // With bounces a crossing move uses half of the whole delta, so offset 0 with delta −20
        // gives −10. Without bounces it stops at the edge, 0.
        if (value < 0 || value > max) {
            if (!mBounces) {
                return clamp(value, max);
            }
            value = offset + delta / 2.0f;
        }
        return value;
    }

    private void applyContentOffset(float x, float y) {
        // An unchanged offset returns early, so no scroll, scroll-bar wake-up or delegate call
        // happens.
        if (x == mContentOffset.x && y == mContentOffset.y) {
            return;
        }
        mContentOffset = new Point(x, y);
        // The View scroll position is whole pixels, so drawing is rounded while mContentOffset
        // keeps fractions.
        scrollTo(Math.round(x), Math.round(y));
        awakenScrollBars();
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(this);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range is never smaller than the view, so content that fits shows no room to scroll.
        return Math.round(Math.max(mContentSize.width, getWidth()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(Math.max(mContentSize.height, getHeight()));
    }

    @Override
    public void release() {
        stopScrolling();
        recycleVelocityTracker();
        super.release();
    }
}
