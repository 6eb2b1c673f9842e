package com.meltenix.eco.epubviewer2module.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;
import com.meltenix.eco.epubviewer2module.R;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

/**
 * PDF viewer: the decrypted PDF comes whole from the ResourceHandler that the DRM side set; without
 * it the viewer says the PDF is invalid and closes.
 */
public class PdfViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String bookId = getIntent().getStringExtra("INTENT_BOOK_ID");
        String filePath = getIntent().getStringExtra("INTENT_FILE_PATH");

        ResourceCallback.ResourceHandler handler = ResourceCallback.getInstance().getHandler();
        byte[] pdf = handler == null ? null : handler.handleResource(bookId, "PDF", filePath);
        if (pdf == null) {
            Toast.makeText(this, R.string.toast_invalid_pdf, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        PDFView pdfView = new PDFView(this, null);
        setContentView(pdfView);
        pdfView.fromBytes(pdf).load();
    }
}
