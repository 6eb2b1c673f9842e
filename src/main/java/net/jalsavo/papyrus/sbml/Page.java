/*
 * Wraps a native page handle from Book.getPageAt or Compiler and forwards hit tests, text-rect
 * lookups, property queries and drawable generation to SbmlEngine. The methods that return a box,
 * section or style wrap the native handle in a Java object and return null for a zero handle. The
 * document and layout are fetched once and then cached, and finalize frees the native page.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Page {

    /**
     * Values for the getMode argument of getProperty and getSectionForProperty; the engine
     * interprets them.
     */
    public static final int PROPGET_ORDER_FIRST = 0;
    public static final int PROPGET_DEPTH_FIRST = 1;

    /**
     * Page geometry; the content size is the full size minus the margins, while statusBarHeight
     * and edgeBottom are not subtracted.
     */
    public static class Layout {
        public float width = 0;
        public float height = 0;
        public float marginTop = 0;
        public float marginBottom = 0;
        public float marginLeft = 0;
        public float marginRight = 0;
        public float statusBarHeight = 0;
        public float edgeBottom = 0;

        public float contentHeight() {
            // Example: height 800, marginTop 50 and marginBottom 30 give a contentHeight of 720.
            return height - marginTop - marginBottom;
        }

        public float contentWidth() {
            return width - marginLeft - marginRight;
        }
    }

    private Document mDocument = null;
    private Layout mLayout = null;

    private final DrawableFactory mDrawableFactory;
    private final FontFactory mFontFactory;
    private final long mNativePage;

    protected Page(long nativePage, FontFactory fontFactory) {
        this(nativePage, fontFactory, null);
    }

    protected Page(long nativePage, FontFactory fontFactory, DrawableFactory drawableFactory) {
        // Swapping null for a new factory means mDrawableFactory is never null.
        if (drawableFactory == null) {
            drawableFactory = new DrawableFactory();
        }

        mNativePage = nativePage;
        mFontFactory = fontFactory;
        mDrawableFactory = drawableFactory;
    }

    public boolean containsLocation(long location) {
        return nativeContainsLocation(mNativePage, location);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDisposePage(mNativePage);
    }

    public PageBackgroundContext getBackgroundContext() {
        return nativeGetBackgroundContext(mNativePage);
    }

    public Box getBoxAt(int index) {

        // A one-element array used as an out parameter, which the engine fills with the box's type
        // code.
        char[] pType = new char[1];
        long nativeBox = nativeGetBoxAt(mNativePage, index, pType);
        // A zero handle means there is no box at that index.
        if (nativeBox == 0) {
            return null;
        }

        Box box;
        // The codes 's', 't' and 'o' select SectionBox, TextBox and ObjectBox; any other code
        // falls back to a plain Box.
        switch (pType[0]) {
            case 's':
                box = new SectionBox(nativeBox);
                break;
            case 't':
                box = new TextBox(nativeBox);
                break;
            case 'o':
                box = new ObjectBox(nativeBox);
                break;
            default:
                box = new Box(nativeBox);
                break;
        }

        return box;
    }

    public int getBoxCount() {
        return nativeGetBoxCount(mNativePage);
    }

    public Document getDocument() {
        if (mDocument == null) {
            // Wrapped once and cached, like Book.getDocument.
            long nativeDocument = nativeGetDocument(mNativePage);
            mDocument = new Document(nativeDocument);
        }
        return mDocument;
    }

    public float getFitHeight() {
        return nativeGetFitHeight(mNativePage);
    }

    public float getFitWidth() {
        return nativeGetFitWidth(mNativePage);
    }

    public Drawable[] getDrawables(Selection[] selections) {
        // Same as the two-argument overload with additionalProps set to null.
        return getDrawables(selections, null);
    }

    public Drawable[] getDrawables(Selection[] selections, String[] additionalProps) {
        return nativeGetDrawables(mNativePage, selections, additionalProps);
    }

    public Layout getLayout() {
        if (mLayout == null) {
            mLayout = new Layout();

            // The engine returns a flat array in a fixed order (width, height, top, bottom, left
            // and right margins, status bar height, edge bottom), so it must hold at least eight
            // values. The result is cached, so the engine is asked only once.
            float[] values = nativeGetLayout(mNativePage);
            mLayout.width = values[0];
            mLayout.height = values[1];
            mLayout.marginTop = values[2];
            mLayout.marginBottom = values[3];
            mLayout.marginLeft = values[4];
            mLayout.marginRight = values[5];
            mLayout.statusBarHeight = values[6];
            mLayout.edgeBottom = values[7];
        }
        return mLayout;
    }

    public Object[] getObjects() {
        return nativeGetObjects(mNativePage);
    }

    public String getProperty(String property, int getMode) {
        return nativeGetProperty(mNativePage, property, getMode);
    }

    public Section getSectionForProperty(String property, int getMode) {
        long nativeSection = nativeGetSectionForProperty(mNativePage, property, getMode);
        if (nativeSection != 0) {
            return new Section(nativeSection);
        } else {
            return null;
        }
    }

    public TextRect[] getTextRects(long fromLocation, long toLocation) {
        return nativeGetTextRects(mNativePage, fromLocation, toLocation);
    }

    public TextRect[] getWordRects(float x, float y, float radius) {
        // The radius is passed as the hit threshold. A result of -1 means no text was hit, so null
        // is returned instead of rects.
        long location = queryLocationForPoint(x, y, radius);
        if (location != -1) {
            return nativeGetWordRects(mNativePage, location);
        }
        return null;
    }

    public TextRect[] getWordRects(long location) {
        // Applies the same -1 "no location" check to a location the caller supplies.
        if (location != -1) {
            return nativeGetWordRects(mNativePage, location);
        }
        return null;
    }

    public boolean intersectsWithRange(long fromLocation, long toLocation) {
        return nativeIntersectsWithRange(mNativePage, fromLocation, toLocation);
    }

    public long queryLocationForPoint(float x, float y, float threshold) {
        return nativeQueryLocationForPoint(mNativePage, x, y, threshold);
    }

    public Style queryStyleForProperty(String property, float x, float y, float threshold) {
        long nativeStyle = nativeQueryStyleForProperty(mNativePage, property, x, y, threshold);
        // A zero handle means no style matched, so null is returned.
        if (nativeStyle != 0) {
            return new Style(nativeStyle);
        }
        return null;
    }

    /***** NATIVE *****/

    private boolean nativeContainsLocation(long nativePage, long location) { return SbmlEngine.pageContainsLocation(nativePage, location); }
    private void nativeDisposePage(long nativePage) { SbmlEngine.pageDisposePage(nativePage); }
    private PageBackgroundContext nativeGetBackgroundContext(long nativePage) { return SbmlEngine.pageGetBackgroundContext(nativePage); }
    private long nativeGetBoxAt(long nativePage, int boxIndex, char[] pType) { return SbmlEngine.pageGetBoxAt(nativePage, boxIndex, pType); }
    private int nativeGetBoxCount(long nativePage) { return SbmlEngine.pageGetBoxCount(nativePage); }
    private long nativeGetDocument(long nativePage) { return SbmlEngine.pageGetDocument(nativePage); }
    private Drawable[] nativeGetDrawables(long nativePage, Selection[] selections, String[] additionalProps) { return SbmlEngine.pageGetDrawables(nativePage, selections, additionalProps); }
    private float nativeGetFitHeight(long nativePage) { return SbmlEngine.pageGetFitHeight(nativePage); }
    private float nativeGetFitWidth(long nativePage) { return SbmlEngine.pageGetFitWidth(nativePage); }
    private float[] nativeGetLayout(long nativePage) { return SbmlEngine.pageGetLayout(nativePage); }
    private Object[] nativeGetObjects(long nativePage) { return SbmlEngine.pageGetObjects(nativePage); }
    private String nativeGetProperty(long nativePage, String property, int getMode) { return SbmlEngine.pageGetProperty(nativePage, property, getMode); }
    private long nativeGetSectionForProperty(long nativePage, String property, int getMode) { return SbmlEngine.pageGetSectionForProperty(nativePage, property, getMode); }
    private TextRect[] nativeGetTextRects(long nativePage, long fromLocation, long toLocation) { return SbmlEngine.pageGetTextRects(nativePage, fromLocation, toLocation); }
    private TextRect[] nativeGetWordRects(long nativePage, long location) { return SbmlEngine.pageGetWordRects(nativePage, location); }
    private boolean nativeIntersectsWithRange(long nativePage, long fromLocation, long toLocation) { return SbmlEngine.pageIntersectsWithRange(nativePage, fromLocation, toLocation); }
    private long nativeQueryLocationForPoint(long nativePage, float x, float y, float threshold) { return SbmlEngine.pageQueryLocationForPoint(nativePage, x, y, threshold); }
    private long nativeQueryStyleForProperty(long nativePage, String property, float x, float y, float threshold) { return SbmlEngine.pageQueryStyleForProperty(nativePage, property, x, y, threshold); }
}
