/*
 * Fires the inherited action on a single or a double tap, depending on the number of taps
 * required, which starts at 1.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class TapGestureRecognizer extends GestureRecognizer {

    //------------------------------------------------------------------------------------------------------------------
    // TapGestureRecognizer.PrivateInterface interface
    //------------------------------------------------------------------------------------------------------------------

    private int mNumberOfTapsRequired;

    //------------------------------------------------------------------------------------------------------------------
    // TapGestureRecognizer class
    //------------------------------------------------------------------------------------------------------------------

    public TapGestureRecognizer() {
        super();
        //
        mNumberOfTapsRequired = 1;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public void setNumberOfTapsRequired(int numberOfTapsRequired) {
        // Only a value of 2 attaches the double-tap listener to the inherited detector. The
        // listener stays attached after a later change, and values other than 1 or 2 make both
        // handlers return false.
        mNumberOfTapsRequired = numberOfTapsRequired;
        //
        if (mNumberOfTapsRequired == 2) {
            mGestureDetector.setOnDoubleTapListener(this);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // GestureDetector.OnDoubleTapListener interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Checked again because the listener stays attached if the count changes after being set
        // to 2.
        if (mNumberOfTapsRequired == 2) {
            mOwner.cancelTouchEvent(e);
            invokeAction();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Every tap's release calls this, so with 2 required it returns false and leaves the first
        // tap of a pair to onDoubleTap.
        if (mNumberOfTapsRequired == 1) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
            return true;
        }
        return false;
    }
}
