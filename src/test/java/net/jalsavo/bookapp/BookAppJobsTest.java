/*
 * Drives the book app end to end under Robolectric, with the device app delegate as the
 * Application. Most tests launch the main view controller through start, which idles the main
 * looper. They then act through intents, script actions, taps, fake sensor events and reflection
 * on private fields, and check sub-views, stored settings, dialogs, toasts and files. Preferences
 * and singletons such as UserSettings carry over between calls within a test, so tests seed them
 * before start, and quit releases the reference-counted stores after each test. Helpers build
 * one-page book packages, open and close a reader, find views by a depth-first walk and draw views
 * into bitmaps. Waits, taps and confirmations come from BookAppServerTest, and two tests run local
 * servers to catch what the app sends.
 */
package net.jalsavo.bookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalmerix.bookapp.ViewerActivity;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.bookapp.passcodeview.PasscodeViewController;
import net.jalsavo.bookapp.storeview.StoreViewController;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.ScreenLockerService;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.BookAppBaseDelegate;
import net.jalsavo.storebase.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import start.bookapp.DeviceBookAppDelegate;

/**
 * The BookApp's jobs from its start: launch to the main catalog and the last sub-view, deep links,
 * the passcode lock, the push token, the screen locker at boot and the viewer entry of Libropia.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceBookAppDelegate.class)
public class BookAppJobsTest {

    /**
     * The controller of the main view last launched by start, used by quit and by tests that send
     * it new intents or pause and resume it. It stays null in a test that never calls start, and
     * then quit does nothing.
     */
    private ActivityController<MainViewController> mLaunched;

    /**
     * Points the intent at MainViewController and builds the activity through setup, which
     * creates, starts, resumes and shows it. The main looper is then idled five times so work the
     * launch posts has run before the controller is returned.
     */
    private MainViewController start(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
        return mLaunched.get();
    }

    /**
     * The app quits, and its process with it: the stores and the cloud the application keeps for its lifetime (and
     * their timers) are let go, since they would outlive this test in the shared test run.
     */
    @After
    public void quit() {
        quit(mLaunched);
    }

    /**
     * Static so other test classes can release their own launched controller the same way. Pauses,
     * stops and destroys the activity, then drops every reference each of the three stores still
     * holds.
     */
    public static void quit(ActivityController<?> launched) {
        if (launched != null) {
            launched.pause().stop().destroy();
            // the cloud first: it lets go of the main store when released
            for (BKSingleInstance store : new BKSingleInstance[] { net.jalsavo.papyrus.cloud.MainCloud.getMainCloud(), MainStore.getMainStore(),
                    MyBooksStorage.getMainStorage() }) {
                // Reads the private reference count once by reflection and calls unlockRef that
                // many times, so a count of 3 takes three calls; a count of zero or less leaves
                // the store untouched.
                for (int refs = ReflectionHelpers.getField(store, "mRefCount"); refs > 0; refs--) {
                    store.unlockRef();
                }
            }
        }
    }

    /**
     * A launch as from the home screen: a bare ACTION_MAIN intent with no data.
     */
    private MainViewController start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void launchShowsTheDefaultSubViewOfTheMainCatalog() {
        MainViewController controller = start();
        // With no recent sub-view stored in the preferences, the launch shows V_STORE, served by a
        // StoreViewController.
        assertEquals("V_STORE", controller.getCurrentSubView());
        assertTrue(controller.getControllerForSubView("V_STORE") instanceof StoreViewController);
    }

    @Test
    public void launchRestoresTheLastSubView() {
        // The preference the main view reads at launch for the sub-view it last showed; commit
        // writes synchronously, so the value is in place before start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_MYBOOKS").commit();
        assertEquals("V_MYBOOKS", start().getCurrentSubView());
    }

    @Test
    public void deepLinkActionSwitchesTheSubView() {
        // The query names the subview action and V_SETTINGS as its target, asks for the switch
        // with switch-subview=yes and sets needs-updating-catalog=no.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dalmerix://app?action=subview&subview=V_SETTINGS&switch-subview=yes&needs-updating-catalog=no"));
        MainViewController controller = start(intent);
        // The link's action runs after launch, so the looper is advanced one second to let delayed
        // work come due before the check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_SETTINGS", controller.getCurrentSubView());

        // the link's action is done: leaving the sub-view stays left
        controller.performActionWithParams("subview", new net.jalsavo.papyrus.PapyrusDataActionParams(
                new java.util.HashMap<String, Object>(java.util.Map.of("subview", "V_STORE"))), null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_STORE", controller.getCurrentSubView());

        // a link without a query is no Alpaco login link (nor any other), and changes nothing
        mLaunched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dalmerix://nowhere/123")));
        // A second of looper time for the new intent to be handled; the sub-view must still be the
        // one chosen by the script action above.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_STORE", controller.getCurrentSubView());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void screenOffLocksTheAppOnlyWithAPasscode() {
        // The NATIVE graphics mode set on this test makes drawing produce real pixels, which the
        // frame check below reads.
        MainViewController controller = start();
        BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
        // With no passcode set, a screen-off adds no passcode sub-view to the main view.
        delegate.didScreenTurnOff();
        assertNull(controller.getControllerForSubView("V_PASSCODE"));

        // Once a passcode is stored, the same screen-off puts the lock up; the idle lets its
        // presentation run.
        UserSettings.getMainSettings().setPasscode("2580");
        delegate.didScreenTurnOff();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.getControllerForSubView("V_PASSCODE") instanceof PasscodeViewController);

        // a wrong passcode keeps the lock, the right one lifts it
        android.view.View lock = controller.getControllerForSubView("V_PASSCODE").getView();
        // The first EditText in depth-first order inside the lock view is the field where the
        // passcode is typed.
        android.widget.EditText field = findViews(lock, android.widget.EditText.class, new java.util.ArrayList<android.widget.EditText>()).get(0);
        java.util.ArrayList<net.jalsavo.papyrus.PapyrusButton> buttons = findViews(lock, net.jalsavo.papyrus.PapyrusButton.class,
                new java.util.ArrayList<net.jalsavo.papyrus.PapyrusButton>());
        // its one button is the passcode's: no navibar button closes the lock
        assertEquals(1, buttons.size());
        net.jalsavo.papyrus.PapyrusButton ok = buttons.get(0);
        // the field shows where to type: its frame is drawn at its left edge
        android.graphics.Bitmap frame = drawn((android.view.View) field.getParent());
        // The pixel at x 0, half way down the field's parent, is black only if the frame is drawn
        // at its left edge.
        assertEquals(android.graphics.Color.BLACK, frame.getPixel(0, frame.getHeight() / 2));
        field.setText("1111");
        // The button is pressed directly with a null sender, checking the text now in the field.
        ok.buttonPressed(null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A wrong code brings an alert, whose message is compared word for word.
        assertEquals("암호가 맞지 않습니다.", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The lock view still has a parent, so it is still in the view tree and shown.
        assertTrue(lock.getParent() != null);
        field.setText("2580");
        ok.buttonPressed(null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A null parent means the right code removed the lock view from the tree.
        assertNull(lock.getParent());
    }

    @Test
    public void pushTokenFromFirebaseSurvivesTheLaunch() {
        // The token is stored before launch; the check after start shows that launching neither
        // cleared nor replaced it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BookApp:deviceToken", "fcm-token").commit();
        start();
        assertEquals("fcm-token", ((BookAppBaseDelegate) BKAppDelegate.getSharedDelegate()).getDeviceToken());
    }

    @Test
    public void aSettingTheUserChoseIsKeptAtTheNextStart() {
        // the settings as a new process reads them; the user turns the screen locker on
        ReflectionHelpers.setStaticField(UserSettings.class, "sMainSettings", null);
        UserSettings.getMainSettings().setScreenLockerEnabled(true);
        // the app started again, as by a new process: its settings are read anew
        ReflectionHelpers.setStaticField(UserSettings.class, "sMainSettings", null);
        start();
        // Read through the fresh singleton created after the reset, so this passes only if
        // setScreenLockerEnabled stored the flag beyond the old object in memory.
        assertTrue(UserSettings.getMainSettings().isScreenLockerEnabled());
    }

    @Test
    public void bootStartsTheScreenLockerWhenEnabled() {
        UserSettings.getMainSettings().setScreenLockerEnabled(true);
        // The receiver is called directly with the boot intent, as the system would call it at
        // startup.
        new BootCompletedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The shadow application records services started instead of running them;
        // getNextStartedService hands back the earliest one not yet taken.
        Intent service = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenLockerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void libropiaViewerImportsIntoTheBookAppOrOpensInIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewerActivity viewer = new ViewerActivity();
        // The viewer is attached to a bare host activity, with no main view running yet.
        viewer.attach(host);
        viewer.open("/sdcard/books/a.bxp");
        // Robolectric records the activity started by open; its intent is a view link carrying the
        // import action and the file path in its query.
        Intent started = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(MainViewController.class.getName(), started.getComponent().getClassName());
        assertEquals("import", started.getData().getQueryParameter("action"));
        assertEquals("/sdcard/books/a.bxp", started.getData().getQueryParameter("path"));

        // With the main view running now, opening a file that does not exist ends in the
        // invalid-file alert instead of a new launch.
        start();
        viewer.open("/sdcard/books/missing.bxp");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("잘못된 파일입니다.", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
    }

    /** A book package of one page in the folder. */
    private static void writeBook(java.io.File dir) throws Exception {
        // mkdirs creates any missing parent folders and does nothing when the folder exists, so a
        // book can be written twice under the same identifier.
        dir.mkdirs();
        // book.bon describes the package: a portrait layout of 320 by 480 whose files list holds
        // a.sbml, the single page written next.
        java.nio.file.Files.write(new java.io.File(dir, "book.bon").toPath(), ("{ title: \"R\", author: \"A\", version: \"1.0\","
                + " sbml-version: \"2.0\", type: \"normal\", layouts: { portrait: { page-width: 320, page-height: 480,"
                + " files: [ a.sbml ] } } }").getBytes("UTF-8"));
        // The one page holds a single paragraph, enough for the reader to open it.
        java.nio.file.Files.write(new java.io.File(dir, "a.sbml").toPath(), "<sbml><p>alpha</p></sbml>".getBytes("UTF-8"));
    }

    /** A book package in my books, opened from the main screen and closed after the given reading time. */
    private static void readBook(MainViewController controller, String identifier, long millis) throws Exception {
        // The package is written under Books in the document directory, in a folder named by the
        // identifier that is looked up in my books below.
        java.io.File dir = new java.io.File(net.jalsavo.papyrus.basekit.BaseKit.getPathForDocumentDirectory(), "Books/" + identifier);
        writeBook(dir);
        // a book of the store's, as my books holds it once bought
        net.jalsavo.papyrus.mybooks.MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier(identifier);
        // Typed normal, matching the type field written into book.bon.
        item.setType("normal");
        controller.openBookForItem(item, null, false);
        // 100 ms of looper time for the open to run before the activity it started is collected.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Robolectric only records the started activity, so its intent is built into a
        // BookViewController here and set up.
        ActivityController<net.jalsavo.bookapp.bookview.BookViewController> reader = Robolectric.buildActivity(
                net.jalsavo.bookapp.bookview.BookViewController.class,
                org.robolectric.Shadows.shadowOf(controller).getNextStartedActivity()).setup();
        // a reading of minutes is not waited for: the start the app noted for it is moved back by its length
        if (millis >= 60000) ReflectionHelpers.setField(ReflectionHelpers.getField(controller, "mSuggestHelper"), "mReadingDate", new java.util.Date(System.currentTimeMillis() - millis));
        else Thread.sleep(millis);
        // Closed through the reader's own dismiss, as a user would close it; the activity is then
        // paused and stopped but not destroyed.
        reader.get().dismissViewController(true);
        reader.pause().stop();
    }

    @Test
    public void theRatingPromptIsPutOffByLaterAndStoppedByStopShowing() throws Exception {
        // the main catalog as the store sent it, its settings turning the rating prompt on, read at this start as by a new process
        java.io.File catalog = new java.io.File(net.jalsavo.papyrus.basekit.BaseKit.getPathForLibraryDirectory(), "catalogs/MainApp");
        catalog.mkdirs();
        // Copies the bundled catalog from the assets into the library directory and writes beside
        // it a settings file with Rate AutoPrompt set to yes.
        java.nio.file.Files.copy(RuntimeEnvironment.getApplication().getAssets().open("catalogs/MainApp/catalog.bon"), new java.io.File(catalog, "catalog.bon").toPath());
        java.nio.file.Files.write(new java.io.File(catalog, "settings.bon").toPath(), "{ Rate: { AutoPrompt: yes } }".getBytes("UTF-8"));
        // Clearing the cached AppSettings singleton makes the start below read the settings file
        // just written.
        ReflectionHelpers.setStaticField(net.jalsavo.papyrus.app.AppSettings.class, "sMainSettings", null);
        MainViewController controller = start();
        // The suggest helper is private to the controller and read by reflection, so the test can
        // ask it whether the prompt is due.
        net.jalsavo.storebase.UserSuggestHelper suggest = ReflectionHelpers.getField(controller, "mSuggestHelper");
        android.content.SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // One round per button: the first round taps 나중에 and the second 그만 보기, each after a fresh
        // reading.
        for (String label : new String[] { "나중에", "그만 보기" }) {
            // a reading of over 20 minutes, left, brings the prompt with its three buttons; one is tapped
            readBook(controller, "r4", 21 * 60 * 1000);
            BookAppServerTest.waitFor(() -> "별점과 리뷰를 남겨주세요!".equals(BookAppServerTest.alert()));
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // The negative, positive and neutral buttons are taken in that order and any not shown
            // are dropped, so the expected list fixes both their count and their order.
            java.util.List<android.widget.Button> buttons = java.util.stream.Stream.of(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEUTRAL).map(prompt::getButton).filter(android.view.View::isShown).collect(java.util.stream.Collectors.toList());
            assertEquals("[그만 보기, 평가하기, 나중에]", buttons.stream().map(android.widget.Button::getText).collect(java.util.stream.Collectors.toList()).toString());
            // Taps the button whose text equals this round's label; findFirst().get() throws if
            // none matches.
            BookAppServerTest.tap(buttons.stream().filter(button -> label.equals(button.getText().toString())).findFirst().get());
            // Reset so the wait in the next round can only succeed on a newly shown prompt.
            ShadowAlertDialog.reset();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // it is not asked for now; a week later (the date it was put off to moved back a week) only 나중에 left it to come again
            assertTrue(!suggest.needsRatingApp());
            // 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms, one week; taking it off the stored date
            // makes the put-off date a week earlier.
            defaults.edit().putLong("UserSuggest:DateToRateApp", defaults.getLong("UserSuggest:DateToRateApp", 0) - 7 * 24 * 60 * 60 * 1000L).commit();
            // Expected true only in the round that tapped 나중에; after 그만 보기 the prompt stays off
            // even a week on.
            assertEquals(label + " leaves the prompt to come again", "나중에".equals(label), suggest.needsRatingApp());
        }
    }

    /**
     * Switches to the sub-view and polls its page for book cells, returning their count. Each
     * round sleeps 20 ms and advances the looper 20 ms, up to 100 rounds, so an empty page costs
     * about two seconds and returns 0.
     */
    private static int cellsOf(MainViewController controller, String subView) throws InterruptedException {
        controller.setSubView(subView);
        android.view.View page = controller.getControllerForSubView(subView).getView();
        for (int i = 0; i < 100 && books(page).isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return books(page).size();
    }

    /** The cells of the page's lists of books (my books' list of bookcases left out), top to bottom. */
    static java.util.ArrayList<net.jalsavo.storebase.ShowcaseViewCell> books(android.view.View page) {
        java.util.ArrayList<net.jalsavo.storebase.ShowcaseViewCell> cells = findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class,
                new java.util.ArrayList<net.jalsavo.storebase.ShowcaseViewCell>());
        // Hidden cells, and the rows of my books' bookcase list, are dropped, leaving only cells
        // of book lists.
        cells.removeIf(cell -> !cell.isShown() || cell.getOwner() instanceof net.jalsavo.storebase.BookcasesObjectView);
        // Sorted by the window y coordinate, so index 0 is the topmost cell whatever order the
        // view tree keeps them in.
        cells.sort(java.util.Comparator.comparingInt(cell -> { int[] at = new int[2]; cell.getLocationInWindow(at); return at[1]; }));
        return cells;
    }

    @Test
    public void theSelectedBooksAreRemovedFromTheReadingsPageAndNoOther() throws Exception {
        MainViewController controller = start();
        // Three books read for 10 ms each, so the readings page lists three entries.
        for (String book : new String[] { "r1", "r2", "r3" }) readBook(controller, book, 10);
        controller.setSubView("V_READINGS");
        android.view.View page = controller.getControllerForSubView("V_READINGS").getView();
        BookAppServerTest.waitFor(() -> books(page).size() == 3);
        // The item behind each shown cell, top to bottom, taken before the removal to know which
        // one should remain.
        java.util.List<Object> shown = books(page).stream().map(cell -> cell.getDisplayUnit().getDataDict().get("item")).collect(java.util.stream.Collectors.toList());
        // the first two rows selected, the selection removed: the third book stays a recent one
        net.jalsavo.storebase.ReadingsObjectView list = findViews(page, net.jalsavo.storebase.ReadingsObjectView.class,
                new java.util.ArrayList<net.jalsavo.storebase.ReadingsObjectView>()).get(0);
        // Indexes 0 and 1 select the two topmost rows, matching the first two entries of shown.
        list.selectCellAtIndex(0);
        list.selectCellAtIndex(1);
        // The remove action is given no parameters and acts on the current selection.
        list.performAction("remove", new net.jalsavo.papyrus.PapyrusDataActionParams(new java.util.HashMap<String, Object>()));
        // The recent list is taken and released as a pair; its identifiers are copied first so the
        // list checked outlives the release.
        net.jalsavo.papyrus.mybooks.RecentBookList recent = net.jalsavo.papyrus.mybooks.RecentBookList.getMainList();
        java.util.List<String> left = new java.util.ArrayList<String>(recent.getItemIdentifiers());
        net.jalsavo.papyrus.mybooks.RecentBookList.releaseMainList(recent);
        // Only the third shown item may remain, so removing too few or too many both fail.
        assertEquals(java.util.Arrays.asList(shown.get(2)), left);
    }

    @Test
    public void aSubViewSwitchWhileABookIsOpenShowsTheSubViewWhenTheBookCloses() throws Exception {
        MainViewController controller = start();
        // Same package and item setup as readBook, but the reader is kept open while the sub-view
        // switch arrives.
        java.io.File dir = new java.io.File(net.jalsavo.papyrus.basekit.BaseKit.getPathForDocumentDirectory(), "Books/r3");
        writeBook(dir);
        net.jalsavo.papyrus.mybooks.MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier("r3");
        item.setType("normal");
        controller.openBookForItem(item, null, false);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // the reader covers the main view (its sub-view disappears), and a link of the book switches the sub-view
        mLaunched.pause();
        ActivityController<net.jalsavo.bookapp.bookview.BookViewController> reader = Robolectric.buildActivity(
                net.jalsavo.bookapp.bookview.BookViewController.class,
                org.robolectric.Shadows.shadowOf(controller).getNextStartedActivity()).setup();
        // The switch is asked for while the main view is paused; the check below expects it to
        // show only after the reader closes and the main view resumes.
        controller.performActionWithParams("subview", new net.jalsavo.papyrus.PapyrusDataActionParams(
                new java.util.HashMap<String, Object>(java.util.Map.of("subview", "V_MYBOOKS", "switch-subview", "yes"))), null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        reader.get().dismissViewController(true);
        reader.pause().stop();
        mLaunched.resume();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_MYBOOKS", controller.getCurrentSubView());
    }

    @Test
    public void aBookReadFromTheAppIsListedOnTheReadingsPage() throws Exception {
        MainViewController controller = start();
        // the page, shown before the reading, is brought up to date after it
        assertEquals(0, cellsOf(controller, "V_READINGS"));
        readBook(controller, "r2", 10);
        // cellsOf switches to the page again and polls until the cell of the book just read shows.
        assertEquals(1, cellsOf(controller, "V_READINGS"));
    }

    @Test
    public void anImportedBookFileIsAddedToMyBooks() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "imported.bxp");
        // A zipped book file with the same book.bon and one-page a.sbml as writeBook, titled
        // Imported; try-with-resources closes the zip, so the file is complete before the link
        // names it.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"Imported\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes("UTF-8"));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha</p></sbml>".getBytes("UTF-8"));
        }
        // The path is URI-encoded into the query, so its slashes survive parsing and come back
        // whole as the path parameter.
        MainViewController controller = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dalmerix://app?action=import&needs-updating-catalog=no&path=" + Uri.encode(file.getPath()))));
        // the link as Libropia's viewer sends it: no sub-view named, so the main app view does it
        for (int i = 0; i < 100 && MyBooksStorage.getMainStorage().getItemForIdentifier("imported").getTitle() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals("Imported", MyBooksStorage.getMainStorage().getItemForIdentifier("imported").getTitle());
        // The imported book must also show as one cell on the my books page.
        assertEquals(1, cellsOf(controller, "V_MYBOOKS"));
    }

    /** A book file of one page, imported into my books by a link as Libropia's viewer sends it. */
    static void importBook(ActivityController<?> launched, String identifier, String title) throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), identifier + ".bxp");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("book.bon"));
            zip.write(("{ title: \"" + title + "\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes("UTF-8"));
            zip.putNextEntry(new java.util.zip.ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha</p></sbml>".getBytes("UTF-8"));
        }
        // Sent as a new intent to the main view already running, unlike the launch intent in
        // anImportedBookFileIsAddedToMyBooks.
        launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dalmerix://app?action=import&needs-updating-catalog=no&path=" + Uri.encode(file.getPath()))));
        // Returns only once the item has the given title, so callers can import several books in
        // turn.
        BookAppServerTest.waitFor(() -> title.equals(MyBooksStorage.getMainStorage().getItemForIdentifier(identifier).getTitle()));
    }

    /** The app started, the books (identifiers and titles) imported, then my books shown. */
    private android.view.View myBooks(String... identifiersAndTitles) throws Exception {
        MainViewController controller = start();
        // Arguments come in pairs, identifier then title, so i steps by two and three pairs import
        // three books.
        for (int i = 0; i < identifiersAndTitles.length; i += 2) importBook(mLaunched, identifiersAndTitles[i], identifiersAndTitles[i + 1]);
        controller.setSubView("V_MYBOOKS");
        android.view.View page = controller.getControllerForSubView("V_MYBOOKS").getView();
        // Waits until the page shows one cell per pair, length / 2 of them.
        BookAppServerTest.waitFor(() -> books(page).size() == identifiersAndTitles.length / 2);
        return page;
    }

    private static java.util.List<String> titles(android.view.View page) {
        // String.valueOf turns a missing title into the text null instead of throwing.
        return books(page).stream().map(cell -> String.valueOf(cell.getDisplayUnit().getDataDict().get("title"))).collect(java.util.stream.Collectors.toList());
    }

    private static net.jalsavo.storebase.ShowcaseViewCell book(android.view.View page, String title) {
        // The first cell with exactly this title; get throws NoSuchElementException when no cell
        // matches.
        return books(page).stream().filter(cell -> title.equals(cell.getDisplayUnit().getDataDict().get("title"))).findFirst().get();
    }

    /** The row of my books' list of bookcases with the given title, or null. */
    private static net.jalsavo.storebase.ShowcaseViewCell bookcase(android.view.View page, String title) {
        // Unlike books, this keeps hidden cells and takes only rows owned by the bookcase list,
        // matched by exact title.
        return findViews(page, net.jalsavo.storebase.ShowcaseViewCell.class, new java.util.ArrayList<net.jalsavo.storebase.ShowcaseViewCell>()).stream()
                .filter(cell -> cell.getOwner() instanceof net.jalsavo.storebase.BookcasesObjectView && title.equals(cell.getDisplayUnit().getDataDict().get("title")))
                .findFirst().orElse(null);
    }

    /** The text of the cell as its page shows it. */
    private static String text(net.jalsavo.storebase.ShowcaseViewCell cell) {
        // Takes the first PapyrusSbmlView inside the cell and reads the start of its document's
        // text through getText(0, 40).
        net.jalsavo.papyrus.sbml.Document document = findViews(cell, net.jalsavo.papyrus.PapyrusSbmlView.class,
                new java.util.ArrayList<net.jalsavo.papyrus.PapyrusSbmlView>()).get(0).getPage().getImpl().getDocument();
        return document.getText(0, 40);
    }

    @Test
    public void myBooksPageSortsShowsSearchesAndEditsTheBooks() throws Exception {
        // Imported in the order Gamma, Alpha, Beta, so sorting by title has to reorder them.
        android.view.View page = myBooks("gamma", "Gamma", "alpha", "Alpha", "beta", "Beta");
        // The title sort button; the wait polls until the titles stand in alphabetical order.
        BookAppServerTest.tap(BookAppServerTest.button(page, "제목순"));
        BookAppServerTest.waitFor(() -> titles(page).equals(java.util.Arrays.asList("Alpha", "Beta", "Gamma")));
        assertEquals(java.util.Arrays.asList("Alpha", "Beta", "Gamma"), titles(page));
        // shown with their authors
        BookAppServerTest.tap(BookAppServerTest.button(page, "자세히"));
        // The detailed layout shows the author after a middle dot, and every imported book has the
        // author A.
        BookAppServerTest.waitFor(() -> books(page).size() == 3 && text(books(page).get(0)).contains(" · A"));
        assertTrue(text(books(page).get(0)).contains(" · A"));
        // searched, then all listed again
        BookAppServerTest.field(page, "내 서재 검색").setText("bet");
        BookAppServerTest.tap(BookAppServerTest.button(page, "검색"));
        BookAppServerTest.waitFor(() -> titles(page).equals(java.util.Arrays.asList("Beta")));
        assertEquals(java.util.Arrays.asList("Beta"), titles(page));
        // Cancelling the search lists all three books again.
        BookAppServerTest.tap(BookAppServerTest.button(page, "취소"));
        BookAppServerTest.waitFor(() -> books(page).size() == 3);
        assertEquals(3, books(page).size());
        // in edit mode a tapped book is selected, and removed from my books
        BookAppServerTest.tap(BookAppServerTest.button(page, "편집"));
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "완료") != null);
        BookAppServerTest.tap(book(page, "Gamma"));
        BookAppServerTest.waitFor(() -> book(page, "Gamma").isSelected());
        assertTrue(book(page, "Gamma").isSelected());
        // Deletion asks first; confirm accepts the dialog only if its message is this exact text.
        BookAppServerTest.tap(BookAppServerTest.button(page, "삭제"));
        BookAppServerTest.confirm("「Gamma」 도서를 삭제하시겠습니까?");
        BookAppServerTest.waitFor(() -> !titles(page).contains("Gamma"));
        assertEquals(2, books(page).size());
        // and another one's book data discarded, the book staying in my books
        BookAppServerTest.tap(book(page, "Alpha"));
        // Discarding the book data turns hasValidBook false while the item, and its title on the
        // page, stay in my books.
        BookAppServerTest.tap(BookAppServerTest.button(page, "도서 데이터 삭제"));
        BookAppServerTest.confirm("「Alpha」의 도서 데이터를 제거하시겠습니까?");
        BookAppServerTest.waitFor(() -> !MyBooksStorage.getMainStorage().getItemForIdentifier("alpha").hasValidBook());
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("alpha").hasValidBook());
        assertTrue(titles(page).contains("Alpha"));
    }

    @Test
    public void aBookDataDiscardedWithoutAPromptRunsTheScriptWhenDone() throws Exception {
        android.view.View page = myBooks("alpha", "Alpha");
        // The list that owns Alpha's cell; with a single book, index 0 is that cell.
        net.jalsavo.storebase.ShowcaseObjectView list = book(page, "Alpha").getOwner();
        list.selectCellAtIndex(0);
        // prompts no skips the confirmation, and script-when-done names a script the list keeps
        // pending until the discard finishes.
        list.performAction("discard-book", new net.jalsavo.papyrus.PapyrusDataActionParams(new java.util.HashMap<String, Object>(
                java.util.Map.of("prompts", "no", "script-when-done", "whenDone"))));
        BookAppServerTest.waitFor(() -> !MyBooksStorage.getMainStorage().getItemForIdentifier("alpha").hasValidBook());
        assertTrue(!MyBooksStorage.getMainStorage().getItemForIdentifier("alpha").hasValidBook());
        // the script is run (and so no longer pending)
        assertNull(ReflectionHelpers.getField(list, "mScriptWhenDone"));
    }

    @Test
    public void aScriptAskingForTheSelectedCellsGetsOnlyTheSelectedBooks() throws Exception {
        android.view.View page = myBooks("alpha", "Alpha", "beta", "Beta");
        net.jalsavo.storebase.ShowcaseObjectView list = book(page, "Alpha").getOwner();
        // With one of the two cells selected, selected-cells must give a list of one, not both
        // books.
        list.selectCellAtIndex(0);
        assertEquals(1, ((java.util.List<?>) list.scriptDataForKey(null, "selected-cells", null)).size());
    }

    @Test
    public void myBooksPageKeepsBooksInBookcases() throws Exception {
        android.view.View page = myBooks("alpha", "Alpha", "beta", "Beta");
        // a bookcase's name left empty is asked for: none is added, and the default one keeps its name
        BookAppServerTest.tap(BookAppServerTest.button(page, "책장 추가"));
        BookAppServerTest.waitFor(() -> "책장 이름을 입력해 주세요.".equals(BookAppServerTest.alert()));
        // Reset so the next wait can only see a newly shown alert.
        ShadowAlertDialog.reset();
        // The default bookcase's own name field is emptied, so the rename below has an empty name.
        findViews(bookcase(page, "기본 책장"), android.widget.EditText.class, new java.util.ArrayList<android.widget.EditText>()).get(0).setText("");
        BookAppServerTest.tap(BookAppServerTest.button(bookcase(page, "기본 책장"), "이름 변경"));
        BookAppServerTest.waitFor(() -> "책장 이름을 입력해 주세요.".equals(BookAppServerTest.alert()));
        assertEquals("책장 이름을 입력해 주세요.", BookAppServerTest.alert());
        // After both refusals the storage still holds only the default bookcase, under its old
        // name.
        assertEquals(java.util.Arrays.asList("기본 책장"), net.jalsavo.papyrus.mybooks.BookcaseStorage.getMainStorage().getBookcases().stream()
                .map(bookcase -> bookcase.getTitle()).collect(java.util.stream.Collectors.toList()));
        // With a name typed, the same add button now adds the bookcase Fav.
        BookAppServerTest.field(page, "새 책장 이름").setText("Fav");
        BookAppServerTest.tap(BookAppServerTest.button(page, "책장 추가"));
        BookAppServerTest.waitFor(() -> bookcase(page, "Fav") != null);
        // a selected book is moved into the bookcase (the default one, shown, keeps the other), another one copied
        BookAppServerTest.tap(BookAppServerTest.button(page, "편집"));
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "완료") != null);
        // Beta is selected in edit mode, then moved by the Fav row's move button.
        BookAppServerTest.tap(book(page, "Beta"));
        BookAppServerTest.tap(BookAppServerTest.button(bookcase(page, "Fav"), "이동"));
        // The default bookcase, still the one shown, keeps only Alpha after the move.
        BookAppServerTest.waitFor(() -> titles(page).equals(java.util.Arrays.asList("Alpha")));
        assertEquals(java.util.Arrays.asList("Alpha"), titles(page));
        BookAppServerTest.tap(BookAppServerTest.button(page, "편집"));
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "완료") != null);
        BookAppServerTest.tap(book(page, "Alpha"));
        // Copy leaves Alpha in the default bookcase as well, and ends edit mode, as the returning
        // 편집 button shows.
        BookAppServerTest.tap(BookAppServerTest.button(bookcase(page, "Fav"), "복사"));
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "편집") != null);
        assertEquals(java.util.Arrays.asList("Alpha"), titles(page));
        // the bookcase, tapped in the list of bookcases, shows both
        BookAppServerTest.tap(bookcase(page, "Fav"), 300, 20);
        BookAppServerTest.waitFor(() -> titles(page).size() == 2);
        // Compared as sets, since this check does not fix the order of the two books.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Alpha", "Beta")), new java.util.HashSet<String>(titles(page)));
        // renamed, then removed
        findViews(bookcase(page, "Fav"), android.widget.EditText.class, new java.util.ArrayList<android.widget.EditText>()).get(0).setText("Favorites");
        BookAppServerTest.tap(BookAppServerTest.button(bookcase(page, "Fav"), "이름 변경"));
        BookAppServerTest.waitFor(() -> bookcase(page, "Favorites") != null);
        assertTrue(bookcase(page, "Fav") == null);
        // Removing a bookcase asks first, with the bookcase's name quoted in the message.
        BookAppServerTest.tap(BookAppServerTest.button(bookcase(page, "Favorites"), "삭제"));
        BookAppServerTest.confirm("'Favorites' 책장을 삭제하시겠습니까?");
        BookAppServerTest.waitFor(() -> bookcase(page, "Favorites") == null);
        assertTrue(bookcase(page, "Favorites") == null && bookcase(page, "기본 책장") != null);
        // with three bookcases more than the two rows the list shows, the finger drags it to reach the last one (the rows
        // scrolled in hold the list's placeholder until their bookcases come), which takes the book moved into it and opens
        for (String title : new String[] { "One", "Two", "Three" }) {
            // The bookcase count before this add, so the wait below knows when one more exists.
            int count = net.jalsavo.papyrus.mybooks.BookcaseStorage.getMainStorage().getNumberOfBookcases();
            // a new bookcase's identifier is the second it is added in: a finger adds none in the second of another
            for (long second = System.currentTimeMillis() / 1000; System.currentTimeMillis() / 1000 == second; ) Thread.sleep(10);
            BookAppServerTest.field(page, "새 책장 이름").setText(title);
            BookAppServerTest.tap(BookAppServerTest.button(page, "책장 추가"));
            BookAppServerTest.waitFor(() -> net.jalsavo.papyrus.mybooks.BookcaseStorage.getMainStorage().getNumberOfBookcases() == count + 1);
        }
        // Back in the default bookcase, which holds only Alpha after Beta was moved out.
        BookAppServerTest.tap(bookcase(page, "기본 책장"), 300, 20);
        BookAppServerTest.waitFor(() -> titles(page).equals(java.util.Arrays.asList("Alpha")));
        BookAppServerTest.tap(BookAppServerTest.button(page, "편집"));
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "완료") != null);
        BookAppServerTest.tap(book(page, "Alpha"));
        // Three, added last, is not yet among the rows the list has shown.
        assertTrue(bookcase(page, "Three") == null);
        // The drag scrolls the bookcase list to its end so the row of Three is built.
        dragBookcases(page);
        // Waits for both the row and its move button, since rows scrolled in may first hold a
        // placeholder.
        BookAppServerTest.waitFor(() -> bookcase(page, "Three") != null && BookAppServerTest.button(bookcase(page, "Three"), "이동") != null);
        BookAppServerTest.tap(BookAppServerTest.button(bookcase(page, "Three"), "이동"));
        // Alpha moved into Three leaves the default bookcase empty, and the move ends edit mode.
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "편집") != null && titles(page).isEmpty());
        assertTrue(titles(page).isEmpty());
        dragBookcases(page);
        // The list is dragged again to reach Three, which then opens with Alpha in it.
        BookAppServerTest.waitFor(() -> bookcase(page, "Three") != null);
        BookAppServerTest.tap(bookcase(page, "Three"), 300, 20);
        BookAppServerTest.waitFor(() -> titles(page).equals(java.util.Arrays.asList("Alpha")));
        assertEquals(java.util.Arrays.asList("Alpha"), titles(page));
    }

    /** The finger drags my books' list of bookcases up, to its end. */
    private static void dragBookcases(android.view.View page) throws InterruptedException {
        android.view.View list = findViews(page, net.jalsavo.storebase.BookcasesObjectView.class,
                new java.util.ArrayList<net.jalsavo.storebase.BookcasesObjectView>()).get(0);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The finger starts 10 px above the list's bottom edge in window coordinates and moves by
        // 40 - height, a negative distance that moves it up; for a 300 px tall list that is -260
        // px.
        BookAppServerTest.drag(page.getRootView(), list.getWidth() - 10, at[1] + list.getHeight() - 10, 40 - list.getHeight());
    }

    @Test
    public void theSettingsPageClearsTheCache() throws Exception {
        MainViewController controller = start();
        // Kept comes in through an import, so it belongs to my books.
        importBook(mLaunched, "kept", "Kept");
        // a book of no bookcase (as a store's book not bought is) and one of my books
        java.io.File dir = new java.io.File(net.jalsavo.papyrus.basekit.BaseKit.getPathForDocumentDirectory(), "Books/loose");
        writeBook(dir);
        net.jalsavo.papyrus.mybooks.MyBooksItem loose = MyBooksStorage.getMainStorage().getItemForIdentifier("loose");
        loose.setType("normal");
        net.jalsavo.papyrus.mybooks.MyBooksItem kept = MyBooksStorage.getMainStorage().getItemForIdentifier("kept");
        // Both packages are valid before the cache is cleared, so the checks after it mean
        // something.
        assertTrue(loose.hasValidBook() && kept.hasValidBook());
        controller.setSubView("V_SETTINGS");
        android.view.View page = controller.getControllerForSubView("V_SETTINGS").getView();
        BookAppServerTest.waitFor(() -> BookAppServerTest.button(page, "캐시 삭제") != null);
        // The clear asks first; confirm accepts that dialog, and a toast then reports the clear as
        // done.
        BookAppServerTest.tap(BookAppServerTest.button(page, "캐시 삭제"));
        BookAppServerTest.confirm("임시 데이터를 삭제하시겠습니까?");
        BookAppServerTest.waitFor(() -> "임시 데이터가 삭제되었습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The clear removes only the package of the item in no bookcase; the one in my books stays
        // valid.
        assertTrue(!loose.hasValidBook() && kept.hasValidBook());
    }

    @Test
    public void aPackageFileHoldingNoPackageIsRefused() throws Exception {
        // A zip holding only a readme and no package.bon, given the .jam name and sent with
        // format=jam.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "one.jam");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
            zip.write("no package.bon".getBytes("UTF-8"));
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("dalmerix://app?action=import&format=jam&needs-updating-catalog=no&path="
                + Uri.encode(file.getPath()))));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The import is refused with the invalid-file alert instead of adding anything.
        assertEquals("잘못된 파일입니다.", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The loops below poll with no count of their own, so this 60 s timeout is what ends the test
     * if the tracks never arrive.
     */
    @Test(timeout = 60000)
    public void readingTimeOfAReaderNotSignedInComesBackFromTheTracker() throws Exception {
        // A TLS context for loopback becomes the default HTTPS socket factory; the old factory is
        // kept and put back in finally, since the default is shared by every later test.
        javax.net.ssl.SSLContext tls = net.jalsavo.papyrus.tracker.MainTrackerTest.loopbackTls();
        javax.net.ssl.SSLSocketFactory defaultFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        java.io.File data = java.nio.file.Files.createTempDirectory("tracker").toFile();
        // A local tracker server keeps what it is sent in a fresh temporary directory, where
        // tracks.json shows up once the app has uploaded.
        papyrus.tracker.TrackerServer server = new papyrus.tracker.TrackerServer(data, tls).start();
        try {
            MainViewController controller = start();
            // 1100 ms of reading, slept on the real clock.
            readBook(controller, "r3", 1100);
            // my books' track timer sends the tracks up to the tracker every 15 seconds
            while (!new java.io.File(data, "tracks.json").exists()) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // as a page's statistics view asks its owner's tracker
            final java.util.List<Object> stats = new java.util.concurrent.CopyOnWriteArrayList<Object>();
            // The result arrives through the callback, possibly on another thread, hence the
            // copy-on-write list and the polling.
            controller.getMainTracker().queryUserStatsForPeriod("days",
                    new net.jalsavo.papyrus.basekit.Range(0, 1), new net.jalsavo.papyrus.basekit.RunBlock() {
                        public void run(Object result) {
                            stats.add(result);
                        }
                    });
            while (stats.isEmpty()) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // The 1.1 s reading comes back from the tracker as the total time text 1.
            assertEquals("1", ((java.util.HashMap<?, ?>) stats.get(0)).get("total-time"));
        } finally {
            // The server is stopped and the default factory restored even when an assertion fails.
            server.stop();
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void readingTimeIsTrackedAndReportedToTheAlpacoCourse() throws Exception {
        // An HTTP server on the loopback address; port 0 lets the system pick a free port, read
        // back below for the link.
        com.sun.net.httpserver.HttpServer course = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        java.util.List<String> queries = new java.util.concurrent.CopyOnWriteArrayList<String>();
        // Each request's query string is recorded, and the answer is 200 with the JSON body {}.
        course.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "{}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        course.start();
        try {
            // The launch link carries the course parameters, and its p_domain points at the local
            // server's port, so the report comes here.
            MainViewController controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse("dalmerix://alpaco?Code=C7&Sid=S9&Jucha=1"
                    + "&Chasi=2&Jindo=3&p_sys_type=N&p_study_gubun=A&p_domain=127.0.0.1:" + course.getAddress().getPort())));
            // The reader, opened by the main screen, is closed after two seconds of reading.
            readBook(controller, "r1", 2100);
            // Polls up to 100 rounds of 20 ms for the report, about two seconds.
            for (int i = 0; i < 100 && queries.isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // Exactly one report for the one reading.
            assertEquals(1, queries.size());
            // The 2.1 s reading is reported as p_studytime=2; the query is the failure message, so
            // a mismatch shows what was sent.
            assertTrue(queries.get(0), queries.get(0).contains("p_studytime=2"));
            // The link gave Jindo=3, yet the report carries Jindo=0.0.
            assertTrue(queries.get(0), queries.get(0).contains("Jindo=0.0"));

            // an article, which has no book of reading steps, is read and closed too
            java.io.File article = new java.io.File(net.jalsavo.papyrus.basekit.BaseKit.getPathForCacheDirectory(), "Articles/a1");
            // The article package is written under Articles in the cache directory and opened by
            // the article script action.
            writeBook(article);
            controller.performActionWithParams("article", new net.jalsavo.papyrus.PapyrusDataActionParams(
                    new java.util.HashMap<String, Object>(java.util.Map.of("article", "a1"))), null);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            ActivityController<net.jalsavo.bookapp.bookview.ArticleViewController> reader = Robolectric.buildActivity(
                    net.jalsavo.bookapp.bookview.ArticleViewController.class,
                    org.robolectric.Shadows.shadowOf(controller).getNextStartedActivity()).setup();
            reader.get().dismissViewController(true);
            reader.pause().stop();
            // isFinishing true means the dismiss closed the article reader.
            assertTrue(reader.get().isFinishing());
        } finally {
            // Stopped with no delay, even when an assertion fails.
            course.stop(0);
        }
    }

    /**
     * Builds a parameter map from key and value pairs and hands it to the store's script action
     * handler with no sender, then idles the main looper once.
     */
    private static void fire(StoreViewController store, String action, String... keysAndValues) {
        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        store.scriptDidFireAction(null, action, params);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageCommandsCopyToastAndAlert() {
        MainViewController controller = start();
        StoreViewController store = (StoreViewController) controller.getControllerForSubView("V_STORE");

        // The copy action puts the text on the clipboard and confirms it with a toast.
        fire(store, "copy", "text", "978-89-01");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard's primary clip holds the copied text as its first item.
        assertEquals("978-89-01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("클립보드에 복사되었습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The toast action shows the given message as is.
        fire(store, "toast", "message", "Saved");
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // an alert with an error code shows the code, once
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        fire(store, "alert", "message", "Sold out", "error", "7");
        assertEquals(shown + 1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        // The error code is added to the message, as 7 gives Sold out (ERROR=7).
        assertEquals("Sold out (ERROR=7)", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * A depth-first, pre-order walk: each view is tested before its children, and children in
     * index order, so get(0) is the first match in that order. The same list is filled and
     * returned, so callers pass a fresh one.
     */
    private static <T> java.util.ArrayList<T> findViews(android.view.View view, Class<T> type, java.util.ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findViews(group.getChildAt(i), type, found);
        }
        return found;
    }

    /** The view as drawn. */
    private static android.graphics.Bitmap drawn(android.view.View view) {
        // An ARGB_8888 bitmap of the view's current size; createBitmap throws when the view has
        // zero width or height.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Whether the view, as drawn, shows the blue of a chosen check box. */
    static boolean showsChosenMark(android.view.View view) {
        android.graphics.Bitmap bitmap = drawn(view);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as blue when its blue channel exceeds red by more than 100; for
                // 0xFF2080F0, blue 240 minus red 32 is 208, so it counts.
                if (android.graphics.Color.blue(pixel) - android.graphics.Color.red(pixel) > 100) return true;
            }
        }
        return false;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void settingsChosenOnTheSettingsPageAreKeptWhenItIsLeft() {
        // The settings page is made the launch sub-view through the recent sub-view preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_SETTINGS").commit();
        // The locker starts off, so the no box should be the chosen one at launch.
        UserSettings.getMainSettings().setScreenLockerEnabled(false);
        MainViewController controller = start();
        android.view.View page = controller.getControllerForSubView("V_SETTINGS").getView();
        java.util.ArrayList<net.jalsavo.papyrus.PapyrusCheckBox> boxes = findViews(page, net.jalsavo.papyrus.PapyrusCheckBox.class,
                new java.util.ArrayList<net.jalsavo.papyrus.PapyrusCheckBox>());
        // The page holds four check boxes; index 2 and index 3 are the screen locker's yes and no
        // boxes.
        assertEquals(4, boxes.size());
        // the screen locker is off: its "no" box is the chosen one, and looks it
        assertTrue(boxes.get(3).isSelected());
        assertTrue(showsChosenMark(boxes.get(3)) && !showsChosenMark(boxes.get(2)));
        // Pressing the yes box turns the locker on, and the passcode field then comes into use.
        boxes.get(2).buttonPressed(null);
        android.widget.EditText passcode = findViews(page, android.widget.EditText.class, new java.util.ArrayList<android.widget.EditText>()).get(0);
        // the passcode field shows where to type: its frame is drawn at its left edge
        android.graphics.Bitmap field = drawn((android.view.View) passcode.getParent());
        assertEquals(android.graphics.Color.BLACK, field.getPixel(0, field.getHeight() / 2));
        passcode.setText("1357");

        // Switching away from the settings page is when the choices have to be kept.
        controller.performActionWithParams("subview", new net.jalsavo.papyrus.PapyrusDataActionParams(
                new java.util.HashMap<String, Object>(java.util.Map.of("subview", "V_STORE", "switch-subview", "yes"))), null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_STORE", controller.getCurrentSubView());
        // Both the locker flag and the typed passcode are read from the stored user settings after
        // the switch.
        assertTrue(UserSettings.getMainSettings().isScreenLockerEnabled());
        assertTrue(UserSettings.getMainSettings().isRightPasscode("1357"));
    }

    /**
     * Builds a sensor event carrying the given values for the given sensor through Robolectric's
     * builder.
     */
    private static android.hardware.SensorEvent sensorEvent(android.hardware.Sensor sensor, float... values) {
        return org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, values).build();
    }

    @Test
    public void theCompassPageShowsTheHeadingFromTheSensors() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // Shadow sensors added to the sensor manager before launch, so the compass page can find
        // both when it starts.
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor magnetometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        org.robolectric.Shadows.shadowOf(sensors).addSensor(accelerometer);
        org.robolectric.Shadows.shadowOf(sensors).addSensor(magnetometer);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_SENSOR").commit();
        MainViewController controller = start();

        // lying flat, the top of the device pointing west
        org.robolectric.Shadows.shadowOf(sensors).sendSensorEventToListeners(sensorEvent(accelerometer, 0f, 0f, 9.8f));
        // With the device flat, the field's horizontal part points along the device's +x axis, so
        // north lies to the right of its top and the top faces 90° left of north: 270.
        org.robolectric.Shadows.shadowOf(sensors).sendSensorEventToListeners(sensorEvent(magnetometer, 20f, 0f, -40f));
        // The first label whose type property is not title holds the heading.
        net.jalsavo.papyrus.PapyrusLabel heading = findViews(controller.getControllerForSubView("V_SENSOR").getView(),
                net.jalsavo.papyrus.PapyrusLabel.class, new java.util.ArrayList<net.jalsavo.papyrus.PapyrusLabel>()).stream()
                .filter(label -> !"title".equals(label.valueForProperty("type"))).findFirst().get();
        // The heading is checked as the whole number text 270.
        assertEquals("270", heading.getText());
    }

    @Test
    public void anNfcTagBringsUpTheNfcPage() {
        MainViewController controller = start();
        Intent discovered = new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED);
        // A mock tag with a four-byte ID, no technologies and no extras, enough for the
        // tag-discovered intent.
        discovered.putExtra(android.nfc.NfcAdapter.EXTRA_TAG,
                android.nfc.Tag.createMockTag(new byte[] { 4, 17, 34, 51 }, new int[0], new android.os.Bundle[0], 0L));
        // Delivered as a new intent to the running main view, which brings up the NFC sub-view.
        mLaunched.newIntent(discovered);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_NFC", controller.getCurrentSubView());
        assertTrue(controller.getControllerForSubView("V_NFC") instanceof net.jalsavo.bookapp.nfcview.NFCViewController);
    }

    @Test
    public void theSidebarSwitchesToTheChosenSubView() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_MYBOOKS").commit();
        MainViewController controller = start();
        // the page's navibar has the button that opens the sidebar
        BookAppServerTest.tap(navibarButton(controller.getControllerForSubView("V_MYBOOKS").getView(), "sidebar"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // the sidebar covers the page below it, and its first button takes a tap
        android.view.View sidebar = ((net.jalsavo.storebase.SubViewController) ReflectionHelpers.getField(controller, "mSidebarController")).getView();
        // Alpha 0xFF means the sidebar's background color is fully opaque, so the page below does
        // not show through.
        assertEquals(0xFF, android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) sidebar.getBackground()).getColor()));
        // The sidebar button whose label property is 스토어; tapping it switches the main view to the
        // store.
        net.jalsavo.papyrus.PapyrusButton store = findViews(sidebar, net.jalsavo.papyrus.PapyrusButton.class,
                new java.util.ArrayList<net.jalsavo.papyrus.PapyrusButton>()).stream()
                .filter(button -> "스토어".equals(button.valueForProperty("label"))).findFirst().get();
        BookAppServerTest.tap(store);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_STORE", controller.getCurrentSubView());
    }

    @Test
    public void theWebPageSubViewShowsItsPageAndItsButtonsDriveIt() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_WEBPAGE").commit();
        MainViewController controller = start();
        android.view.View page = controller.getControllerForSubView("V_WEBPAGE").getView();
        // The first WebView on the page; its shadow records the URLs loaded, the reloads and the
        // history.
        android.webkit.WebView web = findViews(page, android.webkit.WebView.class, new java.util.ArrayList<android.webkit.WebView>()).get(0);
        org.robolectric.shadows.ShadowWebView shadow = org.robolectric.Shadows.shadowOf(web);
        // The page loaded at launch is the bundled webpage.html from the catalog's assets.
        assertEquals("file:///android_asset/catalogs/MainApp/webpage.html", shadow.getLastLoadedUrl());

        java.util.ArrayList<net.jalsavo.papyrus.PapyrusButton> buttons = findViews(page, net.jalsavo.papyrus.PapyrusButton.class,
                new java.util.ArrayList<net.jalsavo.papyrus.PapyrusButton>());
        // Finds the page's button by its action property; get throws if no button has that action.
        java.util.function.Function<String, net.jalsavo.papyrus.PapyrusButton> button = action -> buttons.stream()
                .filter(b -> action.equals(b.valueForProperty("action"))).findFirst().get();
        BookAppServerTest.tap(button.apply("reload"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // One tap of the reload button gives exactly one reload on the web view.
        assertEquals(1, shadow.getReloadInvocations());
        // two links followed on the page: the back button returns to the first
        shadow.pushEntryToHistory("file:///android_asset/catalogs/MainApp/webpage.html#a");
        shadow.pushEntryToHistory("file:///android_asset/catalogs/MainApp/webpage.html#b");
        // Backward from the #b entry returns to #a, the entry before it in the pushed history.
        button.apply("backward").buttonPressed(null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("file:///android_asset/catalogs/MainApp/webpage.html#a", web.getUrl());
    }

    @Test
    public void popupPagesAreOpaqueAndNavibarsShowTheSubViewTitle() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_SETTINGS").commit();
        MainViewController controller = start();
        // The title is read from the settings page's navibar.
        assertEquals("설정", navibarTitle(controller.getControllerForSubView("V_SETTINGS").getView()));

        // a popup covers the page below it
        controller.presentAdultView();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.view.View adult = controller.getControllerForSubView("V_ADULT").getView();
        // Alpha 0xFF means the popup's background is fully opaque.
        assertEquals(0xFF, android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) adult.getBackground()).getColor()));
        assertEquals("성인 인증", navibarTitle(adult));
        // and its navibar shows the button that closes it, in place of the sidebar's
        assertTrue(navibarButton(adult, "sidebar").isHidden());
        // The close button dismisses the popup, after which its view has no parent.
        BookAppServerTest.tap(navibarButton(adult, "close"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(adult.getParent());
    }

    /** The button of the given type (sidebar, close, back) of the page's navibar. */
    static net.jalsavo.papyrus.PapyrusButton navibarButton(android.view.View page, String type) {
        // The first button in depth-first order whose type property matches; get throws if none
        // does.
        return findViews(page, net.jalsavo.papyrus.PapyrusButton.class, new java.util.ArrayList<net.jalsavo.papyrus.PapyrusButton>()).stream()
                .filter(button -> type.equals(button.valueForProperty("type"))).findFirst().get();
    }

    private static String navibarTitle(android.view.View page) {
        // Takes the first navibar found in the page and returns the text of the first label inside
        // it as the title.
        android.view.View navibar = findViews(page, net.jalsavo.storebase.SubViewNavibarView.class,
                new java.util.ArrayList<net.jalsavo.storebase.SubViewNavibarView>()).get(0);
        return findViews(navibar, net.jalsavo.papyrus.PapyrusLabel.class, new java.util.ArrayList<net.jalsavo.papyrus.PapyrusLabel>()).get(0).getText();
    }
}
