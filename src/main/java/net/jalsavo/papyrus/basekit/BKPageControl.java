/*
 * Draws one dot per page in a horizontal row centred in the view's bounds, using the active
 * drawable for the current page and the inactive drawable for the rest. setCurrentPage and
 * setNumberOfPages request a redraw through updatePageDots, which invalidates the view. The other
 * setters only store their value, so it shows at the next redraw. A dot size of zero means each
 * dot takes the active dot's image size.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKPageControl extends BKView {

    private int mNumberOfPages;
    private int mCurrentPage;
    private Drawable mInactivePageDot;
    private Drawable mActivePageDot;
    private float mPageDotSpacing;
    private Size mPageDotSize;

    public BKPageControl(Context context) {
        super(context);
    }

    public BKPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKPageControl(Context context, Rect frameRect) {
        super(context, frameRect);
    }

    public Drawable getActivePageDot() {
        return mActivePageDot;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public Drawable getInactivePageDot() {
        return mInactivePageDot;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public Size getPageDotSize() {
        return mPageDotSize;
    }

    /**
     * A missing drawable gives a zero size, so nothing is laid out for it.
     */
    private Size getPageDotSize(Drawable dot) {
        if (dot != null) {
            return ImageUtils.getImageSize(dot);
        }
        return new Size(0,0);
    }

    public float getPageDotSpacing() {
        return mPageDotSpacing;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Clearing the will-not-draw flag lets onDraw run for this view.
        setWillNotDraw(false);

        // Zero is the marker onDraw checks to fall back to the active dot's image size.
        mPageDotSize = new Size(0,0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Size pageDotSize;

        // A zero dot size means the active dot's image size is used.
        if (mPageDotSize.equals(new Size(0,0))) {
            pageDotSize = getPageDotSize(mActivePageDot);
        }
        else {
            pageDotSize = mPageDotSize;
        }

        // For example, 3 pages with 10-wide dots and spacing 5 give 3*10 + 2*5 = 40, so in bounds
        // 100 wide the first dot starts at x = 30. The max keeps zero pages from adding negative
        // spacing.
        float totalWidth = mNumberOfPages * pageDotSize.width + Math.max(mNumberOfPages-1, 0) * mPageDotSpacing;
        float x = (getBounds().width - totalWidth) / 2;
        float y = (getBounds().height - pageDotSize.height) / 2;

        for (int i = 0; i < mNumberOfPages; i++) {
            // If mCurrentPage is outside 0 to mNumberOfPages-1, every dot uses the inactive
            // drawable.
            Drawable dot = (i == mCurrentPage) ? mActivePageDot : mInactivePageDot;
            float width = pageDotSize.width;
            float height = pageDotSize.height;

            // A null drawable leaves its slot empty, but x still advances so the other dots keep
            // their places.
            if (dot != null) {
                ImageUtils.drawInRect(dot, canvas, new Rect(x, y, width, height), BKContentMode.FIT, true);
            }

            x += (pageDotSize.width + mPageDotSpacing);
        }
    }

    protected void reloadPageDots() {
        updatePageDots();
    }

    public void setActivePageDot(Drawable dot) {
        mActivePageDot = dot;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        updatePageDots();
    }

    public void setInactivePageDot(Drawable dot) {
        mInactivePageDot = dot;
    }

    public void setNumberOfPages(int numberOfPages) {
        mNumberOfPages = numberOfPages;
        reloadPageDots();
    }

    public void setPageDotSize(Size pageDotSize) {
        mPageDotSize = pageDotSize;
    }

    public void setPageDotSpacing(float pageDotSpacing) {
        mPageDotSpacing = pageDotSpacing;
    }

    protected void updatePageDots() {
        invalidate();
    }
}
