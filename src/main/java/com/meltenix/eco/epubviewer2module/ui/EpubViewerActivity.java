package com.meltenix.eco.epubviewer2module.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.meltenix.eco.epubviewer2module.R;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

import java.io.ByteArrayInputStream;

/**
 * EPUB viewer: a WebView shows the viewer page of INTENT_API_URL, and every request to the viewer
 * host (epub_viewer_host) is answered with the book's resource from the ResourceHandler that the
 * DRM side set.
 */
public class EpubViewerActivity extends BaseActivity {

    private String bookId;
    private String viewerHost;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_viewer);

        bookId = getIntent().getStringExtra("INTENT_BOOK_ID");
        viewerHost = getString(R.string.epub_viewer_host);

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return loadResource(request.getUrl());
            }
        });

        String apiUrl = getIntent().getStringExtra("INTENT_API_URL");
        if (apiUrl != null) {
            webView.loadUrl(Uri.parse(apiUrl).buildUpon()
                    .appendQueryParameter("bookId", bookId)
                    .appendQueryParameter("userId", getIntent().getStringExtra("INTENT_USER_ID"))
                    .appendQueryParameter("epubUrl", "https://" + viewerHost + "/")
                    .build().toString());
        }
    }

    /**
     * The book's resource for a URL on the viewer host (its path inside the book), or null to let
     * the WebView load any other URL itself.
     */
    WebResourceResponse loadResource(Uri url) {
        if (!viewerHost.equals(url.getHost()) || url.getPath() == null)
            return null;

        ResourceCallback.ResourceHandler handler = ResourceCallback.getInstance().getHandler();
        String resource = url.getPath().substring(1);
        byte[] data = handler == null ? null : handler.handleResource(bookId, "EPUB", resource);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(resource));
        WebResourceResponse response = new WebResourceResponse(mimeType, null, new ByteArrayInputStream(data == null ? new byte[0] : data));
        if (data == null)
            response.setStatusCodeAndReasonPhrase(404, "Not Found");
        return response;
    }
}
