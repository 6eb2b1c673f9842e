/*
 * Horizontal scroller that holds pages inside its single child ViewGroup. addPages appends the
 * pages hidden and registers a one-shot layout listener. Once the scroller has been measured, the
 * listener has the callback size each page from that measurement, re-adds the pages at those sizes
 * and sums the widths of the leading pages. Touches are never intercepted from children, and the
 * scroller's own touch result is returned only when the gesture detector accepts the event.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import eco.app.libropia.v2.common.util.LibropiaLog;

public class PageScrollView extends HorizontalScrollView {
	private GestureDetector gestureDetector;

	public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PageScrollView(Context context) {
		super(context);
		initView(context);
	}

	void initView(Context context) {
		this.setHorizontalFadingEdgeEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);
		this.gestureDetector = new GestureDetector(new ScrollGestureListener());								
		this.setFadingEdgeLength(0);
	}
	
	/**
	 * Requires the scroll view's first child to be a ViewGroup; pages start INVISIBLE so nothing
	 * shows at unsized dimensions before the listener runs.
	 */
	public void addPages(View[] pages, int leftPageCount, LayoutCallback callback) {

		ViewGroup childView = (ViewGroup) getChildAt(0);

		for (int i = 0; i < pages.length; i++) {
			pages[i].setVisibility(View.INVISIBLE);
			childView.addView(pages[i]);
		}

		PageLayoutListener layoutListener = new PageLayoutListener(childView, pages, leftPageCount, callback);

		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

	}

	class PageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		ViewGroup container;
		View[] pages;
		int leftPageCount = 0;
		LayoutCallback callback;

		int offsetWidth = 0;

		public PageLayoutListener(ViewGroup container, View[] pages, int leftPageCount, LayoutCallback callback) {
			this.container = container;
			this.pages = pages;
			this.leftPageCount = leftPageCount;
			this.callback = callback;
		}

		@Override
		public void onGlobalLayout() {

			// Removing the listener first keeps it to a single run, since re-adding the pages
			// below starts another layout pass.
			PageScrollView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			callback.onGlobalLayout();

			// remove the pages so they can be re-added with their computed sizes
			container.removeViewsInLayout(0, pages.length);

			int measuredWidth = PageScrollView.this.getMeasuredWidth();
			int measuredHeight = PageScrollView.this.getMeasuredHeight();

			int[] sizes = new int[2];

			offsetWidth = 0;
			for (int i = 0; i < pages.length; i++) {
				// The callback writes the width into sizes[0] and the height into sizes[1]; the
				// same array is reused for every page.
				callback.layoutPage(i, measuredWidth, measuredHeight, sizes);
				if (i == 0) {
					pages[i].setVisibility(View.GONE);
				} else {
					pages[i].setVisibility(View.VISIBLE);
				}
				container.addView(pages[i], sizes[0], sizes[1]);
				
				// Only the first leftPageCount pages count toward offsetWidth, so 2 pages 300 px
				// wide give 600.
				if (i < leftPageCount) {
					offsetWidth += sizes[0];
				}
			}

			try {
				// Blocks the thread running the listener, normally the UI thread, for half a
				// second.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Returns the base touch result only when the detector consumes the event, and false
		// otherwise.
		boolean superResult = super.onTouchEvent(ev);

		if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
			return superResult;

		return false;
	}

	public interface LayoutCallback {
		public void onGlobalLayout();
		public void layoutPage(int pageIndex, int width, int height, int[] sizes);
	}

	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Accepts the scroll unless the horizontal distance beats the vertical by more than
			// 110 px: dx 50 and dy 0 give 110 > 50, so it is accepted; dx 150 and dy 30 give 140 <
			// 150, so it is rejected.
			if (Math.abs(distanceY) + 110 > Math.abs(distanceX)) {
				return true;
			}

			return false;
		}
	}
}
