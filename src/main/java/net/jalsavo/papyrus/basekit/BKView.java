/*
 * A view container that places each child at an absolute frame kept in BKLayoutParams and, when
 * its own size changes, stretches or shifts children according to their autoresizing masks. Touch
 * events pass through the gesture recognizers and then the touchesBegan/Moved/Ended/Cancelled
 * hooks. Each hook either hands the event to a set touch responder or flags it for forwarding to
 * the nearest ancestor responder with interaction enabled. Frame setters go through changeLayout,
 * which records a pending frame that getFrame reports until onLayout replaces mFrame; they also
 * rewrite the layout params and, when BKAnimator is ready, pass the value to it. Static twins of
 * most members apply the same frame, visibility and alpha logic to any View, delegating to
 * BKViewBase where the view implements it. Setup runs configureView, enableGlobalLayout,
 * initAttributes and initSubviews from the constructors for code-built views and from
 * onFinishInflate for inflated ones.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Children are expected to carry BKLayoutParams, because layoutChild and measureChild cast to that
 * type. checkLayoutParams rejects any other type, so ViewGroup converts a child's params through
 * generateLayoutParams when it is added.
 */
public class BKView extends ViewGroup implements BKViewBase, BKTouchResponder {
    /**
     * Autoresizing bits, one per flexible edge or dimension, combined with OR. For example
     * FlexibleLeftMargin | FlexibleWidth is 0x03, and "width|height" parsed from XML is 0x12.
     */
    public static final int BKViewAutoresizingNone = 0;
    public static final int BKViewAutoresizingFlexibleLeftMargin = 0x01;
    public static final int BKViewAutoresizingFlexibleWidth = 0x02;
	public static final int BKViewAutoresizingFlexibleRightMargin = 0x04;
	public static final int BKViewAutoresizingFlexibleTopMargin = 0x08;
    public static final int BKViewAutoresizingFlexibleHeight = 0x10;
    public static final int BKViewAutoresizingFlexibleBottomMargin = 0x20;
    /**
     * Composite masks name the edges that stay fixed. FixedTopLeft sets only the right and bottom
     * margins flexible (0x24), so layoutChild never moves or resizes such a child, and it keeps
     * its offset from the top-left corner.
     */
    public static final int BKViewAutoresizingFlexibleMargins = BKViewAutoresizingFlexibleLeftMargin | BKViewAutoresizingFlexibleTopMargin | BKViewAutoresizingFlexibleRightMargin | BKViewAutoresizingFlexibleBottomMargin;
    public static final int BKViewAutoresizingFixedTopLeft = BKViewAutoresizingFlexibleRightMargin | BKViewAutoresizingFlexibleBottomMargin;
    public static final int BKViewAutoresizingFixedTopRight = BKViewAutoresizingFlexibleLeftMargin | BKViewAutoresizingFlexibleBottomMargin;
    public static final int BKViewAutoresizingFixedBottomLeft = BKViewAutoresizingFlexibleRightMargin | BKViewAutoresizingFlexibleTopMargin;
    public static final int BKViewAutoresizingFixedBottomRight = BKViewAutoresizingFlexibleLeftMargin | BKViewAutoresizingFlexibleTopMargin;
    public static final int BKViewAutoresizingFlexibleSize = BKViewAutoresizingFlexibleWidth | BKViewAutoresizingFlexibleHeight;

	/**
	 * Copy of the latest ACTION_DOWN handled by any BKView, shared by all instances; isSingleTapUp
	 * measures elapsed time and movement against it, and it is null until the first down.
	 */
	protected static MotionEvent sBeginTouchEvent;
    /**
     * Maps an event to the BKView whose onTouchEvent is running for it; the entry exists only for
     * the duration of that call.
     */
    protected static HashMap<MotionEvent, BKView> sTouchedViews = new HashMap<>();
    /**
     * Visibility remembered per view, so that alpha 0 can make a view INVISIBLE and a later
     * positive alpha can restore the earlier state; isHidden prefers this value over the live one.
     * A BKView's entry is dropped on detach, while entries for other views are never removed here.
     */
    protected static HashMap<View, Integer> sVisibilities = new HashMap<>();

	protected final ArrayList<GestureRecognizer> mGestureRecognizers = new ArrayList<>();
	/**
	 * Frame from the last onLayout, or the one given to a constructor; its size is the baseline
	 * for the size difference computed in the next onLayout.
	 */
	private Rect mFrame = new Rect(0, 0, 0, 0);
    /**
     * Frame asked for through changeLayout and not yet confirmed by onLayout; getFrame returns it
     * ahead of mFrame while it is set.
     */
    private Rect mFrameToChange;
	private boolean mUserInteractionEnabled = true;
	private BKTouchResponder mTouchResponder;
	/**
	 * Set by a touches hook during one handleTouchEvent or cancelTouchEvent call and read at the
	 * end of that call to decide on forwarding.
	 */
	private boolean mShouldForwardTouch;
	private boolean mDropsTouches;
	private boolean mAutoresizesSubview = true;
	private boolean mScrollsToTop;
	private float mBorderWidth;
	private int mBorderColor;
	private float mCornerRadius;
	private int mBackgroundColor;

    /**
     * Raised in onSizeChanged, which View.layout calls before onLayout, and cleared at the end of
     * every onLayout.
     */
    private boolean mSizeChanged;
    /**
     * Becomes true after the first global layout callback; until then onLayout does not run the
     * size-change hooks, because that callback runs them itself.
     */
    private boolean mGlobalLayout;

    /**
     * Present only while the corner radius is above zero; dispatchDraw clips children to it.
     */
    private Path mCornerPath;
	/**
	 * Set in configureView; a view built with the XML constructors keeps 0 here until
	 * onFinishInflate calls configureView.
	 */
	private int mTouchSlop;

	/**
	 * A view built in code has an empty frame and no layout params; the setup hooks run right away
	 * in the fixed order onCreateView, configureView, enableGlobalLayout, initAttributes,
	 * initSubviews.
	 */
	public BKView(Context context) {
		super(context);
		onCreateView(null);
		configureView(getConfiguration());
        enableGlobalLayout();
		initAttributes();
		initSubviews();
	}

	public BKView(Context context, Rect frame) {
		super(context);
		mFrame = frame;
        // Params are set before any hook runs, so subclass setup code already sees the frame in
        // getLayoutParams.
        setLayoutParams(new BKLayoutParams(mFrame));
		onCreateView(null);
		configureView(getConfiguration());
        enableGlobalLayout();
		initAttributes();
		initSubviews();
	}

    /**
     * The XML constructors read only the frame and params; the remaining setup waits for
     * onFinishInflate, when the inflated children exist.
     */
    public BKView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new BKLayoutParams(getContext(), attrs));
	    onCreateView(attrs);
    }

	public BKView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new BKLayoutParams(getContext(), attrs));
		onCreateView(attrs);
	}

	/**
	 * Empty hook for subclasses to free resources; the release helpers call it on the direct
	 * children of a group.
	 */
	@Override
	public void release() {
	}

    /**
     * Releases direct children only; grandchildren are reached only if a child's own release
     * passes the call on.
     */
    public void releaseChildren() {
        releaseChildren(this);
    }

    /**
     * The transform lives in BKAnimator. While it is not ready, setTransform stores nothing and
     * this always reports identity.
     */
    @Override
    public AffineTransform getTransform() {
        if (BKAnimator.isReadyToAnimate()) {
            return BKAnimator.getTransform(this);
        } else {
            return AffineTransform.identity();
        }
    }

    @Override
    public void setTransform(AffineTransform transform) {
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setTransform(this, transform);
        }
    }

	@Override
	public boolean isUserInteractionEnabled() {
		return mUserInteractionEnabled;
	}

    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    public boolean autoresizesSubview() {
        return mAutoresizesSubview;
    }

    public boolean dropsTouches() {
       return mDropsTouches;
    }

	public float getCornerRadius() {
		return mCornerRadius;
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	public float getBorderWidth() {
		return mBorderWidth;
	}

    public BKTouchResponder getTouchResponder() {
        return mTouchResponder;
    }

	public ArrayList<GestureRecognizer> getGestureRecognizers() {
		return mGestureRecognizers;
	}

    /**
     * Bounds have a zero origin and the size of getFrame, so a pending frame's size counts before
     * layout confirms it.
     */
    @Override
    public Rect getBounds() {
        return new Rect(getFrame().size());
    }

	public void setUserInteractionEnabled(boolean flag) {
		mUserInteractionEnabled = flag;
	}

    public void setScrollsToTop(boolean flag) {
        mScrollsToTop = flag;
    }

    public void setAutoresizesSubview(boolean flag) {
        mAutoresizesSubview = flag;
    }

    public void setDropTouches(boolean flag) {
		mDropsTouches = flag;
	}

    public void setTouchResponder(BKTouchResponder touchResponder) {
        mTouchResponder = touchResponder;
    }

    /**
     * With a border or rounded corners, the color goes into a GradientDrawable built from all the
     * style fields. Otherwise a transparent color removes the background entirely instead of
     * painting a clear one; for example, radius 0, width 0 and TRANSPARENT leaves no background.
     */
    @Override
	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		} else {
            if (backgroundColor != Color.TRANSPARENT) {
                super.setBackgroundColor(backgroundColor);
            } else {
                setBackground(null);
            }
		}
	}

	/**
	 * The color only shows when the border width is above zero, through reloadBackgroundDrawable;
	 * with no border and no radius, the plain background color is simply applied again.
	 */
	public void setBorderColor(int borderColor) {
		mBorderColor = borderColor;
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		} else {
			if (mBackgroundColor != Color.TRANSPARENT) {
				super.setBackgroundColor(mBackgroundColor);
			} else {
                setBackground(null);
			}
		}
	}

	/**
	 * A width of zero with no radius drops back to a plain color background; any positive width,
	 * even 0.5, draws a stroke of at least one pixel once a non-transparent border color is set.
	 */
	public void setBorderWidth(float borderWidth) {
		mBorderWidth = borderWidth;
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		} else {
            if (mBackgroundColor != Color.TRANSPARENT) {
                super.setBackgroundColor(mBackgroundColor);
            } else {
                setBackground(null);
            }
		}
	}

	/**
	 * The clip path is toggled first so that children are clipped, and the background is rebuilt
	 * so that it is rounded too; both depend on the new radius.
	 */
	public void setCornerRadius(float cornerRadius) {
		mCornerRadius = cornerRadius;

		if (mCornerRadius > 0) {
			enableCornerRadius();
		} else {
			clearCornerRadius();
		}

		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		} else {
            if (mBackgroundColor != Color.TRANSPARENT) {
                super.setBackgroundColor(mBackgroundColor);
            } else {
                setBackground(null);
            }
		}
	}

	/**
	 * getNextResponder only returns enabled ancestors, and that ancestor asks its own next
	 * responder in the same way, so a false from an ancestor's canReceiveTouch blocks this view;
	 * otherwise this view's own flag decides.
	 */
	@Override
	public boolean canReceiveTouch() {
		BKTouchResponder nextResponder = getNextResponder();
		if (nextResponder != null && !nextResponder.canReceiveTouch()) {
			return false;
		}
		return mUserInteractionEnabled;
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	public boolean isVisible() {
		return isVisible(this);
	}

	/**
	 * A plain view that has not been laid out is measured with spec 0, which means UNSPECIFIED, to
	 * get its natural size. The measure call replaces the view's measured dimensions as a side
	 * effect.
	 */
	public static Rect getBounds(View view) {
		if (view instanceof BKViewBase) {
			return ((BKViewBase) view).getBounds();
		} else {
            float width = view.getWidth();
            float height = view.getHeight();
            if (width == 0 || height == 0) {
                view.measure(0, 0);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
            return new Rect(0, 0, width, height);
		}
	}

    public static boolean handleBackPressed(View view) {
        if (view instanceof BKViewBase) {
            return ((BKViewBase) view).handleBackPressed();
        } else {
            return false;
        }
    }

    /**
     * Visible means the VISIBLE flag, a nonzero alpha and a frame that overlaps the parent's
     * bounds; a view without a View parent fails the last test.
     */
    public static boolean isVisible(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return false;
        }
        if (!hasVisibleRect(view)) {
            return false;
        }
        return true;
    }

	/**
	 * The view itself counts as its own descendant. The walk stops at the first parent that is not
	 * a View, such as the window root.
	 */
	public static boolean isDescendantOfView(View view, View ancestorView) {
		while (view != null) {
			if (view == ancestorView) {
				return true;
			}
            if (view.getParent() instanceof View) {
			    view = (View) view.getParent();
            } else {
                view = null;
            }
		}
		return false;
	}

	/**
	 * Both positions are screen offsets minus scroll, so the rect moves by the difference. For
	 * example, source at screen (100,200) with scrollY 50 and target at (40,60) unscrolled turns
	 * rect origin (10,10) into (70,100).
	 */
	public static Rect convertRect(Rect rect, View fromView, View toView) {
		int[] fromLocation = new int[2];
		int[] toLocation = new int[2];
		fromView.getLocationOnScreen(fromLocation);
		toView.getLocationOnScreen(toLocation);
		
		fromLocation[0] -= fromView.getScrollX();
		fromLocation[1] -= fromView.getScrollY();
		toLocation[0] -= toView.getScrollX();
		toLocation[1] -= toView.getScrollY();

		float x = rect.x;
		float y = rect.y;
		x += fromLocation[0] - toLocation[0];
		y += fromLocation[1] - toLocation[1];

		return new Rect(x, y, rect.width, rect.height);
	}

	/**
	 * Returns null unless a BKView's onTouchEvent is currently running for this exact event
	 * object.
	 */
	public static BKView getViewForTouchEvent(MotionEvent e) {
		return sTouchedViews.get(e);
	}

    public static void release(View view) {
        if (view instanceof BKViewBase) {
            ((BKViewBase) view).release();
        }
    }

    /**
     * Only direct children implementing BKViewBase are released; other children and deeper levels
     * are skipped.
     */
    public static void releaseChildren(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof BKViewBase) {
                ((BKViewBase) child).release();
            }
        }
    }

    public static AffineTransform getTransform(View view) {
        if (view instanceof BKViewBase) {
            return ((BKViewBase) view).getTransform();
        } else {
            return AffineTransform.identity();
        }
    }

    public static void setTransform(View view, AffineTransform transform) {
    }

	protected void initAttributes() {}
	protected void initSubviews() {}
	protected void onInflateView() {}
	/**
	 * Subclasses that override this should call super, since isSingleTapUp uses the cached slop.
	 */
	protected void configureView(ViewConfiguration configuration) {
		mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	protected void onCreateView(AttributeSet attrs) {
	}

	protected ViewConfiguration getConfiguration() {
		return ViewConfiguration.get(getContext());
	}

    /**
     * Coordinates are truncated to int; for example, rect (10.7, 5, 100, 50) becomes layout(10, 5,
     * 110, 55), since 10.7 + 100 truncates to 110.
     */
    protected void layout(Rect rect) {
        float x = rect.x;
        float y = rect.y;
        changeLayout((int) x, (int) y, (int) (x + rect.width), (int) (y + rect.height));
    }

	protected void didChangeSize(Size size) {}
    protected void didMoveToSuperview() {}
    protected void layoutSubviews() {}
    protected void onLayoutChanged() {}

	/**
	 * Hides the soft keyboard for the view's window without clearing focus, and returns true
	 * whatever the outcome.
	 */
	public static boolean resignFirstResponder(View view) {
		InputMethodManager inputManager = (InputMethodManager) BaseKit.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		return true;
	}

    public boolean resignFirstResponder() {
        return resignFirstResponder(this);
    }

	/**
	 * The focus and keyboard request is posted to the view's queue, so it runs after the current
	 * message; the method returns true before that, and any exception inside the runnable is
	 * swallowed.
	 */
	public static boolean becomeFirstResponder(final View view) {
		view.post(new Runnable() {
			public void run() {
				try {
					view.requestFocusFromTouch();
					InputMethodManager inputManager = (InputMethodManager) BaseKit.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(view, 0);
				} catch (Exception e) {
				}
			}
		});
		return true;
	}

    public boolean becomeFirstResponder() {
        return becomeFirstResponder(this);
    }

    /**
     * Recurses into nested groups but calls requestLayout only on leaf views; the groups
     * themselves are not asked for a layout here.
     */
    public static void requestLayout(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                requestLayout((ViewGroup) child);
            } else {
                child.requestLayout();
            }
        }
    }

	/**
	 * Every recognizer sees the event, and if any reports recognition, the touches hook for this
	 * action is skipped. The down event is stored in sBeginTouchEvent either way.
	 */
	@Override
	public void handleTouchEvent(MotionEvent e) {
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		boolean recognized = false;
	
		// Iterating over a copy lets a recognizer add or remove recognizers from its callback
		// without disturbing this loop.
		for (GestureRecognizer gestureRecognizer : BKArrayList.copyArray(mGestureRecognizers)) {
			recognized |= gestureRecognizer.onTouchEvent(e);
		}
	
		// Cleared before the hooks so that only this event's hook decides forwarding.
		mShouldForwardTouch = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!recognized) {
                touchesBegan(e);
			}
			// MotionEvent.obtain makes an independent copy, because the framework reuses the
			// original event; the previous copy is recycled first so that only one is held.
			if (sBeginTouchEvent != null) {
				sBeginTouchEvent.recycle();
			}
			sBeginTouchEvent = MotionEvent.obtain(e);
			break;
	
		case MotionEvent.ACTION_MOVE:
			if (!recognized) {
                touchesMoved(e);
			}
			break;
	
		case MotionEvent.ACTION_UP:
			if (!recognized) {
                touchesEnded(e);
			}
			break;
	
		case MotionEvent.ACTION_CANCEL:
			if (!recognized) {
                touchesCancelled(e);
			}
			break;
		}
	
		// Forwarding happens only when the hook raised the flag, which means no touch responder is
		// set and touches are not dropped.
		if (mShouldForwardTouch) {
			BKTouchResponder nextResponder = getNextResponder();
			if (nextResponder != null) {
				nextResponder.handleTouchEvent(e);
			}
		}
	}

	/**
	 * Cancellation skips the gesture recognizers and goes straight to touchesCancelled, then
	 * forwards the same way handleTouchEvent does.
	 */
	@Override
	public void cancelTouchEvent(MotionEvent e) {
		mShouldForwardTouch = false;
        touchesCancelled(e);
        if (mShouldForwardTouch) {
            BKTouchResponder nextResponder = getNextResponder();
            if (nextResponder != null) {
                nextResponder.cancelTouchEvent(e);
            }
        }
	}

    /**
     * Raw screen coordinates minus the view's screen position, ignoring scroll. For example, raw
     * (150,300) over a view at screen (100,200) gives (50,100).
     */
    public static Point getLocationInView(MotionEvent e, View targetView) {
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);

        float x = e.getRawX() - location[0];
        float y = e.getRawY() - location[1];

        return new Point(x, y);
    }

    /**
     * The frame is in parent coordinates and the parent's bounds start at (0,0), so this checks
     * overlap with the parent's visible area; a view whose parent is not a View returns false.
     */
    public static boolean hasVisibleRect(View view) {
        if (view.getParent() instanceof View) {
            return getFrame(view).intersects(getBounds((View) view.getParent()));
        } else {
            return false;
        }
    }

	/**
	 * Requires a recorded down event. The elapsed time runs from the down event to now, not to e's
	 * time, and movement on each axis must stay within half the slop, using integer division; with
	 * a slop of 16, that means at most 8 px per axis and at most 500 ms.
	 */
	public boolean isSingleTapUp(MotionEvent e){
    	Point point1 = getLocationInView(e, this);
		Point point2 = getLocationInView(sBeginTouchEvent, this);
		
		long eventMin = SystemClock.uptimeMillis() - sBeginTouchEvent.getEventTime();
		if (eventMin > 500){
			return false;
		}
		if (Math.abs(point1.x - point2.x) > mTouchSlop/2){
			return false;
		}
		if (Math.abs(point1.y - point2.y) > mTouchSlop/2){
			return false;
		}
		return true;
    }

	/**
	 * The view registers itself for getViewForTouchEvent during handling. The return value follows
	 * the interaction flag alone, so an enabled view consumes the event even when canReceiveTouch
	 * refuses it, while a disabled view lets the event go back to its parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		sTouchedViews.put(e, this);

		if (mUserInteractionEnabled && canReceiveTouch()) {
			handleTouchEvent(e);
		}

		sTouchedViews.remove(e);

        return mUserInteractionEnabled;
	}

    /**
     * Views without BKLayoutParams report no autoresizing.
     */
    public static int getAutoresizingMask(View view) {
        if (view.getLayoutParams() instanceof BKLayoutParams) {
            return ((BKLayoutParams) view.getLayoutParams()).autoresizingMask;
        } else {
            return BKViewAutoresizingNone;
        }
    }

    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof BKLayoutParams) {
            return ((BKLayoutParams) getLayoutParams()).autoresizingMask;
        } else {
            return BKViewAutoresizingNone;
        }
    }

    /**
     * A view without BKLayoutParams first gets fresh ones with a zero frame, so its earlier width
     * and height params are replaced.
     */
    public static void setAutoresizingMask(View view, int autoresizingMask) {
        if (!(view.getLayoutParams() instanceof BKLayoutParams)) {
            view.setLayoutParams(new BKLayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((BKLayoutParams) view.getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public void setAutoresizingMask(int autoresizingMask) {
        if (!(getLayoutParams() instanceof BKLayoutParams)) {
            setLayoutParams(new BKLayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((BKLayoutParams) getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    /**
     * The remembered visibility wins over the live one. For example, a visible view faded with
     * setAlpha(0) has its stored VISIBLE kept while it is set INVISIBLE, so it still reports not
     * hidden.
     */
    public static boolean isHidden(View view) {
        int visibility = view.getVisibility();
        if (sVisibilities.containsKey(view)) {
            visibility = sVisibilities.get(view);
        }
        return (visibility != View.VISIBLE);
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        if (sVisibilities.containsKey(this)) {
            visibility = sVisibilities.get(this);
        }
        return (visibility != View.VISIBLE);
    }

    /**
     * Hidden views become INVISIBLE, not GONE, so they keep their place in layout; the result is
     * also stored so that later alpha changes restore it.
     */
    public static void setHidden(View view, boolean hidden) {
        if (view instanceof BKViewBase) {
            ((BKViewBase) view).setHidden(hidden);
        } else {
            view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            sVisibilities.put(view, view.getVisibility());
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        sVisibilities.put(this, getVisibility());
    }

    /**
     * For BKViewBase views, the setAlpha call dispatches to their own override. Other views get
     * the alpha plus either the animator or the visibility toggle below.
     */
    public static void setAlpha(View view, float alpha) {
        if (view instanceof BKViewBase) {
            view.setAlpha(alpha);
            return;
        }
	    view.setAlpha(alpha);
	    if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(view, alpha);
	    } else {
	        if (alpha > 0) {
                int visibility = View.VISIBLE;
                if (sVisibilities.containsKey(view)) {
                    visibility = sVisibilities.get(view);
                }
                view.setVisibility(visibility);
            } else {
                // The stored value is written only when the view is not already INVISIBLE, so a
                // second fade to 0 does not overwrite the remembered state with INVISIBLE.
                if (view.getVisibility() != View.INVISIBLE) {
                    sVisibilities.put(view, view.getVisibility());
                }
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The view's own alpha always takes the requested value. With the animator ready, a view
     * recorded as not visible passes 0 to the animator so that a positive alpha does not reveal
     * it.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (BKAnimator.isReadyToAnimate()) {
            if (alpha > 0) {
                int visibility = View.VISIBLE;
                if (sVisibilities.containsKey(this)) {
                    visibility = sVisibilities.get(this);
                }
                if (visibility != View.VISIBLE) {
                    alpha = 0;
                }
            }
            BKAnimator.setAlpha(this, alpha);
        } else {
            if (alpha > 0) {
                int visibility = View.VISIBLE;
                if (sVisibilities.containsKey(this)) {
                    visibility = sVisibilities.get(this);
                }
                setVisibility(visibility);
            } else {
                if (getVisibility() != View.INVISIBLE) {
                    sVisibilities.put(this, getVisibility());
                }
                setVisibility(View.INVISIBLE);
            }
        }
    }

	/**
	 * The child is detached from any current parent first, because ViewGroup.addView throws if the
	 * child already has a parent.
	 */
	public static void addView(ViewGroup parentView, View childView) {
		removeFromSuperview(childView);
		parentView.addView(childView);
	}

	public static void addView(ViewGroup parentView, View childView, int index) {
		removeFromSuperview(childView);
		parentView.addView(childView, index);
	}

    @Override
    public void addView(View childView) {
        removeFromSuperview(childView);
        super.addView(childView);
    }

    @Override
    public void addView(View childView, int index) {
        removeFromSuperview(childView);
        super.addView(childView, index);
    }

    /**
     * The parent is cast to ViewGroup; a child with no parent is left as is.
     */
    public static void removeFromSuperview(View childView) {
        ViewGroup parentView = (ViewGroup) childView.getParent();
        if (parentView != null) {
            parentView.removeView(childView);
        }
    }

    public void removeFromSuperview() {
        ViewGroup parentView = (ViewGroup) getParent();
        if (parentView != null) {
            parentView.removeView(this);
        }
    }

    /**
     * Only direct children are checked, in child order, including subclasses of the given class.
     */
    public ArrayList<View> getChildrenKindOfClass(Class viewClass) {
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (viewClass.isInstance(child)) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Children added without params get a zero frame at the origin until a frame is set.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new BKLayoutParams(new Rect(0, 0, 0, 0));
    }

    @Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new BKLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new BKLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof BKLayoutParams;
	}

	/**
	 * x and y give the child's origin in the parent's pixels, width and height come from the
	 * superclass, and the mask drives layoutChild; layoutChild also writes the adjusted values
	 * back into these fields.
	 */
	public static class BKLayoutParams extends ViewGroup.LayoutParams {
		public int autoresizingMask;
		public int x;
        public int y;

		public BKLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			// layout_x and layout_y come from the styleable attribute set, defaulting to 0.
			TypedArray layout = context.obtainStyledAttributes(attrs, AppResourceIds.styleable.BKView_Layout);
            x = layout.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_x, 0);
            y = layout.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_y, 0);
			layout.recycle();

            // The mask is read as a raw string in the library's own XML namespace, for example
            // "width|height".
            String autoresizings = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "autoresizingMask");
            autoresizingMask = autoresizings != null ? parseAutoresizingMask(autoresizings) : BKViewAutoresizingNone;
        }

        /**
         * The superclass copies width and height; x, y and the mask carry over only from another
         * BKLayoutParams, otherwise they become 0 and none.
         */
        public BKLayoutParams(ViewGroup.LayoutParams params) {
			super(params);
            x = (params instanceof BKLayoutParams) ? ((BKLayoutParams) params).x : 0;
            y = (params instanceof BKLayoutParams) ? ((BKLayoutParams) params).y : 0;
            autoresizingMask = (params instanceof BKLayoutParams) ? ((BKLayoutParams) params).autoresizingMask : BKViewAutoresizingNone;
		}

        /**
         * Frame values are truncated to int; for example, width 99.9 becomes 99.
         */
        public BKLayoutParams(Rect frame) {
			super((int) frame.width, (int) frame.height);
            x = (int) frame.x;
            y = (int) frame.y;
			autoresizingMask = BKViewAutoresizingNone;
		}

        public BKLayoutParams(Point point, Size size) {
            super((int) size.width, (int) size.height);
            x = (int) point.x;
            y = (int) point.y;
            autoresizingMask = BKViewAutoresizingNone;
        }

		/**
		 * Tokens are split on '|' and compared exactly, case and spacing included. Unknown tokens
		 * add nothing, so an unmatched string gives 0.
		 */
		private int parseAutoresizingMask(String autoresizings) {
			int autoresizingMask = 0;
			for (String autoresizing : autoresizings.split("\\|")) {
				if (autoresizing.equals("leftMargin")) {
					autoresizingMask |= BKViewAutoresizingFlexibleLeftMargin;
				} else if (autoresizing.equals("width")) {
					autoresizingMask |= BKViewAutoresizingFlexibleWidth;
				} else if (autoresizing.equals("rightMargin")) {
					autoresizingMask |= BKViewAutoresizingFlexibleRightMargin;
				} else if (autoresizing.equals("topMargin")) {
					autoresizingMask |= BKViewAutoresizingFlexibleTopMargin;
				} else if (autoresizing.equals("height")) {
					autoresizingMask |= BKViewAutoresizingFlexibleHeight;
				} else if (autoresizing.equals("bottomMargin")) {
					autoresizingMask |= BKViewAutoresizingFlexibleBottomMargin;
				}
			}
			return autoresizingMask;
		}

        public Rect getFrame() {
            return new Rect(x, y, width, height);
        }
	}

	/**
	 * The new params keep the mask from the current params, so moving or resizing never loses
	 * autoresizing.
	 */
	protected void setLayoutParams(Rect frame) {
        BKLayoutParams layoutParams = new BKLayoutParams(frame);
        if (getLayoutParams() instanceof BKLayoutParams) {
            layoutParams.autoresizingMask = ((BKLayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

	protected void setLayoutParams(Point origin, Size size) {
        BKLayoutParams layoutParams = new BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKLayoutParams) {
            layoutParams.autoresizingMask = ((BKLayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    protected static void setLayoutParams(View view, Rect frame) {
        BKLayoutParams layoutParams = new BKLayoutParams(frame);
        if (view.getLayoutParams() instanceof BKLayoutParams) {
            layoutParams.autoresizingMask = ((BKLayoutParams) view.getLayoutParams()).autoresizingMask;
        }
        view.setLayoutParams(layoutParams);
    }

    protected static void setLayoutParams(View view, Point origin, Size size) {
        BKLayoutParams layoutParams = new BKLayoutParams(origin, size);
        if (view.getLayoutParams() instanceof BKLayoutParams) {
            layoutParams.autoresizingMask = ((BKLayoutParams) view.getLayoutParams()).autoresizingMask;
        }
        view.setLayoutParams(layoutParams);
    }

	/**
	 * Inflated children exist at this point, so the setup that the XML constructors skipped runs
	 * now, with onInflateView first.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		onInflateView();
		configureView(getConfiguration());
        enableGlobalLayout();
		initAttributes();
		initSubviews();
	}

	/**
	 * didMoveToSuperview is called on both attach and detach, so overrides must check the current
	 * parent themselves.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        didMoveToSuperview();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        didMoveToSuperview();
        // Dropping the entry keeps the shared map from holding detached views.
        sVisibilities.remove(this);
	}

	/**
	 * A disabled view intercepts every event, so its children get none; its onTouchEvent then
	 * returns false and the gesture goes back up.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (mUserInteractionEnabled) {
            return super.onInterceptTouchEvent(e);
		} else {
			return true;
		}
	}

	/**
	 * onSizeChanged runs inside View.layout before onLayout, so the flag is ready when onLayout
	 * checks it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mSizeChanged = true;
	}

    /**
     * The size difference is the new size minus the last known mFrame size. For example, growing
     * from 320 to 480 wide gives a width difference of 160, which each child absorbs according to
     * its mask.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Size sizeDiff = new Size(0, 0);
        float width = r - l;
        float height = b - t;
        sizeDiff.width = width - mFrame.width;
        sizeDiff.height = height - mFrame.height;

        // The pending frame is cleared now that layout has confirmed the real one.
        mFrame = new Rect(l, t, width, height);
        mFrameToChange = null;

        for (int i = 0; i < getChildCount(); i++) {
            layoutChild(getChildAt(i), sizeDiff);
        }

        // The clip path follows the new size so rounded corners track resizing.
        if (mCornerPath != null) {
            updateCornerPath();
        }
        // The hooks run only after the first global layout; before then, the global layout
        // callback runs layoutSubviews and didChangeSize itself.
        if (mSizeChanged) {
            if (mGlobalLayout) {
                onLayoutChanged();
                layoutSubviews();
                didChangeSize(mFrame.size());
            }
        }

        mSizeChanged = false;
    }

    /**
     * A nonzero difference on an axis is shared equally among that axis's flexible parts. A
     * flexible right or bottom margin counts in the divisor but moves nothing, since that edge
     * follows x plus width. For example, left|width|right with a width difference of 90 gives x +=
     * 30 and width += 30, and the right margin takes the other 30. The adjusted values are written
     * back to the params, so the next difference starts from them.
     */
    private void layoutChild(View childView, Size sizeDiff) {
        float width;
        float height;

        float x;
        float y;

        BKLayoutParams childLayoutParams = (BKLayoutParams) childView.getLayoutParams();

        x = childLayoutParams.x;
        y = childLayoutParams.y;

        width = childLayoutParams.width;
        height = childLayoutParams.height;

        // With autoresizing off or no size change, the child is placed exactly at its params.
        if (mAutoresizesSubview) {
            if (sizeDiff.width != 0) {
                int autoresizingMask = childLayoutParams.autoresizingMask;

                int leftFlex = (autoresizingMask & BKViewAutoresizingFlexibleLeftMargin) != 0 ? 1 : 0;
                int rightFlex = (autoresizingMask & BKViewAutoresizingFlexibleRightMargin) != 0 ? 1 : 0;
                int widthFlex = (autoresizingMask & BKViewAutoresizingFlexibleWidth) != 0 ? 1 : 0;

                int flexCount = widthFlex + leftFlex + rightFlex;

                // A mask of only FlexibleRightMargin gives a count of 1 but changes neither x nor
                // width, so the child stays pinned left.
                if (flexCount > 0) {
                    if (leftFlex != 0) {
                        x += sizeDiff.width / flexCount;
                        childLayoutParams.x = (int) x;
                    }
                    if (widthFlex != 0) {
                        width += sizeDiff.width / flexCount;
                        childLayoutParams.width = (int) width;
                    }
                }
            }
            if (sizeDiff.height != 0) {
                int autoresizingMask = childLayoutParams.autoresizingMask;

                int topFlex = (autoresizingMask & BKViewAutoresizingFlexibleTopMargin) != 0 ? 1 : 0;
                int bottomFlex = (autoresizingMask & BKViewAutoresizingFlexibleBottomMargin) != 0 ? 1 : 0;
                int heightFlex = (autoresizingMask & BKViewAutoresizingFlexibleHeight) != 0 ? 1 : 0;

                int flexCount = heightFlex + topFlex + bottomFlex;

                if (flexCount > 0) {
                    if (topFlex != 0) {
                        y += sizeDiff.height / flexCount;
                        childLayoutParams.y = (int) y;
                    }
                    if (heightFlex != 0) {
                        height += sizeDiff.height / flexCount;
                        childLayoutParams.height = (int) height;
                    }
                }
            }
        }
        
        // BKView children go through changeLayout so their pending frame is recorded; other views
        // are laid out directly.
        BKView.layout(childView, new Rect(x, y, width, height));
    }

    /**
     * The container takes the spec sizes whatever their mode, and each child is measured exactly
     * at its params width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i));
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureChild(View childView) {
        BKLayoutParams childLayoutParams = (BKLayoutParams) childView.getLayoutParams();
        measureChild(childView, MeasureSpec.makeMeasureSpec(childLayoutParams.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childLayoutParams.height, MeasureSpec.EXACTLY));
    }

    /**
     * The pending frame is recorded before layout, so getFrame reports the new frame even if
     * onLayout does not run; onLayout clears it when it does run.
     */
    private void changeLayout(int left, int top, int right, int bottom) {
        mFrameToChange = new Rect(left, top, right - left, bottom - top);
        layout(left, top, right, bottom);
    }

    /**
     * On the first global layout after registration, layoutSubviews and didChangeSize run once
     * with the current mFrame; after that, onLayout takes over these hooks on size changes.
     */
    protected void enableGlobalLayout() {
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object arg) {
                BKView.this.layoutSubviews();
                BKView.this.didChangeSize(mFrame.size());
                mGlobalLayout = true;
            }
        });
    }

    /**
     * Each call registers a separate one-shot listener; the handler receives null.
     */
    public void runOnGlobalLayout(final RunBlock handler) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean mFired;

            @Override
            public void onGlobalLayout() {
                // The listener removes itself before running the handler. A view let go before the
                // layout asks another observer than the window's that holds the listener, so the
                // flag keeps each registration to one run.
                BKView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mFired)
                    return;
                mFired = true;
                handler.run(null);
            }
        });
    }

    /**
     * The path is built from mFrame, which may still be empty before the first layout; onLayout
     * rebuilds it at the real size.
     */
    private void enableCornerRadius() {
		mCornerPath = new Path();
		updateCornerPath();
		invalidate();
	}

	private void clearCornerRadius() {
        mCornerPath = null;
        invalidate();
	}

	/**
	 * The path is in local coordinates, starting at (0,0), because clipping happens on the view's
	 * own canvas.
	 */
	private void updateCornerPath() {
		RectF bounds = new RectF(0, 0, mFrame.width, mFrame.height);
		mCornerPath.reset();
		mCornerPath.addRoundRect(bounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

	/**
	 * Only children are clipped; the background gets its rounding from the GradientDrawable. If
	 * the canvas rejects path clipping, children draw unclipped, and save and restore keep the
	 * clip from reaching later drawing.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mCornerPath != null) {
			canvas.save();
            try {
                canvas.clipPath(mCornerPath);
            } catch (UnsupportedOperationException e) {
            }
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The stroke is at least 1 px and is skipped for a transparent border color. For example,
     * width 0.5 becomes 1, and 2.7 becomes 2 after the int cast.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            gradientDrawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0 && mBorderColor != Color.TRANSPARENT) {
            gradientDrawable.setStroke((int) Math.max(mBorderWidth, 1), mBorderColor);
        }
        setBackground(gradientDrawable);
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }

    /**
     * When no view has the tag, a new instance of vtype is created through its (Context)
     * constructor but is not added to the hierarchy. If creation fails, null is returned, and the
     * cast to T is unchecked.
     */
    public <T extends View> T findViewWithTag(String tag, Class vtype) {
        View view = findViewWithTag(tag);
        if (view == null) {
            try {
                Constructor constructor = vtype.getDeclaredConstructor(Context.class);
                view = (View) constructor.newInstance(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (T) view;
    }

    /**
     * The dialog uses the topmost view controller as its context. The handler runs only when OK is
     * tapped; dismissing by cancel skips it.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        BKViewController topmostViewController = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(AppResourceIds.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.run(null);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String message, int error) {
        BKViewController topmostViewController = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        // For example, message "Load failed" with error 3 shows "Load failed (ERROR=3)".
        String fullMessage = String.format("%s (ERROR=%d)", message, error);
        builder.setTitle(AppResourceIds.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(fullMessage));
        builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessage(String message) {
        BKViewController topmostViewController = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(AppResourceIds.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Hook for promptMessageWithNumber. Index 0 is the cancel button when there is one, and the
     * other titles follow in order.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
    }

    /**
     * The dialog cannot be cancelled, so a button or list item must be chosen. For example, cancel
     * "No" with titles "Yes" and "Later" gives No 0, Yes 1 and Later 2 as the neutral button. With
     * three titles and a cancel, the second and third titles appear as list items with indexes 2
     * and 3.
     */
    public void promptMessageWithNumber(final int tag, String title, String message, final String cancelButtonTitle, final String... otherButtonTitles) {
        BKViewController topmostViewController = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The first other title follows the cancel button's index 0, or takes 0 when
                    // there is no cancel.
                    int buttonIndex = (cancelButtonTitle != null) ? 1 : 0;
                    BKView.this.didClickButtonAtIndex(buttonIndex, tag);
                    dialog.dismiss();
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BKView.this.didClickButtonAtIndex(0, tag);
                    dialog.dismiss();
                }
            });
        }
        // A dialog has a single neutral button, so three or more titles put the ones after the
        // first in a list under the message. A null ends the titles, as callers pass them.
        int titleCount = 0;
        while (otherButtonTitles != null && titleCount < otherButtonTitles.length && otherButtonTitles[titleCount] != null) {
            titleCount++;
        }
        // The list is always created, so that its click listener can be attached once the dialog
        // exists, but it is shown only when there are more than two titles.
        final ListView extraButtonList = new ListView(topmostViewController);
        if (titleCount > 2) {
            extraButtonList.setAdapter(new ArrayAdapter<String>(topmostViewController, android.R.layout.simple_list_item_1, Arrays.copyOfRange(otherButtonTitles, 1, titleCount)));
            builder.setView(extraButtonList);
        } else if (otherButtonTitles != null) {
            // In this branch titleCount is at most 2, so at most one neutral button is set, for
            // the second title.
            for (int i = 1; i < titleCount; i++) {
                final int buttonIndex = (cancelButtonTitle != null ? 1 : 0) + i;
                builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BKView.this.didClickButtonAtIndex(buttonIndex, tag);
                        dialog.dismiss();
                    }
                });
            }
        }
        final Dialog dialog = builder.create();
        extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position 0 is the second title, so it comes after the cancel button and the
                // first title: index 2 with a cancel, 1 without.
                BKView.this.didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, tag);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The custom thumb and track drawables are applied only if the scrollbar object could be
     * reached; size and overlay style are set in either case, with the size converted from 6 dp.
     */
    protected void initScrollBars() {
        Object scrollBar = createScrollbar();
        if (scrollBar != null) {
            setScrollBarDrawable(scrollBar, "setVerticalThumbDrawable", AppResourceIds.drawable.scrollbar_vertical_thumb);
            setScrollBarDrawable(scrollBar, "setVerticalTrackDrawable", AppResourceIds.drawable.scrollbar_vertical_track);
            setScrollBarDrawable(scrollBar, "setHorizontalThumbDrawable", AppResourceIds.drawable.scrollbar_horizontal_thumb);
            setScrollBarDrawable(scrollBar, "setHorizontalTrackDrawable", AppResourceIds.drawable.scrollbar_horizontal_track);
        }
        setScrollBarSize((int) DisplayUtils.DP2PX(6));
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Each setter is looked up by name on the scrollbar's class; a missing method or any failure
     * leaves that drawable unchanged.
     */
    private void setScrollBarDrawable(Object scrollBar, String methodName, int resourceId) {
        try {
            Method method = scrollBar.getClass().getDeclaredMethod(methodName, Drawable.class);
            method.setAccessible(true);
            method.invoke(scrollBar, getResources().getDrawable(resourceId));
        } catch (Exception e) {
            // IGNORED
        }
    }

    /**
     * Calls View's initializeScrollbars with the ScrollBar styleable, then reads the scrollBar
     * field from the view's scroll cache. Any reflection failure is printed and gives null.
     */
    private Object createScrollbar() {
        try {
            Object[] args = { getContext().obtainStyledAttributes(AppResourceIds.styleable.ScrollBar) };
            Class[] argTypes = { TypedArray.class };
            Method createScrollbarMethod = View.class.getDeclaredMethod("initializeScrollbars", argTypes);
            createScrollbarMethod.invoke(this, args);
            Field cacheField = View.class.getDeclaredField("mScrollCache");
            cacheField.setAccessible(true);
            Object cache = cacheField.get(this);
            Field scrollbarField = cache.getClass().getDeclaredField("scrollBar");
            scrollbarField.setAccessible(true);
            return scrollbarField.get(cache);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A negative layout dimension, meaning match_parent or wrap_content, becomes 0, so only
     * explicit sizes enter the frame; any exception gives an empty frame.
     */
    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            TypedArray layout = context.obtainStyledAttributes(attrs, AppResourceIds.styleable.BKView_Layout);
            float x = layout.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_x, 0);
            float y = layout.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_y, 0);
            float width = layout.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0) < 0 ? 0 : layout.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0);
            float height = layout.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0) < 0 ? 0 : layout.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0);
            layout.recycle();
            return new Rect(x, y, width, height);
        } catch (Exception e) {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * The class must declare a (Context, Rect) constructor; on any failure, the trace is printed
     * and null is returned.
     */
    public static BKView createViewForClass(Class viewClass, Context context, Rect frame) {
        BKView view = null;
        try {
            Constructor constructor = viewClass.getDeclaredConstructor(Context.class, Rect.class);
            view = (BKView) constructor.newInstance(context, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Plain views report their left and top from the last layout pass.
     */
    public static Point getOrigin(View view) {
        if (view instanceof BKViewBase) {
            return ((BKViewBase) view).getOrigin();
        } else {
            float x = view.getLeft();
            float y = view.getTop();
            return new Point(x, y);
        }
    }

    @Override
    public Point getOrigin() {
        Rect frame = getFrame();
        float x = frame.x;
        float y = frame.y;
        return new Point(x, y);
    }

    /**
     * For plain views, the center is left or top plus half the size, with the size taken from
     * measurement when the view has not been laid out.
     */
    public static Point getCenter(View view) {
        if (view instanceof BKViewBase) {
            return ((BKViewBase) view).getCenter();
        } else {
            float width = view.getWidth();
            float height = view.getHeight();
            if (width == 0 || height == 0) {
                view.measure(0, 0);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
            float x = view.getLeft() + width / 2;
            float y = view.getTop() + height / 2;
            return new Point(x, y);
        }
    }

    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        float cx = frame.x + frame.width / 2;
        float cy = frame.y + frame.height / 2;
        return new Point(cx, cy);
    }

    public static Rect getFrame(View view) {
        if (view instanceof BKViewBase) {
            return ((BKViewBase) view).getFrame();
        } else {
            float x = view.getLeft();
            float y = view.getTop();
            float width = view.getWidth();
            float height = view.getHeight();
            if (width == 0 || height == 0) {
                view.measure(0, 0);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
            return new Rect(x, y, width, height);
        }
    }

    /**
     * A pending frame from changeLayout takes priority over the last laid-out one.
     */
    @Override
    public Rect getFrame() {
        return mFrameToChange != null ? mFrameToChange : mFrame;
    }

    /**
     * The size stays as is, measured when it is zero. The params get the new origin and the view's
     * bounds size, so the next parent layout keeps the move.
     */
    public static void setOrigin(View view, Point origin) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(0, 0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        view.layout((int) origin.x, (int) origin.y, (int) (origin.x + width), (int) (origin.y + height));
        setLayoutParams(view, origin, BKView.getBounds(view).size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setOrigin(view, origin);
        }
    }

    /**
     * The layout uses getFrame's size, while the params take mFrame's size, the last laid-out one.
     */
    @Override
    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        changeLayout((int) origin.x, (int) origin.y, (int) (origin.x + frame.width), (int) (origin.y + frame.height));
        setLayoutParams(origin, mFrame.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setOrigin(this, origin);
        }
    }

    /**
     * Half sizes use integer division; for example, width 100 centered at x 50 gives left 0 and
     * right 100.
     */
    public static void setCenter(View view, Point centerPoint) {
	    int width = view.getWidth();
	    int height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(0, 0);
            width = view.getMeasuredWidth();
	        height = view.getMeasuredHeight();
        }

        float x = centerPoint.x;
        float y = centerPoint.y;

        int left = (int) x - (width / 2);
        int top = (int) y - (height / 2);

	    view.layout(left, top, (int) x + (width / 2), (int) y + (height / 2));
        setLayoutParams(view, new Point(left, top), BKView.getBounds(view).size());
	    if (BKAnimator.isReadyToAnimate()) {
	        BKAnimator.setCenter(view, centerPoint);
        }
    }

    /**
     * Half sizes stay in float before truncation; for example, a 100 x 40 frame centered at
     * (60,50) gives left 10, top 30, right 110 and bottom 70.
     */
    @Override
    public void setCenter(Point point) {
        Rect frame = getFrame();

        float x = point.x;
        float y = point.y;

        int left = (int) (x - frame.width / 2);
        int top = (int) (y - frame.height / 2);

        changeLayout(left, top, (int) (x + frame.width / 2), (int) (y + frame.height / 2));
        setLayoutParams(new Point(left, top), frame.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setCenter(this, point);
        }
    }

    /**
     * Pins the view to x 0 and centers it vertically on point.y; point.x is not used, and the
     * right edge comes from mFrame's width.
     */
    public void setLeft(Point point) {
        Rect frame = getFrame();

        float y = point.y;

        int left = 0;
        int top = (int) (y - frame.height / 2);

        changeLayout(left, top, (int) mFrame.width, (int) (y + frame.height / 2));
        setLayoutParams(new Point(left, top), frame.size());
        BKAnimator.isReadyToAnimate();
    }

    /**
     * Puts the right edge at point.x and centers the view vertically on point.y, keeping the
     * current size.
     */
    public void setRight(Point point) {
        Rect frame = getFrame();

        float x = point.x;
        float y = point.y;

        int left = (int) (x - frame.width);
        int top = (int) (y - frame.height / 2);

        changeLayout(left, top, (int) x, (int) (y + frame.height / 2));
        setLayoutParams(new Point(left, top), frame.size());
        BKAnimator.isReadyToAnimate();
    }

    /**
     * Lays the view out and stores the frame in its params, so later parent layouts keep it.
     */
    public static void setFrame(View view, Rect frame) {
        view.layout((int) frame.x, (int) frame.y, (int) (frame.x + frame.width), (int) (frame.y + frame.height));
        setLayoutParams(view, frame);
	    if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setFrame(view, frame);
        }
    }

    @Override
    public void setFrame(Rect frame) {
        float x = frame.x;
        float y = frame.y;
        changeLayout((int) x, (int) y, (int) (x + frame.width), (int) (y + frame.height));
        setLayoutParams(frame);
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setFrame(this, frame);
        }
        // didChangeSize runs right away with the requested size, separately from any call onLayout
        // makes later.
        didChangeSize(frame.size());
    }

    /**
     * Only the size changes; the bounds origin is ignored, and the view keeps its left and top.
     */
    public static void setBounds(View view, Rect bounds) {
        view.layout(view.getLeft(), view.getTop(), (int) (view.getLeft() + bounds.width), (int) (view.getTop() + bounds.height));
        setLayoutParams(view, getOrigin(view), bounds.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setBounds(view, bounds);
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();
        changeLayout((int) frame.x, (int) frame.y, (int) (frame.x + bounds.width), (int) (frame.y + bounds.height));
        setLayoutParams(getOrigin(), bounds.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setBounds(this, bounds);
        }
        // As in setFrame, didChangeSize runs right away with the new size.
        didChangeSize(bounds.size());
    }

    /**
     * BKViews use their own layout(Rect) so their pending frame is recorded.
     */
    protected static void layout(View view, Rect frame) {
        if (view instanceof BKView) {
            ((BKView) view).layout(frame);
        } else {
            view.layout((int) frame.x, (int) frame.y, (int) (frame.x + frame.width), (int) (frame.y + frame.height));
        }
    }

    public Rect convertRect(Rect frame, View toView) {
        return convertRect(frame, this, toView);
    }

    /**
     * Climbs past parents that are not responders or have interaction disabled, and returns null
     * at the root.
     */
    public BKTouchResponder getNextResponder() {
        ViewParent parent = getParent();
        for (; parent != null; parent = parent.getParent()) {
	        if (parent instanceof BKTouchResponder) {
                BKTouchResponder touchResponder = (BKTouchResponder) parent;
                if (touchResponder.isUserInteractionEnabled()) {
			        return touchResponder;
                }
		    }
        }
        return null;
    }

    public static void setBackground(View view, Drawable background) {
	    view.setBackground(background);
    }

    public void playClickSound() {
        playSoundEffect(SoundEffectConstants.CLICK);
    }

    public void removeGestureRecognizer(GestureRecognizer gestureRecognizer) {
        mGestureRecognizers.remove(gestureRecognizer);
    }

    /**
     * The owner is set before the recognizer is added; handleTouchEvent runs recognizers in the
     * order they were added.
     */
    public void addGestureRecognizer(GestureRecognizer gestureRecognizer) {
        gestureRecognizer.setOwner(this);
        mGestureRecognizers.add(gestureRecognizer);
    }

    /**
     * The four touches hooks share this rule: dropped touches go nowhere, a set touch responder
     * gets the event through handleTouchEvent, and otherwise the event is flagged to go to the
     * next responder. An override that skips super stops the forwarding.
     */
    @Override
    public void touchesBegan(MotionEvent e) {
        if (!mDropsTouches) {
            if (mTouchResponder != null) {
                mTouchResponder.handleTouchEvent(e);
            } else {
                mShouldForwardTouch = true;
            }
        }
    }

    @Override
    public void touchesCancelled(MotionEvent e) {
        if (!mDropsTouches) {
            if (mTouchResponder != null) {
                mTouchResponder.handleTouchEvent(e);
            } else {
                mShouldForwardTouch = true;
            }
        }
    }

    @Override
    public void touchesEnded(MotionEvent e) {
        if (!mDropsTouches) {
            if (mTouchResponder != null) {
                mTouchResponder.handleTouchEvent(e);
            } else {
                mShouldForwardTouch = true;
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent e) {
        if (!mDropsTouches) {
            if (mTouchResponder != null) {
                mTouchResponder.handleTouchEvent(e);
            } else {
                mShouldForwardTouch = true;
            }
        }
    }

    /**
     * Resizes from the current origin to getSizeThatFits; in this class that is the current size,
     * so only subclasses that override it see a change.
     */
    @Override
    public void sizeToFit() {
        Size size = getSizeThatFits();
        Rect frame = getFrame();
        changeLayout((int) frame.x, (int) frame.y, (int) (frame.x + size.width), (int) (frame.y + size.height));
        setLayoutParams(new Point((int) frame.x, (int) frame.y), size);
    }

    @Override
    public Size getSizeThatFits() {
        return getFrame().size();
    }

    /**
     * Escaped newlines in the message are turned into line breaks before the toast is shown.
     */
    public void showMessage(String message) {
        new BKToast(BKString.getStringByUnescapingNewline(message)).show();
    }

    /**
     * An existing indicator child is reused, the last one found if there are several. A new one
     * gets params covering the bounds and is then centered on getIndicatorBounds, which subclasses
     * may override to move it.
     */
    public void startActivityIndicatorWithStyle(int style) {
        ActivityIndicator indicator = null;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActivityIndicator) {
                indicator = (ActivityIndicator) child;
            }
        }

        if (indicator == null) {
            indicator = new ActivityIndicator(getContext(), null, style);
            indicator.setLayoutParams(new BKLayoutParams(getBounds()));
            addView(indicator);
        }

        indicator.startAnimating();

        setCenter(indicator, getIndicatorBounds().getCenter());
    }

    public Rect getIndicatorBounds() {
        return getBounds();
    }

    /**
     * Removes ActivityIndicator children found while walking the child list.
     */
    public void stopActivityIndicator() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActivityIndicator) {
                removeView(child);
            }
        }
    }

    public enum BKLineBreakMode {
        WordWrapping,
        CharWrapping,
        TruncatingHead,
        TruncatingMiddle,
        TruncatingTail;

        /**
         * stringValue must be non-null, since equals is called on it; any unknown value maps to
         * CharWrapping, not WordWrapping.
         */
        public static BKLineBreakMode parseValue(String stringValue) {
            if (stringValue.equals("wordWrapping")) {
                return WordWrapping;
            } else if (stringValue.equals("charWrapping")) {
                return CharWrapping;
            } else if (stringValue.equals("truncatingHead")) {
                return TruncatingHead;
            } else if (stringValue.equals("truncatingMiddle")) {
                return TruncatingMiddle;
            } else if (stringValue.equals("truncatingTail")) {
                return TruncatingTail;
            } else {
                return CharWrapping;
            }
        }
    }

    public enum BKContentMode {
        FIT,
        FILL,
        CENTER,
        SCALE,
        AUTOMATIC;

        /**
         * "auto" maps to AUTOMATIC, and any unknown value maps to SCALE; a null string throws.
         */
        public static BKContentMode parseValue(String stringValue) {
            if (stringValue.equals("fit")) {
                return FIT;
            } else if (stringValue.equals("fill")) {
                return FILL;
            } else if (stringValue.equals("center")) {
                return CENTER;
            } else if (stringValue.equals("scale")) {
                return SCALE;
            } else if (stringValue.equals("auto")) {
                return AUTOMATIC;
            } else {
                return SCALE;
            }
        }
    }

    public enum BKTextAlignment {
        Left,
        Right,
        Center;

        /**
         * Any unknown value maps to Left; a null string throws.
         */
        public static BKTextAlignment parseValue(String stringValue) {
            if (stringValue.equals("left")) {
                return Left;
            } else if (stringValue.equals("center")) {
                return Center;
            } else if (stringValue.equals("right")) {
                return Right;
            } else {
                return Left;
            }
        }
    }
}
