/*
 * Reads the book id and file path from the launching intent, asks the registered ResourceCallback
 * handler for the PDF bytes, and shows them in a PDFView built in code rather than from a layout.
 * When there is no handler, the handler returns no bytes, or the view reports a load error, the
 * activity shows a toast and finishes.
 */
package com.meltenix.eco.epubviewer2module.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;
import com.meltenix.eco.epubviewer2module.R_2;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

/**
 * Shows the PDF at INTENT_FILE_PATH, whose bytes the ResourceCallback handler (the DRM side, which
 * decrypts them) hands over.
 */
public class PdfViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String bookId = getIntent().getStringExtra("INTENT_BOOK_ID");
        String filePath = getIntent().getStringExtra("INTENT_FILE_PATH");
        ResourceCallback.ResourceHandler handler = ResourceCallback.getInstance().getHandler();
        // A missing handler is treated like a refused file, so both reach closeInvalid.
        byte[] pdf = handler == null ? null : handler.handleResource(bookId, "PDF", filePath);
        if (pdf == null) {
            closeInvalid();
            return;
        }

        PDFView pdfView = new PDFView(this, null);
        setContentView(pdfView);
        // A load error is also routed to closeInvalid, so a corrupt or wrongly decrypted file ends
        // the activity instead of leaving an empty view.
        pdfView.fromBytes(pdf).onError(error -> closeInvalid()).load();
    }

    private void closeInvalid() {
        Toast.makeText(this, R_2.string.toast_invalid_pdf, Toast.LENGTH_SHORT).show();
        finish();
    }
}
