/*
 * Object view that shows one page of a PDF in an embedded BKPdfPageView created over the view's
 * bounds. setObject reads the object's url and page properties, with page defaulting to 1. Without
 * a url, it resolves the filename property through the book's resource loader when there is one,
 * and as a plain file path otherwise, then loads the result. A single-tap recognizer targets
 * didTapWithGestureRecognizer by name.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKPdfPageView;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusPdfPageView extends PapyrusObjectView {
    protected BKPdfPageView mPageView;
    protected String mFilename;

    public PapyrusPdfPageView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mPageView = new BKPdfPageView(getContext(), getBounds());
        mPageView.setAutoresizingMask(18);
        addView(mPageView);
    }

    @Override
    public void release() {
        super.release();
    }

    private void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        // The action is given as a method-name string rather than a reference, so the compiler
        // does not check it.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);

        addGestureRecognizer(tapRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper delegate) {
        super.setObject(object, delegate);

        Uri url = URLForProperty("url");
        int page = intValueForProperty("page", 1);
        PapyrusResourceLoader resourceLoader;
        String filename;

        if (url == null) {
            resourceLoader = getDelegate().getResourceLoaderForObjectView(this);
            filename = filePathForProperty("filename");

            if (resourceLoader instanceof PapyrusBookResourceLoader)
                url = ((PapyrusBookResourceLoader)resourceLoader).getURLForFileAtPath(filename);
            else
                url = URLUtils.getFileURLWithPath(filename);
        }

        // When no URL could be formed, no load is started.
        if (url != null)
            mPageView.loadWithURL(url, page);
    }

    public boolean bounces() {
        return mPageView.bounces();
    }

    public int getPage() {
        return mPageView.getPage();
    }

    public Uri getUrl() {
        return mPageView.getUrl();
    }

    public void setBounces(boolean bounces) {
        mPageView.setBounces(bounces);
    }

    /**
     * Loads directly, bypassing the property lookup in setObject.
     */
    public void setUrl(Uri url, int page) {
        mPageView.loadWithURL(url, page);
    }
}
