/*
 * Draws a horizontal row of page dots, one bitmap per page, using the selected bitmap for the
 * 1-based current page and the normal one for the rest. Dot spacing comes from screen density at
 * construction, the drawable area comes from onMeasure, and the row is centred in that area.
 * setCurrentPage triggers a redraw, while setPageCount only stores the count for the next draw.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import eco.app.libropia.v2.R;

public class PageDotsView extends View {

	private Bitmap selectedDot = null;
	private Bitmap normalDot = null;
	
	private int pageCount = 0;
	private int currentPage = 1;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	private Paint selectedPaint = null;
	private Paint selectedBorderPaint = null;
	private Paint normalBorderPaint = null;
	
	private int dotSpacing = 0;
	
	public PageDotsView(Context context) {
		super(context);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics() ;
		display.getMetrics(metrics);
		
		// Twelve density-independent pixels between dot centres, so density 2.0 gives 24 px.
		dotSpacing = (int)(metrics.density * 12.0f) ;
		
		Resources res = context.getResources() ;

		selectedDot = BitmapFactory.decodeResource(res, R.drawable.point_show);
		normalDot = BitmapFactory.decodeResource(res, R.drawable.point_hidden);
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn with no pages or a current page of 0; pages count from 1 and are
		// matched against i+1 below.
		if (pageCount == 0 || currentPage == 0) return;
		
		for (int i = 0 ;i < pageCount ; i++) {
			// Sizes stay 0 until onMeasure has run, so a draw before the first measure does
			// nothing.
			if (viewWidth == 0 || viewHeight == 0) return;
			
			if (currentPage == i+1) {
				// draw current page dot				
				int offsetWidth = (viewWidth - ((pageCount-1) * dotSpacing)) / 2 ;
				// The dot centres span (pageCount-1)*dotSpacing and are centred: width 200, 5
				// pages and spacing 24 give offset (200-96)/2 = 52 and centres 52, 76, 100, 124,
				// 148; half the bitmap width is then subtracted so the bitmap's middle lands on
				// each centre.
				int xIndex = offsetWidth + (dotSpacing * i) - (selectedDot.getWidth()/2);
				
				canvas.drawBitmap(selectedDot, xIndex, viewHeight/2 - (selectedDot.getWidth()/2), null);
				
				
			} else {
				int offsetWidth = (viewWidth - ((pageCount-1) * dotSpacing)) / 2 ;
				int xIndex = offsetWidth + (dotSpacing * i) - (normalDot.getWidth()/2);

				canvas.drawBitmap(normalDot, xIndex, viewHeight/2 - (normalDot.getWidth()/2), null);
				
			}
			
			
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}
	
	/**
	 * Builds the fill paint on the first call and returns the same cached instance afterwards; the
	 * two border getters below work the same way, with stroke style and width 1.
	 */
	public Paint getCurrentPoint() {
		if (this.selectedPaint == null) {
			this.selectedPaint = new Paint() ;
			
			int red = Integer.parseInt("5a", 16) ; 
			int green = Integer.parseInt("75", 16) ;
			int blue = Integer.parseInt("a8", 16) ;
			//#5a75a8
			selectedPaint.setARGB(255, red, green, blue) ;
			selectedPaint.setAntiAlias(true);
			selectedPaint.setStyle(Paint.Style.FILL);
		}
		return selectedPaint;
	}
	
	public Paint getCurrentPointBorder() {
		if (this.selectedBorderPaint == null) {
			
			this.selectedBorderPaint = new Paint() ;
			
			int red = Integer.parseInt("26", 16) ; 
			int green = Integer.parseInt("53", 16) ;
			int blue = Integer.parseInt("8f", 16) ;
			//26538f
			selectedBorderPaint.setARGB(255, red, green, blue);
			selectedBorderPaint.setAntiAlias(true);
			selectedBorderPaint.setStyle(Paint.Style.STROKE);
			selectedBorderPaint.setStrokeWidth(1);
		}
		return selectedBorderPaint;
	}
	
	public Paint getNormalPointBorder() {
		if (this.normalBorderPaint == null) {
			
			this.normalBorderPaint = new Paint() ;

			//#7c8994 
			int red = Integer.parseInt("7c", 16) ; 
			int green = Integer.parseInt("89", 16) ;
			int blue = Integer.parseInt("94", 16) ;

			normalBorderPaint.setARGB(255, red, green, blue);
			normalBorderPaint.setAntiAlias(true);
			normalBorderPaint.setStyle(Paint.Style.STROKE);
			normalBorderPaint.setStrokeWidth(1);
		}
		return normalBorderPaint;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	}
	
	/**
	 * invalidate schedules a redraw so the new selection shows at once.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		
		invalidate();
	}
	
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}	

}
