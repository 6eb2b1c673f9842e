package eco.app.libropia.v2.ebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.category.EBookCategoryActivity;
import eco.app.libropia.v2.ebook.list.EBookListActivity;
import eco.app.libropia.v2.ebook.category.model.EBookCategoryVO;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import java.util.ArrayList;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The e-book tab against the gateway's e-book platform: the library's lists, its categories and a category's books. */
@RunWith(RobolectricTestRunner.class)
public class EBookMainActivityTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsEbookServiceYn\":\"Y\"")
                .replace("\"notice\":", "\"ebookCategories\":[{\"id\":\"100\",\"title\":\"문학\"},{\"id\":\"110\",\"title\":\"소설\",\"parent\":\"100\"},"
                        + "{\"id\":\"120\",\"title\":\"시\",\"parent\":\"100\"}],"
                        + "\"ebooks\":[{\"id\":\"E1\",\"libCode\":\"111042\",\"title\":\"바다의 노래\",\"author\":\"박파도\",\"category\":\"110\","
                        + "\"shelf\":\"new\"},{\"id\":\"E2\",\"libCode\":\"111042\",\"title\":\"산의 시\",\"category\":\"120\",\"shelf\":\"best\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.ebook_user_selected_lib_code), "111042");
        // the member's e-book library, as the start's sync stores it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setIsEbookServiceYn("Y");
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void homeListsNewBooksAndACategoryOpensItsBooks() throws Exception {
        Activity main = Robolectric.buildActivity(EBookMainActivity.class).setup().windowFocusChanged(true).get();
        ListView newBooks = main.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> newBooks.getAdapter() != null && newBooks.getAdapter().getCount() > 0);
        assertEquals(1, newBooks.getAdapter().getCount());
        assertEquals("바다의 노래", ((EbookInfoVO) newBooks.getAdapter().getItem(0)).getTitle());

        main.findViewById(AppResources.id.btnCategory).performClick();
        Intent categoryIntent = shadowOf(main).getNextStartedActivity();
        Activity category = Robolectric.buildActivity(EBookCategoryActivity.class, categoryIntent).setup().get();
        ListView categories = category.findViewById(AppResources.id.listBook);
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
        assertEquals("바다의 노래", ((EbookInfoVO) books.getAdapter().getItem(0)).getTitle());
    }
}
