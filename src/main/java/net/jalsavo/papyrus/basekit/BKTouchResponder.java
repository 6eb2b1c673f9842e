/*
 * Declares the touch callbacks a BaseKit view implements: the four phases of a gesture, cancel and
 * dispatch entry points, and two receive-permission queries.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public interface BKTouchResponder
{
	abstract public void touchesBegan (MotionEvent ev);
	abstract public void touchesMoved (MotionEvent ev);
	abstract public void touchesEnded (MotionEvent ev);
	abstract public void touchesCancelled (MotionEvent ev);
	abstract public void cancelTouchEvent (MotionEvent ev);
	abstract public void handleTouchEvent (MotionEvent ev);
	abstract public boolean canReceiveTouch ();
	abstract public boolean isUserInteractionEnabled ();
}
