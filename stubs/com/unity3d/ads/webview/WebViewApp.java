/*
 * Stand-in for the Unity Ads SDK's web app bridge (com.unity3d.ads.webview.WebViewApp); the SDK is not served.
 * It holds the WebView the web app runs in and hands each event to the page's window.webApp.handleEvent,
 * as a JSON array [category, event, params...].
 */
package com.unity3d.ads.webview;

import android.webkit.WebView;

import org.json.JSONArray;

public class WebViewApp {

    private static WebViewApp currentApp;

    private final WebView webView;
    private boolean webAppLoaded;

    public WebViewApp(WebView webView) {
        this.webView = webView;
    }

    public static WebViewApp getCurrentApp() {
        return currentApp;
    }

    public static void setCurrentApp(WebViewApp app) {
        currentApp = app;
    }

    public boolean isWebAppLoaded() {
        return webAppLoaded;
    }

    public void setWebAppLoaded(boolean loaded) {
        webAppLoaded = loaded;
    }

    public boolean sendEvent(Enum<?> eventCategory, Enum<?> eventId, Object... params) {
        JSONArray event = new JSONArray();
        event.put(eventCategory.name());
        event.put(eventId.name());
        for (Object param : params) {
            event.put(param);
        }
        webView.evaluateJavascript("window.webApp.handleEvent(" + event + ");", null);
        return true;
    }
}
