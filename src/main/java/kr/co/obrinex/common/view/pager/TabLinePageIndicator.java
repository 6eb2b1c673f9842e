package kr.co.obrinex.common.view.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A line under a pager's tabs: as the pager scrolls, the line moves to the part of the width that belongs to
 * the current page. Page changes are handed on to the listener set here. With fades on, the line fades out
 * once the pager stops.
 */
public class TabLinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager = null;
	private ViewPager.OnPageChangeListener listener = null;
	private final Paint paint = new Paint();
	private boolean fades = true;
	private int position = 0;
	private float offset = 0;

	public TabLinePageIndicator(Context context) {
		this(context, null);
	}

	public TabLinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		position = viewPager.getCurrentItem();
		invalidate();
	}

	public void setFades(boolean fades) {
		this.fades = fades;
		paint.setAlpha(255);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
			return;
		}
		float pageWidth = getWidth() / (float) viewPager.getAdapter().getCount();
		float left = (position + offset) * pageWidth;
		canvas.drawRect(left, 0, left + pageWidth, getHeight(), paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		this.offset = positionOffset;
		paint.setAlpha(255);
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		this.position = position;
		this.offset = 0;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (fades && state == ViewPager.SCROLL_STATE_IDLE) {
			paint.setAlpha(0);
			invalidate();
		}
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
