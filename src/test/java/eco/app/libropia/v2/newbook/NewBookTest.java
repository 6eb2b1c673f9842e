/*
 * Tests the new-book screens under Robolectric against a local gateway built from the shared test
 * data, with the member's id stored before each test and the gateway stopped after it. Each test
 * builds its first screen directly, taps through it, and builds the next activity from the intent
 * the previous screen started. Checks read both the laid-out views and the gateway's stored data.
 * The author-search test swaps the gateway for one whose data adds a second new book, and the
 * detail test also checks where the book's fields fall on the first screen.
 */
package eco.app.libropia.v2.newbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.detail.NewBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.newbook.list.NewBookListActivity;
import eco.app.libropia.v2.newbook.model.NewBookListVO;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The new-book tab against the gateway: periods, the period's list, a book's detail and its favourite. */
@RunWith(RobolectricTestRunner.class)
public class NewBookTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA);
        LibropiaUtil.setUserId(app, "reader@libropia.test");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void periodOpensItsListAndABooksDetail() throws Exception {
        Activity main = Robolectric.buildActivity(NewBookMainActivity.class).setup().get();
        ViewGroup books = main.findViewById(AppResources.id.layoutBookInfo);
        TestGateway.waitFor(() -> books.getChildCount() > 0);
        // The first row of layoutBookInfo holds a cell whose child 0 is the count text and whose
        // child 1 nests the view tapped below. The expected count of one matches the single new
        // book in the shared data.
        ViewGroup cell = (ViewGroup) ((ViewGroup) books.getChildAt(0)).getChildAt(0);
        assertEquals("총 : 1 건", ((TextView) cell.getChildAt(0)).getText().toString());
        ((ViewGroup) ((ViewGroup) cell.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();

        Intent period = shadowOf(main).getNextStartedActivity();
        // Checking the target class first makes a wrong intent fail here with a clear message
        // instead of inside buildActivity.
        assertEquals(NewBookListActivity.class.getName(), period.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(NewBookListActivity.class, period).setup().get();
        ListView listBook = list.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        // performItemClick goes through the list's item-click listener, so the detail intent is
        // the one the app builds for position 0.
        shadowOf(listBook).performItemClick(0);

        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("9788900000011", detail.getStringExtra("bookIsbn"));
        Activity book = Robolectric.buildActivity(NewBookDetailActivity.class, detail).setup().get();
        TextView title = book.findViewById(AppResources.id.textBookTitle);
        TestGateway.waitFor(() -> title.getText().length() > 0);
        assertEquals("도서관의 하루", title.getText().toString());
    }

    @Test
    public void searchByAuthorFindsOnlyTheAuthorsBooks() throws Exception {
        // The setUp gateway is stopped so a new one with extra data can be started. Because the
        // field is reassigned, tearDown then stops the new one. The added book, 9788900000028, has
        // 김서가 in its title but a different author, so it matches a title search but not an author
        // search.
        gateway.stop();
        // a second new book that names the author in its title
        gateway = TestGateway.start(TestGateway.DATA.replace("\"newTo\":\"20241231\"}]", "\"newTo\":\"20241231\"},"
                + "{\"isbn\":\"9788900000028\",\"title\":\"김서가 읽기\",\"author\":\"박평론\",\"newFrom\":\"20241201\",\"newTo\":\"20241231\"}]"));
        Activity main = Robolectric.buildActivity(NewBookMainActivity.class).setup().get();
        ViewGroup books = main.findViewById(AppResources.id.layoutBookInfo);
        TestGateway.waitFor(() -> books.getChildCount() > 0);
        main.findViewById(AppResources.id.btnOption).performClick();
        ViewGroup options = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(AppResources.id.tracks);
        // Picks the third entry of the option popup before searching.
        options.getChildAt(2).performClick();
        ((TextView) main.findViewById(AppResources.id.editSearch)).setText("김서가");
        main.findViewById(AppResources.id.btnSearch).performClick();

        Intent search = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(NewBookListActivity.class, search).setup().get();
        ListView listBook = list.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        // Exactly one result: if the title match 9788900000028 were also listed, the count would
        // be 2.
        assertEquals(1, listBook.getAdapter().getCount());
        assertEquals("9788900000011", ((NewBookListVO) listBook.getAdapter().getItem(0)).getBookIsbn());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouriteOnTheDetailReachesTheGateway() throws Exception {
        Intent detail = new Intent(app, NewBookDetailActivity.class).putExtra("bookIsbn", "9788900000011");
        Activity book = Robolectric.buildActivity(NewBookDetailActivity.class, detail).setup().get();
        // Both views are looked up before the data loads; they are the same view objects once
        // filled.
        TextView favourite = book.findViewById(AppResources.id.textFavoriteCount);
        TextView title = book.findViewById(AppResources.id.textBookTitle);
        TestGateway.waitFor(() -> title.getText().length() > 0);
        // the book's fields come first: the screen as it opens shows its title, author and ISBN whole
        for (View field : new View[] {title, book.findViewById(AppResources.id.textBookAuthor), book.findViewById(AppResources.id.textIsbn)}) {
            Rect shown = new Rect();
            // The same visibility check as in the wish-book detail: the whole height of each field
            // must be on screen as the detail opens.
            assertTrue(field + " is off the first screen", field.getGlobalVisibleRect(shown) && shown.height() == field.getHeight());
            TestGateway.assertShown(field);
        }

        TestGateway.tap(favourite);
        // The label is polled because the favourite is sent to the gateway after the tap.
        TestGateway.waitFor(() -> favourite.getText().toString().equals("좋아요 : 1 명"));
        // The gateway stores the favourite as a row whose bookKey is the book's ISBN.
        JsonObject row = gateway.data().getAsJsonArray("favourites").get(0).getAsJsonObject();
        assertEquals("reader@libropia.test", row.get("userId").getAsString());
        assertEquals("9788900000011", row.get("bookKey").getAsString());
    }
}
