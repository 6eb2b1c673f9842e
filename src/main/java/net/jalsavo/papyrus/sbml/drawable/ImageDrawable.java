/*
 * Image to paint, with a name, method and capMask. recycle clears the two strings and returns this
 * drawable to its factory's pool.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class ImageDrawable extends Drawable {
    public String name;
    public String method;
    public int capMask;

    public ImageDrawable(DrawableFactory drawableFactory) {
        super(drawableFactory);
    }

    public void recycle() {
        name = null;
        method = null;
        DrawableFactory drawableFactory = getFactory();
        if (drawableFactory != null) {
            drawableFactory.recycle(this);
        }
    }
}
