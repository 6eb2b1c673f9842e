/*
 * Hosts a web page inside a Papyrus object view and connects it to companion buttons and progress
 * views that the page's owner declares. The URL comes from the object's "filename" or "url"
 * property, or from setURL. Loading starts either at setObject or on each activation, depending on
 * "loads-when-appear". Every load goes through loadWebViewForURL, then didPrepareLoading, then the
 * BKWebView delegate callbacks. A main-thread timer, from preparation until shortly after finish
 * or failure, animates the progress views from the times recorded in mLoadingDate and
 * mWaitingLoading. Deactivation blanks the page, detaches the delegate and forgets the companion
 * controls; the next activation finds them again by identifier.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebView extends PapyrusObjectView implements BKWebView.Delegate {
    /**
     * Registry from a type string to a view class, created on first registration; a second
     * registration for the same type replaces the first.
     */
    private static HashMap<String, Class> sClassMap;

    /**
     * Returns null both before anything is registered and for a type never registered.
     */
    public static Class getObjectClassForType(String type) {
        if (sClassMap != null) {
            return sClassMap.get(type);
        }
        return null;
    }

    public static void registerObjectClassForType(Class viewClass, String type) {
        if (sClassMap == null) {
            sClassMap = new HashMap<String, Class>();
        }
        sClassMap.put(type, viewClass);
    }

    /**
     * Always reports a 0×0 size, whatever helper and rect are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        return new Size(0.0f, 0.0f);
    }

    public PapyrusWebView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Single-tap recognizer whose action is named by the string "didTapWithGestureRecognizer".
     * This view is both its target and its delegate.
     */
    private void initTapRecognizer() {
        TapGestureRecognizer g = new TapGestureRecognizer();
        g.addTargetWithAction(this, "didTapWithGestureRecognizer");
        g.setDelegate(this);
        g.setNumberOfTapsRequired(1);
        this.addGestureRecognizer(g);
    }

    protected BKWebView mWebView;
    protected Uri mRequestURL;
    private Uri mURL;
    protected Timer mLoadingTimer;
    protected Date mLoadingDate;
    protected boolean mWaitingLoading;
    protected ArrayList<PapyrusButton> mBackwardButtons;
    protected ArrayList<PapyrusButton> mForwardButtons;
    protected ArrayList<PapyrusButton> mReloadButtons;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusProgressView> mLoadingProgressViews;

    private boolean mLoadsWhenAppear;
    private boolean mHandlesBackKey;

    @Override
    protected void initAttributes() {
        // The control lists are created here, before any configureControls call can add to them.
        super.initAttributes();
        mBackwardButtons = new ArrayList<PapyrusButton>();
        mForwardButtons = new ArrayList<PapyrusButton>();
        mReloadButtons = new ArrayList<PapyrusButton>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mLoadingProgressViews = new ArrayList<PapyrusProgressView>();
        this.initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The web view fills this view's bounds and is its only child added here; every navigation
        // and status query below goes through it.
        mWebView = new BKWebView(this.getContext(), this.getBounds());
        // flexible width and height
        mWebView.setAutoresizingMask(18);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDelegate(this);
        WebSettings setting = mWebView.getSettings();
        setting.setDefaultTextEncodingName("utf-8");
        setting.setJavaScriptEnabled(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        // Pages may load files, but a page from a file URL may not reach other file URLs or other
        // origins through the next two settings.
        setting.setAllowFileAccess(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setDomStorageEnabled(true);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        this.addView(mWebView);
    }

    public void evaluateJavascript(String script) {
        mWebView.evaluateJavascript(script);
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // When "loads-when-appear" is false, the page is reloaded from mURL on every activation,
        // because didDeactivate blanked it.
        if (!mLoadsWhenAppear && mURL != null) {
            this.loadWebViewForURL(mURL);
        }
        // Rebuilds the lists of companion buttons and progress views that resetControls emptied on
        // the last deactivation.
        this.configureControls();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        if (mLoadingTimer != null) {
            // The timer is cancelled but the field is left set. startLoadingTimer cancels it again
            // before making a new one.
            mLoadingTimer.cancel();
        }
        this.unloadWebView();
        this.resetControls();
    }

    @Override
    public boolean handleBackPressed() {
        // With "handles-back-key" on (the default), Back walks the page history first. Only when
        // there is no history does Back go to the superclass.
        if (mHandlesBackKey && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    protected void unloadWebView() {
        // Replaces the page with an empty document and detaches this view as delegate, so later
        // page events no longer reach the callbacks below.
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.setDelegate(null);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        this.updateControls();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
    }

    protected void resetControls() {
        // Emptying the lists means later status updates touch no buttons until configureControls
        // runs again.
        mBackwardButtons.clear();
        mForwardButtons.clear();
        mReloadButtons.clear();
        mStopButtons.clear();
        mLoadingProgressViews.clear();
    }

    protected void updateControls() {
        // Reload buttons show as selected while a load is in progress. Stop buttons show as
        // selected while nothing is loading.
        this.setReloadButtonsSelected(mWebView.isLoading());
        this.setStopButtonsSelected(!mWebView.isLoading());
        this.setBackwardButtonsEnabled(mWebView.canGoBack());
        this.setForwardButtonsEnabled(mWebView.canGoForward());
    }

    protected void setBackwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton o : mBackwardButtons) {
            // Buttons that were destroyed stay in the list but are skipped; the same guard is used
            // in the three setters below.
            if (!o.destroyed()) {
                o.setEnabled(enabled);
            }
        }
    }

    protected void setForwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton o : mForwardButtons) {
            if (!o.destroyed()) {
                o.setEnabled(enabled);
            }
        }
    }

    protected void setReloadButtonsSelected(boolean selected) {
        for (PapyrusButton o : mReloadButtons) {
            if (!o.destroyed()) {
                o.setSelected(selected);
            }
        }
    }

    protected void setStopButtonsSelected(boolean selected) {
        for (PapyrusButton o : mStopButtons) {
            if (!o.destroyed()) {
                o.setSelected(selected);
            }
        }
    }

    protected void configureControls() {
        String identifier = this.getIdentifier();
        // An empty identifier means no other view can name this one as owner, so no lookup is
        // made.
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> controls = this.getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (controls.size() > 0) {
                this.configureControlsForObjectViews(controls);
            }
        }
    }

    @Override
    public void attachSlaveView(PapyrusObjectView objectView){
        // A single slave view is classified the same way as the views found by identifier.
        ArrayList<PapyrusObjectView> array = BKArrayList.getArrayWithObjects(objectView);
        this.configureControlsForObjectViews(array);
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (Object o : objectViews) {
            if (o instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)o;
                String key = button.valueForProperty("type");
                // The button's "type" property picks its list. Other types are ignored, and a
                // button given twice is added twice.
                if (key.equals("backward")) {
                    mBackwardButtons.add(button);
                } else if (key.equals("forward")) {
                    mForwardButtons.add(button);
                } else if (key.equals("reload")) {
                    mReloadButtons.add(button);
                } else if (key.equals("stop")) {
                    mStopButtons.add(button);
                }
            } else if (o instanceof PapyrusProgressView) {
                PapyrusProgressView objectView = (PapyrusProgressView)o;
                String key = objectView.valueForProperty("type");
                // Only progress views of type "loading" are driven by the loading timer.
                if (key.equals("loading")) {
                    mLoadingProgressViews.add(objectView);
                }
            }
        }
    }

    protected void didPrepareLoading() {
        // The waiting flag keeps the progress at 10% until webViewDidStartLoad records when the
        // load actually began.
        mWaitingLoading = true;
        this.startLoadingTimer();
    }

    protected void startLoadingTimer() {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
        }
        // The Handler runs on the main looper, so handleLoadingTimer can update views on the UI
        // thread.
        mLoadingTimer = TimerUtils.createScheduledTimer(20, true, false, new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // A message that arrives after stopLoadingTimer has cleared the field is dropped.
                if (mLoadingTimer != null) {
                    PapyrusWebView.this.handleLoadingTimer();
                }
            }
        });
    }

    protected void stopLoadingTimer() {
        mLoadingTimer.cancel();
        mLoadingTimer = null;
    }

    protected void handleLoadingTimer() {
        this.updateLoadingControls();
    }

    /**
     * Progress starts at 0.10 and gains 1/6 per second of loading, capped at 0.80. After 4.2 s it
     * gains up to 0.19 more at a tenth per second. For example, at 3 s it is 0.10 + 0.5 = 0.60; at
     * 6 s it is 0.80 + 0.18 = 0.98; from about 6.1 s on it stays at 0.99. So the bar stays visible
     * while loading. Only after finish, when mLoadingDate is null and waiting is false, does
     * progress reach 1.0 and hide the views.
     */
    protected void updateLoadingControls() {
        float interval;
        if (mLoadingDate != null) {
            Date now = new Date();
            interval = now.getTime() - mLoadingDate.getTime();
        } else {
            // Without a start time the elapsed time is 0, so the slow-load bonus below adds
            // nothing.
            interval = 0;
        }
        float progress = 0.10f;
        if (!mWaitingLoading) {
            if (mLoadingDate != null) {
                progress = 0.10f + (interval / 1000.0f) / 6.0f;
                progress = Math.min(progress, 0.80f);
            } else {
                progress = 1.0f;
            }
        }
        // 時間がかかっている場合は少し調整する
        interval /= 1000.0f;
        if (interval > 4.2f) {
            progress += Math.min((interval - 4.2f) / 10.0f, 0.19f);
        }
        for (PapyrusProgressView objectView : mLoadingProgressViews) {
            objectView.setPosition(progress);
            // Views are hidden only when progress reaches 1.0, which happens only in the finished
            // state.
            objectView.setHidden(progress < 1.0f ? false : true);
        }
    }

    protected void didStartLoading() {
        // Only the first start after didPrepareLoading sets the time, because the waiting flag is
        // cleared here. Later start events in the same load keep the original time.
        mLoadingDate = new Date();
        mWaitingLoading = false;
    }

    protected void didFinishLoading() {
        mLoadingDate = null;
        // The timer keeps running for 100 ms, so at least one tick can show the finished state and
        // hide the progress views. It is stopped only if no new load has recorded a start time
        // meanwhile and this view still exists.
        BaseKit.performBlockAfterDelay(100, new Runnable(){
            @Override
            public void run() {
                if (!destroyed() && mLoadingDate == null) {
                    PapyrusWebView.this.stopLoadingTimer();
                }
            }
        });
    }

    public String getValue() {
        // A URL the page navigated to takes priority over the configured one, so the value follows
        // in-page navigation.
        Uri uri = mRequestURL != null ? mRequestURL : mURL;
        if (uri != null) {
            return uri.toString();
        } else {
            return super.getValue();
        }
    }

    public String valueForProperty(String property) {
        // Parts of the current URL are exposed as properties. Names not listed, or a view with no
        // URL, fall through to the superclass.
        Uri uri = mRequestURL != null ? mRequestURL : mURL;
        if (uri != null) {
            if (property.equals("url")) {
                return uri.toString();
            } else if (property.equals("scheme")) {
                return uri.getScheme();
            } else if (property.equals("host")) {
                return uri.getHost();
            } else if (property.equals("path")) {
                return uri.getPath();
            } else if (property.equals("query")) {
                return uri.getQuery();
            } else if (property.equals("fragment")) {
                return uri.getFragment();
            }
        }
        return super.valueForProperty(property);
    }

    public Uri getURL() {
        return mURL;
    }

    public void setURL(Uri url) {
        mURL = url;
        // Clearing the request URL makes getValue and valueForProperty report the new URL until
        // the page navigates again.
        mRequestURL = null;
        if (!this.destroyed() && mURL != null) {
            this.loadWebViewForURL(mURL);
        }
    }

    protected void loadWebViewForURL(Uri url) {
        // File URLs are read through the resource loader and shown as an HTML string with a null
        // base URL. If the read returns null, nothing is shown, yet the progress timer still
        // starts.
        if (URLUtils.isFileURL(url)) {
            String filePath = url.getPath();
            BKString.getStringByDeletingLastPathComponent(filePath);

            String html = this.getResourceLoader().getStringWithContentsOfFile(url.getPath());
            if (html != null) {
                mWebView.loadHtmlString(html, null);
            }
            this.didPrepareLoading();
        } else {
            mWebView.loadUrl(url.toString());
            this.didPrepareLoading();
        }
    }

    public void setBounces(boolean value) {
    }

    @Override
    public void setObject(PapyrusObject object,  PapyrusObjectHelper helper) {
        super.setObject(object,  helper);
        // A "filename" property wins over "url"; the request URL is cleared in the same way as in
        // setURL.
        Uri fileUrl = this.fileURLForProperty("filename");
        if (fileUrl == null) {
            fileUrl = this.URLForProperty("url");
        }
        mURL = fileUrl;
        mRequestURL = null;
        this.setBounces(this.boolValueForProperty("bounces", true));
        mLoadsWhenAppear = this.boolValueForProperty("loads-when-appear", false);
        mHandlesBackKey = this.boolValueForProperty("handles-back-key", true);
        // With "loads-when-appear" true, loading starts here, and didActivate does not load the
        // page again.
        if (mLoadsWhenAppear && mURL != null) {
            this.loadWebViewForURL(mURL);
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        for (String k : properties.keySet()) {
            String v = BKHashMap.getStringForKey(properties, k);
            // Only the "url" key causes navigation; setURL loads it at once unless this view is
            // destroyed.
            if (k.equals("url")) {
                this.setURL(URLUtils.getURLWithString(v));
            }
        }
    }

    public void performAction(String action, PapyrusActionParams params) {
        // Backward and forward do nothing without history. Unknown actions go to the superclass.
        if (action.equals("backward")) {
            if (canGoBack()) {
                goBack();
            }
        } else if (action.equals("forward")) {
            if (canGoForward()) {
                goForward();
            }
        } else if (action.equals("reload")) {
            reload();
        } else if (action.equals("stop")) {
            stopLoading();
        } else if (action.equals("home")) {
            goHome();
        } else {
            super.performAction(action, params);
        }
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void goHome() {
        // "Home" always goes back to the configured URL, not to the request URL.
        if (mURL != null) {
            this.loadWebViewForURL(mURL);
        }
    }

    public void reload() {
        mWebView.reload();
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    // BKScrollView.Delegate implements

    public void scrollViewDidScroll(BKScrollViewBase scrollView) {

    }

    /**
     * Like scrollViewDidScroll above, this and the following scroll and zoom callbacks do nothing.
     * Zooming reports no view to zoom.
     */
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {

    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    // BKWebView.Delegate implements

    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView view, Uri url) {
        // Schemes outside this list, including a URL with no scheme, go to the app delegate's
        // openURL and are not loaded here.
        ArrayList<String> acceptableSchemes = BKArrayList.getArrayWithObjects(
                "http",
                "https",
                "file",
                "about"
        );
        if (!acceptableSchemes.contains(url.getScheme())) {
            PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
            appDelegate.openURL(url);
            return false;
        }
        {
            // The request action is fired, then the request script runs, before the URL is
            // recorded and the load is accepted. The start, finish and failure callbacks follow
            // the same order with their own property suffixes.
            String actionName = this.valueForProperty("action-when-request", null);
            if (actionName != null) {
                HashMap<String, Object> params = this.paramsForProperty("params-when-request");
                PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
                this.getDelegate().objectViewDidFireAction(this, actionName, actionParams);
            }
            // スクリプトの実行
            String script = this.valueForProperty("script-when-request", null);
            if (script != null) {
                String form = this.valueForProperty("form-when-request", null);
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
        // Recorded even for pages reached by links, so getValue and valueForProperty report where
        // the page is heading.
        mRequestURL = url;
        return true;
    }

    @Override
    public void webViewDidStartLoad(BKWebView view) {
        // アクションの実行
        {
            String actionName = this.valueForProperty("action-when-start", null);
            if (actionName != null) {
                HashMap<String, Object> params = this.paramsForProperty("params-when-start");
                PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
                this.getDelegate().objectViewDidFireAction(this, actionName, actionParams);
            }
            // スクリプトの実行
            String script = this.valueForProperty("script-when-start", null);
            if (script != null) {
                String form = this.valueForProperty("form-when-start", null);
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
        // Only a load started through didPrepareLoading gets a start time; a navigation started
        // inside the page leaves the progress views untouched.
        if (mWaitingLoading) {
            this.didStartLoading();
        }
        this.updateControls();
    }

    @Override
    public void webViewDidFinishLoad(BKWebView view) {
        // アクションの実行
        {
            String actionName = this.valueForProperty("action-when-loaded", null);
            if (actionName != null) {
                HashMap<String, Object> params = this.paramsForProperty("params-when-loaded");
                PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
                this.getDelegate().objectViewDidFireAction(this, actionName, actionParams);
            }
            // スクリプトの実行
            String script = this.valueForProperty("script-when-loaded", null);
            if (script != null) {
                String form = this.valueForProperty("form-when-loaded", null);
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
        // Finishing is recorded only for a load whose start was recorded, so a stray finish event
        // cannot stop a timer that is still waiting for its start.
        if (mLoadingDate != null) {
            this.didFinishLoading();
        }
        this.updateControls();
    }

    @Override
    public void webViewDidFailLoadWithError(BKWebView view, int errorCode) {
        // アクションの実行
        {
            String actionName = this.valueForProperty("action-when-failed", null);
            if (actionName != null) {
                HashMap<String, Object> params = this.paramsForProperty("params-when-failed");
                PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
                this.getDelegate().objectViewDidFireAction(this, actionName, actionParams);
            }
            // スクリプトの実行
            String script = this.valueForProperty("script-when-failed", null);
            if (script != null) {
                String form = this.valueForProperty("form-when-failed", null);
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
        // A failure ends the progress display in the same way as a successful finish.
        if (mLoadingDate != null) {
            this.didFinishLoading();
        }
        this.updateControls();
    }

    public void webViewDidRequestToCommand(BKWebView view, String command, HashMap<String, Object> params) {
        // Only the "app" command is handled. The whole params map, including its "action" entry,
        // is passed along as the action's parameters.
        if (command.equals("app")) {
            String actionName = BKHashMap.getStringForKey(params, "action");
            if (actionName != null) {
                PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
                this.getDelegate().objectViewDidFireAction(this, actionName, actionParams);
            }
        }
    }
}
