/*
 * Links a BKWebView page to a Java object. setWebView must come first: it registers a JavaScript
 * object named WebViewBridge, and handleURL and sendMessage both use the stored view. A "wvb:" URL
 * makes handleURL fetch a pending message from the page and pass it by reflection to a target
 * method chosen from the URL host. sendMessage pushes a string back into the page. The page's
 * sendResult calls reach the delegate on the thread that created the bridge.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class BKWebViewBridge
{
    public interface Delegate {
        void webViewBridgeDidReceiveResult(BKWebViewBridge webViewBridge, String result);
    };

    /**
     * The no-argument Handler binds to the looper of the creating thread, so the bridge must be
     * created on a looper thread such as the main thread.
     */
    private Handler mHandler = new Handler();
    private BKWebView mWebView;
    private Object mTarget;
    private Delegate mDelegate;

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public Object getTarget()
    {
        return mTarget;
    }

    public BKWebView getWebView()
    {
        return mWebView;
    }

    public boolean handleURL(final Uri url)
    {
        // Returns true only for the "wvb" scheme, telling the caller the URL has been handled
        // here.
        if (url.getScheme().equals("wvb")) {
            mWebView.evaluateJavascript("WebViewBridge.__fetch__()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(final String value) {
                    // evaluateJavascript returns the result JSON-encoded, so a string arrives
                    // wrapped in quotes; the greedy group keeps everything between the first and
                    // last quote, with escape sequences left as they are.
                    String message = BKString.searchStringWithPattern(value, "\"(.*)\"", 1);
                    try {
                        String methodName = String.format("webViewBridge%s", BKString.capitalize(url.getHost()));
                        Method method = mTarget.getClass().getMethod(methodName, BKWebViewBridge.class, String.class);
                        if (method != null) {
                            method.invoke(mTarget, BKWebViewBridge.this, message);
                        }
                    }
                    catch (Exception e) {
                        // A missing method or a failed invocation is printed and otherwise
                        // ignored.
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        else {
            return false;
        }
    }

    public void sendMessage(String message)
    {
        // JSONObject.quote turns the message into a JavaScript string literal, and the script
        // checks that __push__ exists before calling it.
        final String script = String.format("(function(){ if (WebViewBridge && WebViewBridge.__push__) { WebViewBridge.__push__(%s); } }());", JSONObject.quote(message));
        mWebView.evaluateJavascript(script);
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void setTarget(Object target)
    {
        mTarget = target;
    }

    public void setWebView(BKWebView webView)
    {
        mWebView = webView;
        // The page script sees this object as WebViewBridge; a registered interface takes effect
        // on the next page load.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "WebViewBridge");
    }

    private class JavaScriptInterface
    {
        @JavascriptInterface
        public void sendResult(final String message)
        {
            // JavascriptInterface methods run on a WebView background thread, so the delegate call
            // is posted to the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.webViewBridgeDidReceiveResult(BKWebViewBridge.this, message);
                    }
                }
            });
        }

    }
}
