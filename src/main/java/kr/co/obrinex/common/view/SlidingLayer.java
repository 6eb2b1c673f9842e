package kr.co.obrinex.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import eco.app.libropia.v2.R;

/**
 * A panel that slides in over the screen from its right (default) or left edge. Closed, it lies
 * outside its parent's bounds; open, it covers the parent from that edge. A shadow is drawn along
 * the inner edge, and the close view (a cover over the rest of the screen) is shown only while
 * the panel is open.
 */
public class SlidingLayer extends FrameLayout {

	public static final int STICK_TO_RIGHT = 0;
	public static final int STICK_TO_LEFT = 1;

	private static final int ANIMATION_DURATION = 250;

	private boolean opened = false;
	private int stickTo = STICK_TO_RIGHT;
	private int shadowWidth = 0;
	private Drawable shadowDrawable = null;
	private boolean openOnTapEnabled = true;
	private int offsetWidth = 0;
	private View closeView = null;

	public SlidingLayer(Context context) {
		this(context, null);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingLayer);
		int shadowRes = ta.getResourceId(R.styleable.SlidingLayer_shadowDrawable, -1);
		if (shadowRes != -1) {
			setShadowDrawable(shadowRes);
		}
		shadowWidth = (int) ta.getDimension(R.styleable.SlidingLayer_shadowWidth, 0);
		offsetWidth = (int) ta.getDimension(R.styleable.SlidingLayer_offsetWidth, 0);
		stickTo = ta.getInt(R.styleable.SlidingLayer_stickTo, STICK_TO_RIGHT);
		openOnTapEnabled = ta.getBoolean(R.styleable.SlidingLayer_openOnTapEnabled, true);
		ta.recycle();

		setWillNotDraw(false);
		setClickable(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!opened) {
			setTranslationX(closedTranslation());
		}
	}

	/** How far the closed panel is moved out: its width, less the offset left peeking in. */
	private float closedTranslation() {
		int distance = getWidth() - offsetWidth;
		return stickTo == STICK_TO_LEFT ? -distance : distance;
	}

	public boolean isOpened() {
		return opened;
	}

	public void openLayer(boolean smoothAnim) {
		moveTo(true, smoothAnim);
	}

	public void closeLayer(boolean smoothAnim) {
		moveTo(false, smoothAnim);
	}

	private void moveTo(boolean open, boolean smoothAnim) {
		opened = open;
		float target = open ? 0f : closedTranslation();
		animate().cancel();
		if (smoothAnim && getWidth() > 0) {
			animate().translationX(target).setDuration(ANIMATION_DURATION).start();
		} else {
			setTranslationX(target);
		}
		if (closeView != null) {
			closeView.setVisibility(open ? View.VISIBLE : View.GONE);
		}
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getContext().getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	/** The view shown behind the open panel; it is hidden while the panel is closed. */
	public void setCloseView(View view) {
		closeView = view;
		if (closeView != null) {
			closeView.setVisibility(opened ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the panel stop here, so the screen under it gets none.
		if (event.getAction() == MotionEvent.ACTION_UP && !opened && openOnTapEnabled) {
			openLayer(true);
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0) {
			if (stickTo == STICK_TO_LEFT) {
				shadowDrawable.setBounds(getWidth() - shadowWidth, 0, getWidth(), getHeight());
			} else {
				shadowDrawable.setBounds(0, 0, shadowWidth, getHeight());
			}
			shadowDrawable.draw(canvas);
		}
	}
}
