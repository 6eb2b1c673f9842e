/*
 * Draws one book page. It asks its delegate whether to draw the background and which marker text,
 * title color and marker color to use. It then fetches the page's drawables from the Book and
 * passes them to PageRenderer.drawDrawables.
 */
package net.jalsavo.papyrus.sbml;

public class BookRenderer extends PageRenderer {

    public interface Delegate extends PageRenderer.Delegate {
        boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex);
        String getPageMarker(BookRenderer renderer, Book book, int pageIndex);
        int getPageTitleColor(BookRenderer renderer, Book book, int pageIndex);
        int getPageMarkerColor(BookRenderer renderer, Book book, int pageIndex);
    }

    public BookRenderer(Delegate delegate) {
        super(delegate);
    }

    public void drawPage(Book book, int pageIndex, Selection[] selections, String[] additionalProps) {
        // The cast holds because the constructor accepts only a BookRenderer.Delegate.
        Delegate delegate = (Delegate) mDelegate;
        boolean drawPageBackground = delegate.drawPageBackground(this, book, pageIndex);
        String pageMarker = delegate.getPageMarker(this, book, pageIndex);
        int pageTitleColor = delegate.getPageTitleColor(this, book, pageIndex);
        int pageMarkerColor = delegate.getPageMarkerColor(this, book, pageIndex);

        drawDrawables(book.getPageDrawables(pageIndex,
                drawPageBackground,
                pageMarker,
                pageTitleColor,
                pageMarkerColor,
                selections, additionalProps));
    }

}
