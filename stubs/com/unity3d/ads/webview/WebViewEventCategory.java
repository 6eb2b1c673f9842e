/*
 * Stand-in for the Unity Ads SDK's event categories (com.unity3d.ads.webview.WebViewEventCategory); the SDK is
 * not served. Only the category the project's code sends is listed.
 */
package com.unity3d.ads.webview;

public enum WebViewEventCategory {
    BROADCAST
}
