/*
 * Turns multi-finger touches into pinch actions by passing them to an Android ScaleGestureDetector
 * and firing the inherited action on each scale step. onTouchEvent records every event and hands
 * only multi-pointer ones to the detector, which calls back into onScale. onScale cancels the
 * owner's touch with the recorded event, then invokes the action. The focus and scale getters read
 * the detector's current values, so when read inside the action they describe the step that
 * triggered it.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class PinchGestureRecognizer extends GestureRecognizer implements ScaleGestureDetector.OnScaleGestureListener {

    //------------------------------------------------------------------------------------------------------------------
    // PinchGestureRecognizer.PrivateInterface interface
    //------------------------------------------------------------------------------------------------------------------

    private ScaleGestureDetector mScaleGestureDetector;

    //------------------------------------------------------------------------------------------------------------------
    // PinchGestureRecognizer class
    //------------------------------------------------------------------------------------------------------------------

    public PinchGestureRecognizer() {
        super();
        //
        mScaleGestureDetector = new ScaleGestureDetector(BaseKit.getApplication(), this);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public float getFocusX() {
        return mScaleGestureDetector.getFocusX();
    }

    public float getFocusY() {
        return mScaleGestureDetector.getFocusY();
    }

    public float getScale() {
        // ScaleGestureDetector's factor is the ratio between the current and previous step, not
        // the total since the pinch began: a span going from 100 to 110 gives 1.1.
        return mScaleGestureDetector.getScaleFactor();
    }

    //------------------------------------------------------------------------------------------------------------------
    // OnScaleGestureListener interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        mOwner.cancelTouchEvent(mLastEvent);
        invokeAction();
        // Returning true tells the detector the step was consumed, so the next factor is measured
        // from this span.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning true makes the detector accept the gesture and keep calling onScale.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    //------------------------------------------------------------------------------------------------------------------
    // GestureRecognizer interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recorded before the checks below so that onScale, which runs during the detector call,
        // cancels with this same event.
        mLastEvent = event;
        //
        if (!mEnabled || event.getPointerCount() == 1) {
            return false;
        }
        //
        return mScaleGestureDetector.onTouchEvent(event);
    }
}
