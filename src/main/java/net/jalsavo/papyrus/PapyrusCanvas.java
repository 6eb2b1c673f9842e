/*
 * Wraps an Android Canvas and paints a laid-out document's drawable records onto it: images, text
 * with decorations, plain and rounded rectangles, line segments and per-side borders. A Canvas
 * must be passed in through setCanvas before any draw call, because every draw method writes
 * straight to it. One shared Paint carries colour, stroke width, style and dash effect from one
 * call to the next, so each method sets the properties it needs. Text uses the font's own paint
 * instead. Arc angles are given as multiples of π and converted to degrees, and borders are built
 * one side at a time from clipped straight lines and half-corner arcs.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusCanvas
{
    /**
     * Shared by fills, lines, borders and decorations, so earlier calls leave their colour, stroke
     * width and path effect behind. Its style stays FILL except inside drawArc, which restores the
     * previous style afterwards.
     */
    private final  Paint  mPaint = new Paint();

    /**
     * Target of every draw call. It stays null until setCanvas is called, and drawing before that
     * throws NullPointerException.
     */
    private Canvas  mImpl;

    //------------------------------------------------------------------------------------------------------------------
    // Statics
    //------------------------------------------------------------------------------------------------------------------

    private static void addArcTo(Path aPath, float xc, float yc, float radius, float radian1, float radian2)
    {
        // Builds the bounding square of a circle centred at (xc, yc). With forceMoveTo false,
        // arcTo joins the path's last point to the arc start with a straight segment. Rounded
        // fillRect relies on this to draw its straight edges between the corners.
        float    left   = xc - radius;
        float    top    = yc - radius;
        float    right  = xc + radius;
        float    bottom = yc + radius;
        RectF    oval   = new RectF(left, top, right, bottom);
        float    start  = radianDivPiToDegree(radian1);
        float    sweep  = radianDivPiToDegree(radian2 - radian1);
        boolean forceMoveTo = false;
        aPath.arcTo(oval, start, sweep, forceMoveTo);
    }

    private static float radianDivPiToDegree(double radian)
    {
        // Angles are passed as fractions of π, so multiplying by 180 gives degrees. For example,
        // 1.5 becomes 270 and 0.25 becomes 45.
        return (float)(radian * 180.0);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------------------------------------

    public PapyrusCanvas()
    {
        // Smooths scaled bitmaps and the edges of shapes for every later draw that uses the shared
        // paint.
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public Canvas getCanvas()
    {
        return mImpl;
    }

    public void setCanvas(Canvas canvas)
    {
        mImpl = canvas;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Draw
    //------------------------------------------------------------------------------------------------------------------

    public void drawImage(ImageDrawable imageDrawable, PapyrusImage image)
    {
        // Copies the position, size and fill method from the record and delegates to the
        // coordinate overload.
        drawImage(imageDrawable.x, imageDrawable.y, imageDrawable.width, imageDrawable.height, image, imageDrawable.method);
    }

    public void drawImage(float x, float y, float width, float height, PapyrusImage image, String method)
    {
        // Adding 0.5 and casting to int rounds each edge to a pixel. For example, x=10.4 and
        // width=20.3 give left=10 and right=(int)31.2=31.
        int    left   = (int)(x + 0.5f);
        int    top    = (int)(y + 0.5f);
        int    right  = (int)(x + width + 0.5f);
        int    bottom = (int)(y + height + 0.5f);

        mPaint.setAlpha(255);
        // In "pattern" mode a bitmap is tiled across the bounds instead of stretched. Any other
        // method string, or a drawable that is not a bitmap, takes the stretch path below.
        if (method.equals("pattern") && image.isBitmapDrawable()) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)image.getDrawable();
            // When the image carries a scale factor other than 1, its pre-scaled copy is tiled, so
            // each tile appears at the scaled size.
            if (image.getScale() != 1.0f) {
                bitmapDrawable = (BitmapDrawable) image.getScaledImage().getDrawable();
            }
            bitmapDrawable.setBounds(left, top, right, bottom);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bitmapDrawable.draw(mImpl);
        } else {
            Drawable drawable = image.getDrawable();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(mImpl);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Text
    //------------------------------------------------------------------------------------------------------------------

    static public final int  INLINEDIRECTION_BIDI = 0;
    static public final int  INLINEDIRECTION_LR   = 1;
    static public final int  INLINEDIRECTION_RL   = 2;
    static public final int  INLINEDIRECTION_TB   = 3;

    public void drawText(TextDrawable text)
    {
        // Unpacks the text record and delegates to the full overload.
        drawText(text.x, text.y, text.width, text.height, text.text, text.font, text.direction, text.color, text.decoration, text.matrix);
    }

    public void drawText(float x, float y, float width, float height, String string, Font font, int direction, int color, String decoration, float[] matrix)
    {
        // The cast requires the Font to be a PapyrusFont. Colour and alignment are set on that
        // font's own paint, not on mPaint.
        Paint paint = ((PapyrusFont)font).getPaint();
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);

        // The matrix is a 9-value array in Matrix.setValues order. Saving first lets the restore
        // at the end remove the transform, and the decoration drawn in between is transformed as
        // well.
        if (matrix != null) {
            Matrix m = new Matrix();
            m.setValues(matrix);
            mImpl.save();
            mImpl.concat(m);
        }
        // Only INLINEDIRECTION_TB changes the layout. Each character is drawn alone, one
        // lineHeight lower than the one before. Every other direction value draws one horizontal
        // run whose baseline is at y + ascent.
        if (direction == PapyrusCanvas.INLINEDIRECTION_TB) {
            // Vertical text: one character per line
            for (int i = 0; i < string.length(); i++) {
                mImpl.drawText(string.substring(i, i + 1), x, y + font.ascent() + i * font.lineHeight(), paint);
            }
        } else {
            mImpl.drawText(string, x, y + font.ascent(), paint);
        }
        // decoration must be non-null; an empty string skips decoration drawing.
        if (decoration.length() != 0) {
            drawTextDecoration(x, y, width, height, string, font, color, decoration);
        }

        if (matrix != null) {
            mImpl.restore();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // TextDecoration
    //------------------------------------------------------------------------------------------------------------------

    static private enum TextDecoration
    {
        /**
         * UNKNOWN marks a token that matched no keyword, and such tokens are skipped. The name
         * lengths of UNDERLINE, OVERLINE, LINE_THROUGH and CROSS_OUT equal the lengths of their
         * CSS-style keywords, and drawTextDecoration relies on this to find the suffix.
         */
        UNKNOWN,
        UNDERLINE, OVERLINE, LINE_THROUGH, CROSS_OUT,
        SIDE_DOT
    }

    private TextDecoration parseTextDecoration(String string)
    {
        TextDecoration decoration = TextDecoration.UNKNOWN;
        // Matching is by prefix, so a token such as "underline-#f00-2px" still counts as an
        // underline. Both "sidedot" and "side-dot" are accepted.
        if (string.startsWith("underline"))
            decoration = TextDecoration.UNDERLINE;
        else if (string.startsWith("overline"))
            decoration = TextDecoration.OVERLINE;
        else if (string.startsWith("line-through"))
            decoration = TextDecoration.LINE_THROUGH;
        else if (string.startsWith("sidedot") || string.startsWith("side-dot"))
            decoration = TextDecoration.SIDE_DOT;
        else if (string.startsWith("cross-out"))
            decoration = TextDecoration.CROSS_OUT;
        return decoration;
    }

    private void drawTextDecoration(float x, float y, float width, float height, String text, Font font, int color, String decorationStr)
    {
        // Splitting on each whitespace character lets several decorations combine, for example
        // "underline line-through". Empty tokens from repeated spaces parse as UNKNOWN and are
        // skipped.
        String[] decorations = decorationStr.split("\\s");
        for (int i = 0; i < decorations.length; i++) {
            String         decorationAndColor = decorations[i];
            TextDecoration decoration         = parseTextDecoration(decorationAndColor);
            if (decoration == TextDecoration.UNKNOWN) {
                continue;
            } else if (decoration == TextDecoration.SIDE_DOT) {
                // Side dots use the font's paint, so they take the text colour set in drawText.
                // They sit one pixel below y + descent.
                TextPaint paint    = ((PapyrusFont)font).getPaint();
                float     y2       = y + font.descent() + 1;
                float     dotWidth = font.measureText(".");
                float     dotX     = x;
                for (int j = 0; j < text.length(); j++) {
                    float dx = font.measureText(text.substring(j, j + 1));
                    // Centres a dot under each character by advancing through the characters'
                    // widths. With a character width of 10 and a dot width of 4, the dot starts 3
                    // units into that character's cell.
                    mImpl.drawText(".", dotX + (dx - dotWidth) / 2.0f, y2, paint);
                    dotX += dx;
                }
                continue;
            }
            // The default thickness is one tenth of (ascent − descent), truncated, and never less
            // than 1.
            float thickness = Math.max(1, (int)((font.ascent() - font.descent()) / 10.0f));
            int   color1 = color;
            // pos points just past the keyword. For "underline-#ff0000-2px", pos is 9, the next
            // character is '-', and the suffix "#ff0000-2px" splits into a colour and a thickness.
            int   pos = decoration.name().length();
            // Optional "-#color" and "-thickness" suffixes
            if (decorationAndColor.length() > pos && decorationAndColor.charAt(pos) == '-') {
                String   colorStr = decorationAndColor.substring(pos + 1);
                String[] colors   = colorStr.split("-");
                for (int j = 0; j < colors.length; j++) {
                    String c = colors[j];
                    if (c.length() == 0) continue;
                    if (c.charAt(0) == '#') {
                        color1 = parseColor(c);
                    } else if (c.charAt(0) >= '0' && c.charAt(0) <= '9') {
                        // "em" values are multiplied by the line height, so "0.1em" with a
                        // lineHeight of 20 gives 2. "px" values and bare numbers are used as they
                        // are.
                        if (c.endsWith("em"))
                            thickness = BKString.getFloatValue(c.substring(0, c.length() - 2)) * font.lineHeight();
                        else if (c.endsWith("px"))
                            thickness = BKString.getFloatValue(c.substring(0, c.length() - 2));
                        else
                            thickness = BKString.getFloatValue(c);
                    }
                }
            }

            // The thickness is rounded to a whole pixel before drawing. For example, 1.6 becomes
            // 2.
            thickness = (int)(thickness + 0.5f);
            if (decoration == TextDecoration.CROSS_OUT) {
                mPaint.setColor(color1);
                mPaint.setStrokeWidth(thickness);
                // Cross-out draws both diagonals of the text box using the shared paint's stroke
                // width and colour.
                mImpl.drawLine(x, y, x + width, y + height, mPaint);
                mImpl.drawLine(x + width, y, x, y + height, mPaint);
            } else if (decoration == TextDecoration.UNDERLINE || decoration == TextDecoration.OVERLINE
                    || decoration == TextDecoration.LINE_THROUGH) {
                char  firstChar = decorationAndColor.charAt(0);
                // The band's position comes from the token's first letter: 'u' puts it at the
                // bottom of the box, 'l' (line-through) at the middle, and otherwise (overline) at
                // the top.
                float offset    = (firstChar == 'u') ? height : (firstChar == 'l') ? height / 2.0f : 0;
                // Centres the band on the offset. With y=100, height=20 and thickness=2, an
                // underline is filled from row 119 to row 121.
                fillRect(x, (int)(y + offset - (thickness / 2.0f)), width, thickness, color1);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Path
    //------------------------------------------------------------------------------------------------------------------

    private float  mAnchorX, mAnchorY;

    /**
     * Stores the pen position in mAnchorX and mAnchorY without drawing. lineTo uses this position
     * as the start of its next segment.
     */
    private void moveTo(float x, float y)
    {
        mAnchorX = x;
        mAnchorY = y;
    }

    private void lineTo(float x, float y)
    {
        // Draws one separate segment with the shared paint, then moves the pen to the end point so
        // that calls can be chained.
        mImpl.drawLine(mAnchorX, mAnchorY, x, y, mPaint);
        moveTo(x, y);
    }

    //------------------------------------------------------------------------------------------------------------------
    // LineStyle
    //------------------------------------------------------------------------------------------------------------------

    private void setLineStyle(String lineStyle)
    {
        // Maps a border style name to dash intervals of on and off lengths in pixels. Names with
        // no match, such as "solid", clear the dash effect.
        float[] a = null;
        if (lineStyle.equals("stitch")) {
            a = new float[]{ 6, 2, 2, 4 };
        } else if (lineStyle.equals("dashed")) {
            a = new float[]{ 4, 4 };
        } else if (lineStyle.equals("dotted")) {
            a = new float[]{ 2, 2 };
        } else if (lineStyle.startsWith("dash-")) {
            String[] a2 = lineStyle.substring(5).split("-");
            // DashPathEffect needs an even number of intervals, so an odd list is repeated once.
            // For example, "dash-3-1-2" becomes 3,1,2,3,1,2.
            a = new float[a2.length % 2 == 0 ? a2.length : a2.length * 2];
            for (int i = 0; i < a.length; i++)
                a[i] = BKString.getFloatValue(a2[i % a2.length]);
        }

        if (a != null) {
            mPaint.setPathEffect(new DashPathEffect(a, 0));
        } else {
            mPaint.setPathEffect(null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Fill
    //------------------------------------------------------------------------------------------------------------------

    public void fillRect(RectDrawable rectDrawable)
    {
        // Without radii the record is drawn as a plain pixel-aligned rectangle.
        if (rectDrawable.radius == null) {
            fillRect(rectDrawable.x, rectDrawable.y, rectDrawable.width, rectDrawable.height, rectDrawable.color);
        } else {
            float   left   = (float)(int)(rectDrawable.x + 0.5f);
            float   top    = (float)(int)(rectDrawable.y + 0.5f);
            float   right  = (float)(int)(rectDrawable.x + rectDrawable.width + 0.5f);
            float   bottom = (float)(int)(rectDrawable.y + rectDrawable.height + 0.5f);

            Path    path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            // The corners are added clockwise starting at the top-left, with radius[0] to
            // radius[3] for top-left, top-right, bottom-right and bottom-left. Each quarter arc,
            // such as 1.0 to 1.5 (180° to 270°), is joined to the previous one by a straight edge.
            addArcTo(path, left  + rectDrawable.radius[0], top    + rectDrawable.radius[0], rectDrawable.radius[0], 1.0f, 1.5f);
            addArcTo(path, right - rectDrawable.radius[1], top    + rectDrawable.radius[1], rectDrawable.radius[1], 1.5f, 2.0f);
            addArcTo(path, right - rectDrawable.radius[2], bottom - rectDrawable.radius[2], rectDrawable.radius[2], 0.0f, 0.5f);
            addArcTo(path, left  + rectDrawable.radius[3], bottom - rectDrawable.radius[3], rectDrawable.radius[3], 0.5f, 1.0f);
            mPaint.setColor(rectDrawable.color);
            // The style is set explicitly because drawPath paints the path's inside only while the
            // style is FILL.
            mPaint.setStyle(Paint.Style.FILL);
            mImpl.drawPath(path, mPaint);
        }
    }

    public void fillRect(float x, float y, float width, float height, int color)
    {
        mPaint.setColor(color);
        // The edges are rounded to pixels in the same way as in drawImage. The rectangle uses the
        // shared paint's current colour and FILL style.
        mImpl.drawRect((int)(x + 0.5f), (int)(y + 0.5f), (int)(x + width + 0.5f), (int)(y + height + 0.5f), mPaint);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Line
    //------------------------------------------------------------------------------------------------------------------

    public void drawLines(LinesDrawable linesDrawable)
    {
        mPaint.setColor(linesDrawable.color);
        // A width below 1 is raised to 1. The points array holds four floats (x0, y0, x1, y1) for
        // each separate segment.
        mPaint.setStrokeWidth(Math.max(linesDrawable.width, 1));
        mImpl.drawLines(linesDrawable.points, mPaint);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Color
    //------------------------------------------------------------------------------------------------------------------

    static private int chrToHex(char ch)
    {
        // Digits map to 0–9 and letters of either case count up from 10 at 'a'. Any other
        // character gives 0.
        if (ch >= '0' && ch <= '9')
            return ch - '0';
        else if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + 10;
        else if (ch >= 'A' && ch <= 'Z')
            return ch - 'A' + 10;
        return 0;
    }

    static private int strToHex(String string, int pos)
    {
        // Reads the two hex digits at pos and pos+1 as one byte. For example, "ff" gives 255.
        return (chrToHex(string.charAt(pos)) * 16 + chrToHex(string.charAt(pos + 1)));
    }

    static private int parseColor(String string)
    {
        // Alpha starts at 255, so a string without '#' or of any other length gives opaque black,
        // 0xFF000000.
        int r = 0, g = 0, b = 0, a = 255;
        if (string.charAt(0) == '#') {
            if (string.length() == 9) {
                r = strToHex(string, 1);
                g = strToHex(string, 3);
                b = strToHex(string, 5);
                // The 9-character form is #RRGGBBAA, with alpha last in the string. For example,
                // "#ff000080" packs to 0x80FF0000.
                a = strToHex(string, 7);
            } else if (string.length() == 7) {
                r = strToHex(string, 1);
                g = strToHex(string, 3);
                b = strToHex(string, 5);
            } else if (string.length() == 5) {
                // In the short forms each digit is multiplied by 17, which repeats it, so 'f'
                // gives 255 and 'a' gives 170.
                r = chrToHex(string.charAt(1)) * 17;
                g = chrToHex(string.charAt(2)) * 17;
                b = chrToHex(string.charAt(3)) * 17;
                a = chrToHex(string.charAt(4)) * 17;
            } else if (string.length() == 4) {
                r = chrToHex(string.charAt(1)) * 17;
                g = chrToHex(string.charAt(2)) * 17;
                b = chrToHex(string.charAt(3)) * 17;
            }
        }
        // Packs the result as ARGB, the int colour layout used by Paint.setColor.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Border
    //------------------------------------------------------------------------------------------------------------------

    static public final int  SIDE_TOP    = 0;
    /**
     * These side indices select entries in a BorderDrawable's lineWidth, lineColor and lineStyle
     * arrays.
     */
    static public final int  SIDE_RIGHT  = 1;
    static public final int  SIDE_BOTTOM = 2;
    static public final int  SIDE_LEFT   = 3;

    static public final int  CAP_TOP     = 1;
    static public final int  CAP_BOTTOM  = 2;

    private void clipBorderRegion(int side, BorderDrawable borderDrawable)
    {
        // The outer box is snapped inward with ceil and floor, so the border stays inside its
        // fractional bounds.
        float     left    = (float)Math.ceil(borderDrawable.x);
        float     top     = (float)Math.ceil(borderDrawable.y);
        float     right   = (float)Math.floor(borderDrawable.x + borderDrawable.width);
        float     bottom  = (float)Math.floor(borderDrawable.y + borderDrawable.height);
        float[]   width   = borderDrawable.lineWidth;
        Path      path    = new Path();

        // Clips to a trapezoid whose outer edge covers the full side and whose inner edge is inset
        // by the neighbouring widths, so each corner is split diagonally between two sides. For
        // the top, with box 0..100, top=4, right=2 and left=3, the points are (0,0), (100,0),
        // (98,4) and (3,4). Widths below 1 count as 1.
        if (side == SIDE_TOP) {
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo((float)Math.ceil(right - Math.max(width[1], 1)), (float)Math.floor(top + Math.max(width[0], 1)));
            path.lineTo((float)Math.floor(left + Math.max(width[3], 1)), (float)Math.floor(top + Math.max(width[0], 1)));
        } else if (side == SIDE_RIGHT) {
            path.moveTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo((float)Math.ceil(right - Math.max(width[1], 1)), (float)Math.ceil(bottom - Math.max(width[2], 1)));
            path.lineTo((float)Math.ceil(right - Math.max(width[1], 1)), (float)Math.floor(top + Math.max(width[0], 1)));
        } else if (side == SIDE_BOTTOM) {
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo((float)Math.floor(left + Math.max(width[3], 1)), (float)Math.ceil(bottom - Math.max(width[2], 1)));
            path.lineTo((float)Math.ceil(right - Math.max(width[1], 1)), (float)Math.ceil(bottom - Math.max(width[2], 1)));
        } else {
            path.moveTo(left, bottom);
            path.lineTo(left, top);
            path.lineTo((float)Math.floor(left + Math.max(width[3], 1)), (float)Math.floor(top + Math.max(width[0], 1)));
            path.lineTo((float)Math.floor(left + Math.max(width[3], 1)), (float)Math.ceil(bottom - Math.max(width[2], 1)));
        }
        path.close();

        try {
            // The clip is narrowed, and the save and restore in drawBorder undo it after each
            // side.
            mImpl.clipPath(path);
        } catch (UnsupportedOperationException e) {
            try {
                // Switch to a software layer via reflection and retry the clip
                int LAYER_TYPE_SOFTWARE = this.getClass().getField("LAYER_TYPE_SOFTWARE").getInt(this);
                Method method = this.getClass().getMethod("setLayerType", new Class[] {Integer.TYPE, Paint.class});
                method.invoke(this, new Object[] {LAYER_TYPE_SOFTWARE, null});
                mImpl.clipPath(path);
            } catch (Throwable e2) {
            }
        }
    }

    public void drawBorder(BorderDrawable borderDrawable)
    {
        for (int i = 0; i < 4; i++) {
            // Sides with zero or negative width are not drawn.
            if (borderDrawable.lineWidth[i] <= 0) continue;

            int    side   = i;
            float  left   = (float)Math.ceil(borderDrawable.x);
            float  top    = (float)Math.ceil(borderDrawable.y);
            float  right  = (float)Math.floor(borderDrawable.x + borderDrawable.width);
            float  bottom = (float)Math.floor(borderDrawable.y + borderDrawable.height);

            // The save lets the restore below drop this side's clip before the next side is drawn.
            mImpl.save();
            mPaint.setStrokeWidth(Math.max(borderDrawable.lineWidth[side], 1));
            mPaint.setColor(borderDrawable.lineColor[side]);
            setLineStyle(borderDrawable.lineStyle[side]);

            float[] width  = borderDrawable.lineWidth;
            float[] radius = borderDrawable.radius;

            // The diagonal corner clip is applied only when there are no radii or the radius entry
            // at this side's index is zero.
            if (radius == null || radius[side] == 0)
                clipBorderRegion(side, borderDrawable);

            if (side == SIDE_TOP) {
                // The stroke runs along the centre of the border band, so half its width lies on
                // each side of this line.
                float y = (float)Math.floor(top + Math.max(width[0], 1) / 2.0f);
                if (radius == null || radius[0] <= 0) {
                    moveTo(left, y);
                } else {
                    float  x = (float) Math.floor(left + Math.max(width[3], 1) / 2.0f);
                    // Draws the half of the top-left corner that belongs to this side, from 225°
                    // to 270°. With left=0, widths of 2 and radius=5, the arc centre is (6,6) and
                    // the arc ends at (6,1). The line then starts at floor(5.5)=5, overlapping the
                    // arc by half a pixel to close the seam.
                    drawArc(x + radius[0], y + radius[0], radius[0], 1.25f, 1.5f);
                    moveTo((float) Math.floor(x + radius[0] - 0.5f), y);
                }
                if (radius == null || radius[1] <= 0) {
                    lineTo(right, y);
                } else {
                    float  x = (float) Math.ceil(right - Math.max(width[1], 1) / 2.0f);
                    lineTo((float) Math.ceil(x - radius[1] + 0.5f), y);
                    // The line stops just before the top-right corner, and the first half of that
                    // corner's arc (270° to 315°) is drawn from there. The right side draws the
                    // other half.
                    drawArc(x - radius[1], y + radius[1], radius[1], 1.50f, 1.75f);
                }
            } else if (side == SIDE_RIGHT) {
                float  x = (float)Math.ceil(right - Math.max(width[1], 1) / 2.0f);
                if (radius == null || radius[1] <= 0) {
                    moveTo(x, top);
                } else {
                    float  y = (float) Math.floor(top + Math.max(width[0], 1) / 2.0f);
                    drawArc(x - radius[1], y + radius[1], radius[1], 1.75f, 2.0f);
                    moveTo(x, (float) Math.floor(y + radius[1] - 0.5f));
                }
                if (radius == null || radius[2] <= 0) {
                    lineTo(x, bottom);
                } else {
                    float  y = (float) Math.ceil(bottom - Math.max(width[2], 1) / 2.0f);
                    lineTo(x, (float) Math.ceil(y - radius[2] + 0.5f));
                    // Each side draws the second half of its ending corner and the first half of
                    // its starting corner. The two halves of every rounded corner therefore come
                    // from the two sides that meet there and take each side's own colour.
                    drawArc(x - radius[2], y - radius[2], radius[2], 0.00f, 0.25f);
                }
            } else if (side == SIDE_BOTTOM) {
                float y = (float)Math.ceil(bottom - Math.max(width[2], 1) / 2.0f);
                if (radius == null || radius[2] <= 0) {
                    moveTo(right, y);
                } else {
                    float  x = (float) Math.ceil(right - Math.max(width[1], 1) / 2.0f);
                    drawArc(x - radius[2], y - radius[2], radius[2], 0.25f, 0.5f);
                    moveTo((float) Math.ceil(x - radius[2] + 0.5f), y);
                }
                if (radius == null || radius[3] <= 0) {
                    lineTo(left, y);
                } else {
                    float  x = (float) Math.floor(left + Math.max(width[3], 1) / 2.0f);
                    lineTo((float) Math.floor(x + radius[3] - 0.5f), y);
                    drawArc(x + radius[3], y - radius[3], radius[3], 0.50f, 0.75f);
                }
            } else {
                float x = (float)Math.floor(left + Math.max(width[3], 1) / 2.0f);
                if (radius == null || radius[3] <= 0) {
                    moveTo(x, bottom);
                } else {
                    float  y = (float) Math.ceil(bottom - Math.max(width[2], 1) / 2.0f);
                    drawArc(x + radius[3], y - radius[3], radius[3], 0.75f, 1.0f);
                    moveTo(x, (float) Math.ceil(y - radius[3] + 0.5f));
                }
                if (radius == null || radius[0] <= 0) {
                    lineTo(x, top);
                } else {
                    float  y = (float) Math.floor(top + Math.max(width[0], 1) / 2.0f);
                    lineTo(x, (float) Math.floor(y + radius[0] - 0.5f));
                    drawArc(x + radius[0], y + radius[0], radius[0], 1.00f, 1.25f);
                }
            }
            mImpl.restore();
        }
        // Clears the dash effect so that later lines and decorations using the shared paint are
        // drawn solid. Colour and stroke width keep their last border values.
        mPaint.setPathEffect(null);
    }

    private void drawArc(float x, float y, float radius, float radian1, float radian2)
    {
        float    left   = x - radius;
        float    top    = y - radius;
        float    right  = x + radius;
        float    bottom = y + radius;
        RectF    oval   = new RectF(left, top, right, bottom);
        float    start  = radianDivPiToDegree(radian1);
        float    sweep  = radianDivPiToDegree(radian2 - radian1);
        // The arc is stroked, not filled, and the previous style is restored afterwards, so fills
        // drawn later still use FILL. Angles in multiples of π run clockwise from the +x axis on
        // Android's downward-growing y axis.
        Paint.Style style = mPaint.getStyle();
        mPaint.setStyle(Paint.Style.STROKE);
        mImpl.drawArc(oval, start, sweep, false, mPaint);
        mPaint.setStyle(style);
    }

}
