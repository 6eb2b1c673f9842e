package net.jalsavo.papyrus.sbml.drawable;

/**
 * A polyline through the points (x0, y0, x1, y1, ...), closed back to the first point if closed.
 */
public class LinesDrawable extends Drawable {
    public float points[];
    public int color;
    public float width;
    public boolean closed;

    public LinesDrawable(DrawableFactory drawableFactory) {
        super(drawableFactory);
    }

    public void recycle() {
        points = null;
        DrawableFactory drawableFactory = getFactory();
        if (drawableFactory != null) {
            drawableFactory.recycle(this);
        }
    }
}
