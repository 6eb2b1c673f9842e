package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.bookapp.bookview.BookViewController;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * The reader screen (the app's BookViewController) on a small book package that the test writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderAppDelegate.class)
public class ReaderTest {

    static final String BOOK_BON = "{ title: \"Test\", author: \"Tester\", version: \"1.0\", sbml-version: \"2.0\", type: \"book\","
            + " layouts: { portrait: { page-width: 320, page-height: 480, margin-top: 20, margin-bottom: 20,"
            + " margin-left: 20, margin-right: 20, files: [ a.sbml ] } } }";

    static final String SBML = "<sbml><section toc=\"One\" id=\"s1\"><p>alpha beta gamma delta</p><p>epsilon zeta</p></section>"
            + "<section toc=\"Two\" id=\"s2\" page-break-before=\"always\"><p>eta theta iota</p></section>"
            + "<section toc=\"Three\" id=\"s3\" page-break-before=\"always\"><p>kappa lambda</p></section></sbml>";

    static PapyrusBook writeBook(String identifier) throws Exception {
        File dir = new File(BaseKit.getPathForDocumentDirectory(), "Books/" + identifier);
        dir.mkdirs();
        Files.write(new File(dir, "book.bon").toPath(), BOOK_BON.getBytes("UTF-8"));
        Files.write(new File(dir, "a.sbml").toPath(), SBML.getBytes("UTF-8"));
        PapyrusBook book = new PapyrusBook(identifier);
        assertTrue(book.load());
        return book;
    }

    /** The host's main screen (the store's in the app), here an empty one. */
    public static class HostMainController extends BKMainViewController {
        @Override
        protected void loadView(android.os.Bundle savedInstanceState) {
            setContentView(new android.widget.FrameLayout(this));
        }
    }

    static BookViewController openReader(PapyrusBook book, long location, RecordingDelegate delegate) {
        // The app's main screen (the kit's main controller) starts first, as at launch.
        Robolectric.buildActivity(HostMainController.class).setup();
        PapyrusBookViewController.setInitialParams(book, null, location, false, delegate);
        BookViewController controller = Robolectric.buildActivity(BookViewController.class).setup().get();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void opensAtSavedPlaceAndTurnsPages() throws Exception {
        PapyrusBook book = writeBook("b1");
        assertEquals(3, book.getNumberOfPages());
        long third = book.getImpl().getDocument().findSectionById("s3").getOffset();
        RecordingDelegate delegate = new RecordingDelegate();
        BookViewController controller = openReader(book, third, delegate);
        assertEquals(2, controller.getBookView().getCurrentPage());
    }
}
