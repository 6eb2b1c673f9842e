/*
 * Turns the touches of one owner view into gestures that call back a single target. Each touch
 * passes the enabled check and the delegate's verdict before it reaches the GestureDetector, whose
 * callbacks a subclass overrides to move mState and call invokeAction(). The latest event is kept
 * so a target can ask where the touch is. The delegate's verdict is taken at each down and holds
 * for the rest of that touch.
 */
package net.jalsavo.papyrus.basekit;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.sbml.Point;

/**
 * Base of the kit's gesture recognizers. The owner view feeds every touch to onTouchEvent, which
 * hands it to a GestureDetector with this object as its listener; a subclass that recognizes its
 * gesture calls invokeAction(), which calls the target's action method (found by name, taking the
 * recognizer) on the target.
 */
public class GestureRecognizer extends GestureDetector.SimpleOnGestureListener {

    //------------------------------------------------------------------------------------------------------------------
    // GestureRecognizer.Delegate interface
    //------------------------------------------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Asked only when a down event arrives; false makes every event of that touch return false
         * without reaching the detector.
         */
        boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event);
    }

    /**
     * This class sets only Possible; a gesture already in Begin or Changed keeps its state across
     * a new down event.
     */
    public enum State {
        Possible,
        Begin,
        Changed,
        Ended,
        Cancelled,
        Failed,
    }

    //------------------------------------------------------------------------------------------------------------------
    // GestureRecognizer class
    //------------------------------------------------------------------------------------------------------------------

    protected GestureDetector mGestureDetector;
    protected BKView mOwner;
    protected boolean mEnabled;
    protected State mState;
    /**
     * Stored even while disabled or ignoring the touch, so getLocationInView reports the latest
     * event seen.
     */
    protected MotionEvent mLastEvent;

    private Object mTarget;
    private String mAction;
    private Delegate mDelegate;
    /**
     * Set only at a down event and left unchanged until the next one.
     */
    private boolean mIgnoresTouch;

    public GestureRecognizer() {
        // The detector is built with the application object as its context and this object as its
        // listener, so it calls the SimpleOnGestureListener methods a subclass overrides.
        mGestureDetector = new GestureDetector(BaseKit.getApplication(), this);
        mEnabled = true;
        mState = State.Possible;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public void addTargetWithAction(Object target, String action) {
        // Only one target and action are kept; a second call replaces the first.
        mTarget = target;
        mAction = action;
    }

    public Point getLocationInView(View view) {
        // Before any touch, or with no view, the location is (0, 0).
        if (mLastEvent == null || view == null) {
            return new Point(0, 0);
        }
        return BKView.getLocationInView(mLastEvent, view);
    }

    public BKView getOwner() {
        return mOwner;
    }

    public State getState() {
        return mState;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setOwner(BKView owner) {
        mOwner = owner;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Touch handling
    //------------------------------------------------------------------------------------------------------------------

    /**
     * A delegate that refuses the touch at its down event makes the recognizer ignore the whole
     * touch (until the next down).
     */
    public boolean onTouchEvent(MotionEvent event) {
        mLastEvent = event;
        if (!mEnabled) {
            return false;
        }
        // The mask drops the pointer index bits, so only a first-finger down matches;
        // ACTION_POINTER_DOWN does not start a new touch here.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (mState != State.Begin && mState != State.Changed) {
                mState = State.Possible;
            }
            mIgnoresTouch = (mDelegate != null) && !mDelegate.gestureRecognizerShouldReceiveTouch(this, event);
        }
        if (mIgnoresTouch) {
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Calls target.action(this). Runs on the caller's thread (the UI thread for touches).
     */
    protected void invokeAction() {
        if (mTarget == null || mAction == null) {
            return;
        }
        // The method is looked up again on each call; a target with no matching method makes this
        // throw IllegalStateException.
        Method method = findActionMethod(mTarget.getClass(), mAction);
        if (method == null) {
            throw new IllegalStateException("no action " + mAction + " on " + mTarget.getClass().getName());
        }
        try {
            // The search uses getDeclaredMethods, so the action may be private; setAccessible lets
            // it be called.
            method.setAccessible(true);
            method.invoke(mTarget, this);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unchecked exceptions from the action are rethrown as they are; a checked exception
            // or an Error is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private Method findActionMethod(Class<?> targetClass, String action) {
        // Searches the target's class first and then each superclass, so a match in the most
        // derived class wins over one it overrides.
        for (Class<?> c = targetClass; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // The parameter test uses the recognizer's runtime class, so a method taking
                // GestureRecognizer or that exact subclass matches, while one taking an unrelated
                // type does not.
                if (method.getName().equals(action) && method.getParameterTypes().length == 1 &&
                        method.getParameterTypes()[0].isAssignableFrom(getClass())) {
                    return method;
                }
            }
        }
        return null;
    }
}
