/*
 * Predicate on a MotionEvent; its answer becomes the return value of
 * TouchDispatcher.dispatchMotion.
 */
package app.touch;

import android.view.MotionEvent;

public interface MotionFilter {
    boolean accept(MotionEvent event);
}
