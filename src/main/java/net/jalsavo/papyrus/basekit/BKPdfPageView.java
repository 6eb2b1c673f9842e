/*
 * Hosts a PDFView that fills this view and shows a document from a Uri starting at a chosen page,
 * keeping the Uri and page for getUrl and getPage; bouncing is always off.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;

import net.jalsavo.papyrus.sbml.Rect;

public class BKPdfPageView extends BKView {

    //
    // Attributes
    //

    private PDFView mPdfView;
    private Uri mUrl;
    private int mPage;

    //
    // Methods
    //

    public BKPdfPageView(Context context) {
        super(context);
    }

    public BKPdfPageView(Context context, Rect f) {
        super(context, f);
    }

    public BKPdfPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        // Built with this view's attributes and sized to its bounds so it covers the whole view.
        mPdfView = new PDFView(getContext(), attrs);
        BKView.setFrame(mPdfView, getBounds());
        BKView.setAutoresizingMask(mPdfView, 18);
        mPdfView.setBackgroundColor(Color.TRANSPARENT);
        addView(mPdfView);
    }

    public boolean bounces() {
        // Fixed at false; setBounces ignores its argument.
        return false;
    }

    public int getPage() {
        return mPage;
    }

    public Uri getUrl() {
        return mUrl;
    }

    /**
     * Shows the document at url from page (1-based) on, and records both for getUrl and getPage.
     */
    public void loadWithURL(Uri url, int page) {
        mUrl = url;
        mPage = page;
        // defaultPage takes a 0-based index; e.g. page 3 becomes 2, and 0 or less becomes 0.
        mPdfView.fromUri(url).defaultPage(Math.max(0, page - 1)).load();
    }

    public void setBounces(boolean _b) {
    }
}
