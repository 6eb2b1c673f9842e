package net.jalsavo.papyrus.sbml.drawable;

/**
 * Border of a box; the arrays hold one value per side in the order top, right, bottom, left.
 */
public class BorderDrawable extends Drawable {
    public float lineWidth[];
    public int lineColor[];
    public String lineStyle[];
    public float radius[];

    public BorderDrawable(DrawableFactory drawableFactory) {
        super(drawableFactory);
    }

    public void recycle() {
        lineWidth = null;
        lineColor = null;
        lineStyle = null;
        radius = null;
        DrawableFactory drawableFactory = getFactory();
        if (drawableFactory != null) {
            drawableFactory.recycle(this);
        }
    }
}
