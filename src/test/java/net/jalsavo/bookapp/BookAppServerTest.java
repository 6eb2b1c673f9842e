/*
 * Drives the app's main activity under Robolectric against a StoreServer that runs in a fresh
 * temporary folder, one scenario per test. Each test seeds the server's JSON by reading it with
 * data(), changing the object and handing it back with setData. Some tests also write a newer
 * catalog zip, book files or a catalog database into the server's folder before launching
 * MainViewController. Each test then acts through synthetic touches, direct button presses or
 * fired actions, and polls with waitFor until the screen or the server's data shows the outcome.
 * Setup starts the server, and teardown quits the app before stopping the server. The static
 * helpers find views by type in the view tree, tap them and answer alert dialogs, and
 * BookAppJobsTest uses them as well.
 */
package net.jalsavo.bookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import papyrus.storeserver.StoreServer;
import start.bookapp.DeviceBookAppDelegate;

/**
 * The BookApp's screens that reach the loopback store and cloud server: the account screen and the
 * quiz over a collection of the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceBookAppDelegate.class)
public class BookAppServerTest {

    /**
     * A new folder per test. The server's data sits in its "server" subfolder. Some tests also add
     * "vendors", "tracker" and a catalog.sqlite at its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The running server. The reading-statistics test stops it and replaces it with one started
     * from different settings, so teardown stops whichever server is current when the test ends.
     */
    private StoreServer mServer;
    /**
     * Set by each launch and handed to BookAppJobsTest.quit at teardown. The apps test destroys
     * its first activity and stores a second one here, so only the last launch is quit.
     */
    private ActivityController<MainViewController> mLaunched;

    @Before
    public void startServer() throws Exception {
        // Named "server" because newerCatalog, bookFile and halfMoonFile write into
        // "server/catalogs" and "server/files" under the folder's root by path, so renaming this
        // folder would leave those files where the server does not look.
        File data = folder.newFolder("server");
        // The store starts with a single activated account, U1. Tests later read U1's JSON and
        // change it (session_key, kept, purchases, points, coupons), and the sign-up test expects
        // the next account to appear under U2.
        Files.write(new File(data, "store.json").toPath(), ("{\"users\":{\"U1\":{\"channel\":\"jalsavo\",\"email\":\"reader@example.org\","
                + "\"password\":\"secret\",\"name\":\"Reader\",\"activated\":\"yes\"}}}").getBytes(StandardCharsets.UTF_8));
        // The server gets the data folder and the text of the app's Settings.json asset. start()
        // returns the same server, so the field holds the running instance.
        mServer = new StoreServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
    }

    /** The app quits (its stores let go, as in BookAppJobsTest), then the server stops. */
    @After
    public void quit() {
        // The app quits first, while the server is still up, so whatever the app sends as it lets
        // its stores go still gets an answer; only then is the server stopped.
        BookAppJobsTest.quit(mLaunched);
        mServer.stop();
    }

    /**
     * Depth-first, pre-order search: a view is added before its children, and children are visited
     * in index order. The view itself counts when it matches. The matches are appended to the list
     * the caller passes in, which is also returned, so a caller can keep the list and read it
     * after a poll has filled it.
     */
    private static <T> ArrayList<T> findViews(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findViews(group.getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Polls done up to 250 times, checking it before each round, and returns quietly even when
     * done never holds. The assertion that follows each call is what reports a timeout. The
     * longest wait is about 250 × 20 ms = 5 s of real time, plus the same amount of main-looper
     * time.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Each round both sleeps and advances the main looper. The server answers on its own
            // threads in real time, while the app's posted and delayed main-thread work only runs
            // when the shadow looper is idled forward.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theAccountScreenLogsInAndRegistersThisDevice() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        // Lets the tasks that setup() posted (loading the first page) run for a second of looper
        // time before the test acts on the controller.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainViewController controller = mLaunched.get();
        // the login action brings the account screen up as a popup over the store page, which it covers
        controller.performActionWithParams("login", new net.jalsavo.papyrus.PapyrusDataActionParams(new java.util.HashMap<String, Object>()), null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The account page is a sub-view controller's view. opaque() is true when some view the
        // page's own size inside it, or the page itself, reports itself opaque.
        View page = controller.getControllerForSubView("V_CLOUD").getView();
        assertTrue(opaque(page));
        // The text fields in tree order. Judging by what is typed, 0 and 1 belong to the login
        // form, and 2, 3 and 4 to the sign-up form's e-mail, password and name.
        ArrayList<EditText> fields = findViews(page, EditText.class, new ArrayList<EditText>());
        // logged out, the page offers the sign-up too: the new account is kept by the cloud, to be activated
        fields.get(2).setText("new@example.org");
        fields.get(3).setText("pw");
        // a field left empty is named, and nothing is sent
        tap(button(page, "가입하기"));
        waitFor(() -> "이름을 입력해 주세요.".equals(alert()));
        assertEquals("이름을 입력해 주세요.", alert());
        // No U2 in the server's users shows that the check stopped the request before anything
        // reached the server.
        assertTrue(!mServer.data().getAsJsonObject("users").has("U2"));
        fields.get(4).setText("New");
        tap(button(page, "가입하기"));
        waitFor(() -> "인증 메일이 발송되었습니다.".equals(alert()));
        assertEquals("인증 메일이 발송되었습니다.", alert());
        // Reads the server's data anew on each get, so later assertions see the account as it is
        // at that moment and not as it was at sign-up.
        java.util.function.Supplier<com.google.gson.JsonObject> signedUp = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U2");
        // The three values joined with spaces. The new account keeps the e-mail and name typed in
        // and is stored with activated "no" until its mail is sent again below.
        assertEquals("new@example.org New no", signedUp.get().get("email").getAsString() + " " + signedUp.get().get("name").getAsString() + " "
                + signedUp.get().get("activated").getAsString());
        // its login is told the account is not activated: 확인 sends nothing (the next login is told so again), 인증메일 재전송 the mail
        fields.get(0).setText("new@example.org");
        fields.get(1).setText("pw");
        tap(button(page, "로그인"));
        // answer() clears the latest dialog once it has clicked, so the next answer() call for the
        // same message waits for the prompt of the second tap instead of finding the first one.
        answer("아직 인증되지 않은 계정입니다.", "확인");
        tap(button(page, "로그인"));
        answer("아직 인증되지 않은 계정입니다.", "인증메일 재전송");
        waitFor(() -> "인증 메일이 발송되었습니다.".equals(alert()));
        assertEquals("인증 메일이 발송되었습니다.", alert());
        // After the resend, the server's record for U2 reads activated "yes".
        assertEquals("yes", signedUp.get().get("activated").getAsString());
        // and the reset of a forgotten password, for the address typed in the login form
        fields.get(0).setText("reader@example.org");
        // The reset uses the address in the login form's e-mail field, which now holds U1's
        // address.
        tap(button(page, "비밀번호 찾기"));
        waitFor(() -> "비밀번호 변경 안내 메일을 보내드립니다.".equals(alert()));
        assertEquals("비밀번호 변경 안내 메일을 보내드립니다.", alert());
        fields.get(1).setText("secret");
        // The page's first non-navibar button is pressed directly with the password for U1 now
        // filled in. The wait that follows shows it is the login.
        buttons(page).get(0).buttonPressed(null);
        MainCloud cloud = MainCloud.getMainCloud();
        // Both the login and the device registration must have happened. The registration shows as
        // a "devices/…" key in the data the server keeps for the account.
        waitFor(() -> cloud.isLoggedIn() && mServer.data().toString().contains("devices/"));

        assertTrue(cloud.isLoggedIn());
        assertEquals("U1", cloud.getSession().getUserID());
        // The device entry lives under U1's "kept" object, with a key that starts with "devices/".
        assertTrue(mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept").keySet().stream()
                .anyMatch(key -> key.startsWith("devices/")));
        // the page then asks the cloud for the device, which now answers it registered
        waitFor(() -> "registered".equals(cloud.getCurrentDevice().getStatus()));
        assertEquals("registered", cloud.getCurrentDevice().getStatus());
        assertTrue(cloud.isLoggedIn());
        // Pairs with the getMainCloud() call above.
        MainCloud.releaseMainCloud(cloud);
    }

    /** The app started on the sub-view, the one it shows first as the one last shown. */
    private MainViewController startOn(String subView) {
        // commit() writes synchronously, so the preference is already set when setup() builds the
        // controller that reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", subView).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        // One second of looper time for the launch's posted tasks before the controller is handed
        // back.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return mLaunched.get();
    }

    /** The app started on the account page, logged in by it. */
    private View loggedInByTheAccountPage() throws Exception {
        startOn("V_CLOUD");
        View page = mLaunched.get().getControllerForSubView("V_CLOUD").getView();
        // field() throws NoSuchElementException when no shown field has that placeholder, so the
        // login form must be visible at this point.
        field(page, "이메일").setText("reader@example.org");
        field(page, "비밀번호").setText("secret");
        tap(button(page, "로그인"));
        // (the page is shown again once the login is done, the app no longer frozen)
        waitFor(() -> button(page, "로그인") == null && findViews(page.getRootView(), net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty());
        return page;
    }

    @Test
    public void theAccountPageChangesTheAccountChecksItsPasswordAndLogsOut() throws Exception {
        View page = loggedInByTheAccountPage();
        // logged in, the page shows the account in place of the login and sign-up
        waitFor(() -> button(page, "로그아웃") != null);
        // button() only finds shown buttons, so null here means the login and sign-up forms are
        // hidden, not necessarily removed.
        assertTrue(button(page, "로그인") == null && button(page, "가입하기") == null);
        java.util.function.Supplier<com.google.gson.JsonObject> account = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1");
        // a name or an e-mail left empty is named, and the account keeps its own
        field(page, "이름").setText("");
        tap(button(page, "이름 변경"));
        waitFor(() -> "이름을 입력해 주세요.".equals(alert()));
        assertEquals("이름을 입력해 주세요.", alert());
        tap(button(page, "이메일 변경"));
        waitFor(() -> "새 이메일을 입력해 주세요.".equals(alert()));
        assertEquals("새 이메일을 입력해 주세요.", alert());
        // Both refused changes left the server's record unchanged.
        assertEquals("Reader reader@example.org", account.get().get("name").getAsString() + " " + account.get().get("email").getAsString());
        // the name and the e-mail changed, the page shows the new ones
        field(page, "이름").setText("Reader Two");
        tap(button(page, "이름 변경"));
        // Waits for both the alert and the page's text, because the page shows the new values only
        // after the server has answered.
        waitFor(() -> "사용자 이름이 변경되었습니다.".equals(alert()) && shows(page, "Reader Two reader@example.org"));
        assertEquals("Reader Two", account.get().get("name").getAsString());
        assertTrue(shows(page, "Reader Two reader@example.org"));
        field(page, "새 이메일").setText("two@example.org");
        tap(button(page, "이메일 변경"));
        // Changing the e-mail also sends a verification mail, and the alert says so.
        waitFor(() -> "인증 메일이 발송되었습니다.".equals(alert()) && shows(page, "Reader Two two@example.org"));
        assertEquals("two@example.org", account.get().get("email").getAsString());
        assertTrue(shows(page, "Reader Two two@example.org"));
        field(page, "비밀번호").setText("secret");
        tap(button(page, "비밀번호 확인"));
        // The password check reports through a toast rather than an alert, so the toast's text is
        // polled.
        waitFor(() -> "비밀번호가 확인되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("비밀번호가 확인되었습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the logout, once confirmed, unregisters this device and brings the login back
        tap(button(page, "로그아웃"));
        // confirm() clicks the dialog's positive button. Logging out happens only after that
        // click.
        confirm("로그아웃하시겠습니까?");
        waitFor(() -> button(page, "로그인") != null);
        assertTrue(!loggedIn());
        // Unregistering on logout leaves no key starting with "devices/" in the account's kept
        // data.
        assertTrue(account.get().getAsJsonObject("kept").keySet().stream().noneMatch(key -> key.startsWith("devices/")));
    }

    @Test
    public void aPurchaseRefusedForASessionTheServerNoLongerKnowsGoesThroughAfterALoginInTheAccountPopup() throws Exception {
        // Sets up three books (P1/B1 free; P2/B2 and P3/B3 paid), their files on the server and
        // the "new" showcase listing them.
        storeData();
        loggedInByTheAccountPage();
        // the account logged in elsewhere since: the server no longer knows this session
        com.google.gson.JsonObject data = mServer.data();
        // A different session_key on the server for U1 makes the app's current session unknown to
        // the server from here on.
        data.getAsJsonObject("users").getAsJsonObject("U1").addProperty("session_key", "elsewhere");
        // setData replaces the whole data set on the server, so the other values read into data
        // stay as they were.
        mServer.setData(data);
        mLaunched.get().setSubView("V_STORE");
        View store = mLaunched.get().getControllerForSubView("V_STORE").getView();
        // At least three cells: the three books of storeData's showcase.
        waitFor(() -> cells(store) >= 3);
        // The cell is chosen by its display unit's identifier, B1, which is the free book.
        tap(findViews(store, net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>())
                .stream().filter(cell -> "B1".equals(cell.getDisplayUnit().getIdentifier())).findFirst().get());
        View root = mLaunched.get().getWindow().getDecorView();
        // The free book's purchase button. It is looked up from the window's root because the
        // detail opens over the store page.
        waitFor(() -> button(root, "무료") != null);
        tap(button(root, "무료"));
        // the free book's purchase is refused (401), and the account popup asks for the login again
        confirm("로그인 후 이용할 수 있습니다.");
        waitFor(() -> button(root, "로그인") != null);
        assertTrue(button(root, "로그인") != null);
        field(root, "이메일").setText("reader@example.org");
        field(root, "비밀번호").setText("secret");
        tap(button(root, "로그인"));
        // After the second login the popup shows the logout button and no throbber is left, so the
        // popup's close button can take a tap.
        waitFor(() -> button(root, "로그아웃") != null && findViews(root, net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty());
        tap(button(root, "닫기"));
        // The close button is tapped, and the test waits until the popup (and with it the logout
        // button) is no longer shown before tapping the purchase button again.
        waitFor(() -> button(root, "로그아웃") == null);
        tap(button(root, "무료"));
        // bought, the book is downloaded (the store answers 404 for a file it lacks, which the app takes for a purchase to restore)
        java.util.function.BooleanSupplier bought = () -> String.valueOf(mServer.data().getAsJsonObject("users").getAsJsonObject("U1")
                .get("purchases")).contains("\"product_id\":\"P1\"") && MyBooksStorage.getMainStorage().getItemForIdentifier("B1").hasValidBook();
        waitFor(bought);
        assertTrue(bought.getAsBoolean());
    }

    @Test
    public void anAccountAtItsDeviceLimitUnregistersADeviceFromTheAccountPage() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // Three devices are kept for the account before this device logs in. After D2 is removed
        // and this device registers, the count is three again.
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", com.google.gson.JsonParser.parseString(
                "{\"devices/D1\":{\"device_name\":\"Tablet\"},\"devices/D2\":{\"device_name\":\"Phone\"},\"devices/D3\":{\"device_name\":\"PC\"}}"));
        mServer.setData(data);
        View page = loggedInByTheAccountPage();
        // this device is refused, the page lists the account's devices
        java.util.function.Supplier<ArrayList<PapyrusButton>> unregister = () -> {
            ArrayList<PapyrusButton> buttons = buttons(page);
            // removeIf runs on the fresh list that buttons() built, so the page's views are left
            // as they are.
            buttons.removeIf(button -> !button.isShown() || !"unregister-device".equals(button.valueForProperty("action")));
            return buttons;
        };
        waitFor(() -> unregister.get().size() == 3);
        assertEquals(3, unregister.get().size());
        // The button is chosen by its "device" property, D2.
        tap(unregister.get().stream().filter(button -> "D2".equals(button.valueForProperty("device"))).findFirst().get());
        // the one unregistered, this device takes its place
        java.util.function.Supplier<java.util.Set<String>> devices = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1")
                .getAsJsonObject("kept").keySet();
        // Done once D2 is gone, three devices are kept again and no unregister button is shown any
        // more.
        waitFor(() -> !devices.get().contains("devices/D2") && devices.get().stream().filter(key -> key.startsWith("devices/")).count() == 3
                && unregister.get().isEmpty());
        MainCloud cloud = MainCloud.getMainCloud();
        // The key that took D2's place is the current device's own identifier.
        assertTrue(!devices.get().contains("devices/D2") && devices.get().contains("devices/" + cloud.getCurrentDevice().getIdentifier()));
        MainCloud.releaseMainCloud(cloud);
        assertTrue(unregister.get().isEmpty());
    }

    @Test
    public void anAuthorizeButtonWithoutAnAuthorizeURLLeavesTheLoginPageAsItIs() throws Exception {
        // the main catalog as the store sent it, its login with an authorize button that names no authorize-url
        File catalog = new File(net.jalsavo.papyrus.basekit.BaseKit.getPathForLibraryDirectory(), "catalogs/MainApp");
        copyAssets("catalogs/MainApp", catalog);
        File cloud = new File(catalog, "catalog_cloud.sbml");
        // String.replace rewrites every occurrence. A paragraph with an "authorize" button for the
        // login form, and no authorize-url, is placed before the login button's paragraph.
        Files.write(cloud.toPath(), new String(Files.readAllBytes(cloud.toPath()), StandardCharsets.UTF_8).replace("<p><button object=\"button\" label=\"로그인\"",
                "<p><button object=\"button\" label=\"인증\" action=\"authorize\" form=\"login\" width=\"100\" height=\"44\"/></p>\n"
                + "<p><button object=\"button\" label=\"로그인\"").getBytes(StandardCharsets.UTF_8));
        startOn("V_CLOUD");
        View page = mLaunched.get().getControllerForSubView("V_CLOUD").getView();
        waitFor(() -> button(page, "인증") != null);
        tap(button(page, "인증"));
        // There is nothing to wait for, because nothing should change. One second of looper time
        // lets any work the tap posted run before the check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // nothing to authorize with: the login stays, no one logged in
        assertTrue(button(page, "로그인") != null && !loggedIn());
    }

    /** The asset folder's files, copied into the folder. */
    private static void copyAssets(String path, File to) throws java.io.IOException {
        // list() gives the names inside an asset folder. A path with no entries is taken as a
        // single file.
        String[] names = RuntimeEnvironment.getApplication().getAssets().list(path);
        if (names.length == 0) {
            // Creates the target's parent folders first, because Files.copy does not create them.
            to.getParentFile().mkdirs();
            try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
                // REPLACE_EXISTING lets a later test copy over files that an earlier copy left in
                // the library directory.
                Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // For a folder, each entry is copied recursively into the matching place under the target.
        for (String name : names)
            copyAssets(path + "/" + name, new File(to, name));
    }

    @Test
    public void theSettingsPageResetsTheApp() throws Exception {
        // Logs in through the cloud API and then shows the settings page.
        View page = loggedInSubView("V_SETTINGS");
        // my books lists an imported book, which the store does not know (its row's update button asks it in vain)
        BookAppJobsTest.importBook(mLaunched, "imported", "Imported");
        mLaunched.get().setSubView("V_MYBOOKS");
        View myBooks = mLaunched.get().getControllerForSubView("V_MYBOOKS").getView();
        // My books lists exactly the imported book before the reset.
        waitFor(() -> cells(myBooks) == 1);
        assertEquals(1, cells(myBooks));
        mLaunched.get().setSubView("V_SETTINGS");
        waitFor(() -> button(page, "앱 초기화") != null);
        tap(button(page, "앱 초기화"));
        // The reset runs only after its confirmation, and the test waits for the toast that
        // follows.
        confirm("모든 데이터를 지우고 앱을 처음 상태로 되돌리시겠습니까?");
        waitFor(() -> "초기화되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // the account is logged out, my books emptied
        assertTrue(!loggedIn());
        mLaunched.get().setSubView("V_MYBOOKS");
        // After the reset my books has no cells, and the account is logged out.
        waitFor(() -> cells(myBooks) == 0);
        assertEquals(0, cells(myBooks));
    }

    /** Whether the account is logged in (the cloud taken and let go, as the app's parts do). */
    private static boolean loggedIn() {
        // Every getMainCloud() here is paired with releaseMainCloud() before returning, so the
        // check leaves the cloud as it found it.
        MainCloud cloud = MainCloud.getMainCloud();
        boolean loggedIn = cloud.isLoggedIn();
        MainCloud.releaseMainCloud(cloud);
        return loggedIn;
    }

    /**
     * The quiz's answer boxes in tree order. Each box carries a "question" property with the id of
     * its question.
     */
    private static ArrayList<net.jalsavo.papyrus.PapyrusCheckBox> answers(View root) {
        return findViews(root, net.jalsavo.papyrus.PapyrusCheckBox.class, new ArrayList<net.jalsavo.papyrus.PapyrusCheckBox>());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aQuizFromTheStoresCollectionIsAnsweredAndScored() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // Two questions with opposite answers. Choosing the first box for both (the "o" side) is
        // right for q1 and wrong for q2, so the expected score is "1/2".
        data.add("collections", com.google.gson.JsonParser.parseString("{\"MainApp\":{\"quiz\":["
                + "{\"id\":\"q1\",\"title\":\"1+1=2\",\"o\":\"selected\",\"x\":\"deselected\"},"
                + "{\"id\":\"q2\",\"title\":\"2+2=5\",\"o\":\"deselected\",\"x\":\"selected\"}]}}"));
        mServer.setData(data);
        MainViewController controller = startOn("V_QUIZ");
        // the questions: the store's "quiz" collection, which the quiz page fetches
        StoreCatalog catalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
        // The quiz can only start once both units have arrived from the server.
        waitFor(() -> catalog.getNumberOfDisplayUnitsInCollectionOfName("quiz") == 2);

        View root = controller.getWindow().getDecorView();
        // The quiz page's first non-navibar button is pressed directly to start the quiz.
        buttons(controller.getControllerForSubView("V_QUIZ").getView()).get(0).buttonPressed(null);
        // "O" to each: right for the first question, wrong for the second; the chosen box looks chosen, the other not
        for (String question : new String[] { "q1", "q2" }) {
            // Waits until a box for this question is shown, since the questions come one after
            // another.
            waitFor(() -> answers(root).stream().anyMatch(box -> question.equals(box.valueForProperty("question"))));
            ArrayList<net.jalsavo.papyrus.PapyrusCheckBox> boxes = answers(root);
            // Only this question's boxes are kept. In tree order the first is taken as the one
            // chosen, and the second as the other.
            boxes.removeIf(box -> !question.equals(box.valueForProperty("question")));
            boxes.get(0).buttonPressed(null);
            // (the page may still be laying out its boxes under a busy machine)
            waitFor(() -> BookAppJobsTest.showsChosenMark(boxes.get(0)) && !BookAppJobsTest.showsChosenMark(boxes.get(1)));
            assertTrue(BookAppJobsTest.showsChosenMark(boxes.get(0)) && !BookAppJobsTest.showsChosenMark(boxes.get(1)));
        }
        // The score label reads "1/2": one right answer out of two questions.
        waitFor(() -> findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/2".equals(label.getText())));
        assertTrue(findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/2".equals(label.getText())));
    }

    /** The main catalog as the store sent it, each of its files' first "from" replaced by the "to" after it. */
    private static void mainAppCatalog(String... fileFromTo) throws java.io.IOException {
        File catalog = new File(net.jalsavo.papyrus.basekit.BaseKit.getPathForLibraryDirectory(), "catalogs/MainApp");
        copyAssets("catalogs/MainApp", catalog);
        for (int i = 0; i < fileFromTo.length; i += 3) {
            File file = new File(catalog, fileFromTo[i]);
            // The file is read and written back as UTF-8, the charset the catalog files use.
            Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace(fileFromTo[i + 1], fileFromTo[i + 2]).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aQuizAllowingRetriesEndsOnAPageWithFewerQuestionsThanItHolds() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // A single question: right for the first box, wrong for the second.
        data.add("collections", com.google.gson.JsonParser.parseString("{\"MainApp\":{\"quiz\":["
                + "{\"id\":\"q1\",\"title\":\"1+1=2\",\"o\":\"selected\",\"x\":\"deselected\"}]}}"));
        mServer.setData(data);
        // two questions a page, retries allowed; the one question fills the first slot of the question page
        mainAppCatalog("catalog_quiz.sbml", "target=\"page\"", "target=\"page\" allows-retry=\"yes\" count-per-page=\"2\"",
                "quiz_default_question.sbml", "question=\"${id}\" answer=\"${o}\"", "question=\"${id[1]}\" answer=\"${o[1]}\"",
                "quiz_default_question.sbml", "question=\"${id}\" answer=\"${x}\"", "question=\"${id[1]}\" answer=\"${x[1]}\"");
        MainViewController controller = startOn("V_QUIZ");
        StoreCatalog catalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
        // Exactly one unit in the "quiz" collection.
        waitFor(() -> catalog.getNumberOfDisplayUnitsInCollectionOfName("quiz") == 1);

        View root = controller.getWindow().getDecorView();
        buttons(controller.getControllerForSubView("V_QUIZ").getView()).get(0).buttonPressed(null);
        waitFor(() -> answers(root).stream().anyMatch(box -> "q1".equals(box.valueForProperty("question"))));
        // The first box for q1 is the right answer, so the score must read "1/1" although the page
        // has room for two questions.
        answers(root).stream().filter(box -> "q1".equals(box.valueForProperty("question"))).findFirst().get().buttonPressed(null);
        // answered right, the page is done and the result shows
        waitFor(() -> findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/1".equals(label.getText())));
        assertTrue(findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/1".equals(label.getText())));
    }

    @Test
    public void anUpDownQuizInADetailViewGoesOnWithEachSwipe() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // No "o" or "x" values: in up/down play the direction of the swipe is the answer.
        data.add("collections", com.google.gson.JsonParser.parseString("{\"MainApp\":{\"quiz\":["
                + "{\"id\":\"q1\",\"title\":\"1+1=2\"},{\"id\":\"q2\",\"title\":\"2+2=5\"}]}}"));
        mServer.setData(data);
        // up/down play in the default target, a detail view
        mainAppCatalog("catalog_quiz.sbml", "target=\"page\"", "play-type=\"updown\"");
        MainViewController controller = startOn("V_QUIZ");
        StoreCatalog catalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
        waitFor(() -> catalog.getNumberOfDisplayUnitsInCollectionOfName("quiz") == 2);

        View root = controller.getWindow().getDecorView();
        buttons(controller.getControllerForSubView("V_QUIZ").getView()).get(0).buttonPressed(null);
        // Finds the question view for a given number by the display unit's QUESTION_NUMBER and
        // SUBTYPE "question". It gives null while no such view is shown.
        java.util.function.Function<String, net.jalsavo.storebase.QuizDetailBaseView> showing = number -> findViews(root,
                net.jalsavo.storebase.QuizDetailBaseView.class, new ArrayList<net.jalsavo.storebase.QuizDetailBaseView>()).stream()
                .filter(view -> view.getDisplayUnit() != null && number.equals(view.getDisplayUnit().getDataDict().get("QUESTION_NUMBER"))
                        && "question".equals(view.getDisplayUnit().getDataDict().get("SUBTYPE"))).findFirst().orElse(null);
        waitFor(() -> showing.apply("1") != null);
        // an upward swipe answers right and brings the next question, a downward one wrong and the result
        net.jalsavo.papyrus.basekit.SwipeGestureRecognizer up = new net.jalsavo.papyrus.basekit.SwipeGestureRecognizer();
        up.setDirection(net.jalsavo.papyrus.basekit.SwipeGestureRecognizer.SwipeGestureDirection.UP);
        showing.apply("1").didSwipeWithGestureRecognizer(up);
        waitFor(() -> showing.apply("2") != null);
        net.jalsavo.papyrus.basekit.SwipeGestureRecognizer down = new net.jalsavo.papyrus.basekit.SwipeGestureRecognizer();
        down.setDirection(net.jalsavo.papyrus.basekit.SwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        // Down is the wrong answer to q2, which is why the result reads "1/2".
        showing.apply("2").didSwipeWithGestureRecognizer(down);
        waitFor(() -> findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/2".equals(label.getText())));
        assertTrue(findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/2".equals(label.getText())));
    }

    @Test
    public void aQuizPageShowingItsRemainingTimeOpensBeforeTheQuizStarts() throws Exception {
        // Every "<p><button" in the quiz catalog gets a time label placed before it, so the page
        // holds a label of type "time" bound to the quiz.
        mainAppCatalog("catalog_quiz.sbml", "<p><button", "<p><label object=\"label\" type=\"time\" source=\"quiz\" width=\"200\" height=\"44\"/></p>\n<p><button");
        MainViewController controller = startOn("V_QUIZ");
        View page = controller.getControllerForSubView("V_QUIZ").getView();
        // The start button appears only if the page with the time label opened before any quiz
        // started.
        waitFor(() -> button(page, "시작") != null);
        assertTrue(button(page, "시작") != null);
    }

    @Test
    public void anInquiryFromTheSupportPageReachesTheCloud() throws Exception {
        MainViewController controller = startOn("V_SUPPORT");
        MainCloud cloud = MainCloud.getMainCloud();
        java.util.HashMap<String, Object> credentials = new java.util.HashMap<String, Object>();
        credentials.put("email", "reader@example.org");
        credentials.put("password", "secret");
        // Logs in through the cloud API directly, without the account page.
        cloud.loginViaChannel("jalsavo", credentials);
        waitFor(cloud::isLoggedIn);

        View page = controller.getControllerForSubView("V_SUPPORT").getView();
        // The fields in tree order take the e-mail, the phone number and the request text.
        ArrayList<EditText> fields = findViews(page, EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("reader@example.org");
        fields.get(1).setText("010-0000-0000");
        fields.get(2).setText("The book will not open.");
        // The first non-navibar button sends the form. It is tapped, not pressed directly.
        tap(buttons(page).get(0));
        // The inquiry is stored in the account's kept data under "cs/new".
        waitFor(() -> mServer.data().toString().contains("cs/new"));
        com.google.gson.JsonObject sent = mServer.data().getAsJsonObject("users").getAsJsonObject("U1")
                .getAsJsonObject("kept").getAsJsonObject("cs/new");
        assertEquals("The book will not open.", sent.get("requests").getAsString());
        // The confirmation comes as an alert dialog, and its message is read through the dialog's
        // shadow.
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("문의사항이 등록되었습니다.", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        MainCloud.releaseMainCloud(cloud);
        // or by mail, written by the mail app
        tap(button(page, "메일로 문의"));
        ArrayList<Intent> started = new ArrayList<Intent>();
        // Each poll takes the next started activity, or null, and appends it. ArrayList.add always
        // returns true, so the condition is whether the latest poll found an intent.
        // getNextStartedActivity consumes the intent, so keeping it in the list is what keeps it
        // available.
        waitFor(() -> started.add(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) && started.get(started.size() - 1) != null);
        Intent mail = started.get(started.size() - 1);
        // ACTION_SENDTO is the intent action for writing a message to an address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("[BookApp] 문의합니다", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The app started, the account logged in on the cloud, then the given sub-view shown. */
    private View loggedInSubView(String subView) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        // One second of looper time for the launch's posted tasks before logging in.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainCloud cloud = MainCloud.getMainCloud();
        java.util.HashMap<String, Object> credentials = new java.util.HashMap<String, Object>();
        credentials.put("email", "reader@example.org");
        credentials.put("password", "secret");
        // Logs in through the cloud API with U1's credentials, the same as the support test.
        cloud.loginViaChannel("jalsavo", credentials);
        waitFor(cloud::isLoggedIn);
        MainCloud.releaseMainCloud(cloud);
        // The sub-view is shown only after the login, so its page is built for a logged-in
        // account.
        mLaunched.get().setSubView(subView);
        return mLaunched.get().getControllerForSubView(subView).getView();
    }

    private static int cells(View page) {
        // The number of cells that BookAppJobsTest.books finds on the page.
        return BookAppJobsTest.books(page).size();
    }

    @Test
    public void theCouponsAndPurchasesPagesListTheAccountsOwn() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // U1 holds two coupons (C-1 registered, C-2 exchanged) and one purchase of P1 at a price
        // of 1000.
        data.getAsJsonObject("users").getAsJsonObject("U1").add("coupons", com.google.gson.JsonParser.parseString(
                "[{\"coupon_code\":\"C-1\",\"title\":\"One\",\"status\":\"registered\",\"created_at\":1},"
                + "{\"coupon_code\":\"C-2\",\"title\":\"Two\",\"status\":\"exchanged\",\"created_at\":2}]"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", com.google.gson.JsonParser.parseString(
                "[{\"product_id\":\"P1\",\"receipt\":\"R-1\",\"type\":\"normal\",\"created_at\":1,\"price\":1000}]"));
        mServer.setData(data);

        // The same object, now with the store-wide coupon table, is sent again. C-1 gives P1; C-3
        // gives P1 as well but does not belong to the account yet.
        data.add("coupons", com.google.gson.JsonParser.parseString("{\"C-1\":{\"product_id\":\"P1\"},\"C-3\":{\"title\":\"Three\",\"product_id\":\"P1\"}}"));
        mServer.setData(data);

        View coupons = loggedInSubView("V_COUPONS");
        // One cell for each of the account's two coupons.
        waitFor(() -> cells(coupons) == 2);
        assertEquals(2, cells(coupons));
        // with no code typed, the field asks for it
        tap(button(coupons, "등록"));
        waitFor(() -> "쿠폰 번호를 입력해 주세요.".equals(alert()));
        assertEquals("쿠폰 번호를 입력해 주세요.", alert());
        // a coupon's code typed in is registered, and listed
        field(coupons, "쿠폰 번호").setText("C-3");
        tap(button(coupons, "등록"));
        waitFor(() -> cells(coupons) == 3);
        assertEquals(3, cells(coupons));
        assertEquals("C-3", mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("coupons").get(2)
                .getAsJsonObject().get("coupon_code").getAsString());
        // the registered coupon is exchanged for its product with a tap on its button
        data = mServer.data();
        data.add("products", com.google.gson.JsonParser.parseString("{\"P1\":{\"stores\":[\"jalsavo\"],\"items\":[\"I1\"]}}"));
        data.add("items", com.google.gson.JsonParser.parseString("{\"I1\":{\"title\":\"Coupon Book\",\"file\":\"files/I1.bxp\"}}"));
        // The coupon's product needs a file on the server for the exchange to go through.
        bookFile("I1.bxp", "1.0", 0);
        mServer.setData(data);
        // button() takes the first shown exchange button in tree order.
        tap(button(coupons, "교환"));
        // The exchange shows as a second purchase, whose source is "coupon".
        waitFor(() -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("purchases").size() == 2);
        assertEquals("coupon", mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("purchases").get(1)
                .getAsJsonObject().get("source").getAsString());
        mLaunched.get().setSubView("V_PURCHASES");
        View purchases = mLaunched.get().getControllerForSubView("V_PURCHASES").getView();
        waitFor(() -> cells(purchases) == 2);
        assertEquals(2, cells(purchases));
        // the row shows the purchase: product and price
        View cell = findViews(purchases, net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).get(0);
        // Text of the first purchase cell's page, first 40 characters. It must name P1 and the
        // price 1000.
        String row = findViews(cell, net.jalsavo.papyrus.PapyrusSbmlView.class, new ArrayList<net.jalsavo.papyrus.PapyrusSbmlView>())
                .get(0).getPage().getImpl().getDocument().getText(0, 40);
        assertTrue(row, row.contains("P1") && row.contains("1000"));
        // the purchases of the account are restored from the page, which then lists them as the store has them now (one
        // more, made on another device)
        data = mServer.data();
        // A product bought on another device is added on the server only. The page learns of it
        // through the restore.
        data.getAsJsonObject("products").add("P2", com.google.gson.JsonParser.parseString("{\"stores\":[\"jalsavo\"],\"items\":[\"I2\"]}"));
        data.getAsJsonObject("items").add("I2", com.google.gson.JsonParser.parseString("{\"title\":\"Other Book\",\"file\":\"files/I1.bxp\"}"));
        data.getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("purchases").add(com.google.gson.JsonParser.parseString(
                "{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":3,\"price\":500}"));
        mServer.setData(data);
        // Waits until no throbber is in the window, because the tap below is a real touch that a
        // throbber over the page could take.
        waitFor(() -> findViews(purchases.getRootView(), net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty());
        tap(button(purchases, "구매 복원"));
        waitFor(() -> "구매 복원이 완료되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("구매 복원이 완료되었습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the restore the page lists all three purchases the server now holds.
        waitFor(() -> cells(purchases) == 3);
        assertEquals(3, cells(purchases));
    }

    @Test
    public void theAdultPageVerifiesTheAccountWithTheStore() throws Exception {
        MainViewController controller = startOn("V_ADULT");
        MainCloud cloud = MainCloud.getMainCloud();
        java.util.HashMap<String, Object> credentials = new java.util.HashMap<String, Object>();
        credentials.put("email", "reader@example.org");
        credentials.put("password", "secret");
        cloud.loginViaChannel("jalsavo", credentials);
        waitFor(cloud::isLoggedIn);
        // what the app asks the servers after a login is answered
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        MainStore store = MainStore.getMainStore();
        assertTrue(cloud.isLoggedIn());
        assertTrue(!store.isAdult());

        // the account is found adult (elsewhere); the page's check asks the store
        com.google.gson.JsonObject data = mServer.data();
        // The server marks U1 adult. The app only learns of it when the page asks.
        data.getAsJsonObject("users").getAsJsonObject("U1").addProperty("adult", "yes");
        mServer.setData(data);
        // The adult page's first non-navibar button is pressed directly to start the check.
        buttons(controller.getControllerForSubView("V_ADULT").getView()).get(0).buttonPressed(null);
        waitFor(store::isAdult);
        assertTrue(store.isAdult());
        MainCloud.releaseMainCloud(cloud);
    }

    /** A store action fired on the shown sub-view, as a page's button fires it. */
    private void act(String action, String... keysAndValues) {
        // Arguments come in key/value pairs, so their count must be even. The action goes to the
        // main controller as a button's action would.
        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        mLaunched.get().performActionWithParams(action, new net.jalsavo.papyrus.PapyrusDataActionParams(params), null);
    }

    @Test
    public void aNormalEventWithoutAURLIsSubmittedAtOnce() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // A normal event for P1 with no URL, so confirming it should submit it at once instead of
        // opening a page.
        data.add("events", com.google.gson.JsonParser.parseString("{\"E1\":{\"title\":\"Spring\",\"type\":\"normal\",\"product\":\"P1\"}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        act("event", "event", "E1");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirms the event's prompt through the dialog's positive button.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The submitted event shows in U1's data as a purchase with source "event".
        waitFor(() -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1").toString().contains("\"source\":\"event\""));
        assertTrue(mServer.data().getAsJsonObject("users").getAsJsonObject("U1").toString().contains("\"source\":\"event\""));
        // No activity was started, which shows no link was opened for the event.
        assertEquals(null, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A store action fired on the store page by its script (no button fires it), as in BookAppJobsTest. */
    private void fire(String action, String... keysAndValues) {
        // Key/value pairs as in act, but the action goes through the store controller's
        // scriptDidFireAction, as if the page's script had fired it.
        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        ((net.jalsavo.bookapp.storeview.StoreViewController) mLaunched.get().getControllerForSubView("V_STORE")).scriptDidFireAction(null, action, params);
        // Runs the main-looper tasks that are already due, without moving the clock, so the
        // action's synchronous work is done before the caller waits.
        ShadowLooper.idleMainLooper();
    }

    /** The data of the page shown over the store page, once shown; else null. */
    private java.util.HashMap<String, Object> shownPage() {
        // Searches the whole window, because the page is shown over the store page and not inside
        // it.
        ArrayList<net.jalsavo.storebase.StorePageBaseView> pages = findViews(mLaunched.get().getWindow().getDecorView(),
                net.jalsavo.storebase.StorePageBaseView.class, new ArrayList<net.jalsavo.storebase.StorePageBaseView>());
        // The first StorePageBaseView in tree order. Its data is returned only once its display
        // unit is set.
        return pages.isEmpty() || pages.get(0).getDisplayUnit() == null ? null : pages.get(0).getDisplayUnit().getDataDict();
    }

    @Test
    public void aPageOfTheAccountsDataKeptInTheCloudShowsTheData() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // The account keeps a "data/shelf" entry whose data has a title.
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", com.google.gson.JsonParser.parseString(
                "{\"data/shelf\":{\"data\":{\"title\":\"My Shelf\"}}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        // The fired page takes its data from the cloud entry for the display unit "shelf".
        fire("page", "source", "cloud", "display-unit", "shelf");
        waitFor(() -> shownPage() != null);
        assertTrue("a page is shown", shownPage() != null);
        // The page's data carries the kept title under "title".
        assertEquals("My Shelf", shownPage().get("title"));
    }

    @Test
    public void aPageOfTheReviewOfABookInTheCloudShowsTheReview() throws Exception {
        // the account bought B2 and reviewed it
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        // The receipt links R-2 to U1 and P2, matching the purchase added below.
        data.add("receipts", com.google.gson.JsonParser.parseString("{\"R-2\":{\"user\":\"U1\",\"product_id\":\"P2\"}}"));
        com.google.gson.JsonObject account = data.getAsJsonObject("users").getAsJsonObject("U1");
        account.add("purchases", com.google.gson.JsonParser.parseString("[{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":1}]"));
        // The account keeps text for B2 under "reviews/B2".
        account.add("kept", com.google.gson.JsonParser.parseString("{\"reviews/B2\":{\"review\":\"Lovely\"}}"));
        mServer.setData(data);
        // logged in by the account page, which then asks the cloud for the account's books; then the store page
        loggedInByTheAccountPage();
        MainCloud cloud = MainCloud.getMainCloud();
        // The cloud must know the bought B2 before the page that asks for its text is fired.
        waitFor(() -> cloud.getItemForIdentifier("B2") != null);
        MainCloud.releaseMainCloud(cloud);
        mLaunched.get().setSubView("V_STORE");
        fire("page", "source", "review", "item", "B2", "display-unit", "review");
        waitFor(() -> shownPage() != null);
        assertTrue("a page is shown", shownPage() != null);
        // The kept text shows in the page's data under "review.text".
        assertEquals("Lovely", shownPage().get("review.text"));
    }

    @Test
    public void theScriptWhenDoneOfAnActionThePagesScriptFiresRunsWithItsForm() throws Exception {
        // The page has a form "shelf" with a text field "title". The script keeps in done the
        // title that whenDone receives. newerCatalog adds a stylesheet only for .sbml names, so
        // the .js goes in alone.
        newerCatalog("<sbml><section form=\"shelf\"><p><textfield object=\"textfield\" id=\"title\" width=\"200\" height=\"44\"/></p></section></sbml>",
                "catalog_main.js", "var done = null; function whenDone(params) { done = params.title; }");
        View page = startOn("V_STORE").getControllerForSubView("V_STORE").getView();
        waitFor(() -> !findViews(page, EditText.class, new ArrayList<EditText>()).isEmpty());
        findViews(page, EditText.class, new ArrayList<EditText>()).get(0).setText("Shelf");
        // The script context of the topmost store view, which ran catalog_main.js.
        net.jalsavo.papyrus.basekit.BKScriptContext script = ((net.jalsavo.bookapp.storeview.StoreViewController) mLaunched.get()
                .getControllerForSubView("V_STORE")).getTopmostStoreView().getScriptContext();
        // the page's script fires an action (no button of the page does) whose script, run when it is done, takes the page's form
        script.evaluateScript("controller.action('categorize', { 'script-when-done': 'whenDone', 'form-when-done': 'shelf' })");
        // done is read as a script value and turned into a string, so it reads "Shelf" only after
        // whenDone has run.
        waitFor(() -> "Shelf".equals(script.evaluateScript("done").toString()));
        assertEquals("Shelf", script.evaluateScript("done").toString());
    }

    @Test
    public void aLocalNotificationIsScheduledWeeklyAndShown() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // One notification entry, N1, on the server.
        data.add("notifications", com.google.gson.JsonParser.parseString("{\"N1\":{\"title\":\"Read\",\"message\":\"Time to read\"}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        // Schedules N1 on Mondays at 09:30.
        act("notification", "notification", "N1", "weekdays", "mon", "times", "09:30");
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        waitFor(() -> !org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().isEmpty());
        // The first alarm that the shadow AlarmManager recorded.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().get(0);
        java.util.Calendar fire = java.util.Calendar.getInstance();
        fire.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(java.util.Calendar.MONDAY, fire.get(java.util.Calendar.DAY_OF_WEEK));
        // 9 × 60 + 30 = 570 minutes after midnight, compared in the default time zone of the
        // Calendar built from the trigger time.
        assertEquals(9 * 60 + 30, fire.get(java.util.Calendar.HOUR_OF_DAY) * 60 + fire.get(java.util.Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // A weekly repeat: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        assertEquals(7 * 24 * 3600 * 1000L, alarm.getIntervalMs());

        // the alarm goes off: its receiver shows the notification
        alarm.operation.send();
        // Runs the receiver's work, which is already due, so the notification exists when it is
        // read.
        ShadowLooper.idleMainLooper();
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Read", org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void aVungleAdThatFailsToPlayShowsTheFailure() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // An ad entry whose vendor the app cannot play here, tied to P1.
        data.add("ads", com.google.gson.JsonParser.parseString("{\"A1\":{\"title\":\"Video\",\"vendor\":\"vungle\",\"product\":\"P1\"}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        act("ad", "ad", "A1");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failure is told in an alert dialog, and its message is read through the shadow.
        assertEquals("광고 게시에 실패했습니다.", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No purchase with source "ad" was recorded for the account.
        assertTrue(!mServer.data().getAsJsonObject("users").getAsJsonObject("U1").toString().contains("\"source\":\"ad\""));
    }

    /** The buttons of a page, without those of its navibar (sidebar, close, back). */
    static ArrayList<PapyrusButton> buttons(View page) {
        // Includes hidden buttons and keeps tree order, so get(0) is the page's first non-navibar
        // button whether or not it is shown.
        ArrayList<PapyrusButton> buttons = findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>());
        buttons.removeIf(button -> java.util.Arrays.asList("sidebar", "close", "back").contains(button.valueForProperty("type")));
        return buttons;
    }

    /** The shown button of the page (or of a part of it) with the given label. */
    static PapyrusButton button(View page, String label) {
        // Only shown buttons count. The first in tree order is returned, or null, so callers also
        // use it to test whether a button exists.
        return findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream()
                .filter(button -> button.isShown() && label.equals(button.getLabel())).findFirst().orElse(null);
    }

    /** The shown text field of the page with the given placeholder. */
    static EditText field(View page, String placeholder) {
        // The hint is passed through String.valueOf, so a field without a hint compares as "null".
        // get() throws when no shown field matches.
        return findViews(page, EditText.class, new ArrayList<EditText>()).stream()
                .filter(field -> field.isShown() && placeholder.equals(String.valueOf(field.getHint()))).findFirst().get();
    }

    /** The message of the alert shown last, or null. */
    static String alert() {
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Null while no alert dialog has been shown since the last reset.
        return alert == null ? null : org.robolectric.Shadows.shadowOf(alert).getMessage().toString();
    }

    /** The button with the label of the prompt with the given message, once shown, is tapped; the prompt is then no longer the latest. */
    static void answer(String message, String label) throws InterruptedException {
        // Waits for a prompt with the message and asserts it, so a timeout fails here with the
        // message that was actually shown.
        waitFor(() -> message.equals(alert()));
        assertEquals(message, alert());
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Of the positive, negative and neutral buttons, the first whose text is the label is
        // clicked.
        java.util.stream.Stream.of(android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL).map(prompt::getButton)
                .filter(button -> label.equals(button.getText().toString())).findFirst().get().performClick();
        // Resetting the shadow's dialogs makes alert() give null, so a later wait cannot match
        // this prompt again.
        org.robolectric.shadows.ShadowAlertDialog.reset();
    }

    /** Whether the page's text (not its fields') shows the given text. */
    private static boolean shows(View page, String text) {
        // Only shown SBML views whose page is loaded are read. The first 1000 characters of each
        // document are searched, which leaves out text fields.
        return findViews(page, net.jalsavo.papyrus.PapyrusSbmlView.class, new ArrayList<net.jalsavo.papyrus.PapyrusSbmlView>()).stream()
                .anyMatch(sbml -> sbml.isShown() && sbml.getPage() != null && sbml.getPage().getImpl().getDocument().getText(0, 1000).contains(text));
    }

    /** The confirming button of the prompt with the given message, once shown, is tapped. */
    static void confirm(String message) throws InterruptedException {
        waitFor(() -> message.equals(alert()));
        assertEquals(message, alert());
        // No reset follows, so the caller must not wait next for the same message.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A tap on the screen at the middle of the view, as the finger gives it. */
    public static void tap(View view) {
        // A tap at the centre of the view, through the same path as any other point.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap on the screen at the given point of the view. */
    static void tap(View view, float dx, float dy) {
        // The window position plus the offset gives window coordinates. The events go to the root
        // view, so whatever lies on top at that point gets them, as a finger's tap would.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + dx, y = at[1] + dy;
        long now = android.os.SystemClock.uptimeMillis();
        // The up event shares the down event's downTime, and its event time is 50 ms later, so the
        // two events make one gesture.
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether a tap at the middle of the view reaches it: the topmost shown view there is the view or lies in it. */
    static boolean reaches(View view) {
        // The centre is computed first, because the same array is reused for each child's position
        // below.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View hit = view.getRootView();
        for (boolean deeper = true; deeper && hit instanceof android.view.ViewGroup; ) {
            deeper = false;
            android.view.ViewGroup group = (android.view.ViewGroup) hit;
            // Children are tried from last to first, since the last child is drawn on top. Only
            // visible children that contain the point count. A match descends, and the loop ends
            // when no child of the current view matches.
            for (int i = group.getChildCount() - 1; i >= 0 && !deeper; i--) {
                View child = group.getChildAt(i);
                child.getLocationInWindow(at);
                if (child.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + child.getWidth() && y >= at[1] && y < at[1] + child.getHeight()) {
                    hit = child;
                    deeper = true;
                }
            }
        }
        // The tap reaches the view if the view is the view that was hit or one of its ancestors.
        // Walking up stops at a parent that is not a View, such as the view root.
        for (View up = hit; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null)
            if (up == view)
                return true;
        return false;
    }

    /** A finger drag on the screen from the given point up or down by dy, as the finger gives it. */
    public static void drag(View root, float x, float y, float dy) throws InterruptedException {
        long now = android.os.SystemClock.uptimeMillis();
        // A down, ten moves and an up, each move 20 ms after the last and a tenth of dy further.
        // For dy = -200: the moves go to y-20, y-40 … y-200, and the up comes at 220 ms at y-200.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 220, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        // Half a second of looper time for the scroll or fling the drag started to settle.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** 22 more books (U4 to U25) in the "new" showcase, more than its first page of 20. */
    private void moreBooks() throws Exception {
        // 22 units are appended to the 3 that storeData put in "new", making 25.
        com.google.gson.JsonObject data = mServer.data();
        com.google.gson.JsonArray units = data.getAsJsonObject("showcases").getAsJsonObject("Default").getAsJsonArray("new");
        for (int i = 4; i <= 25; i++)
            units.add(com.google.gson.JsonParser.parseString("{\"id\":\"U" + i + "\",\"title\":\"Book " + i + "\"}"));
        mServer.setData(data);
    }

    /** The list of the store page's showcase. */
    private static net.jalsavo.papyrus.basekit.BKScrollView list(View page) {
        // The first BKScrollView inside the page's first showcase.
        return findViews(findViews(page, net.jalsavo.storebase.ShowcaseObjectView.class, new ArrayList<net.jalsavo.storebase.ShowcaseObjectView>()).get(0),
                net.jalsavo.papyrus.basekit.BKScrollView.class, new ArrayList<net.jalsavo.papyrus.basekit.BKScrollView>()).get(0);
    }

    /**
     * The store's newer catalog "Default" (version 1.1), whose store page is the given one, with the given files
     * (name, then text or bytes; an SBML template gets an empty stylesheet beside it; a catalog.bon replaces its own).
     */
    private void newerCatalog(String page, Object... files) throws Exception {
        // The catalog zip goes where the server serves its catalogs from. The LinkedHashMap keeps
        // the entries in the order they are first put, and a name given again replaces the earlier
        // value in place.
        new File(folder.getRoot(), "server/catalogs").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(
                new File(folder.getRoot(), "server/catalogs/Default.google.zip")))) {
            java.util.LinkedHashMap<String, Object> entries = new java.util.LinkedHashMap<String, Object>();
            // The bundled catalog.bon with every quoted "1.0" replaced by "1.1", which makes the
            // server's catalog newer than the app's own.
            entries.put("catalog.bon", new String(Files.readAllBytes(Paths.get("src/main/assets/catalogs/Default/catalog.bon")), StandardCharsets.UTF_8)
                    .replace("\"1.0\"", "\"1.1\""));
            entries.put("catalog_main.sbml", page);
            for (int i = 0; i < files.length; i += 2) {
                entries.put((String) files[i], files[i + 1]);
                // Every .sbml name given in the files gets an empty .sbss beside it.
                // catalog_main.sbml is not among them, so it gets none.
                if (((String) files[i]).endsWith(".sbml"))
                    entries.put(((String) files[i]).replace(".sbml", ".sbss"), "<sbml></sbml>");
            }
            for (java.util.Map.Entry<String, Object> entry : entries.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                // A value must be a byte[] or a String; the cast fails for anything else. Strings
                // are written as UTF-8.
                zip.write(entry.getValue() instanceof byte[] ? (byte[]) entry.getValue() : ((String) entry.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The store's books (a free one, two paid ones; Half Moon between the others in a series) with their files, the "new" showcase of the store page holding them. */
    private void storeData() throws Exception {
        for (String book : new String[] { "B1", "B2", "B3" })
            bookFile(book + ".bxp", "1.0", 0);
        com.google.gson.JsonObject data = mServer.data();
        // P1 is free; P2 and P3 are paid (1000 and 3000). All are sold in the "jalsavo" store.
        data.add("products", com.google.gson.JsonParser.parseString("{"
                + "\"P1\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"yes\",\"items\":[\"B1\"],\"title\":\"Moon River\",\"price\":0},"
                + "\"P2\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"B2\"],\"title\":\"Half Moon\",\"price\":1000},"
                + "\"P3\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"B3\"],\"title\":\"Sun Days\",\"price\":3000}}"));
        // B2 names B1 as its previous item and B3 as its next.
        data.add("items", com.google.gson.JsonParser.parseString("{\"B1\":{\"title\":\"Moon River\",\"file\":\"files/B1.bxp\"},"
                + "\"B2\":{\"title\":\"Half Moon\",\"file\":\"files/B2.bxp\",\"prev-item\":\"B1\",\"next-item\":\"B3\"},"
                + "\"B3\":{\"title\":\"Sun Days\",\"file\":\"files/B3.bxp\"}}"));
        // The "new" showcase of the Default catalog lists the three books in the order B1, B2, B3.
        data.add("showcases", com.google.gson.JsonParser.parseString("{\"Default\":{\"new\":["
                + "{\"id\":\"B1\",\"item\":\"B1\",\"product\":\"P1\",\"title\":\"Moon River\"},"
                + "{\"id\":\"B2\",\"item\":\"B2\",\"product\":\"P2\",\"title\":\"Half Moon\"},"
                + "{\"id\":\"B3\",\"item\":\"B3\",\"product\":\"P3\",\"title\":\"Sun Days\"}]}}"));
        mServer.setData(data);
    }

    /** The app started on its store page, once the page shows the "new" showcase's books. */
    private View storePage() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        View page = mLaunched.get().getControllerForSubView("V_STORE").getView();
        // No preference is set and no looper time is given first, so this relies on the store page
        // being the sub-view the launch shows. waitFor gives the time.
        waitFor(() -> cells(page) >= 3);
        return page;
    }

    private static ArrayList<String> titles(View page) {
        ArrayList<String> titles = new ArrayList<String>();
        for (net.jalsavo.storebase.ShowcaseViewCell cell : findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()))
            titles.add(0, String.valueOf(cell.getDisplayUnit().getDataDict().get("title")));
        return titles;
    }

    @Test
    public void aSearchTypedOnTheStorePageListsTheMatchingBooks() throws Exception {
        storeData();
        moreBooks();
        View page = storePage();
        // the list scrolled to its end before: the results, a shorter list, show from its top
        net.jalsavo.papyrus.basekit.BKScrollView list = list(page);
        // Scrolls to the end: offset = content height − visible height. For content 1000 and
        // bounds 300, the offset is 700.
        list.setContentOffset(new net.jalsavo.papyrus.sbml.Point(0, list.getContentSize().height - list.getBounds().height));
        findViews(page, EditText.class, new ArrayList<EditText>()).get(0).setText("moon");
        // The page's first non-navibar button starts the search with "moon" in its first text
        // field.
        buttons(page).get(0).buttonPressed(null);
        waitFor(() -> cells(page) == 2);
        // Only the two titles that contain "moon" are left. Sun Days is not among them.
        assertEquals(java.util.Arrays.asList("Moon River", "Half Moon"), titles(page));
        // Each result cell must be visible in the list, which shows that the list moved back to
        // its top.
        for (net.jalsavo.storebase.ShowcaseViewCell cell : findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()))
            assertTrue(list.isSubviewVisible(cell));
        // the search cancelled, the whole list is back
        tap(button(page, "취소"));
        // With the search cancelled, the book without "moon" is listed again.
        waitFor(() -> titles(page).contains("Sun Days"));
        assertTrue(titles(page).contains("Sun Days"));
    }

    @Test
    public void aTappedBookOpensItsDetailWhoseDownloadButtonTheStoreRefusesForAnUnboughtBook() throws Exception {
        storeData();
        View page = storePage();
        // The cell is chosen by its unit's identifier, B3, the paid book at 3000.
        tap(findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>())
                .stream().filter(cell -> "B3".equals(cell.getDisplayUnit().getIdentifier())).findFirst().get());
        View root = mLaunched.get().getWindow().getDecorView();
        // The list is filled by the same findViews call that ends the wait, and then used as the
        // detail view.
        ArrayList<net.jalsavo.bookapp.storeview.StoreDetailView> details = new ArrayList<net.jalsavo.bookapp.storeview.StoreDetailView>();
        waitFor(() -> !findViews(root, net.jalsavo.bookapp.storeview.StoreDetailView.class, details).isEmpty());
        // True when a label in the detail reads the text exactly.
        java.util.function.Predicate<String> shown = text -> findViews(details.get(0), net.jalsavo.papyrus.PapyrusLabel.class,
                new ArrayList<net.jalsavo.papyrus.PapyrusLabel>()).stream().anyMatch(label -> text.equals(label.getText()));
        assertTrue(shown.test("Sun Days"));
        // the page lies on a solid background over the store's list
        assertTrue(opaque(details.get(0)));
        // the price: the store's payment product of the book, asked for in a batch 200 ms (of the clock) later
        waitFor(() -> shown.test("3,000원"));
        assertTrue(shown.test("3,000원"));
        ArrayList<PapyrusButton> buttons = buttons(details.get(0));
        // The detail's last non-navibar button carries the "download" action.
        assertEquals("download", buttons.get(buttons.size() - 1).valueForProperty("action"));
        // the download of the paid book, not bought, is asked for and refused by the store (403): the app tells so, no book
        tap(buttons.get(buttons.size() - 1));
        java.util.function.Supplier<String> alert = () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        waitFor(() -> alert.get() != null);
        // The download is refused with 403, and the alert names the book and the code.
        assertEquals("「Sun Days」의 다운로드를 실패했습니다. (ERROR=403)", alert.get());
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("B3").hasValidBook());
        // its purchase button presents the payment page, which lies on a solid background too
        tap(buttons.get(0));
        // The payment page is added as the last child of the detail's grandparent, so it is read
        // from there each time.
        ViewGroup main = (ViewGroup) details.get(0).getParent().getParent();
        java.util.function.Supplier<View> payment = () -> main.getChildAt(main.getChildCount() - 1);
        // Done once the payment page shows its title label and its alpha is 1, meaning it has
        // finished fading in.
        waitFor(() -> findViews(payment.get(), net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "결제".equals(label.getText())) && payment.get().getAlpha() == 1);
        assertTrue(opaque(payment.get()));
        // a payment method opens the payment server's page, which refuses (nothing is paid here); its back button asks
        // whether to stop, and stopping closes it with the payment page
        View methods = payment.get();
        // The card payment method opens the payment process view.
        tap(button(methods, "신용카드"));
        ArrayList<net.jalsavo.storebase.PaymentProcessBaseView> processes = new ArrayList<net.jalsavo.storebase.PaymentProcessBaseView>();
        // The process view counts as in place once its y reaches 0.
        waitFor(() -> !findViews(root, net.jalsavo.storebase.PaymentProcessBaseView.class, processes).isEmpty() && processes.get(0).getY() == 0);
        View process = processes.get(0);
        assertEquals(0, (int) process.getY());
        // The process view's navibar back button asks before it stops.
        tap(BookAppJobsTest.navibarButton(process, "back"));
        confirm("중단하시겠습니까?");
        // Stopping takes both the process view and the payment page out of the view tree.
        waitFor(() -> process.getParent() == null && methods.getParent() == null);
        assertTrue(process.getParent() == null && methods.getParent() == null);
        // Opens the payment page again, to close it through its own close button this time.
        tap(buttons.get(0));
        waitFor(() -> findViews(payment.get(), net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "결제".equals(label.getText())) && payment.get().getAlpha() == 1);
        // the payment page's close button and then the detail's back button take them away, back to the store's list
        View paymentPage = payment.get();
        tap(BookAppJobsTest.navibarButton(paymentPage, "close"));
        waitFor(() -> paymentPage.getParent() == null);
        tap(BookAppJobsTest.navibarButton(details.get(0), "back"));
        // Back on the detail takes it out of the tree, leaving the store's list.
        waitFor(() -> details.get(0).getParent() == null);
        assertTrue(paymentPage.getParent() == null && details.get(0).getParent() == null);
    }

    /** Whether a view of the page's whole size in it has an opaque background. */
    private static boolean opaque(View page) {
        // Counts the page itself too, since findViews includes it.
        return findViews(page, View.class, new ArrayList<View>()).stream().anyMatch(view -> view.isOpaque()
                && view.getWidth() == page.getWidth() && view.getHeight() == page.getHeight());
    }

    /** The app started by a deep link, on its store page. */
    private void startWithLink(String link) {
        // The app is launched with ACTION_VIEW and the link's URI, so the launch itself handles
        // the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
    }

    @Test
    public void aDeepLinkOpensTheDetailOfTheBookItNames() throws Exception {
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        // Points currency PT. P2 costs 10 PT, the B2 unit of the showcase sells for PT, and the
        // account holds 5.
        data.add("points", com.google.gson.JsonParser.parseString("{\"PT\":{\"title\":\"코인\"}}"));
        data.getAsJsonObject("products").getAsJsonObject("P2").add("points", com.google.gson.JsonParser.parseString("{\"PT\":10}"));
        data.getAsJsonObject("showcases").getAsJsonObject("Default").getAsJsonArray("new").get(1).getAsJsonObject().addProperty("points", "PT");
        data.getAsJsonObject("users").getAsJsonObject("U1").add("points", com.google.gson.JsonParser.parseString("{\"PT\":{\"total_amount\":5}}"));
        mServer.setData(data);
        // The link asks for the detail of B3 on the store sub-view.
        startWithLink("dalmerix://app?action=detail&display-unit=B3&subview=V_STORE");
        View root = mLaunched.get().getWindow().getDecorView();
        // True when any shown detail view in the window has a label with exactly the text.
        java.util.function.Predicate<String> shown = text -> findViews(root, net.jalsavo.bookapp.storeview.StoreDetailView.class,
                new ArrayList<net.jalsavo.bookapp.storeview.StoreDetailView>()).stream().anyMatch(detail -> findViews(detail,
                net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>()).stream().anyMatch(label -> text.equals(label.getText())));
        waitFor(() -> shown.test("Sun Days") && shown.test("3,000원"));
        assertTrue(shown.test("Sun Days"));
        assertTrue(shown.test("3,000원"));
        // The first button in the window whose action is "purchase".
        PapyrusButton purchase = findViews(root, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream()
                .filter(button -> "purchase".equals(button.valueForProperty("action"))).findFirst().get();
        // A book without points shows its price in won on the purchase button.
        assertEquals("3,000원", purchase.getLabel());

        // a book its unit sells for the store's points (10 coins; the store's page named them from the start), the account
        // holding 5: logged in on the account page, the book's detail asks 10 coins for it
        mLaunched.get().setSubView("V_CLOUD");
        View account = mLaunched.get().getControllerForSubView("V_CLOUD").getView();
        waitFor(() -> button(account, "로그인") != null);
        field(account, "이메일").setText("reader@example.org");
        field(account, "비밀번호").setText("secret");
        tap(button(account, "로그인"));
        waitFor(() -> button(account, "로그인") == null && findViews(root, net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty());
        mLaunched.get().setSubView("V_STORE");
        // newIntent delivers a link for B2 to the running activity instead of launching a new one.
        mLaunched.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dalmerix://app?action=detail&display-unit=B2&subview=V_STORE")));
        // The purchase button shows the points price with the currency's title.
        waitFor(() -> button(root, "10코인") != null);
        PapyrusButton buy = button(root, "10코인");
        assertTrue(buy != null && "purchase".equals(buy.valueForProperty("action")));
        // too few: the store refuses, and the app tells so (no page sells the points, so it finds nothing to buy them with)
        java.util.function.Supplier<com.google.gson.JsonObject> user = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1");
        tap(buy);
        // Three prompts in turn: the purchase confirmation, the refusal for too few coins, and
        // nothing found to buy coins with.
        confirm("Half Moon를 10코인에 구입하시겠습니까?");
        confirm("코인 부족으로 구매에 실패했습니다.");
        confirm("요청한 정보를 찾을 수 없습니다.");
        // The refused purchase left the account with no purchases.
        assertEquals(0, user.get().getAsJsonArray("purchases").size());
        // with 15 coins it is bought with them: 5 are left, and the book is the account's (the app queues its download, and
        // its button then offers to open it)
        data = mServer.data();
        // 15 coins are enough: 15 − 10 leaves 5.
        data.getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("points").getAsJsonObject("PT").addProperty("total_amount", 15);
        mServer.setData(data);
        tap(buy);
        confirm("Half Moon를 10코인에 구입하시겠습니까?");
        // The button changes to open the book, and a toast says the download is queued.
        waitFor(() -> "열기".equals(buy.getLabel()) && org.robolectric.shadows.ShadowToast.showedToast("다운로드가 예약되었습니다."));
        assertEquals("열기", buy.getLabel());
        assertEquals(5, user.get().getAsJsonObject("points").getAsJsonObject("PT").get("total_amount").getAsInt());
        // The purchase is recorded with source "points".
        assertEquals("points", user.get().getAsJsonArray("purchases").get(0).getAsJsonObject().get("source").getAsString());
        // its wishlist button puts the book in the wish list; tapped again (a moment later), the app tells it is there
        tap(button(root, "위시리스트"));
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("위시리스트에 저장되었습니다."));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("위시리스트에 저장되었습니다."));
        // One second of looper time between the two taps, so the second is handled apart from the
        // first.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        tap(button(root, "위시리스트"));
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("이미 위시리스트에 들어있습니다."));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("이미 위시리스트에 들어있습니다."));
    }

    @Test
    public void anOpenOrDownloadLinkOfAnUnboughtBookNoPageShowedIsRefusedByTheStore() throws Exception {
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        // P4 and B4 are on the server, but no showcase lists them and no file is written for B4.
        data.getAsJsonObject("products").add("P4", com.google.gson.JsonParser.parseString(
                "{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"B4\"],\"title\":\"Star Gate\",\"price\":2000}"));
        data.getAsJsonObject("items").add("B4", com.google.gson.JsonParser.parseString("{\"title\":\"Star Gate\",\"file\":\"files/B4.bxp\"}"));
        mServer.setData(data);
        // the book is asked for its download, to be opened once downloaded
        startWithLink("dalmerix://app?action=open&item=B4&subview=V_STORE");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog refused = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(refused).getMessage().toString().contains("403"));
        mLaunched.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dalmerix://app?action=download&item=B4&subview=V_STORE")));
        // A new dialog, not the one from the open link, also names 403.
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != refused);
        android.app.AlertDialog again = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != refused && org.robolectric.Shadows.shadowOf(again).getMessage().toString().contains("403"));
        // Neither link left a valid B4 in my books.
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("B4").hasValidBook());
        // an item the store does not know (the catalog's refresh, which freezes the app too, left out): either link asks
        // for it and ends there, the app not left frozen, nothing told
        View root = mLaunched.get().getWindow().getDecorView();
        java.util.function.BooleanSupplier frozen = () -> !findViews(root, net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty();
        // Waits until the throbber the earlier links left has gone.
        waitFor(() -> !frozen.getAsBoolean());
        for (String action : new String[] { "open", "download" }) {
            // An unknown item, with the catalog refresh turned off by the link. Each link must
            // show the throbber and then take it away again.
            mLaunched.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dalmerix://app?action=" + action + "&item=NO-SUCH&needs-updating-catalog=no")));
            waitFor(frozen);
            assertTrue(frozen.getAsBoolean());
            waitFor(() -> !frozen.getAsBoolean());
            assertTrue(!frozen.getAsBoolean());
        }
        // The latest dialog is still the second 403 alert, so neither unknown-item link showed an
        // alert.
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == again);
        // the free book, opened by its link, is downloaded and read; its page's purchase button (the reader's purchase
        // action) names an item the store does not know, and the app tells that it found nothing
        new File(folder.getRoot(), "server/files").mkdirs();
        // Replaces B1's file with a one-page book whose only button buys an unknown item.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(folder.getRoot(), "server/files/B1.bxp")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"Moon River\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p><button object=\"button\" label=\"Buy\" action=\"purchase\" item=\"NO-SUCH\" width=\"100\" height=\"44\"/></p></sbml>".getBytes(StandardCharsets.UTF_8));
        }
        mLaunched.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dalmerix://app?action=open&item=B1&needs-updating-catalog=no")));
        // peek leaves the reader's intent in place, and get takes it when the reader is built.
        waitFor(() -> org.robolectric.Shadows.shadowOf(mLaunched.get()).peekNextStartedActivity() != null);
        ActivityController<net.jalsavo.bookapp.bookview.BookViewController> reader = Robolectric.buildActivity(
                net.jalsavo.bookapp.bookview.BookViewController.class, org.robolectric.Shadows.shadowOf(mLaunched.get()).getNextStartedActivity()).setup();
        View page = reader.get().getWindow().getDecorView();
        // Waits until the button has a width, so the centre tap lands on it.
        waitFor(() -> button(page, "Buy") != null && button(page, "Buy").getWidth() > 0);
        tap(button(page, "Buy"));
        waitFor(() -> "요청한 정보를 찾을 수 없습니다.".equals(alert()));
        assertEquals("요청한 정보를 찾을 수 없습니다.", alert());
        // the reader is left (as BookAppJobsTest.readBook leaves it), which ends its reading and its reading timer
        reader.get().dismissViewController(true);
        // The reader's activity is paused and stopped after it dismisses itself.
        reader.pause().stop();
    }

    @Test
    public void aSearchPerformsTheReloadActionOfTheShowcase() throws Exception {
        storeData();
        // The page's button searches the "new" showcase for the keyword field's value. The
        // showcase runs a toast action when it reloads.
        newerCatalog("<sbml><p><textfield object=\"textfield\" id=\"keyword\" width=\"200\" height=\"44\"/><button object=\"button\""
                + " label=\"Go\" action=\"search\" target=\"object\" params=\"object=new\" keyword=\"#{keyword}\" width=\"80\" height=\"44\"/></p>"
                + "<showcase object=\"showcase\" id=\"new\" name=\"new\" data-downloadable=\"yes\" column-count=\"1\" cell-size=\"320, 44\""
                + " action-when-reload=\"toast\" params-when-reload=\"message=Searched\" width=\"100%\" height=\"300\"/></sbml>");
        View page = storePage();
        waitFor(() -> findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream().anyMatch(button -> "Go".equals(button.getLabel())));
        findViews(page, EditText.class, new ArrayList<EditText>()).get(0).setText("moon");
        // The first non-navibar button is the search button.
        buttons(page).get(0).buttonPressed(null);
        waitFor(() -> cells(page) == 2);
        assertEquals(java.util.Arrays.asList("Moon River", "Half Moon"), titles(page));
        // The search went through the showcase's reload, which showed the toast.
        assertEquals("Searched", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStorePageLoadsTheNextPageOfItsShowcaseAtItsEnd() throws Exception {
        storeData();
        moreBooks();
        View page = storePage();
        net.jalsavo.storebase.ShowcaseObjectView showcase = findViews(page, net.jalsavo.storebase.ShowcaseObjectView.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseObjectView>()).get(0);
        // mActualNumberOfCells is private and read by reflection. It is 20 for the first page out
        // of 25 units.
        assertEquals(20, (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells"));
        // the finger drags the list (within the window) up to its end
        net.jalsavo.papyrus.basekit.BKScrollView list = list(page);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The list's bottom lies inside the window, so the drag's start point is on screen.
        assertTrue(at[1] + list.getHeight() <= page.getRootView().getHeight());
        // Drags at most five times and stops once the count reaches 25.
        for (int i = 0; i < 5 && (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells") < 25; i++)
            drag(page.getRootView(), list.getWidth() / 2f, at[1] + list.getHeight() - 10, 20 - list.getHeight());
        waitFor(() -> (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells") == 25);
        assertEquals(25, (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells"));
    }

    @Test
    public void theLaunchFetchesTheStoresNewerCatalogAndShowsItsPage() throws Exception {
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        // A "best" showcase holding only Sun Days.
        data.getAsJsonObject("showcases").getAsJsonObject("Default").add("best", com.google.gson.JsonParser.parseString(
                "[{\"id\":\"B3\",\"item\":\"B3\",\"product\":\"P3\",\"title\":\"Sun Days\"}]"));
        mServer.setData(data);
        // the store's newer catalog of the store page shows its "best" showcase
        newerCatalog("<sbml><showcase object=\"showcase\" name=\"best\" data-downloadable=\"yes\" column-count=\"1\""
                + " cell-size=\"320, 44\" width=\"100%\" height=\"100%\"/></sbml>");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        // The store page lists exactly Sun Days, which it only does once it shows the newer
        // catalog's page.
        waitFor(() -> titles(mLaunched.get().getControllerForSubView("V_STORE").getView()).equals(java.util.Arrays.asList("Sun Days")));
        // The Default catalog's version now comes from the catalog.bon that newerCatalog rewrote.
        assertEquals("1.1", MainStore.getMainStore().getCatalogForIdentifier("Default").getVersion());
        assertEquals(java.util.Arrays.asList("Sun Days"), titles(mLaunched.get().getControllerForSubView("V_STORE").getView()));
    }

    /** A book file of one page (and as many filler bytes) that the store serves. */
    private void bookFile(String name, String version, int filler) throws Exception {
        new File(folder.getRoot(), "server/files").mkdirs();
        // A book zip under the server's files folder, whose book.bon declares the given version.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(folder.getRoot(), "server/files/" + name)))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"T\", author: \"A\", version: \"" + version + "\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha</p></sbml>".getBytes(StandardCharsets.UTF_8));
            // Level 0 stores the following entries uncompressed, so the zero filler takes its full
            // size in the file and a large filler makes a slow download.
            zip.setLevel(0);
            zip.putNextEntry(new java.util.zip.ZipEntry("filler"));
            // The filler is zero bytes, filler long.
            zip.write(new byte[filler]);
        }
    }

    @Test
    public void myBooksUpdatesABookAndADownloadIsCancelledWhileItRuns() throws Exception {
        // the account bought two books, one of them (a large one) not yet downloaded
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        // The server's item B3 starts at version 1.0, like its file.
        data.getAsJsonObject("items").getAsJsonObject("B3").addProperty("version", "1.0");
        // Receipts for P2 and P3, both owned by U1.
        data.add("receipts", com.google.gson.JsonParser.parseString("{\"R-2\":{\"user\":\"U1\",\"product_id\":\"P2\"},\"R-3\":{\"user\":\"U1\",\"product_id\":\"P3\"}}"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", com.google.gson.JsonParser.parseString(
                "[{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":1},"
                + "{\"product_id\":\"P3\",\"receipt\":\"R-3\",\"type\":\"normal\",\"created_at\":1}]"));
        mServer.setData(data);
        // 8,000,000 filler bytes make B2's download long enough to cancel while it runs.
        bookFile("B2.bxp", "1.0", 8000000);
        bookFile("B3.bxp", "1.0", 0);
        loggedInByTheAccountPage();
        // Downloads B3 through the main controller's download action.
        act("download", "item", "B3");
        net.jalsavo.papyrus.mybooks.MyBooksItem sunDays = MyBooksStorage.getMainStorage().getItemForIdentifier("B3");
        waitFor(sunDays::hasValidBook);
        // the store has a newer version of it: its row in my books offers the update, which downloads it; tapped again while
        // the download runs (the store holding its answers meanwhile), it asks whether to cancel, and the cancelled download is
        // gone, the book as it was
        data = mServer.data();
        // The item and its file on the server both move to 1.1, so my books offers the update.
        data.getAsJsonObject("items").getAsJsonObject("B3").addProperty("version", "1.1");
        mServer.setData(data);
        bookFile("B3.bxp", "1.1", 0);
        mLaunched.get().setSubView("V_MYBOOKS");
        View myBooks = mLaunched.get().getControllerForSubView("V_MYBOOKS").getView();
        waitFor(() -> button(myBooks, "업데이트") != null);
        MyBooksStorage storage = MyBooksStorage.getMainStorage();
        // Asks the main store whether B3 is being downloaded.
        java.util.function.BooleanSupplier downloading = () -> MainStore.getMainStore().isDownloadingItem(MainStore.getMainStore().getItemForIdentifier("B3"));
        // (the row's button that a finger reaches: the list reloaded for the download may lay a row over a row let go)
        java.util.function.Supplier<PapyrusButton> update = () -> findViews(myBooks, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream()
                .filter(button -> button.isShown() && "B3".equals(button.valueForProperty("item")) && reaches(button)).findFirst().orElse(null);
        // Everything from the first tap to the emptied queue happens while the test holds the
        // server's monitor. The full update below runs after the block releases it.
        synchronized (mServer) {
            tap(update.get());
            // Waits for the download to be running and for the row's button to be reachable again.
            waitFor(() -> downloading.getAsBoolean() && update.get() != null);
            assertTrue(downloading.getAsBoolean());
            tap(update.get());
            // The second tap on the running update asks to cancel, and confirming cancels.
            confirm("「Sun Days」의 다운로드를 취소하시겠습니까?");
            waitFor(() -> !storage.containsItemInDownloadQueue(sunDays) && !downloading.getAsBoolean());
            assertTrue(!storage.containsItemInDownloadQueue(sunDays) && !downloading.getAsBoolean());
        }
        assertTrue(sunDays.hasValidBook());
        // The cancel left the book at version 1.0 and still valid.
        assertEquals("1.0", sunDays.getVersion());
        // tapped once more, the update runs to its end: the newer book is in my books
        waitFor(() -> button(myBooks, "업데이트") != null);
        tap(button(myBooks, "업데이트"));
        // The update ran to the end, and with nothing newer left the row no longer offers it.
        waitFor(() -> "1.1".equals(sunDays.getVersion()) && button(myBooks, "업데이트") == null);
        assertEquals("1.1", sunDays.getVersion());
        // the other one, tapped, is downloaded to be opened; the download is cancelled on the screen that shows it while it
        // runs (the store holding its answers meanwhile), and is gone
        net.jalsavo.papyrus.mybooks.MyBooksItem halfMoon = storage.getItemForIdentifier("B2");
        java.util.function.BooleanSupplier opening = () -> MainStore.getMainStore().isDownloadingItem(MainStore.getMainStore().getItemForIdentifier("B2"));
        synchronized (mServer) {
            // The cell is picked by title. B2 has not been downloaded yet, so the tap starts its
            // download to open it.
            tap(BookAppJobsTest.books(myBooks).stream().filter(cell -> "Half Moon".equals(cell.getDisplayUnit().getDataDict().get("title"))).findFirst().get());
            // The cancel button appears on the screen shown over my books while B2 downloads.
            waitFor(() -> button(myBooks.getRootView(), "취소") != null && opening.getAsBoolean());
            tap(button(myBooks.getRootView(), "취소"));
            waitFor(() -> button(myBooks.getRootView(), "취소") == null && !storage.containsItemInDownloadQueue(halfMoon) && !opening.getAsBoolean());
            assertTrue(button(myBooks.getRootView(), "취소") == null && !storage.containsItemInDownloadQueue(halfMoon) && !opening.getAsBoolean());
        }
        assertTrue(!halfMoon.hasValidBook());
        // The cancelled download did not open the reader.
        assertEquals(null, org.robolectric.Shadows.shadowOf(mLaunched.get()).peekNextStartedActivity());
    }

    @Test
    public void marksAndTheReadingPlaceOfABookGoToTheCloudAndComeBackFromIt() throws Exception {
        // the account bought the book; another device of it left a bookmark and the place it read up to
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        data.add("receipts", com.google.gson.JsonParser.parseString("{\"R-2\":{\"user\":\"U1\",\"product_id\":\"P2\"}}"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", com.google.gson.JsonParser.parseString(
                "[{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":1}]"));
        // Kept for B2: a reading place (location 11) saved a minute ago, in seconds, and one
        // bookmark at location 3.
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", com.google.gson.JsonParser.parseString("{"
                + "\"location/B2\":{\"location\":11,\"volume\":17,\"updated_at\":" + (System.currentTimeMillis() / 1000 - 60) + "},"
                + "\"marks/B2\":{\"mark_list_version\":1,\"marks\":[{\"type\":\"bookmark\",\"location\":3,\"length\":0,\"volume\":0,"
                + "\"marked_time\":1000,\"preview_text\":\"gamma\"}]}}"));
        mServer.setData(data);
        halfMoonFile();
        // this device: logged in on the account page, the bought book downloaded, the readings synced
        MainViewController controller = startOn("V_CLOUD");
        View account = controller.getControllerForSubView("V_CLOUD").getView();
        // The first two fields are the login's e-mail and password, and the first button is the
        // login.
        findViews(account, EditText.class, new ArrayList<EditText>()).get(0).setText("reader@example.org");
        findViews(account, EditText.class, new ArrayList<EditText>()).get(1).setText("secret");
        buttons(account).get(0).buttonPressed(null);
        waitFor(() -> MainCloud.getMainCloud().getItemForIdentifier("B2") != null);
        // Map.of is copied into a HashMap, the type the action params take.
        controller.performActionWithParams("download", new net.jalsavo.papyrus.PapyrusDataActionParams(
                new java.util.HashMap<String, Object>(java.util.Map.of("item", "B2"))), null);
        net.jalsavo.papyrus.mybooks.MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier("B2");
        waitFor(item::hasValidBook);
        controller.setSubView("V_READINGS");
        View readings = controller.getControllerForSubView("V_READINGS").getView();
        waitFor(() -> !buttons(readings).isEmpty());
        // The readings page's first non-navibar button starts the sync.
        buttons(readings).get(0).buttonPressed(null);
        // Both the kept reading place and the kept bookmark have arrived.
        waitFor(() -> item.getRecentLocationForEpisode(null) == 11 && item.getBook().getMarks().size() == 1);
        assertEquals(11, item.getRecentLocationForEpisode(null));
        assertEquals("gamma", item.getBook().getMarks().get(0).getPreviewText());

        // a bookmark made while reading goes to the cloud with the place read up to; the book is opened by a tap on it in my books
        controller.setSubView("V_MYBOOKS");
        View myBooks = controller.getControllerForSubView("V_MYBOOKS").getView();
        waitFor(() -> cells(myBooks) == 1);
        tap(BookAppJobsTest.books(myBooks).get(0));
        waitFor(() -> org.robolectric.Shadows.shadowOf(controller).peekNextStartedActivity() != null);
        ActivityController<net.jalsavo.bookapp.bookview.BookViewController> reader = Robolectric.buildActivity(
                net.jalsavo.bookapp.bookview.BookViewController.class, org.robolectric.Shadows.shadowOf(controller).getNextStartedActivity()).setup();
        // A local bookmark at location 6 is added straight to the item, not through the reader's
        // screen.
        net.jalsavo.papyrus.PapyrusBookmark bookmark = new net.jalsavo.papyrus.PapyrusBookmark();
        bookmark.setLocation(6);
        bookmark.setPreviewText("beta");
        bookmark.setMarkedTime(new java.util.Date());
        bookmark.setSource("local");
        item.addMark(bookmark);
        // at its first page the book (the second of a series) offers the one before it, or to leave: it is left
        tap(reader.get().getWindow().getDecorView(), 10, 235);
        answer("첫 페이지입니다. 이전 편을 보시겠습니까?", "나가기");
        waitFor(() -> reader.get().isFinishing());
        assertTrue(reader.get().isFinishing());
        reader.pause().stop();
        java.util.function.Supplier<com.google.gson.JsonObject> kept = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept");
        // After leaving the reader, the kept marks hold two entries, and the second is the new
        // bookmark.
        waitFor(() -> kept.get().getAsJsonObject("marks/B2").getAsJsonArray("marks").size() == 2);
        assertEquals("beta", kept.get().getAsJsonObject("marks/B2").getAsJsonArray("marks").get(1).getAsJsonObject().get("preview_text").getAsString());
        // The reading place's updated_at must be newer than the minute-old value seeded above,
        // which shows the place was sent again.
        assertTrue(kept.get().getAsJsonObject("location/B2").get("updated_at").getAsLong() > System.currentTimeMillis() / 1000 - 60);
    }

    /** A unit's template: its title, which a tap on it shows as a toast. */
    private static final String TOUCHED_TITLE = "<sbml action-when-touched=\"toast\" params-when-touched=\"message=${title}\">"
            + "<p>${title}</p></sbml>";

    /** The titles of the units that the views of the type on the page show, each drawn from its template. */
    private static <T extends net.jalsavo.storebase.StoreBaseView> ArrayList<String> shown(View page, Class<T> type) {
        // A view counts only when it is shown, has a display unit, and each SBML view in it has a
        // page. allMatch on none is true, so a view with no SBML views counts too.
        ArrayList<String> titles = new ArrayList<String>();
        for (T view : findViews(page, type, new ArrayList<T>()))
            if (view.isShown() && view.getDisplayUnit() != null && findViews(view, net.jalsavo.papyrus.PapyrusSbmlView.class,
                    new ArrayList<net.jalsavo.papyrus.PapyrusSbmlView>()).stream().allMatch(sbml -> sbml.getPage() != null))
                titles.add(String.valueOf(view.getDisplayUnit().getDataDict().get("title")));
        return titles;
    }

    /** What the cells of the page's first showcase of the type show (the value of the key of each unit), sorted. */
    private static <T extends net.jalsavo.storebase.ShowcaseObjectView> java.util.List<String> listed(View page, Class<T> type, String key) {
        // none while the page is rebuilt
        ArrayList<T> views = findViews(page, type, new ArrayList<T>());
        // Empty while no view of the type is in the tree, for example while the page is rebuilt.
        if (views.isEmpty()) return new ArrayList<String>();
        // Cells without a display unit are skipped. A missing key reads as "null", and the values
        // are sorted.
        return findViews(views.get(0), net.jalsavo.storebase.ShowcaseViewCell.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).stream().filter(cell -> cell.getDisplayUnit() != null)
                .map(cell -> String.valueOf(cell.getDisplayUnit().getDataDict().get(key))).sorted().collect(java.util.stream.Collectors.toList());
    }

    /** The toast a tap on the first shown view of the type gives. */
    private static <T extends View> String tapped(View page, Class<T> type) throws InterruptedException {
        // Resetting the toasts first means the toast returned was shown by this tap.
        org.robolectric.shadows.ShadowToast.reset();
        tap(findViews(page, type, new ArrayList<T>()).stream().filter(View::isShown).findFirst().get());
        // Null when no toast appears before waitFor gives up.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** A catalog's database (catalog.sqlite, of the app's schema) with the rows the statements insert. */
    private byte[] catalogDatabase(String... inserts) throws Exception {
        File database = new File(folder.getRoot(), "catalog.sqlite");
        // Any database left by an earlier call is deleted first, so only this schema and these
        // inserts are in it.
        database.delete();
        android.database.sqlite.SQLiteDatabase sqlite = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(database, null);
        // The catalog schema from the sources: text from "--" to the end of the line is removed,
        // the rest is split on ";", and each non-blank piece runs as a statement.
        for (String statement : new String(Files.readAllBytes(Paths.get("src/main/sql/catalog.sql")), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";"))
            if (!statement.trim().isEmpty()) sqlite.execSQL(statement);
        for (String insert : inserts) sqlite.execSQL(insert);
        sqlite.close();
        // The database's bytes once it is closed, ready to be a catalog entry.
        return Files.readAllBytes(database.toPath());
    }

    /** A page dot: a PNG of a square of the colour. */
    private static byte[] dot(int rgb) throws java.io.IOException {
        // An 8 × 8 RGB image filled with one colour. The 8 px size is the dot width that the
        // page-control assertions count on.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theBannerCardCellPanesAndWidgetOfAStorePageShowTheStoresUnitsAndActOnATap() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // The Default catalog's data: two banner pages, three cards, one unit for the cell, and
        // two panes.
        data.add("banners", com.google.gson.JsonParser.parseString("{\"Default\":{\"top\":[{\"id\":\"N1\",\"title\":\"Spring sale\"},"
                + "{\"id\":\"N2\",\"title\":\"New authors\"}]}}"));
        data.add("collections", com.google.gson.JsonParser.parseString("{\"Default\":{\"cards\":[{\"id\":\"C1\",\"title\":\"First card\"},"
                + "{\"id\":\"C2\",\"title\":\"Second card\"},{\"id\":\"C3\",\"title\":\"Third card\"}]}}"));
        data.add("units", com.google.gson.JsonParser.parseString("{\"Default\":{\"U1\":{\"id\":\"U1\",\"title\":\"Cell one\"}}}"));
        data.add("showcases", com.google.gson.JsonParser.parseString("{\"Default\":{\"days\":[{\"id\":\"D1\",\"title\":\"Monday\"},"
                + "{\"id\":\"D2\",\"title\":\"Tuesday\"}]}}"));
        mServer.setData(data);
        // Page dots of 8 px images with 6 px between them.
        String dots = " active-page-dot=\"dot_on.png\" inactive-page-dot=\"dot.png\" page-dot-spacing=\"6\"";
        // The page holds a banner, a card with its page control inside, a cell for U1, panes and a
        // widget for the app "Reader". Each cell or pane template shows its title and toasts it on
        // a tap.
        newerCatalog("<sbml><banner object=\"banner\" name=\"top\" data-downloadable=\"yes\"" + dots + " width=\"100%\" height=\"60\"/>"
                + "<card object=\"card\" name=\"cards\" data-downloadable=\"yes\" has-page-control=\"yes\" inner-page-control=\"yes\"" + dots
                + " width=\"100%\" height=\"60\"/>"
                + "<cell object=\"cell\" display-unit=\"U1\" data-downloadable=\"yes\" width=\"100%\" height=\"30\"/>"
                + "<panes object=\"panes\" name=\"days\" data-downloadable=\"yes\" width=\"100%\" height=\"50\"/>"
                + "<widget object=\"widget\" app=\"Reader\" width=\"100%\" height=\"50\"/></sbml>",
                "banner_default_cell.sbml", TOUCHED_TITLE, "card_default_cell.sbml", TOUCHED_TITLE, "catalog_default_cell.sbml", TOUCHED_TITLE,
                "panes_default_pane.sbml", TOUCHED_TITLE, "Images/dot.png", dot(0xBBBBBB), "Images/dot_on.png", dot(0x2040C0));
        // the app "Reader", whose catalog's widget page the widget shows, from the store
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(
                new File(folder.getRoot(), "server/catalogs/Reader.MainApp.google.zip")))) {
            for (String[] entry : new String[][] { { "catalog.bon", "{ \"version\": \"1.0\", \"subcatalogs\": { \"widget\": { \"title\": \"Reader\" } } }" },
                    { "catalog_widget.sbml", "<sbml><p><button object=\"button\" label=\"Read\" action=\"toast\" params=\"message=Reader\" width=\"80\" height=\"30\"/></p></sbml>" },
                    { "catalog_widget.sbss", "<sbml></sbml>" } }) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        View page = mLaunched.get().getControllerForSubView("V_STORE").getView();
        // the dots of the banner and of the card (the card's lie in the page, by the card)
        java.util.function.Supplier<java.util.List<net.jalsavo.papyrus.basekit.BKPageControl>> controls = () -> findViews(page,
                net.jalsavo.papyrus.basekit.BKPageControl.class, new ArrayList<net.jalsavo.papyrus.basekit.BKPageControl>()).stream()
                .filter(View::isShown).collect(java.util.stream.Collectors.toList());
        java.util.function.Supplier<java.util.List<Integer>> pageDots = () -> controls.get().stream().map(control -> control.getNumberOfPages())
                .collect(java.util.stream.Collectors.toList());
        // Waits until each kind of view shows its first unit and the two page controls have 2 and
        // 3 pages.
        waitFor(() -> shown(page, net.jalsavo.storebase.PanesPaneView.class).contains("Monday")
                && shown(page, net.jalsavo.storebase.StoreViewCell.class).contains("Cell one") && pageDots.get().equals(java.util.Arrays.asList(2, 3))
                && shown(page, net.jalsavo.storebase.BannerPageView.class).contains("Spring sale")
                && shown(page, net.jalsavo.storebase.CardPageView.class).contains("First card"));

        // the banner's pages with a dot each, the cards (their whole collection) with theirs, the cell's unit and the panes
        assertTrue(shown(page, net.jalsavo.storebase.BannerPageView.class).contains("Spring sale"));
        // Each control is as wide as its dots plus the gaps: n × 8 + (n − 1) × 6, giving 22 for
        // the banner's 2 pages and 36 for the cards' 3.
        for (net.jalsavo.papyrus.basekit.BKPageControl control : controls.get())
            assertEquals(control.getNumberOfPages() * 8 + (control.getNumberOfPages() - 1) * 6, control.getWidth());
        // The banner's control comes first in tree order, then the card's.
        assertEquals(java.util.Arrays.asList(2, 3), pageDots.get());
        assertTrue(shown(page, net.jalsavo.storebase.CardPageView.class).contains("First card"));
        assertEquals(java.util.Arrays.asList("Cell one"), shown(page, net.jalsavo.storebase.StoreViewCell.class));
        assertEquals(java.util.Arrays.asList("Monday"), shown(page, net.jalsavo.storebase.PanesPaneView.class));
        // a tap on each performs the action its template names when touched
        assertTrue(java.util.Arrays.asList("Spring sale", "New authors").contains(tapped(page, net.jalsavo.storebase.BannerPageView.class)));
        assertEquals("First card", tapped(page, net.jalsavo.storebase.CardPageView.class));
        assertEquals("Cell one", tapped(page, net.jalsavo.storebase.StoreViewCell.class));
        assertEquals("Monday", tapped(page, net.jalsavo.storebase.PanesPaneView.class));
        // the widget shows the app's widget page, whose button acts on a tap
        java.util.function.Supplier<java.util.Optional<net.jalsavo.storebase.StoreWidgetView>> widget = () -> findViews(page,
                net.jalsavo.storebase.StoreWidgetView.class, new ArrayList<net.jalsavo.storebase.StoreWidgetView>()).stream()
                .filter(each -> buttons(each).size() == 1).findFirst();
        waitFor(() -> widget.get().isPresent());
        assertEquals("Reader", tapped(widget.get().get(), PapyrusButton.class));
        // reloaded, the widget shows the page anew in place of the one before
        net.jalsavo.storebase.StoreWidgetView first = widget.get().get();
        // Reloads the widget through its object view's "reload" action.
        findViews(page, net.jalsavo.storebase.WidgetObjectView.class, new ArrayList<net.jalsavo.storebase.WidgetObjectView>()).get(0)
                .performAction("reload", new net.jalsavo.papyrus.PapyrusDataActionParams(new java.util.HashMap<String, Object>()));
        // Done once a widget view other than the first shows the page.
        waitFor(() -> findViews(page, net.jalsavo.storebase.StoreWidgetView.class, new ArrayList<net.jalsavo.storebase.StoreWidgetView>()).stream()
                .anyMatch(each -> each != first && buttons(each).size() == 1));
        // The reload left a single widget view, not the new one beside the old.
        assertEquals(1, findViews(page, net.jalsavo.storebase.StoreWidgetView.class, new ArrayList<net.jalsavo.storebase.StoreWidgetView>()).size());
    }

    @Test
    public void aWidgetOfAChannelWithNoPackageLivesThroughAPauseAndResume() throws Exception {
        // A widget for the channel "none", with no app to show.
        newerCatalog("<sbml><widget object=\"widget\" channel=\"none\" width=\"100%\" height=\"50\"/></sbml>");
        startOn("V_STORE");
        View page = mLaunched.get().getControllerForSubView("V_STORE").getView();
        waitFor(() -> !findViews(page, net.jalsavo.storebase.WidgetObjectView.class, new ArrayList<net.jalsavo.storebase.WidgetObjectView>()).isEmpty());
        // Pause and resume go through the activity controller, as the system would drive them.
        mLaunched.pause().resume();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The widget's object view is still there and shown after the resume.
        assertTrue(findViews(page, net.jalsavo.storebase.WidgetObjectView.class, new ArrayList<net.jalsavo.storebase.WidgetObjectView>()).get(0).isShown());
    }

    @Test
    public void aCardLoadedInTheBackgroundPerformsItsActionWhenLoaded() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.add("collections", com.google.gson.JsonParser.parseString("{\"Default\":{\"cards\":[{\"id\":\"C1\",\"title\":\"First card\"}]}}"));
        mServer.setData(data);
        // The card loads its units in the background, and its template toasts the title once a
        // cell is loaded.
        newerCatalog("<sbml><card object=\"card\" name=\"cards\" data-downloadable=\"yes\" background-loading=\"yes\" width=\"100%\" height=\"60\"/></sbml>",
                "card_default_cell.sbml", "<sbml action-when-loaded=\"toast\" params-when-loaded=\"message=${title}\"><p>${title}</p></sbml>");
        startOn("V_STORE");
        // The toast shows the card's title with no tap, so the action ran when the card was
        // loaded.
        waitFor(() -> "First card".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("First card", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageScriptRequiresTheRuntimesOwnModuleThatNoCatalogHolds() throws Exception {
        // the store page's script, run when the page is loaded, takes the script runtime's crypto module (no catalog has a Scripts/crypto.js)
        newerCatalog("<sbml script-when-loaded=\"loaded\"><p>Page</p></sbml>", "catalog_main.js",
                "function loaded() { controller.action(\"toast\", { message: require(\"crypto\") ? \"Crypto\" : \"None\" }); }");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        waitFor(() -> "Crypto".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("Crypto", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theWishlistShowsABookAddedByThePageAndTheFolderTheFilesOfACatalogFolder() throws Exception {
        storeData();
        // A wishlist button for B1, a wishlist showcase, a folder showcase over the catalog's Docs
        // folder, and an episode showcase over "new" that opens the selected unit.
        newerCatalog("<sbml><p><button object=\"button\" type=\"wishlist\" label=\"Wish\" action=\"wishlist\" item=\"B1\" width=\"100\" height=\"44\"/></p>"
                + "<showcase object=\"showcase\" type=\"wishlist\" column-count=\"1\" cell-size=\"320, 44\" width=\"100%\" height=\"100\"/>"
                + "<showcase object=\"showcase\" type=\"folder\" name=\"docs\" root-path=\"catalog@resource\" dir-path=\"Docs\" selectable=\"yes\""
                + " action-when-selected=\"toast\" params-when-selected=\"message=Opened\" column-count=\"1\" cell-size=\"320, 44\" width=\"100%\" height=\"100\"/>"
                + "<showcase object=\"showcase\" type=\"episode\" name=\"new\" data-downloadable=\"yes\" selectable=\"yes\" action-when-selected=\"open\" params-when-selected=\"target=owner\""
                + " column-count=\"1\" cell-size=\"320, 30\" width=\"100%\" height=\"90\"/></sbml>",
                "showcase_docs_cell.sbml", "<sbml><p>${name}</p></sbml>", "showcase_new_cell.sbml", "<sbml><p>${title}</p></sbml>",
                "Docs/guide.txt", "Read me", "Docs/notes.txt", "Notes");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        View page = mLaunched.get().getControllerForSubView("V_STORE").getView();
        waitFor(() -> listed(page, net.jalsavo.storebase.FolderObjectView.class, "name").size() == 2);
        assertEquals(java.util.Arrays.asList("guide.txt", "notes.txt"), listed(page, net.jalsavo.storebase.FolderObjectView.class, "name"));
        // At this point the wishlist is still empty and the folder's cells come before the
        // episodes in tree order, so the first shown cell is a Docs file.
        assertEquals("Opened", tapped(page, net.jalsavo.storebase.ShowcaseViewCell.class));

        // the page's wishlist button adds the book: the wishlist shows it at once, and the button is done
        PapyrusButton wish = buttons(page).get(0);
        tap(wish);
        waitFor(() -> listed(page, net.jalsavo.storebase.WishListObjectView.class, "title").size() == 1);
        assertEquals("위시리스트에 저장되었습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("Moon River"), listed(page, net.jalsavo.storebase.WishListObjectView.class, "title"));
        // Once the book is added, the button is disabled.
        assertTrue(!wish.isEnabled());
        // the episodes (the showcase's units) are listed, and a tap on one opens it as the page's reading series' track
        waitFor(() -> listed(page, net.jalsavo.storebase.EpisodeObjectView.class, "title").size() == 3);
        // The three episode titles, sorted.
        assertEquals(java.util.Arrays.asList("Half Moon", "Moon River", "Sun Days"), listed(page, net.jalsavo.storebase.EpisodeObjectView.class, "title"));
        net.jalsavo.storebase.ShowcaseViewCell episode = findViews(findViews(page, net.jalsavo.storebase.EpisodeObjectView.class,
                new ArrayList<net.jalsavo.storebase.EpisodeObjectView>()).get(0), net.jalsavo.storebase.ShowcaseViewCell.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).stream().filter(View::isShown).skip(1).findFirst().get();
        tap(episode);
        waitFor(() -> "new".equals(mLaunched.get().getReadingSeries().getIdentifier()));
        assertEquals("new", mLaunched.get().getReadingSeries().getIdentifier());
        // The reading series' current index is the tapped cell's index.
        assertEquals(episode.getIndex(), mLaunched.get().getReadingSeries().getCurrentIndex());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theJukeboxMediaCalendarPhotosAndContactsShowcasesShowTheirUnitsAndActOnATap() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        // Two songs and two clips, each pointing at a loopback media path.
        data.add("showcases", com.google.gson.JsonParser.parseString("{\"Default\":{"
                + "\"songs\":[{\"id\":\"S1\",\"title\":\"Song one\",\"url\":\"http://127.0.0.1/a.mp3\"},{\"id\":\"S2\",\"title\":\"Song two\",\"url\":\"http://127.0.0.1/b.mp3\"}],"
                + "\"clips\":[{\"id\":\"M1\",\"title\":\"Clip one\",\"url\":\"http://127.0.0.1/a.mp4\"},{\"id\":\"M2\",\"title\":\"Clip two\",\"url\":\"http://127.0.0.1/b.mp4\"}]}}"));
        mServer.setData(data);
        // the phone's decoder knows the tracks and clips; its media store holds a photo (and its thumbnail), its contacts two people
        for (String url : new String[] { "a.mp3", "b.mp3", "a.mp4", "b.mp4" })
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("http://127.0.0.1/" + url),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10000, 0));
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registers the "media" authority on the shadow content resolver with no provider.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", null);
        // Each row is a URI, comma-separated column names, and rows joined by ";" with cells by
        // ",".
        String[][] tables = { { android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "_id,_data,datetaken,width,height", "7,/sdcard/DCIM/a.jpg,1000,640,480" },
                { android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString(), "_data", "/sdcard/DCIM/.thumbnails/7.jpg" },
                { android.provider.ContactsContract.Contacts.CONTENT_URI.toString(), "_id,display_name,photo_thumb_uri", "1,Kim Minji,;2,Lee Jun," } };
        for (String[] table : tables) {
            org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
            cursor.setColumnNames(java.util.Arrays.asList(table[1].split(",")));
            // split with limit −1 keeps a trailing empty cell, so a contact row that ends in a
            // comma still has its empty photo cell and matches the three columns.
            cursor.setResults(java.util.Arrays.stream(table[2].split(";")).map(row -> (Object[]) row.split(",", -1)).toArray(Object[][]::new));
            org.robolectric.Shadows.shadowOf(resolver).setCursor(android.net.Uri.parse(table[0]), cursor);
        }
        // The common tail of the showcase tags: one column and 60 px high.
        String list = " column-count=\"1\" cell-size=\"320, 30\" width=\"100%\" height=\"60\"/>";
        // A jukebox of songs, a video player, a pause button for the clips, a media showcase
        // playing in that player, a calendar whose selected day moves it on, and photos and
        // contacts showcases.
        newerCatalog("<sbml><showcase object=\"showcase\" type=\"jukebox\" name=\"songs\" data-downloadable=\"yes\" selectable=\"yes\""
                + " action-when-selected=\"play\" params-when-selected=\"target=owner\"" + list
                + "<video object=\"video\" id=\"player\" url=\"http://127.0.0.1/a.mp4\" width=\"80\" height=\"40\"/>"
                + "<p><button object=\"button\" type=\"pause\" owner=\"clips\" label=\"Pause\" width=\"80\" height=\"30\"/></p>"
                + "<showcase object=\"showcase\" type=\"media\" id=\"clips\" name=\"clips\" data-downloadable=\"yes\" selectable=\"yes\""
                + " action-when-selected=\"play\" params-when-selected=\"target=owner, player=player\"" + list
                + "<showcase object=\"showcase\" type=\"calendar\" name=\"events\" year=\"2026\" month=\"12\" selectable=\"yes\""
                + " action-when-selected=\"next\" params-when-selected=\"target=owner\" column-count=\"7\" cell-size=\"40, 20\" width=\"100%\" height=\"100\"/>"
                + "<showcase object=\"showcase\" type=\"photos\" name=\"photos\" column-count=\"2\" cell-size=\"160, 30\" width=\"100%\" height=\"30\"/>"
                + "<showcase object=\"showcase\" type=\"contacts\" name=\"contacts\" column-count=\"2\" cell-size=\"160, 30\" width=\"100%\" height=\"30\"/></sbml>",
                "showcase_default_cell.sbml", "<sbml><p>${title}</p></sbml>", "showcase_events_cell.sbml", "<sbml><p>${day} ${title}</p></sbml>",
                "showcase_photos_cell.sbml", "<sbml><p>${url}</p></sbml>", "showcase_contacts_cell.sbml", "<sbml><p>${name}</p></sbml>",
                "catalog.bon", "{ \"version\": \"1.1\", \"uses-database\": \"yes\", \"subcatalogs\": { \"__MAIN__\": { \"controller\": \"StoreView\","
                + " \"title\": \"스토어\" } } }", "catalog.sqlite",
                // the catalog's database holds the "events" showcase, whose units the calendar's days take
                catalogDatabase("INSERT INTO showcases (id, showcase, attr) VALUES ('20261217', 'events', '{\"id\":\"20261217\",\"title\":\"Fair\"}')"));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        View page = mLaunched.get().getControllerForSubView("V_STORE").getView();
        // The clips arrive from the server, so their two cells mark the page as loaded.
        waitFor(() -> listed(page, net.jalsavo.storebase.MediaObjectView.class, "title").size() == 2);

        assertEquals(java.util.Arrays.asList("Song one", "Song two"), listed(page, net.jalsavo.storebase.JukeboxObjectView.class, "title"));
        assertEquals(java.util.Arrays.asList("Clip one", "Clip two"), listed(page, net.jalsavo.storebase.MediaObjectView.class, "title"));
        // December 2026 in five weeks, from Sunday, 29 November; the 17th with the catalog's event
        assertEquals(35, listed(page, net.jalsavo.storebase.CalendarObjectView.class, "day").size());
        assertTrue(listed(page, net.jalsavo.storebase.CalendarObjectView.class, "title").contains("Fair"));
        // The photos showcase turns the media store's file path into a file URL.
        assertEquals(java.util.Arrays.asList("file:///sdcard/DCIM/a.jpg"), listed(page, net.jalsavo.storebase.PhotosObjectView.class, "url"));
        assertEquals(java.util.Arrays.asList("Kim Minji", "Lee Jun"), listed(page, net.jalsavo.storebase.ContactsObjectView.class, "name"));

        // a tap on a song plays it on the jukebox, on a clip plays it in the page's player, on a day shows the next month
        java.util.function.BiFunction<Class<? extends net.jalsavo.storebase.ShowcaseObjectView>, String, net.jalsavo.storebase.ShowcaseViewCell> cell = (type, id) -> findViews(
                findViews(page, net.jalsavo.storebase.ShowcaseObjectView.class, new ArrayList<net.jalsavo.storebase.ShowcaseObjectView>()).stream()
                .filter(type::isInstance).findFirst().get(), net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>())
                .stream().filter(each -> each.getDisplayUnit() != null && id.equals(each.getDisplayUnit().getIdentifier())).findFirst().get();
        tap(cell.apply(net.jalsavo.storebase.JukeboxObjectView.class, "S2"));
        net.jalsavo.papyrus.basekit.BKJukebox jukebox = net.jalsavo.papyrus.basekit.BKJukebox.getSharedInstance();
        // S2 is the second song, so the jukebox moves to index 1 and plays.
        waitFor(() -> jukebox.getCurrentIndex() == 1);
        assertEquals(net.jalsavo.papyrus.basekit.BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying, jukebox.getStatus());
        tap(cell.apply(net.jalsavo.storebase.MediaObjectView.class, "M2"));
        net.jalsavo.papyrus.PapyrusVideoView player = findViews(page, net.jalsavo.papyrus.PapyrusVideoView.class, new ArrayList<net.jalsavo.papyrus.PapyrusVideoView>()).get(0);
        // Selecting M2 loads its URL into the page's player.
        waitFor(() -> "http://127.0.0.1/b.mp4".equals(String.valueOf(player.getUrl())));
        assertEquals("http://127.0.0.1/b.mp4", String.valueOf(player.getUrl()));
        // the clips' pause button is shown pressed while the player is not playing, and only then
        PapyrusButton pause = button(page, "Pause");
        // The pause button's selected state must be the opposite of the player's playing state.
        waitFor(() -> pause.isSelected() != player.isPlaying());
        assertTrue(pause.isSelected() != player.isPlaying());
        // The day cell's identifier is "CALENDAR:" followed by the database row's id.
        tap(cell.apply(net.jalsavo.storebase.CalendarObjectView.class, "CALENDAR:20261217"));
        // Done once a day cell's month value reads "2". The view's own month is then asserted to
        // be 1.
        waitFor(() -> listed(page, net.jalsavo.storebase.CalendarObjectView.class, "month").contains("2") );
        assertEquals(1, findViews(page, net.jalsavo.storebase.CalendarObjectView.class,
                new ArrayList<net.jalsavo.storebase.CalendarObjectView>()).get(0).getMonth());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theFeedYouTubeAndFacebookShowcasesShowTheirItemsAndATappedEpisodePlays() throws Exception {
        // a podcast feed served on loopback (as rss.xml and podcast.xml); the YouTube and Facebook stand-ins with a channel's playlists and videos, a page's posts
        com.sun.net.httpserver.HttpServer feed = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String host = "http://127.0.0.1:" + feed.getAddress().getPort();
        // An RSS feed with two items, each with an audio enclosure and a subtitle.
        byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Club</title>"
                + "<item><title>Episode one</title><guid>ep1</guid><enclosure url=\"" + host + "/1.mp3\" type=\"audio/mpeg\"/><itunes:subtitle>First</itunes:subtitle></item>"
                + "<item><title>Episode two</title><guid>ep2</guid><enclosure url=\"" + host + "/2.mp3\" type=\"audio/mpeg\"/><itunes:subtitle>Second</itunes:subtitle></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Every path gets the same feed bytes, so both the rss.xml and the podcast.xml URL serve
        // this feed.
        feed.createContext("/", exchange -> {
            // The response length is given up front as the length of the bytes.
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        feed.start();
        // The shadow media player knows both enclosure URLs.
        for (String track : new String[] { "1.mp3", "2.mp3" })
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(host + "/" + track),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10000, 0));
        File vendors = folder.newFolder("vendors");
        // Closes a snippet and its item. Appended after a title, it ends each playlist and video
        // object.
        String snippet = ",\"channelId\":\"C1\",\"channelTitle\":\"Moon\",\"description\":\"\"}}";
        // One channel C1, playlists P1 and P2, one playlist item in P1 naming video V2, and videos
        // V1 and V2.
        Files.write(new File(vendors, "youtube.json").toPath(), ("{\"channels\":[{\"id\":\"C1\",\"snippet\":{\"title\":\"Moon\",\"description\":\"\"}}],"
                + "\"playlists\":[{\"id\":\"P1\",\"snippet\":{\"title\":\"Best\"" + snippet + ",{\"id\":\"P2\",\"snippet\":{\"title\":\"Older\"" + snippet + "],"
                + "\"playlistItems\":[{\"id\":\"I1\",\"snippet\":{\"playlistId\":\"P1\",\"resourceId\":{\"videoId\":\"V2\"}}}],"
                + "\"videos\":[{\"id\":\"V1\",\"snippet\":{\"title\":\"Moon rise\"" + snippet + ",{\"id\":\"V2\",\"snippet\":{\"title\":\"Moon set\"" + snippet + "]}")
                .getBytes(StandardCharsets.UTF_8));
        // Two posts for the page PG.
        Files.write(new File(vendors, "facebook.json").toPath(), ("{\"posts\":{\"PG\":[{\"id\":\"PG_2\",\"created_time\":\"2017-02-01T00:00:00+0000\","
                + "\"message\":\"second\"},{\"id\":\"PG_1\",\"created_time\":\"2017-01-01T00:00:00+0000\",\"message\":\"first\"}]}}").getBytes(StandardCharsets.UTF_8));
        String settings = new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8);
        // Both servers read the vendors folder and the app's settings.
        papyrus.youtube.YouTubeServer youtube = new papyrus.youtube.YouTubeServer(vendors, settings).start();
        papyrus.facebook.GraphServer facebook = new papyrus.facebook.GraphServer(vendors, settings).start();
        // The finally block stops the feed server and the two vendor servers whether the test
        // passes or fails.
        try {
            String row = " data-downloadable=\"yes\" column-count=\"2\" cell-size=\"160, 20\" width=\"100%\" height=\"20\"/>";
            StringBuilder page = new StringBuilder("<sbml>");
            // Six showcases: rss and podcast, each with no subtype, "jukebox" and "media". Only
            // the jukebox ones play when selected.
            for (String type : new String[] { "rss", "podcast" })
                for (String subtype : new String[] { "", "jukebox", "media" })
                    page.append("<showcase object=\"showcase\" type=\"" + type + "\" subtype=\"" + subtype + "\" data-url=\"" + host + "/" + type + ".xml\""
                            + (subtype.equals("jukebox") ? " selectable=\"yes\" action-when-selected=\"play\" params-when-selected=\"target=owner\"" : "") + row);
            newerCatalog(page.append("<showcase object=\"showcase\" type=\"youtube\" channel=\"C1\"" + row
                    + "<showcase object=\"showcase\" type=\"youtube\" playlist=\"P1\"" + row
                    + "<showcase object=\"showcase\" type=\"facebook\" page=\"PG\"" + row + "</sbml>").toString(),
                    "showcase_default_cell.sbml", "<sbml><p>${title}${message}</p></sbml>");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
            mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
            View shown = mLaunched.get().getControllerForSubView("V_STORE").getView();
            // Waits for the posts and the podcast's media showcase, the last to be checked.
            waitFor(() -> listed(shown, net.jalsavo.storebase.FacebookObjectView.class, "message").size() == 2
                    && listed(shown, net.jalsavo.storebase.PodcastMediaView.class, "title").size() == 2);

            for (Class<? extends net.jalsavo.storebase.ShowcaseObjectView> type : java.util.Arrays.asList(net.jalsavo.storebase.RssObjectView.class,
                    net.jalsavo.storebase.RssJukeboxView.class, net.jalsavo.storebase.RssMediaView.class))
                assertEquals(java.util.Arrays.asList("Episode one", "Episode two"), listed(shown, type, "title"));
            // The podcast views are compared on the items' subtitle, under the key
            // "itunes.subtitle".
            for (Class<? extends net.jalsavo.storebase.ShowcaseObjectView> type : java.util.Arrays.asList(net.jalsavo.storebase.PodcastObjectView.class,
                    net.jalsavo.storebase.PodcastJukeboxView.class, net.jalsavo.storebase.PodcastMediaView.class))
                assertEquals(java.util.Arrays.asList("First", "Second"), listed(shown, type, "itunes.subtitle"));
            ArrayList<net.jalsavo.storebase.YouTubeObjectView> youtubes = findViews(shown, net.jalsavo.storebase.YouTubeObjectView.class,
                    new ArrayList<net.jalsavo.storebase.YouTubeObjectView>());
            // the channel's playlists, and the videos of the playlist (its items name them in their contentDetails)
            assertEquals(java.util.Arrays.asList(java.util.Arrays.asList("Best", "Older"), java.util.Arrays.asList("Moon set")), youtubes.stream()
                    .map(view -> listed(view, net.jalsavo.storebase.YouTubeObjectView.class, "title")).sorted(java.util.Comparator.comparing(Object::toString))
                    .collect(java.util.stream.Collectors.toList()));
            assertEquals(java.util.Arrays.asList("first", "second"), listed(shown, net.jalsavo.storebase.FacebookObjectView.class, "message"));

            // a tap on the podcast's second episode plays it on the jukebox
            tap(findViews(findViews(shown, net.jalsavo.storebase.PodcastJukeboxView.class, new ArrayList<net.jalsavo.storebase.PodcastJukeboxView>()).get(0),
                    net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).stream()
                    .filter(cell -> "Episode two".equals(cell.getDisplayUnit().getDataDict().get("title"))).findFirst().get());
            net.jalsavo.papyrus.basekit.BKJukebox jukebox = net.jalsavo.papyrus.basekit.BKJukebox.getSharedInstance();
            // Episode two is the second track, so the jukebox moves to index 1.
            waitFor(() -> jukebox.getCurrentIndex() == 1);
            assertEquals(net.jalsavo.papyrus.basekit.BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying, jukebox.getStatus());
        } finally {
            feed.stop(0);
            youtube.stop();
            facebook.stop();
        }
    }

    /**
     * Waits as waitFor does until done, then until the main looper rests: in half a second it gets hardly any task
     * (its timers' ticks), running at most the given number of tasks in all. False when the main thread was kept
     * busy that long (it would never come back), or done never came.
     */
    static boolean rests(int tasks, java.util.function.BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // window counts idle rounds since the last reset, ran counts the tasks run since then, and
        // waits counts all idle rounds. The loop goes on while the window is short or has seen
        // more than 25 tasks.
        for (int waits = 0, window = 0, ran = 0; window < 25 || ran > 25; ) {
            if (!looper.isIdle()) {
                // The budget counts tasks over the whole call, across all windows.
                if (tasks-- == 0) return false;
                looper.runOneTask();
                ran++;
            } else if (waits++ == 500) {
                return false;
            } else {
                Thread.sleep(20);
                // The clock only advances while done is false. Afterwards only tasks already due
                // still run.
                if (!done.getAsBoolean())
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
                // a new half second is counted from here when the last one saw more
                if (!done.getAsBoolean() || (window == 25 && ran > 25))
                    window = ran = 0;
                else
                    window++;
            }
        }
        return true;
    }

    /** The titles the cells of the page's apps showcases show, sorted. */
    private static java.util.List<String> apps(View page) {
        // Cells from all apps showcases on the page, taken together and sorted.
        return findViews(page, net.jalsavo.storebase.AppsObjectView.class, new ArrayList<net.jalsavo.storebase.AppsObjectView>()).stream()
                .flatMap(view -> findViews(view, net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).stream())
                .filter(cell -> cell.getDisplayUnit() != null).map(cell -> String.valueOf(cell.getDisplayUnit().getDataDict().get("title")))
                .sorted().collect(java.util.stream.Collectors.toList());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void twoAppsShowcasesListTheAccountsAppsAndTheAppOpenedAgainListsThemAndRests() throws Exception {
        // the account keeps the app A1, which the catalog's database knows; the store page has two apps showcases
        com.google.gson.JsonObject data = mServer.data();
        // The account keeps one app, A1.
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", com.google.gson.JsonParser.parseString("{\"apps\":[\"A1\"]}"));
        mServer.setData(data);
        String row = " column-count=\"1\" cell-size=\"320, 30\" width=\"100%\" height=\"30\"/>";
        // Two apps showcases, and a catalog database that names A1 "Comics".
        newerCatalog("<sbml><showcase object=\"showcase\" type=\"apps\"" + row + "<showcase object=\"showcase\" type=\"apps\"" + row + "</sbml>",
                "showcase_default_cell.sbml", "<sbml><p>${title}</p></sbml>",
                "catalog.bon", "{ \"version\": \"1.1\", \"uses-database\": \"yes\", \"subcatalogs\": { \"__MAIN__\": { \"controller\": \"StoreView\","
                + " \"title\": \"스토어\" } } }", "catalog.sqlite",
                catalogDatabase("INSERT INTO apps (id, attr) VALUES ('A1', '{\"id\":\"A1\",\"title\":\"Comics\"}')"));
        // logged in on the account page, then the store page: each showcase lists the app, and the app rests (every
        // answer of the cloud reaches both showcases, which ask no more)
        MainViewController controller = startOn("V_CLOUD");
        View login = controller.getControllerForSubView("V_CLOUD").getView();
        // Waits until both login fields are there, because the page is built after launch.
        waitFor(() -> findViews(login, EditText.class, new ArrayList<EditText>()).size() == 2);
        findViews(login, EditText.class, new ArrayList<EditText>()).get(0).setText("reader@example.org");
        findViews(login, EditText.class, new ArrayList<EditText>()).get(1).setText("secret");
        buttons(login).get(0).buttonPressed(null);
        // The method reference takes the cloud once, when it is created, and polls that cloud's
        // login state.
        waitFor(MainCloud.getMainCloud()::isLoggedIn);
        controller.setSubView("V_STORE");
        View store = controller.getControllerForSubView("V_STORE").getView();
        // Both showcases list the app, and the main looper then rests within a budget of 5000
        // tasks.
        assertTrue(rests(5000, () -> apps(store).size() == 2));
        assertEquals(java.util.Arrays.asList("Comics", "Comics"), apps(store));

        // the app left, its activity destroyed in the background, and opened again: its store page lists the app and
        // the app rests; the left store page no longer takes the store's and the cloud's answers
        Object left = controller.getControllerForSubView("V_STORE");
        // The first activity is taken down fully before the app is launched again.
        mLaunched.pause().stop().destroy();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        View reopened = mLaunched.get().getControllerForSubView("V_STORE").getView();
        assertTrue(rests(5000, () -> apps(reopened).size() == 2));
        assertEquals(java.util.Arrays.asList("Comics", "Comics"), apps(reopened));
        // The observer lists are private fields read by reflection. Neither the cloud nor the
        // store still holds the destroyed activity's store controller.
        assertTrue(!ReflectionHelpers.<java.util.List<?>>getField(MainCloud.getMainCloud(), "mObservers").contains(left));
        assertTrue(!ReflectionHelpers.<java.util.List<?>>getField(MainStore.getMainStore(), "mObservers").contains(left));
    }

    /** The file of the book B2 ("Half Moon") on the store. */
    private void halfMoonFile() throws Exception {
        // Half Moon's file: one page whose text is the words that the bookmarks' preview texts
        // come from.
        new File(folder.getRoot(), "server/files").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(folder.getRoot(), "server/files/B2.bxp")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"Half Moon\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha beta gamma</p></sbml>".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theAccountsItemsMarksReviewsReadingStatsAndAppsShowOnAStorePage() throws Exception {
        // the account bought B2, whose bookmark (made on another device) the cloud keeps with the account's apps;
        // the tracker (the store stand-in leaves it its port) holds an hour of its reading yesterday
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        data.add("receipts", com.google.gson.JsonParser.parseString("{\"R-2\":{\"user\":\"U1\",\"product_id\":\"P2\"}}"));
        com.google.gson.JsonObject account = data.getAsJsonObject("users").getAsJsonObject("U1");
        account.add("purchases", com.google.gson.JsonParser.parseString("[{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":1}]"));
        account.add("kept", com.google.gson.JsonParser.parseString("{\"apps\":[\"A1\"],\"marks/B2\":{\"mark_list_version\":1,\"marks\":[{\"type\":\"bookmark\","
                + "\"location\":3,\"length\":0,\"volume\":0,\"marked_time\":1000,\"preview_text\":\"gamma\"}]}}"));
        halfMoonFile();
        // The data above was changed in memory only. The server is stopped here and restarted
        // below on the same folder.
        mServer.stop();
        String settings = new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8);
        // The settings text has its quoted "Tracker" name changed. setData then restores the data
        // prepared above.
        mServer = new StoreServer(new File(folder.getRoot(), "server"), settings.replace("\"Tracker\"", "\"Tracker.away\"")).start();
        mServer.setData(data);
        File tracks = folder.newFolder("tracker");
        // One reading of B2 by U1, one day (86,400 s) ago, lasting 3600 s. The stats showcase
        // shows it as "1:00:00".
        Files.write(new File(tracks, "tracks.json").toPath(), ("[{\"user_id\":\"U1\",\"item_id\":\"B2\",\"read_at\":" + (System.currentTimeMillis() / 1000 - 86400)
                + ",\"duration\":3600}]").getBytes(StandardCharsets.UTF_8));
        java.security.KeyStore identity = java.security.KeyStore.getInstance("PKCS12");
        // The store server's PKCS12 keystore, so the tracker serves TLS with the same key. Trust
        // managers stay null, which means the defaults.
        try (java.io.InputStream in = new java.io.FileInputStream(StoreServer.KEYSTORE)) {
            identity.load(in, "storeserver".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, "storeserver".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // The tracker listens on a fixed port, 18082.
        papyrus.tracker.TrackerServer tracker = new papyrus.tracker.TrackerServer(tracks, tls, 18082).start();
        String row = " column-count=\"1\" cell-size=\"320, 30\" width=\"100%\" height=\"30\"/>";
        // A form with a text field and a button for B2, then showcases for items, marks, B2's
        // marks, written texts, stats and apps. Replacing the quoted "30" changes only the height,
        // because the cell size reads "320, 30" without quotes of its own.
        newerCatalog("<sbml><section form=\"review\"><p><textfield object=\"textfield\" id=\"text\" width=\"200\" height=\"30\"/>"
                + "<button object=\"button\" label=\"Review\" action=\"review\" form=\"review\" item=\"B2\" width=\"80\" height=\"30\"/></p></section>"
                + "<showcase object=\"showcase\" type=\"items\" app=\"Default\" selectable=\"yes\" action-when-selected=\"open\"" + row
                + "<showcase object=\"showcase\" type=\"marks\"" + row
                + "<showcase object=\"showcase\" type=\"marks\" item=\"B2\"" + row.replace("\"30\"", "\"90\"")
                + "<showcase object=\"showcase\" type=\"reviews\"" + row
                + "<showcase object=\"showcase\" type=\"stats\" data-downloadable=\"yes\"" + row
                + "<showcase object=\"showcase\" type=\"apps\"" + row + "</sbml>",
                "showcase_default_cell.sbml", "<sbml><p>${title}${text}${time}</p></sbml>",
                "catalog.bon", "{ \"version\": \"1.1\", \"uses-database\": \"yes\", \"subcatalogs\": { \"__MAIN__\": { \"controller\": \"StoreView\","
                + " \"title\": \"스토어\" } } }", "catalog.sqlite", // the catalog's database knows the app A1
                catalogDatabase("INSERT INTO apps (id, attr) VALUES ('A1', '{\"id\":\"A1\",\"title\":\"Comics\"}')"));
        // The finally block stops the tracker whatever happens in the test.
        try {
            // logged in, the bought book downloaded; then the store page
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("MainView:RecentSubView", "V_CLOUD").commit();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
            mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            View login = mLaunched.get().getControllerForSubView("V_CLOUD").getView();
            findViews(login, EditText.class, new ArrayList<EditText>()).get(0).setText("reader@example.org");
            findViews(login, EditText.class, new ArrayList<EditText>()).get(1).setText("secret");
            buttons(login).get(0).buttonPressed(null);
            // Waits until the cloud lists the bought B2 before asking for its download.
            waitFor(() -> MainCloud.getMainCloud().getItemForIdentifier("B2") != null);
            mLaunched.get().performActionWithParams("download", new net.jalsavo.papyrus.PapyrusDataActionParams(
                    new java.util.HashMap<String, Object>(java.util.Map.of("item", "B2"))), null);
            net.jalsavo.papyrus.mybooks.MyBooksItem book = MyBooksStorage.getMainStorage().getItemForIdentifier("B2");
            waitFor(book::hasValidBook);
            // the readings synced (the bookmark comes); then the store page: the marks showcase lists the book with its
            // bookmark, and the items showcase counts it
            mLaunched.get().setSubView("V_READINGS");
            View readings = mLaunched.get().getControllerForSubView("V_READINGS").getView();
            waitFor(() -> !buttons(readings).isEmpty());
            buttons(readings).get(0).buttonPressed(null);
            // The sync is done once the book holds the kept bookmark and my books is no longer
            // syncing with the cloud.
            waitFor(() -> book.getNumberOfMarks() == 1 && !MyBooksStorage.getMainStorage().isSyncingCloud());
            mLaunched.get().setSubView("V_STORE");
            View store = mLaunched.get().getControllerForSubView("V_STORE").getView();
            // The "bookmark-count" values of the marks showcase and the items showcase, read
            // together.
            java.util.function.Supplier<java.util.List<java.util.List<String>>> counts = () -> java.util.Arrays.asList(
                    listed(store, net.jalsavo.storebase.MarksObjectView.class, "bookmark-count"),
                    listed(store, net.jalsavo.storebase.ItemsObjectView.class, "bookmark-count"));
            waitFor(() -> counts.get().equals(java.util.Arrays.asList(java.util.Arrays.asList("1"), java.util.Arrays.asList("1"))));
            assertEquals(java.util.Arrays.asList(java.util.Arrays.asList("1"), java.util.Arrays.asList("1")), counts.get());
            // another device of the account left a second bookmark and a highlight from its place; synced again, the store page shows them
            com.google.gson.JsonObject held = mServer.data();
            held.getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept").add("marks/B2", com.google.gson.JsonParser.parseString(
                    "{\"mark_list_version\":2,\"marks\":[{\"type\":\"bookmark\",\"location\":3,\"length\":0,\"volume\":0,\"marked_time\":1000,"
                    + "\"preview_text\":\"gamma\"},{\"type\":\"bookmark\",\"location\":5,\"length\":0,\"volume\":0,\"marked_time\":2000,\"preview_text\":\"beta\"},"
                    + "{\"type\":\"highlight\",\"location\":5,\"length\":10,\"volume\":0,\"marked_time\":3000,\"preview_text\":\"beta gamma\"}]}"));
            mServer.setData(held);
            mLaunched.get().setSubView("V_READINGS");
            // The readings page's first button starts the second sync.
            buttons(readings).get(0).buttonPressed(null);
            waitFor(() -> book.getNumberOfMarks() == 3 && !MyBooksStorage.getMainStorage().isSyncingCloud());
            mLaunched.get().setSubView("V_STORE");
            // Both counts go to 2. The highlight is not counted among the bookmarks.
            waitFor(() -> counts.get().equals(java.util.Arrays.asList(java.util.Arrays.asList("2"), java.util.Arrays.asList("2"))));
            assertEquals(java.util.Arrays.asList(java.util.Arrays.asList("2"), java.util.Arrays.asList("2")), counts.get());
            // the book's own marks showcase lists each of them
            java.util.function.Supplier<java.util.List<String>> marks = () -> findViews(store, net.jalsavo.storebase.ShowcaseViewCell.class,
                    new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).stream().filter(cell -> cell.getDisplayUnit() != null
                    && cell.getDisplayUnit().getDataDict().containsKey("contents")).map(cell -> String.valueOf(cell.getDisplayUnit().getDataDict()
                    .get("contents"))).sorted().collect(java.util.stream.Collectors.toList());
            waitFor(() -> marks.get().equals(java.util.Arrays.asList("beta", "beta gamma", "gamma")));
            assertEquals(java.util.Arrays.asList("beta", "beta gamma", "gamma"), marks.get());
            // a review is written on the page
            waitFor(() -> buttons(store).size() == 1);
            findViews(store, EditText.class, new ArrayList<EditText>()).get(0).setText("Lovely");
            tap(buttons(store).get(0));
            // Waits for the written text, the one stats row and the one items row together, and
            // for the items showcase to have no LOADING key left in its environment.
            waitFor(() -> listed(store, net.jalsavo.storebase.ReviewsObjectView.class, "text").contains("Lovely")
                    && listed(store, net.jalsavo.storebase.StatisticsObjectView.class, "time").size() == 1
                    && listed(store, net.jalsavo.storebase.ItemsObjectView.class, "title").size() == 1
                    // the items showcase, rebuilt for the review, has the cloud's answer again
                    && findViews(store, net.jalsavo.storebase.ItemsObjectView.class, new ArrayList<net.jalsavo.storebase.ItemsObjectView>()).stream()
                            .noneMatch(items -> items.getEnvironment().containsKey("LOADING")));

            assertEquals(java.util.Arrays.asList("Half Moon"), listed(store, net.jalsavo.storebase.ItemsObjectView.class, "title"));
            assertEquals(java.util.Arrays.asList("Lovely"), listed(store, net.jalsavo.storebase.ReviewsObjectView.class, "text"));
            // 3600 seconds shown as hours, minutes and seconds.
            assertEquals(java.util.Arrays.asList("1:00:00"), listed(store, net.jalsavo.storebase.StatisticsObjectView.class, "time"));
            assertEquals(java.util.Arrays.asList("Comics"), listed(store, net.jalsavo.storebase.AppsObjectView.class, "title"));
            // a tap on the account's book opens it
            tap(findViews(findViews(store, net.jalsavo.storebase.ItemsObjectView.class, new ArrayList<net.jalsavo.storebase.ItemsObjectView>()).get(0),
                    net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).get(0));
            waitFor(() -> org.robolectric.Shadows.shadowOf(mLaunched.get()).peekNextStartedActivity() != null);
            Intent opened = org.robolectric.Shadows.shadowOf(mLaunched.get()).getNextStartedActivity();
            // The started intent names the reader's activity class.
            assertEquals(net.jalsavo.bookapp.bookview.BookViewController.class.getName(), opened.getComponent().getClassName());
            // read to its end, the book (the second of a series) offers the next one, or to leave: it is left
            ActivityController<net.jalsavo.bookapp.bookview.BookViewController> reader = Robolectric.buildActivity(
                    net.jalsavo.bookapp.bookview.BookViewController.class, opened).setup();
            // A tap near the right edge of the one-page book brings up the prompt for the next
            // book in the series.
            tap(reader.get().getWindow().getDecorView(), 310, 235);
            answer("마지막 페이지입니다. 다음 편을 보시겠습니까?", "나가기");
            waitFor(() -> reader.get().isFinishing());
            assertTrue(reader.get().isFinishing());
            reader.pause().stop();
        } finally {
            // Stops the tracker, which teardown does not know about. Teardown still stops mServer.
            tracker.stop();
        }
    }
}
