/*
 * Pools drawables for reuse, keeping a separate free list for each of the five drawable kinds.
 * Each create method takes the oldest pooled instance of its kind, or constructs a new one bound
 * to this factory when that list is empty, and then overwrites its fields with the arguments. A
 * drawable goes back into its pool through the matching protected recycle overload;
 * TextDrawable.recycle calls it with itself after clearing its references. The lists shrink only
 * when a create call takes an entry.
 */
package net.jalsavo.papyrus.sbml.drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Font;

public class DrawableFactory {
    private final ArrayList<RectDrawable> mRectDrawables = new ArrayList<>();
    private final ArrayList<TextDrawable> mTextDrawables = new ArrayList<>();
    private final ArrayList<LinesDrawable> mLinesDrawables = new ArrayList<>();
    private final ArrayList<ImageDrawable> mImageDrawables = new ArrayList<>();
    private final ArrayList<BorderDrawable> mBorderDrawables = new ArrayList<>();

    /**
     * Appends without any check, so the pool holds whatever callers hand back, in the order they
     * return it.
     */
    protected void recycle(BorderDrawable borderDrawable) {
        mBorderDrawables.add(borderDrawable);
    }

    protected void recycle(ImageDrawable imageDrawable) {
        mImageDrawables.add(imageDrawable);
    }

    protected void recycle(LinesDrawable linesDrawable) {
        mLinesDrawables.add(linesDrawable);
    }

    protected void recycle(RectDrawable rectDrawable) {
        mRectDrawables.add(rectDrawable);
    }

    protected void recycle(TextDrawable textDrawable) {
        mTextDrawables.add(textDrawable);
    }

    public BorderDrawable createBorderDrawable(float x, float y, float width, float height,
                                               float lineWidth[], int lineColors[], String lineStyles[],
                                               float radius[]) {
        BorderDrawable borderDrawable;
        // remove(0) takes from the front, so instances are reused in the order they were recycled;
        // removing the head shifts the rest of the list down.
        if (mBorderDrawables.size() > 0) {
            borderDrawable = mBorderDrawables.remove(0);
        } else {
            borderDrawable = new BorderDrawable(this);
        }
        borderDrawable.setRect(x, y, width, height);
        // The arrays are stored by reference, so later changes the caller makes to them show up in
        // the drawable.
        borderDrawable.lineWidth = lineWidth;
        borderDrawable.lineColor = lineColors;
        borderDrawable.lineStyle = lineStyles;
        borderDrawable.radius = radius;
        return borderDrawable;
    }

    public ImageDrawable createImageDrawable(float x, float y, float width, float height,
                                             String name, String method, int capMask) {
        ImageDrawable imageDrawable;
        if (mImageDrawables.size() > 0) {
            imageDrawable = mImageDrawables.remove(0);
        } else {
            imageDrawable = new ImageDrawable(this);
        }
        imageDrawable.setRect(x, y, width, height);
        imageDrawable.name = name;
        imageDrawable.method = method;
        imageDrawable.capMask = capMask;
        return imageDrawable;
    }

    /**
     * Unlike the other create methods, this one sets no rect; the drawable gets only its points,
     * colour, line width and closed flag.
     */
    public LinesDrawable createLinesDrawable(float points[], int color, float width, boolean closed) {
        LinesDrawable linesDrawable;
        if (mLinesDrawables.size() > 0) {
            linesDrawable = mLinesDrawables.remove(0);
        } else {
            linesDrawable = new LinesDrawable(this);
        }
        linesDrawable.points = points;
        linesDrawable.color = color;
        linesDrawable.width = width;
        linesDrawable.closed = closed;
        return linesDrawable;
    }

    public RectDrawable createRectDrawable(float x, float y, float width, float height,
                                           int color, float radius[]) {
        RectDrawable rectDrawable;
        if (mRectDrawables.size() > 0) {
            rectDrawable = mRectDrawables.remove(0);
        } else {
            rectDrawable = new RectDrawable(this);
        }
        rectDrawable.setRect(x, y, width, height);
        rectDrawable.color = color;
        rectDrawable.radius = radius;
        return rectDrawable;
    }

    public TextDrawable createTextDrawable(float x, float y, float width, float height,
                                           String text, Font font, int direction, int color,
                                           String decoration, float matrix[]) {
        TextDrawable textDrawable;
        if (mTextDrawables.size() > 0) {
            textDrawable = mTextDrawables.remove(0);
        } else {
            textDrawable = new TextDrawable(this);
        }
        // Every field TextDrawable declares is assigned here, including direction and color, which
        // its recycle leaves untouched. No value from an earlier use of a pooled instance
        // therefore carries over in those fields.
        textDrawable.setRect(x, y, width, height);
        textDrawable.text = text;
        textDrawable.font = font;
        textDrawable.direction = direction;
        textDrawable.color = color;
        textDrawable.decoration = decoration;
        textDrawable.matrix = matrix;
        return textDrawable;
    }
}
