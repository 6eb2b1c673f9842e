/*
 * Runs the e-book tab against a local GatewayServer whose data is TestGateway.DATA patched to turn
 * on e-book service, give the member an e-book id, and add a category tree and two e-books. setUp
 * also stores the member's certified e-book library in the local database, so the screens find it
 * before any request. Each test builds an activity and then follows the intent it started, read
 * from the shadow, into the next screen. It waits on the gateway's answers with
 * TestGateway.waitFor and reads the gateway's data back to check loans and returns.
 */
package eco.app.libropia.v2.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.category.EBookCategoryActivity;
import eco.app.libropia.v2.ebook.list.EBookListActivity;
import eco.app.libropia.v2.ebook.search.EBookSearchActivity;
import eco.app.libropia.v2.ebook.search.model.EBookSearchVO;
import eco.app.libropia.v2.ebook.category.model.EBookCategoryVO;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.MyLibMainActivity;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The e-book tab against the gateway's e-book platform: the library's lists, its categories and a category's books. */
@RunWith(RobolectricTestRunner.class)
public class EBookMainActivityTest {

    /**
     * The server the current test talks to. One test replaces it part way, and tearDown stops
     * whichever one the field holds at that point.
     */
    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each replace needs its exact substring in TestGateway.DATA; a missing one silently
        // changes nothing. Category 100 has children 110 and 120. E1 is in 110 on the "new" shelf
        // and E2 is in 120 on the "best" shelf.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsEbookServiceYn\":\"Y\"")
                .replace("\"base\":\"Y\"}", "\"base\":\"Y\",\"ebookId\":\"ebookreader\"}")
                .replace("\"notice\":", "\"ebookCategories\":[{\"id\":\"100\",\"title\":\"문학\"},{\"id\":\"110\",\"title\":\"소설\",\"parent\":\"100\"},"
                        + "{\"id\":\"120\",\"title\":\"시\",\"parent\":\"100\"}],"
                        + "\"ebooks\":[{\"id\":\"E1\",\"libCode\":\"111042\",\"title\":\"바다의 노래\",\"author\":\"박파도\",\"category\":\"110\","
                        + "\"shelf\":\"new\"},{\"id\":\"E2\",\"libCode\":\"111042\",\"title\":\"산의 시\",\"category\":\"120\",\"shelf\":\"best\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        // The selected e-book library code matches the code in the sync data and on both gateway
        // e-books.
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.ebook_user_selected_lib_code), "111042");
        // the member's e-book library where the member is certified, as the start's sync stores it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stored library is certified and carries e-book credentials that match the ebookId
        // given to the member on the gateway.
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setIsEbookServiceYn("Y");
        lib.setCertifyYn("Y");
        lib.setEbookUserId("ebookreader");
        lib.setEbookUserPw("ebookpw");
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        // setSyncData takes an Activity as well as the list, so a bare activity is built only for
        // this call.
        new LibManageListDBHelper(activity).setSyncData(activity, list);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void homeListsNewBooksAndACategoryOpensItsBooks() throws Exception {
        // The activity is also given window focus after setup, as it would have on a device.
        Activity main = Robolectric.buildActivity(EBookMainActivity.class).setup().windowFocusChanged(true).get();
        ListView newBooks = main.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> newBooks.getAdapter() != null && newBooks.getAdapter().getCount() > 0);
        // Only E1 is on the "new" shelf, so the list holds one row. E2, on "best", appears instead
        // in the shelf's first image slot.
        assertEquals(1, newBooks.getAdapter().getCount());
        assertEquals("바다의 노래", ((EbookInfoVO) newBooks.getAdapter().getItem(0)).getTitle());
        // the shelf shows the best e-book in its first slot, and the list below it has room on the screen
        assertEquals("산의 시", ((ViewGroup) main.findViewById(AppResources.id.layoutImages)).getChildAt(0).getContentDescription());
        assertTrue(newBooks.getHeight() > 0);

        main.findViewById(AppResources.id.btnCategory).performClick();
        // getNextStartedActivity consumes the intent the button started. Building the category
        // screen from it passes on its extras.
        Intent categoryIntent = shadowOf(main).getNextStartedActivity();
        Activity category = Robolectric.buildActivity(EBookCategoryActivity.class, categoryIntent).setup().get();
        ListView categories = category.findViewById(AppResources.id.listBook);
        // At first only the top category 100 is listed. Expanding it gives three rows: 100, then
        // 110 and 120, with 110 at index 1.
        TestGateway.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 1);
        // the top category opens its sub categories beneath it; a sub category opens its books
        shadowOf(categories).performItemClick(0);
        TestGateway.waitFor(() -> categories.getAdapter().getCount() == 3);
        assertEquals("소설", ((EBookCategoryVO) categories.getAdapter().getItem(1)).getTitle());
        shadowOf(categories).performItemClick(1);

        Intent listIntent = shadowOf(category).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(EBookListActivity.class, listIntent).setup().get();
        ListView books = list.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        // E1 is the e-book filed under category 110.
        assertEquals("바다의 노래", ((EbookInfoVO) books.getAdapter().getItem(0)).getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newEBookIsLentListedInMyLibraryAndReturned() throws Exception {
        Activity main = Robolectric.buildActivity(EBookMainActivity.class).setup().windowFocusChanged(true).get();
        ListView newBooks = main.findViewById(AppResources.id.listBook);
        // This waits for laid-out child rows and not just adapter items, because the tap below
        // goes to a row that is on screen.
        TestGateway.waitFor(() -> newBooks.getAdapter() != null && newBooks.getChildCount() > 0);
        // the list's row shows whole below the shelf, and a tap on it opens the book
        TestGateway.tap(newBooks.getChildAt(0));
        Activity detail = Robolectric.buildActivity(EBookDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestGateway.waitFor(() -> ((TextView) detail.findViewById(AppResources.id.textBookTitle)).getText().length() > 0);

        // the screen takes the tap on the loan button (scrolled to) once it has also loaded the book's comments and likes
        View loanButton = detail.findViewById(AppResources.id.btnEbookLoan);
        // The tap is repeated inside the wait. Taps before the screen has finished loading raise
        // no dialog, and the loop ends at the first tap that does.
        TestGateway.waitFor(() -> {
            TestGateway.tap(loanButton);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // The loan question is confirmed first, and only then is the success message awaited; the
        // loan record exists by then.
        TestGateway.confirm(TestGateway.waitForDialog("바다의 노래 전자책을 대출 하시겠습니까?"));
        TestGateway.waitForDialog("대출 처리되었습니다.");
        // The first gateway e-book loan records the member's user id and the e-book E1.
        JsonObject loan = gateway.data().getAsJsonArray("ebookLoans").get(0).getAsJsonObject();
        assertEquals("reader@libropia.test", loan.get("userId").getAsString());
        assertEquals("E1", loan.get("id").getAsString());

        // my library opens on its e-book shelf, which holds the loan (on a device with its storage mounted)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh my-library screen reads the member's loans from the gateway.
        Activity myLib = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        GridView shelf = myLib.findViewById(AppResources.id.gridContent);
        TestGateway.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0);
        assertEquals("바다의 노래", ((MyLibEbookVO) shelf.getAdapter().getItem(0)).getTitle());

        // a long press on the cover returns it
        shelf.getAdapter().getView(0, null, shelf).findViewById(AppResources.id.imageBook).performLongClick();
        TestGateway.confirm(TestGateway.waitForDialog("바다의 노래 전자책을 반납 하시겠습니까?"));
        // The return counts as done only when the gateway's e-book loan list is empty.
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("ebookLoans").isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedEBookOpensAtItsFirstPageUnlessItsLicenceIsRefused() throws Exception {
        // the member's loans of the e-book and of a YES24 one (MoaDRM, as ECO_MOA), whose files the platform serves
        File dir = Files.createTempDirectory("gateway").toFile();
        // The setUp server's data is rewritten here. Loans L1 (for E1) and L3 (for E3) are put
        // before the e-books, and E3 is added with comcode YES24. The result is saved as
        // gateway.json in a temporary directory.
        Files.write(new File(dir, "gateway.json").toPath(), gateway.data().toString().replace("\"ebooks\":[", "\"ebookLoans\":["
                + "{\"lentKey\":\"L1\",\"userId\":\"reader@libropia.test\",\"libCode\":\"111042\",\"id\":\"E1\"},"
                + "{\"lentKey\":\"L3\",\"userId\":\"reader@libropia.test\",\"libCode\":\"111042\",\"id\":\"E3\"}],"
                + "\"ebooks\":[{\"id\":\"E3\",\"libCode\":\"111042\",\"title\":\"잠긴 책\",\"comcode\":\"YES24\"},").getBytes(StandardCharsets.UTF_8));
        new File(dir, "ebooks").mkdirs();
        // A minimal EPUB. The container points to OEBPS/content.opf, whose manifest lists c2
        // before c1 while its spine puts c1 first. Only c1.xhtml is packed into the file.
        String[][] entries = {{"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"css\" href=\"style.css\"/>"
                + "<item id=\"c2\" href=\"text/c2.xhtml\"/><item id=\"c1\" href=\"text/c1.xhtml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                {"OEBPS/text/c1.xhtml", "<html><body>1</body></html>"}};
        // E1 and E3 get identical files named by their ids under ebooks/.
        for (String id : new String[] {"E1", "E3"}) {
            try (ZipOutputStream epub = new ZipOutputStream(new FileOutputStream(new File(dir, "ebooks/" + id + ".epub")))) {
                for (String[] entry : entries) {
                    epub.putNextEntry(new ZipEntry(entry[0]));
                    epub.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        gateway.stop();
        // The setUp server is stopped and a new one is started on the temporary directory. The
        // field is reassigned, so tearDown stops the new server.
        gateway = new GatewayServer(dir).start();

        // my library's e-book shelf: the first tap on a cover downloads the book, the next opens it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity myLib = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        GridView shelf = myLib.findViewById(AppResources.id.gridContent);
        // (the grid fills its last row with an empty cell)
        TestGateway.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() > 2 && shelf.getChildCount() > 2);
        // the empty cell is as high as the books' cells, so no cell lies over a cover or its title
        TestGateway.assertCellsApart(shelf);
        TestGateway.assertShown(shelf.getChildAt(0).findViewById(AppResources.id.textTitle));
        assertEquals("바다의 노래", ((TextView) shelf.getChildAt(0).findViewById(AppResources.id.textTitle)).getText().toString());
        // The loop runs over shelf cells 0 and 1. Each book is downloaded, then tapped again to
        // open.
        for (int i = 0; i < 2; i++) {
            // Copies the loop index into an effectively final variable for the lambda below.
            int book = i;
            TestGateway.tap(shelf.getChildAt(book).findViewById(AppResources.id.imageBook));
            TestGateway.confirm(TestGateway.waitForDialog("다운로드 받으시겠습니까?"));
            TestGateway.confirm(TestGateway.waitForDialog("다운로드 되었습니다."));
            // the shelf's reload marks the book off the main thread and ignores taps until it has finished
            TestGateway.waitFor(() -> ((MyLibEbookVO) shelf.getAdapter().getItem(book)).isDownloaded()
                    && myLib.findViewById(AppResources.id.layoutProgress).getVisibility() == View.GONE);
            TestGateway.tap(shelf.getChildAt(book).findViewById(AppResources.id.imageBook));

            // The branch goes by the item's comcode, not by its index, so the test holds whichever
            // cell the YES24 copy takes.
            if ("YES24".equals(((MyLibEbookVO) shelf.getAdapter().getItem(book)).getComcode())) {
                // no licence was ever fetched: MoaDRM refuses it and the book stays closed
                TestGateway.waitForDialog("전자책을 열 수 없습니다.");
                // A refused licence starts no activity.
                assertNull(shadowOf(myLib).getNextStartedActivity());
            } else {
                Intent open = shadowOf(myLib).getNextStartedActivity();
                assertEquals(EpubViewer.class.getName(), open.getComponent().getClassName());
                Activity viewer = Robolectric.buildActivity(EpubViewer.class, open).setup().get();
                // The viewer's WebView is the first child of its content root.
                WebView page = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
                // The first page loaded is c1, the first spine item, even though c2 comes before
                // it in the manifest.
                assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/OEBPS/text/c1.xhtml"));
            }
        }
    }

    @Test
    public void slideButtonOpensTheLibraryListWholeFromTheLeft() throws Exception {
        Activity main = Robolectric.buildActivity(EBookMainActivity.class).setup().windowFocusChanged(true).get();
        View layer = main.findViewById(AppResources.id.slidingLayer);
        View slide = main.findViewById(AppResources.id.btnSlide);
        int[] at = new int[2];
        // closed, the list lies wholly off the screen's left edge and covers none of the page
        layer.getLocationInWindow(at);
        // Closed, the layer's left edge sits at minus its width, so its right edge meets the
        // screen's left edge.
        assertEquals(-layer.getWidth(), at[0]);

        // a tap on the slide button, which carries its word, brings the list in from the left edge
        assertEquals("도서관", TestGateway.wordOn(slide));
        TestGateway.tap(slide);
        // The main looper is advanced by one second so the slide animation finishes before the
        // position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layer.getLocationInWindow(at);
        // Open, the layer's left edge is at the window's left edge.
        assertEquals(0, at[0]);
    }

    @Test
    public void searchFindsTheEBookByItsAuthor() throws Exception {
        Activity main = Robolectric.buildActivity(EBookMainActivity.class).setup().windowFocusChanged(true).get();
        ListView newBooks = main.findViewById(AppResources.id.listBook);
        // The search waits until the home has loaded its first list.
        TestGateway.waitFor(() -> newBooks.getAdapter() != null && newBooks.getAdapter().getCount() > 0);
        ((TextView) main.findViewById(AppResources.id.editSearch)).setText("박파도");
        main.findViewById(AppResources.id.btnSearch).performClick();

        Activity search = Robolectric.buildActivity(EBookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView found = search.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        // Exactly one hit, so the search matched by author and found no other book.
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("바다의 노래", ((EBookSearchVO) found.getAdapter().getItem(0)).getTitle());
    }
}
