/*
 * Wraps a native book handle and forwards each query (page count, offset and page conversion,
 * search, drawables) to SbmlEngine with that handle. Pages, the Document and Sections are Java
 * wrappers around handles the engine returns. The document is cached after its first fetch, while
 * each section getter fetches fresh handles on every call and overwrites its field. Pages from
 * getPageAt share this book's font and drawable factories, and finalize frees the native book.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Book {

    /**
     * Values for Layout.pageDirection; its default of 0 matches PAGE_DIRECTION_L2R.
     */
    public static final int PAGE_DIRECTION_L2R = 0;
    public static final int PAGE_DIRECTION_R2L = 1;

    /**
     * Book geometry taken from BookCompileParams.layout when Compiler.compileBook builds the book;
     * every field starts at zero.
     */
    public static class Layout {
        public boolean isTwoSided = false;
        public int pageDirection = 0;
        public float pageWidth = 0;
        public float pageHeight = 0;
        public float pageMarginTop = 0;
        public float pageMarginBottom = 0;
        public float pageMarginLeft = 0;
        public float pageMarginRight = 0;
        public float pageGutterLeft = 0;
        public float pageGutterRight = 0;
        public float statusBarHeight = 0;
        public float edgeBottom = 0;
    }

    private Document mDocument = null;

    private Section[] mTocSections = null;
    private Section[] mEpisodeSections = null;
    private Section[] mReadingTrackSections = null;
    private Section[] mAudioTrackSections = null;
    private Section[] mExamSections = null;

    /**
     * Shared by every Page that getPageAt creates, unlike compiled pages, which each get their own
     * factory.
     */
    private final DrawableFactory mDrawableFactory = new DrawableFactory();
    private final Layout mLayout;
    private final FontFactory mFontFactory;
    /**
     * Engine handle passed to every SbmlEngine call and freed in finalize.
     */
    private final long mNativeBook;

    /**
     * Compiler.compileBook calls this only with a nonzero handle, and it takes the layout from the
     * compile params rather than from the engine.
     */
    protected Book(long nativeBook, Layout layout, FontFactory fontFactory) {
        mNativeBook = nativeBook;
        mLayout = layout;
        mFontFactory = fontFactory;
    }

    /**
     * Maps a text offset to a page index; convertPageIndexToOffset maps the other way.
     */
    public int convertOffsetToPageIndex(long offset) {
        return nativeConvertOffsetToPageIndex(mNativeBook, offset);
    }

    public long convertPageIndexToOffset(int index) {
        return nativeConvertPageIndexToOffset(mNativeBook, index);
    }

    @Override
    protected void finalize() throws Throwable {
        // There is no explicit close, so the native book lives until this object is finalized.
        nativeDisposeBook(mNativeBook);
    }

    public Section[] getAudioTrackSections() {
        // A new array and new Section wrappers are built on every call and stored in
        // mAudioTrackSections; an empty native array gives an empty result.
        long[] nativeSections = nativeGetAudioTrackSections(mNativeBook);
        mAudioTrackSections = new Section[nativeSections.length];
        for (int i = 0; i < nativeSections.length; i++) {
            mAudioTrackSections[i] = new Section(nativeSections[i]);
        }
        return mAudioTrackSections;
    }

    public Document getDocument() {
        // Fetched and wrapped once; getText and getVolume reuse this cached Document.
        if (mDocument == null) {
            mDocument = new Document(nativeGetDocument(mNativeBook));
        }
        return mDocument;
    }

    public Section[] getEpisodeSections() {
        // Same per-call rebuild as getAudioTrackSections.
        long[] nativeSections = nativeGetEpisodeSections(mNativeBook);
        mEpisodeSections = new Section[nativeSections.length];
        for (int i = 0; i < nativeSections.length; i++) {
            mEpisodeSections[i] = new Section(nativeSections[i]);
        }
        return mEpisodeSections;
    }

    public Section[] getExamSections() {
        // Same per-call rebuild as getAudioTrackSections.
        long[] nativeSections = nativeGetExamSections(mNativeBook);
        mExamSections = new Section[nativeSections.length];
        for (int i = 0; i < nativeSections.length; i++) {
            mExamSections[i] = new Section(nativeSections[i]);
        }
        return mExamSections;
    }

    public Layout getLayout() {
        return mLayout;
    }

    public Page getPageAt(int pageIndex) {
        long nativePage = nativeGetPageAt(mNativeBook, pageIndex);
        // A zero handle gives null, so callers must check before using the page.
        if (nativePage != 0) {
            return new Page(nativePage, mFontFactory, mDrawableFactory);
        }
        return null;
    }

    public PageBackgroundContext getPageBackgroundContext(int pageIndex) {
        return nativeGetPageBackgroundContext(mNativeBook, pageIndex);
    }

    public int getPageCount() {
        return nativeGetPageCount(mNativeBook);
    }

    public Section[] getReadingTrackSections() {
        // Same per-call rebuild as getAudioTrackSections.
        long[] nativeSections = nativeGetReadingTrackSections(mNativeBook);
        mReadingTrackSections = new Section[nativeSections.length];
        for (int i = 0; i < nativeSections.length; i++) {
            mReadingTrackSections[i] = new Section(nativeSections[i]);
        }
        return mReadingTrackSections;
    }

    public String getText(long offset, long length) {
        return getDocument().getText(offset, length);
    }

    public Section[] getTocSections() {
        // Same per-call rebuild as getAudioTrackSections.
        long[] nativeSections = nativeGetTocSections(mNativeBook);
        mTocSections = new Section[nativeSections.length];
        for (int i = 0; i < nativeSections.length; i++) {
            mTocSections[i] = new Section(nativeSections[i]);
        }
        return mTocSections;
    }

    public long getVolume() {
        return getDocument().getVolume();
    }

    public long searchText(String query, long fromOffset) {
        return nativeSearchText(mNativeBook, query, fromOffset);
    }

    public Drawable[] getPageDrawables(int pageIndex,
                                       boolean drawPageBackground,
                                       String pageMarker,
                                       int pageTitleColor,
                                       int pageMarkerColor,
                                       Selection[] selections) {
        // Same as the full overload with additionalProps set to null.
        return getPageDrawables(pageIndex, drawPageBackground, pageMarker, pageTitleColor, pageMarkerColor, selections, null);
    }

    public Drawable[] getPageDrawables(int pageIndex,
                                       boolean drawPageBackground,
                                       String pageMarker,
                                       int pageTitleColor,
                                       int pageMarkerColor,
                                       Selection[] selections, String[] additionalProps) {
        // BookRenderer.drawPage calls this with the background flag, marker and colors supplied by
        // its delegate.
        return nativeGetPageDrawables(mNativeBook,
                pageIndex,
                drawPageBackground,
                pageMarker,
                pageTitleColor,
                pageMarkerColor,
                selections, additionalProps);
    }

    /***** NATIVE *****/

    private int nativeConvertOffsetToPageIndex(long nativeBook, long offset) { return SbmlEngine.bookConvertOffsetToPageIndex(nativeBook, offset); }
    private long nativeConvertPageIndexToOffset(long nativeBook, int index) { return SbmlEngine.bookConvertPageIndexToOffset(nativeBook, index); }
    private void nativeDisposeBook(long nativeBook) { SbmlEngine.bookDisposeBook(nativeBook); }
    private long[] nativeGetAudioTrackSections(long nativeBook) { return SbmlEngine.bookGetAudioTrackSections(nativeBook); }
    private long nativeGetDocument(long nativeBook) { return SbmlEngine.bookGetDocument(nativeBook); }
    private long[] nativeGetEpisodeSections(long nativeBook) { return SbmlEngine.bookGetEpisodeSections(nativeBook); }
    private long[] nativeGetExamSections(long nativeBook) { return SbmlEngine.bookGetExamSections(nativeBook); }
    private Layout nativeGetLayout(long nativeBook) { return SbmlEngine.bookGetLayout(nativeBook); }
    private long nativeGetPageAt(long nativeBook, int pageIndex) { return SbmlEngine.bookGetPageAt(nativeBook, pageIndex); }
    private PageBackgroundContext nativeGetPageBackgroundContext(long nativeBook, int pageIndex) { return SbmlEngine.bookGetPageBackgroundContext(nativeBook, pageIndex); }
    private int nativeGetPageCount(long nativeBook) { return SbmlEngine.bookGetPageCount(nativeBook); }
    private Drawable[] nativeGetPageDrawables(long nativeBook, int pageIndex, boolean drawPageBackground, String pageMarker, int pageTitleColor, int pageMarkerColor, Selection[] selections, String[] additionalProps) { return SbmlEngine.bookGetPageDrawables(nativeBook, pageIndex, drawPageBackground, pageMarker, pageTitleColor, pageMarkerColor, selections, additionalProps); }
    private long[] nativeGetReadingTrackSections(long nativeBook) { return SbmlEngine.bookGetReadingTrackSections(nativeBook); }
    private long[] nativeGetTocSections(long nativeBook) { return SbmlEngine.bookGetTocSections(nativeBook); }
    private long nativeSearchText(long nativeBook, String query, long fromOffset) { return SbmlEngine.bookSearchText(nativeBook, query, fromOffset); }
}
