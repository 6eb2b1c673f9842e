/*
 * Draws a filled rectangle one page wide at the pager's current page plus its scroll offset, and
 * redraws on each callback it gets as the pager's page-change listener. Each callback is handled
 * here first, then passed on to the listener set with setOnPageChangeListener. With fading on, a
 * runnable posted on this view lowers the paint's alpha every 30 ms. Scrolling makes the line
 * opaque again, and coming to rest schedules a new fade after fadeDelay.
 */
package kr.co.obrinex.common.view.pager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eco.app.libropia.v2.R;

/**
 * A line under the tab of the current page of a ViewPager: the view is split into one slot per
 * page and the line follows the pager while it scrolls. With fading on, the line fades out a
 * while after the pager comes to rest.
 */
public class TabLinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int FADE_FRAME_MS = 30;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int scrollState;
	private int currentPage;
	private float positionOffset;

	private boolean fades;
	private int fadeDelay;
	private int fadeLength;
	private int fadeBy;

	/**
	 * Each run takes fadeBy off the alpha and posts itself again until the alpha reaches 0. If
	 * fades has been turned off, a pending run stops at once.
	 */
	private final Runnable fadeRunnable = new Runnable() {
		@Override
		public void run() {
			if (!fades) {
				return;
			}
			int alpha = Math.max(paint.getAlpha() - fadeBy, 0);
			paint.setAlpha(alpha);
			invalidate();
			if (alpha > 0) {
				postDelayed(this, FADE_FRAME_MS);
			}
		}
	};

	public TabLinePageIndicator(Context context) {
		this(context, null);
	}

	public TabLinePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.UnderlinePageIndicatorStyle);
	}

	public TabLinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyle, 0);
		setFades(a.getBoolean(R.styleable.PageIndicator_fades, res.getBoolean(R.bool.indicator_fades)));
		paint.setColor(a.getColor(R.styleable.PageIndicator_selectedColor, res.getColor(R.color.indicator_selected_color, null)));
		fadeDelay = a.getInteger(R.styleable.PageIndicator_fadeDelay, res.getInteger(R.integer.indicator_fade_delay));
		setFadeLength(a.getInteger(R.styleable.PageIndicator_fadeLength, res.getInteger(R.integer.indicator_fade_length)));
		if (a.hasValue(R.styleable.PageIndicator_android_background)) {
			setBackground(a.getDrawable(R.styleable.PageIndicator_android_background));
		}
		a.recycle();
	}

	public void setFades(boolean fades) {
		if (fades != this.fades) {
			this.fades = fades;
			removeCallbacks(fadeRunnable);
			if (fades) {
				postDelayed(fadeRunnable, fadeDelay);
			} else {
				paint.setAlpha(0xFF);
				invalidate();
			}
		}
	}

	private void setFadeLength(int fadeLength) {
		this.fadeLength = fadeLength;
		// Full alpha is divided by the number of 30 ms frames in the fade, at least 1. A fade
		// length of 400 gives 13 frames and a step of 19, so the line vanishes on the 14th frame.
		// A length under 30 gives one step of 255.
		fadeBy = 0xFF / Math.max(1, fadeLength / FADE_FRAME_MS);
	}

	public void setViewPager(ViewPager pager) {
		if (viewPager == pager) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = pager;
		viewPager.addOnPageChangeListener(this);
		currentPage = pager.getCurrentItem();
		invalidate();
	}

	/** A listener that gets the pager's events after this indicator. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null) {
			return;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			return;
		}
		// If the current page is beyond the adapter's count, it is pulled back to the last page
		// and nothing is drawn in this pass.
		if (currentPage >= count) {
			currentPage = count - 1;
			return;
		}
		// The width without padding is split evenly. For example, 720 pixels for 3 pages gives
		// slots of 240, and page 1 half scrolled (offset 0.5) puts the line's left edge at 360.
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
		float left = getPaddingLeft() + pageWidth * (currentPage + positionOffset);
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		this.positionOffset = positionOffset;
		if (fades) {
			// Pending fades are removed first so that only one runs. Any pixel offset means the
			// pager is between pages, so the line is made opaque. At rest, and while not being
			// dragged, a fresh fade is scheduled.
			removeCallbacks(fadeRunnable);
			if (positionOffsetPixels > 0) {
				paint.setAlpha(0xFF);
			} else if (scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
				postDelayed(fadeRunnable, fadeDelay);
			}
		}
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// This acts only while the pager is idle. During a scroll, onPageScrolled moves the line
		// instead, and onPageScrollStateChanged keeps scrollState current.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			positionOffset = 0;
			invalidate();
			if (fades) {
				removeCallbacks(fadeRunnable);
				paint.setAlpha(0xFF);
				postDelayed(fadeRunnable, fadeDelay);
			}
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
