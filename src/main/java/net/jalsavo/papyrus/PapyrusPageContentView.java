/*
 * Draws one page of a loaded book into an Android view. onDraw attaches the platform Canvas to a
 * shared PapyrusCanvas, calls drawPage, then detaches it, so the PapyrusCanvas holds a canvas only
 * during a draw pass. drawPage asks the DataSource for selection ranges and hidden section ids. It
 * turns the ranges into Selection objects coloured by the page view's theme and passes them, with
 * the page index, to a BookRenderer. The renderer's delegate sends each text, rect, image, border
 * and lines drawable on to the PapyrusCanvas. Setting the book, index or content type invalidates
 * the view so it redraws.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookRenderer;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Selection;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusPageContentView extends BKView {
    private PapyrusBook mBook;
    private int mIndex;
    /**
     * Must be set before a draw reaches drawPage, which queries it on every pass for selections
     * and hidden sections.
     */
    private DataSource mDataSource;
    /**
     * Created once in initAttributes and reused for every draw; it wraps the platform Canvas only
     * between the two setCanvas calls in onDraw.
     */
    private PapyrusCanvas mCanvas;

    protected PapyrusPageContentType mContentType;

    /**
     * Renderer bound to one book, theme and canvas; drawPage builds a new one on each pass, so it
     * always uses the current theme and book.
     */
    private static class PapyrusBookRenderer extends BookRenderer {
        /**
         * Delegate the BookRenderer calls back for page markers and colours, and for every
         * drawable it produces, routing each to the shared PapyrusCanvas.
         */
        private static class PageContentRenderer implements BookRenderer.Delegate {
            private PapyrusBook mBook;
            private PapyrusCanvas mCanvas;
            private String mTheme;

            public PageContentRenderer(PapyrusBook book, String theme, PapyrusCanvas canvas) {
                mBook = book;
                mTheme = theme;
                mCanvas = canvas;
            }

            @Override
            public boolean drawPageBackground(BookRenderer bookRenderer, Book book, int pageIndex) {
                return true;
            }

            @Override
            public String getPageMarker(BookRenderer bookRenderer, Book book, int pageIndex) {
                // With a cover, index 0 is the cover and gets an empty marker, and later pages
                // show their index as is; without a cover, every index is shifted up by one.
                // Example: index 3 shows "3" with a cover and "4" without.
                if (mBook.hasCover()) {
                    if (pageIndex == 0)
                        return "";
                    else
                        return String.valueOf(pageIndex);
                } else {
                    return String.valueOf(pageIndex + 1);
                }
            }

            @Override
            public int getPageMarkerColor(BookRenderer bookRenderer, Book book, int pageIndex) {
                // Marker and title both use the theme's text colour from the shared theme data.
                return PapyrusThemeData.getSharedData().getTextColorForTheme(mTheme);
            }

            @Override
            public int getPageTitleColor(BookRenderer bookRenderer, Book book, int pageIndex) {
                return PapyrusThemeData.getSharedData().getTextColorForTheme(mTheme);
            }

            @Override
            public void drawText(PageRenderer pageRenderer, TextDrawable drawable) {
                mCanvas.drawText(drawable);
            }

            @Override
            public void fillRect(PageRenderer pageRenderer, RectDrawable drawable) {
                mCanvas.fillRect(drawable);
            }

            @Override
            public void drawImage(PageRenderer pageRenderer, ImageDrawable drawable) {
                // Images are looked up by name in the book; a drawable whose name resolves to no
                // image draws nothing.
                PapyrusImage image = mBook.getPageImageNamed(drawable.name);

                if (image != null)
                    mCanvas.drawImage(drawable, image);
            }

            @Override
            public void drawBorder(PageRenderer pageRenderer, BorderDrawable drawable) {
                mCanvas.drawBorder(drawable);
            }

            @Override
            public void drawLines(PageRenderer pageRenderer, LinesDrawable drawable) {
                mCanvas.drawLines(drawable);
            }
        }

        public PapyrusBookRenderer(PapyrusBook book, String theme, PapyrusCanvas canvas) {
            super(new PageContentRenderer(book, theme, canvas));
            // The default text colour follows the same theme as the marker and title colours the
            // delegate returns.
            setDefaultTextColor(PapyrusThemeData.getSharedData().getTextColorForTheme(theme));
        }
    }

    /**
     * Supplies per-draw data: selection ranges by index and the ids of sections to hide. drawPage
     * queries it again on every pass.
     */
    public interface DataSource {
        int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView pageContentView);
        Range pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView pageContentView, int index);
        Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView pageContentView);
    }

    public enum PapyrusPageContentType {
        ALL,
        TEXT,
        NOTEXT
    }

    public PapyrusPageContentView(Context context) {
        super(context);
    }

    public PapyrusPageContentView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Android skips onDraw for views flagged will-not-draw; clearing the flag makes it call
        // onDraw for this view.
        setWillNotDraw(false);

        mCanvas = new PapyrusCanvas();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The theme comes from the PapyrusPageView found for this view as its descendant.
        PapyrusPageView pageView = PapyrusPageView.getPageViewForDescendant(this);

        if (mBook != null) {
            if (mBook.isLoaded()) {
                // Nothing is drawn while the book is absent or not loaded, or when the index
                // equals Integer.MAX_VALUE - 1.
                if (mIndex != Integer.MAX_VALUE - 1) {
                    // The canvas is attached only for the duration of drawPage and detached
                    // afterwards, so the PapyrusCanvas never keeps it past this pass.
                    mCanvas.setCanvas(canvas);
                    drawPage(pageView);
                    mCanvas.setCanvas(null);
                }
            }
        }
    }

    /**
     * Expects mCanvas to already hold a canvas and mBook and mDataSource to be set; pageView
     * supplies only the theme.
     */
    public void drawPage(PapyrusPageView pageView) {
        String theme = PapyrusPageView.getNameForTheme(pageView.getTheme());
        ArrayList<Selection> selectionList = new ArrayList<>();
        ArrayList<String> hiddenSectionList = new ArrayList<>();

        // Each range's location and length become the Selection's offset and length, in the order
        // the data source returns them.
        int n = mDataSource.getNumberOfSelectionRangesInPageContentView(this);
        for (int i = 0; i < n; ++i) {
            Range range = mDataSource.pageContentViewGetSelectionRangeAtIndex(this, i);
            Selection selection = new Selection();

            selection.offset = range.location;
            selection.length = range.length;

            // The night theme uses a dark grey highlight with light text; every other theme uses a
            // warm grey highlight with white text, all fully opaque.
            if (pageView.getTheme() == PapyrusPageView.PapyrusPageViewTheme.NIGHT) {
                selection.highlightColor = Color.argb(255, 60, 60, 60);
                selection.textColor = Color.argb(255, 218, 218, 218);
            } else {
                selection.highlightColor = Color.argb(255, 149, 142, 130);
                selection.textColor = Color.argb(255, 255, 255, 255);
            }

            selectionList.add(selection);
        }

        Set<String> hiddenSectionIds = mDataSource.getIdentifiersForHiddenSectionsInPageContentView(this);
        Document document = mBook.getImpl().getDocument();

        // Ids the document cannot resolve to a section are dropped, so the renderer receives only
        // ids of existing sections.
        for (String sectionId : BKArrayList.safeArray(hiddenSectionIds)) {
            Section section = document.findSectionById(sectionId);

            if (section != null)
                hiddenSectionList.add(sectionId);
        }

        BookRenderer bookRenderer = new PapyrusBookRenderer(mBook, theme, mCanvas);

        // toArray with a zero-length array yields an empty array, not null, when there are no
        // selections or hidden sections.
        bookRenderer.drawPage(mBook.getImpl(),
                mIndex,
                selectionList.toArray(new Selection[0]),
                hiddenSectionList.toArray(new String[0]));

        if (mBook.isTwoSided()) {
            Drawable drawable = ImageUtils.getResourceImageNamed("bookview_gutter");

            if (drawable != null) {
                int index = mIndex;
                float imageWidth = ImageUtils.getImageSize(drawable).width;
                float imageWidth2 = ImageUtils.getImageSize(drawable).width;
                float imageHeight = ImageUtils.getImageSize(drawable).height;

                if (mBook.isReverseDirection())
                    index++;

                if (index % 2 == 0) {
                    float x = getBounds().width;
                }
            }
        }
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    PapyrusPageContentType getContentType() {
        return mContentType;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
        invalidate();
    }

    public void setContentType(PapyrusPageContentType contentType) {
        mContentType = contentType;
        invalidate();
    }

    /**
     * Unlike the other setters, this does not invalidate; a new data source takes effect on the
     * next redraw.
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setIndex(int index) {
        mIndex = index;
        invalidate();
    }
}
