package eco.app.libropia.v2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.db.LibNoticeDBHelper;
import eco.app.libropia.v2.common.db.LibSearchKeywordDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.LibBookSearchActivity;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivityDangjin;
import eco.app.libropia.v2.lib.fragment.LibMainCardFragment;
import eco.app.libropia.v2.lib.fragment.LibMainIconsFragment;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.fragment.LibMainLoanStateFragment;
import eco.app.libropia.v2.lib.list.LibListNewBookActivity;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.modify.LibModifyActivity;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.map.LibMapActivity;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import viewer.ViewerActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibMainActivityTest {

    /** The test gateway's member, in a second library too. */
    static final String DATA = TestGateway.DATA
            .replace("\"base\":\"Y\"}]", "\"base\":\"Y\"},{\"libCode\":\"222001\",\"userNo\":\"B0001\"}]")
            .replace("\"libraries\":[{\"code\":\"111042\"", "\"libraries\":[{\"code\":\"222001\",\"name\":\"어린이도서관\"},{\"code\":\"111042\"");

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestGateway.setUpPermissionProvider();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void loanStateTabListsTheMembersLoansAtTheLibrary() throws Exception {
        // a library the member has joined and certified at shows the loans (else its information page)
        gateway = TestGateway.start(TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsSeatServiceYn\":\"Y\",\"IsJoinYn\":\"Y\"").replace("\"notice\"", "\"loans\":[{\"userId\":\"reader@libropia.test\","
                + "\"libCode\":\"111042\",\"isbn\":\"9788900000011\",\"regNo\":\"EM0001\",\"loanDate\":\"2024-12-01\","
                + "\"returnDate\":\"2024-12-15\"}],\"holdings\":[{\"libCode\":\"111042\",\"isbn\":\"9788900000011\",\"regNo\":\"EM0001\","
                + "\"room\":\"종합자료실\"}],\"notice\""));
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainLoanStateFragment).findFirst().get().getView();
        ListView listBook = tab.findViewById(R.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);

        assertEquals("도서관의 하루", ((BookVO) listBook.getAdapter().getItem(0)).getTitle());
        assertEquals("1 권(도서 1, 부록 0)이 검색 되었습니다.", ((TextView) tab.findViewById(R.id.textCount)).getText().toString());
        // the row names the library and the room the copy belongs to
        assertEquals("중앙도서관 종합자료실", ((TextView) listBook.getAdapter().getView(0, null, listBook).findViewById(R.id.textLibName)).getText().toString());
    }

    @Test
    public void cardTabShowsTheMembersLibraryCard() throws Exception {
        // a library the member has joined, which offers smartphone certification, whose information menu the card rests on, and its record of the member
        gateway = TestGateway.start(TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsSeatServiceYn\":\"Y\",\"IsJoinYn\":\"Y\",\"IsWifiCertifyYn\":\"Y\"")
                .replace("\"menus\":[", "\"menus\":[{\"id\":\"LIB_INFO\",\"iconId\":\"ICON_LIB_INFO\"},")
                .replace("\"notice\":", "\"libMembers\":[{\"libCode\":\"111042\",\"libUserId\":\"reader\",\"libUserPw\":\"pw\","
                        + "\"libUserNo\":\"A0001\",\"name\":\"김독자\",\"multiChild\":\"Y\"}],\"notice\":"));
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainCardFragment).findFirst().get().getView();
        TestGateway.waitFor(() -> tab.findViewById(R.id.imageBarcode) != null
                && ((TextView) tab.findViewById(R.id.textId)).getText().length() > 0);

        assertEquals("김독자", ((TextView) tab.findViewById(R.id.textId)).getText().toString());
        assertEquals("A0001", ((TextView) tab.findViewById(R.id.textPw)).getText().toString());
        // a tap on the card, on the tab left of the home, opens it full screen, read again from the gateway
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the home's start opened (its permission request)
        }
        TestGateway.tap(tab.findViewById(R.id.layoutMemberCard));
        Activity full = Robolectric.buildActivity(LibMainMemberCardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestGateway.waitFor(() -> ((TextView) full.findViewById(R.id.textId)).getText().toString().equals("김독자"));
        assertEquals("A0001", ((TextView) full.findViewById(R.id.textPw)).getText().toString());
        // a multi-child family's mark opens the multi-child cards
        tab.findViewById(R.id.textChildFamily).performClick();
        assertEquals(LibCardFamilyActivityDangjin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the certification change button opens its screen; the smartphone certification button the camera's capture
        TestGateway.tap(tab.findViewById(R.id.btnModify));
        assertEquals(LibModifyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TestGateway.tap(tab.findViewById(R.id.btnSmart));
        assertEquals(CaptureActivity.class.getName(), TestGateway.passPermissions(activity).getComponent().getClassName());
    }

    @Test
    public void libraryInfoPagesMapAndHomepageLinksOpenUnderTheLibrarysName() throws Exception {
        // a library the member has not joined shows its information page, whose space map and homepage links open their screens
        gateway = TestGateway.start(TestGateway.DATA.replace("\"menus\":[", "\"menus\":[{\"id\":\"LIB_INFO\",\"iconId\":\"ICON_LIB_INFO\",\"path\":\"http://127.0.0.1:18090/web/info.html\"},"));
        LibMainActivity activity = startHome();
        WebView page = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainLoanStateFragment).findFirst().get().getView().findViewById(R.id.webViewMain);
        TestGateway.waitFor(() -> shadowOf(page).getWebViewClient() != null);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the home's start opened (its permission request)
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "map:111042/S1|2");

        Intent map = TestGateway.passPermissions(activity);
        assertEquals(LibMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("중앙도서관", map.getStringExtra("libName"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "homepage:111042|http://127.0.0.1:18090/web/home.html");
        Intent homepage = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18090/web/home.html", homepage.getStringExtra("webViewUrl"));
        assertEquals("중앙도서관", homepage.getStringExtra("title"));
        // a library the member has not added is named by its code
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "homepage:333003|http://127.0.0.1:18090/web/home.html");
        assertEquals("333003", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "map:333003/S1|2");
        assertEquals("333003", TestGateway.passPermissions(activity).getStringExtra("libName"));
    }

    @Test
    public void audioBookIconWarnsOfDataChargesThenOpensTheViewer() throws Exception {
        gateway = TestGateway.start(TestGateway.DATA.replace("\"menus\":[", "\"menus\":[{\"id\":\"TTS_BOOK_READER\",\"iconId\":\"ICON_TTS_BOOK_READER\"},"
                + "{\"id\":\"LIB_INFO\",\"iconId\":\"ICON_LIB_INFO\"},"));
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainIconsFragment).findFirst().get().getView();
        View[] icon = {null};
        TestGateway.waitFor(() -> (icon[0] = iconOf(tab, "TTS_BOOK_READER")) != null);
        icon[0].performClick();

        // on a mobile connection (the device's) the app asks first
        TestGateway.confirm(TestGateway.waitForDialog("데이터 통화료가 부과됩니다."));
        assertEquals(ViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioBookAppIsOpenedWithTheMembersLibraryAccount() throws Exception {
        // the library's audio-book app link, its member record (found by the member's number) and the app on the device
        gateway = TestGateway.start(TestGateway.DATA.replace("\"menus\":[", "\"menus\":[{\"id\":\"AUDIO_BOOK_LINK_02\",\"iconId\":\"ICON_AUDIO_BOOK_LINK_02\","
                + "\"path\":\"{\\\"android\\\":\\\"audiobook://login?id=##user_id##&pw=##user_pw##\\\"}\"},{\"id\":\"LIB_INFO\",\"iconId\":\"ICON_LIB_INFO\"},")
                .replace("\"notice\":", "\"libMembers\":[{\"libCode\":\"111042\",\"libUserId\":\"reader\",\"libUserPw\":\"pw\","
                        + "\"libUserNo\":\"A0001\"}],\"notice\":"));
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.app.audiobook.startup";
        launcher.activityInfo.name = "com.app.audiobook.startup.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.app.audiobook.startup"), launcher);
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainIconsFragment).findFirst().get().getView();
        View[] icon = {null};
        TestGateway.waitFor(() -> (icon[0] = iconOf(tab, "AUDIO_BOOK_LINK_02")) != null);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the home's start opened (its permission request), not to be taken for the app while the gateway answers
        }
        icon[0].performClick();
        TestGateway.confirm(TestGateway.waitForDialog("앱을 연동 하시겠습니까?"));

        Intent[] opened = {null};
        TestGateway.waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("audiobook://login?id=reader&pw=pw", opened[0].getDataString());
    }

    @Test
    public void libraryNoticeShowsUntilPutAsideForTheDay() throws Exception {
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"libNotices\":[{\"libCode\":\"111042\",\"title\":\"휴관 안내\","
                + "\"contents\":\"정기 휴관일입니다.\",\"start\":\"" + LocalDate.now().minusDays(1) + "\"}],\"notice\":"));
        startHome();
        TestGateway.confirm(TestGateway.waitForDialog("정기 휴관일입니다."));
        assertFalse(new LibNoticeDBHelper(app).isShowMsg("111042"));
    }

    @Test
    public void membersSearchWordsComeToTheDeviceAndAreDeleted() throws Exception {
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"searchWords\":[{\"userId\":\"reader@libropia.test\",\"word\":\"별\",\"libCode\":\"111042\","
                + "\"date\":\"2024-12-01 10:00:00\"},{\"userId\":\"reader@libropia.test\",\"word\":\"하루\",\"libCode\":\"111042\","
                + "\"date\":\"2024-12-02 10:00:00\"}],\"notice\":"));
        LibMainActivity activity = startHome();
        // the words the member searched with elsewhere come to this device
        TestGateway.waitFor(() -> new LibSearchKeywordDBHelper(app).getKeywordList().size() == 2 && activity.findViewById(R.id.editSearch).isShown());

        // a tap on the empty box lists them under the delete-all row; a word's delete button deletes it here and at the gateway
        TestGateway.tap(activity.findViewById(R.id.editSearch));
        TestGateway.tap(recentWords(app).getChildAt(1).findViewById(R.id.btnDelete));
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("searchWords").size() == 1);
        assertEquals("별", new LibSearchKeywordDBHelper(app).getKeywordList().get(0).getKeyword());
        // the delete-all row deletes the rest
        TestGateway.tap(activity.findViewById(R.id.editSearch));
        TestGateway.tap(recentWords(app).getChildAt(0).findViewById(R.id.btnDeleteAll));
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("searchWords").isEmpty());
        assertTrue(new LibSearchKeywordDBHelper(app).getKeywordList().isEmpty());
    }

    /** The rows of the search box's drop-down of recent words, once laid out. */
    static ListView recentWords(Application app) throws InterruptedException {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        TestGateway.waitFor(() -> !list.isLayoutRequested() && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    @Test
    public void homeSearchBoxListsTheLibrarysBooks() throws Exception {
        // a library that offers book search, and its copy of the book
        gateway = TestGateway.start(TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsSeatServiceYn\":\"Y\",\"IsSearchYn\":\"Y\"")
                .replace("\"notice\":", "\"holdings\":[{\"libCode\":\"111042\",\"isbn\":\"9788900000011\","
                + "\"regNo\":\"EM0001\",\"bookKey\":\"B1\",\"callNo\":\"813.6\",\"room\":\"종합자료실\"}],\"searchWords\":[{\"userId\":\"reader@libropia.test\","
                + "\"word\":\"하루\",\"libCode\":\"111042\",\"date\":\"2024-12-01 10:00:00\"}],\"notice\":"));
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainIconsFragment).findFirst().get().getView();
        TextView box = tab.findViewById(R.id.editSearch);
        // the box answers once the library's icons are loaded
        TestGateway.waitFor(() -> tab.findViewById(R.id.layoutProgress).getVisibility() == View.GONE
                && !new LibSearchKeywordDBHelper(app).getKeywordList().isEmpty());
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the home's start opened (its permission request)
        }
        // a tap on the empty box lists the recent words; a tap on one puts it in the box
        TestGateway.tap(box);
        TestGateway.tap(recentWords(app).getChildAt(1).findViewById(R.id.textKeyword));
        assertEquals("하루", box.getText().toString());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibBookSearchActivity.class.getName(), search.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(LibBookSearchActivity.class, search).setup().get();
        ListView listBook = list.findViewById(R.id.listBook);
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        assertEquals("도서관의 하루", ((BookVO) listBook.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void homeIconsShowAndATapOpensItsScreen() throws Exception {
        // five menus: the first three go to the bookmark row, the other two (new books first) to the grid
        gateway = TestGateway.start(TestGateway.DATA.replace("\"menus\":[", "\"menus\":[{\"id\":\"LOAN_BEST\",\"iconId\":\"ICON_LOAN_BEST\"},"
                + "{\"id\":\"MY_LOAN\",\"iconId\":\"ICON_MY_LOAN\"},{\"id\":\"MY_RESERVE\",\"iconId\":\"ICON_MY_RESERVE\"},"));
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainIconsFragment).findFirst().get().getView();
        GridView grid = tab.findViewById(R.id.gridContent);
        TestGateway.waitFor(() -> iconOf(grid, "NEW_BOOK") != null);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the home's start opened (its permission request)
        }
        // the search box is empty, so its delete button is hidden
        assertEquals(View.GONE, tab.findViewById(R.id.btnEditTextDelete).getVisibility());

        // the bookmark row and the grid show their icons
        assertTrue(iconOf(tab.findViewById(R.id.layoutBookmark), "LOAN_BEST").getHeight() > 0);
        View newBooks = iconOf(grid, "NEW_BOOK");
        assertNotNull(((ImageView) newBooks.findViewById(R.id.imageIcon)).getDrawable());
        // a finger's tap where the screen shows the grid's icon opens its screen
        TestGateway.tap(newBooks);
        assertEquals(LibListNewBookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void libraryWithTwoMenusShowsThemInTheBookmarkRow() throws Exception {
        // the test library's two menus: both go to the bookmark row, the grid stays empty
        gateway = TestGateway.start(TestGateway.DATA);
        LibMainActivity activity = startHome();
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LibMainIconsFragment).findFirst().get().getView();
        TestGateway.waitFor(() -> tab.findViewById(R.id.layoutProgress).getVisibility() == View.GONE
                && ((GridView) tab.findViewById(R.id.gridContent)).getAdapter() != null);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the home's start opened (its permission request)
        }

        View newBooks = iconOf(tab.findViewById(R.id.layoutBookmark), "NEW_BOOK");
        assertNotNull(newBooks);
        assertNotNull(iconOf(tab.findViewById(R.id.layoutBookmark), "APP_MARK"));
        TestGateway.tap(newBooks);
        assertEquals(LibListNewBookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The view of the home's icon for a menu. */
    private static View iconOf(View view, String menuId) {
        if (view.getTag() instanceof LibIconsVO && menuId.equals(((LibIconsVO) view.getTag()).getMenuId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = iconOf(((ViewGroup) view).getChildAt(i), menuId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private LibMainActivity startHome() throws Exception {
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        Activity launcher = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        Intent home = TestGateway.passPermissions(launcher);
        assertEquals(LibMainActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(LibMainActivity.class, home).setup().get();
    }

    @Test
    public void homeListsTheMembersLibrariesAndOneIsLeft() throws Exception {
        gateway = TestGateway.start(DATA);
        LibMainActivity activity = startHome();
        ListView listLib = activity.findViewById(R.id.listLib);
        TestGateway.waitFor(() -> listLib.getAdapter() != null && listLib.getAdapter().getCount() == 2);

        // in the opened list's edit mode the first row stays; another's delete mark asks, then leaves that library on the server and here
        LibInfoVO second = (LibInfoVO) listLib.getAdapter().getItem(1);
        TestGateway.tap(activity.findViewById(R.id.btnSlide));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list slides in
        // the first library's row marks its seat service
        TestGateway.assertShown(listLib.getChildAt(0).findViewById(R.id.iconSeatInfo));
        TestGateway.tap(activity.findViewById(R.id.btnLibEdit));
        assertEquals(View.GONE, listLib.getChildAt(0).findViewById(R.id.imageDelete).getVisibility());
        assertEquals("삭제", TestGateway.wordOn(listLib.getChildAt(1).findViewById(R.id.imageDelete)));
        TestGateway.tap(listLib.getChildAt(1).findViewById(R.id.imageDelete));
        TestGateway.confirm(TestGateway.waitForDialog("어린이도서관 을 삭제 하시겠습니까?"));
        TestGateway.waitFor(() -> new LibManageListDBHelper(app).getLib(second.getLibCode()) == null);

        assertEquals(1, gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries").size());
        assertNull(new LibManageListDBHelper(app).getLib(second.getLibCode()));
    }
}
