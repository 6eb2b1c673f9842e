/*
 * Shows a map through a BKWebView that loads a bundled HTML page and is driven by javascript URLs.
 * Location, zoom and place mark are kept in fields, and setters push them to the page only once
 * mConfigureDone is true. The page signals readiness by navigating to a map scheme URL with host
 * initialize. webViewShouldStartLoadWithURL intercepts that URL to run configureMap and then push
 * all three values. Each loadWebView or reload clears the flag, so values set during a reload are
 * held until the next initialize.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMapView extends BKView implements BKWebView.Delegate {

    public static class BKGeoLocation {
        public double latitude;
        public double longitude;
    }

    public static class BKPlaceMark {
        public BKGeoLocation location;
        public String title;
        public String subtitle;

        public BKPlaceMark() {
            location = new BKGeoLocation();
        }
    }

    private BKGeoLocation mLocation;
    private BKPlaceMark mPlaceMark;
    private int mZoomLevel;
    protected BKWebView mWebView;
    /**
     * True only between the page's initialize request and the next loadWebView; guards the setters
     * and the show and hide calls so no script is sent before the page can run it.
     */
    protected boolean mConfigureDone;

    public BKMapView(Context context) {
        super(context);
    }

    public BKMapView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public BKMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BKMapView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Runs the page's initialize function and marks the map ready for later setter updates.
     */
    protected void configureMap() {
        mWebView.loadUrl("javascript:initialize();");
        mConfigureDone = true;
    }

    public BKGeoLocation getLocation() {
        return mLocation;
    }

    public BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void hidePlaceMark() {
        if (!mConfigureDone)
            return;
        mWebView.loadUrl("javascript:hidePlaceMark()");
    }

    protected void initAttributes() {
        super.initAttributes();

        mLocation = new BKGeoLocation();
        mLocation.latitude = 37.566535;    // 서울시청
        mLocation.longitude = 126.977969;
        mZoomLevel = 17;

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    protected void initSubviews() {
        super.initSubviews();

        // The web view takes this view's bounds and a transparent background; JavaScript is
        // enabled because every map update is sent as a javascript URL.
        mWebView = new BKWebView(this.getContext(), this.getBounds());
        mWebView.setAutoresizingMask(18);
        mWebView.setDelegate(this);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(false);
        this.addView(mWebView);

        this.loadWebView();
    }

    public boolean isUserInteractionEnabled() {
        return super.isUserInteractionEnabled();
    }

    protected void loadWebView() {
        String url = "file:///android_asset/" + "BaseKit/map.html";
        mWebView.loadUrl(url);

        // Cleared after starting the load, so setters only store values until the new page sends
        // initialize again.
        mConfigureDone = false;
    }

    public void reload() {
        this.loadWebView();
    }

    /**
     * Scroll and zoom callbacks are empty and leave the map state unchanged.
     */
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View handle, float scale) {
    }

    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View handle) {
    }

    /**
     * Before the page is ready the location is only stored; the initialize handling sends it
     * later.
     */
    public void setLocation(BKGeoLocation location) {
        mLocation = location;
        if (mConfigureDone)
            this.updateLocation();
    }

    public void setPlaceMark(BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        if (mConfigureDone)
            this.updatePlaceMark();
    }

    public void setUserInteractionEnabled(boolean enabled) {
        super.setUserInteractionEnabled(enabled);
        mWebView.setUserInteractionEnabled(enabled);
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        if (mConfigureDone)
            this.updateZoomLevel();
    }

    public void showPlaceMark() {
        if (!mConfigureDone)
            return;
        mWebView.loadUrl("javascript:showPlaceMark()");
    }

    protected void updateLocation() {
        // Locale.US fixes the decimal point; a locale that uses a decimal comma would split each
        // number into two JavaScript arguments. %f prints six decimals, for example 37.566535.
        String js = String.format(Locale.US, "javascript:setLocation(%f, %f);", mLocation.latitude, mLocation.longitude);
        mWebView.loadUrl(js);
    }

    protected void updatePlaceMark() {
        // With no place mark nothing is sent, so a mark already on the page stays.
        if (mPlaceMark != null) {
            String js = String.format(Locale.US, "javascript:setPlaceMark(%f, %f, '%s', '%s');", mPlaceMark.location.latitude,
                    mPlaceMark.location.longitude, escapeJavaScriptString(mPlaceMark.title),
                    escapeJavaScriptString(mPlaceMark.subtitle));
            mWebView.loadUrl(js);
        }
    }

    // Escapes text placed inside a single-quoted JavaScript string literal.
    private static String escapeJavaScriptString(String text) {
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; for example it's becomes it\'s. Null stays null, which String.format then
        // writes as the text null.
        if (text == null)
            return null;
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    protected void updateZoomLevel() {
        String js = String.format(Locale.US, "javascript:setZoomLevel(%d);", mZoomLevel);
        mWebView.loadUrl(js);
    }

    public void webViewDidFailLoadWithError(BKWebView webview, int error) {
        this.stopActivityIndicator();
    }

    public void webViewDidFinishLoad(BKWebView webView) {
        this.stopActivityIndicator();
    }

    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> options) {
    }

    /**
     * The spinner started here is stopped by both the finish callback and the failure callback.
     */
    public void webViewDidStartLoad(BKWebView webView) {
        this.startActivityIndicatorWithStyle(android.R.attr.progressBarStyleSmallInverse);
    }

    /**
     * Any map scheme URL is cancelled by returning false, but only host initialize acts, running
     * configureMap and then sending location, zoom and place mark in that order. Other schemes
     * load normally.
     */
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme.equals("map")) {
            String command = uri.getHost();
            if (command.equals("initialize")) {
                this.configureMap();
                this.updateLocation();
                this.updateZoomLevel();
                this.updatePlaceMark();
            }
            return false;
        }
        return true;
    }
}
