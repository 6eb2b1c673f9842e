/*
 * Text drawable with public content fields. recycle drops its object references and returns it to
 * the creating factory's pool, where createTextDrawable refills every field before reuse.
 */
package net.jalsavo.papyrus.sbml.drawable;

import net.jalsavo.papyrus.sbml.Font;

public class TextDrawable extends Drawable {
    public String text;
    public Font font;
    public int direction;
    public int color;
    public String decoration;
    public float matrix[];

    public TextDrawable(DrawableFactory drawableFactory) {
        super(drawableFactory);
    }

    public void recycle() {
        text = null;
        font = null;
        decoration = null;
        matrix = null;
        DrawableFactory drawableFactory = getFactory();
        // Without a factory, the drawable is not pooled.
        if (drawableFactory != null) {
            drawableFactory.recycle(this);
        }
    }
}
