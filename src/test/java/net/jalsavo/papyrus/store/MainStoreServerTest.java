/*
 * Runs the store and the cloud against a loopback server that keeps its data in a JSON tree on
 * disk and serves files from a temporary folder. Each test starts a new server and a fresh store
 * logged in as the fixture user, with an observer proxy that appends every callback to a shared
 * event list. Helpers turn handler-based queries into blocking calls by running the main looper
 * and sleeping until a condition holds. Tests change the server's data mid-run through data() and
 * setData(), then check what the store, the cloud and the server's own records show.
 */
package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Arrays;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PointsInvoice;
import papyrus.storeserver.StoreServer;

/**
 * The store's jobs against the loopback store, payment and cloud server: products and prices,
 * purchases with points, coupons, book downloads and the cloud login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class MainStoreServerTest {

    /**
     * The fixture has P1 for sale on the payment server for 10 PT points, P2 offered only on the
     * "google" store, and P3 with no points price. There are items with files for I1 and I3, a
     * catalog "MainApp" with a collection, a banner and a showcase, and a coupon for P3. User U1
     * has session key S1 and 15 PT points.
     */
    private static final String DATA = "{"
            + "\"products\":{"
            + "  \"P1\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"I1\"],\"title\":\"One\",\"price\":1000,\"points\":{\"PT\":10}},"
            + "  \"P2\":{\"stores\":[\"google\"],\"free-of-charge\":\"no\",\"items\":[\"I2\"],\"title\":\"Two\",\"price\":1000},"
            + "  \"P3\":{\"stores\":[\"jalsavo\"],\"free-of-charge\":\"no\",\"items\":[\"I3\"],\"title\":\"Three\",\"price\":1000}},"
            + "\"points\":{\"PT\":{\"title\":\"Coins\",\"prompts-purchase\":\"no\"}},"
            + "\"items\":{\"I1\":{\"title\":\"Book One\",\"file\":\"files/I1.epub\"},\"I3\":{\"title\":\"Book Three\",\"file\":\"files/I3.epub\"}},"
            + "\"collections\":{\"MainApp\":{\"new\":[{\"id\":\"u1\",\"title\":\"Moon\"},{\"id\":\"u2\",\"title\":\"Sun\"}]}},"
            + "\"banners\":{\"MainApp\":{\"top\":[{\"id\":\"b1\"}]}},"
            + "\"showcases\":{\"MainApp\":{\"best\":[{\"id\":\"s1\",\"title\":\"Moonlight\"},{\"id\":\"s2\",\"title\":\"Noon\"}]}},"
            + "\"coupons\":{\"FREE-3\":{\"title\":\"Three for free\",\"product_id\":\"P3\"}},"
            + "\"users\":{\"U1\":{\"channel\":\"jalsavo\",\"email\":\"reader@example.org\",\"password\":\"secret\",\"name\":\"Reader\","
            + "  \"activated\":\"yes\",\"session_key\":\"S1\",\"points\":{\"PT\":{\"total_amount\":15}}}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoreServer server;
    private File data;
    private MainStore store;
    /**
     * Callbacks may arrive on other threads while the test reads the list, so a copy-on-write list
     * keeps that reading from failing.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Only I1's file is written, so I3 has an item entry but nothing to download.
        data = folder.newFolder("server");
        Files.write(new File(data, "store.json").toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        new File(data, "files").mkdirs();
        Files.write(new File(data, "files/I1.epub").toPath(), "EPUB-ONE".getBytes(StandardCharsets.UTF_8));
        // The server reads the app's own Settings.json from its assets, so the paths are resolved
        // from the module's working directory.
        server = new StoreServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
        BaseKit.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // a Wi-Fi connection (the default one of the emulated device has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        // a store and cloud of their own, whatever tests ran before in this process left behind
        ReflectionHelpers.setStaticField(MainStore.class, "sMainStores", null);
        ReflectionHelpers.setStaticField(MainCloud.class, "sMainClouds", null);
        // The session matches user U1 and key S1 in the fixture, so server calls are made as that
        // user.
        store = MainStore.getMainStore();
        store.setSession(new CloudSession("jalsavo", "U1", "S1"));
        store.addObserver(recorder(MainStore.StoreObserver.class));
    }

    @After
    public void tearDown() {
        // The store is null when a test has already released it itself.
        if (store != null)
            MainStore.releaseMainStore(store);
        server.stop();
    }

    /** An observer of the given interface that records each call as {name, args...}. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Object methods are answered here and not recorded. equals compares identity,
            // hashCode is 0 and toString gives a fixed text. Returning null for equals or hashCode
            // would fail when the result is unboxed to a primitive.
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            ArrayList<Object> event = new ArrayList<>();
            event.add(method.getName());
            // A method with no parameters gets null args, so the event is only its name.
            if (args != null)
                event.addAll(Arrays.asList(args));
            events.add(event.toArray());
            return null;
        }));
    }

    /**
     * Returns the first recorded event with that name, or null. Index 0 is the name and the
     * arguments follow, so index 3 is the third argument.
     */
    private Object[] event(String name) {
        for (Object[] event : events)
            if (event[0].equals(name))
                return event;
        return null;
    }

    /**
     * Tries up to 500 rounds. Each round idles the main looper for 20 ms so posted callbacks run,
     * then sleeps 20 ms so server and network threads can progress. That is about 10 to 20 seconds
     * before the assertion fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The lambda can only capture effectively final variables, so the value and the done flag live
     * in one-element arrays. The result is cast unchecked to whatever type the caller expects.
     */
    private <T> T query(java.util.function.Consumer<RunBlock> call) throws InterruptedException {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(value -> {
            result[0] = value;
            done[0] = true;
        });
        await(() -> done[0]);
        @SuppressWarnings("unchecked")
        T value = (T)result[0];
        return value;
    }

    /**
     * Fetches the product, then asks the store to update it for payment and waits for either the
     * success or the failure event. The events are then cleared, so later lookups see only what
     * the test itself triggers.
     */
    private StoreProduct pricedProduct(String identifier) throws InterruptedException {
        StoreProduct product = query(handler -> store.queryProductForIdentifier(identifier, true, handler));
        store.updateProductForPayment(product);
        await(() -> event("storeDidUpdateProductsForPayment") != null || event("storeDidFailToUpdateProductsForPaymentWithError") != null);
        events.clear();
        return product;
    }

    /**
     * Reads the server's live data, so assertions see what a request has changed on the server.
     */
    private JsonObject user() {
        return server.data().getAsJsonObject("users").getAsJsonObject("U1");
    }

    @Test
    public void aPointsPurchaseIsRecordedAndItsReceiptOpensTheBook() throws Exception {
        // P1 has a points price, so after the update it can be purchased through the payment
        // server.
        StoreProduct product = pricedProduct("P1");
        assertTrue(new PricingProduct(product, "jalsavo").canPurchase());
        StorePoints points = query(handler -> store.queryPointsForIdentifier("PT", handler));
        PricingProduct pricing = new PricingProduct(product, "jalsavo");
        pricing.setPointsList(new ArrayList<>(Arrays.asList(points)));

        store.purchaseProduct(product, pricing);
        await(() -> store.isProductPurchased(product));
        // The 15 PT points less P1's price of 10 leaves 5 on the server.
        assertEquals(5, user().getAsJsonObject("points").getAsJsonObject("PT").get("total_amount").getAsInt());
        PurchaseInfo info = store.getPurchaseInfoForProduct(product);
        assertEquals(user().getAsJsonArray("purchases").get(0).getAsJsonObject().get("receipt").getAsString(), info.getReceipt());

        // the book is refused without the receipt and sent with it
        StoreItem item = query(handler -> store.queryItemForIdentifier("I1", true, handler));
        File book = new File(folder.getRoot(), "Books/I1.epub");
        // Without a product and purchase info no receipt is sent, so the server refuses with 403,
        // passed as the third callback argument.
        store.downloadItem(item, "epub", book.getPath(), null, null);
        await(() -> event("storeDidFailToDownloadItemWithError") != null);
        assertEquals(403, event("storeDidFailToDownloadItemWithError")[3]);
        store.downloadItem(item, "epub", book.getPath(), product, info);
        await(() -> event("storeDidFinishDownloadItem") != null);
        assertEquals("EPUB-ONE", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));
    }

    /** The payment stores set up as the app does it: a store whose setup fails is disabled. */
    private HashMap<String, Object> setUpPaymentStores() throws InterruptedException {
        HashMap<String, Object> setups = new HashMap<>();
        // Every agent reports through its callback, and the wait below expects exactly two
        // answers. A failed setup disables that store, as the app does.
        for (PaymentAgent agent : store.getPaymentAgents())
            agent.startSetup(success -> {
                setups.put(agent.getStore(), success);
                if (!(Boolean)success)
                    store.disablePaymentStore(agent.getStore());
            });
        await(() -> setups.size() == 2);
        return setups;
    }

    @Test
    public void nothingIsSoldThroughStoreBillingOrWithoutPayment() throws Exception {
        // Google billing is unavailable here
        HashMap<String, Object> setups = setUpPaymentStores();
        // Store billing cannot be set up under Robolectric, so the "google" store is disabled; the
        // payment server's store sets up fine.
        assertEquals(false, setups.get("google"));
        assertEquals(true, setups.get("jalsavo"));

        // a paid product cannot be bought from the payment server without points
        StoreProduct paid = pricedProduct("P3");
        // P3 has a price but no points price, and no invoice is given, so the server answers 402
        // and records no purchase.
        store.purchaseProductList(new ArrayList<>(Arrays.asList(paid)), "jalsavo", null);
        await(() -> event("storeDidFailToPurchaseProductListWithError") != null);
        assertEquals(402, event("storeDidFailToPurchaseProductListWithError")[4]);
        assertFalse(store.isProductPurchased(paid));
        assertFalse(user().has("purchases"));
    }

    @Test
    public void collectionsBannersSearchAndDisplayUnitsComeFromTheServer() throws Exception {
        StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
        JsonObject data = server.data();
        JsonObject units = new JsonObject();
        units.add("u9", JsonParser.parseString("{\"title\":\"Nine\"}"));
        // Display units are kept under the catalog's name in the server data; u9 is added there
        // before any query.
        data.add("units", new JsonObject());
        data.getAsJsonObject("units").add(catalog.getName(), units);
        server.setData(data);

        query(handler -> store.updateCollectionOfName("new", null, new Range(0, 10), null, catalog, handler));
        // "new" holds u1 and u2 in the fixture, so the range 0 to 10 yields both.
        assertEquals(2, catalog.getNumberOfDisplayUnitsInCollectionOfName("new"));
        query(handler -> store.updateBannerOfName("top", null, catalog, handler));
        assertEquals(1, catalog.getNumberOfDisplayUnitsInBannerOfName("top"));

        // The search ignores case: "moon" matches "Moonlight" but not "Noon", so only s1 is found.
        ArrayList<DisplayUnit> found = query(handler -> store.searchShowcaseOfName("best", "moon", null, new Range(0, 10), null, catalog, handler));
        assertEquals(1, found.size());
        assertEquals("s1", found.get(0).getIdentifier());

        DisplayUnit unit = query(handler -> store.queryDisplayUnitForIdentifierOfCatalog("u9", catalog, handler));
        assertEquals("Nine", unit.getDataDict().get("title"));
        // An identifier the server does not know gives the handler null.
        assertEquals(null, query(handler -> store.queryDisplayUnitForIdentifierOfCatalog("u404", catalog, handler)));
    }

    @Test
    public void aCatalogUpdateBringsItsDatabase() throws Exception {
        StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
        File database = new File(folder.getRoot(), "catalog.sqlite");
        // A copy of the app's auxiliary database gets one new showcase row, which the update must
        // bring into the catalog.
        Files.copy(Paths.get("src/main/assets/Papyrus/auxiliary.sqlite"), database.toPath());
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("INSERT INTO showcases (id, showcase, attr) VALUES (?, ?, ?)", new Object[] { "s7", "fresh", "{\"title\":\"Seven\"}" });
        sql.close();
        // The version is raised and "uses-database" turned on by replacing the exact text; if the
        // asset's spacing differed, replace would change nothing and the update would bring no
        // database.
        String bon = new String(Files.readAllBytes(Paths.get("src/main/assets/catalogs/MainApp/catalog.bon")), StandardCharsets.UTF_8)
                .replace("\"version\": \"1.0\",", "\"version\": \"1.1\", \"uses-database\": \"yes\",");
        new File(data, "catalogs").mkdirs();
        // The archive is named after the catalog with a ".google.zip" suffix and holds the BON and
        // the database side by side.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "catalogs/" + catalog.getName() + ".google.zip")))) {
            zip.putNextEntry(new ZipEntry("catalog.bon"));
            zip.write(bon.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("catalog.sqlite"));
            zip.write(Files.readAllBytes(database.toPath()));
        }

        store.updateCatalog(catalog);
        await(() -> event("storeDidUpdateCatalog") != null);
        assertEquals(1, catalog.getNumberOfDisplayUnitsInShowcaseOfName("fresh"));
        assertEquals("Seven", catalog.getDisplayUnitAtIndexInShowcaseOfName(0, "fresh").getDataDict().get("title"));
    }

    @Test
    public void purchasesOfTheAccountAreRestored() throws Exception {
        JsonObject data = server.data();
        // The purchase is written on the server before the store ever sees it, so only a restore
        // can bring it to the device.
        JsonObject purchase = JsonParser.parseString("{\"product_id\":\"P1\",\"receipt\":\"R-1\",\"type\":\"normal\",\"created_at\":1}").getAsJsonObject();
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", new com.google.gson.JsonArray());
        data.getAsJsonObject("users").getAsJsonObject("U1").getAsJsonArray("purchases").add(purchase);
        server.setData(data);
        StoreProduct product = pricedProduct("P1");
        // The payment stores are set up first, as the app does, so the "google" store is disabled
        // before the restore.
        setUpPaymentStores();

        store.restorePurchases();
        await(() -> event("storeDidRestoreProducts") != null);
        assertTrue(store.isProductPurchased(product));
        assertEquals("R-1", store.getPurchaseInfoForProduct(product).getReceipt());
    }

    @Test
    public void notificationsAreScheduledShownAndCancelled() throws Exception {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("message", "A new book is out");
        StoreNotification notification = new StoreNotification("N1", "New", dict);
        ArrayList<NotificationDate> dates = new ArrayList<>();
        // Two dates, one and two hours ahead; the second repeats every 86400 seconds, which is
        // daily. Each date gets one alarm.
        for (int i = 1; i <= 2; i++) {
            NotificationDate date = new NotificationDate();
            date.setFireDate(new java.util.Date(System.currentTimeMillis() + i * 3600000L));
            date.setRepeatInterval(i == 2 ? 86400 : 0);
            dates.add(date);
        }
        AlarmManager alarms = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        store.scheduleNotificationWithDates(notification, dates);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = Shadows.shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());

        // the alarm shows the notification
        scheduled.get(0).operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new book is out", Shadows.shadowOf(shown).getContentText());

        // Cancelling one notification removes both its alarms, and cancelling all does the same
        // after a new schedule.
        store.cancelNotification(notification);
        assertEquals(0, Shadows.shadowOf(alarms).getScheduledAlarms().size());
        store.scheduleNotificationWithDates(notification, dates);
        store.cancelAllNotifications();
        assertEquals(0, Shadows.shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void adultCheckPointsAdRewardAndServerDateComeFromThePaymentServer() throws Exception {
        JsonObject data = server.data();
        data.getAsJsonObject("users").getAsJsonObject("U1").addProperty("adult", "yes");
        data.add("ads", JsonParser.parseString("{\"A1\":{\"title\":\"Watch\",\"product\":\"P3\"}}"));
        server.setData(data);
        // The adult flag stays false until an inquiry has been answered by the server.
        assertFalse(store.isAdult());
        store.inquireAdult();
        await(() -> event("storeDidInquireAdult") != null);
        assertTrue(store.isAdult());

        store.inquirePoints();
        await(() -> event("storeDidInquirePoints") != null);
        // The points list is the second callback argument; its first invoice holds the fixture's
        // 15 PT.
        PointsInvoice points = (PointsInvoice)((ArrayList<?>)event("storeDidInquirePoints")[2]).get(0);
        assertEquals("PT", points.getIdentifier());
        assertEquals(15, points.getPointsInfo().getTotalAmount());

        StoreProduct rewarded = pricedProduct("P3");
        // Ad A1 names P3 as its product, so the reward shows up as a purchase of P3.
        store.requestRewardForAd(new StoreAd("A1", "Watch", new HashMap<String, Object>()));
        await(() -> store.isProductPurchased(rewarded));

        store.queryCurrentDate();
        await(() -> event("storeDidReceiveCurrentDate") != null);
        long date = ((java.util.Date)event("storeDidReceiveCurrentDate")[2]).getTime();
        // The server date must lie within 60 seconds of the local clock.
        assertTrue(Math.abs(date - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void anAdOrAppTheServerLacksIsReportedAsSuchAndAskedForAgainLater() throws Exception {
        store.queryAdForIdentifier("A1", true, ad -> { });
        store.queryAppForIdentifier("R1", app -> { });
        await(() -> event("storeDidFailToReceiveAdForIdentifierWithError") != null
                && event("storeDidFailToReceiveAppForIdentifierWithError") != null);
        // Neither the ad nor the app exists yet, so both fail; for the ad, the 404 status is the
        // third argument.
        assertEquals(404, event("storeDidFailToReceiveAdForIdentifierWithError")[3]);

        JsonObject data = server.data();
        data.add("ads", JsonParser.parseString("{\"A1\":{\"title\":\"Watch\"}}"));
        data.add("apps", JsonParser.parseString("{\"R1\":{\"title\":\"Reader\"}}"));
        server.setData(data);
        // After the server gains them, the same identifiers are queried again and now found, so
        // the earlier failure did not stop the lookup.
        assertEquals("Watch", this.<StoreAd>query(handler -> store.queryAdForIdentifier("A1", true, handler)).getTitle());
        assertEquals("Reader", this.<StoreApp>query(handler -> store.queryAppForIdentifier("R1", handler)).getTitle());
    }

    @Test
    public void anExtendedUnitGetsItsProductAndItemAndThePurchaseFlag() throws Exception {
        StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("id", "u1");
        dict.put("product", "P1");
        dict.put("item", "I1");
        // The unit names a product and an item whose details the store adds to its data dictionary
        // under prefixed keys.
        DisplayUnit unit = new DisplayUnit("u1", "showcase", "best", dict);
        query(handler -> store.extendDisplayUnit(unit, catalog, handler));
        assertEquals("One", unit.getDataDict().get("product.title"));
        assertEquals("Book One", unit.getDataDict().get("item.title"));
        assertEquals("I1", unit.getDataDict().get("item"));
        // No purchase info exists yet, so "item.valid" is not set.
        assertEquals(null, unit.getDataDict().get("item.valid"));

        StoreProduct product = store.getProductForIdentifier("P1");
        store.setPurchaseInfoForProduct(new PurchaseInfo("R-1", "normal", "jalsavo", "local"), product);
        // A new unit with a copy of the plain dict is used, because the first unit's dictionary
        // already holds the added keys.
        DisplayUnit bought = new DisplayUnit("u1", "showcase", "best", new HashMap<>(dict));
        query(handler -> store.extendDisplayUnit(bought, catalog, handler));
        assertEquals("yes", bought.getDataDict().get("item.valid"));
    }

    @Test
    public void aRegisteredCouponIsExchangedForItsProductOnce() throws Exception {
        StoreProduct product = pricedProduct("P3");
        // The coupon must be registered before it can be exchanged; exchanging it buys P3.
        store.registerCoupon(store.getCouponWithCode("FREE-3"));
        await(() -> event("storeDidRegisterCoupon") != null);
        store.exchangeCoupon(store.getCouponWithCode("FREE-3"));
        await(() -> store.isProductPurchased(product));
        assertNotNull(event("storeDidExchangeCoupon"));

        // A second exchange of the same coupon is refused with 409 and adds no second purchase.
        store.exchangeCoupon(store.getCouponWithCode("FREE-3"));
        await(() -> event("storeDidFailToExchangeCouponWithError") != null);
        assertEquals(409, event("storeDidFailToExchangeCouponWithError")[3]);
        assertEquals(1, user().getAsJsonArray("purchases").size());
    }

    @Test
    public void theCloudLogsInWithTheRightPasswordListsTheBooksAndRegisters() throws Exception {
        MainCloud cloud = MainCloud.getMainCloud();
        cloud.addObserver(recorder(MainCloud.CloudObserver.class));
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.org");
        // A wrong password fails with 401 and leaves the cloud logged out.
        credentials.put("password", "wrong");
        cloud.loginViaChannel("jalsavo", credentials);
        await(() -> event("cloudDidFailToLoginViaChannelWithError") != null);
        assertEquals(401, event("cloudDidFailToLoginViaChannelWithError")[3]);
        assertFalse(cloud.isLoggedIn());

        credentials.put("password", "secret");
        cloud.loginViaChannel("jalsavo", credentials);
        await(() -> event("cloudDidLoginViaChannel") != null);
        assertTrue(cloud.isLoggedIn());
        assertEquals("U1", cloud.getSession().getUserID());
        // The session key the cloud receives is the one the server keeps for U1.
        assertEquals(user().get("session_key").getAsString(), cloud.getSession().getSessionKey());

        // the books of the account's purchases
        JsonObject data = server.data();
        // The purchase record links P1 to the account, and P1's item I1 then appears in the item
        // list.
        data.getAsJsonObject("users").getAsJsonObject("U1").add("purchases", JsonParser.parseString("[{\"product_id\":\"P1\",\"receipt\":\"R-1\"}]"));
        server.setData(data);
        cloud.inquireItemList();
        await(() -> event("cloudDidInquireItemList") != null);
        assertEquals("P1", cloud.getItemForIdentifier("I1").getProduct());

        // a new account, then its login
        HashMap<String, Object> account = new HashMap<>();
        account.put("email", "new@example.org");
        account.put("password", "pw2");
        account.put("name", "New");
        cloud.registerViaChannel("jalsavo", account);
        await(() -> event("cloudDidRegisterViaChannel") != null);
        // The earlier login event is cleared, so the wait below stops at the new account's login.
        events.clear();
        cloud.loginViaChannel("jalsavo", account);
        await(() -> event("cloudDidLoginViaChannel") != null);
        assertEquals("New", cloud.getSession().getName());
        // The cloud is released here, since tearDown releases only the store.
        MainCloud.releaseMainCloud(cloud);
    }

    @Test
    public void userDataTheCloudRefusesIsReportedAsNotInquiredAndNotSaved() throws Exception {
        MainCloud cloud = MainCloud.getMainCloud();
        cloud.addObserver(recorder(MainCloud.CloudObserver.class));
        // Both requests for "notes" fail; the identifier is the second argument of the inquire
        // failure and the third of the save failure.
        cloud.inquireUserDataForIdentifier("notes");
        cloud.saveUserDataForIdentifier(new HashMap<String, Object>(), "notes");
        await(() -> event("cloudDidFailToInquireUserDataForIdentifier") != null && event("cloudDidFailToSaveUserDataForIdentifier") != null);
        assertEquals("notes", event("cloudDidFailToInquireUserDataForIdentifier")[2]);
        assertEquals("notes", event("cloudDidFailToSaveUserDataForIdentifier")[3]);
        MainCloud.releaseMainCloud(cloud);
    }

    @Test
    public void aSubmittedEventGrantsItsProductOnceAndItsTicketsHold() throws Exception {
        JsonObject data = server.data();
        // Event E1 names P3 as its product, so submitting it shows up as a purchase of P3.
        data.add("events", JsonParser.parseString("{\"E1\":{\"title\":\"Launch\",\"type\":\"normal\",\"product\":\"P3\"}}"));
        server.setData(data);
        StoreProduct product = pricedProduct("P3");
        StoreEvent event = query(handler -> store.queryEventForIdentifier("E1", handler));
        assertFalse(store.isEventDone(event));

        store.submitEvent(event);
        await(() -> event("storeDidSubmitEvent") != null);
        await(() -> store.isProductPurchased(product));
        assertTrue(store.isEventDone(event));

        String ticket = store.issueTicketForEvent(event);
        // A ticket issued for the event checks out, while the same text with one extra character
        // does not.
        assertTrue(store.isTicketValid(event, ticket));
        assertFalse(store.isTicketValid(event, ticket + "x"));
    }

    @Test
    public void aStoreWhoseUpdatesWereStoppedIsReleased() {
        MainStore released = store;
        // The field is cleared so tearDown does not release this store a second time.
        store = null;
        released.release();
        MainStore.releaseMainStore(released);
        HashMap<?, ?> stores = ReflectionHelpers.getStaticField(MainStore.class, "sMainStores");
        // After release, the store no longer appears among the values of the static map.
        assertFalse(stores.containsValue(released));
    }
}
