/*
 * Draws a page's highlights and underlines as a transparent overlay on top of the page. onDraw
 * asks the page's book for the highlights on this page and for the text rectangles each one
 * covers. drawHighlight then paints every rectangle as a left cap, a stretched middle and a right
 * cap. The cap images are resource images tinted by the highlight color and kept in the shared
 * PapyrusImageCache. onDraw saves the canvas before each drawHighlight call and drawHighlight
 * restores it, so the two calls must stay paired.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.TextRect;

public class PapyrusHighlightView extends BKView {
    private PapyrusPageView mPageView;

    public PapyrusHighlightView(Context context, PapyrusPageView pageView) {
        super(context, pageView.getBounds());
        mPageView = pageView;
    }

    private void ImageDrawInRect(Canvas canvas, PapyrusImage image, Rect rect) {
        Drawable drawable = image.getDrawable();
        drawable.setBounds((int)rect.x, (int)rect.y,
                (int)(rect.x + rect.width), (int)(rect.y + rect.height));
        drawable.draw(canvas);
    }

    private void drawHighlight(Canvas canvas, PapyrusHighlight highlight, int index, TextRect rect) {
        int color = highlight.getColor();
        // index is 0 to 3 as computed in onDraw; it selects which resource variant supplies the
        // three pieces.
        PapyrusImage b = getImageWithIndex(index, "b", color); // image of left end
        PapyrusImage m = getImageWithIndex(index, "m", color); // image of middle
        PapyrusImage e = getImageWithIndex(index, "e", color); // image of right end

        // Horizontal text: the left cap sits just outside the rectangle's left edge at full text
        // height, and the right cap starts at its right edge on the same row.
        Rect b_frame = new Rect(rect.getMinX()-b.getWidth(),
                                rect.getMinY(),
                                b.getWidth(),
                                rect.height);

        Rect e_frame = new Rect(rect.getMaxX(),
                                rect.getMaxY()-rect.height,
                                e.getWidth(),
                                rect.height);

        // Vertical text: each piece is turned a quarter turn, clockwise for the underline color
        // and counter-clockwise otherwise. The caps are then stacked above and below the rectangle
        // using the rotated heights, replacing the horizontal frames.
        if (rect.isVertical) {
            if (this.isUnderlineColor(color)) {
                b = b.getRotatedImage( 90.0f);
                m = m.getRotatedImage( 90.0f);
                e = e.getRotatedImage( 90.0f);
            }
            else {
                b = b.getRotatedImage(-90.0f);
                m = m.getRotatedImage(-90.0f);
                e = e.getRotatedImage(-90.0f);
            }

            b_frame = new Rect(rect.getMinX(),
                               rect.getMinY()-b.getHeight(),
                               rect.width,
                               b.getHeight());
            e_frame = new Rect(rect.getMinX(),
                               rect.getMaxY(),
                               rect.width,
                               e.getHeight());
        }

        // Draw left end
        ImageDrawInRect(canvas, b, b_frame);

        // Draw middle
        ImageDrawInRect(canvas, m, rect);

        // Draw right end
        ImageDrawInRect(canvas, e, e_frame);

        // Balances the canvas.save() that onDraw makes before each call; without it the save stack
        // grows with every rectangle.
        canvas.restore();
    }

    protected PapyrusImage getImageWithIndex(int index, String pos, int color) {
        // The key is the highlight-style name plus the color, e.g. index 2, "m", color -65536
        // gives "bookview_highlight_2_m:-65536". Since only one color selects the underline
        // resource, the color part keeps the two kinds apart.
        String key = String.format("%s:%d", String.format("bookview_highlight_%d_%s", index, pos), color);
        String prefix = "bookview_highlight";
        if (isUnderlineColor(color))
            prefix = "bookview_underline";
        String name = String.format("%s_%d_%s", prefix, index, pos);

        PapyrusImageCache cache = PapyrusImageCache.getSharedCache();
        PapyrusImage image = cache.getImageForKey(key);
        if (image == null) {
            // On a miss the resource is loaded at scale 1 and tinted with MULTIPLY, so white
            // pixels take the highlight color and transparent ones stay clear. It is then stored,
            // which retains it in the cache.
            image = new PapyrusImage(ImageUtils.getResourceImageNamed(name), 1.0f);
            image = image.getBlendedImage(color, PorterDuff.Mode.MULTIPLY);
            cache.setImageForKey(key, image);
        }
        return image;
    }

    public void initAttributes() {
        super.initAttributes();
        // Without setWillNotDraw(false) Android skips onDraw for this view.
        setWillNotDraw(false);
        setAutoresizingMask(18);
        setBackgroundColor(0x00000000);
    }

    protected boolean isUnderlineColor(int color) {
        // Only opaque pure red counts as an underline.
        return color == Color.argb(0xff, 0xff, 0x00, 0x00);
    }

    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the page is not attached to a book view.
        if (mPageView == null) return;
        if (mPageView.getContainingBookView() == null) return;

        int index = mPageView.getIndex();
        ArrayList<PapyrusHighlight> highlights = mPageView.getBook().getHighlightsInPageAtIndex(index);
        for (int i = 0;i < highlights.size();i++) {
            PapyrusHighlight highlight = highlights.get(i);
            ArrayList<TextRect> rects = mPageView.getBook().queryTextRectsForRange(highlight.getRange(), index);
            if (rects == null || rects.size() == 0)
                continue;

            for (int j = 0;j < rects.size();j++) {
                TextRect rect = rects.get(j);
                // Cycles the four variants across pages, highlights and rectangles, e.g. page 5,
                // i=1, j=2 gives (5+1+2)%4 = 0.
                int highlightIndex = (index + i + j) % 4;
                canvas.save();
                drawHighlight(canvas, highlight, highlightIndex, rect);
            }
        }
    }

    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {
        // Night theme dims the whole overlay to 30% opacity.
        if (theme == PapyrusPageView.PapyrusPageViewTheme.NIGHT)
            setAlpha(0.3f);
        else
            setAlpha(1.0f);
    }
}
