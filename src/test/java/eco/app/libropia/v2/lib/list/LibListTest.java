/*
 * Checks four loan-related list screens against a gateway seeded from DATA. DATA adds a
 * returnDelayDays setting, a second book, two holdings of library 111042 and three loans. Two of
 * those loans belong to the signed-in member, one returned and one still out, and the third
 * belongs to another member. setUp starts the gateway and stores a certified sync record before
 * each test. loaded waits until a screen's listBook fills. The tests then read adapters for
 * content and order, and read the started intents to see where taps lead.
 */
package eco.app.libropia.v2.lib.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import java.time.LocalDate;
import java.util.ArrayList;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The member's loans (now and past) and the library's loan best, against the gateway. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibListTest {

    /** Two books of library 111042: the member has one out and returned the other; another member borrowed the second too. */
    static final String DATA = TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsSeatServiceYn\":\"Y\",\"returnDelayDays\":\"7\"")
            .replace("\"newTo\":\"20241231\"}]", "\"newTo\":\"20241231\"},"
            + "{\"isbn\":\"9788900000028\",\"title\":\"별을 읽는 밤\",\"author\":\"이별빛\"}]")
            .replace("\"notice\":", "\"holdings\":[{\"libCode\":\"111042\",\"isbn\":\"9788900000011\",\"regNo\":\"EM0001\",\"room\":\"종합자료실\"},"
                    + "{\"libCode\":\"111042\",\"isbn\":\"9788900000028\",\"regNo\":\"EM0002\"}],"
                    + "\"loans\":[{\"userId\":\"reader@libropia.test\",\"libCode\":\"111042\",\"isbn\":\"9788900000028\",\"regNo\":\"EM0002\","
                    + "\"loanDate\":\"2024-11-01\",\"returnDate\":\"2024-11-15\",\"returned\":\"2024-11-10\"},"
                    + "{\"userId\":\"other@libropia.test\",\"libCode\":\"111042\",\"isbn\":\"9788900000028\",\"regNo\":\"EM0002\","
                    + "\"loanDate\":\"2024-11-11\",\"returnDate\":\"2024-11-25\",\"returned\":\"2024-11-20\"},"
                    + "{\"userId\":\"reader@libropia.test\",\"libCode\":\"111042\",\"isbn\":\"9788900000011\",\"regNo\":\"EM0001\","
                    + "\"loanDate\":\"2024-12-01\",\"returnDate\":\"2024-12-15\"}],\"notice\":");

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The gateway starts here for every test, so a test that needs other data has to stop it
        // and start a new one, as the new-books test does.
        gateway = TestGateway.start(DATA);
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.last_user_use_lib_code), "111042");
        // the member's certified library, as the start's sync stores it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setCertifyYn("Y");
        lib.setLibUserNo("A0001");
        lib.setDisplayType("0");
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        // Only the sync record is stored here; unlike the other screens' tests, there is no icon
        // menu and no default database.
        new LibManageListDBHelper(activity).setSyncData(activity, list);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * Waits for a non-null adapter with at least one row and returns the list view. A screen that
     * stays empty therefore never satisfies the wait, so this helper can't be used to check an
     * empty list.
     */
    private static ListView loaded(Activity activity) throws InterruptedException {
        ListView listBook = activity.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        return listBook;
    }

    @Test
    public void loanStatusListsTheBookOutAndHistoryBothLoansNewestFirst() throws Exception {
        ListView loans = loaded(Robolectric.buildActivity(LibListLoanStateActivity.class).setup().get());
        // Only the member's unreturned loan (EM0001) counts as out; the member's returned EM0002
        // loan and the other member's loan are left out.
        assertEquals(1, loans.getAdapter().getCount());
        assertEquals("도서관의 하루", ((BookVO) loans.getAdapter().getItem(0)).getTitle());

        ListView history = loaded(Robolectric.buildActivity(LibListLoanHistoryActivity.class).setup().get());
        // The history holds both of this member's loans but not the other member's. The later-lent
        // EM0001 book comes first, and the returned loan's returned value shows as its returnDate.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("도서관의 하루", ((BookVO) history.getAdapter().getItem(0)).getTitle());
        assertEquals("2024-11-10", ((BookVO) history.getAdapter().getItem(1)).getReturnDate());
        // the row names the library and the room the copy belongs to
        assertEquals("중앙도서관 종합자료실", ((TextView) history.getAdapter().getView(0, null, history).findViewById(AppResources.id.textLibName)).getText().toString());
    }

    @Test
    public void selectedLoansAreReturnedLater() throws Exception {
        Activity state = Robolectric.buildActivity(LibListLoanStateActivity.class).setup().get();
        loaded(state);
        // btnAll selects every loan on the screen before btnDelay asks to postpone them.
        TestGateway.tap(state.findViewById(AppResources.id.btnAll));
        TestGateway.tap(state.findViewById(AppResources.id.btnDelay));
        TestGateway.confirm(TestGateway.waitForDialog("반납 연기를 하시겠습니까?"));
        TestGateway.waitForDialog("반납 연기 되었습니다.");
        // Index 2 is the member's open loan, the third entry in DATA. Its due date must move seven
        // days later, matching the returnDelayDays value of 7.
        JsonObject loan = gateway.data().getAsJsonArray("loans").get(2).getAsJsonObject();
        assertEquals("2024-12-22", loan.get("returnDate").getAsString());
    }

    @Test
    public void newBooksListsTheCopiesOfTheLastWeek() throws Exception {
        // Restarts the gateway with registration dates built from LocalDate.now(), so the test
        // holds whatever day it runs. EM0002 is registered today and EM0001 thirty days back, so
        // only EM0002's book falls within the last week.
        gateway.stop();
        gateway = TestGateway.start(DATA.replace("\"regNo\":\"EM0002\"}", "\"regNo\":\"EM0002\",\"regDate\":\"" + LocalDate.now() + "\"}")
                .replace("\"regNo\":\"EM0001\"}", "\"regNo\":\"EM0001\",\"regDate\":\"" + LocalDate.now().minusDays(30) + "\"}"));
        // The screen takes the library code and the isNewBook flag from its intent extras.
        Intent intent = new Intent(app, LibListNewBookActivity.class).putExtra("libCode", "111042").putExtra("isNewBook", true);
        Activity newBooks = Robolectric.buildActivity(LibListNewBookActivity.class, intent).setup().get();
        ListView list = loaded(newBooks);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("별을 읽는 밤", ((BookVO) list.getAdapter().getItem(0)).getTitle());
        // the list has the screen below the week and date rows: a finger's tap on the row opens the copy
        TestGateway.waitFor(() -> list.getChildCount() > 0);
        TestGateway.tap(list.getChildAt(0));
        assertEquals(LibBookDetailActivity.class.getName(), shadowOf(newBooks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loanBestPutsTheMostLentFirstAndOpensItsDetail() throws Exception {
        Activity best = Robolectric.buildActivity(LibListLoanBestActivity.class).setup().get();
        ListView list = loaded(best);
        // The EM0002 book was lent twice, once to each member, while the EM0001 book was lent
        // once, so the EM0002 book ranks first.
        assertEquals("별을 읽는 밤", ((BookVO) list.getAdapter().getItem(0)).getTitle());
        TestGateway.waitFor(() -> list.getChildCount() > 0);
        TestGateway.tap(list.getChildAt(0));
        Intent detail = shadowOf(best).getNextStartedActivity();
        assertEquals(LibBookDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
