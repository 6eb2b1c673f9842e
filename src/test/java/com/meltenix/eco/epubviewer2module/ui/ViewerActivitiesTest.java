/*
 * Starts EpubViewerActivity and PdfViewerActivity under Robolectric with extras and a resource
 * handler set the same way, recording every handler request in asked. The EPUB test builds a
 * minimal unpacked book on disk. It checks the chapter URL that gets loaded and that the WebView
 * client serves that chapter from the handler. It also checks that an empty book folder makes the
 * viewer finish with a toast. The PDF test checks that the handler is asked for the file path, and
 * that a null answer finishes the viewer with another toast.
 */
package com.meltenix.eco.epubviewer2module.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.github.barteksc.pdfviewer.PDFView;
import com.meltenix.eco.epubviewer2module.R_2;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each handler call appends "bookId|fileType|resource", so a test can assert both that the
	 * handler ran and which arguments it got.
	 */
	private final List<String> asked = new ArrayList<>();
	/**
	 * Fixed bytes the handler returns for every request; the EPUB test compares the intercepted
	 * response body against them.
	 */
	private final byte[] served = "<html><body>decrypted</body></html>".getBytes(StandardCharsets.UTF_8);

	private void write(File dir, String path, String text) throws Exception {
		File file = new File(dir, path);
		// Parent folders such as META-INF or OEBPS/text are created first, because Files.write
		// does not create missing directories.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** As BookCacheManager.openBook: the handler is set, then the viewer started with the book's extras. */
	private Intent open(Class<?> viewer, String pathKey, String path) {
		// The handler is set on the instance from getInstance before the Intent is built, so it is
		// already in place when the activity starts.
		ResourceCallback.getInstance().setResourceHandler((bookId, fileType, resource) -> {
			asked.add(bookId + "|" + fileType + "|" + resource);
			return served;
		});
		return new Intent(RuntimeEnvironment.getApplication(), viewer)
				.putExtra("INTENT_BOOK_ID", "b1").putExtra("INTENT_BOOK_KEY", "b1").putExtra(pathKey, path);
	}

	@Test
	public void epubOpensAtItsFirstDocumentServedByTheHandler() throws Exception {
		File book = tmp.newFolder("b1");
		write(book, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		// The manifest lists a stylesheet before two chapters, yet the loaded document is expected
		// to be text/ch1.xhtml, resolved against OEBPS, the folder that holds content.opf.
		write(book, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
				+ "<item href=\"style.css\"/><item href=\"text/ch1.xhtml\"/><item href=\"text/ch2.xhtml\"/></manifest></package>");
		String epubPath = Uri.fromFile(book).toString();

		EpubViewerActivity viewer = Robolectric.buildActivity(EpubViewerActivity.class,
				open(EpubViewerActivity.class, "INTENT_EPUB_PATH", epubPath)).setup().get();
		WebView webView = viewer.findViewById(R_2.id.web_view);
		String chapter = epubPath + "/OEBPS/text/ch1.xhtml";
		assertEquals(chapter, shadowOf(webView).getLastLoadedUrl());
		// The request goes straight to the WebView client the activity installed, standing in for
		// the WebView fetching the chapter.
		WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, chapter);
		assertArrayEquals(served, response.getData().readAllBytes());
		assertEquals(List.of("b1|EPUB|" + chapter), asked);

		EpubViewerActivity empty = Robolectric.buildActivity(EpubViewerActivity.class,
				open(EpubViewerActivity.class, "INTENT_EPUB_PATH", Uri.fromFile(tmp.newFolder("b2")).toString())).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals(viewer.getString(R_2.string.toast_finish_viewer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pdfIsAskedOfTheHandlerAndShownOrRefused() {
		PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class,
				open(PdfViewerActivity.class, "INTENT_FILE_PATH", "/cache/b1")).setup().get();
		assertEquals(List.of("b1|PDF|/cache/b1"), asked);
		assertTrue(((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof PDFView);

		ResourceCallback.getInstance().setResourceHandler((bookId, fileType, resource) -> null);
		// This handler answers null for every request, so this viewer receives no PDF bytes; the
		// Intent carries only the book id and the file path.
		PdfViewerActivity refused = Robolectric.buildActivity(PdfViewerActivity.class,
				new Intent().putExtra("INTENT_BOOK_ID", "b2").putExtra("INTENT_FILE_PATH", "/cache/b2")).setup().get();
		assertTrue(refused.isFinishing());
		assertEquals(refused.getString(R_2.string.toast_invalid_pdf), ShadowToast.getTextOfLatestToast());
	}
}
