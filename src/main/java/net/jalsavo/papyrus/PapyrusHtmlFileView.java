/*
 * Shows an HTML file from the book in a web view that fills this object view. setObject reads the
 * properties "loads-when-appear", "filename" (looked up under "Htmls") and "bounces". The file
 * loads at once in setFileURL, or in didActivate when loads-when-appear is set. Any navigation
 * away from that file is cancelled and sent to the object view's delegate as a "link" action
 * carrying the URL. mWebView is created in initSubviews, which must run before setFileURL or
 * didActivate use it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusHtmlFileView extends PapyrusObjectView implements BKWebView.Delegate {
    protected BKWebView mWebView;
    private Uri mFileURL;
    /**
     * When true, loading waits for didActivate instead of happening in setFileURL.
     */
    protected boolean mLoadsWhenAppear;

    public PapyrusHtmlFileView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        return new Size(0.0f, 0.0f);
    }

    private void initTapRecognizer() {
        TapGestureRecognizer tapGestureRecognizer = new TapGestureRecognizer();
        // Registers this view as the target of the named action for a single tap, with this view
        // also acting as the recognizer's delegate.
        tapGestureRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapGestureRecognizer.setDelegate(this);
        tapGestureRecognizer.setNumberOfTapsRequired(1);
        this.addGestureRecognizer(tapGestureRecognizer);
    }

    protected void didActivate() {
        super.didActivate();

        // Runs on every activation, so a deferred file is loaded again each time the view
        // activates.
        if (mLoadsWhenAppear)
            mWebView.loadUrl(mFileURL);
    }

    /**
     * BKWebView.Delegate
     */
    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View withView, float atScale) {
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View withView) {
    }

    @Override
    public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {
    }

    @Override
    public void webViewDidFinishLoad(BKWebView webView) {
    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> info) {
    }

    @Override
    public void webViewDidStartLoad(BKWebView webView) {
    }

    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
        // Only the configured file may load inside the view. Any other URL, such as a tapped link,
        // is cancelled and reported as a "link" action whose "url" entry is the URL string. When
        // mFileURL is null, every URL takes this path. With no delegate set, the link is dropped.
        if (!url.equals(mFileURL)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("url", url.toString());
            PapyrusDataActionParams obj = new PapyrusDataActionParams(params);
            if (getDelegate() != null)
                getDelegate().objectViewDidFireAction(this, "link", obj);
            return false;
        }
        // Returning true lets the web view go on loading the file itself.
        return true;
    }

    /**
     * PapyrusObjectView
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The web view gets this view's bounds and a transparent background. Setting this view as
        // delegate routes every load through webViewShouldStartLoadWithURL.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(18);
        mWebView.setBackgroundColor(0x00000000);
        mWebView.setDelegate(this);
        this.addView(mWebView);
    }

    public void setBounces(boolean bounces) {
    }

    public void setFileURL(Uri fileURL) {
        mFileURL = fileURL;
        if (!mLoadsWhenAppear)
            mWebView.loadUrl(mFileURL);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Must be read before setFileURL, because setFileURL checks mLoadsWhenAppear to decide
        // whether to load now.
        mLoadsWhenAppear = this.boolValueForProperty("loads-when-appear", false);
        setFileURL(this.fileURLForProperty("filename", "Htmls"));
        setBounces(this.boolValueForProperty("bounces", true));
    }
}
