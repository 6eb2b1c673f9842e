/*
 * Presents an authentication page in a web view, optionally below a popup-mode navigation bar.
 * loadFromXml inflates a tablet or phone layout, and initSubviews registers this view as the web
 * view's delegate and enables JavaScript, including window opening. loadRequestWithHandler lays
 * out the navibar and web view, retitles the navibar, then loads the request's URL. Navigation to
 * schemes other than http and https is handed to Android as an Intent instead of loading in the
 * page.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.sbml.Rect;

public class CloudAuthBaseView extends StoreBaseView implements BKWebView.Delegate {

    protected BKWebView mWebView;
    protected SubViewNavibarView mNavibarView;

    private boolean mHidesNavibar;

    public CloudAuthBaseView(Context context) {
        super(context);
    }

    public CloudAuthBaseView(Context context, AttributeSet attrs) { super(context, attrs); }

    public CloudAuthBaseView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public CloudAuthBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * The layout is chosen by device class, and its root must be a CloudAuthBaseView or the cast
     * throws.
     */
    public static CloudAuthBaseView loadFromXml() {
        CloudAuthBaseView baseView;
        if (BaseKit.isTablet())
            baseView = (CloudAuthBaseView) BaseKit.loadFromXml("cloud_authview_tablet");
        else
            baseView = (CloudAuthBaseView) BaseKit.loadFromXml("cloud_authview_phone");
        return baseView;
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // mWebView is dereferenced without a check, so it must already be bound when initSubviews
        // runs.
        mWebView.setDelegate(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    public void loadRequestWithHandler(AuthRequest request) {
        // The navibar is shown only when it exists and mHidesNavibar is false. Frames are set
        // before the load starts.
        boolean navibarVisible = (mNavibarView != null) && !mHidesNavibar;
        this.setNavibarVisible(navibarVisible);
        if (mNavibarView != null)
            this.reloadNavibar();
        mWebView.loadRequest(request.getUrlRequest());
    }

    /**
     * Reattaches the navibar to the containing subview under the "page" key with disappear/appear
     * around it, then sets the localized login title, falling back to the built-in string.
     */
    protected void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(this.getContainingSubview(), "page");
        mNavibarView.didAppear();

        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_login, "로그인"));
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
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View zoomView, float scale) {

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
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View zoomView) {

    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        // Forwarding keeps navibar events going to the same delegate as this view.
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    protected void setNavibarVisible(boolean visible) {

        // The web view starts at the navibar's bottom edge and shrinks by the same amount.
        // Example: bounds height 800 and navibar maxY 60 give y 60, height 740; when hidden, y 0
        // and height 800.
        float y = visible ? mNavibarView.getFrame().getMaxY() : 0.0f;
        float width = this.getBounds().width;
        float height = this.getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0.0f);
        Rect rect = new Rect(0.0f, y, width, height);
        mWebView.setFrame(rect);

        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }

    @Override
    public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {

    }

    @Override
    public void webViewDidFinishLoad(BKWebView webView) {

    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params) {

    }

    @Override
    public void webViewDidStartLoad(BKWebView webView) {

    }

    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri requestURL) {

        // Plain web links stay inside the web view.
        if (requestURL.getScheme().equals("http") || requestURL.getScheme().equals("https"))
            return true;

        try {
            // "intent:" URIs are parsed with URI_INTENT_SCHEME so their extras and package are
            // read; any other scheme becomes a plain data URI intent.
            boolean dotMoving = requestURL.getScheme().equals("intent");
            Intent intent = Intent.parseUri(requestURL.toString(), dotMoving ? Intent.URI_INTENT_SCHEME : 0);
            // Adding BROWSABLE and clearing the component and selector lets Android resolve the
            // intent only against activities that accept browsable links, not a class named in the
            // URI.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            BaseKit.getMainActivity().startActivity(intent);
        } catch (Exception e) {
        }

        // Parse or launch failures are swallowed, and false tells the web view not to load the URL
        // itself.
        return false;
    }

}
