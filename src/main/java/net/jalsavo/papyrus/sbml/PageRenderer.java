/*
 * Sends each drawable to the delegate callback that matches its type: text, lines, image, rect
 * fill or border. Text and line drawables with color 0 get the default text color first. Every
 * drawable is recycled after dispatch, even one that matches no branch, so delegates should not
 * use a drawable after their callback returns.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PageRenderer {

    public interface Delegate {
        void drawText(PageRenderer renderer, TextDrawable drawable);
        void drawLines(PageRenderer renderer, LinesDrawable drawable);
        void drawImage(PageRenderer renderer, ImageDrawable drawable);
        void fillRect(PageRenderer renderer, RectDrawable drawable);
        void drawBorder(PageRenderer renderer, BorderDrawable drawable);
    }

    protected final Delegate mDelegate;
    /**
     * Opaque black in ARGB until setDefaultTextColor changes it.
     */
    private int mDefaultTextColor = 0xff000000;

    public PageRenderer(Delegate delegate) {
        mDelegate = delegate;
    }

    public void draw(Page page, Selection[] selections, String[] additionalProps) {
        drawDrawables(page.getDrawables(selections, additionalProps));
    }

    protected void drawDrawables(Drawable[] drawables) {
        // The array must not be null, and the drawables are handled strictly in array order.
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];

            if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable) drawable;
                // Color 0 is treated as unset, so fully transparent black cannot be requested; it
                // is replaced by the default color.
                if (textDrawable.color == 0) {
                    textDrawable.color = mDefaultTextColor;
                }

                mDelegate.drawText(this, textDrawable);
            } else if (drawable instanceof LinesDrawable) {
                LinesDrawable linesDrawable = (LinesDrawable) drawable;
                if (linesDrawable.color == 0) {
                    linesDrawable.color = mDefaultTextColor;
                }

                mDelegate.drawLines(this, linesDrawable);
            } else if (drawable instanceof ImageDrawable) {
                mDelegate.drawImage(this, (ImageDrawable) drawable);
            } else if (drawable instanceof RectDrawable) {
                mDelegate.fillRect(this, (RectDrawable) drawable);
            } else if (drawable instanceof BorderDrawable) {
                mDelegate.drawBorder(this, (BorderDrawable) drawable);
            }

            // Runs after the callback, so the drawable is valid only while its callback runs.
            drawable.recycle();
        }
    }

    /**
     * Applies only to drawables drawn after this call.
     */
    public void setDefaultTextColor(int color) {
        mDefaultTextColor = color;
    }
}
