/*
 * Runs under Robolectric with the app's application class, using small EPUB zips with one plain
 * chapter and one listed in encryption.xml. The first test stores an EPUB and a PDF download, then
 * checks that deleteAllCaches removes only the book named in a record file. The second test
 * unpacks a book, opens it through downloadBookWithProgress, and checks the viewer intent and the
 * page it loads. It also checks that the resource handler serves the plain chapter and returns
 * null for the encrypted one.
 */
package app.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.meltenix.eco.epubviewer2module.components.ResourceCallback;
import com.meltenix.eco.epubviewer2module.ui.EpubViewerActivity;
import dorlato.drm.util.ZipUtils;
import eco.app.libropia.v2.LibropiaApplication;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kr.valsalin.models.Book;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The book cache: downloads stored under the cache id, recorded books deleted, an IDS book opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class BookCacheManagerTest {

    /**
     * The plain chapter's bytes; unpacked and served content is compared to them byte for byte.
     */
    private static final byte[] PAGE = "<html><body>1장</body></html>".getBytes(StandardCharsets.UTF_8);

    @Test
    public void downloadsAreStoredAndOnlyRecordedBooksDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File epub = writeEpub(new File(app.getCacheDir(), "download.epub"));
        File pdf = new File(app.getCacheDir(), "download.pdf");
        // The PDF download is written as a file that starts with a PDF header line.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));

        BookCacheManager.saveDownload("C1", "EPUB", epub);
        BookCacheManager.saveDownload("P1", "PDF", pdf);
        // The EPUB download is unpacked, so its chapter appears under getBookDir at its path
        // inside the zip.
        assertArrayEquals(PAGE, Files.readAllBytes(new File(BookCacheManager.getBookDir("C1"), "OEBPS/ch1.xhtml").toPath()));
        // The PDF is kept as one file at the very path getBookDir returns for it.
        assertTrue(BookCacheManager.getBookDir("P1").isFile());

        // only C1 is a recorded book
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(),
                "{\"__version\":4,\"kr.valsalin.models.Book\":[{\"id\":\"C1\",\"fileType\":\"EPUB\"}]}".getBytes(StandardCharsets.UTF_8));
        // What gets deleted is decided by the record file just written: C1 is listed there and P1
        // is not.
        BookCacheManager.deleteAllCaches();
        assertFalse(BookCacheManager.getBookDir("C1").exists());
        assertTrue(BookCacheManager.getBookDir("P1").exists());
    }

    @Test
    public void idsBookOpensInTheViewerWithItsResourcesButNotTheEncryptedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the cache root, so the book file can be written there before any download has
        // made it.
        BookCacheManager.getCacheRoot().mkdirs();
        // as the licence step leaves it: the book file and its unpacked directory
        ZipUtils.decompressFile(writeEpub(BookCacheManager.getBookFile("C2", "EPUB")), BookCacheManager.getBookDir("C2"));
        Book book = new Book();
        book.setId("C2");
        book.setFileType("EPUB");
        // With isOpensYn "N" and the files already unpacked, the call below is expected to start
        // the viewer, as the intent checks show.
        book.setIsOpensYn("N");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The third argument is passed as null.
        BookCacheManager.downloadBookWithProgress(activity, book, null);

        // Robolectric's shadow returns the intent the activity started during the call.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpubViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("C2", viewer.getStringExtra("INTENT_BOOK_ID"));
        // Building the viewer with that intent runs its setup, which loads the first chapter into
        // the WebView.
        EpubViewerActivity opened = Robolectric.buildActivity(EpubViewerActivity.class, viewer).setup().get();
        WebView page = opened.findViewById(com.meltenix.eco.epubviewer2module.R.id.web_view);
        // The chapter URL is the unpacked path from the intent plus the folder and href from
        // content.opf.
        String chapter = viewer.getStringExtra("INTENT_EPUB_PATH") + "/OEBPS/ch1.xhtml";
        assertEquals(chapter, shadowOf(page).getLastLoadedUrl());
        ResourceCallback.ResourceHandler handler = ResourceCallback.getInstance().getHandler();
        // For the plain chapter, the handler returns exactly the bytes stored in the zip.
        assertArrayEquals(PAGE, handler.handleResource("C2", "EPUB", chapter));
        // listed in encryption.xml: without the book's content key it cannot be read
        assertNull(handler.handleResource("C2", "EPUB", viewer.getStringExtra("INTENT_EPUB_PATH") + "/OEBPS/ch2.xhtml"));
    }

    private static File writeEpub(File file) throws Exception {
        // try-with-resources closes the zip and writes its central directory before the file is
        // used.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // "mimetype" is written first, as EPUB containers expect.
            put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            // The CipherReference lists OEBPS/ch2.xhtml, which marks that chapter as encrypted for
            // the handler.
            put(zip, "META-INF/encryption.xml", ("<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" "
                    + "xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\"><enc:EncryptedData>"
                    + "<enc:EncryptionMethod Algorithm=\"http://www.w3.org/2007/05/xmldsig-more#seed128-cbc\"/>"
                    + "<enc:CipherData><enc:CipherReference URI=\"OEBPS/ch2.xhtml\"/></enc:CipherData>"
                    + "</enc:EncryptedData></encryption>").getBytes(StandardCharsets.UTF_8));
            // Points the reader at OEBPS/content.opf as the package file.
            put(zip, "META-INF/container.xml", ("<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            // The manifest lists only ch1.xhtml, the chapter the viewer is expected to load.
            put(zip, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item href=\"ch1.xhtml\"/></manifest></package>"
                    .getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/ch1.xhtml", PAGE);
            // Sixteen arbitrary bytes for the chapter listed in encryption.xml; the test expects
            // null when it is asked for.
            put(zip, "OEBPS/ch2.xhtml", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        // Each entry is opened, written and closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
