/*
 * Integration tests that run the user's book storage and cloud against a StoreServer started on
 * data written to a temporary folder. The data holds product P1 with items I1 and I2, whose zip
 * books are generated, and user U1, who bought it. setUp clears the cached main stores and clouds,
 * reports a connected wifi network, logs in and inquires the item list. Progress is followed
 * through the names of delegate and observer calls, gathered in events and polled by await. The
 * tests then queue downloads, sync marks through the server's kept data, and check the reading
 * dates of a series and the order of a bookcase.
 */
package net.jalsavo.papyrus.mybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.jalsavo.papyrus.PapyrusBookmark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.ReaderAppDelegate;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.store.MainStore;
import papyrus.storeserver.StoreServer;

/**
 * The user's books against the loopback store and cloud server: the download queue fetches the
 * books the account bought, and a sync to the cloud merges the marks of this device with those the
 * cloud holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderAppDelegate.class)
public class MyBooksCloudTest {

    /**
     * The store.json for the server: P1 sells I1 and I2 at price 1000, each item points at its zip
     * under files/, receipt R-1 ties U1 to P1, and U1 is an activated user with one normal
     * purchase of P1. The email and password match the login in setUp.
     */
    private static final String DATA = "{"
            + "\"products\":{\"P1\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"I1\",\"I2\"],\"title\":\"Set\",\"price\":1000}},"
            + "\"items\":{\"I1\":{\"title\":\"Book One\",\"file\":\"files/I1.zip\"},\"I2\":{\"title\":\"Book Two\",\"file\":\"files/I2.zip\"}},"
            + "\"receipts\":{\"R-1\":{\"user\":\"U1\",\"product_id\":\"P1\"}},"
            + "\"users\":{\"U1\":{\"channel\":\"jalsavo\",\"email\":\"reader@example.org\",\"password\":\"secret\",\"name\":\"Reader\","
            + "  \"activated\":\"yes\",\"purchases\":[{\"product_id\":\"P1\",\"receipt\":\"R-1\",\"type\":\"normal\",\"created_at\":1}]}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoreServer server;
    private MyBooksStorage storage;
    private MainCloud cloud;
    /**
     * A copy-on-write list, so names recorded by callbacks on other threads can be read while
     * await polls them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("server");
        // The server root holds store.json and files/I1.zip and files/I2.zip. The server is also
        // given the text of the app's Settings.json.
        Files.write(new File(data, "store.json").toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        new File(data, "files").mkdirs();
        for (String item : new String[] { "I1", "I2" })
            writeBook(new File(data, "files/" + item + ".zip"), item);
        server = new StoreServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
        BaseKit.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Robolectric is made to report a connected wifi network as active; the type name is set
        // by reflection so it reads "WIFI".
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Clears the static fields holding the main stores and clouds, so the storage and cloud
        // fetched below are built inside this test.
        ReflectionHelpers.setStaticField(MainStore.class, "sMainStores", null);
        ReflectionHelpers.setStaticField(MainCloud.class, "sMainClouds", null);

        storage = MyBooksStorage.getMainStorage();
        storage.setDelegate(recorder(MyBooksStorage.Delegate.class));
        cloud = MainCloud.getMainCloud();
        cloud.addObserver(recorder(MainCloud.CloudObserver.class));
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.org");
        credentials.put("password", "secret");
        // The login must have been reported before the item list is inquired, and the list must
        // have arrived before any test looks up items by identifier.
        cloud.loginViaChannel("jalsavo", credentials);
        await(() -> events.contains("cloudDidLoginViaChannel"));
        cloud.inquireItemList();
        await(() -> events.contains("cloudDidInquireItemList"));
    }

    @After
    public void tearDown() {
        // Releases the cloud and the storage that setUp fetched, then stops the server.
        MainCloud.releaseMainCloud(cloud);
        MyBooksStorage.releaseMainStorage(storage);
        server.stop();
    }

    private static void writeBook(File file, String title) throws Exception {
        // Each book is a zip with book.bon metadata, whose title is the item id, so I2's book is
        // titled "I2", and one a.sbml page with the text "alpha beta gamma".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("book.bon"));
            zip.write(("{ title: \"" + title + "\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                    + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("a.sbml"));
            zip.write("<sbml><p>alpha beta gamma</p></sbml>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A delegate or observer that records the name of each call. */
    private <T> T recorder(Class<T> type) {
        // Calls to Object's methods are answered without recording: equals by identity, hashCode
        // as 0, and toString as "recorder". Every other call records its name and returns null, so
        // this suits only interfaces whose methods return void or an object.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            events.add(method.getName());
            return null;
        }));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 500 rounds idles the main looper 20 ms and sleeps 20 ms, letting work on
        // other threads and callbacks posted to the main thread both progress. The final assert
        // fails with "timed out" if the condition still doesn't hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private MyBooksItem boughtItem(String identifier) {
        // Takes the item listed by the inquiry in setUp and gives it the type and product of U1's
        // purchase in DATA.
        MyBooksItem item = storage.getItemForIdentifier(identifier);
        item.setType("normal");
        item.setProduct("P1");
        return item;
    }

    @Test
    public void theDownloadQueueFetchesTheBooksTheAccountBought() throws Exception {
        MyBooksItem one = boughtItem("I1");
        MyBooksItem two = boughtItem("I2");
        storage.addItemToDownloadQueue(one);
        storage.addItemToDownloadQueue(two);
        // Counts finish events because contains would already hold after the first download.
        await(() -> events.stream().filter("myBooksStorageDidFinishDownloadItem"::equals).count() == 2);
        assertTrue(storage.isDownloadQueueEmpty());
        assertTrue(one.hasValidBook());
        assertTrue(two.hasValidBook());
        // The title comes from the book.bon that writeBook wrote for I2.
        assertEquals("I2", two.getBook().getTitle());
    }

    @Test
    public void syncMergesTheMarksOfThisDeviceWithTheCloudsAndSavesThem() throws Exception {
        // a bookmark another device saved in the cloud
        JsonObject data = server.data();
        // Stores, under U1's kept data on the server, a mark list at version 1 holding one
        // bookmark, before the item is downloaded.
        JsonObject kept = new JsonObject();
        kept.add("marks/I1", JsonParser.parseString("{\"mark_list_version\":1,\"marks\":[{\"type\":\"bookmark\","
                + "\"location\":3,\"length\":0,\"volume\":0,\"marked_time\":1000,\"preview_text\":\"gamma\"}]}"));
        data.getAsJsonObject("users").getAsJsonObject("U1").add("kept", kept);
        server.setData(data);

        MyBooksItem item = boughtItem("I1");
        storage.addItemToDownloadQueue(item);
        await(() -> events.contains("myBooksStorageDidFinishDownloadItem"));
        PapyrusHighlight highlight = new PapyrusHighlight();
        // Offset 6, length 4 covers "beta" in "alpha beta gamma", since "alpha " takes offsets 0
        // to 5.
        highlight.setLocation(6);
        highlight.setLength(4);
        highlight.setPreviewText("beta");
        highlight.setMarkedTime(new Date());
        highlight.setSource("local");
        item.addMark(highlight);

        // After the sync, the book must hold both marks, with the bookmark first. The server's
        // list must move to version 2 with "beta" as its second mark, and the item must record
        // version 2.
        storage.syncToCloud();
        await(() -> events.contains("myBooksStorageDidFinishSyncToCloud"));
        assertTrue(events.contains("myBooksStorageDidSyncMarksForItem"));
        ArrayList<PapyrusMark> marks = item.getBook().getMarks();
        assertEquals(2, marks.size());
        assertTrue(marks.get(0) instanceof PapyrusBookmark);
        JsonObject saved = server.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept").getAsJsonObject("marks/I1");
        assertEquals(2, saved.get("mark_list_version").getAsInt());
        JsonArray savedMarks = saved.getAsJsonArray("marks");
        assertEquals("beta", savedMarks.get(1).getAsJsonObject().get("preview_text").getAsString());
        assertEquals(2, item.getVersionOfSyncMarks());
    }

    @Test
    public void aSeriesWasLastReadWhenItsLatestReadBookWas() throws Exception {
        MyBooksItem one = boughtItem("I1");
        MyBooksItem two = boughtItem("I2");
        storage.addItemToDownloadQueue(one);
        storage.addItemToDownloadQueue(two);
        await(() -> events.stream().filter("myBooksStorageDidFinishDownloadItem"::equals).count() == 2);
        // I1 was last read at 1000000 ms and I2 at 2000000 ms after the epoch, so the series must
        // report the later date of its two books.
        one.setRecentLocationForEpisode(0, 0, null, new Date(1000000L));
        two.setRecentLocationForEpisode(0, 0, null, new Date(2000000L));
        MyBooksGroup series = new MyBooksGroup("S1", storage.mMainStore);
        series.addItem(one);
        series.addItem(two);
        assertEquals(new Date(2000000L), series.getLastReadingDate());
    }

    @Test
    public void aScriptSortOfABookcaseKeepsItsOwnOrder() {
        MyBooksItemList bookcase = new MyBooksItemList("shelf", storage);
        // Inserts I2 at index 0 and I1 at index 1, so I2 comes first in the bookcase's own order.
        bookcase.insertItem(boughtItem("I2"), 0);
        bookcase.insertItem(boughtItem("I1"), 1);
        bookcase.synchronize();
        // Sorting by "id" in ascending order puts I1 first.
        bookcase.scriptSortItemsBySortKey(null, "id", true);
        assertEquals("I1", bookcase.getItemAtIndex(0).getIdentifier());
        bookcase.synchronize();
        // Switching to the bookcase sort with no order brings back the inserted order, with I2
        // first, even after the script sort was synchronized.
        bookcase.setSortType(MyBooksItem.MyBooksSortType.BOOKCASE, MyBooksItem.MyBooksSortOrder.NOORDER);
        assertEquals("I2", bookcase.getItemAtIndex(0).getIdentifier());
        // Releases the main store that the list holds.
        MainStore.releaseMainStore(bookcase.mMainStore);
    }
}
