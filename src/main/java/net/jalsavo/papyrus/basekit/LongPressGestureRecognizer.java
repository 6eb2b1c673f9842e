/*
 * Turns a long press and the touches after it into Begin, Changed, Ended or Cancelled, calling
 * invokeAction at each step. onLongPress begins the gesture, later moves report Changed, and
 * lifting or cancelling ends it.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class LongPressGestureRecognizer extends GestureRecognizer {

    private boolean mIgnoreTouch;

    @Override
    public void onLongPress(MotionEvent e) {
        if(mEnabled && ! mIgnoreTouch) {
            mState = State.Begin;
            invokeAction();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = (event.getAction() & MotionEvent.ACTION_MASK);

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // mIgnoreTouch clears on each new press and is set on up or cancel, so a
                // long-press callback that arrives after the finger lifts can't begin a gesture.
                mIgnoreTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(mState == State.Begin || mState == State.Changed) {
                    mState = State.Changed;
                    invokeAction();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIgnoreTouch = true;
                if(mState == State.Begin || mState == State.Changed) {
                    mState = State.Cancelled;
                    invokeAction();
                }
                break;
            case MotionEvent.ACTION_UP:
                mIgnoreTouch = true;
                if(mState == State.Begin || mState == State.Changed) {
                    mState = State.Ended;
                    invokeAction();
                }
                break;
        }

        return super.onTouchEvent(event);
    }
}
