/*
 * Pages a horizontal scroll view between screens of equal width using its own Scroller. A drag
 * moves the content in small, bounded steps. On release, a fast fling moves one screen left or
 * right; otherwise the view snaps to the nearest screen. computeScroll commits the pending screen
 * and notifies the listener once the animation ends. Only the single-argument constructor and
 * setLayoutCount create the Scroller, and without it screen scrolling does nothing.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class SlidingMenuLayout extends HorizontalScrollView {

	public interface ScreenSwitchListener {
		public abstract void onScreenSwitched(int screen);
	}

	private ScreenSwitchListener screenSwitchListener;

	private static final int NO_PENDING_SCREEN = -1;
	private static final int TOUCH_STATE_DRAGGING = 1;
	private static final int TOUCH_STATE_IDLE = 0;
	private static final int FLING_VELOCITY_THRESHOLD = 1000;

	private Scroller scroller;
	private int touchState = TOUCH_STATE_IDLE;
	private float lastTouchX;
	private int touchSlop;
	private int maxFlingVelocity;
	private int currentScreen = 1;
	private int pendingScreen = NO_PENDING_SCREEN;
	private int screenCount = 0;
	private VelocityTracker velocityTracker;

    public SlidingMenuLayout(Context context) {
        super(context);
        initScroller();
    }

    public SlidingMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	private void snapToNearestScreen() {
		int width = getWidth();
		// Rounds to the nearest screen: width 400 and scrollX 650 give (650+200)/400 = 2.
		int whichScreen = (getScrollX() + (width / 2)) / width;
		scrollToScreen(whichScreen);
	}

	private void scrollToScreen(int whichScreen) {
		if (scroller != null) {
			// A request made while an animation is running is dropped.
			if (!scroller.isFinished())
				return;
			// The target is clamped to 0..screenCount-1, and the duration in ms equals the pixel
			// distance: screen 2 at width 400 from scrollX 650 moves 150 px in 150 ms.
			pendingScreen = Math.max(0, Math.min(whichScreen, screenCount
					- 1));
			int delta = pendingScreen * getWidth() - getScrollX()
					;
			scroller.startScroll(getScrollX(), 0, delta, 0, Math
					.abs(delta));
			invalidate();
		}
	}

	public void scrollToEnd() {
		smoothScrollTo(getMeasuredWidth(), 0);
	}

	public void setCurrentScreen(int currentScreen) {
		if (this.currentScreen != currentScreen) {
			scrollToScreen(currentScreen);
		}
	}

	public void initScroller() {
		scroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public void computeScroll() {
		if (scroller == null) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (pendingScreen != NO_PENDING_SCREEN) {
			// The pending screen becomes current only after the Scroller has finished, so the
			// listener hears about each switch once.
			currentScreen = Math.max(0, Math.min(pendingScreen,
					screenCount - 1));

			if (screenSwitchListener != null) {
				screenSwitchListener.onScreenSwitched(currentScreen);
			}

			pendingScreen = NO_PENDING_SCREEN;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (scroller != null) {
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				lastTouchX = x;
				// abortAnimation marks the Scroller finished, so a press starts idle until
				// movement passes touchSlop.
				touchState = scroller.isFinished() ? TOUCH_STATE_IDLE
						: TOUCH_STATE_DRAGGING;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_DRAGGING) {
				final VelocityTracker velocityTracker = this.velocityTracker;
				velocityTracker.computeCurrentVelocity(1000,
						maxFlingVelocity);
				// Velocity is in pixels per second, capped at the platform's maximum fling speed;
				// a positive value means the finger moved right.
				int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > FLING_VELOCITY_THRESHOLD
						&& currentScreen > 0) {
					// Fling enough to move left
					scrollToScreen(currentScreen - 1);
				} else if (velocityX < -FLING_VELOCITY_THRESHOLD
						&& currentScreen < (screenCount - 1)) {
					// Fling enough to move right
					scrollToScreen(currentScreen + 1);
				} else {
					snapToNearestScreen();
				}

				// The tracker is released only after a drag; after a plain tap it is kept for the
				// next gesture.
				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
			}
			touchState = TOUCH_STATE_IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) Math.abs(x - lastTouchX);
			if (deltaX > touchSlop) {
				touchState = TOUCH_STATE_DRAGGING;
			}

			if (touchState == TOUCH_STATE_DRAGGING) {
				int rt = (int) (lastTouchX - x);
				lastTouchX = x;
				int scroll = getScrollX();

				// Steps larger than 30 px between move events are ignored rather than applied.
				if (rt <= 30 && rt >= -30) {
					if (rt < 0) {

						if (scroll > 0) {
							int maxLeft = -scroll;
							scrollBy(Math.max(maxLeft, rt), 0);
						}

					} else if (rt > 0) {

						// Rightward travel stops one screen past the current one: width 400,
						// currentScreen 1 and scrollX 700 give a bound of 100, so a 20 px step is
						// applied in full.
						int rightBound = getWidth() + (getWidth() * (currentScreen)) - scroll;
						if (rightBound > 0) {
							scrollBy(Math.min(rightBound, rt), 0);
						}

					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_IDLE;
			break;
		}

		// Every event is consumed here, and the base scroll view's touch handling is never called.
		return true;
	}

	/**
	 * Sets the screen count and creates a fresh Scroller, which replaces any Scroller already
	 * running.
	 */
	public void setLayoutCount(int layoutCount) {
		screenCount = layoutCount;
		initScroller();
	}

	public void setOnScreenSwitchListener(
			ScreenSwitchListener onScreenSwitchListener) {
		screenSwitchListener = onScreenSwitchListener;
	}

}
