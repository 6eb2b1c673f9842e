package net.jalsavo.papyrus.sbml.drawable;

/**
 * Something the layout asks a renderer to paint, at (x, y) with the given size. Instances come from
 * a DrawableFactory and go back to its pool through recycle().
 */
public abstract class Drawable {
    public float x;
    public float y;
    public float width;
    public float height;

    private final DrawableFactory mFactory;

    protected Drawable(DrawableFactory drawableFactory) {
        mFactory = drawableFactory;
    }

    protected DrawableFactory getFactory() {
        return mFactory;
    }

    public void setRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void recycle();
}
