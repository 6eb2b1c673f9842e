/*
 * Drives a member from a library's book search to a copy's detail screen, and from there to a
 * reservation, a like, a call-number push, inter-library requests and the reservations list. Each
 * test starts its own gateway from DATA, often with more JSON spliced in by String.replace, and
 * tearDown stops it. setUp stores the member id, the last-used library and a certified row for
 * library 128058 before any screen is built. openCopyFound and applyAtTheSecondPlace hold the tap
 * sequences the tests share. Each outcome is read back from gateway.data().
 */
package eco.app.libropia.v2.lib.booksearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.list.LibListLoanReserveActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookIpIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookMuinActivity;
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
import org.robolectric.annotation.GraphicsMode;

/** Library search, a copy's detail (reserve, call-number push, sharing) and the member's reservations, against the gateway. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibBookSearchTest {

    /** The test member at library 128058 (which sends call numbers); its one copy is lent to another member. */
    static final String DATA = TestGateway.DATA.replace("111042", "128058")
            .replace("\"notice\":", "\"holdings\":[{\"libCode\":\"128058\",\"isbn\":\"9788900000011\",\"regNo\":\"EM0001\","
                    + "\"bookKey\":\"B1\",\"callNo\":\"813.6-김54ㄷ\",\"room\":\"종합자료실\"}],"
                    + "\"loans\":[{\"userId\":\"other@libropia.test\",\"libCode\":\"128058\",\"isbn\":\"9788900000011\","
                    + "\"regNo\":\"EM0001\",\"loanDate\":\"2024-12-01\",\"returnDate\":\"2024-12-15\"}],\"notice\":");

    /**
     * The gateway is assigned inside each test rather than in setUp, because each test starts it
     * from its own variant of DATA.
     */
    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        // The preference key comes from the string resource last_user_use_lib_code, so the test
        // writes under the same key the app reads.
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.last_user_use_lib_code), "128058");
        // the member's certified library, as the start's sync stores it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("128058");
        lib.setCertifyKindId("IDPW");
        // The row carries a certified flag and a library user number for 128058, the same library
        // the searches, holdings and loans in DATA use.
        lib.setCertifyYn("Y");
        lib.setLibUserNo("A0001");
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Searches the library from its search screen and opens the first result by a finger's tap, as the member does. */
    private Activity openCopyFound(String keyWord) throws Exception {
        // The extras use keyWord with a capital W, unlike the keyword extra the add screen is
        // given.
        Intent search = new Intent(app, LibBookSearchActivity.class).putExtra("libCode", "128058").putExtra("keyWord", keyWord)
                .putExtra("libName", "중앙도서관");
        Activity list = Robolectric.buildActivity(LibBookSearchActivity.class, search).setup().get();
        ListView listBook = list.findViewById(AppResources.id.listBook);
        // The wait also needs getChildCount above zero, because a tap lands on a laid-out row
        // view, not on adapter data.
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0 && listBook.getChildCount() > 0);
        BookVO found = (BookVO) listBook.getAdapter().getItem(0);
        assertEquals("도서관의 하루", found.getTitle());
        // The copy shows as lent because DATA's one loan of EM0001 belongs to another member.
        assertEquals("대출중", found.getWorkingStatus());
        // the result list has the screen below the search row: the row is shown whole and takes the tap
        TestGateway.tap(listBook.getChildAt(0));

        // The tap only records the Intent; Robolectric does not launch it, so the detail activity
        // is built by hand from that Intent.
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(LibBookDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(LibBookDetailActivity.class, detailIntent).setup().get();
        TextView title = detail.findViewById(AppResources.id.textBookTitle);
        // The title fills in only after the detail request returns, so an empty title means the
        // screen is not ready yet.
        TestGateway.waitFor(() -> title.getText().length() > 0);
        return detail;
    }

    @Test
    public void searchOpensTheCopyWhichIsReservedLikedAndItsCallNumberSent() throws Exception {
        gateway = TestGateway.start(DATA);
        Activity detail = openCopyFound("하루");

        // the copy is out, so the member can reserve it, once: the detail scrolls to its buttons under a finger
        TestGateway.tap(detail.findViewById(AppResources.id.btnReservation));
        // The reservation is sent only once the question is confirmed; the next wait just checks
        // for the success message.
        TestGateway.confirm(TestGateway.waitForDialog("도서를 예약 하시겠습니까?"));
        TestGateway.waitForDialog("예약 되었습니다.");
        // The gateway keeps requests in arrays of its data, so the first element here is this
        // test's reservation.
        JsonObject reservation = gateway.data().getAsJsonArray("reservations").get(0).getAsJsonObject();
        assertEquals("reader@libropia.test", reservation.get("userId").getAsString());
        assertEquals("EM0001", reservation.get("regNo").getAsString());

        // a tap on the like count likes the book
        TextView like = detail.findViewById(AppResources.id.textFavoriteCount);
        TestGateway.tap(like);
        // The count is polled because its text changes only after the gateway replies.
        TestGateway.waitFor(() -> like.getText().toString().contains("1"));
        assertEquals("reader@libropia.test", gateway.data().getAsJsonArray("favourites").get(0).getAsJsonObject().get("userId").getAsString());

        // the call number goes to the gateway and comes back as a notification
        TestGateway.tap(detail.findViewById(AppResources.id.sendReqSign));
        TestGateway.waitForDialog("청구기호 전송이 완료되었습니다.");
        JsonObject push = gateway.data().getAsJsonArray("callNoPushes").get(0).getAsJsonObject();
        // The values are DATA's holding for EM0001, with bookKey B1 and its call number, under the
        // field names the gateway stores.
        assertEquals("813.6-김54ㄷ", push.get("CallNo").getAsString());
        assertEquals("B1", push.get("bookKey").getAsString());
        // Exactly one notification is required, so a missing or repeated push fails here.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

        // sharing to KakaoStory is announced as not yet offered
        TestGateway.tap(detail.findViewById(AppResources.id.btnKakao));
        TestGateway.waitForDialog("서비스 준비중입니다.");
    }

    @Test
    public void callNumberRefusedByTheGatewayIsNotReportedAsSent() throws Exception {
        // the gateway knows no such member and refuses the call number
        gateway = TestGateway.start(DATA.replace("reader@libropia.test", "left@libropia.test"));
        TestGateway.tap(openCopyFound("하루").findViewById(AppResources.id.sendReqSign));
        // The failure shows the app's general communication message from resources, and no
        // notification may follow it.
        TestGateway.waitForDialog(app.getString(AppResources.string.msg_can_not_communication));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void mutualLoanOfTheCopyIsRequestedToTheChosenLibrary() throws Exception {
        // the library lends to the other library of its group
        gateway = TestGateway.start(DATA.replace("\"certifyKindId\":\"IDPW\"", "\"certifyKindId\":\"IDPW\",\"illGroup\":\"G1\",\"mutualLoanYn\":\"Y\"")
                .replace("\"libraries\":[{\"code\"", "\"libraries\":[{\"code\":\"128005\",\"name\":\"동네도서관\",\"illGroup\":\"G1\"},{\"code\""));
        Activity detail = openCopyFound("하루");
        TestGateway.tap(detail.findViewById(AppResources.id.btnIll));

        Intent illIntent = shadowOf(detail).getNextStartedActivity();
        // With mutualLoanYn set, the Ill button opens LibBookIpIllActivity. The next test, without
        // that flag, gets LibBookIllActivity.
        assertEquals(LibBookIpIllActivity.class.getName(), illIntent.getComponent().getClassName());
        Activity ill = Robolectric.buildActivity(LibBookIpIllActivity.class, illIntent).setup().get();
        applyAtTheSecondPlace(ill, "상호대차신청을 하시겠습니까?", "신청 되었습니다.");
        JsonObject request = gateway.data().getAsJsonArray("illRequests").get(0).getAsJsonObject();
        // The second place row is 128005, the one other library DATA puts in group G1.
        assertEquals("128005", request.get("to").getAsString());
        assertEquals("EM0001", request.get("regNo").getAsString());
        // The request carries the holding's bookKey under the name speciesKey.
        assertEquals("B1", request.get("speciesKey").getAsString());
    }

    @Test
    public void interLibraryLoanAndUnmannedPickUpAreRequestedFromTheCopy() throws Exception {
        // the library's ILL group (no mutual loan) and its locker
        gateway = TestGateway.start(DATA.replace("\"certifyKindId\":\"IDPW\"", "\"certifyKindId\":\"IDPW\",\"illGroup\":\"G1\"")
                .replace("\"libraries\":[{\"code\"", "\"libraries\":[{\"code\":\"128005\",\"name\":\"동네도서관\",\"illGroup\":\"G1\"},{\"code\"")
                .replace("\"notice\":", "\"lockers\":[{\"libCode\":\"128058\",\"key\":\"L1\",\"name\":\"역사 무인대출기\"}],\"notice\":"));
        Activity detail = openCopyFound("하루");
        TestGateway.tap(detail.findViewById(AppResources.id.btnIll));
        Intent illIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LibBookIllActivity.class.getName(), illIntent.getComponent().getClassName());
        applyAtTheSecondPlace(Robolectric.buildActivity(LibBookIllActivity.class, illIntent).setup().get(), "상호대차신청을 하시겠습니까?", "신청 되었습니다.");
        JsonObject ill = gateway.data().getAsJsonArray("illRequests").get(0).getAsJsonObject();
        // Without mutual loan, the request is stored with kind ILL, still addressed to the group's
        // other library.
        assertEquals("ILL", ill.get("kind").getAsString());
        assertEquals("128005", ill.get("to").getAsString());

        // The same detail screen is tapped again, so getNextStartedActivity now returns this
        // second Intent, the first having been taken above.
        TestGateway.tap(detail.findViewById(AppResources.id.btnUnman));
        Intent unmannedIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LibBookMuinActivity.class.getName(), unmannedIntent.getComponent().getClassName());
        applyAtTheSecondPlace(Robolectric.buildActivity(LibBookMuinActivity.class, unmannedIntent).setup().get(), "을 하시겠습니까?", "무인예약 신청 되었습니다.");
        assertEquals("L1", gateway.data().getAsJsonArray("unmannedRequests").get(0).getAsJsonObject().get("locker").getAsString());
    }

    /** On a request screen: taps the place button, the place list's second row (its first is the prompt), then the apply button, and confirms. */
    private void applyAtTheSecondPlace(Activity request, String question, String done) throws Exception {
        View places = request.findViewById(AppResources.id.btnLibs);
        // The tap is repeated inside the wait until a popup exists, so a tap made before the
        // screen can show the place list is retried.
        TestGateway.waitFor(() -> {
            TestGateway.tap(places);
            return shadowOf(app).getLatestPopupWindow() != null;
        });
        // Rows are read from the tracks view of the latest popup, which is the place list just
        // opened.
        ViewGroup rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(AppResources.id.tracks);
        TestGateway.tap(rows.getChildAt(1));
        // Apply is pressed only after a place is picked, and the confirmation that follows names
        // the request being made.
        TestGateway.tap(request.findViewById(AppResources.id.btnApply));
        TestGateway.confirm(TestGateway.waitForDialog(question));
        TestGateway.waitForDialog(done);
    }

    @Test
    public void reservationsListTheMembersAndOneIsCancelled() throws Exception {
        gateway = TestGateway.start(DATA.replace("\"notice\":", "\"reservations\":[{\"userId\":\"reader@libropia.test\","
                + "\"libCode\":\"128058\",\"regNo\":\"EM0001\",\"date\":\"2024-12-03\"}],\"notice\":"));
        // The screen is built without extras; it lists the reservations the gateway holds for the
        // member id set in setUp.
        Activity reserve = Robolectric.buildActivity(LibListLoanReserveActivity.class).setup().get();
        ListView listBook = reserve.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        BookVO row = (BookVO) listBook.getAdapter().getItem(0);
        assertEquals("도서관의 하루", row.getTitle());
        // The return date shown comes from the other member's loan in DATA, not from the
        // reservation record.
        assertEquals("2024-12-15", row.getReturnDate());

        // getView builds a fresh row for position 0, and its cancel button is clicked without any
        // layout. This works only because the adapter wires the click inside getView.
        listBook.getAdapter().getView(0, null, listBook).findViewById(AppResources.id.btnCancel).performClick();
        TestGateway.confirm(TestGateway.waitForDialog("예약 취소를 하시겠습니까?"));
        TestGateway.waitForDialog("예약 취소 되었습니다.");
        // An empty reservations array shows that the gateway removed the cancelled record.
        assertEquals(0, gateway.data().getAsJsonArray("reservations").size());
    }

    @Test
    public void reservedCopyIsSwitchedToPickUpAtALocker() throws Exception {
        gateway = TestGateway.start(DATA.replace("\"notice\":", "\"reservations\":[{\"userId\":\"reader@libropia.test\","
                + "\"libCode\":\"128058\",\"regNo\":\"EM0001\",\"date\":\"2024-12-03\"}],"
                + "\"lockers\":[{\"libCode\":\"128058\",\"key\":\"L1\",\"name\":\"역사 무인대출기\"}],\"notice\":"));
        Activity reserve = Robolectric.buildActivity(LibListLoanReserveActivity.class).setup().get();
        ListView listBook = reserve.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        // The locker button on the row starts the unmanned screen and passes it the reserved copy.
        listBook.getAdapter().getView(0, null, listBook).findViewById(AppResources.id.btnToUnman).performClick();

        // The Intent is taken from the reservations screen, because the row's button started it
        // there.
        Activity unmanned = Robolectric.buildActivity(LibBookMuinActivity.class, shadowOf(reserve).getNextStartedActivity()).setup().get();
        // performClick returns true only when a listener handled the click, so the wait needs both
        // a handled click and an open popup.
        TestGateway.waitFor(() -> unmanned.findViewById(AppResources.id.btnLibs).performClick() && shadowOf(app).getLatestPopupWindow() != null);
        ViewGroup lockers = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(AppResources.id.tracks);
        // Row 1 is the only locker, L1, since row 0 is the prompt; these steps click directly
        // instead of going through TestGateway.tap.
        lockers.getChildAt(1).performClick();
        unmanned.findViewById(AppResources.id.btnApply).performClick();
        TestGateway.confirm(TestGateway.waitForDialog("을 하시겠습니까?"));
        TestGateway.waitForDialog("무인예약 신청 되었습니다.");
        assertEquals("L1", gateway.data().getAsJsonArray("unmannedRequests").get(0).getAsJsonObject().get("locker").getAsString());
    }
}
