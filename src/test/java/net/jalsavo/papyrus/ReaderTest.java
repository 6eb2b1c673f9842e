/*
 * Robolectric tests that write a small book package (a book.bon descriptor and one a.sbml file)
 * under Books in the app's document directory, open it through the main screen as a user would,
 * and drive the reader with touch events, button taps and direct controller calls. writeBook must
 * run before openReader: it builds the main activity on its first call in a test, and openReader
 * asks that activity to open the book and then builds whatever activity the main screen started.
 * Every reader opened is recorded in mReaders, so quit can leave each one before the app's stores
 * are let go. Static helpers find views by type, convert views to window rectangles and check that
 * buttons are worded, inside their container and apart. Because menus, animations, timers and
 * background results are delivered on the main looper, the tests idle it by set amounts after each
 * step before asserting.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.bookapp.bookview.BookViewController;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import start.bookapp.DeviceBookAppDelegate;

/**
 * The reader screen (the app's BookViewController) on a small book package that the test writes, opened from the
 * app's main screen as a book of my books.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceBookAppDelegate.class)
public class ReaderTest {

    /**
     * Descriptor in the BON notation used by book.bon: one portrait layout of 320 by 480 with 20
     * on each margin, which leaves 280 by 440 inside the margins, and a.sbml as its only file.
     * Tests make variants by string replacement on "type: \"book\"" or " type:", so those
     * substrings must keep appearing exactly once.
     */
    static final String BOOK_BON = "{ title: \"Test\", author: \"Tester\", version: \"1.0\", sbml-version: \"2.0\", type: \"book\","
            + " layouts: { portrait: { page-width: 320, page-height: 480, margin-top: 20, margin-bottom: 20,"
            + " margin-left: 20, margin-right: 20, files: [ a.sbml ] } } }";

    /**
     * Book text the tests count on: s1 (One) on page 0, s2 (Two) and s3 (Three) each forced onto a
     * new page, giving pages 1 and 2, then exam e1 worth 10 points with questions q1 and q2 on
     * page 3. Offsets in the first paragraph are relied on: "alpha" spans 0 to 5 and "beta" starts
     * at 6 with length 4, matching the ranges (0, 5) and (6, 4) used below.
     */
    static final String SBML = "<sbml><section toc=\"One\" id=\"s1\"><p>alpha beta gamma delta</p><p>epsilon zeta</p></section>"
            + "<section toc=\"Two\" id=\"s2\" page-break-before=\"always\"><p>eta theta iota</p></section>"
            + "<section toc=\"Three\" id=\"s3\" page-break-before=\"always\"><p>kappa lambda</p></section>"
            + "<section exam=\"e1\" total-points=\"10\" page-break-before=\"always\"><section id=\"q1\"><p>mu nu</p></section>"
            + "<section id=\"q2\"><p>xi omicron</p></section></section></sbml>";

    /**
     * Main activity of the test, built lazily by writeBook, or up front with a link intent by the
     * login-link test; quit hands it to the shared quit even when a test never set it.
     */
    private ActivityController<MainViewController> mLaunched;
    /**
     * Every reader openReader built, in opening order, so leaveReaders can dismiss, pause and stop
     * each one; it is cleared after each pass so no reader is left twice.
     */
    private final ArrayList<ActivityController<? extends PapyrusBookViewController>> mReaders = new ArrayList<ActivityController<? extends PapyrusBookViewController>>();

    /**
     * The readers opened are left, then the app quits: its stores, kept for its lifetime, let go (as in BookAppJobsTest).
     */
    @After
    public void quit() {
        // Leaving the readers runs first so their timers stop reporting before the main screen
        // quits.
        try {
            leaveReaders();
        } finally {
            // The finally makes the app quit even when leaving a reader throws, so the next test
            // does not start with this test's stores still held.
            net.jalsavo.bookapp.BookAppJobsTest.quit(mLaunched);
        }
    }

    /**
     * Each reader opened is left as a user leaves it (as BookAppJobsTest.readBook does): dismissed, then paused and
     * stopped, which ends its reading; its reading timer would otherwise report on to the main screen after it quit.
     */
    void leaveReaders() {
        // Dismissal comes before pause and stop so the reader ends its reading while still
        // resumed, the order a user's exit produces.
        for (ActivityController<? extends PapyrusBookViewController> reader : mReaders) {
            reader.get().dismissViewController(true);
            reader.pause().stop();
        }
        // Clearing matters because the comic, webtoon, story and audio test calls this once per
        // kind and quit calls it again at the end; without it those readers would be paused and
        // stopped a second time.
        mReaders.clear();
    }

    /**
     * Writes the shared SBML text under the given identifier; see the two-argument form.
     */
    PapyrusBook writeBook(String identifier) throws Exception {
        return writeBook(identifier, SBML);
    }

    /**
     * Writes the package for the identifier, loads it and returns the loaded book; the identifier
     * also picks the reader later, by its prefix, so it must be unique within a test.
     */
    PapyrusBook writeBook(String identifier, String sbml) throws Exception {
        // The app's main screen (its main controller) starts first, as at launch.
        if (mLaunched == null) {
            // A second writeBook in the same test, as in the preview test, reuses this activity;
            // the login-link test builds its own with a view intent first, so this branch is
            // skipped there.
            mLaunched = Robolectric.buildActivity(MainViewController.class).setup();
        }
        // The folder lies under Books in the document directory, where the main screen's my-books
        // storage looks the identifier up when openReader asks for its item.
        File dir = new File(BaseKit.getPathForDocumentDirectory(), "Books/" + identifier);
        // The result of mkdirs is ignored: the folder may already exist, and a failure shows up as
        // an exception from the writes below.
        dir.mkdirs();
        // Files.write creates the file or truncates an existing one, so writing the same
        // identifier again replaces the earlier package.
        Files.write(new File(dir, "book.bon").toPath(), BOOK_BON.getBytes("UTF-8"));
        Files.write(new File(dir, "a.sbml").toPath(), sbml.getBytes("UTF-8"));
        PapyrusBook book = new PapyrusBook(identifier);
        // A descriptor or text broken by a test's string replacement fails here, before any reader
        // is opened.
        assertTrue(book.load());
        return book;
    }

    /** The book's place, saved as the reader saves it, where it opens next time. */
    static void savePlace(PapyrusBook book, long location) {
        // The null episode stands for the book as a whole; the episode test passes an episode name
        // to openReader instead.
        book.setRecentLocationForEpisode(location, null);
        // Synchronizing writes the place to storage, so a reader that builds its own book object
        // from the package reads it when opening.
        book.synchronize();
    }

    /** The book opened from the main screen (its item of my books), in the reader its kind takes. */
    <T extends PapyrusBookViewController> T openReader(String identifier) throws Exception {
        // Opens the book as a whole, with no episode.
        return openReader(identifier, null);
    }

    /** The book opened at the given episode of it (or as a whole for null). */
    @SuppressWarnings("unchecked")
    <T extends PapyrusBookViewController> T openReader(String identifier, String episode) throws Exception {
        // The main screen opens the book from its my-books item; the item must exist, which
        // writeBook's files make true for the identifier.
        MainViewController main = mLaunched.get();
        main.openBookForItem(main.getBooksStorage().getItemForIdentifier(identifier), episode, false);
        // Idling 100 ms lets the main screen run the work it posts before it starts the reader
        // activity.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The started intent is taken from the main activity's shadow; it names the reader class,
        // chosen by the book's kind, so the test does not hard-code it.
        android.content.Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        // The cast to Class<T> is unchecked: a caller assigning to the wrong reader type fails
        // with a ClassCastException at its own assignment, not here. setup runs create, start,
        // resume and makes the window visible, with the main screen's intent as extras.
        ActivityController<T> reader = Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup();
        mReaders.add(reader);
        // A final idle delivers layout and page work posted during setup, so callers find the
        // pages in place.
        ShadowLooper.idleMainLooper();
        return reader.get();
    }

    /**
     * Polls the condition up to 100 times, sleeping 20 ms of real time and then idling the main
     * looper each time, so results from other threads (the searcher, the HTTP server, the store)
     * are delivered; after about two seconds it returns quietly and leaves the caller's assertion
     * to fail.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Bookmarks the current page through the reader, reads the package back into a fresh book
     * object to check what was stored, then turns the bookmark off on the live book.
     */
    @Test
    public void turnsPagesAndKeepsBookmarksAcrossReopening() throws Exception {
        writeBook("b2");
        BookViewController controller = openReader("b2");
        PapyrusBook book = controller.getBook();
        // Going to page 1 (section s2) gives the bookmark button a page other than the first to
        // act on.
        controller.setCurrentPage(1, false);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, controller.getBookView().getCurrentPage());

        // The first press adds a bookmark to the current page.
        controller.bookmarkButtonPressed(null);
        // Synchronize writes the new bookmark and the place, so the reopened book below reads them
        // from disk.
        book.synchronize();
        PapyrusBook reopened = new PapyrusBook("b2");
        assertTrue(reopened.load());
        assertTrue(reopened.hasBookmarkInPageAtIndex(1));
        // The page the reader was on is the saved place to open at next time.
        assertEquals(reopened.getLocationOfPageAtIndex(1), reopened.getRecentLocationForEpisode(null));
        // Only the current page gets the bookmark: page 0 has none.
        assertTrue(!reopened.hasBookmarkInPageAtIndex(0));

        // A second press on the same page toggles the bookmark off; this is checked on the
        // reader's live book, without synchronizing.
        controller.bookmarkButtonPressed(null);
        assertTrue(!book.hasBookmarkInPageAtIndex(1));
    }

    /**
     * Drags leftwards across the page in the slide turn effect and checks that one page is turned
     * and no alert about the start or end of the book is shown.
     */
    @Test
    public void aPageDraggedOnInTheSlideEffectSaysNothingOfTheBooksEnds() throws Exception {
        writeBook("b33");
        BookViewController controller = openReader("b33");
        // Half a second of idling lets the opening animations finish before the touches arrive.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.view.View root = controller.getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        // One gesture with one down time: ACTION_DOWN at x 280, then ACTION_MOVE at 240, 200, 160,
        // 120, 80 and 40, seven events in all, each 16 ms of looper time apart, at y 240, half of
        // the 480 page height.
        for (int x = 280, action = android.view.MotionEvent.ACTION_DOWN; x >= 40; x -= 40, action = android.view.MotionEvent.ACTION_MOVE) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, 240, 0));
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // The lift at x 40 ends a 240-pixel leftward drag, which turns the page forward.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 40, 240, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A single drag turns exactly one page, from 0 to 1.
        assertEquals(1, controller.getBookView().getCurrentPage());
        // No alert dialog may have been shown.
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aBookmarkTurnedOffInAnEpisodeLeavesTheOtherPagesBookmarks() throws Exception {
        // The replacement makes section s2, which starts page 1, the episode e2.
        PapyrusBook book = writeBook("b23", SBML.replace("id=\"s2\"", "id=\"s2\" episode=\"e2\""));
        // The first page, before the episode, has a bookmark of its own.
        book.setBookmarkAtLocation(book.getLocationOfPageAtIndex(0));
        book.synchronize();
        // The episode starts at the book's second page, where the reader opens.
        BookViewController controller = openReader("b23", "e2");
        PapyrusBook opened = controller.getBook();
        // The sum of the first page and the current page gives the book's absolute page, 1,
        // whether the reader counts pages from the episode's start or from the book's start.
        assertEquals(1, controller.getBookView().getFirstPage() + controller.getBookView().getCurrentPage());

        // Toggling on and off inside the episode must touch only page 1's bookmark: page 0's
        // bookmark, set outside the episode, has to survive.
        controller.bookmarkButtonPressed(null);
        assertTrue(opened.hasBookmarkInPageAtIndex(1));
        controller.bookmarkButtonPressed(null);
        assertTrue(!opened.hasBookmarkInPageAtIndex(1));
        assertTrue(opened.hasBookmarkInPageAtIndex(0));
    }

    /**
     * Native graphics mode lets the page drawing below produce real pixels for the highlight
     * check.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void highlightsMemosAndCopies() throws Exception {
        writeBook("b3");
        BookViewController controller = openReader("b3");
        PapyrusBook book = controller.getBook();
        // The book view holds the selection menu with its main, colour and highlight menus.
        PapyrusBookView bookView = controller.getBookView();
        android.view.View root = controller.getWindow().getDecorView();

        // Copying a selection by its menu's copy button puts its text on the clipboard.
        longPressOnText(root, book, new net.jalsavo.papyrus.basekit.Range(0, 5));
        // Button index 4 of the selection menu is its copy button.
        net.jalsavo.bookapp.BookAppServerTest.tap(bookView.mSelectionMenu.mSelectionMenu.getButtons().get(4));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                BaseKit.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard's first item carries exactly the selected word.
        assertEquals("alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A long press on "beta" selects it; a tap on the highlight button of the menu shown beside it highlights it.
        longPressOnText(root, book, new net.jalsavo.papyrus.basekit.Range(6, 4));
        // Button index 0 of the selection menu is its highlight button.
        net.jalsavo.bookapp.BookAppServerTest.tap(bookView.mSelectionMenu.mSelectionMenu.getButtons().get(0));
        // The book starts with no marks, so the new highlight is its only mark.
        assertEquals(1, book.getMarks().size());
        PapyrusHighlight highlight = (PapyrusHighlight) book.getMarks().get(0);
        assertEquals("beta", book.getTextInRange(highlight.getRange()));
        // The colour menu slides in: a tap on its third colour recolours the highlight.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Button 0 of the colour menu is tapped later to go back, so the colours start at index 1:
        // button 3 is the third colour and gives colour index 2.
        net.jalsavo.bookapp.BookAppServerTest.tap(bookView.mSelectionMenu.mColorMenu.getButtons().get(3));
        assertEquals(2, highlight.getColorIndex());
        // The page draws the highlight: its left cap tints the space before the word.
        ShadowLooper.idleMainLooper();
        // The first highlight view in the window is the page that now shows the highlight.
        android.view.View page = findViews(controller.getWindow().getDecorView(), PapyrusHighlightView.class,
                new ArrayList<PapyrusHighlightView>()).get(0);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        // The page view draws into an offscreen bitmap of its own size.
        page.draw(new android.graphics.Canvas(drawn));
        // The word's first text rectangle on page 0, in the same page coordinates as the highlight
        // view it is drawn in.
        net.jalsavo.papyrus.sbml.TextRect word = book.queryTextRectsForRange(highlight.getRange(), 0).get(0);
        // One pixel left of the word, at mid-height, must differ from the bottom-right corner
        // pixel, taken as the page's background, because the highlight's left cap reaches into the
        // space before "beta".
        assertTrue(drawn.getPixel((int) word.x - 1, (int) (word.y + word.height / 2)) != drawn.getPixel(page.getWidth() - 1, page.getHeight() - 1));

        // Back from the colours, the highlight's memo button opens its memo; the memo's share button shows the share
        // view, whose copy button copies the passage.
        net.jalsavo.bookapp.BookAppServerTest.tap(bookView.mSelectionMenu.mColorMenu.getButtons().get(0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Button 1 of the highlight menu opens the highlight's memo.
        net.jalsavo.bookapp.BookAppServerTest.tap(bookView.mSelectionMenu.mHighlightMenu.getButtons().get(1));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mMemoView.getShareButton());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The share view's copy button is found by its tag, copyButton.
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mShareView.findViewWithTag("copyButton"));
        // The shared passage only has to contain the word: the copied text may carry more than the
        // highlight.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("beta"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // These direct calls open the memo, type a note and close it; closing stores the typed
        // text on the highlight, as the last assertion checks.
        controller.presentMemoViewWithHighlight(highlight);
        controller.mMemoView.mNoteTextView.setText("a note");
        controller.memoViewDidRequestToClose(controller.mMemoView);
        assertEquals("a note", highlight.getNoteText());
    }

    /** A second after the last touch, a finger held on the first page at the middle of the text, then lifted. */
    static void longPressOnText(android.view.View root, PapyrusBook book, net.jalsavo.papyrus.basekit.Range range) {
        // Aims at the centre of the range's first text rectangle on page 0; the coordinates go to
        // the decor view unconverted, so the page must sit at the window's origin for the press to
        // land on the word.
        net.jalsavo.papyrus.sbml.TextRect word = book.queryTextRectsForRange(range, 0).get(0);
        float x = word.x + word.width / 2, y = word.y + word.height / 2;
        // A second of idling keeps this touch apart from the previous one.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 800 ms of looper time exceeds the platform's default long-press timeout, so
        // the press becomes a long press that selects the word.
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The lift keeps the down event's time, so the two events form one gesture.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        // A second of idling lets the selection menu appear before the caller taps its buttons.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Searches the book for "eta" and checks the results, their rows in the result list and the
     * search bar's layout.
     */
    @Test
    public void searchFindsTextInTheBook() throws Exception {
        writeBook("b4");
        BookViewController controller = openReader("b4");
        PapyrusBook book = controller.getBook();
        // The search button shows the search view before the keyword is searched.
        controller.searchButtonPressed(null);
        controller.searchKeywordInBook("eta");
        // The searcher works off the main thread; the wait ends once it has stopped and reported
        // at least one result.
        waitFor(() -> !controller.mTextSearcher.isSearching() && controller.mSearchResults.size() > 0);
        // beta, zeta, eta, theta: each found is a row of the result list
        assertEquals(4, controller.mSearchResults.size());
        // The first result's range covers only the three matched letters, here the "eta" inside
        // "beta", not the whole word.
        assertEquals("eta", book.getTextInRange(controller.mSearchResults.get(0)));
        assertEquals(4, findViews(controller.mSearchView, PapyrusSearchResultTableViewCell.class,
                new ArrayList<PapyrusSearchResultTableViewCell>()).size());
        // the keyword field takes most of the bar; the four tabs and the bar's buttons lie apart, whole
        assertTrue(controller.mSearchView.getSearchBar().getKeywordField().getWidth() > controller.mSearchView.getWidth() / 2);
        assertWordedButtonsApart(controller.mSearchView);
    }

    /**
     * The view's shown buttons each carry a word and lie whole inside it and apart from each other and from the
     * labels given (a button without art or word, or one on another, could not be told or touched apart).
     */
    static void assertWordedButtonsApart(android.view.View view, android.view.View... labels) {
        // Each label's rectangle is taken first, so buttons are checked against the labels as well
        // as against each other.
        ArrayList<android.graphics.Rect> taken = new ArrayList<android.graphics.Rect>();
        for (android.view.View label : labels) taken.add(rectInWindow(label));
        android.graphics.Rect whole = rectInWindow(view);
        // findViews yields buttons parent-first in child order, and each checked button is
        // compared with every label and every earlier checked button.
        for (net.jalsavo.papyrus.basekit.BKButton button : findViews(view, net.jalsavo.papyrus.basekit.BKButton.class,
                new ArrayList<net.jalsavo.papyrus.basekit.BKButton>())) {
            // Hidden buttons and buttons outside the shown area are skipped, not failed.
            if (button.getVisibility() != android.view.View.VISIBLE || !inShownArea(button, view)) continue;
            // The title of state 0 is the button's word; a null or empty title fails the check.
            String title = button.getTitle(0);
            assertTrue(button.getTag() + " has a word", title != null && !title.isEmpty());
            android.graphics.Rect at = rectInWindow(button);
            // Rect.contains allows shared edges, so a button reaching exactly the container's
            // border passes.
            assertTrue(button.getTag() + " inside", whole.contains(at));
            // Rect.intersects is strict, so two buttons that only share an edge still count as
            // apart; the button's tag names it in the failure message.
            for (android.graphics.Rect other : taken) assertTrue(button.getTag() + " apart", !android.graphics.Rect.intersects(at, other));
            taken.add(at);
        }
    }

    /**
     * Whether no view from the button up to the container is of no height (as the story's unshown panel), faded out
     * (as the marks panel's sort menu) or hidden (as the audio popup's script pane), and the button is not parked
     * outside the container (as its colour menu).
     */
    static boolean inShownArea(android.view.View button, android.view.View container) {
        // Walks from the button up through its parents and stops before the container, whose own
        // state is not checked; findViews gives only descendants, so the walk always reaches the
        // container.
        for (android.view.View at = button; at != container; at = (android.view.View) at.getParent()) {
            if (at.getHeight() == 0 || at.getAlpha() == 0 || at.getVisibility() != android.view.View.VISIBLE) return false;
        }
        // A button fully outside the container's rectangle fails here even when every view on its
        // path is visible.
        return android.graphics.Rect.intersects(rectInWindow(button), rectInWindow(container));
    }

    /**
     * Builds the view's bounds in window coordinates from its location in the window and its
     * laid-out size, so rectangles of views in different parents can be compared.
     */
    static android.graphics.Rect rectInWindow(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Scores exam e1 straight on the book object, without a reader, from two answer marks, and
     * checks which questions are collected as wrong.
     */
    @Test
    public void examScoringCollectsWrongQuestions() throws Exception {
        PapyrusBook book = writeBook("b5");
        PapyrusExamSection exam = book.getExamSectionForIdentifier("e1");
        // Each question's section offset serves as the location of the answer mark for it.
        long q1 = book.getImpl().getDocument().findSectionById("q1").getOffset();
        long q2 = book.getImpl().getDocument().findSectionById("q2").getOffset();
        // q1 answered right for 4 points, q2 wrong for 6 points.
        book.addMark(inputMark("o1", q1, "q1", true, 4));
        book.addMark(inputMark("o2", q2, "q2", false, 6));

        // The score counts only right answers, so the total is 4, not 10.
        book.updateExamScoreForIdentifier("e1");
        book.collectWrongQuestionsForExamSection(exam);
        // Collecting twice must not add the wrong question twice: one wrong question remains.
        book.collectWrongQuestionsForExamSection(exam);
        assertEquals(4, book.getExamScoreForIdentifier("e1").getTotalScore());
        ArrayList<PapyrusQuestionMark> wrong = book.getQuestionMarksForExamSection(exam);
        assertEquals(1, wrong.size());
        assertEquals("q2", wrong.get(0).getIdentifier());
        // The question mark found by identifier is the same one the exam's list holds.
        assertEquals(wrong.get(0), book.getQuestionMarkForIdentifier("q2"));

        // Removing clears the exam's question marks, so the list is empty afterwards.
        book.removeQuestionMarksForExamSection(exam);
        assertEquals(0, book.getQuestionMarksForExamSection(exam).size());
    }

    /**
     * Builds an answer mark with the given identifier and location, answering the named question
     * right or wrong with the given points; its preview text is empty.
     */
    static PapyrusObjectMark inputMark(String id, long location, String question, boolean right, int points) {
        PapyrusObjectMark mark = new PapyrusObjectMark();
        mark.setIdentifier(id);
        mark.setLocation(location);
        mark.setPreviewText("");
        mark.setQuestion(question);
        mark.setRightAnswer(right);
        mark.setPoints(points);
        return mark;
    }

    /**
     * Opens the app through a link naming a local HTTP server, highlights "beta" in a book, and
     * checks that the highlight is reported to that server.
     */
    @Test
    public void alpacoLoginLinkThenHighlightIsReported() throws Exception {
        // Port 0 lets the system choose a free loopback port; the link below reads it back from
        // the server's address.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        final ArrayList<String> queries = new ArrayList<String>();
        server.createContext("/", exchange -> {
            // Each request's path and query are recorded; a request without a query is recorded
            // with the text null after the question mark.
            queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            // Every request gets a 200 answer with a small JSON body whose result is ok.
            byte[] body = "{\"result\":\"ok\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The link's p_domain carries the server's host and port, so reports triggered by this
            // launch go to the local server.
            String link = "bookapp://alpaco?Code=C7&Sid=S9&Jucha=1&Chasi=2&Jindo=3&p_sys_type=N&p_study_gubun=A&p_domain=127.0.0.1:"
                    + server.getAddress().getPort();
            // The main activity is built here with the view intent, before writeBook, which then
            // keeps this activity instead of building its own.
            mLaunched = Robolectric.buildActivity(MainViewController.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup();
            writeBook("b6");
            BookViewController controller = openReader("b6");
            // Range (6, 4) selects "beta"; the selection menu is shown and its highlight action
            // called directly rather than by touch.
            controller.getBookView().setSelectionRange(new net.jalsavo.papyrus.basekit.Range(6, 4));
            controller.getBookView().presentSelectionMenu();
            controller.getBookView().selectionMenuDidPressHighlightButton(null, null);
            // The report is sent off the main thread; the wait ends at the first recorded request.
            waitFor(() -> !queries.isEmpty());
            assertTrue(queries.get(0), queries.get(0).startsWith("/mgns/cms/progress/cmipublisherCommit.do?"));
            // The reported query must carry the highlighted word as Stext.
            assertTrue(queries.get(0), queries.get(0).contains("Stext=beta"));
        } finally {
            // The server is stopped with no delay whether the test passes or fails.
            server.stop(0);
        }
    }

    /**
     * Lists a bookmark and a highlight in the marks view, then checks the default order, the order
     * by recent time and the bookmark-only filter.
     */
    @Test
    public void marksListFiltersBookmarksAndHighlightsAndSortsByTime() throws Exception {
        writeBook("b7");
        BookViewController controller = openReader("b7");
        PapyrusBook book = controller.getBook();
        // The bookmark goes on page 1, before the highlight in section s3 on page 2.
        controller.setCurrentPage(1, false);
        controller.bookmarkButtonPressed(null);
        PapyrusHighlight highlight = new PapyrusHighlight();
        highlight.setLocation(book.getImpl().getDocument().findSectionById("s3").getOffset());
        highlight.setLength(5);
        highlight.setPreviewText("kappa");
        // The highlight's marked time is a minute after now, so it is newer than the bookmark just
        // made.
        highlight.setMarkedTime(new java.util.Date(System.currentTimeMillis() + 60000));
        book.addMark(highlight);

        controller.marksButtonPressed(null);
        PapyrusMarksView marksView = controller.mMarksView;
        assertWordedButtonsApart(marksView, marksView.getTitleLabel());
        // Both kinds of marks are listed, one row each.
        assertEquals(2, marksView.mMarks.size());
        assertEquals(2, findViews(marksView, PapyrusMarkTableViewCell.class, new ArrayList<PapyrusMarkTableViewCell>()).size());
        // In the default order the bookmark comes first and the highlight, the same object,
        // second.
        assertTrue(marksView.mMarks.get(1) == highlight);
        // Picking the RECENT sort puts the newer highlight first.
        marksView.tabMenuViewDidSelectMenuAtIndex(marksView.mSortMenu, PapyrusMarksView.PapyrusMarksSortType.RECENT.ordinal());
        assertTrue(marksView.mMarks.get(0) == highlight);
        // In bookmark mode only the bookmark is listed.
        marksView.setViewMode(PapyrusMarksView.PapyrusMarksViewMode.BOOKMARK);
        assertEquals(1, marksView.mMarks.size());
        assertTrue(marksView.mMarks.get(0) instanceof PapyrusBookmark);
    }

    /**
     * Draws the first page's content views after a section on it is hidden; the test passes when
     * drawing throws nothing.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPageDrawsWhileOneOfItsSectionsIsHidden() throws Exception {
        writeBook("b20");
        BookViewController controller = openReader("b20");
        // A page object's action hides the first section; the first page is drawn again without it.
        controller.getBookView().hideSectionForIdentifier("s1");
        int drawn = 0;
        // Every content view showing page 0 is drawn into an offscreen bitmap of its size; the
        // pixels are not checked.
        for (PapyrusPageContentView content : findViews(controller.getWindow().getDecorView(), PapyrusPageContentView.class,
                new ArrayList<PapyrusPageContentView>())) {
            if (content.getIndex() == 0) {
                content.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(content.getWidth(),
                        content.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
                drawn++;
            }
        }
        // At least one view of page 0 must exist, or the drawing above checked nothing.
        assertTrue(drawn > 0);
    }

    /**
     * Highlights "beta" on page 0, then gives that page view the next page, which has no
     * highlight, and checks its content view is set to draw all kinds of content.
     */
    @Test
    public void aPageViewGivenAPageWithoutHighlightsDrawsAllItsContentAgain() throws Exception {
        writeBook("b21");
        BookViewController controller = openReader("b21");
        controller.getBookView().setSelectionRange(new net.jalsavo.papyrus.basekit.Range(6, 4));
        controller.getBookView().presentSelectionMenu();
        controller.getBookView().selectionMenuDidPressHighlightButton(null, null);
        ShadowLooper.idleMainLooper();
        // The parent of the first highlight view is the page view of the highlighted page.
        PapyrusPageView page = (PapyrusPageView) findViews(controller.getWindow().getDecorView(), PapyrusHighlightView.class,
                new ArrayList<PapyrusHighlightView>()).get(0).getParent();
        // The view of the highlighted page takes the next page, which has none: its content view draws the text,
        // images and shapes again, not the text alone.
        page.setIndex(1);
        assertEquals(PapyrusPageContentView.PapyrusPageContentType.ALL, page.mContentView.getContentType());
    }

    /**
     * Jumps to a section through the contents list and comes back through the history.
     */
    @Test
    public void contentsListJumpsToTheChosenSectionAndHistoryGoesBack() throws Exception {
        writeBook("b8");
        BookViewController controller = openReader("b8");
        // The contents button shows the contents view, whose title label the buttons must not
        // cover.
        controller.contentsButtonPressed(null);
        PapyrusContentsView contents = controller.mContentsView;
        assertWordedButtonsApart(contents, contents.getTitleLabel());
        // Three rows: One, Two and Three; the exam section carries no toc title, so it adds no
        // row.
        assertEquals(3, contents.tableViewGetNumberOfRowsInSection(null, 0));
        // The selected row is Three, whose section starts page 2.
        contents.tableViewDidSelectRowAtIndexPath(contents.mContentsTable, new net.jalsavo.papyrus.basekit.BKTableView.IndexPath(0, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(2, controller.getBookView().getCurrentPage());

        // The history takes the reader back to where the jump started.
        controller.historyBackButtonPressed(null);
        ShadowLooper.idleMainLooper();
        // Back in history returns to page 0, where the jump began.
        assertEquals(0, controller.getBookView().getCurrentPage());
    }

    /**
     * Raises the font scale in the settings view and checks the book is paginated again into more
     * pages, with the book view agreeing on the count.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void largerFontScaleRepaginatesTheBook() throws Exception {
        // A single paragraph of 300 words fills several pages, so a larger font has to add pages.
        writeBook("b9", "<sbml><p>" + "word ".repeat(300) + "</p></sbml>");
        BookViewController controller = openReader("b9");
        PapyrusBook book = controller.getBook();
        int pages = book.getNumberOfPages();
        controller.settingsButtonPressed(null);
        // A scale of 3.0 is passed straight to the delegate call, not set through the slider.
        controller.bookSettingsViewDidChangeFontScale(controller.mSettingsView, 3.0f);
        controller.bookSettingsViewDidRequestToClose(controller.mSettingsView);
        // Idling 100 ms after closing lets the new pagination reach the book view.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(book.getNumberOfPages() > pages);
        // The book view shows the same page count as the book.
        assertEquals(book.getNumberOfPages(), controller.getBookView().getNumberOfPages());
    }

    /**
     * Changes the font scale, theme, auto page turn and turn effect by tapping the settings view,
     * then checks that a tap on the page's right turns a page in the curl effect.
     */
    @Test
    public void tapsOnTheSettingsPanelChangeTheBooksSettings() throws Exception {
        writeBook("b20");
        BookViewController controller = openReader("b20");
        // a tap on the page shows the toolbars, one on the settings button opens the panel
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.getBookView());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mToolbar.getSettingsButton());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // taps at the middle of the larger font button and of the night theme's button
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mSettingsView.getFontScaleSlider().getMaxButton());
        // Button index 4 of the theme menu is the night theme.
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mSettingsView.getThemeMenu().getButtons().get(4));
        // The settings are the shared ones, not this book's: the tap on the slider's larger button
        // gives a scale of 1.1, within 0.001.
        assertEquals(1.1f, PapyrusBookSettings.getSharedSettings().getFontScale(), 0.001f);
        assertEquals("Night", PapyrusBookSettings.getSharedSettings().getTheme());
        // the panel's preview shows its sample text, above the font scale row
        assertTrue(controller.mSettingsView.getPreviewView().getPage() != null);
        // The preview's bottom must not pass the font scale slider's top.
        assertTrue(rectInWindow(controller.mSettingsView.getPreviewView()).bottom <= rectInWindow(controller.mSettingsView.getFontScaleSlider()).top);
        // a tap on auto page turn turns it off and shows the auto sync buttons; the panel's buttons read and lie apart
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mSettingsView.getAutoPageTurnButton());
        // Auto page turn is on before this tap and off after it.
        assertTrue(!PapyrusBookSettings.getSharedSettings().isAutoPageTurn());
        assertWordedButtonsApart(controller.mSettingsView, controller.mSettingsView.getTitleLabel());

        // the curl turn effect (책장): the page stays shown, and a tap at the page's right turns to the next one
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mSettingsView.getTurnEffectMenu().getButtons().get(0));
        assertEquals("Curl", PapyrusBookSettings.getSharedSettings().getTurnEffect());
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mSettingsView.getCloseButton());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        PapyrusBookView bookView = controller.getBookView();
        // After the panel closes, page 0 must still be shown in the curl effect.
        assertTrue(bookView.getPageViewAtIndex(0).isShown());
        android.graphics.Rect page = rectInWindow(bookView);
        // Ten pixels inside the page's right edge, at its vertical middle, is where the tap turns
        // to the next page.
        tapAt(controller.getWindow().getDecorView(), page.right - 10, page.centerY());
        assertEquals(1, bookView.getCurrentPage());
        // After the turn, page 1 is shown and page 0 is not.
        assertTrue(bookView.getPageViewAtIndex(1).isShown() && !bookView.getPageViewAtIndex(0).isShown());
    }

    /**
     * Draws a section whose border is dashed with the dash-4 style and counts the black pixels
     * along its top side.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSectionWithASingleLengthDashedBorderIsDrawn() throws Exception {
        // A black border 2 wide in the dash-4 style around a short paragraph.
        writeBook("b22", "<sbml><section id=\"s1\" border-color=\"#000000\" border-width=\"2\" border-style=\"dash-4\">"
                + "<p>alpha beta</p></section></sbml>");
        BookViewController controller = openReader("b22");
        PapyrusPageContentView page = findViews(controller.getWindow().getDecorView(), PapyrusPageContentView.class,
                new ArrayList<PapyrusPageContentView>()).get(0);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(drawn));
        // The border's top side is drawn in 4px dashes with 4px gaps.
        int y = 0;
        while (y < page.getHeight() && drawn.getPixel(page.getWidth() / 2, y) != android.graphics.Color.BLACK) y++;
        int dark = 0;
        // Sixteen pixels from a quarter of the width: a pattern of 4 dark and 4 light repeats
        // every 8 pixels, so any 16 consecutive pixels hold exactly 8 dark ones, whatever the dash
        // phase.
        for (int x = page.getWidth() / 4; x < page.getWidth() / 4 + 16; x++) {
            // Only pixels of exactly opaque black count, so edges blended by antialiasing would
            // lower the count.
            if (drawn.getPixel(x, y) == android.graphics.Color.BLACK) dark++;
        }
        assertEquals(8, dark);
    }

    /**
     * A protected book whose fingerprint does not match this device fails to load until repaired,
     * and after repair it still gets no content key.
     */
    @Test
    public void protectedBookOpensOnlyOnItsDeviceAndGetsNoContentKey() throws Exception {
        File dir = new File(BaseKit.getPathForDocumentDirectory(), "Books/p1");
        dir.mkdirs();
        // The descriptor gains a p-code and a fingerprint of elsewhere, which this device does not
        // match.
        Files.write(new File(dir, "book.bon").toPath(),
                BOOK_BON.replace("type: \"book\",", "type: \"book\", p-code: \"P1\", fingerprint: \"elsewhere\",").getBytes("UTF-8"));
        Files.write(new File(dir, "a.sbml").toPath(), SBML.getBytes("UTF-8"));
        PapyrusBook book = new PapyrusBook("p1");
        // load refuses the book before repair.
        assertTrue(!book.load());

        book.repair();
        assertTrue(book.load());
        // The resource loader of the repaired book has no cipher key.
        assertEquals(null, ((PapyrusBookResourceLoader) book.getResourceLoader()).getCipherKey());
    }

    /**
     * Collects every view of the type at or under the given view, depth-first, the parent before
     * its children and children in index order, appending to the given list and returning it;
     * tests that index the result, such as buttons.get(0), depend on this order.
     */
    static <T> ArrayList<T> findViews(android.view.View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findViews(group.getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Lays out a node view and two page buttons, then checks that one button presents a section in
     * a popup and the other opens the marks list.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pageObjectsGetTheirRegisteredViewsAndFireTheirActions() throws Exception {
        // Page objects in the text: node n1, button b1 with the marks action, and button b2 that
        // presents section note in a popup; the note section starts its own page.
        writeBook("b10", "<sbml><section id=\"s1\"><p>one <node object=\"node\" id=\"n1\"/> two"
                + " <button object=\"button\" id=\"b1\" title=\"Go\" action=\"marks\"/> three <button object=\"button\" id=\"b2\""
                + " title=\"A note\" action=\"present\" target=\"popup\" section=\"note\"/></p></section>"
                + "<section id=\"note\" page-break-before=\"always\"><p>the note's text</p></section></sbml>");
        BookViewController controller = openReader("b10");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.view.View root = controller.getWindow().getDecorView();
        // Exactly one node view and two buttons, in document order, are found in the window.
        assertEquals(1, findViews(root, PapyrusNodeView.class, new ArrayList<PapyrusNodeView>()).size());
        ArrayList<PapyrusButton> buttons = findViews(root, PapyrusButton.class, new ArrayList<PapyrusButton>());
        assertEquals(2, buttons.size());

        // The second presents its section in a popup: a box whose title bar holds the given title over the section's
        // text; a tap on the title leaves it open, one outside the box closes it.
        net.jalsavo.bookapp.BookAppServerTest.tap(buttons.get(1));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        PapyrusSbmlPopupView popup = (PapyrusSbmlPopupView) controller.mPopupView;
        assertPopupBox(popup);
        assertEquals("A note", popup.getTitle());
        PapyrusSbmlView note = findViews(popup.getSbmlView(), PapyrusSbmlView.class, new ArrayList<PapyrusSbmlView>()).get(0);
        android.graphics.Rect box = rectInWindow(popup.mContentView), text = rectInWindow(note);
        // The note's text view has its section node, a height above zero, lies inside the box and
        // starts below the title bar.
        assertTrue(note.mSectionNode != null && text.height() > 0 && box.contains(text) && text.top >= rectInWindow(popup.mTitleBar).bottom);
        net.jalsavo.bookapp.BookAppServerTest.tap(popup.mTitleLabel);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A tap on the title bar's label keeps the same popup open.
        assertTrue(controller.mPopupView == popup);
        // Ten pixels below the box, the tap lands outside it and closes the popup.
        tapAt(root, box.centerX(), box.bottom + 10);
        assertTrue(controller.mPopupView == null);

        // The button's action opens the marks list.
        assertEquals(0.0f, controller.mMarksView.getAlpha(), 0.01f);
        buttons.get(0).buttonPressed(null);
        // Half a second of idling lets the marks view fade in to full opacity.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1.0f, controller.mMarksView.getAlpha(), 0.01f);
    }

    /**
     * Opens a book of each kind and checks the reader class chosen, the page it opens on, and the
     * layout of its title bar, audio bar, points and exam bars and toolbar.
     */
    @Test
    public void comicWebtoonStoryAndAudioBookReadersOpen() throws Exception {
        // the kind of book, named by its identifier's prefix, chooses the reader
        Class<?>[] readers = { net.jalsavo.bookapp.bookview.BookViewController.class, net.jalsavo.bookapp.bookview.ComicViewController.class,
                net.jalsavo.bookapp.bookview.WebtoonViewController.class,
                net.jalsavo.bookapp.bookview.StoryViewController.class,
                net.jalsavo.bookapp.bookview.AudioBookViewController.class };
        // Each prefix lines up with the reader class at the same index.
        String[] prefixes = { "BK", "CM", "WT", "ST", "AU" };
        for (int i = 0; i < readers.length; i++) {
            // Each book is saved with its place at section s2, which starts page 1.
            PapyrusBook book = writeBook(prefixes[i] + "_b11");
            savePlace(book, book.getImpl().getDocument().findSectionById("s2").getOffset());
            PapyrusBookViewController controller = openReader(prefixes[i] + "_b11");
            assertEquals(readers[i], controller.getClass());
            // A story always starts from its beginning; the others open at the saved place.
            int expected = (readers[i] == net.jalsavo.bookapp.bookview.StoryViewController.class) ? 0 : 1;
            assertEquals(prefixes[i], expected, controller.getBookView().getCurrentPage());
            // the theme the reader names colours its title (no colour would leave it unseen)
            assertTrue(prefixes[i], android.graphics.Color.alpha(controller.mTitleBar.getTitleLabel().getTextColor()) == 255);
            // the title takes the room between the bar's buttons, which each show a word; so do the toolbar's, whose
            // labels and page slider are wider than a button
            assertTrue(prefixes[i], controller.mTitleBar.getTitleLabel().getWidth() > controller.mTitleBar.getWidth() / 3);
            assertWordedButtonsApart(controller.mTitleBar, controller.mTitleBar.getTitleLabel());
            // only the audio-book reader has a rate view: the other readers' audio bars show no rate button
            assertEquals(prefixes[i], readers[i] == net.jalsavo.bookapp.bookview.AudioBookViewController.class,
                    controller.mAudioBar.getRateButton().getVisibility() == android.view.View.VISIBLE);
            // The points and exam bars are checked only when the reader has them.
            if (controller.mPointsBar != null) assertWordedButtonsApart(controller.mPointsBar, controller.mPointsBar.getTextLabel());
            if (controller.mExamBar != null) assertWordedButtonsApart(controller.mExamBar, controller.mExamBar.getTextLabel());
            // The toolbar is checked only once it has been laid out with some width.
            if (controller.mToolbar.getWidth() > 0) {
                assertWordedButtonsApart(controller.mToolbar, controller.mToolbar.getPageSlider(), controller.mToolbar.getPageNoLabel());
                // The slider and the title label must each exceed 88 pixels and the page number
                // label 44, so none is squeezed to the size of a button.
                assertTrue(prefixes[i], controller.mToolbar.getPageSlider().getWidth() > 88 && controller.mToolbar.getPageNoLabel().getWidth() > 44
                        && controller.mToolbar.getTitleLabel().getWidth() > 88);
            }
            // Each reader is left before the next kind is opened, so only one reader runs at a
            // time.
            leaveReaders();
        }
    }

    /**
     * Adds two audio marks, checks the audio bar covers no line of text, sets two playback rates
     * through the rate view, then opens the audio marks list and checks its rows.
     */
    @Test
    public void theAudioBookMarksListShowsARowPerAudioMark() throws Exception {
        writeBook("AU_b19");
        PapyrusAudioBookViewController controller = openReader("AU_b19");
        PapyrusBook book = controller.getBook();
        for (int i = 1; i <= 2; i++) {
            // Marks at 30 and 60 seconds into a 120-second recording, each with its own preview
            // and note.
            PapyrusAudioMark mark = new PapyrusAudioMark();
            mark.setMarkedTime(new java.util.Date());
            mark.setPreviewText("Episode " + i);
            mark.setTime(30000 * i);
            mark.setDuration(120000);
            mark.setNoteText("note " + i);
            book.addMark(mark);
        }
        // its audio bar, always shown, lies over no line of the page, the first among them
        android.graphics.Rect bar = rectInWindow(controller.mAudioBar), page = rectInWindow(controller.getBookView());
        // The range from 0 with length 1000 covers all of this short book's text on page 0; each
        // line's rectangle is moved into window coordinates by the page's offset before the
        // overlap test.
        for (net.jalsavo.papyrus.sbml.TextRect line : book.queryTextRectsForRange(new net.jalsavo.papyrus.basekit.Range(0, 1000), 0))
            assertTrue(!android.graphics.Rect.intersects(bar, new android.graphics.Rect(page.left + (int) line.x, page.top + (int) line.y,
                    page.left + (int) (line.x + line.width), page.top + (int) (line.y + line.height))));
        // with the toolbars hidden, then shown by a tap on the page, a tap on its rate button opens the rates, worded rows
        // apart, and a tap on one sets the player's rate; a tap on the page shows the toolbars again
        String[] rates = { "rate15Button", "rate20Button" };
        for (int i = 0; i < rates.length; i++) {
            // The toolbar is hidden on the first pass; the tap on the page at the end of the first
            // pass shows it for the second.
            assertEquals(i == 1, controller.isToolbarVisible());
            net.jalsavo.bookapp.BookAppServerTest.tap(controller.mAudioBar.getRateButton());
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            assertWordedButtonsApart(controller.mAudioRateView);
            // The rate buttons are found by tag: rate15Button gives 1.5 and rate20Button gives
            // 2.0.
            net.jalsavo.bookapp.BookAppServerTest.tap(controller.mAudioRateView.findViewWithTag(rates[i]));
            assertEquals(i == 0 ? 1.5f : 2.0f, controller.mAudioBar.getRate(), 0.001f);
            // The rate view is closed through its delegate call, not by a tap.
            controller.audioRateViewDidRequestToClose(controller.mAudioRateView);
            net.jalsavo.bookapp.BookAppServerTest.tap(controller.getBookView());
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        // a tap at the middle of the marks button opens the list
        net.jalsavo.bookapp.BookAppServerTest.tap(controller.mToolbar.getMarksButton());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // both rows lie whole in the list on the screen
        ArrayList<PapyrusAudioMarkTableViewCell> rows = findViews(controller.mAudioMarksView, PapyrusAudioMarkTableViewCell.class,
                new ArrayList<PapyrusAudioMarkTableViewCell>());
        // One row per audio mark, two in all.
        assertEquals(2, rows.size());
        assertWordedButtonsApart(controller.mAudioMarksView);
        for (PapyrusAudioMarkTableViewCell row : rows) {
            android.graphics.Rect shown = new android.graphics.Rect();
            // A visible rectangle as tall as the row means the row is not clipped by the list or
            // the screen.
            assertTrue(row.isShown() && row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());
        }
    }

    /**
     * Opens a web address through the app delegate while a reader is showing and checks that the
     * in-app browser activity is started.
     */
    @Test
    public void webLinksOpenTheInAppBrowser() throws Exception {
        writeBook("b12");
        BookViewController controller = openReader("b12");
        PapyrusAppDelegate app = (PapyrusAppDelegate) net.jalsavo.papyrus.basekit.BKAppDelegate.getSharedDelegate();
        app.openURL(android.net.Uri.parse("http://127.0.0.1/page.html"));
        // The browser is started from the reader activity, so its shadow holds the intent.
        android.content.Intent started = org.robolectric.Shadows.shadowOf(controller).getNextStartedActivity();
        assertEquals("net.jalsavo.bookapp.webview.WebViewController", started.getComponent().getClassName());
    }

    /**
     * Reads past the end of a preview book, agrees to buy, and waits for the message shown when
     * the store's item is sold by no catalog.
     */
    @Test
    public void previewBookAsksToPurchaseAtItsEnd() throws Exception {
        // the store (its loopback stand-in) knows the full book's item, which no catalog of the app sells
        File data = Files.createTempDirectory("store").toFile();
        Files.write(new File(data, "store.json").toPath(), "{\"items\":{\"pv\":{\"title\":\"Full\"}}}".getBytes("UTF-8"));
        // The store server reads its items from the temporary folder and its settings from the
        // app's Settings.json asset.
        papyrus.storeserver.StoreServer server = new papyrus.storeserver.StoreServer(data, new String(Files.readAllBytes(
                java.nio.file.Paths.get("src/main/assets/Settings.json")), "UTF-8")).start();
        papyrus.storeserver.StoreServer.trust();
        try {
            // This book is only written so the main screen is launched; the test reads the preview
            // book pv.
            writeBook("b13");
            File dir = new File(BaseKit.getPathForDocumentDirectory(), "Books/pv");
            dir.mkdirs();
            // The same book with type preview, under identifier pv, the item the store file knows.
            Files.write(new File(dir, "book.bon").toPath(), BOOK_BON.replace("type: \"book\"", "type: \"preview\"").getBytes("UTF-8"));
            Files.write(new File(dir, "a.sbml").toPath(), SBML.getBytes("UTF-8"));
            BookViewController controller = openReader("pv");

            // A location far past any page of this short book cannot be reached in a preview, so
            // the jump fails and asks to purchase.
            assertTrue(!controller.jumpToLocation(2147483646L, false));
            // Agreeing starts the purchase lookup on the main screen.
            pressLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
            // the main screen asks the store for the book's item, then looks for a catalog selling it
            java.util.function.Supplier<String> alert = () -> String.valueOf(org.robolectric.Shadows.shadowOf(
                    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The lookup answers asynchronously; the wait ends when the latest alert shows the
            // expected message.
            waitFor(() -> "요청한 정보를 찾을 수 없습니다.".equals(alert.get()));
            assertEquals("요청한 정보를 찾을 수 없습니다.", alert.get());
        } finally {
            // The store server is stopped even when the test fails.
            server.stop();
        }
    }

    /**
     * Clicks a button of the latest dialog, which must be an AlertDialog with that button, then
     * idles the main looper so work the click posts has run.
     */
    static void pressLatestDialogButton(int which) {
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        prompt.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts a timed exam from a button on its page, answers both questions, lets the time run out
     * and accepts scoring.
     */
    @Test
    public void anExamStartedFromItsPageIsScoredWhenItsTimeIsUp() throws Exception {
        // The exam gets a time limit of 1, and a Start button with the exam action is placed
        // inside question q1.
        PapyrusBook book = writeBook("b14", SBML.replace("<section exam=\"e1\" total-points=\"10\"",
                "<section exam=\"e1\" total-points=\"10\" limit-time=\"1\"").replace("<p>mu nu</p>",
                "<p>mu <button object=\"button\" id=\"go\" title=\"Start\" action=\"exam\" section=\"e1\"/> nu</p>"));
        long q1 = book.getImpl().getDocument().findSectionById("q1").getOffset();
        long q2 = book.getImpl().getDocument().findSectionById("q2").getOffset();
        // The saved place at q1 makes the reader open on the exam's page, where the Start button
        // is.
        savePlace(book, q1);
        BookViewController controller = openReader("b14");
        // From here on the reader's own book object is used, so the answers reach the exam the
        // reader runs.
        book = controller.getBook();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        ArrayList<PapyrusButton> buttons = findViews(controller.getWindow().getDecorView(), PapyrusButton.class, new ArrayList<PapyrusButton>());
        buttons.get(0).buttonPressed(null);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Agreeing to the prompt the Start button shows begins the exam.
        pressLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        // the reader answers the questions, then the time runs out
        book.addMark(inputMark("o1", q1, "q1", true, 4));
        book.addMark(inputMark("o2", q2, "q2", false, 6));
        // The test sleeps 1.1 seconds of real time and then idles the looper a second, so the
        // limit of 1 has passed.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals("시험 시간이 종료되었습니다. 채점을 하시겠습니까?", org.robolectric.Shadows.shadowOf(prompt).getMessage().toString());
        // Agreeing scores the exam: 4 points from q1, with q2 collected as wrong.
        pressLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        assertEquals(4, book.getExamScoreForIdentifier("e1").getTotalScore());
        ArrayList<PapyrusQuestionMark> wrong = book.getQuestionMarksForExamSection(book.getExamSectionForIdentifier("e1"));
        assertEquals(1, wrong.size());
        assertEquals("q2", wrong.get(0).getIdentifier());
    }

    /**
     * A timer of 1 with a label showing its time; once it has run out the label reads 0:00.
     */
    @Test
    public void aTimersLabelReadsNoTimeLeftOnceItRunsOut() throws Exception {
        writeBook("b23", "<sbml><p>wait <timer object=\"timer\" id=\"t1\" time=\"1\"/>"
                + " <label object=\"label\" id=\"l1\" owner=\"t1\" type=\"time\"/> done</p></sbml>");
        BookViewController controller = openReader("b23");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        PapyrusLabel label = findViews(controller.getWindow().getDecorView(), PapyrusLabel.class,
                new ArrayList<PapyrusLabel>()).get(0);
        // The test sleeps 1.5 seconds of real time and then idles the looper, past the timer's
        // length of 1.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("0:00", label.getText());
    }

    /**
     * A sprite with no frames, on page 1, is activated while its page shows and destroyed once the
     * reader has moved two pages on.
     */
    @Test
    public void aStillSpriteIsLeftWithItsPage() throws Exception {
        // The sprite goes into section s2, so it lies on page 1.
        writeBook("b22", SBML.replace("<p>eta theta iota</p>", "<p>eta <sprite object=\"sprite\" id=\"sp\" filename=\"bird.png\""
                + " default-color=\"#ff0000\"/> theta iota</p>"));
        BookViewController controller = openReader("b22");
        controller.setCurrentPage(1, false);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        PapyrusSpriteView sprite = findViews(controller.getWindow().getDecorView(), PapyrusSpriteView.class,
                new ArrayList<PapyrusSpriteView>()).get(0);
        assertTrue(sprite.activated());
        // the reader goes on two pages; the sprite without frames, never animated, is let go with its page
        controller.setCurrentPage(3, false);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(sprite.destroyed());
    }

    /**
     * A tap on the photo view of a zoom photo object maximizes it.
     */
    @Test
    public void aTapOnAZoomPhotoMaximizesIt() throws Exception {
        writeBook("b32", "<sbml><p>look <photozoom object=\"photozoom\" id=\"pz\" content-size=\"100,100\" default-color=\"#ff0000\"/> here</p></sbml>");
        BookViewController controller = openReader("b32");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        PapyrusPhotoZoomView photo = findViews(controller.getWindow().getDecorView(), PapyrusPhotoZoomView.class,
                new ArrayList<PapyrusPhotoZoomView>()).get(0);
        net.jalsavo.bookapp.BookAppServerTest.tap(photo.mPhotoView);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(photo.mPhotoMaximized);
    }

    /**
     * Records through a page button's recorder popup, saves the recording, and plays it back
     * through another button in the audio bar.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aRecordingMadeOnAPageIsSavedAndPlaysBack() throws Exception {
        // Two buttons: rec opens the recorder in a popup for r1.aac, and play plays the same file
        // name.
        PapyrusBook book = writeBook("b15", "<sbml><p>say <button object=\"button\" id=\"rec\" title=\"Rec\" action=\"record\""
                + " target=\"popup\" filename=\"r1.aac\"/> hear <button object=\"button\" id=\"play\" title=\"Play\" action=\"play\""
                + " filename=\"r1.aac\"/></p></sbml>");
        BookViewController controller = openReader("b15");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        ArrayList<PapyrusButton> buttons = findViews(controller.getWindow().getDecorView(), PapyrusButton.class, new ArrayList<PapyrusButton>());
        // The first button found is rec, the first in the text.
        net.jalsavo.bookapp.BookAppServerTest.tap(buttons.get(0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        PapyrusAudioRecorderView recorder = findViews(controller.getWindow().getDecorView(), PapyrusAudioRecorderView.class,
                new ArrayList<PapyrusAudioRecorderView>()).get(0);
        assertTrue(recorder.mAudioRecorder.isRecording());
        // its box holds the title bar, the icon, the timer, the count-down's place and the done button; a tap on the
        // timer, inside the box, leaves it open
        assertPopupBox(recorder);
        android.graphics.Rect box = rectInWindow(recorder.mContentView);
        assertTrue(box.contains(rectInWindow(recorder.mIconView)) && box.contains(rectInWindow(recorder.mTimerLabel))
                && box.contains(rectInWindow(recorder.mCountDownView)));
        // A tap on the timer label falls inside the box, so the same recorder stays open and goes
        // on recording.
        net.jalsavo.bookapp.BookAppServerTest.tap(recorder.mTimerLabel);
        assertTrue(controller.mPopupView == recorder && recorder.mAudioRecorder.isRecording());

        // what the microphone wrote (the emulated recorder writes nothing)
        String recording = book.getDataPathWithName("r1.aac", "Records");
        // The test writes the file the recorder is expected to produce, the data path with .tmp
        // added.
        Files.write(new File(recording + ".tmp").toPath(), new byte[] { 1, 2, 3 });
        // Dropping the last four characters, the .aac of a path ending in the given name, leaves
        // the base to which .m4a is added after saving.
        recording = recording.substring(0, recording.length() - 4);
        // The done button saves the recording and shows the saved message.
        net.jalsavo.bookapp.BookAppServerTest.tap(recorder.mDoneButton);
        android.app.AlertDialog saved = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals("녹음 파일을 저장하였습니다.", org.robolectric.Shadows.shadowOf(saved).getMessage().toString());
        assertTrue(new File(recording + ".m4a").exists());

        // The emulated player is told the saved file lasts 3000 ms, so playback has a duration to
        // report.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(recording + ".m4a"),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // The second button plays the saved recording in the reader's audio bar.
        buttons.get(1).buttonPressed(null);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(controller.mAudioBar.isPlaying());
        assertEquals(3000, controller.mAudioBar.getAudioPlayer().getDuration());
        // the bar, shown over the page's top, is one row of 44dp whose time slider spans most of it
        assertEquals(44, controller.mAudioBar.getHeight());
        assertTrue(controller.mAudioBar.getTimeSlider().getWidth() > controller.mAudioBar.getWidth() / 2);
        assertWordedButtonsApart(controller.mAudioBar);
        // this reader has no rate view: its bar shows no rate button
        assertTrue(!controller.mAudioBar.getRateButton().isShown());
    }

    /**
     * The popup's box lies whole on the screen, its title bar at its top holding the title and the close button, and
     * its shown buttons carry words and lie apart.
     */
    static void assertPopupBox(PapyrusBookPopupView popup) {
        android.graphics.Rect box = rectInWindow(popup.mContentView), bar = rectInWindow(popup.mTitleBar);
        assertTrue(box.width() > 0 && rectInWindow(popup).contains(box));
        assertTrue(box.contains(bar) && bar.top == box.top);
        assertTrue(bar.contains(rectInWindow(popup.mTitleLabel)) && bar.contains(rectInWindow(popup.mCloseButton)));
        assertWordedButtonsApart(popup.mContentView, popup.mTitleLabel);
    }

    /** A tap at a point of the screen, outside any popup box. */
    static void tapAt(android.view.View root, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Plays a page's audio in a popup player, pauses, skips, seeks and shows the script, closes it
     * while playing, and opens a second player for a file the book lacks.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPagesPopupPlayerPlaysPausesSeeksAndShowsItsScript() throws Exception {
        // Button pa plays a.mp3 in a popup with section sc as its script; button pm names
        // gone.mp3, which is never written.
        writeBook("b21", "<sbml><section id=\"s1\"><p>listen <button object=\"button\" id=\"pa\" title=\"Play\" action=\"play\""
                + " target=\"popup\" filename=\"a.mp3\" script=\"sc\"/> none <button object=\"button\" id=\"pm\" title=\"Gone\""
                + " action=\"play\" target=\"popup\" filename=\"gone.mp3\"/></p></section>"
                + "<section id=\"sc\" page-break-before=\"always\"><p>the script text</p></section></sbml>");
        File audio = new File(BaseKit.getPathForDocumentDirectory(), "Books/b21/Audios/a.mp3");
        audio.getParentFile().mkdirs();
        // Three bytes are enough: the emulated player takes the file's 60-second length from the
        // media info added next.
        Files.write(audio.toPath(), new byte[] { 1, 2, 3 });
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(audio.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        BookViewController controller = openReader("b21");
        android.view.View root = controller.getWindow().getDecorView();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        ArrayList<PapyrusButton> buttons = findViews(root, PapyrusButton.class, new ArrayList<PapyrusButton>());
        net.jalsavo.bookapp.BookAppServerTest.tap(buttons.get(0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        PapyrusAudioPlayerView player = (PapyrusAudioPlayerView) controller.mPopupView;
        assertPopupBox(player);
        // The player's controls lie inside the popup's box.
        assertTrue(rectInWindow(player.mContentView).contains(rectInWindow(player.mPlayerView)));
        assertTrue(player.mAudioPlayer.isPlaying());
        // pause, five seconds on, a tap at the slider's middle seeks to the middle, play again
        net.jalsavo.bookapp.BookAppServerTest.tap(player.mPauseButton);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!player.mAudioPlayer.isPlaying());
        long at = player.mAudioPlayer.getCurrentTime();
        net.jalsavo.bookapp.BookAppServerTest.tap(player.mFastForwardButton);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The fast-forward button moves the paused position on by exactly 5000 ms.
        assertEquals(at + 5000, player.mAudioPlayer.getCurrentTime());
        net.jalsavo.bookapp.BookAppServerTest.tap(player.mTimeSlider);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The tap lands at the slider's middle, half of the 60-second length, so the position is
        // about 30000, within 3000.
        assertEquals(30000, player.mAudioPlayer.getCurrentTime(), 3000);
        net.jalsavo.bookapp.BookAppServerTest.tap(player.mPlayButton);
        assertTrue(player.mAudioPlayer.isPlaying());

        // 내용 보기 shows the script section over the box above the player; its close button hides it again
        net.jalsavo.bookapp.BookAppServerTest.tap(player.mScriptButton);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The script view is shown inside the popup's box.
        assertTrue(player.mScriptView.isShown() && rectInWindow(player.mContentView).contains(rectInWindow(player.mScriptView)));
        PapyrusSbmlView script = findViews(player.mScriptView, PapyrusSbmlView.class, new ArrayList<PapyrusSbmlView>()).get(0);
        // The script's text view has its section node and a height, and lies inside the script
        // view.
        assertTrue(script.mSectionNode != null && script.getHeight() > 0 && rectInWindow(player.mScriptView).contains(rectInWindow(script)));
        net.jalsavo.bookapp.BookAppServerTest.tap(player.mCloseScriptButton);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!player.mScriptView.isShown());

        // a tap outside the box, while playing, asks first; closing stops the player
        tapAt(root, 5, 5);
        pressLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Closing removes the popup and stops its player.
        assertTrue(controller.mPopupView == null && !player.mAudioPlayer.isPlaying());

        // a file the book lacks opens the popup with nothing to play
        net.jalsavo.bookapp.BookAppServerTest.tap(buttons.get(1));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A new popup replaces the closed one, so mPopupView is the new player.
        assertTrue(!((PapyrusAudioPlayerView) controller.mPopupView).mAudioPlayer.isPlaying());
    }

    /**
     * A page button with the video media plays the book's clip in the reader's video bar.
     */
    @Test
    public void aPageButtonPlaysTheBooksVideoInTheVideoBar() throws Exception {
        writeBook("b16", "<sbml><p>watch <button object=\"button\" id=\"v\" title=\"Play\" action=\"play\""
                + " media=\"video\" filename=\"clip.mp4\"/></p></sbml>");
        File videos = new File(BaseKit.getPathForDocumentDirectory(), "Books/b16/Videos");
        videos.mkdirs();
        // Four bytes stand in no media format the test relies on; the player is told it is
        // prepared below.
        Files.write(new File(videos, "clip.mp4").toPath(), new byte[] { 0, 0, 0, 24 });
        BookViewController controller = openReader("b16");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        findViews(controller.getWindow().getDecorView(), PapyrusButton.class, new ArrayList<PapyrusButton>()).get(0).buttonPressed(null);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

        net.jalsavo.papyrus.basekit.BKVideoView video = controller.mVideoBar.getVideoView();
        // The video view's URL path is the clip's file path under the book's Videos folder.
        assertEquals(new File(videos, "clip.mp4").getPath(), video.getUrl().getPath());
        // the device's player has loaded the video
        android.widget.VideoView player = findViews(video, android.widget.VideoView.class, new ArrayList<android.widget.VideoView>()).get(0);
        // The emulated video view never prepares on its own, so its prepared listener is called
        // with a new MediaPlayer.
        org.robolectric.Shadows.shadowOf(player).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(video.isPlaying());
        // A fully opaque video bar means it is shown.
        assertEquals(1.0f, controller.mVideoBar.getAlpha(), 0.01f);
        // it plays in the bar's video area, shown whole on the screen above the bar's controls and taller than them
        PapyrusBookViewVideoBar bar = controller.mVideoBar;
        android.graphics.Rect shown = rectInWindow(video), controls = rectInWindow(bar.getControlBar());
        assertTrue(video.isShown() && rectInWindow(controller.getWindow().getDecorView()).contains(shown)
                && shown.bottom <= controls.top && shown.height() > 3 * controls.height());
        assertWordedButtonsApart(bar);
    }

    /**
     * Presents the share view three times and taps one of its buttons each time, then checks the
     * intents for mail and for the registered app, and the message for an app that is not
     * installed.
     */
    @Test
    public void sharingHandsThePassageToMailOrTheChosenApp() throws Exception {
        writeBook("b17");
        BookViewController controller = openReader("b17");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the device's network has a name, as a phone's has
        org.robolectric.util.ReflectionHelpers.setField(((android.net.ConnectivityManager) app.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "MOBILE");
        android.content.ComponentName twitter = new android.content.ComponentName("com.twitter.android", "com.twitter.android.Main");
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        // The activity is registered with a launcher intent filter, so the package manager finds
        // the app installed.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, launcher);
        // The tags of the three share buttons; each has a matching circle tag, found by replacing
        // Button with Circle, so emailButton pairs with emailCircle.
        String[] buttons = { "emailButton", "twitterButton", "kakaoStoryButton" };
        for (String button : buttons) {
            // Each pass presents the share view again, since a tap on a share button leaves it.
            controller.bookViewDidRequestToPresentShareViewWithText(controller.getBookView(), "alpha beta");
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // the share view veils the whole screen; each button sits on its circle
            assertEquals(controller.mShareView.getHeight(), controller.mShareView.mContentView.getHeight());
            android.view.View shareButton = controller.mShareView.findViewWithTag(button);
            android.graphics.Rect circle = rectInWindow(controller.mShareView.findViewWithTag(button.replace("Button", "Circle")));
            // The button's centre must lie inside its circle.
            assertTrue(button, circle.contains(rectInWindow(shareButton).centerX(), rectInWindow(shareButton).centerY()));
            net.jalsavo.bookapp.BookAppServerTest.tap(shareButton);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        // the latest started comes first
        android.content.Intent tweet = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(twitter, tweet.getComponent());
        // The registered app gets the passage as plain text.
        assertEquals("alpha beta", tweet.getStringExtra(android.content.Intent.EXTRA_TEXT));
        android.content.Intent mail = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        // The mail's text only has to contain the passage: more may surround it.
        assertTrue(mail.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString().contains("alpha beta"));
        // KakaoStory is not installed here
        assertEquals("카카오스토리 앱이 설치되어 있지 않습니다.", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Writes a review through the title bar's review button and checks that a reopened book reads
     * it back.
     */
    @Test
    public void theReviewButtonKeepsTheBooksReview() throws Exception {
        writeBook("b18");
        BookViewController controller = openReader("b18");
        PapyrusBook book = controller.getBook();
        net.jalsavo.papyrus.basekit.BKButton review = controller.mTitleBar.getReviewButton();
        // The down and up go straight to the button's onTouchEvent at 1, 1, not through the
        // window.
        review.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        review.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's first text field takes the review text.
        findViews(prompt.getWindow().getDecorView(), android.widget.EditText.class, new ArrayList<android.widget.EditText>()).get(0).setText("A quiet book");
        pressLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        // Synchronizing stores the review so the fresh book object below reads it from disk.
        book.synchronize();
        PapyrusBook reopened = new PapyrusBook("b18");
        assertTrue(reopened.load());
        reopened.ensureReviewValid();
        assertEquals("A quiet book", reopened.getReview().getText());
    }

    /**
     * Declares a regular and an italic font face for one family in the descriptor and checks that
     * the book picks each by style.
     */
    @Test
    public void anItalicTextGetsTheBooksItalicFontFace() throws Exception {
        File dir = new File(BaseKit.getPathForDocumentDirectory(), "Books/b30");
        dir.mkdirs();
        // The fonts list is inserted before " type:", whose leading space matches the key only at
        // the top level of the descriptor.
        Files.write(new File(dir, "book.bon").toPath(), BOOK_BON.replace(" type:", " fonts: [ { font-family: \"Face\", src: \"a.ttf\" },"
                + " { font-family: \"Face\", font-style: \"italic\", src: \"i.ttf\" } ], type:").getBytes("UTF-8"));
        Files.write(new File(dir, "a.sbml").toPath(), SBML.getBytes("UTF-8"));
        PapyrusBook book = new PapyrusBook("b30");
        assertTrue(book.load());
        // Asking for the italic style of the family gives i.ttf; style 0 gives the regular a.ttf.
        assertEquals("i.ttf", book.getCustomFontFaceWithFontFamily("Face", net.jalsavo.papyrus.sbml.Font.WEIGHT_NORMAL, net.jalsavo.papyrus.sbml.Font.STYLE_ITALIC).src);
        assertEquals("a.ttf", book.getCustomFontFaceWithFontFamily("Face", net.jalsavo.papyrus.sbml.Font.WEIGHT_NORMAL, 0).src);
    }

    /**
     * A mini map object's place mark takes the object's title.
     */
    @Test
    public void aMiniMapsPlaceMarkTakesItsTitle() throws Exception {
        writeBook("b31", "<sbml><p>here <minimap object=\"minimap\" id=\"m\" title=\"City Hall\"/> we are</p></sbml>");
        BookViewController controller = openReader("b31");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        PapyrusMiniMapView map = findViews(controller.getWindow().getDecorView(), PapyrusMiniMapView.class, new ArrayList<PapyrusMiniMapView>()).get(0);
        assertEquals("City Hall", map.mMapView.getPlaceMark().title);
    }

    /**
     * Crops a half red, half blue image to its right half and checks that the crop keeps only the
     * blue pixels.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void anImageCroppedToAFrameKeepsThatFramesPixels() {
        android.graphics.Bitmap source = android.graphics.Bitmap.createBitmap(4, 2, android.graphics.Bitmap.Config.ARGB_8888);
        // With no density the bitmap is not scaled when drawn, so the crop's pixel size matches
        // the frame.
        source.setDensity(android.graphics.Bitmap.DENSITY_NONE);
        source.eraseColor(android.graphics.Color.RED);
        // Columns 2 and 3 of both rows turn blue; columns 0 and 1 stay red.
        for (int x = 2; x < 4; x++) {
            source.setPixel(x, 0, android.graphics.Color.BLUE);
            source.setPixel(x, 1, android.graphics.Color.BLUE);
        }
        PapyrusImage image = new PapyrusImage(new android.graphics.drawable.BitmapDrawable(BaseKit.getResources(), source), 1.0f);
        // The frame starts at x 2 and is 2 by 2, the blue right half.
        android.graphics.Bitmap cropped = ((android.graphics.drawable.BitmapDrawable) image.getCroppedImage(
                new net.jalsavo.papyrus.sbml.Rect(2, 0, 2, 2)).getDrawable()).getBitmap();
        // The crop is 2 pixels wide, and its corners are blue, so no red from the left half is
        // kept.
        assertEquals(2, cropped.getWidth());
        assertEquals(android.graphics.Color.BLUE, cropped.getPixel(0, 0));
        assertEquals(android.graphics.Color.BLUE, cropped.getPixel(1, 1));
    }
}
