/*
 * Stand-in for VideoEnabledWebView (a small WebView library that lets HTML5 video go
 * fullscreen), which is not served. It tells its VideoEnabledWebChromeClient nothing more than a
 * WebView does; the client does the fullscreen work.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

    private VideoEnabledWebChromeClient mVideoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mVideoEnabledWebChromeClient = (client instanceof VideoEnabledWebChromeClient) ? (VideoEnabledWebChromeClient)client : null;
        super.setWebChromeClient(client);
    }

    /**
     * True while a video of this page plays fullscreen.
     */
    public boolean isVideoFullscreen() {
        return mVideoEnabledWebChromeClient != null && mVideoEnabledWebChromeClient.isVideoFullscreen();
    }
}
