/*
 * Draws one filled bar segment that marks the current page: the measured width is split evenly
 * among the pages, and the segment at index currentPage is filled across the full height.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class PageIndicatorBar extends View {
	private int pageCount = 0;
	private int currentPage = 1;
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	//color:#FFA406
	private Paint barPaint = null;
	
	public PageIndicatorBar(Context context) {
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (pageCount == 0 || viewWidth == 0 || viewHeight == 0) return;
		
		// Integer division: width 300 and 4 pages give 75 px, so currentPage 1 fills 75 to 150,
		// the second segment, because the index counts from 0 here.
		int paddingWidth = viewWidth / pageCount;
		
		Rect rect = new Rect() ;
		
		rect.left = paddingWidth * currentPage;
		rect.right = paddingWidth * (currentPage+1);
		
		rect.top = 0 ;
		rect.bottom = viewHeight ;
		
		canvas.drawRect(rect, getBar()) ;
	}
	
	public Paint getBar() {
		// The paint is made once and reused on every draw.
		if (this.barPaint == null) {
			
			this.barPaint = new Paint() ;
			
			barPaint.setColor(Color.parseColor("#FFA406")) ;
			barPaint.setAntiAlias(true);
			barPaint.setStyle(Paint.Style.FILL);
		}
		
		return this.barPaint ;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		
		invalidate();
	}

	public void setPageCount(int pageCount) {
		// Stores the count without invalidating, so it takes effect on the next draw.
		this.pageCount = pageCount;
	}	
	
}
