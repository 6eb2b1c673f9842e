/*
 * Turns a two-finger touch into a transform on this view once pinch is enabled, and hands every
 * other touch to the superclass. touchesBegan stores both finger positions and the view center,
 * converted into this view's coordinates, as the pinch-start state. Each two-pointer touchesMoved
 * then builds a fresh transform from that state, moving, scaling and rotating as their flags
 * allow. The delegate is told when a pinch begins and ends and is called without a null check, so
 * setDelegate must come first. mIsZooming stays set after a pinch ends, and only resetZoom clears
 * it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKPinchZoomView extends BKView {

    public interface BKPinchZoomViewDelegate {
        public void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event);
        public void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event);
    }

    private BKPinchZoomViewDelegate mDelegate;

    private Point mInitialPoint1, mInitialPoint2, mInitialCenter;
    private float mLastRotation;
    protected BKView mBaseView;
    protected boolean mIsZooming;
    /**
     * Zero or less means no bound, since touchesMoved clamps only against positive values; nothing
     * here sets them, so both start at 0.
     */
    protected float mMinimumZoomScale;
    protected float mMaximumZoomScale;
    protected float mZoomScale;
    protected boolean mFloatable;
    protected boolean mZoomable;
    protected boolean mRotatable;
    protected boolean mPinchEnabled;

    private boolean mMultipleTouchEnabled;
    private boolean mExclusiveTouch;

    /**
     * Maps a point in aView's coordinates to screen coordinates by adding the view's on-screen
     * position; a view at (100, 50) turns (10, 20) into (110, 70).
     */
    public static Point convertPoint(Point aPoint, View aView) {
        int[] viewLoc = { 0, 0 };
        aView.getLocationOnScreen(viewLoc);
        return new Point(viewLoc[0] + aPoint.x, viewLoc[1] + aPoint.y);
    }

    /**
     * Moves a point from aView's coordinates into aToView's by the difference of their screen
     * positions; with aView at (100, 50), aToView at (30, 10) and the point (10, 20), the result
     * is (80, 60).
     */
    public static Point convertPoint(Point aPoint, View aView, View aToView) {
        int[] viewLoc = { 0, 0 };
        int[] toViewLoc = { 0, 0 };
        aView.getLocationOnScreen(viewLoc);
        aToView.getLocationOnScreen(toViewLoc);
        return new Point(viewLoc[0] - toViewLoc[0] + aPoint.x, viewLoc[1] - toViewLoc[1] + aPoint.y);
    }

    /**
     * Returns atan2 unchanged when positive; a zero or negative angle is shifted up by 2π. Two
     * points on a horizontal line, left to right, give atan2 0 and so return 2π.
     */
    public static float getAngleBetweenTwoPoints(Point aPoint1, Point aPoint2) {
        float ret = (float)Math.atan2((aPoint2.y - aPoint1.y), (aPoint2.x - aPoint1.x));
        if (ret > 0) {
            return ret;
        } else {
            ret += (float)(Math.PI * 2.0);
            return ret;
        }
    }

    public static float getDistanceBetweenTwoPoints(Point aPoint1, Point aPoint2) {
        float dX = aPoint2.x - aPoint1.x;
        float dY = aPoint2.y - aPoint1.y;
        return (float)Math.sqrt((double)(dX * dX + dY * dY));
    }

    /**
     * Dot product of the vectors center-to-first and center-to-second; first (2, 0), center (0,
     * 0), second (3, 4) gives 6.
     */
    public static float getInnerProductBetweenThreePoints(Point first, Point center, Point second) {
        return (first.x - center.x) * (second.x - center.x) + (first.y - center.y) * (second.y - center.y);
    }

    /**
     * Zero counts as matching either sign: -2 and 3 give false, while 0 and -5 give true.
     */
    public static boolean isCompareSignOfTwoValues(float aA, float aB) {
        return aA * aB >= 0;
    }

    /**
     * A (0, 0), B (1, 0), C (0, 1) gives -1 and so false; swapping B and C gives 1 and true; three
     * points on one line give 0 and false.
     */
    public static boolean isTestClockWiseForThreePoints(Point A, Point B, Point C) {
        float area =  A.y * (B.x - C.x) + B.y * (C.x - A.x) + C.y * (A.x - B.x);
        return area > 0;
    }

    public BKPinchZoomView(Context context) {
        super(context);
    }

    public BKPinchZoomView(Context context, Rect aFrame) {
        super(context, aFrame);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mFloatable = true;
        mZoomable = true;
        mRotatable = true;
        mZoomScale = 1.0f;
        // The root view must be a BKView, or this cast throws ClassCastException.
        mBaseView = (BKView)getRootView();
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public boolean isPinchEnabled() {
        return mPinchEnabled;
    }

    public boolean isZooming() {
        return mIsZooming;
    }

    public void resetZoom() {
        // A nonzero last rotation is first applied 0.1 rad nearer to zero before the identity, so
        // 0.5 gives a rotation of 0.4 and -0.5 gives -0.4.
        if (mLastRotation != 0) {
            setTransform(AffineTransform.makeRotation(mLastRotation > 0 ? mLastRotation - 0.1f : mLastRotation + 0.1f));
            mLastRotation = 0;
        }
        setTransform(AffineTransform.identity());
        mIsZooming = false;
    }

    public void setDelegate(BKPinchZoomViewDelegate aDelegate) {
        mDelegate = aDelegate;
    }

    public void setPinchEnabled(boolean enabled) {
        mPinchEnabled = enabled;
        if (enabled) {
            mMultipleTouchEnabled = true;
            mExclusiveTouch = true;
        }
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        if (mPinchEnabled && pointerCount == 2) {
            mInitialPoint1 = new Point(event.getX(0), event.getY(0));
            mInitialPoint2 = new Point(event.getX(1), event.getY(1));
            // The center is moved from mBaseView's coordinates into this view's before it is
            // stored.
            mInitialCenter = BKPinchZoomView.convertPoint(getCenter(), mBaseView, this);
            mLastRotation = 0;
            mIsZooming = true;
            mDelegate.zoomViewPinchBegunWithMotionEvent(this, event);
        } else {
            super.touchesBegan(event);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mIsZooming) {
            mDelegate.zoomViewPinchEndedWithMotionEvent(this, event);
        }
        super.touchesCancelled(event);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // While zooming, the superclass never sees the end of the touch, whereas cancel always
        // reaches it.
        if (mIsZooming) {
            mDelegate.zoomViewPinchEndedWithMotionEvent(this, event);
        } else {
            super.touchesEnded(event);
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        if (mIsZooming) {
            int pointerCount = event.getPointerCount();
            if (pointerCount == 2) {
                // Every move starts from the identity transform, so each step is computed from the
                // pinch-start state, not accumulated. Rotation, then scale, then the move apply.
                AffineTransform transform = AffineTransform.identity();
                float distanceBetween1To2;
                float distanceBetween1ToCenter;
                Point center1 = new Point(event.getX(0), event.getY(0));
                Point center2 = new Point(event.getX(1), event.getY(1));
                if (mFloatable) {
                    // Keep the center at the same angle and relative distance to the touch points as at the start
                    float innerProduct = BKPinchZoomView.getInnerProductBetweenThreePoints(mInitialCenter, mInitialPoint1, mInitialPoint2);
                    distanceBetween1To2 = BKPinchZoomView.getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    distanceBetween1ToCenter = BKPinchZoomView.getDistanceBetweenTwoPoints(mInitialPoint1, mInitialCenter);
                    // cosTheta is the cosine of the angle at the first finger between the line to
                    // the second finger and the line to the center; with fingers at (0, 0) and
                    // (10, 0) and the center at (0, 10) it is 0, so sinTheta is 1.
                    float cosTheta = innerProduct / (distanceBetween1To2 * distanceBetween1ToCenter);
                    float sinTheta = (float)Math.sqrt(1 - cosTheta * cosTheta);
                    float newCenterX = 0;
                    float newCenterY = 0;
                    // sinTheta comes from a square root and is never negative, so this orientation
                    // test picks the turn direction. Continuing the example, the test is true, and
                    // fingers now at (0, 0) and (20, 0) give (0, 20).
                    if (BKPinchZoomView.isTestClockWiseForThreePoints(mInitialPoint2, mInitialPoint1, mInitialCenter)) {
                        newCenterX = ((center2.x - center1.x) * cosTheta - (center2.y - center1.y) * sinTheta);
                        newCenterY = ((center2.x - center1.x) * sinTheta + (center2.y - center1.y) * cosTheta);
                    } else {
                        newCenterX = ((center2.x - center1.x) * cosTheta + (center2.y - center1.y) * sinTheta);
                        newCenterY = (-(center2.x - center1.x) * sinTheta + (center2.y - center1.y) * cosTheta);
                    }
                    // Scaling by the start ratio of center distance to finger distance and adding
                    // the first finger gives the new center; the example's ratio is 1, so the
                    // center lands at (0, 20) and the translation is (0, 10).
                    float Ratio = distanceBetween1ToCenter / distanceBetween1To2;
                    newCenterX = newCenterX * Ratio + center1.x;
                    newCenterY = newCenterY * Ratio + center1.y;
                    transform = AffineTransform.makeTranslation(newCenterX - mInitialCenter.x, newCenterY - mInitialCenter.y);
                }
                if (mZoomable) {
                    distanceBetween1To2 = BKPinchZoomView.getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    // distanceBetween1ToCenter here holds the current gap between the fingers. A
                    // start gap of 100 and a current gap of 150 give scale 1.5, which a maximum of
                    // 1.2 then clamps to 1.2. A zero start gap gives 1.
                    distanceBetween1ToCenter = BKPinchZoomView.getDistanceBetweenTwoPoints(center1, center2);
                    mZoomScale = distanceBetween1To2 != 0 ? distanceBetween1ToCenter / distanceBetween1To2 : 1.0f;
                    if (mMinimumZoomScale > 0 && mZoomScale < mMinimumZoomScale) {
                        mZoomScale = mMinimumZoomScale;
                    }
                    if (mMaximumZoomScale > 0 && mZoomScale > mMaximumZoomScale) {
                        mZoomScale = mMaximumZoomScale;
                    }
                    transform = AffineTransform.makeScale(mZoomScale, mZoomScale).concat(transform);
                }
                if (mRotatable) {
                    float angleBetween1To2 = BKPinchZoomView.getAngleBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    float angleBetween1To2_new = BKPinchZoomView.getAngleBetweenTwoPoints(center1, center2);
                    // Both angles lie in (0, 2π], so a finger line turning across the horizontal
                    // gives theta near ±2π, the same rotation as the small turn: 0.1 rad to -0.1
                    // rad gives about 6.08.
                    float theta = angleBetween1To2_new - angleBetween1To2;
                    transform = AffineTransform.makeRotation(theta).concat(transform);
                    mLastRotation = theta;
                }
                setTransform(transform);
            } else {
                // A pointer count other than two mid-pinch reports the end to the delegate but
                // leaves mIsZooming set, so later moves keep landing here until the count is two
                // again.
                mDelegate.zoomViewPinchEndedWithMotionEvent(this, event);
            }
        } else {
            super.touchesMoved(event);
        }
    }
}
