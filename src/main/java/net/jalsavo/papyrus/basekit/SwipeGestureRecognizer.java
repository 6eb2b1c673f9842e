/*
 * Fires the inherited action when a fling moves in the direction set on the recognizer. onFling
 * picks the dominant axis from the start and end positions, checks travel and speed against fixed
 * thresholds, and routes to one of four onSwipe methods. Each of those acts only if its direction
 * matches mDirection. No action fires until setDirection is called, since the direction starts
 * null.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class SwipeGestureRecognizer extends GestureRecognizer {

    //------------------------------------------------------------------------------------------------------------------
    // SwipeGestureRecognizer.SwipeGestureDirection enum
    //------------------------------------------------------------------------------------------------------------------

    public enum SwipeGestureDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN,
    }

    //------------------------------------------------------------------------------------------------------------------
    // SwipeGestureRecognizer.PrivateInterface interface
    //------------------------------------------------------------------------------------------------------------------

    private static final int SWIPE_THRESHOLD = 100;
    /**
     * The minimum travel along the dominant axis, in pixels, and the minimum speed along it, in
     * pixels per second, for a fling to count.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private SwipeGestureDirection mDirection;

    //------------------------------------------------------------------------------------------------------------------
    // SwipeGestureRecognizer class
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result;

        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();

        // The axis with the larger travel wins, and a tie goes to vertical: dx 150, dy 40 and vx
        // -300 pass both horizontal checks and swipe left.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // The side comes from the sign of the velocity, not the sign of the travel.
                if (velocityX > 0) {
                    onSwipeRight(e2);
                } else {
                    onSwipeLeft(e2);
                }
            }
            // A horizontal fling is reported as handled even when it misses the thresholds, while
            // a vertical fling is reported only when it passes them.
            result = true;
        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            if (velocityY > 0) {
                // Positive Y velocity points down in screen coordinates, so it maps to DOWN.
                onSwipeBottom(e2);
            } else {
                onSwipeTop(e2);
            }
            result = true;
        } else
            result = false;
        return result;
    }

    protected void onSwipeRight(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.RIGHT) {
            // The owner's touch is cancelled before the action runs; the other three handlers keep
            // the same order.
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    protected void onSwipeLeft(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.LEFT) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    protected void onSwipeTop(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.UP) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    protected void onSwipeBottom(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.DOWN) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public SwipeGestureDirection getDirection() {
        return mDirection;
    }

    public void setDirection(SwipeGestureDirection direction) {
        mDirection = direction;
    }
}
