package com.meltenix.eco.epubviewer2module.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meltenix.eco.epubviewer2module.R_2;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import app.epub.ContainerXmlHandler;
import app.epub.ManifestXmlHandler;

/**
 * Shows the EPUB unpacked at INTENT_EPUB_PATH (a file: URI) from the first document of its manifest.
 * Each file the page asks for is taken from the ResourceCallback handler (the DRM side, which
 * decrypts it); what the handler does not serve is read as it is.
 */
public class EpubViewerActivity extends BaseActivity {

    private String bookId;
    private String epubPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_2.layout.activity_epub_viewer);

        bookId = getIntent().getStringExtra("INTENT_BOOK_ID");
        epubPath = getIntent().getStringExtra("INTENT_EPUB_PATH");
        String start = firstDocument(new File(Uri.parse(epubPath).getPath()));
        if (start == null) {
            Toast.makeText(this, R_2.string.toast_finish_viewer, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        WebView webView = findViewById(R_2.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                ResourceCallback.ResourceHandler handler = ResourceCallback.getInstance().getHandler();
                if (handler == null || !url.startsWith(epubPath)) {
                    return null;
                }
                byte[] data = handler.handleResource(bookId, "EPUB", url);
                if (data == null) {
                    return null;
                }
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                return new WebResourceResponse(mimeType, null, new ByteArrayInputStream(data));
            }
        });
        webView.loadUrl(epubPath + "/" + start);
    }

    /**
     * The path, from the book's root, of the first HTML document in the package manifest that
     * META-INF/container.xml names; null when the book has none.
     */
    private static String firstDocument(File bookDir) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            ContainerXmlHandler container = new ContainerXmlHandler();
            factory.newSAXParser().parse(new File(bookDir, "META-INF/container.xml"), container);
            String opfPath = container.getRootFilePath();
            ManifestXmlHandler manifest = new ManifestXmlHandler();
            factory.newSAXParser().parse(new File(bookDir, opfPath), manifest);
            String opfDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            for (String href : manifest.getItems()) {
                if (href.endsWith(".xhtml") || href.endsWith(".html") || href.endsWith(".htm")) {
                    return opfDir + href;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
