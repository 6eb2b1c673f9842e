/*
 * Filled rect to paint with a color and corner radii. recycle drops the radius array and gives
 * this back to its factory, if it has one.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class RectDrawable extends Drawable {
    public int color;
    public float radius[];

    public RectDrawable(DrawableFactory drawableFactory) {
        super(drawableFactory);
    }

    public void recycle() {
        radius = null;
        DrawableFactory drawableFactory = getFactory();
        if (drawableFactory != null) {
            drawableFactory.recycle(this);
        }
    }
}
