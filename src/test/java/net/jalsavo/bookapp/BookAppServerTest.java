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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoreServer mServer;
    private ActivityController<MainViewController> mLaunched;

    @Before
    public void startServer() throws Exception {
        File data = folder.newFolder("server");
        Files.write(new File(data, "store.json").toPath(), ("{\"users\":{\"U1\":{\"channel\":\"jalsavo\",\"email\":\"reader@example.org\","
                + "\"password\":\"secret\",\"name\":\"Reader\",\"activated\":\"yes\"}}}").getBytes(StandardCharsets.UTF_8));
        mServer = new StoreServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
    }

    /** The app quits (its stores let go, as in BookAppJobsTest), then the server stops. */
    @After
    public void quit() {
        BookAppJobsTest.quit(mLaunched);
        mServer.stop();
    }

    private static <T> ArrayList<T> findViews(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findViews(group.getChildAt(i), type, found);
        }
        return found;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theAccountScreenLogsInAndRegistersThisDevice() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainViewController controller = mLaunched.get();
        // the login action brings the account screen up as a popup over the store page, which it covers
        controller.performActionWithParams("login", new net.jalsavo.papyrus.PapyrusDataActionParams(new java.util.HashMap<String, Object>()), null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View page = controller.getControllerForSubView("V_CLOUD").getView();
        assertTrue(opaque(page));
        ArrayList<EditText> fields = findViews(page, EditText.class, new ArrayList<EditText>());
        // logged out, the page offers the sign-up too: the new account is kept by the cloud, to be activated
        fields.get(2).setText("new@example.org");
        fields.get(3).setText("pw");
        fields.get(4).setText("New");
        tap(button(page, "가입하기"));
        waitFor(() -> "인증 메일이 발송되었습니다.".equals(alert()));
        assertEquals("인증 메일이 발송되었습니다.", alert());
        com.google.gson.JsonObject signedUp = mServer.data().getAsJsonObject("users").getAsJsonObject("U2");
        assertEquals("new@example.org New no", signedUp.get("email").getAsString() + " " + signedUp.get("name").getAsString() + " " + signedUp.get("activated").getAsString());
        // and the reset of a forgotten password, for the address typed in the login form
        fields.get(0).setText("reader@example.org");
        tap(button(page, "비밀번호 찾기"));
        waitFor(() -> "비밀번호 변경 안내 메일을 보내드립니다.".equals(alert()));
        assertEquals("비밀번호 변경 안내 메일을 보내드립니다.", alert());
        fields.get(1).setText("secret");
        buttons(page).get(0).buttonPressed(null);
        MainCloud cloud = MainCloud.getMainCloud();
        waitFor(() -> cloud.isLoggedIn() && mServer.data().toString().contains("devices/"));

        assertTrue(cloud.isLoggedIn());
        assertEquals("U1", cloud.getSession().getUserID());
        assertTrue(mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept").keySet().stream()
                .anyMatch(key -> key.startsWith("devices/")));
        // the page then asks the cloud for the device, which now answers it registered
        waitFor(() -> "registered".equals(cloud.getCurrentDevice().getStatus()));
        assertEquals("registered", cloud.getCurrentDevice().getStatus());
        assertTrue(cloud.isLoggedIn());
        MainCloud.releaseMainCloud(cloud);
    }

    /** The app started on the sub-view, the one it shows first as the one last shown. */
    private MainViewController startOn(String subView) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", subView).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return mLaunched.get();
    }

    /** The app started on the account page, logged in by it. */
    private View loggedInByTheAccountPage() throws Exception {
        startOn("V_CLOUD");
        View page = mLaunched.get().getControllerForSubView("V_CLOUD").getView();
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
        assertTrue(button(page, "로그인") == null && button(page, "가입하기") == null);
        java.util.function.Supplier<com.google.gson.JsonObject> account = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1");
        field(page, "이름").setText("Reader Two");
        tap(button(page, "이름 변경"));
        waitFor(() -> "사용자 이름이 변경되었습니다.".equals(alert()));
        assertEquals("Reader Two", account.get().get("name").getAsString());
        field(page, "새 이메일").setText("two@example.org");
        tap(button(page, "이메일 변경"));
        waitFor(() -> "인증 메일이 발송되었습니다.".equals(alert()));
        assertEquals("two@example.org", account.get().get("email").getAsString());
        field(page, "비밀번호").setText("secret");
        tap(button(page, "비밀번호 확인"));
        waitFor(() -> "비밀번호가 확인되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("비밀번호가 확인되었습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the check, fired from its button chained to a form action of the page (the name change), hands that on
        java.util.HashMap<String, Object> chained = new java.util.HashMap<String, Object>();
        chained.put("form", "verify");
        chained.put("action-when-done", "update-name");
        chained.put("params-when-done", "form=name");
        net.jalsavo.papyrus.PapyrusActionDispatcher dispatcher = new net.jalsavo.papyrus.PapyrusActionDispatcher();
        dispatcher.setView(button(page, "비밀번호 확인"));
        field(page, "이름").setText("Reader Three");
        ReflectionHelpers.callInstanceMethod(net.jalsavo.storebase.CloudViewBaseController.class, mLaunched.get().getControllerForSubView("V_CLOUD"), "didFireAction",
                ReflectionHelpers.ClassParameter.from(String.class, "verify"), ReflectionHelpers.ClassParameter.from(net.jalsavo.papyrus.PapyrusActionDispatcher.class, dispatcher),
                ReflectionHelpers.ClassParameter.from(net.jalsavo.papyrus.PapyrusActionParams.class, new net.jalsavo.papyrus.PapyrusDataActionParams(chained)));
        waitFor(() -> "사용자 이름이 변경되었습니다.".equals(alert()));
        assertEquals("Reader Three", account.get().get("name").getAsString());
        // the logout, once confirmed, unregisters this device and brings the login back
        tap(button(page, "로그아웃"));
        confirm("로그아웃하시겠습니까?");
        waitFor(() -> button(page, "로그인") != null);
        assertTrue(!loggedIn());
        assertTrue(account.get().getAsJsonObject("kept").keySet().stream().noneMatch(key -> key.startsWith("devices/")));
    }

    @Test
    public void anAccountAtItsDeviceLimitUnregistersADeviceFromTheAccountPage() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", com.google.gson.JsonParser.parseString(
                "{\"devices/D1\":{\"device_name\":\"Tablet\"},\"devices/D2\":{\"device_name\":\"Phone\"},\"devices/D3\":{\"device_name\":\"PC\"}}"));
        mServer.setData(data);
        View page = loggedInByTheAccountPage();
        // this device is refused, the page lists the account's devices
        java.util.function.Supplier<ArrayList<PapyrusButton>> unregister = () -> {
            ArrayList<PapyrusButton> buttons = buttons(page);
            buttons.removeIf(button -> !button.isShown() || !"unregister-device".equals(button.valueForProperty("action")));
            return buttons;
        };
        waitFor(() -> unregister.get().size() == 3);
        assertEquals(3, unregister.get().size());
        tap(unregister.get().stream().filter(button -> "D2".equals(button.valueForProperty("device"))).findFirst().get());
        // the one unregistered, this device takes its place
        java.util.function.Supplier<java.util.Set<String>> devices = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1")
                .getAsJsonObject("kept").keySet();
        waitFor(() -> !devices.get().contains("devices/D2") && devices.get().stream().filter(key -> key.startsWith("devices/")).count() == 3
                && unregister.get().isEmpty());
        MainCloud cloud = MainCloud.getMainCloud();
        assertTrue(!devices.get().contains("devices/D2") && devices.get().contains("devices/" + cloud.getCurrentDevice().getIdentifier()));
        MainCloud.releaseMainCloud(cloud);
        assertTrue(unregister.get().isEmpty());
    }

    @Test
    public void theSettingsPageResetsTheApp() throws Exception {
        View page = loggedInSubView("V_SETTINGS");
        // my books lists an imported book, which the store does not know (its row's update button asks it in vain)
        BookAppJobsTest.importBook(mLaunched, "imported", "Imported");
        mLaunched.get().setSubView("V_MYBOOKS");
        View myBooks = mLaunched.get().getControllerForSubView("V_MYBOOKS").getView();
        waitFor(() -> cells(myBooks) == 1);
        assertEquals(1, cells(myBooks));
        mLaunched.get().setSubView("V_SETTINGS");
        waitFor(() -> button(page, "앱 초기화") != null);
        tap(button(page, "앱 초기화"));
        confirm("모든 데이터를 지우고 앱을 처음 상태로 되돌리시겠습니까?");
        waitFor(() -> "초기화되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // the account is logged out, my books emptied
        assertTrue(!loggedIn());
        mLaunched.get().setSubView("V_MYBOOKS");
        waitFor(() -> cells(myBooks) == 0);
        assertEquals(0, cells(myBooks));
    }

    /** Whether the account is logged in (the cloud taken and let go, as the app's parts do). */
    private static boolean loggedIn() {
        MainCloud cloud = MainCloud.getMainCloud();
        boolean loggedIn = cloud.isLoggedIn();
        MainCloud.releaseMainCloud(cloud);
        return loggedIn;
    }

    private static ArrayList<net.jalsavo.papyrus.PapyrusCheckBox> answers(View root) {
        return findViews(root, net.jalsavo.papyrus.PapyrusCheckBox.class, new ArrayList<net.jalsavo.papyrus.PapyrusCheckBox>());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aQuizFromTheStoresCollectionIsAnsweredAndScored() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.add("collections", com.google.gson.JsonParser.parseString("{\"MainApp\":{\"quiz\":["
                + "{\"id\":\"q1\",\"title\":\"1+1=2\",\"o\":\"selected\",\"x\":\"deselected\"},"
                + "{\"id\":\"q2\",\"title\":\"2+2=5\",\"o\":\"deselected\",\"x\":\"selected\"}]}}"));
        mServer.setData(data);
        MainViewController controller = startOn("V_QUIZ");
        // the questions: the store's "quiz" collection, which the quiz page fetches
        StoreCatalog catalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
        waitFor(() -> catalog.getNumberOfDisplayUnitsInCollectionOfName("quiz") == 2);

        View root = controller.getWindow().getDecorView();
        buttons(controller.getControllerForSubView("V_QUIZ").getView()).get(0).buttonPressed(null);
        // "O" to each: right for the first question, wrong for the second; the chosen box looks chosen, the other not
        for (String question : new String[] { "q1", "q2" }) {
            waitFor(() -> answers(root).stream().anyMatch(box -> question.equals(box.valueForProperty("question"))));
            ArrayList<net.jalsavo.papyrus.PapyrusCheckBox> boxes = answers(root);
            boxes.removeIf(box -> !question.equals(box.valueForProperty("question")));
            boxes.get(0).buttonPressed(null);
            // (the page may still be laying out its boxes under a busy machine)
            waitFor(() -> BookAppJobsTest.showsChosenMark(boxes.get(0)) && !BookAppJobsTest.showsChosenMark(boxes.get(1)));
            assertTrue(BookAppJobsTest.showsChosenMark(boxes.get(0)) && !BookAppJobsTest.showsChosenMark(boxes.get(1)));
        }
        waitFor(() -> findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/2".equals(label.getText())));
        assertTrue(findViews(root, net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "1/2".equals(label.getText())));
    }

    @Test
    public void anInquiryFromTheSupportPageReachesTheCloud() throws Exception {
        MainViewController controller = startOn("V_SUPPORT");
        MainCloud cloud = MainCloud.getMainCloud();
        java.util.HashMap<String, Object> credentials = new java.util.HashMap<String, Object>();
        credentials.put("email", "reader@example.org");
        credentials.put("password", "secret");
        cloud.loginViaChannel("jalsavo", credentials);
        waitFor(cloud::isLoggedIn);

        View page = controller.getControllerForSubView("V_SUPPORT").getView();
        ArrayList<EditText> fields = findViews(page, EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("reader@example.org");
        fields.get(1).setText("010-0000-0000");
        fields.get(2).setText("The book will not open.");
        tap(buttons(page).get(0));
        waitFor(() -> mServer.data().toString().contains("cs/new"));
        com.google.gson.JsonObject sent = mServer.data().getAsJsonObject("users").getAsJsonObject("U1")
                .getAsJsonObject("kept").getAsJsonObject("cs/new");
        assertEquals("The book will not open.", sent.get("requests").getAsString());
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("문의사항이 등록되었습니다.", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        MainCloud.releaseMainCloud(cloud);
        // or by mail, written by the mail app
        tap(button(page, "메일로 문의"));
        ArrayList<Intent> started = new ArrayList<Intent>();
        waitFor(() -> started.add(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) && started.get(started.size() - 1) != null);
        Intent mail = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("[BookApp] 문의합니다", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The app started, the account logged in on the cloud, then the given sub-view shown. */
    private View loggedInSubView(String subView) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainCloud cloud = MainCloud.getMainCloud();
        java.util.HashMap<String, Object> credentials = new java.util.HashMap<String, Object>();
        credentials.put("email", "reader@example.org");
        credentials.put("password", "secret");
        cloud.loginViaChannel("jalsavo", credentials);
        waitFor(cloud::isLoggedIn);
        MainCloud.releaseMainCloud(cloud);
        mLaunched.get().setSubView(subView);
        return mLaunched.get().getControllerForSubView(subView).getView();
    }

    private static int cells(View page) {
        return BookAppJobsTest.books(page).size();
    }

    @Test
    public void theCouponsAndPurchasesPagesListTheAccountsOwn() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.getAsJsonObject("users").getAsJsonObject("U1").add("coupons", com.google.gson.JsonParser.parseString(
                "[{\"coupon_code\":\"C-1\",\"title\":\"One\",\"status\":\"registered\",\"created_at\":1},"
                + "{\"coupon_code\":\"C-2\",\"title\":\"Two\",\"status\":\"exchanged\",\"created_at\":2}]"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", com.google.gson.JsonParser.parseString(
                "[{\"product_id\":\"P1\",\"receipt\":\"R-1\",\"type\":\"normal\",\"created_at\":1,\"price\":1000}]"));
        mServer.setData(data);

        data.add("coupons", com.google.gson.JsonParser.parseString("{\"C-1\":{\"product_id\":\"P1\"},\"C-3\":{\"title\":\"Three\",\"product_id\":\"P1\"}}"));
        mServer.setData(data);

        View coupons = loggedInSubView("V_COUPONS");
        waitFor(() -> cells(coupons) == 2);
        assertEquals(2, cells(coupons));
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
        data.add("items", com.google.gson.JsonParser.parseString("{\"I1\":{\"title\":\"Coupon Book\"}}"));
        mServer.setData(data);
        tap(button(coupons, "교환"));
        waitFor(() -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("purchases").size() == 2);
        assertEquals("coupon", mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("purchases").get(1)
                .getAsJsonObject().get("source").getAsString());
        mLaunched.get().setSubView("V_PURCHASES");
        View purchases = mLaunched.get().getControllerForSubView("V_PURCHASES").getView();
        waitFor(() -> cells(purchases) == 2);
        assertEquals(2, cells(purchases));
        // the row shows the purchase: product and price
        View cell = findViews(purchases, net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).get(0);
        String row = findViews(cell, net.jalsavo.papyrus.PapyrusSbmlView.class, new ArrayList<net.jalsavo.papyrus.PapyrusSbmlView>())
                .get(0).getPage().getImpl().getDocument().getText(0, 40);
        assertTrue(row, row.contains("P1") && row.contains("1000"));
        // the purchases of the account are restored from the page
        waitFor(() -> findViews(purchases.getRootView(), net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty());
        tap(button(purchases, "구매 복원"));
        waitFor(() -> "구매 복원이 완료되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("구매 복원이 완료되었습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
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
        data.getAsJsonObject("users").getAsJsonObject("U1").addProperty("adult", "yes");
        mServer.setData(data);
        buttons(controller.getControllerForSubView("V_ADULT").getView()).get(0).buttonPressed(null);
        waitFor(store::isAdult);
        assertTrue(store.isAdult());
        MainCloud.releaseMainCloud(cloud);
    }

    /** A store action fired on the shown sub-view, as a page's button fires it. */
    private void act(String action, String... keysAndValues) {
        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        mLaunched.get().performActionWithParams(action, new net.jalsavo.papyrus.PapyrusDataActionParams(params), null);
    }

    @Test
    public void aNormalEventWithoutAURLIsSubmittedAtOnce() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.add("events", com.google.gson.JsonParser.parseString("{\"E1\":{\"title\":\"Spring\",\"type\":\"normal\",\"product\":\"P1\"}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        act("event", "event", "E1");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1").toString().contains("\"source\":\"event\""));
        assertTrue(mServer.data().getAsJsonObject("users").getAsJsonObject("U1").toString().contains("\"source\":\"event\""));
        assertEquals(null, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLocalNotificationIsScheduledWeeklyAndShown() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.add("notifications", com.google.gson.JsonParser.parseString("{\"N1\":{\"title\":\"Read\",\"message\":\"Time to read\"}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        act("notification", "notification", "N1", "weekdays", "mon", "times", "09:30");
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        waitFor(() -> !org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().isEmpty());
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().get(0);
        java.util.Calendar fire = java.util.Calendar.getInstance();
        fire.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(java.util.Calendar.MONDAY, fire.get(java.util.Calendar.DAY_OF_WEEK));
        assertEquals(9 * 60 + 30, fire.get(java.util.Calendar.HOUR_OF_DAY) * 60 + fire.get(java.util.Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(7 * 24 * 3600 * 1000L, alarm.getIntervalMs());

        // the alarm goes off: its receiver shows the notification
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Read", org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void aVungleAdThatFailsToPlayShowsTheFailure() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.add("ads", com.google.gson.JsonParser.parseString("{\"A1\":{\"title\":\"Video\",\"vendor\":\"vungle\",\"product\":\"P1\"}}"));
        mServer.setData(data);
        loggedInSubView("V_STORE");
        act("ad", "ad", "A1");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("광고 게시에 실패했습니다.", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!mServer.data().getAsJsonObject("users").getAsJsonObject("U1").toString().contains("\"source\":\"ad\""));
    }

    /** The buttons of a page, without those of its navibar (sidebar, close, back). */
    static ArrayList<PapyrusButton> buttons(View page) {
        ArrayList<PapyrusButton> buttons = findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>());
        buttons.removeIf(button -> java.util.Arrays.asList("sidebar", "close", "back").contains(button.valueForProperty("type")));
        return buttons;
    }

    /** The shown button of the page (or of a part of it) with the given label. */
    static PapyrusButton button(View page, String label) {
        return findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream()
                .filter(button -> button.isShown() && label.equals(button.getLabel())).findFirst().orElse(null);
    }

    /** The shown text field of the page with the given placeholder. */
    static EditText field(View page, String placeholder) {
        return findViews(page, EditText.class, new ArrayList<EditText>()).stream()
                .filter(field -> field.isShown() && placeholder.equals(String.valueOf(field.getHint()))).findFirst().get();
    }

    /** The message of the alert shown last, or null. */
    static String alert() {
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : org.robolectric.Shadows.shadowOf(alert).getMessage().toString();
    }

    /** The confirming button of the prompt with the given message, once shown, is tapped. */
    static void confirm(String message) throws InterruptedException {
        waitFor(() -> message.equals(alert()));
        assertEquals(message, alert());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A tap on the screen at the middle of the view, as the finger gives it. */
    public static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap on the screen at the given point of the view. */
    static void tap(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + dx, y = at[1] + dy;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drag on the screen from the given point up or down by dy, as the finger gives it. */
    public static void drag(View root, float x, float y, float dy) throws InterruptedException {
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 220, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** 22 more books (U4 to U25) in the "new" showcase, more than its first page of 20. */
    private void moreBooks() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        com.google.gson.JsonArray units = data.getAsJsonObject("showcases").getAsJsonObject("Default").getAsJsonArray("new");
        for (int i = 4; i <= 25; i++)
            units.add(com.google.gson.JsonParser.parseString("{\"id\":\"U" + i + "\",\"title\":\"Book " + i + "\"}"));
        mServer.setData(data);
    }

    /** The list of the store page's showcase. */
    private static net.jalsavo.papyrus.basekit.BKScrollView list(View page) {
        return findViews(findViews(page, net.jalsavo.storebase.ShowcaseObjectView.class, new ArrayList<net.jalsavo.storebase.ShowcaseObjectView>()).get(0),
                net.jalsavo.papyrus.basekit.BKScrollView.class, new ArrayList<net.jalsavo.papyrus.basekit.BKScrollView>()).get(0);
    }

    /** The store's newer catalog "Default" (version 1.1), whose store page is the given one. */
    private void newerCatalog(String page) throws Exception {
        new File(folder.getRoot(), "server/catalogs").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(
                new File(folder.getRoot(), "server/catalogs/Default.google.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("catalog.bon"));
            zip.write(new String(Files.readAllBytes(Paths.get("src/main/assets/catalogs/Default/catalog.bon")), StandardCharsets.UTF_8)
                    .replace("\"1.0\"", "\"1.1\"").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("catalog_main.sbml"));
            zip.write(page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The store's books: a free one, two paid ones, the "new" showcase of the store page holding them. */
    private void storeData() throws Exception {
        com.google.gson.JsonObject data = mServer.data();
        data.add("products", com.google.gson.JsonParser.parseString("{"
                + "\"P1\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"yes\",\"items\":[\"B1\"],\"title\":\"Moon River\",\"price\":0},"
                + "\"P2\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"B2\"],\"title\":\"Half Moon\",\"price\":1000},"
                + "\"P3\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"B3\"],\"title\":\"Sun Days\",\"price\":3000}}"));
        data.add("items", com.google.gson.JsonParser.parseString("{\"B1\":{\"title\":\"Moon River\"},\"B2\":{\"title\":\"Half Moon\"},"
                + "\"B3\":{\"title\":\"Sun Days\",\"file\":\"files/B3.bxp\"}}"));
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
        list.setContentOffset(new net.jalsavo.papyrus.sbml.Point(0, list.getContentSize().height - list.getBounds().height));
        findViews(page, EditText.class, new ArrayList<EditText>()).get(0).setText("moon");
        buttons(page).get(0).buttonPressed(null);
        waitFor(() -> cells(page) == 2);
        assertEquals(java.util.Arrays.asList("Moon River", "Half Moon"), titles(page));
        for (net.jalsavo.storebase.ShowcaseViewCell cell : findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()))
            assertTrue(list.isSubviewVisible(cell));
        // the search cancelled, the whole list is back
        tap(button(page, "취소"));
        waitFor(() -> titles(page).contains("Sun Days"));
        assertTrue(titles(page).contains("Sun Days"));
    }

    @Test
    public void aTappedBookOpensItsDetailWhoseDownloadButtonTheStoreRefusesForAnUnboughtBook() throws Exception {
        storeData();
        View page = storePage();
        tap(findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class, new ArrayList<net.jalsavo.storebase.ShowcaseViewCell>())
                .stream().filter(cell -> "B3".equals(cell.getDisplayUnit().getIdentifier())).findFirst().get());
        View root = mLaunched.get().getWindow().getDecorView();
        ArrayList<net.jalsavo.bookapp.storeview.StoreDetailView> details = new ArrayList<net.jalsavo.bookapp.storeview.StoreDetailView>();
        waitFor(() -> !findViews(root, net.jalsavo.bookapp.storeview.StoreDetailView.class, details).isEmpty());
        java.util.function.Predicate<String> shown = text -> findViews(details.get(0), net.jalsavo.papyrus.PapyrusLabel.class,
                new ArrayList<net.jalsavo.papyrus.PapyrusLabel>()).stream().anyMatch(label -> text.equals(label.getText()));
        assertTrue(shown.test("Sun Days"));
        // the page lies on a solid background over the store's list
        assertTrue(opaque(details.get(0)));
        // the price: the store's payment product of the book, asked for in a batch 200 ms (of the clock) later
        waitFor(() -> shown.test("3,000원"));
        assertTrue(shown.test("3,000원"));
        ArrayList<PapyrusButton> buttons = buttons(details.get(0));
        assertEquals("download", buttons.get(buttons.size() - 1).valueForProperty("action"));
        // the download of the paid book, not bought, is asked for and refused by the store (403): the app tells so, no book
        tap(buttons.get(buttons.size() - 1));
        java.util.function.Supplier<String> alert = () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        waitFor(() -> alert.get() != null);
        assertEquals("「Sun Days」의 다운로드를 실패했습니다. (ERROR=403)", alert.get());
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("B3").hasValidBook());
        // its purchase button presents the payment page, which lies on a solid background too
        tap(buttons.get(0));
        ViewGroup main = (ViewGroup) details.get(0).getParent().getParent();
        java.util.function.Supplier<View> payment = () -> main.getChildAt(main.getChildCount() - 1);
        waitFor(() -> findViews(payment.get(), net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "결제".equals(label.getText())) && payment.get().getAlpha() == 1);
        assertTrue(opaque(payment.get()));
        // a payment method opens the payment server's page, which refuses (nothing is paid here); its back button asks
        // whether to stop, and stopping closes it with the payment page
        View methods = payment.get();
        tap(button(methods, "신용카드"));
        ArrayList<net.jalsavo.storebase.PaymentProcessBaseView> processes = new ArrayList<net.jalsavo.storebase.PaymentProcessBaseView>();
        waitFor(() -> !findViews(root, net.jalsavo.storebase.PaymentProcessBaseView.class, processes).isEmpty() && processes.get(0).getY() == 0);
        View process = processes.get(0);
        assertEquals(0, (int) process.getY());
        tap(BookAppJobsTest.navibarButton(process, "back"));
        confirm("중단하시겠습니까?");
        waitFor(() -> process.getParent() == null && methods.getParent() == null);
        assertTrue(process.getParent() == null && methods.getParent() == null);
        tap(buttons.get(0));
        waitFor(() -> findViews(payment.get(), net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>())
                .stream().anyMatch(label -> "결제".equals(label.getText())) && payment.get().getAlpha() == 1);
        // the payment page's close button and then the detail's back button take them away, back to the store's list
        View paymentPage = payment.get();
        tap(BookAppJobsTest.navibarButton(paymentPage, "close"));
        waitFor(() -> paymentPage.getParent() == null);
        tap(BookAppJobsTest.navibarButton(details.get(0), "back"));
        waitFor(() -> details.get(0).getParent() == null);
        assertTrue(paymentPage.getParent() == null && details.get(0).getParent() == null);
    }

    /** Whether a view of the page's whole size in it has an opaque background. */
    private static boolean opaque(View page) {
        return findViews(page, View.class, new ArrayList<View>()).stream().anyMatch(view -> view.isOpaque()
                && view.getWidth() == page.getWidth() && view.getHeight() == page.getHeight());
    }

    /** The app started by a deep link, on its store page. */
    private void startWithLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
    }

    @Test
    public void aDeepLinkOpensTheDetailOfTheBookItNames() throws Exception {
        storeData();
        startWithLink("dalmerix://app?action=detail&display-unit=B3&subview=V_STORE");
        View root = mLaunched.get().getWindow().getDecorView();
        java.util.function.Predicate<String> shown = text -> findViews(root, net.jalsavo.bookapp.storeview.StoreDetailView.class,
                new ArrayList<net.jalsavo.bookapp.storeview.StoreDetailView>()).stream().anyMatch(detail -> findViews(detail,
                net.jalsavo.papyrus.PapyrusLabel.class, new ArrayList<net.jalsavo.papyrus.PapyrusLabel>()).stream().anyMatch(label -> text.equals(label.getText())));
        waitFor(() -> shown.test("Sun Days") && shown.test("3,000원"));
        assertTrue(shown.test("Sun Days"));
        assertTrue(shown.test("3,000원"));
        PapyrusButton purchase = findViews(root, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream()
                .filter(button -> "purchase".equals(button.valueForProperty("action"))).findFirst().get();
        assertEquals("3,000원", purchase.getLabel());
    }

    @Test
    public void anOpenOrDownloadLinkOfAnUnboughtBookNoPageShowedIsRefusedByTheStore() throws Exception {
        storeData();
        com.google.gson.JsonObject data = mServer.data();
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
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != refused);
        android.app.AlertDialog again = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != refused && org.robolectric.Shadows.shadowOf(again).getMessage().toString().contains("403"));
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("B4").hasValidBook());
        // an item the store does not know (the catalog's refresh, which freezes the app too, left out): either link asks
        // for it and ends there, the app not left frozen, nothing told
        View root = mLaunched.get().getWindow().getDecorView();
        java.util.function.BooleanSupplier frozen = () -> !findViews(root, net.jalsavo.storebase.SubViewThrobberView.class,
                new ArrayList<net.jalsavo.storebase.SubViewThrobberView>()).isEmpty();
        waitFor(() -> !frozen.getAsBoolean());
        for (String action : new String[] { "open", "download" }) {
            mLaunched.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dalmerix://app?action=" + action + "&item=NO-SUCH&needs-updating-catalog=no")));
            waitFor(frozen);
            assertTrue(frozen.getAsBoolean());
            waitFor(() -> !frozen.getAsBoolean());
            assertTrue(!frozen.getAsBoolean());
        }
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == again);
    }

    @Test
    public void aSearchPerformsTheReloadActionOfTheShowcase() throws Exception {
        storeData();
        newerCatalog("<sbml><p><textfield object=\"textfield\" id=\"keyword\" width=\"200\" height=\"44\"/><button object=\"button\""
                + " label=\"Go\" action=\"search\" target=\"object\" params=\"object=new\" keyword=\"#{keyword}\" width=\"80\" height=\"44\"/></p>"
                + "<showcase object=\"showcase\" id=\"new\" name=\"new\" data-downloadable=\"yes\" column-count=\"1\" cell-size=\"320, 44\""
                + " action-when-reload=\"toast\" params-when-reload=\"message=Searched\" width=\"100%\" height=\"300\"/></sbml>");
        View page = storePage();
        waitFor(() -> findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>()).stream().anyMatch(button -> "Go".equals(button.getLabel())));
        findViews(page, EditText.class, new ArrayList<EditText>()).get(0).setText("moon");
        buttons(page).get(0).buttonPressed(null);
        waitFor(() -> cells(page) == 2);
        assertEquals(java.util.Arrays.asList("Moon River", "Half Moon"), titles(page));
        assertEquals("Searched", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStorePageLoadsTheNextPageOfItsShowcaseAtItsEnd() throws Exception {
        storeData();
        moreBooks();
        View page = storePage();
        net.jalsavo.storebase.ShowcaseObjectView showcase = findViews(page, net.jalsavo.storebase.ShowcaseObjectView.class,
                new ArrayList<net.jalsavo.storebase.ShowcaseObjectView>()).get(0);
        assertEquals(20, (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells"));
        // the finger drags the list (within the window) up to its end
        net.jalsavo.papyrus.basekit.BKScrollView list = list(page);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        assertTrue(at[1] + list.getHeight() <= page.getRootView().getHeight());
        for (int i = 0; i < 5 && (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells") < 25; i++)
            drag(page.getRootView(), list.getWidth() / 2f, at[1] + list.getHeight() - 10, 20 - list.getHeight());
        waitFor(() -> (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells") == 25);
        assertEquals(25, (int) ReflectionHelpers.getField(showcase, "mActualNumberOfCells"));
    }

    @Test
    public void theLaunchFetchesTheStoresNewerCatalogAndShowsItsPage() throws Exception {
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        data.getAsJsonObject("showcases").getAsJsonObject("Default").add("best", com.google.gson.JsonParser.parseString(
                "[{\"id\":\"B3\",\"item\":\"B3\",\"product\":\"P3\",\"title\":\"Sun Days\"}]"));
        mServer.setData(data);
        // the store's newer catalog of the store page shows its "best" showcase
        newerCatalog("<sbml><showcase object=\"showcase\" name=\"best\" data-downloadable=\"yes\" column-count=\"1\""
                + " cell-size=\"320, 44\" width=\"100%\" height=\"100%\"/></sbml>");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        waitFor(() -> titles(mLaunched.get().getControllerForSubView("V_STORE").getView()).equals(java.util.Arrays.asList("Sun Days")));
        assertEquals("1.1", MainStore.getMainStore().getCatalogForIdentifier("Default").getVersion());
        assertEquals(java.util.Arrays.asList("Sun Days"), titles(mLaunched.get().getControllerForSubView("V_STORE").getView()));
    }

    /** A book file of one page (and as many filler bytes) that the store serves. */
    private void bookFile(String name, String version, int filler) throws Exception {
        new File(folder.getRoot(), "server/files").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(folder.getRoot(), "server/files/" + name)))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"T\", author: \"A\", version: \"" + version + "\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha</p></sbml>".getBytes(StandardCharsets.UTF_8));
            zip.setLevel(0);
            zip.putNextEntry(new java.util.zip.ZipEntry("filler"));
            zip.write(new byte[filler]);
        }
    }

    @Test
    public void myBooksUpdatesABookAndADownloadIsCancelledWhileItRuns() throws Exception {
        // the account bought two books, one of them (a large one) not yet downloaded
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        data.getAsJsonObject("items").getAsJsonObject("B2").addProperty("file", "files/B2.bxp");
        data.getAsJsonObject("items").getAsJsonObject("B3").addProperty("version", "1.0");
        data.add("receipts", com.google.gson.JsonParser.parseString("{\"R-2\":{\"user\":\"U1\",\"product_id\":\"P2\"},\"R-3\":{\"user\":\"U1\",\"product_id\":\"P3\"}}"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", com.google.gson.JsonParser.parseString(
                "[{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":1},"
                + "{\"product_id\":\"P3\",\"receipt\":\"R-3\",\"type\":\"normal\",\"created_at\":1}]"));
        mServer.setData(data);
        bookFile("B2.bxp", "1.0", 8000000);
        bookFile("B3.bxp", "1.0", 0);
        loggedInByTheAccountPage();
        act("download", "item", "B3");
        net.jalsavo.papyrus.mybooks.MyBooksItem sunDays = MyBooksStorage.getMainStorage().getItemForIdentifier("B3");
        waitFor(sunDays::hasValidBook);
        // the store has a newer version of it: its row in my books offers the update, which downloads it
        data = mServer.data();
        data.getAsJsonObject("items").getAsJsonObject("B3").addProperty("version", "1.1");
        mServer.setData(data);
        bookFile("B3.bxp", "1.1", 0);
        mLaunched.get().setSubView("V_MYBOOKS");
        View myBooks = mLaunched.get().getControllerForSubView("V_MYBOOKS").getView();
        waitFor(() -> button(myBooks, "업데이트") != null);
        tap(button(myBooks, "업데이트"));
        waitFor(() -> "1.1".equals(sunDays.getVersion()) && button(myBooks, "업데이트") == null);
        assertEquals("1.1", sunDays.getVersion());
        // the other one, tapped, is downloaded to be opened; the download is cancelled on the screen that shows it
        tap(BookAppJobsTest.books(myBooks).stream().filter(cell -> "Half Moon".equals(cell.getDisplayUnit().getDataDict().get("title"))).findFirst().get());
        waitFor(() -> button(myBooks.getRootView(), "취소") != null);
        tap(button(myBooks.getRootView(), "취소"));
        waitFor(() -> button(myBooks.getRootView(), "취소") == null);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("B2").hasValidBook());
        assertEquals(null, org.robolectric.Shadows.shadowOf(mLaunched.get()).peekNextStartedActivity());
    }

    @Test
    public void marksAndTheReadingPlaceOfABookGoToTheCloudAndComeBackFromIt() throws Exception {
        // the account bought the book; another device of it left a bookmark and the place it read up to
        storeData();
        com.google.gson.JsonObject data = mServer.data();
        data.getAsJsonObject("items").getAsJsonObject("B2").addProperty("file", "files/B2.bxp");
        data.add("receipts", com.google.gson.JsonParser.parseString("{\"R-2\":{\"user\":\"U1\",\"product_id\":\"P2\"}}"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", com.google.gson.JsonParser.parseString(
                "[{\"product_id\":\"P2\",\"receipt\":\"R-2\",\"type\":\"normal\",\"created_at\":1}]"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", com.google.gson.JsonParser.parseString("{"
                + "\"location/B2\":{\"location\":11,\"volume\":17,\"updated_at\":" + (System.currentTimeMillis() / 1000 - 60) + "},"
                + "\"marks/B2\":{\"mark_list_version\":1,\"marks\":[{\"type\":\"bookmark\",\"location\":3,\"length\":0,\"volume\":0,"
                + "\"marked_time\":1000,\"preview_text\":\"gamma\"}]}}"));
        mServer.setData(data);
        new File(folder.getRoot(), "server/files").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(folder.getRoot(), "server/files/B2.bxp")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"Half Moon\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha beta gamma</p></sbml>".getBytes(StandardCharsets.UTF_8));
        }
        // this device: logged in on the account page, the bought book downloaded, the readings synced
        MainViewController controller = startOn("V_CLOUD");
        View account = controller.getControllerForSubView("V_CLOUD").getView();
        findViews(account, EditText.class, new ArrayList<EditText>()).get(0).setText("reader@example.org");
        findViews(account, EditText.class, new ArrayList<EditText>()).get(1).setText("secret");
        buttons(account).get(0).buttonPressed(null);
        waitFor(() -> MainCloud.getMainCloud().getItemForIdentifier("B2") != null);
        controller.performActionWithParams("download", new net.jalsavo.papyrus.PapyrusDataActionParams(
                new java.util.HashMap<String, Object>(java.util.Map.of("item", "B2"))), null);
        net.jalsavo.papyrus.mybooks.MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier("B2");
        waitFor(item::hasValidBook);
        controller.setSubView("V_READINGS");
        View readings = controller.getControllerForSubView("V_READINGS").getView();
        waitFor(() -> !buttons(readings).isEmpty());
        buttons(readings).get(0).buttonPressed(null);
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
        net.jalsavo.papyrus.PapyrusBookmark bookmark = new net.jalsavo.papyrus.PapyrusBookmark();
        bookmark.setLocation(6);
        bookmark.setPreviewText("beta");
        bookmark.setMarkedTime(new java.util.Date());
        bookmark.setSource("local");
        item.addMark(bookmark);
        reader.get().dismissViewController(true);
        reader.pause().stop();
        java.util.function.Supplier<com.google.gson.JsonObject> kept = () -> mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept");
        waitFor(() -> kept.get().getAsJsonObject("marks/B2").getAsJsonArray("marks").size() == 2);
        assertEquals("beta", kept.get().getAsJsonObject("marks/B2").getAsJsonArray("marks").get(1).getAsJsonObject().get("preview_text").getAsString());
        assertTrue(kept.get().getAsJsonObject("location/B2").get("updated_at").getAsLong() > System.currentTimeMillis() / 1000 - 60);
    }
}
