package kr.co.obrinex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A side panel laid over the screen: openLayer slides it in, closeLayer slides it out. While it is open, the
 * close view (a cover over the rest of the screen) shows; it is hidden again when the layer closes. A shadow of
 * the given width is drawn along the panel's right edge.
 */
public class SlidingLayer extends FrameLayout {

	private boolean opened = false;
	private View closeView = null;
	private Drawable shadowDrawable = null;
	private int shadowWidth = 0;

	public SlidingLayer(Context context) {
		this(context, null);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.INVISIBLE);
		setWillNotDraw(false);
	}

	public boolean isOpened() {
		return opened;
	}

	public void openLayer(boolean smoothAnim) {
		opened = true;
		setVisibility(View.VISIBLE);
		if (closeView != null) {
			closeView.setVisibility(View.VISIBLE);
		}
		setTranslationX(smoothAnim ? -getWidth() : 0);
		animate().translationX(0).setDuration(smoothAnim ? 250 : 0).start();
	}

	public void closeLayer(boolean smoothAnim) {
		opened = false;
		if (closeView != null) {
			closeView.setVisibility(View.GONE);
		}
		animate().translationX(-getWidth()).setDuration(smoothAnim ? 250 : 0).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!opened) {
					setVisibility(View.INVISIBLE);
				}
			}
		}).start();
	}

	public void setCloseView(View closeView) {
		this.closeView = closeView;
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getContext().getResources().getDrawable(resId, null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0) {
			shadowDrawable.setBounds(getWidth() - shadowWidth, 0, getWidth(), getHeight());
			shadowDrawable.draw(canvas);
		}
	}
}
