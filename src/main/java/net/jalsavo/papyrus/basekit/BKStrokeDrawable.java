/*
 * Draws a shape as a filled body with an outline on top, using two paints: the drawable's own
 * paint for the fill and a stroke-style copy of it for the outline. setColors recolors one of them
 * and requests a redraw.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class BKStrokeDrawable extends ShapeDrawable {
    private int mFillColor;
    private int mStrokeColor;
    private Paint mFillPaint;
    private Paint mStrokePaint;

    public BKStrokeDrawable() {
        mFillPaint = getPaint();
        mStrokePaint = new Paint(mFillPaint);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(mStrokeColor);
    }

    public BKStrokeDrawable(Shape shape, int fillColor, int strokeColor, int strokeWidth) {
        super(shape);

        mFillColor   = fillColor;
        mStrokeColor = strokeColor;

        mFillPaint = getPaint();
        mFillPaint.setColor(mFillColor);

        // Copied after the fill color is set, so the stroke paint inherits the fill paint's
        // settings before its style, width and color override them.
        mStrokePaint = new Paint(mFillPaint);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(strokeWidth);
        mStrokePaint.setColor(mStrokeColor);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // Fill goes first so the outline stays visible on top; the paint argument is ignored.
        shape.draw(canvas, mFillPaint);
        shape.draw(canvas, mStrokePaint);
    }

    public void setColors(Paint.Style style, int color) {
        if ( style.equals(Paint.Style.FILL) ) {
            mFillColor = color;
            mFillPaint.setColor(color);
        }
        else if ( style.equals(Paint.Style.STROKE) ) {
            mStrokeColor = color;
            mStrokePaint.setColor(color);
        }
        // Runs even for FILL_AND_STROKE, which changes neither paint.
        super.invalidateSelf();
    }

}
