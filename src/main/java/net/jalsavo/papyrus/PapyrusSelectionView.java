/*
 * Draws the highlight of the current text selection on one page, plus a grip at each selection
 * end, and answers hit tests against those grips. onDraw asks the page's book view for the
 * selection range and fills each rectangle the book returns for that range on this page. It then
 * shows the begin grip only when this page holds the first selected location, and the end grip
 * only when it holds the last. The grip frames and dot points computed while drawing are kept in
 * mBeginGrip and mEndGrip, so getSelectionGripHitTest works from the most recent onDraw.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSelectionView extends BKView {
    /**
     * Result of a hit test; BEGIN is checked before END, so when both dots are within reach the
     * begin grip wins.
     */
    public static enum PapyrusSelectionGripType {
        NONE,
        BEGIN,
        END,
    }

    /**
     * Geometry of one grip as last drawn: frame is the thin bar along the selection edge and
     * dotPoint is the centre of its round dot; a hidden grip never counts as hit.
     */
    public static class PapyrusSelectionGrip {
        public boolean vertical;
        public Rect frame;
        public Point dotPoint;
        public boolean hidden;
    };
	
	/**
	 * Radius in dp around a grip's dot within which a point counts as a hit; it is converted to
	 * pixels on each test.
	 */
	private final static float HITTEST_TOLERANCE	= 20.0f;
	
	protected PapyrusPageView mPageView;
	protected PapyrusSelectionGrip mBeginGrip;
	protected PapyrusSelectionGrip mEndGrip;
	/**
	 * Set by initGripDotImage from initAttributes; drawDripDotAtPoint reads it for every dot.
	 */
	protected Size mGripDotSize;
	
	public PapyrusSelectionView(Context context, PapyrusPageView pageView) {
		super(context, pageView.getBounds());
		
		mPageView = pageView;
		mBeginGrip = new PapyrusSelectionGrip();
		mEndGrip = new PapyrusSelectionGrip();
	}
	
	/**
	 * Hit when the point lies within the tolerance of the dot; a non-null offset is filled with
	 * the shift from the point to the grip's bar. Example: a horizontal begin grip with its dot at
	 * (100, 48), a touch at (95, 50) and a frame 30 tall gives offset.y = -2 + 15 = 13, and
	 * offset.x = 5 minus 2dp in pixels.
	 */
	private boolean detectGripHit(PapyrusSelectionGrip grip, Point point, Point offset) {
		if (grip.hidden) return false;
		
		float dist = distanceBetweenTwoPoints(point, grip.dotPoint);
		if (dist > DisplayUtils.DP2PX(HITTEST_TOLERANCE)) return false;
		
		if (offset != null) {
			if (grip.vertical) {
				offset.x = grip.dotPoint.x - point.x;
				offset.y = grip.dotPoint.y - point.y;
				// Vertical grips move the offset half a bar width, to the left for the begin grip
				// and to the right for the end grip.
				if (grip == mBeginGrip) offset.x -= grip.frame.width / 2.0f;
				else offset.x += grip.frame.width / 2.0f;
			}
			else {
				offset.x = grip.dotPoint.x - point.x - DisplayUtils.DP2PX(2);
				offset.y = grip.dotPoint.y - point.y;
				// Horizontal grips move the offset half a bar height, downward for the begin grip
				// and upward for the end grip.
				if (grip == mBeginGrip) offset.y += grip.frame.height / 2.0f;
				else offset.y -= grip.frame.height / 2.0f;
			}
		}
		
		return true;
	}
	
	public static float distanceBetweenTwoPoints(Point p1, Point p2) {
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;
		// Euclidean distance; for example (0,0) and (3,4) give 5.
		return (float)Math.abs(Math.sqrt((double)(dx * dx + dy * dy)));
	}
	
	/**
	 * Fills a rounded rectangle of mGripDotSize centred on p, with corner radii of half its width
	 * and height, so the 12dp square from initGripDotImage becomes a circle.
	 */
	private void drawDripDotAtPoint(Canvas context, Point p) {
		final float x = p.x - mGripDotSize.width / 2.0f;
		final float y = p.y - mGripDotSize.height / 2.0f;
	    
	    RectF rr = new RectF(x, y, x + mGripDotSize.width, y + mGripDotSize.height); 
	    Paint fillPaint = new Paint();
	    fillPaint.setARGB(255, 0x33, 0x6b, 0xf2);
	    
	    float cx = mGripDotSize.width / 2.0f;
	    float cy = mGripDotSize.height / 2.0f;
	    
	    context.drawRoundRect(rr, cx, cy, fillPaint);
	}

	private void initGripDotImage() {
		mGripDotSize = new Size(DisplayUtils.DP2PX(12), DisplayUtils.DP2PX(12));
	}
	
	public PapyrusSelectionGripType getSelectionGripHitTest(Point point, Point offset) {
		if (detectGripHit(mBeginGrip, point, offset)) return PapyrusSelectionGripType.BEGIN;
		if (detectGripHit(mEndGrip, point, offset)) return PapyrusSelectionGripType.END;
		return PapyrusSelectionGripType.NONE;
	}
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		// Without this, Android skips onDraw for the view and nothing would be painted.
		this.setWillNotDraw(false);
		this.initGripDotImage();
		this.setAutoresizingMask(18);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setUserInteractionEnabled(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		PapyrusBookView bookView = mPageView.getContainingBookView();
		// Without a book view nothing is drawn, and the grips keep their hidden states from the
		// previous draw.
		if (bookView == null) return;
		
		Range selectionRange = bookView.getSelectionRange();
		// The selection's rectangles on this page only; null skips both the highlight and the
		// grips.
		ArrayList<Rect> rects = mPageView.getBook().queryRectsForRange(selectionRange, mPageView.getIndex());
		if (rects != null) {
			Paint p = new Paint();
			// Alpha 0x40 of 255 keeps the text under the highlight readable.
			p.setARGB(0x40, 0x20, 0x20, 0xff);

			for (Rect rect: rects) {
				canvas.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, p);
			}
		}
		
		// Reset on every draw, so a grip whose end lies on another page cannot be hit from this
		// page.
		mBeginGrip.hidden = true;
		mEndGrip.hidden = true;
		
		// While a word is being selected, only the highlight is drawn.
		if (rects != null && bookView.getSelectAction() != PapyrusBookView.PapyrusBookViewSelectAction.SELECTING_WORD) {
			if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location)) {
				mBeginGrip.hidden = false;
			}
			// The last selected location is location + length - 1; for example, location 10 and
			// length 5 give 14.
			if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location + selectionRange.length - 1)) {
				mEndGrip.hidden = false;
			}
			
			Paint lp = new Paint();
			lp.setARGB(255, 0x42, 0x6b, 0xf3);
			
			if (!mBeginGrip.hidden) {
				mBeginGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(), selectionRange.location);
				// The begin grip is built from the first selection rectangle.
				mBeginGrip.frame = rects.get(0).clone();
				mBeginGrip.dotPoint = new Point(0, 0);
				
				if (mBeginGrip.vertical) {
					// Vertical writing: a 2dp-tall bar along the rectangle's top, with the dot's
					// centre just past its right edge.
					mBeginGrip.frame.height = DisplayUtils.DP2PX(2);
					mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMaxX() + mGripDotSize.width / 2 - DisplayUtils.DP2PX(3), mBeginGrip.frame.getMidY() + DisplayUtils.DP2PX(1));
				}
				else {
					// Horizontal writing: a 2dp-wide bar starting 1dp left of the rectangle, with
					// the dot above its top edge, moved 2dp down.
					mBeginGrip.frame.x = mBeginGrip.frame.getMinX() - DisplayUtils.DP2PX(1);
					mBeginGrip.frame.width = DisplayUtils.DP2PX(2);
					mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMidX(), mBeginGrip.frame.getMinY() - mGripDotSize.height / 2);
					mBeginGrip.dotPoint.y += DisplayUtils.DP2PX(2);
				}
				
				canvas.drawRect(mBeginGrip.frame.x, mBeginGrip.frame.y, mBeginGrip.frame.x + mBeginGrip.frame.width, mBeginGrip.frame.y + mBeginGrip.frame.height, lp);
				
				drawDripDotAtPoint(canvas, mBeginGrip.dotPoint);
			}

			if (!mEndGrip.hidden) {
				mEndGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(), selectionRange.location + selectionRange.length - 1);
				// The end grip is built from the last selection rectangle.
				mEndGrip.frame = rects.get(rects.size() - 1).clone();
				mEndGrip.dotPoint = new Point(0, 0);
				
				if (mEndGrip.vertical) {
					// Vertical writing: a 2dp bar from 1dp above the rectangle's bottom, with the
					// dot just left of its left edge.
					mEndGrip.frame.y = mEndGrip.frame.getMaxY() - DisplayUtils.DP2PX(1);
					mEndGrip.frame.height = DisplayUtils.DP2PX(2);
					mEndGrip.dotPoint = new Point(mEndGrip.frame.getMinX() - mGripDotSize.width / 2 + DisplayUtils.DP2PX(2), mEndGrip.frame.getMidY() + DisplayUtils.DP2PX(1));
				}
				else {
					// Horizontal writing: a 2dp bar at the right edge, with the dot centred below
					// the rectangle's bottom.
					mEndGrip.frame.x = mEndGrip.frame.getMaxX() - DisplayUtils.DP2PX(1);
					mEndGrip.frame.width = DisplayUtils.DP2PX(2);
					mEndGrip.dotPoint = new Point(mEndGrip.frame.getMidX(), mEndGrip.frame.getMaxY() + mGripDotSize.height / 2);
				}
				
				canvas.drawRect(mEndGrip.frame.x, mEndGrip.frame.y, mEndGrip.frame.x + mEndGrip.frame.width, mEndGrip.frame.y + mEndGrip.frame.height, lp);
				
				drawDripDotAtPoint(canvas, mEndGrip.dotPoint);
			}
		}
	}
}
